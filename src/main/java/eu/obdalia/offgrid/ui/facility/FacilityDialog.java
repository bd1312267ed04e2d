/*
 * Builds and runs the detail dialog for one facility. It reads a facility id from its arguments,
 * selects that facility in an activity-scoped FacilityViewModel, and draws the header, power,
 * energy, performance, connection, material, task and planned-only sections from it. Each section
 * is an inner class that holds its own views and offers update(...) and, in most cases,
 * setInRange(...); LiveData observers registered in onCreateView push facility, material,
 * connection, inventory and measure-point changes into those methods. A location observer works
 * out whether the user is close enough to the facility and passes that flag to every section,
 * where it decides which buttons are enabled. All fullscreen popups share one fade view, and its
 * visibility is the only record of whether a popup is open, so close, back and tap-outside all go
 * through closePopup.
 */
package eu.obdalia.offgrid.ui.facility;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;

import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OGLocationSingleton;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Connection;
import eu.obdalia.offgrid.data.ConnectionTo;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Grid;
import eu.obdalia.offgrid.data.Material;
import eu.obdalia.offgrid.data.target.Target;
import eu.obdalia.offgrid.ui.OffGridDialog;
import eu.obdalia.offgrid.ui.map.MapViewModel;
import eu.obdalia.offgrid.ui.tryend.TryEndDialog;
import eu.obdalia.offgrid.util.Util;

import java.util.ArrayList;
import java.util.Date;

/**
 * Shows a selected facility
 */
public class FacilityDialog extends OffGridDialog {
    /**
     * Argument key that newInstance uses to store the facility id and onCreateView uses to read it
     * back. If the key is missing, onCreateView selects no facility.
     */
    private static String FAC_PARAM = "facility";

    /**
     * Taken from the activity's ViewModelProvider, so it is shared with other fragments of the
     * same activity. It holds the selected facility, its materials and connections, and performs
     * every game action that the dialog's buttons trigger.
     */
    private FacilityViewModel facilityViewModel;
    /**
     * Also activity-scoped. Its measureFrom point is read and written by the measure buttons here
     * and observed by the header, the menu popup and the planned-only section.
     */
    private MapViewModel mapViewModel;

    /**
     * Used by onLocationUpdated to build the range warnings for the facility position.
     */
    private OGLocationSingleton locationSingleton = OGLocationSingleton.getInstance();

    private HeaderView headerView;  // Facility, image, description
    private TextView distanceView;  // Text for distance and warnings

    private PowerView powerView;
    private EnergyView energyView;
    private PerformanceView percentView;
    private ConnectionsView connectionsView;

    private PlannedOnlyView plannedOnlyView;
    private TasksView tasksView;    // Achieve or travel-to tasks

    private PowerFullView powerFullView;
    /**
     * powerFull, energyFull, performanceFull, connectionsFull, materialFull and menuFull are the
     * popup roots. closePopup hides each of them by name, so any new popup root must also be added
     * there, or it stays visible after the fade is removed.
     */
    private View powerFull;

    private EnergyFullView energyFullView;
    private View energyFull;

    private PerformanceFullView performanceFullView;
    private View performanceFull;

    private ConnectionsFullView connectionsFullView;
    private View connectionsFull;

    private MaterialView in1View;
    private MaterialView in2View;
    private MaterialView outView;
    /**
     * Indicator that is visible only when the facility has an output material and is not
     * planned-only. updateHasMaterialAndEnergy animates it while the view model reports that
     * material is being produced.
     */
    private View givesMaterialView;

    private View materialFull;
    private MaterialFullView materialFullView;

    private View menuFull;
    private View menuButton;
    private MenuFullView menuFullView;

    /**
     * Overlay shown together with any popup. isPopupActive reads its visibility as the open-popup
     * flag, and tapping it closes every popup.
     */
    private View fadeWhite;

    /**
     * Only the facility id goes into the arguments, not the object, so the Bundle holds a plain
     * int and onCreateView looks the facility up again through the view model.
     */
    public static FacilityDialog newInstance(Facility facility) {
        Bundle args = new Bundle();
        args.putInt(FAC_PARAM, facility.getId());

        FacilityDialog dialog = new FacilityDialog();
        dialog.setArguments(args);
        return dialog;
    }

    // Close fullscreen popup
    private View.OnClickListener closePopupListener = v -> closePopup();

    // The dialog close button/cancel
    private View.OnClickListener closeListener = v -> {
        // With a popup open, the close button only closes the popup; it dismisses the dialog only
        // when no popup is showing, so leaving from inside a popup takes two taps.
        if(isPopupActive()) {
            closePopup();
        } else {
            dismiss();
        }
    };

    /**
     * Hides the fade and every popup root, not only the one that is showing, so callers need not
     * know which popup is open. The null checks let it run even when the views have not been
     * looked up yet.
     */
    private void closePopup() {
        if(fadeWhite != null) {
            fadeWhite.setVisibility(View.GONE);
        }
        if(menuFull != null) {
            menuFull.setVisibility(View.GONE);
        }
        if(powerFull != null) {
            powerFull.setVisibility(View.GONE);
        }
        if(energyFull != null) {
            energyFull.setVisibility(View.GONE);
        }
        if(performanceFull != null) {
            performanceFull.setVisibility(View.GONE);
        }
        if(connectionsFull != null) {
            connectionsFull.setVisibility(View.GONE);
        }
        if(materialFull != null) {
            materialFull.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the popup and the fade together, which keeps isPopupActive true while any popup is
     * open. A null popup changes nothing, fade included.
     */
    private void showPopup(View popup) {
        if(popup != null) {
            popup.setVisibility(View.VISIBLE);
            if(fadeWhite != null) {
                fadeWhite.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A popup counts as open exactly when the fade is visible, because showPopup and closePopup
     * always switch the fade together with the popups.
     */
    private boolean isPopupActive() {
        return (fadeWhite != null && fadeWhite.getVisibility() == View.VISIBLE);
    }

    /**
     * Sets a measure button's label and its explanation from the shared measureFrom point; both
     * the menu popup and the planned-only section use it. With no point, it offers to start
     * measuring here. When the point equals this facility's position, it offers to stop. Otherwise
     * it offers to restart here and shows the distance from the point, cast to int, so 152.7 is
     * shown as 152. When the facility position is null, the info text is cleared and the button
     * label is left as it was.
     */
    void updateMeasureButtons(TextView buttonView, TextView infoView) {
        OffGridApplication app = OffGridApplication.getInstance();
        // Changes depending on measure state
        SpannableStringBuilder sb = new SpannableStringBuilder();
        LatLng facPos = facilityViewModel.getFacilityPos();
        if(facPos != null) {
            LatLng from = mapViewModel.getMeasureFrom().getValue();
            if (from == null) {
                // Nothing being measured
                buttonView.setText(app.getLocalizedString(R.string.measureFromHere));
                sb.append(app.getLocalizedString(R.string.measureStartInfo));
                sb.append(" ");
                sb.append(app.getLocalizedString(R.string.measureStartInfoFac));
            } else if (from.equals(facPos)) {
                // We are already measuring from this fac
                buttonView.setText(app.getLocalizedString(R.string.measureStop));
                sb.append(app.getLocalizedString(R.string.measureStopInfo));
            } else {
                // We have measured from another location
                buttonView.setText(app.getLocalizedString(R.string.measureFromHere));
                int dist = (int)GeoUtil.distance(from, facPos);
                sb.append(OffGridApplication.getInstance().getLocalizedString(R.string.generalDistance, dist));
            }
        }
        infoView.setText(sb);
    }

    /**
     * Toggles measuring for this facility. If the current point is this facility, the point is
     * cleared; otherwise this facility becomes the point, replacing any other one. The measureFrom
     * observers then redraw the header, the menu and the planned-only section.
     */
    void measureButtonClick() {
        LatLng facPos = facilityViewModel.getFacilityPos();
        if(facPos == null) {
            return;
        }

        LatLng from = mapViewModel.getMeasureFrom().getValue();
        // LatLng equality compares exact coordinates, so only a point that was set from this
        // facility's own position stops the measurement. A point elsewhere is replaced.
        if(from != null && from.equals(facPos)) {
            mapViewModel.setMeasureFrom(null);
        } else {
            mapViewModel.setMeasureFrom(facPos);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Both view models must be assigned before the section objects are built, because the
        // MenuFullView and PlannedOnlyView constructors read facilityViewModel and observe
        // mapViewModel.
        facilityViewModel =
                new ViewModelProvider(getActivity()).get(FacilityViewModel.class);
        mapViewModel =
                new ViewModelProvider(getActivity()).get(MapViewModel.class);
        OffGridApplication app = OffGridApplication.getInstance();
        // Inflated with attachToRoot false, since the fragment framework attaches the returned
        // view itself.
        View view = inflater.inflate(R.layout.dialog_facility, container, false);
        menuButton = view.findViewById(R.id.facility_menu_button);
        menuFull = view.findViewById(R.id.facility_menu_full);
        menuFullView = new MenuFullView(menuFull);
        tasksView = new TasksView(view.findViewById(R.id.facility_tasks));
        plannedOnlyView = new PlannedOnlyView(view.findViewById(R.id.facility_plannedonly));
        fadeWhite = view.findViewById(R.id.facility_fade_white);
        headerView = new HeaderView(view.findViewById(R.id.facility_header));
        distanceView = view.findViewById(R.id.facility_distance);

        // Each box wrapper looks up its children under the root it is given and sets images and
        // listeners on them straight away, so each of these ids must exist in dialog_facility with
        // the child ids the wrapper expects.
        powerView = new PowerView(view.findViewById(R.id.facility_power));
        energyView = new EnergyView(view.findViewById(R.id.facility_energy));
        percentView = new PerformanceView(view.findViewById(R.id.facility_performance));
        connectionsView = new ConnectionsView(view.findViewById(R.id.facility_connections));
        in1View = new MaterialView(view.findViewById(R.id.facility_materialin1));
        in2View = new MaterialView(view.findViewById(R.id.facility_materialin2));
        outView = new MaterialView(view.findViewById(R.id.facility_materialout));
        givesMaterialView = view.findViewById(R.id.facility_materialgives);

        powerFull = view.findViewById(R.id.facility_power_full);
        powerFullView = new PowerFullView(powerFull);

        energyFull = view.findViewById(R.id.facility_energy_full);
        energyFullView = new EnergyFullView(energyFull);

        performanceFull = view.findViewById(R.id.facility_performance_full);
        performanceFullView = new PerformanceFullView(performanceFull);

        connectionsFull = view.findViewById(R.id.facility_connections_full);
        connectionsFullView = new ConnectionsFullView(connectionsFull);

        materialFull = view.findViewById(R.id.facility_material_full);
        materialFullView = new MaterialFullView(materialFull);

        TextView closeButton = view.findViewById(R.id.facility_close);
        closeButton.setText(app.getLocalizedString(R.string.dialogClose));

        // The facility is selected before any observer is registered. onLocationUpdated runs once
        // immediately so that range-gated buttons have a state before the first location update
        // arrives. Without an id argument, no selection is made here and the dialog shows whatever
        // the shared view model already holds.
        Bundle args = this.getArguments();
        if(args != null && args.containsKey(FAC_PARAM)) {
            int facId = args.getInt(FAC_PARAM);
            facilityViewModel.setSelectedFacility(facId);
            onLocationUpdated();
        }

        // GPS location
        OGLocationSingleton.getInstance().getUserLocation().observe(
                getViewLifecycleOwner(),
                loc -> {
                    // The emitted location value is ignored; the range is worked out again through
                    // locationSingleton for the facility position currently held by the view
                    // model.
                    onLocationUpdated();
                });

        // Tapping the fade closes popups, and the menu button opens the menu popup. Setting even a
        // null listener on menuFull makes the view clickable, so taps inside the popup are
        // consumed instead of reaching the views beneath it.
        closeButton.setOnClickListener(closeListener);
        fadeWhite.setOnClickListener(closePopupListener);
        menuButton.setOnClickListener(showMenuListener);
        menuFull.setOnClickListener(null);
        facilityViewModel.getSelectedFacility().observe(getViewLifecycleOwner(), (fac) -> {
            // A null selection dismisses the dialog, so removing the facility closes it. Otherwise
            // every section is redrawn and the output indicator's animation is checked again.
            if(fac == null) {
                // Resources deleted etc
                dismiss();
                return;
            }
            Log.d("FacUp", "FacDialog observer on selected facility");
            update(fac);
            updateHasMaterialAndEnergy();
        });

        // TODO ideally optimise the update when needed
        Db.getInstance().getGameRoundData().facilityDb.getUpdated().observe(getViewLifecycleOwner(), updated -> {
            // Any change in the facility store redraws the current selection, whichever facility
            // changed. update accepts a null selection and then only hides the menu button.
            update(facilityViewModel.getSelectedFacility().getValue());
            updateHasMaterialAndEnergy();
        });

        facilityViewModel.getIn1Material().observe(getViewLifecycleOwner(), in1 -> {
            if(in1View != null) {
                in1View.setMaterialInfo(in1);
            }
            // The == check compares references: the material popup is redrawn only when the view
            // model's selected material is this very info object.
            if(in1 != null && this.materialFullView != null && this.facilityViewModel.getSelectedMaterial() == in1) {
                materialFullView.update(facilityViewModel.getSelectedFacility().getValue());
            }
            updateHasMaterialAndEnergy();
        });
        facilityViewModel.getIn2Material().observe(getViewLifecycleOwner(), in2 -> {
            if(in2View != null) {
                in2View.setMaterialInfo(in2);
            }
            if(in2 != null && this.materialFullView != null && this.facilityViewModel.getSelectedMaterial() == in2) {
                materialFullView.update(facilityViewModel.getSelectedFacility().getValue());
            }
            updateHasMaterialAndEnergy();
        });
        facilityViewModel.getOutMaterial().observe(getViewLifecycleOwner(), out -> {
            if(outView != null) {
                outView.setMaterialInfo(out);
            }

            Facility fac = facilityViewModel.getSelectedFacility().getValue();
            if(givesMaterialView != null) {
                // The indicator needs an output material and a facility that is built, not
                // planned-only. The animation check sits inside this block because
                // updateHasMaterialAndEnergy acts only on a visible indicator.
                givesMaterialView.setVisibility(out != null && fac != null && !fac.isPlannedOnly() ? View.VISIBLE : View.GONE);
                updateHasMaterialAndEnergy();
            }
            if(out != null && this.materialFullView != null && this.facilityViewModel.getSelectedMaterial() == out) {
                materialFullView.update(facilityViewModel.getSelectedFacility().getValue());
            }
        });

        // Update the measure distance if changed
        mapViewModel.getMeasureFrom().observe(getViewLifecycleOwner(), l -> {
            // Here only the header is redrawn for a new measure point. The menu and planned-only
            // sections register their own measureFrom observers in their constructors.
            headerView.update(facilityViewModel.getSelectedFacility().getValue());
        });

        // Update with fac connections etc
        facilityViewModel.getConnectionsTo().observe(getViewLifecycleOwner(), (cons)  -> {
            onConnectionsUpdated(cons);
        });
        // Inventory changes redraw the connections box, whose default button text, enabled state
        // and cost all come from the view model.
        Db.getInstance().getGameRoundData().materialDb.getUpdatedInv().observe(getViewLifecycleOwner(), l -> {
            if(connectionsView != null) {
                connectionsView.update(facilityViewModel.getSelectedFacility().getValue());
            }
        });

        return view;
    }

    // Handle back button, close any submenu. Return true if handled
    @Override
    protected boolean handleBackButton() {
        // Back closes an open popup first and reports the press as handled. Returning false leaves
        // the press to the handling in OffGridDialog.
        if(this.isPopupActive()) {
            closePopup();
            return true;
        }
        return false;
    }

    /**
     * Start animation if we have material or energy to get
     */
    private void updateHasMaterialAndEnergy() {
        // Does nothing while the indicator is hidden. When production is reported, the slide
        // animation starts only if no animation is attached yet, so the many observers that call
        // this do not restart it. Otherwise any attached animation is cleared.
        if(givesMaterialView != null && givesMaterialView.getVisibility() == View.VISIBLE) {
            if (facilityViewModel.isProducingMaterial()) {
                if (givesMaterialView.getAnimation() == null) {
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right);
                    givesMaterialView.startAnimation(animation);
                }
            } else {
                if (givesMaterialView.getAnimation() != null) {
                    givesMaterialView.clearAnimation();
                }
            }
        }
    }

    // Update for example arrows to show direction and upgrade status
    private void onConnectionsUpdated(ArrayList<ConnectionTo> connectionTos) {
        // The short box and the full list both take the new list, so their connection counts
        // change together.
        if(connectionsView != null) {
            connectionsView.update(connectionTos);
        }
        if(connectionsFullView != null) {
            connectionsFullView.update(connectionTos);
        }
    }

    // Data has changed, change views
    private void update(Facility fac) {
        // The menu button is set before the null check, so a missing or planned-only facility
        // hides it. The other sections are redrawn only for a real facility, and each of them
        // decides for itself what to hide in the planned-only case.
        if(menuButton != null) {
            menuButton.setVisibility(fac != null && !fac.isPlannedOnly() ? View.VISIBLE : View.GONE);
        }
        if(fac == null) {
            return;
        }
        if(tasksView != null) {
            tasksView.update(fac);
        }
        if(plannedOnlyView != null) {
            plannedOnlyView.update(fac);
        }
        if(headerView != null) {
            headerView.update(fac);
        }
        if(powerView != null) {
            powerView.update(fac);
        }
        if(energyView != null) {
            energyView.update(fac);
        }
        if(percentView != null) {
            percentView.update(fac);
        }
        if(powerFullView != null) {
            powerFullView.update(fac);
        }
        if(energyFullView != null) {
            energyFullView.update(fac);
        }
        if(performanceFullView != null) {
            performanceFullView.update(fac);
        }
        if(connectionsView != null) {
            connectionsView.update(fac);
        }

        if(in1View != null) {
            in1View.update(fac);
        }
        if(in2View != null) {
            in2View.update(fac);
        }
        if(outView != null) {
            outView.update(fac);
        }
        if(materialFullView != null) {
            materialFullView.update(fac);
        }
        // The menu draws from the view model's state rather than from the facility argument, so it
        // is called without one.
        if(menuFullView != null) {
            menuFullView.update();
        }
    }

    // Check if we are near the facility
    private void onLocationUpdated() {
        // A null distance view means the dialog's views have not been looked up yet, so no section
        // is touched.
        if(distanceView == null) {
            return;
        }
        // Check if we are near the facility now and can do stuff with it
        CharSequence warning = locationSingleton.getInRangeWarning(getContext(), facilityViewModel.getFacilityPos(), false);
        CharSequence warningX2 = locationSingleton.getInRangeWarning(getContext(), facilityViewModel.getFacilityPos(), true);
        // A null warning means in range. Two warnings are requested, one with false and one with
        // true; the result of the call with true is used only for the menu's second flag, which
        // gates tearing the facility down. Every other section uses the first result.
        if(warning != null) {
            distanceView.setText(warning);
            distanceView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the text's space in the layout, so the content below
            // does not shift as the user moves in and out of range.
            distanceView.setVisibility(View.INVISIBLE);
        }
        // Each section's setInRange redraws only when the flag changes, so repeated location fixes
        // with the same result do no further work.
        if(energyView != null) {
            energyView.setInRange(warning == null);
        }
        if(percentView != null) {
            percentView.setInRange(warning == null);
        }
        if(connectionsView != null) {
            connectionsView.setInRange(warning == null);
        }

        if(in1View != null) {
            in1View.setInRange(warning == null);
        }
        if(in2View != null) {
            in2View.setInRange(warning == null);
        }
        if(outView != null) {
            outView.setInRange(warning == null);
        }
        if(energyFullView != null) {
            energyFullView.setInRange(warning == null);
        }
        if(performanceFullView != null) {
            performanceFullView.setInRange(warning == null);
        }
        if(connectionsFullView != null) {
            connectionsFullView.setInRange(warning == null);
        }
        if(connectionsView != null) {
            connectionsView.setInRange(warning == null);
        }
        if(materialFullView != null) {
            materialFullView.setInRange(warning == null);
        }
        if(menuFullView != null) {
            menuFullView.setInRange(warning == null, warningX2 == null);
        }
        if(plannedOnlyView != null) {
            plannedOnlyView.setInRange(warning == null);
        }
    }

    // Show power box
    private View.OnClickListener showPowerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The four box listeners are set on the box roots by the BoxView subclasses, and the
            // menu listener is set in onCreateView. Each one opens its popup through showPopup,
            // which also shows the fade.
            showPopup(powerFull);
        }
    };

    // Show energy box
    private View.OnClickListener showEnergyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPopup(energyFull);
        }
    };

    // Show performance box
    private View.OnClickListener showPerformanceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPopup(performanceFull);
        }
    };

    // Show connections box
    private View.OnClickListener showConnectionsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPopup(connectionsFull);
        }
    };

    // Show menu box
    private View.OnClickListener showMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPopup(menuFull);
        }
    };

    // PowerFull
    class PowerFullView {
        View root;
        boolean inRange = false;

        TextView titleView;
        TextView textView;
        TextView enableButton;

        /**
         * The toggle sends time-machine facilities to togglePowerOnTimeMachine, which closes the
         * dialog. Every other facility flips its power through the view model, and the facility
         * observers then redraw this popup.
         */
        PowerFullView(View root) {
            this.root = root;
            titleView = root.findViewById(R.id.facility_power_full_title);
            textView = root.findViewById(R.id.facility_power_full_text);
            enableButton = root.findViewById(R.id.facility_power_full_enabled);
            root.setOnClickListener(null);

            enableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(facilityViewModel.isTimeMachine()) {
                        togglePowerOnTimeMachine();
                    } else {
                        facilityViewModel.togglePower();
                    }
                }
            });

            OffGridApplication app = OffGridApplication.getInstance();
            titleView.setText(app.getLocalizedString(R.string.facPower));
        }

        /**
         * Shows this facility's production, for a power plant, or its usage. When the facility has
         * a grid, it adds the grid's production, usage and net result: production 12 and usage 9
         * give 3, and usage 15 gives -3.
         */
        void update(Facility fac) {
            if(fac == null) {
                return;
            }
            OffGridApplication app = OffGridApplication.getInstance();

            Grid facGrid = facilityViewModel.getSelectedFacilityGrid();

            // Show power production and use, both for this facility and for the grid
            SpannableStringBuilder sb = new SpannableStringBuilder();
            if(fac.getType().isPowerPlant()) {
                sb.append(app.getLocalizedString(R.string.facPowerProduce, fac.getPowerProduction()));
            } else {
                sb.append(app.getLocalizedString(R.string.facPowerUse, fac.getType().getPowerUsage()));
            }

            if(facGrid != null) {
                sb.append("\n\n").append(app.getLocalizedString(R.string.facPowerGrid));
                sb.append("\n").append(app.getLocalizedString(R.string.facPowerGridProduce, facGrid.getPowerProduction()));
                sb.append("\n").append(app.getLocalizedString(R.string.facPowerGridUse, facGrid.getPowerUsage()));
                sb.append("\n").append(app.getLocalizedString(R.string.facPowerGridResult, facGrid.getPowerProduction() - facGrid.getPowerUsage()));
            }
            sb.append("\n\n").append(app.getLocalizedString(R.string.facPowerOnOff));
            textView.setText(sb);

            // Power button
            if(fac.isEnabled()) {
                // While enabled, the box keeps the normal border and offers to disable. While
                // disabled, the box switches to the warning border, and the enable button is
                // active only once the facility's targets are fulfilled.
                enableButton.setBackgroundResource(R.drawable.border_unexpected);
                enableButton.setText(app.getLocalizedString(R.string.facDisable));
                root.setBackgroundResource(R.drawable.border_group);
            } else {
                boolean canEnable = fac.targetsFulfilled();
                enableButton.setEnabled(canEnable);
                enableButton.setAlpha(canEnable ? 1 : 0.2f);
                enableButton.setBackgroundResource(R.drawable.border_expected);
                enableButton.setText(app.getLocalizedString(R.string.facEnable));
                root.setBackgroundResource(R.drawable.border_group_warning);
            }
        }
    }

    /**
     * canEnableTimeMachine returns the facility to act on, or null, in which case nothing happens.
     * The dialog is dismissed before the attempt, and the try-end dialog is then shown through the
     * parent fragment manager with the attempt's boolean result as its argument.
     */
    private void togglePowerOnTimeMachine() {
        Facility fac = this.facilityViewModel.canEnableTimeMachine();
        if(fac == null) {
            return;
        }

        // Close
        dismiss();

        if(this.facilityViewModel.tryEnableTimeMachine(fac)) {
            TryEndDialog.newInstance(true).show(getParentFragmentManager(), TryEndDialog.class.getName());
        } else {
            TryEndDialog.newInstance(false).show(getParentFragmentManager(), TryEndDialog.class.getName());
        }
    }

    // EnergyFull
    class EnergyFullView {
        View root;
        /**
         * Gates every transfer and capacity button in this popup. It changes only through
         * setInRange, which redraws the popup.
         */
        boolean inRange = false;

        TextView titleView;
        TextView warningView;
        TextView currentView;
        TextView capacityView;
        TextView gridCapacityView;
        TextView increaseCapacityInfo;
        TextView increaseCapacity1;
        TextView increaseCapacity10;
        TextView transferFacAmount; // Fraction that can be taken from the facility (limited to the transfer in one direction)
        TextView transferUserAmount;
        TextView transferFacAll; // Put all user has
        TextView transferUserAll;   // Take amount currently shown at facility
        TextView transferFac1; // Put 1 user has
        TextView transferUser1;   // Take 1 currently shown at facility
        TextView transferFac10; // Put 10 user has
        TextView transferUser10;   // Take 10 currently shown at facility
        ImageView transferFacImage;  // Image for source of power transfer
        ImageView transferUserImage; // Image for target of power transfer
        ImageView transferFacFull;  // Battery full image for source of power transfer
        ImageView transferUserFull; // Battery full image for target of power transfer

        EnergyFullView(View root) {
            OffGridApplication app = OffGridApplication.getInstance();
            this.root = root;
            titleView = root.findViewById(R.id.facility_energy_full_title);
            warningView = root.findViewById(R.id.facility_energy_full_warning);
            currentView = root.findViewById(R.id.facility_energy_full_current);
            capacityView = root.findViewById(R.id.facility_energy_full_capacity);
            gridCapacityView = root.findViewById(R.id.facility_energy_full_capacity_grid);
            increaseCapacityInfo = root.findViewById(R.id.facility_energy_full_capacity_info);
            increaseCapacity1 = root.findViewById(R.id.facility_energy_full_capacity_add1);
            increaseCapacity10 = root.findViewById(R.id.facility_energy_full_capacity_add10);
            transferFacAmount = root.findViewById(R.id.facility_energy_full_transfer_fac_amount);
            transferUserAmount = root.findViewById(R.id.facility_energy_full_transfer_user_amount);
            transferFacAll = root.findViewById(R.id.facility_energy_full_transfer_fac);
            transferUserAll = root.findViewById(R.id.facility_energy_full_transfer_user);
            transferFac1 = root.findViewById(R.id.facility_energy_full_transfer_fac_1);
            transferUser1 = root.findViewById(R.id.facility_energy_full_transfer_user_1);
            transferFac10 = root.findViewById(R.id.facility_energy_full_transfer_fac_10);
            transferUser10 = root.findViewById(R.id.facility_energy_full_transfer_user_10);
            transferFacImage = root.findViewById(R.id.facility_energy_full_transfer_fac_image);
            transferUserImage = root.findViewById(R.id.facility_energy_full_transfer_user_image);
            transferFacFull = root.findViewById(R.id.facility_energy_full_transfer_fac_fullness);
            transferUserFull = root.findViewById(R.id.facility_energy_full_transfer_user_fullness);

            titleView.setText(app.getLocalizedString(R.string.facEnergy));
            increaseCapacityInfo.setText(app.getLocalizedString(R.string.facEnergyIncreaseCapacity));
            TextView transferTitle = root.findViewById(R.id.facility_energy_full_transfer_title);
            transferTitle.setText(app.getLocalizedString(R.string.facEnergyFullTransferTitle));

            root.setOnClickListener(null);

            // Any of the transfer buttons
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked id selects one signed amount. Take-all uses the energy available
                    // at the facility, and put-all uses all of the user's energy. Amounts strictly
                    // between -1 and 1 are dropped with no sound and no transfer: take-all with
                    // 0.6 available gives -0.6 and does nothing.
                    double transfer = 0;  // Positive is put to fac, negative take from fac
                    if(v.getId() == transferUserAll.getId()) {
                        // Take as much as possible
                        transfer = -facilityViewModel.getAvailableEnergyAtFacility();
                    }
                    if(v.getId() == transferUser10.getId()) {
                        // Take 10
                        transfer = -10;
                    }
                    if(v.getId() == transferUser1.getId()) {
                        // Take 1
                        transfer = -1;
                    }
                    if(v.getId() == transferFacAll.getId()) {
                        // Put all user's power there
                        transfer = facilityViewModel.getUserEnergy();
                    }
                    if(v.getId() == transferFac10.getId()) {
                        // Put 10 to facility
                        transfer = 10;
                    }
                    if(v.getId() == transferFac1.getId()) {
                        // Put 1 to facility
                        transfer = 1;
                    }

                    if(transfer >= 1 || transfer <= -1) {
                        // If it's power, use the energy sound
                        ((MainActivity) getActivity()).playSound(MainActivity.S_CHARGE1);
                        facilityViewModel.transferEnergy(transfer);
                    }
                }
            };
            transferUserAll.setOnClickListener(clickListener);
            transferFacAll.setOnClickListener(clickListener);
            transferUser10.setOnClickListener(clickListener);
            transferFac10.setOnClickListener(clickListener);
            transferUser1.setOnClickListener(clickListener);
            transferFac1.setOnClickListener(clickListener);

            // Increase max capacity
            View.OnClickListener increaseCap = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked id selects 1 or 10; any other id leaves 0 and does nothing.
                    // update enables each button only when in range with at least that many
                    // batteries in the inventory.
                    int amount = 0;
                    if(v.getId() == increaseCapacity10.getId()) {
                        amount = 10;
                    }
                    if(v.getId() == increaseCapacity1.getId()) {
                        amount = 1;
                    }

                    if(amount >= 1) {
                        ((MainActivity)getActivity()).playSound(MainActivity.S_IMPROVE);
                        facilityViewModel.energyCapacityImprove(amount);
                    }
                }
            };

            increaseCapacity10.setOnClickListener(increaseCap);
            increaseCapacity1.setOnClickListener(increaseCap);
        }

        /**
         * Redraws the popup from the facility and, when it has one, its grid; the grid's stored
         * energy and maximum then replace the facility's own in the transfer area. Amounts are
         * cast to int before they are shown or compared, which truncates, so 7.9 stored is shown
         * and counted as 7.
         */
        void update(Facility fac) {
            if(fac == null) {
                return;
            }
            OffGridApplication app = OffGridApplication.getInstance();

            Grid facGrid = facilityViewModel.getSelectedFacilityGrid();

            // Observed change values
            int facAmount = (int) (facGrid != null ? facGrid.getEnergy() : fac.getEnergy());   // Values cannot be 0<x<1, round instead
            int maxEnergy = (int)fac.getEnergyMax();
            int gridMaxEnergy = facGrid != null ? (int)facGrid.getEnergyMax() : maxEnergy;
            int userAmount = (int)facilityViewModel.getUserEnergy();
            int userMaxAmount = (int)facilityViewModel.getUserMaxEnergy();
            // When any shown amount reaches 1000, both the facility line and the user line move
            // their '/ max' part onto a new line, so the two columns keep the same shape. For
            // example, 1200 and 2000 become '1200' above '/ 2000'.
            boolean maxOnSecondLine = (facAmount >= 1000 || gridMaxEnergy >= 1000
                    || userAmount >= 1000 || userMaxAmount >= 1000);

            // A facility in a grid shows the grid total with the grid icon and the grid capacity.
            // A standalone facility shows its own store, a warning when it needs attention, and a
            // countdown.
            if(fac.isInGrid()) {
                // Connected to a grid
                // Show total amount of energy in grid together with fraction on this facility
                warningView.setVisibility(View.GONE);
                currentView.setText(app.getLocalizedString(R.string.facEnergyFullCurrentGrid, facAmount));
                transferFacImage.setImageResource(R.drawable.ic_grid_24dp);
                gridCapacityView.setText(app.getLocalizedString(R.string.facEnergyFullCapacityGrid, gridMaxEnergy));
                gridCapacityView.setVisibility(View.VISIBLE);
            } else {
                // Standalone warnings: a power plant at or above capacity asks the user to fetch
                // energy, and a consumer with positive usage and nothing stored asks the user to
                // bring some. Both messages include the cable type name.
                if(fac.getType().isPowerPlant() &&
                        (facAmount >= gridMaxEnergy)) {
                    // Battery full, we have produced too much
                    warningView.setText(app.getLocalizedString(R.string.facEnergyFullFetchHere, Connection.getTypeName(Connection.CABLE)));
                    warningView.setVisibility(View.VISIBLE);
                } else if(fac.getPowerUsage() > 0 &&
                        facAmount <= 0) {
                    // Not producing, reaching zero
                    warningView.setText(app.getLocalizedString(R.string.facEnergyFullBringHere, Connection.getTypeName(Connection.CABLE)));
                    warningView.setVisibility(View.VISIBLE);
                } else {
                    // Just max energy
                    warningView.setVisibility(View.GONE);
                }

                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append(app.getLocalizedString(R.string.facEnergyFullCurrent, facAmount));
                if(fac.getType().isPowerPlant()) {
                    // An enabled power plant below capacity shows the time until its next whole
                    // unit: one minus the fractional part of the stored energy, divided by
                    // production per hour. Energy 3.4 with production 2 gives 0.6 / 2 = 0.3 h,
                    // rounded up to 1,080,000 ms.
                    if(fac.getEnergy() < fac.getEnergyMax() &&
                            fac.isEnabled()) {
                        // Can produce more, not planned
                        double hours = (1.0 - fac.getEnergy() + (int) fac.getEnergy()) / fac.getPowerProduction();
                        long millis = (long)Math.ceil(hours * 1000 * 3600);
                        sb.append("\n").append(app.getLocalizedString(R.string.facEnergyNextIn, Util.formatTime(millis, false)));
                    }
                } else {
                    // An enabled consumer with energy stored shows the time until empty, computed
                    // as stored energy divided by usage. 3.4 at 2 per hour gives 1.7 h, which is
                    // 6,120,000 ms.
                    if(fac.getEnergy() > 0 &&
                            fac.isEnabled()) {
                        // Using power, not planned
                        double hours = (fac.getEnergy()) / fac.getPowerUsage();
                        long millis = (long)Math.ceil(hours * 1000 * 3600);
                        sb.append("\n").append(app.getLocalizedString(R.string.facEnergyEmptyIn, Util.formatTime(millis, false)));
                    }
                }
                currentView.setText(sb);
                transferFacImage.setImageResource(fac.getImage());
                gridCapacityView.setVisibility(View.GONE);
            }

            capacityView.setText(app.getLocalizedString(R.string.facEnergyFullCapacity, maxEnergy));

            // Energy improvement costs
            int countBat = (int)facilityViewModel.getUserInventoryBatteries();
            // The label is followed by a battery icon, a backpack icon and the number of batteries
            // the user holds. The capacity buttons then need range plus at least 1 or 10
            // batteries.
            SpannableStringBuilder sb = new SpannableStringBuilder(app.getLocalizedString(R.string.facEnergyIncreaseCapacity));
            sb.append(" ");
            ImageUtil.addImage(getContext(), sb, Material.getImage(Material.BATTERY), 16);
            sb.append("(");
            ImageUtil.addImage(getContext(), sb, R.drawable.ic_backpack_24dp, 16);
            sb.append(countBat + ")");
            increaseCapacityInfo.setText(sb);
            increaseCapacity1.setEnabled(inRange && countBat >= 1);
            increaseCapacity1.setAlpha(inRange && countBat >= 1 ? 1f : 0.2f);
            increaseCapacity10.setEnabled(inRange && countBat >= 10);
            increaseCapacity10.setAlpha(inRange && countBat >= 10 ? 1f : 0.2f);

            // Transfer texts
            // Facility battery level
            sb = new SpannableStringBuilder();
            // The stored amount is drawn 1.8 times larger. The span covers only the digits
            // appended so far, so the '/ max' text after it keeps the normal size.
            sb.append(Integer.toString(facAmount));
            sb.setSpan(new RelativeSizeSpan(1.8f), 0, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            if(maxOnSecondLine) {
                sb.append("\n");
            }
            sb.append("/ ").append(Integer.toString(gridMaxEnergy));
            transferFacAmount.setText(sb);

            // User battery level
            sb = new SpannableStringBuilder();
            sb.append(Integer.toString(userAmount));
            sb.setSpan(new RelativeSizeSpan(1.8f), 0, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            if(maxOnSecondLine) {
                sb.append("\n");
            }
            sb.append("/ ").append(Integer.toString(userMaxAmount));
            transferUserAmount.setText(sb);

            // Battery filling images
            transferFacFull.setImageResource(Util.getFillingImage(facAmount, gridMaxEnergy));
            transferUserFull.setImageResource(Util.getFillingImage(facilityViewModel.getUserEnergy(), facilityViewModel.getUserMaxEnergy()));

            // Buttons to change amount
            transferFacAll.setEnabled(inRange && userAmount >= 1 && facAmount < gridMaxEnergy);
            // Put buttons need energy on the user and room at the facility. Take buttons need
            // energy at the facility and room on the user. The 10-step buttons need room for all
            // 10: at 85 / 100, put-10 is allowed since 85 <= 90, but at 95 it is not.
            transferUserAll.setEnabled(inRange && facAmount >= 1 && userAmount < userMaxAmount);
            transferFac1.setEnabled(inRange && userAmount >= 1 && facAmount < gridMaxEnergy);
            transferUser1.setEnabled(inRange && facAmount >= 1 && userAmount < userMaxAmount);
            transferFac10.setEnabled(inRange && userAmount >= 10 && facAmount <= gridMaxEnergy - 10);
            transferUser10.setEnabled(inRange && facAmount >= 10 && userAmount <= userMaxAmount - 10);
            // Buttons are faded to 20% when disabled, so the user sees which directions are
            // possible.
            transferFacAll.setAlpha(transferFacAll.isEnabled() ? 1 : 0.2f);
            transferUserAll.setAlpha(transferUserAll.isEnabled() ? 1 : 0.2f);
            transferFac1.setAlpha(transferFac1.isEnabled() ? 1 : 0.2f);
            transferUser1.setAlpha(transferUser1.isEnabled() ? 1 : 0.2f);
            transferFac10.setAlpha(transferFac10.isEnabled() ? 1 : 0.2f);
            transferUser10.setAlpha(transferUser10.isEnabled() ? 1 : 0.2f);
        }

        // Update buttons enabled
        void setInRange(boolean inRange) {
            // Redraws only on an actual change, so location fixes with an unchanged range do not
            // rebuild the popup text.
            if(this.inRange != inRange) {
                this.inRange = inRange;
                update(facilityViewModel.getSelectedFacility().getValue());
            }
        }
    }

    // PerformanceFull
    class PerformanceFullView {
        View root;
        boolean inRange = false;

        TextView titleView;
        TextView textView;
        TextView improveView;

        PerformanceFullView(View root) {
            this.root = root;
            titleView = root.findViewById(R.id.facility_performance_full_title);
            textView = root.findViewById(R.id.facility_performance_full_text);
            improveView = root.findViewById(R.id.facility_performance_full_improve);
            root.setOnClickListener(null);

            // Improving plays the improve sound first, then asks the view model. The facility
            // observers redraw the popup afterwards.
            improveView.setOnClickListener(v -> {
                ((MainActivity)getActivity()).playSound(MainActivity.S_IMPROVE);
                facilityViewModel.improveFacility();
            });

            OffGridApplication app = OffGridApplication.getInstance();
            titleView.setText(app.getLocalizedString(R.string.facPerformance));
        }

        /**
         * Lists quality and efficiency and, when the view model reports a waiting period, the next
         * time an improvement is allowed, from nextImproveTime wrapped in a Date.
         */
        void update(Facility fac) {
            if(fac == null) {
                return;
            }
            OffGridApplication app = OffGridApplication.getInstance();

            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(app.getLocalizedString(R.string.facPerformanceInfo));
            sb.append("\n\n").append(app.getLocalizedString(R.string.facPerformanceQuality, fac.getQuality()));
            sb.append("\n\n").append(app.getLocalizedString(R.string.facPerformanceEfficiency, fac.getEfficiency()));

            if(facilityViewModel.mustWaitUntilImproveFacility()) {
                sb.append("\n\n").append(app.getLocalizedString(R.string.facPerformanceImproveNext, new Date(fac.nextImproveTime())));
            }
            textView.setText(sb);

            // The improve button needs range plus the view model's permission. When more than one
            // percentage point would be gained, the label is followed by a symbol and the count,
            // for example the label plus the symbol plus 3.
            boolean canImprove = inRange && facilityViewModel.canImproveFacility();
            int improvePoints = facilityViewModel.getImprovePercentagePoints();
            if(improvePoints > 1) {
                improveView.setText(app.getLocalizedString(R.string.facPerformanceImprove) + " \u2a2f " + improvePoints);
            } else {
                improveView.setText(app.getLocalizedString(R.string.facPerformanceImprove));
            }
            improveView.setAlpha(canImprove ? 1 : 0.2f);
            improveView.setEnabled(canImprove);
        }

        // Update buttons enabled
        void setInRange(boolean inRange) {
            if(this.inRange != inRange) {
                this.inRange = inRange;
                update(facilityViewModel.getSelectedFacility().getValue());
            }
        }
    }

    // TearDown and Upgrade view
    class MenuFullView {
        View root;
        boolean inRange = false;
        /**
         * Second range flag, taken from the warning requested with true. Only the tear-down button
         * depends on it, and it also decides whether planned removal is offered instead.
         */
        boolean inDoubleRange = false;

        TextView upgradeInfo;
        TextView upgradeButton;
        TextView gotoInfo;
        TextView gotoButton;
        TextView measureButton;
        TextView measureInfo;
        TextView tearDown;
        TextView tearDownPlan;
        TextView tearDownPlanWarning;
        TextView tearDownInfo;
        CheckBox tearDownConfirm;

        /**
         * The constructor registers its own measureFrom observer on the dialog's view lifecycle,
         * so the measure texts stay current without help from onCreateView.
         */
        public MenuFullView(View root) {
            this.root = root;
            upgradeInfo = root.findViewById(R.id.facility_upgrade_type_info);
            upgradeButton = root.findViewById(R.id.facility_upgrade_type);
            gotoInfo = root.findViewById(R.id.facility_menu_goto_location_info);
            gotoButton = root.findViewById(R.id.facility_menu_goto_location);
            measureButton = root.findViewById(R.id.facility_menu_measure);
            measureInfo = root.findViewById(R.id.facility_menu_measure_info);
            tearDown = root.findViewById(R.id.facility_menu_tear_down);
            tearDownPlan = root.findViewById(R.id.facility_menu_tear_down_plan);
            tearDownPlanWarning = root.findViewById(R.id.facility_menu_tear_down_plan_warning);
            tearDownInfo = root.findViewById(R.id.facility_menu_tear_down_info);
            tearDownConfirm = root.findViewById(R.id.facility_menu_tear_down_confirm);

            OffGridApplication app = OffGridApplication.getInstance();
            gotoButton.setText(app.getLocalizedString(R.string.generalShowOnMap));
            gotoInfo.setText(app.getLocalizedString(R.string.generalShowOnMapInfo));

            tearDown.setText(app.getLocalizedString(R.string.facDestroy));
            tearDownInfo.setText(app.getLocalizedString(R.string.facDestroyInfo));
            tearDownConfirm.setText(app.getLocalizedString(R.string.facDestroyConfirm));

            // Tearing down needs the inDoubleRange flag and two steps: the first tap only reveals
            // the confirmation box, and a tap with the box checked destroys the facility and
            // closes the dialog.
            tearDown.setOnClickListener(v -> {
                if(!inDoubleRange) {
                    return;
                }
                if (tearDownConfirm.isChecked()) {
                    facilityViewModel.destroyFacility();
                    dismiss();
                } else {
                    tearDownConfirm.setVisibility(View.VISIBLE);
                }
            });
            // Cancelling a planned removal needs no confirmation. Planning one needs the same
            // confirmation box as tearing down, and the first tap without it only reveals the box.
            tearDownPlan.setOnClickListener(v -> {
                if(facilityViewModel.isPlannedToRemove()) {
                    facilityViewModel.setPlanToRemove(false);
                } else {
                    if(tearDownConfirm.isChecked()) {
                        facilityViewModel.setPlanToRemove(true);
                    } else {
                        tearDownConfirm.setVisibility(View.VISIBLE);
                    }
                }
            });

            upgradeButton.setOnClickListener(v -> {
                facilityViewModel.upgradeFacility();
            });

            // Closes the dialog and asks MainActivity to show the facility's position on the map.
            // Nothing happens when no facility is selected.
            gotoButton.setOnClickListener(v -> {
                Facility fac = facilityViewModel.getSelectedFacility().getValue();
                if(fac == null) {
                    return;
                }
                dismiss();
                ((MainActivity)getActivity()).backToMapLocation(fac.getPos());
            });

            measureButton.setOnClickListener(v -> measureButtonClick());

            mapViewModel.getMeasureFrom().observe(getViewLifecycleOwner(), l -> update());
            update();
        }

        /**
         * Redraws when either range flag changes, since the upgrade button depends on one and
         * tear-down on the other.
         */
        void setInRange(boolean inRange, boolean inDoubleRange) {
            if(this.inRange == inRange &&
                    this.inDoubleRange == inDoubleRange) {
                return;
            }
            this.inRange = inRange;
            this.inDoubleRange = inDoubleRange;
            update();
        }

        /**
         * Offers an upgrade only when a target type exists whose phase is at most one above the
         * user's phase. At user phase 2, a phase-3 type is shown with a red 'next phase' note and
         * a disabled button, and a phase-4 type is hidden.
         */
        void update() {
            FacilityType type = facilityViewModel.canBeUpgradedTo();
            OffGridApplication app = OffGridApplication.getInstance();
            int phaseLevel = facilityViewModel.getUserPhase();

            if(type != null &&
                type.getPhase() <= phaseLevel + 1) {
                // Info about upgrade
                SpannableStringBuilder sb = new SpannableStringBuilder();
                upgradeInfo.setText(sb);

                ArrayList<Material> cost = type.getBuildCost();

                sb.append(app.getLocalizedString(R.string.facUpgradeInfoTo, type.getTitle()));
                // For a type from the next phase, no cost is listed, only the red availability
                // note; the cost and the upgrade info appear once the user's phase reaches the
                // type's phase.
                if(phaseLevel < type.getPhase()) {
                    sb.append("\n");
                    Util.addRedText(sb, app.getLocalizedString(R.string.generalAvailableInNextPhase));
                } else {
                    sb.append("\n").append(app.getLocalizedString(R.string.mapBuildCost));
                    Util.formatCost(getContext(), sb, cost);
                    sb.append("\n").append(app.getLocalizedString(R.string.facUpgradeInfo));
                }
                upgradeInfo.setText(sb);
                upgradeInfo.setVisibility(View.VISIBLE);

                // The button needs range, the type's phase and the cost.
                boolean enabled = inRange && phaseLevel >= type.getPhase() && facilityViewModel.hasCost(cost);
                upgradeButton.setText(app.getLocalizedString(R.string.facUpgradeButton, type.getTitle()));
                upgradeButton.setEnabled(enabled);
                upgradeButton.setAlpha(enabled ? 1 : 0.2f);
                upgradeButton.setVisibility(View.VISIBLE);
            } else {
                upgradeInfo.setVisibility(View.GONE);
                upgradeButton.setVisibility(View.GONE);
            }

            // The measure texts are redrawn on every update, so any range or upgrade change also
            // picks up the current measure point.
            updateMeasureButtons(measureButton, measureInfo);
            tearDown.setAlpha(inDoubleRange ? 1 : 0.2f);
            tearDown.setEnabled(inDoubleRange);
            // Close enough for tear-down hides the planning controls. Farther away, planned
            // removal is offered if the view model allows planning; its button switches to cancel,
            // and the warning shows once removal is planned.
            if(inDoubleRange) {
                // Actually near facility, hide plan, we want no plan
                tearDownPlan.setVisibility(View.GONE);
                tearDownPlanWarning.setVisibility(View.GONE);
            } else {
                // Not near, show plan, warning and possible cancel button
                tearDownPlan.setVisibility(facilityViewModel.mayPlan() ?
                        View.VISIBLE : View.GONE);
                tearDownPlan.setText(facilityViewModel.isPlannedToRemove() ?
                        R.string.dialogCancel : R.string.facPlanRemove);
                tearDownPlanWarning.setVisibility(facilityViewModel.isPlannedToRemove() ?
                        View.VISIBLE : View.GONE);
            }
        }
    }

    // Shows targets or something similar with the option to click to travel
    class TasksView {
        View rootView;
        LinearLayout linearLayoutView;

        public TasksView(View rootView) {
            this.rootView = rootView;
            linearLayoutView = rootView.findViewById(R.id.facility_tasks_list);
        }

        /**
         * Hidden for a missing or planned-only facility, and also when the view model returns no
         * target list.
         */
        void update(Facility fac) {
            if(fac == null || fac.isPlannedOnly()) {
                rootView.setVisibility(View.GONE);
                return;
            }

            // The rows are rebuilt from scratch: every old child is removed, then each target adds
            // the view it builds for this facility, so the list shows targets in the order the
            // view model returns them.
            ArrayList<Target> targets = facilityViewModel.getFacilityTargets();
            rootView.setVisibility(targets != null ? View.VISIBLE : View.GONE);
            if(targets != null) {
                // Remove old child
                while (linearLayoutView.getChildCount() > 0) {
                    linearLayoutView.removeViewAt(0);
                }
                // Add one child for each task
                for (Target t : targets) {
                    linearLayoutView.addView(t.getView(getLayoutInflater(), linearLayoutView, fac));
                }
            }
        }
    }

    // Shows options that are only possible for planned objects. Build, remove
    class PlannedOnlyView {
        View rootView;
        boolean inRange = false;

        TextView infoView;
        TextView removeButton;
        TextView measureButton;  // Measure distance
        TextView measureInfo;
        TextView buildCost;
        TextView buildButton;

        /**
         * The constructor registers its own measureFrom observer and then draws once, because it
         * is built after the facility has been selected.
         */
        public PlannedOnlyView(View root) {
            this.rootView = root;
            this.infoView = root.findViewById(R.id.facility_plannedonly_info);
            this.removeButton = root.findViewById(R.id.facility_plannedonly_remove);
            this.buildCost = root.findViewById(R.id.facility_plannedonly_build_cost);
            this.buildButton = root.findViewById(R.id.facility_plannedonly_build);
            this.measureButton = root.findViewById(R.id.facility_plannedonly_measure);
            this.measureInfo = root.findViewById(R.id.facility_plannedonly_measure_info);

            OffGridApplication app = OffGridApplication.getInstance();
            infoView.setText(app.getLocalizedString(R.string.facPlannedInfo));
            removeButton.setText(app.getLocalizedString(R.string.facPlannedRemove));
            buildButton.setText(app.getLocalizedString(R.string.dialogBuild));

            // Removing a planned facility needs neither range nor confirmation. It destroys the
            // facility through the view model and closes the dialog.
            removeButton.setOnClickListener(v -> {
                facilityViewModel.destroyFacility();
                dismiss();
            });

            measureButton.setOnClickListener(v -> measureButtonClick());

            buildButton.setOnClickListener(v -> {
                facilityViewModel.buildFromPlanned();
                // When data is updated this will change
            });

            // Each new measure point redraws this section, which in turn redraws its measure
            // texts.
            mapViewModel.getMeasureFrom().observe(getViewLifecycleOwner(), l -> update(facilityViewModel.getSelectedFacility().getValue()));

            update(facilityViewModel.getSelectedFacility().getValue());
        }

        void setInRange(boolean inRange) {
            if(this.inRange == inRange) {
                return;
            }
            this.inRange = inRange;
            update(facilityViewModel.getSelectedFacility().getValue());
        }

        /**
         * Shown only for a facility that is planned but not built. The build button needs range
         * and the full build cost of the facility's type in the user's hands, and is otherwise
         * faded.
         */
        void update(Facility fac) {
            if(fac == null || !fac.isPlannedOnly()) {
                rootView.setVisibility(View.GONE);
                return;
            }

            ArrayList<Material> cost = fac.getType().getBuildCost();
            boolean hasCost = facilityViewModel.hasCost(cost);

            // formatCost writes the cost into a fresh builder and returns it, and the result
            // becomes the cost text.
            this.buildCost.setText(Util.formatCost(getContext(), new SpannableStringBuilder(), cost));
            boolean enabled = inRange && hasCost;
            buildButton.setEnabled(enabled);
            buildButton.setAlpha(enabled ? 1 : 0.2f);

            updateMeasureButtons(measureButton, measureInfo);
            rootView.setVisibility(View.VISIBLE);
        }
    }

    // Facility, image, description, distance to current measurement
    class HeaderView {
        ImageView imageView;
        TextView titleView;
        TextView textView;
        TextView measureDistView;
        ImageView upgradeTypeImage;
        View upgradeTypeArrow;

        HeaderView(View v) {
            imageView = v.findViewById(R.id.facility_image);
            titleView = v.findViewById(R.id.facility_title);
            textView = v.findViewById(R.id.facility_text);
            measureDistView = v.findViewById(R.id.facility_measure_distance);
            upgradeTypeImage = v.findViewById(R.id.facility_menu_button_upgrade_to);
            upgradeTypeArrow = v.findViewById(R.id.facility_menu_button_upgrade_arrow);
        }

        /**
         * Draws image, colour filter, title and description, then the measured distance: a
         * distance icon and the distance from measureFrom to this facility, cast to int. Without a
         * measure point the distance text is cleared.
         */
        void update(Facility fac) {
            if(fac == null) {
                return;
            }

            imageView.setImageResource(fac.getImage());
            imageView.setColorFilter(fac.getImageColorFilter());
            titleView.setText(fac.getTitle());
            textView.setText(fac.getSimpleDescription());

            // Change to measure distance text
            SpannableStringBuilder measuredInfo = new SpannableStringBuilder();
            LatLng measureFrom = mapViewModel.getMeasureFrom().getValue();
            if(measureFrom != null) {
                OffGridApplication app = OffGridApplication.getInstance();
                ImageUtil.addImage(requireContext(), measuredInfo, R.drawable.ic_distance, 12);
                measuredInfo.append(" ");
                measuredInfo.append(app.getLocalizedString(R.string.generalDistance, (int) GeoUtil.distance(measureFrom, fac.getPos())));
            }
            measureDistView.setText(measuredInfo);

            // Type to upgrade to
            FacilityType toType = fac.getType().upgradeTo();
            // A type with an upgrade shows the target type's image and an arrow in the header;
            // otherwise both are hidden.
            if(toType != null) {
                upgradeTypeImage.setImageResource(toType.getImage());
                upgradeTypeImage.setVisibility(View.VISIBLE);
                upgradeTypeArrow.setVisibility(View.VISIBLE);
            } else {
                upgradeTypeImage.setVisibility(View.GONE);
                upgradeTypeArrow.setVisibility(View.GONE);
            }
        }
    }

    // Base class for the boxes
    abstract class BoxView {
        View rootView;
        /**
         * Each box keeps its own copy of the range flag, which its subclass reads in update to
         * enable the action button.
         */
        boolean inRange = false;
        ImageView imageView;
        TextView textView;
        TextView buttonView;
        TextView buttonTextView;

        /**
         * Every box layout must contain the same four child ids. The image is set once here, so a
         * subclass only has to choose which icon to pass.
         */
        BoxView(View rootView, @DrawableRes int imageId) {
            this.rootView = rootView;

            imageView = rootView.findViewById(R.id.facility_box_image);
            textView = rootView.findViewById(R.id.facility_box_text);
            buttonView = rootView.findViewById(R.id.facility_box_button);
            buttonTextView = rootView.findViewById(R.id.facility_box_button_text);
            imageView.setImageResource(imageId);
        }

        abstract void update(Facility fac);
        /**
         * Redraws the box only when the flag changes, using whatever facility the view model holds
         * at that moment.
         */
        void setInRange(boolean inRange) {
            if(this.inRange == inRange) {
                return;
            }
            this.inRange = inRange;
            update(facilityViewModel.getSelectedFacility().getValue());
        }
    }

    class PowerView extends BoxView {
        PowerView(View root) {
            super(root, R.drawable.ic_energy_24dp);

            // The same routing as the power popup: time-machine facilities go to
            // togglePowerOnTimeMachine, and all others toggle power through the view model.
            buttonView.setOnClickListener(v -> {
                if(facilityViewModel.isTimeMachine()) {
                    togglePowerOnTimeMachine();
                } else {
                    facilityViewModel.togglePower();
                }
            });

            root.setOnClickListener(showPowerListener);
        }

        @Override
        void update(Facility fac) {
            // Hidden for missing or planned-only facilities. The power text comes from the
            // facility, given its grid, which may be null.
            if(fac == null || fac.isPlannedOnly()) {
                rootView.setVisibility(View.GONE);
                return;
            }
            rootView.setVisibility(View.VISIBLE);
            OffGridApplication app = OffGridApplication.getInstance();

            // Show power production or use
            textView.setText(fac.getPowerInfo(facilityViewModel.getSelectedFacilityGrid()));

            // Power button
            if(fac.isEnabled()) {
                buttonView.setBackgroundResource(R.drawable.border_unexpected);
                buttonView.setText(app.getLocalizedString(R.string.facDisable));
                rootView.setBackgroundResource(R.drawable.border_group);
            } else {
                // Only way to enabling is if we have targets
                boolean canEnable = fac.targetsFulfilled();
                buttonView.setEnabled(canEnable);
                buttonView.setAlpha(canEnable ? 1 : 0.2f);
                buttonView.setBackgroundResource(R.drawable.border_expected);
                buttonView.setText(app.getLocalizedString(R.string.facEnable));
                rootView.setBackgroundResource(R.drawable.border_group_warning);
            }
        }
    }

    class EnergyView extends BoxView {
        EnergyView(View root) {
            super(root, R.drawable.ic_battery_charging_full_black_24dp);
            buttonView.setBackgroundResource(R.drawable.border_expected);

            // The default action uses the same sign as the popup buttons: negative takes energy
            // from the facility, positive puts the user's energy in.
            buttonView.setOnClickListener(v -> {
                Facility fac = facilityViewModel.getSelectedFacility().getValue();
                if(fac == null) {
                    return;
                }

                Grid facGrid = facilityViewModel.getSelectedFacilityGrid();
                double transfer;
                // In a grid, the default action takes all of the grid's energy. If the grid uses
                // at least what it produces, it puts all of the user's energy instead, as the
                // button says.
                if(facGrid != null) {
                    // Connected to grid, treat as one
                    // Remaining in grid is what we should transfer but opposite sign
                    transfer = -facGrid.getEnergy();

                    // But if this grid is a net power user, put user energy instead
                    if(facGrid.getPowerUsage() >= facGrid.getPowerProduction()) {
                        transfer = facilityViewModel.getUserEnergy();
                    }
                } else {
                    // Alone, the default action takes all stored energy, or for anything but a
                    // power plant puts all of the user's energy, as the button says.
                    transfer = -fac.getEnergy();
                    // But if this is not a power plant, put user energy instead
                    if(!fac.getType().isPowerPlant()) {
                        transfer = facilityViewModel.getUserEnergy();
                    }
                }
                ((MainActivity)getActivity()).playSound(MainActivity.S_CHARGE1);
                // The amount is sent whatever its size, with the charge sound. update enables this
                // button only when at least 1 unit can move in the direction its label shows.
                facilityViewModel.transferEnergy(transfer);
            });
            root.setOnClickListener(showEnergyListener);
        }

        @Override
        void update(Facility fac) {
            if(fac == null || fac.isPlannedOnly()) {
                rootView.setVisibility(View.GONE);
                return;
            }
            rootView.setVisibility(View.VISIBLE);
            OffGridApplication app = OffGridApplication.getInstance();

            Grid facGrid = facilityViewModel.getSelectedFacilityGrid();

            // Show stored amount or producing
            textView.setText(fac.getEnergyInfo(facGrid));

            // Action button and highlight
            boolean highlight = false;
            boolean enabled = false;
            // Standalone: a power plant offers Get and is highlighted when full; any other type
            // offers Put and is highlighted when empty. In a grid, production above usage offers
            // Get, and otherwise Put, so production 5 and usage 8, or 5 and 5, both show Put.
            if(facGrid == null) {
                // We are alone, this is the storage
                buttonView.setBackgroundResource(R.drawable.border_expected);
                if(fac.getType().isPowerPlant()) {
                    // Only we may take energy
                    // To take we must have enough space
                    buttonView.setText(app.getLocalizedString(R.string.generalGet));
                    enabled = inRange && fac.getEnergy() >= 1 && !facilityViewModel.isUserEnergyFull();
                    highlight = fac.getEnergy() >= fac.getEnergyMax();
                } else {
                    // Only we may put energy into facility
                    buttonView.setText(app.getLocalizedString(R.string.generalPut));
                    enabled = inRange && fac.getEnergy() <= fac.getEnergyMax() - 1 && facilityViewModel.getUserEnergy() >= 1;
                    highlight = fac.getEnergy() <= 0;
                }
            } else {
                // Fac is connected to grid, both take and put energy to it
                buttonView.setBackgroundResource(R.drawable.border_neutral);
                if(facGrid.getPowerProduction() > facGrid.getPowerUsage()) {
                    // Production exceeds use, so we should take from it
                    // For energy to go into us we must have enough space
                    buttonView.setText(app.getLocalizedString(R.string.generalGet));
                    enabled = inRange && facGrid.getEnergy() >= 1 && !facilityViewModel.isUserEnergyFull();
                } else {
                    // Player should put energy to facility or into grid
                    buttonView.setText(app.getLocalizedString(R.string.generalPut));
                    enabled = inRange && facGrid.getEnergy() <= facGrid.getEnergyMax() - 1 && facilityViewModel.getUserEnergy() >= 1;
                }
            }

            rootView.setBackgroundResource(highlight ? R.drawable.border_group_warning : R.drawable.border_group);

            buttonView.setAlpha(enabled ? 1 : 0.2f);
            buttonView.setEnabled(enabled);
            buttonView.setVisibility(View.VISIBLE);
        }
    }

    class PerformanceView extends BoxView {
        PerformanceView(View root) {
            super(root, R.drawable.ic_speed_24dp);
            buttonView.setBackgroundResource(R.drawable.border_expected);

            buttonView.setOnClickListener(v -> {
                ((MainActivity)getActivity()).playSound(MainActivity.S_IMPROVE);
                facilityViewModel.improveFacility();
            });
            root.setOnClickListener(showPerformanceListener);
        }

        /**
         * Unlike the other boxes, this update never hides the box. The facility's percentage text
         * is shown, and the improve button uses the same range and permission rules as the
         * performance popup.
         */
        @Override
        void update(Facility fac) {
            if(fac == null) {
                return;
            }
            textView.setText(fac.getPercentInfo());

            boolean enabled = inRange && facilityViewModel.canImproveFacility();
            buttonView.setAlpha(enabled ? 1 : 0.2f);
            buttonView.setEnabled(enabled);
            int improvePoints = facilityViewModel.getImprovePercentagePoints();
            OffGridApplication app = OffGridApplication.getInstance();
            if(improvePoints > 1) {
                buttonView.setText(app.getLocalizedString(R.string.generalImprove) + " \u2a2f " + improvePoints);
            } else {
                buttonView.setText(app.getLocalizedString(R.string.generalImprove));
            }
        }
    }

    class ConnectionsView extends BoxView {
        ConnectionsView(View root) {
            super(root, R.drawable.ic_grid_24dp);

            // The button runs the view model's default connection action. Tapping anywhere else on
            // the box opens the full connection list.
            buttonView.setOnClickListener(v -> facilityViewModel.connectionDefaultClick());
            root.setOnClickListener(showConnectionsListener);
        }

        @Override
        void update(Facility fac) {
            if(fac == null || fac.isPlannedOnly()) {
                rootView.setVisibility(View.GONE);
                return;
            }
            rootView.setVisibility(View.VISIBLE);
            // Default: Add connections, Change Power
            if(facilityViewModel.userCanBuildConnection()) {
                buttonView.setText(facilityViewModel.getConnectionDefaultText());
                // The default button's text, cost and enabled state all come from the view model,
                // and the range flag is passed in. When no cost text is returned, the cost line is
                // hidden.
                boolean enabled = facilityViewModel.getConnectionButtonEnabled(inRange);
                buttonView.setAlpha(enabled ? 1 : 0.2f);
                buttonView.setEnabled(enabled);

                // May add cost
                CharSequence cost = facilityViewModel.getConnectionDefaultCost();
                if(cost == null) {
                    buttonTextView.setVisibility(View.GONE);
                } else {
                    buttonTextView.setText(cost);
                    buttonTextView.setVisibility(View.VISIBLE);
                }
            } else {
                buttonView.setVisibility(View.GONE);
                buttonTextView.setVisibility(View.GONE);
            }
        }

        void update(ArrayList<ConnectionTo> connectionToList) {
            // Update the short list
            OffGridApplication app = OffGridApplication.getInstance();
            // Built connections are counted in the main text, and planned ones are added after a
            // plus sign: 5 connections with 2 planned show the text for 3 followed by ' + 2'.
            int plannedCount = 0;
            for(ConnectionTo c : connectionToList) {
                if(c.getConnection().isPlanned()) {
                    plannedCount ++;
                }
            }
            String text = app.getLocalizedString(R.string.facNConnections, connectionToList.size() - plannedCount);
            SpannableStringBuilder sb = new SpannableStringBuilder(text);
            if(plannedCount > 0) {
                sb.append(" + ").append(Integer.toString(plannedCount));
            }

            // When the user cannot build connections yet, an italic later-phase note is added and
            // the action button and its cost are hidden.
            if(!facilityViewModel.userCanBuildConnection()) {
                sb.append("\n");
                int st = sb.length();
                sb.append(app.getLocalizedString(R.string.generalAvailableInLaterPhase));
                sb.setSpan(new StyleSpan(Typeface.ITALIC), st, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                buttonView.setVisibility(View.GONE);
                buttonTextView.setVisibility(View.GONE);
            } else {
                buttonView.setVisibility(View.VISIBLE);
                buttonTextView.setVisibility(View.VISIBLE);
            }
            textView.setText(sb);
        }
    }

    class MaterialView {
        View rootView;
        boolean inRange = false;
        ImageView imageView;
        TextView perHourView;
        TextView buttonView;
        TextView amountView;
        ProgressBar fractionAmountView;

        /**
         * Info for the one material this box shows, set by the in1, in2 or out observer. While it
         * is null the box stays hidden.
         */
        FacilityViewModel.MaterialInfo materialInfo;

        // Select this material and show material box
        private View.OnClickListener showMaterialListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting a box passes its material type, or 0 when it has no info, and then
                // redraws and opens the shared material popup, so one popup serves all three
                // boxes.
                facilityViewModel.setSelectedMaterialType(materialInfo != null ? materialInfo.getType() : 0);
                materialFullView.update(facilityViewModel.getSelectedFacility().getValue());
                showPopup(materialFull);
            }
        };

        MaterialView(View root) {
            this.rootView = root;
            imageView = root.findViewById(R.id.facility_material_image);
            perHourView = root.findViewById(R.id.facility_material_text1);
            buttonView = root.findViewById(R.id.facility_material_button);
            amountView = root.findViewById(R.id.facility_material_text2);
            fractionAmountView = root.findViewById(R.id.facility_material_fraction);

            root.setOnClickListener(showMaterialListener);
        }

        /**
         * The label is Put for incoming and Get for outgoing material. The click listener is
         * replaced on every call and captures this info object, so a click transfers through the
         * info that was current when it was set.
         */
        void setMaterialInfo(FacilityViewModel.MaterialInfo m) {
            materialInfo = m;
            if(m != null) {
                OffGridApplication app = OffGridApplication.getInstance();
                buttonView.setText(app.getLocalizedString(m.isIncoming() ? R.string.generalPut : R.string.generalGet));
            }
            update(facilityViewModel.getSelectedFacility().getValue());
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(m != null) {
                        // Item transferred
                        ((MainActivity)getActivity()).playSound(MainActivity.S_TRANSFER1);
                        m.transfer();
                    }
                }
            });
        }

        void setInRange(boolean inRange) {
            if(this.inRange == inRange) {
                return;
            }
            this.inRange = inRange;
            update(facilityViewModel.getSelectedFacility().getValue());
        }

        /**
         * Hidden when there is no material info, no facility, or only a planned facility.
         */
        void update(Facility fac) {
            // Visible or not
            if(materialInfo == null || fac == null || fac.isPlannedOnly()) {
                rootView.setVisibility(View.GONE);
                return;
            }

            rootView.setVisibility(View.VISIBLE);
            OffGridApplication app = OffGridApplication.getInstance();

            imageView.setImageResource(materialInfo.getImage());
            SpannableStringBuilder sb = new SpannableStringBuilder();
            // An automode-off icon comes first when auto mode is off. The per-hour rate is
            // appended only when the production amount is non-zero.
            if(!this.materialInfo.isAutoMode()) {
                // No conveyor, show no automode
                ImageUtil.addImage(getContext(), sb, R.drawable.menu_automode_off, 16);
            }
            if(materialInfo.getProductionAmount() != 0) {
                sb.append(app.getLocalizedString(R.string.facNPerHour, materialInfo.getProductionAmount()));
            }
            perHourView.setText(sb);

            // The stored amount is drawn twice as large and followed by '/max'. The progress bar
            // uses its own max and progress values from the info, and it is null-checked, unlike
            // the other children.
            sb = new SpannableStringBuilder();
            sb.append(Integer.toString(materialInfo.getAmount()));
            sb.setSpan(new RelativeSizeSpan(2.f), 0, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.append("/");
            sb.append(Integer.toString(materialInfo.getMaxAmount()));
            if(fractionAmountView != null) {
                fractionAmountView.setMax(materialInfo.getAmountProgressMax());
                fractionAmountView.setProgress(materialInfo.getAmountProgress());
            }
            amountView.setText(sb);

            // Value can be put or got
            boolean enabled = inRange && materialInfo.defaultActionEnabled();
            buttonView.setAlpha(enabled ? 1 : 0.2f);
            buttonView.setEnabled(enabled);
            buttonView.setVisibility(View.VISIBLE);

            // Highlight if incoming is empty or outgoing is full and there are no active conveyors
            boolean highlight = ((materialInfo.isIncoming() && materialInfo.getAmount() <= 0) ||
                    (!materialInfo.isIncoming() && materialInfo.isFull())) &&
                    !materialInfo.hasActiveConveyors();
            // An input at 0 or a full output is highlighted only when no conveyor is active for
            // it, so an empty input fed by a running conveyor keeps the normal border.
            rootView.setBackgroundResource(highlight ? R.drawable.border_group_warning : R.drawable.border_group);
        }
    }

    class MaterialFullView {
        View root;
        /**
         * Gates the transfer and capacity buttons. It changes through setInRange, which redraws
         * the popup for the selected material.
         */
        boolean inRange = false;

        TextView titleView;
        ImageView titleImage;
        TextView warningView;
        TextView currentView;
        TextView capacityView;
        TextView increaseCapacityInfo;
        TextView increaseCapacity1;
        TextView increaseCapacity10;
        TextView transferFacAmount; // Amount stored at the facility
        TextView transferUserAmount;
        TextView transferFacAll; // Put all user has
        TextView transferUserAll;   // Take amount currently shown at facility
        TextView transferFac1; // Put 1 user has
        TextView transferUser1;   // Take 1 currently shown at facility
        TextView transferFac10; // Put 10 user has
        TextView transferUser10;   // Take 10 currently shown at facility
        ImageView transferFacImage;  // Image of the facility side of the transfer
        ImageView transferUserImage; // Image of the user side of the transfer
        ImageView transferFacFull;  // Filling image for the facility
        ImageView transferUserFull; // Filling image for the user inventory

        ImageView autoModeImage;
        CheckBox autoModeCheckbox;

        MaterialFullView(View root) {
            OffGridApplication app = OffGridApplication.getInstance();
            this.root = root;
            titleView = root.findViewById(R.id.facility_material_full_title);
            titleImage = root.findViewById(R.id.facility_material_full_image);
            warningView = root.findViewById(R.id.facility_material_full_warning);
            currentView = root.findViewById(R.id.facility_material_full_current);
            capacityView = root.findViewById(R.id.facility_material_full_capacity);
            increaseCapacityInfo = root.findViewById(R.id.facility_material_full_capacity_info);
            increaseCapacity1 = root.findViewById(R.id.facility_material_full_capacity_add1);
            increaseCapacity10 = root.findViewById(R.id.facility_material_full_capacity_add10);
            transferFacAmount = root.findViewById(R.id.facility_material_full_transfer_fac_amount);
            transferUserAmount = root.findViewById(R.id.facility_material_full_transfer_user_amount);
            transferFacAll = root.findViewById(R.id.facility_material_full_transfer_fac);
            transferUserAll = root.findViewById(R.id.facility_material_full_transfer_user);
            transferFac1 = root.findViewById(R.id.facility_material_full_transfer_fac_1);
            transferUser1 = root.findViewById(R.id.facility_material_full_transfer_user_1);
            transferFac10 = root.findViewById(R.id.facility_material_full_transfer_fac_10);
            transferUser10 = root.findViewById(R.id.facility_material_full_transfer_user_10);
            transferFacImage = root.findViewById(R.id.facility_material_full_transfer_fac_image);
            transferUserImage = root.findViewById(R.id.facility_material_full_transfer_user_image);
            transferFacFull = root.findViewById(R.id.facility_material_full_transfer_fac_fullness);
            transferUserFull = root.findViewById(R.id.facility_material_full_transfer_user_fullness);
            autoModeImage = root.findViewById(R.id.facility_material_full_auto_image);
            autoModeCheckbox = root.findViewById(R.id.facility_material_full_auto_checkbox);

            // Some names that need localisations
            TextView titleTransfer = root.findViewById(R.id.facility_material_full_divider);
            titleTransfer.setText(app.getLocalizedString(R.string.facMaterialFullTransferTitle));
            TextView autoModeTitle = root.findViewById(R.id.facility_material_full_auto_divider2);
            autoModeTitle.setText(app.getLocalizedString(R.string.automodeTitle));

            root.setOnClickListener(null);

            // Any of the transfer buttons
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int transfer = 0;  // Positive is put to fac, negative take from fac
                    // The selected material is read at click time, so the buttons act on the
                    // material whose box was opened last. Take-all removes the whole stored
                    // amount, and put-all adds the user's whole inventory amount of that material.
                    FacilityViewModel.MaterialInfo materialInfo = facilityViewModel.getSelectedMaterial();

                    if(materialInfo == null) {
                        return;
                    }

                    if(v.getId() == transferUserAll.getId()) {
                        // Take all from the facility
                        transfer = -materialInfo.getAmount();
                    }
                    if(v.getId() == transferUser10.getId()) {
                        // Take 10
                        transfer = -10;
                    }
                    if(v.getId() == transferUser1.getId()) {
                        // Take 1
                        transfer = -1;
                    }
                    if(v.getId() == transferFacAll.getId()) {
                        // Put all the user has
                        transfer = materialInfo.getInventoryAmount();
                    }
                    if(v.getId() == transferFac10.getId()) {
                        // Put 10
                        transfer = 10;
                    }
                    if(v.getId() == transferFac1.getId()) {
                        // Put 1
                        transfer = 1;
                    }

                    // Whole-unit amounts only, so a 0 result, such as put-all with an empty
                    // inventory, plays no sound and sends nothing.
                    if(transfer != 0) {
                        // Item transferred
                        ((MainActivity)getActivity()).playSound(MainActivity.S_TRANSFER1);
                        facilityViewModel.transferMaterial(materialInfo.getType(), transfer);
                    }
                }
            };
            transferUserAll.setOnClickListener(clickListener);
            transferFacAll.setOnClickListener(clickListener);
            transferUser10.setOnClickListener(clickListener);
            transferFac10.setOnClickListener(clickListener);
            transferUser1.setOnClickListener(clickListener);
            transferFac1.setOnClickListener(clickListener);

            // Increase max capacity
            View.OnClickListener increaseCap = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked id selects 1 or 10 steel's worth of storage. update shows these
                    // buttons only for outgoing material when the view model allows steelworks.
                    int amount = 0;
                    if(v.getId() == increaseCapacity10.getId()) {
                        amount = 10;
                    }
                    if(v.getId() == increaseCapacity1.getId()) {
                        amount = 1;
                    }

                    if(amount >= 1) {
                        ((MainActivity)getActivity()).playSound(MainActivity.S_IMPROVE);
                        facilityViewModel.materialStorageCapacityImprove(amount);
                    }
                }
            };

            increaseCapacity10.setOnClickListener(increaseCap);
            increaseCapacity1.setOnClickListener(increaseCap);

            // Every check change, including the ones update makes, goes through
            // setAutoModeChecked, which writes only when the value differs from the material's.
            autoModeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setAutoModeChecked(isChecked);
                }
            });
        }

        void update(Facility fac) {
            // Nothing is drawn without both a facility and a selected material. The popup always
            // shows the view model's selected material, not the info of the box that called.
            FacilityViewModel.MaterialInfo materialInfo = facilityViewModel.getSelectedMaterial();
            if(fac == null || materialInfo== null) {
                return;
            }
            titleView.setText(materialInfo.getTitle());
            titleImage.setImageResource(materialInfo.getImage());
            OffGridApplication app = OffGridApplication.getInstance();

            // Stored amount and capacity
            int storedAmount = materialInfo.getAmount();
            int maxAmount = materialInfo.getMaxAmount();
            int userMaterial = materialInfo.getInventoryAmount();
            // The user can take as many whole units as fit in the remaining inventory weight: 25
            // weight left and 10 per unit allow 2 units, so take-1 and take-all are possible but
            // take-10 is not.
            GameRoundData gameRoundData = Db.getInstance().getGameRoundData();

            // Max units of user to be added
            int userMaterialMaxUnits = (int)(gameRoundData.materialDb.getRemainingInventoryWeight(gameRoundData) / Material.getWeight(materialInfo.getType(), 1));

            transferFacImage.setImageResource(fac.getImage());
            // Warning if material is missing or full and no conveyor handles it
            boolean hasActiveConveyors = materialInfo.hasActiveConveyors();
            // Without an active conveyor, an empty input asks the user to bring the material, and
            // a full output asks the user to fetch it. Both messages name the material and the
            // conveyor type.
            if((materialInfo.isIncoming() && materialInfo.getAmount() <= 0 && !hasActiveConveyors)) {
                // Waiting for material
                warningView.setText(app.getLocalizedString(R.string.facMaterialFullMoveHere, materialInfo.getTitle(), Connection.getTypeName(Connection.CONVEYOR_BELT)));
                warningView.setVisibility(View.VISIBLE);
            } else if(!materialInfo.isIncoming() && materialInfo.isFull() && !hasActiveConveyors) {
                // Where to fetch. Shown on map?
                warningView.setText(app.getLocalizedString(R.string.facMaterialFullFetchHere, materialInfo.getTitle(), Connection.getTypeName(Connection.CONVEYOR_BELT)));
                warningView.setVisibility(View.VISIBLE);
            } else {
                warningView.setVisibility(View.GONE);
            }
            // How much we have with low precision
            StringBuilder sb = new StringBuilder();
            sb.append(app.getLocalizedString(R.string.facMaterialFullCurrent, materialInfo.getAmountDouble()));
            // An output below capacity that no active conveyor serves shows the time until the
            // next unit, but only when the facility type produces a material.
            if(!materialInfo.isIncoming() &&
                    materialInfo.getAmount() < materialInfo.getMaxAmount() &&
                    !facilityViewModel.hasActiveConveyorOfMaterial(fac.getId(), materialInfo.getType())) {
                // Producer, tell how long until next item
                Material mat = fac.getType().getProducedMaterial();
                if(mat != null) {
                    sb.append("\n");
                    // Time comes from the amount still needed, scaled to milliseconds, divided by
                    // the type's hourly amount times the performance factor, and rounded up.
                    // Needing 0.5 at 2 per hour with factor 1 gives 900,000 ms.
                    long millis = (long)Math.ceil(materialInfo.neededAmountUntilNext() * 3600 * 1000 / (mat.getAmount() * fac.getPerformanceFactor()));
                    sb.append(app.getLocalizedString(R.string.facMaterialNextIn, Util.formatTime(millis, false)));
                }
            }
            currentView.setText(sb.toString());
            capacityView.setText(app.getLocalizedString(R.string.facMaterialFullCapacity, maxAmount));
            // Increase capacity by using steel
            if(materialInfo != null && facilityViewModel.userCanSeeSteelworks() && !materialInfo.isIncoming()) {
                // Steel capacity controls show only for outgoing material when steelworks are
                // visible to the user. The buttons need range plus at least 1 or 10 steel in the
                // inventory.
                int countSteel = (int) facilityViewModel.getUserInventorySteel();
                SpannableStringBuilder sb2 = new SpannableStringBuilder(app.getLocalizedString(R.string.facEnergyIncreaseCapacity));
                sb2.append(" ");
                ImageUtil.addImage(getContext(), sb2, Material.getImage(Material.STEEL), 16);
                sb2.append("(");
                ImageUtil.addImage(getContext(), sb2, R.drawable.ic_backpack_24dp, 16);
                sb2.append(countSteel + ")");
                increaseCapacityInfo.setText(sb2);
                increaseCapacity1.setEnabled(inRange && countSteel >= 1);
                increaseCapacity1.setAlpha(inRange && countSteel >= 1 ? 1f : 0.2f);
                increaseCapacity10.setEnabled(inRange && countSteel >= 10);
                increaseCapacity10.setAlpha(inRange && countSteel >= 10 ? 1f : 0.2f);

                increaseCapacityInfo.setVisibility(View.VISIBLE);
                increaseCapacity1.setVisibility(View.VISIBLE);
                increaseCapacity10.setVisibility(View.VISIBLE);
            } else {
                increaseCapacityInfo.setVisibility(View.GONE);
                increaseCapacity1.setVisibility(View.GONE);
                increaseCapacity10.setVisibility(View.GONE);
            }

            // Transfer content
            // Facility level
            SpannableStringBuilder amountSb = new SpannableStringBuilder();
            amountSb.append(Integer.toString(storedAmount));
            amountSb.setSpan(new RelativeSizeSpan(1.8f), 0, amountSb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // When any amount reaches 1000, the '/ max' part moves onto a new line. The user line
            // shows only the user's amount, so it never needs a break.
            if((storedAmount >= 1000 || maxAmount >= 1000 || userMaterial >= 1000)) {
                amountSb.append("\n");
            }
            amountSb.append("/ ").append(Integer.toString(maxAmount));
            transferFacAmount.setText(amountSb);

            // User level
            amountSb = new SpannableStringBuilder();
            amountSb.append(Integer.toString(userMaterial));
            amountSb.setSpan(new RelativeSizeSpan(1.8f), 0, amountSb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            transferUserAmount.setText(amountSb);

            transferFacFull.setImageResource(Util.getFillingImage(storedAmount, maxAmount));
            transferUserFull.setImageResource(facilityViewModel.getInvFillingImage());

            // Put buttons need that much material in the inventory and room in the store. Take
            // buttons need that much stored and inventory weight for that many units. At 15 of 20
            // stored, put-10 is off (15 > 10) and put-1 is on.
            this.transferFacAll.setEnabled(inRange && userMaterial >= 1 && storedAmount < maxAmount);
            this.transferUserAll.setEnabled(inRange && storedAmount >= 1 && userMaterialMaxUnits > 0);
            this.transferFac1.setEnabled(inRange && userMaterial >= 1 && storedAmount < maxAmount);
            this.transferUser1.setEnabled(inRange && storedAmount >= 1 && userMaterialMaxUnits > 0);
            this.transferFac10.setEnabled(inRange && userMaterial >= 10 && storedAmount <= maxAmount - 10);
            this.transferUser10.setEnabled(inRange && storedAmount >= 10 && userMaterialMaxUnits >= 10);
            this.transferFacAll.setAlpha(transferFacAll.isEnabled() ? 1 : 0.2f);
            this.transferUserAll.setAlpha(transferUserAll.isEnabled() ? 1 : 0.2f);
            this.transferFac1.setAlpha(transferFac1.isEnabled() ? 1 : 0.2f);
            this.transferUser1.setAlpha(transferUser1.isEnabled() ? 1 : 0.2f);
            this.transferFac10.setAlpha(transferFac10.isEnabled() ? 1 : 0.2f);
            this.transferUser10.setAlpha(transferUser10.isEnabled() ? 1 : 0.2f);

            // The checkbox text depends on the direction and names the conveyor type. The check
            // state is written only when it differs, so a redraw does not fire a change back into
            // the material.
            autoModeCheckbox.setText(app.getLocalizedString(materialInfo.isIncoming() ? R.string.facMaterialAutoModeIncoming: R.string.facMaterialAutoModeOutgoing, Connection.getTypeName(Connection.CONVEYOR_BELT)));
            boolean isAutoMode = materialInfo.isAutoMode();
            if(isAutoMode != autoModeCheckbox.isChecked()) {
                // Prevent onChange, happens only if changed from elsewhere
                autoModeCheckbox.setChecked(isAutoMode);
            }
            autoModeImage.setImageResource(isAutoMode ? R.drawable.menu_automode : R.drawable.menu_automode_off);
        }

        // Update buttons enabled
        void setInRange(boolean inRange) {
            if(this.inRange == inRange) {
                return;
            }
            this.inRange = inRange;
            update(facilityViewModel.getSelectedFacility().getValue());
        }

        /**
         * Writes auto mode only when it really changes, which keeps the listener from echoing a
         * state that update has just set.
         */
        void setAutoModeChecked(boolean isChecked) {
            FacilityViewModel.MaterialInfo materialInfo = facilityViewModel.getSelectedMaterial();
            if(materialInfo != null) {
                if(isChecked != materialInfo.isAutoMode()) {
                    materialInfo.setAutoMode(isChecked);
                }
            }
        }

    }


    class ConnectionsFullView {
        View root;
        /**
         * Gates the removal, confirm and upgrade controls on each row. A change rebuilds the whole
         * list through setInRange.
         */
        boolean inRange = false;

        TextView titleView;
        LinearLayout linearLayout;
        TextView planButton;

        ConnectionsFullView(View root) {
            this.root = root;
            titleView = root.findViewById(R.id.facility_connections_full_title);
            linearLayout = root.findViewById(R.id.facility_connections_full_list);
            planButton = root.findViewById(R.id.facility_connections_plan_button);

            root.setOnClickListener(null);

            // The plan button runs the view model's default planning action. Its visibility, text
            // and enabled state are set on each list rebuild.
            planButton.setOnClickListener(view -> {
                facilityViewModel.connectionPlanDefaultClick();
            });
        }

        void update(ArrayList<ConnectionTo> connectionToList) {
            OffGridApplication app = OffGridApplication.getInstance();
            Facility fac = facilityViewModel.getSelectedFacility().getValue();

            // Update the short list
            String text = app.getLocalizedString(R.string.facNConnections, connectionToList.size());
            // The title counts every connection, planned ones included, and adds an italic
            // later-phase note when the user cannot build connections yet.
            SpannableStringBuilder sb = new SpannableStringBuilder(text);
            if(!facilityViewModel.userCanBuildConnection()) {
                sb.append("\n");
                int st = sb.length();
                sb.append(app.getLocalizedString(R.string.generalAvailableInLaterPhase));
                sb.setSpan(new StyleSpan(Typeface.ITALIC), st, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            titleView.setText(sb);

            // Remove old child
            while(linearLayout.getChildCount() > 0) {
                linearLayout.removeViewAt(0);
            }

            // Add one child for each connection
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A header row is added whenever the type differs from the previous row's type,
            // starting from 0. Rows of one type form a single group only when the list arrives
            // ordered by type.
            int lastType = 0;

            planButton.setVisibility(facilityViewModel.userCanBuildConnection() &&
                    facilityViewModel.mayPlan() ? View.VISIBLE : View.GONE);
            planButton.setText(facilityViewModel.getPlanConnectionDefaultText());
            planButton.setEnabled(facilityViewModel.getPlanConnectionButtonEnabled());

            for(ConnectionTo connectionTo : connectionToList) {
                Connection con = connectionTo.getConnection();
                if(lastType != con.getType()) {
                    lastType = con.getType();
                    View v = inflater.inflate(R.layout.dialog_facility_connection_title, linearLayout, false);
                    ImageView imageView = v.findViewById(R.id.con_title_image);
                    imageView.setImageResource(Connection.getImage(lastType));
                    TextView textView = v.findViewById(R.id.con_title_text);
                    textView.setText(Connection.getTypeName(lastType));
                    linearLayout.addView(v);
                }

                View rowView = inflater.inflate(R.layout.dialog_facility_connection_item, linearLayout, false);
                ImageView facImage = rowView.findViewById(R.id.con_item_image_fac);
                // The per-row type image is hidden; the group header above shows the type instead.
                rowView.findViewById(R.id.con_item_image_type).setVisibility(View.GONE);

                TextView rowText = rowView.findViewById(R.id.con_item_text);

                // Upgrade includes cost, button and image to upgrade to
                View toggleUpgrade = rowView.findViewById(R.id.con_item_toggle_upgrade_button);
                ImageView upgradeToImage = rowView.findViewById(R.id.con_item_upgrade_to_image);
                TextView upgradeCost = rowView.findViewById(R.id.con_item_upgrade_cost);
                TextView upgradeToButton = rowView.findViewById(R.id.con_item_upgrade_do);

                View removeButton = rowView.findViewById(R.id.con_item_remove_image);
                // Planned connections can be removed from anywhere. Built ones need range, and
                // otherwise the remove icon is faded and inactive.
                removeButton.setEnabled(inRange || con.isPlanned());
                removeButton.setAlpha(inRange || con.isPlanned() ? 1 : 0.2f);
                CheckBox removeConfirm = rowView.findViewById(R.id.con_item_remove_confirm);
                TextView removeConfirmButton = rowView.findViewById(R.id.con_item_remove_do);
                TextView enableButton = rowView.findViewById(R.id.con_item_enable);
                TextView toggleDirectionButton = rowView.findViewById(R.id.con_item_toggle_direction);
                removeConfirmButton.setText(app.getLocalizedString(R.string.facConnectionRemoveButton));
                removeConfirm.setText(app.getLocalizedString(R.string.facDestroyConfirm));

                facImage.setImageResource(connectionTo.getFac().getImage());

                sb = new SpannableStringBuilder();
                // CONVEYOR_BELT rows show a direction relative to this facility, using the "to" text when
                // the connection starts here.
                if(con.getType() == Connection.CONVEYOR_BELT) {
                    // Show the direction of the connection
                    if(con.getStart() == fac.getId()) {
                        sb.append(app.getLocalizedString(R.string.facConnTo, connectionTo.getFac().getTitle()));
                    } else {
                        sb.append(app.getLocalizedString(R.string.facConnFrom, connectionTo.getFac().getTitle()));
                    }
                } else {
                    // Just the title of the other facility
                    sb.append(connectionTo.getFac().getTitle());
                }
                // Every row shows its length, cast to int. Rows whose connection uses power also
                // show the power drain per hour, and a material connection additionally shows its
                // maximum rate with the material icon.
                sb.append("\n").append(app.getLocalizedString(R.string.generalDistance, (int)con.getLength()));
                if(con.getPowerUsage() > 0) {
                    // For item, has a per usage too
                    if(con.getMaterialType() > 0) {
                        // Bandwidth
                        sb.append(", ");
                        sb.append(app.getLocalizedString(R.string.statGraphMax)).append(" ");
                        // The maximum rate is twice the hourly production of the carried material,
                        // so a material produced at 3 per hour shows 6.
                        sb.append(Integer.toString(FacilityType.getProductionOf(con.getMaterialType()) * 2));
                        ImageUtil.addImage(getContext(), sb, Material.getImage(con.getMaterialType()), 16);
                    }

                    sb.append(", ");
                    sb.append("-").append(Integer.toString(con.getPowerUsage()));
                    ImageUtil.addImage(getContext(), sb, R.drawable.ic_energy_24dp, 16);
                    sb.append(app.getLocalizedString(R.string.facPerHour));
                }
                rowText.setText(sb);

                // A planned connection is removed on the first tap. For a built one, the tap only
                // shows or hides the confirmation box and its button.
                removeButton.setOnClickListener(v -> {
                    if(con.isPlanned()) {
                        // No checkbox needed
                        facilityViewModel.removePlannedConnection(connectionTo.getConnection());
                    } else {
                        // Toggle Confirm visibility and remove button visibility
                        boolean isConfirming = removeConfirm.getVisibility() == View.VISIBLE;
                        removeConfirm.setVisibility(isConfirming ? View.GONE : View.VISIBLE);
                        removeConfirmButton.setVisibility(isConfirming ? View.GONE : View.VISIBLE);
                    }
                });
                removeConfirmButton.setAlpha(inRange || con.isPlanned() ? 1 : 0.2f);
                removeConfirmButton.setEnabled(inRange || con.isPlanned());
                // The confirm handler is attached only when the list is built in range. Because
                // setInRange rebuilds the list on every change, the handler appears as soon as the
                // user comes in range.
                if(inRange) {
                    // Only remove if we are near
                    removeConfirmButton.setOnClickListener((v) -> {
                        if ((inRange && removeConfirm.isChecked()) || con.isPlanned()) {
                            // Make sure to not process a second touch on same object
                            removeConfirmButton.setEnabled(false);
                            // Planned and built connections are removed through different view
                            // model calls.
                            if (con.isPlanned()) {
                                facilityViewModel.removePlannedConnection(connectionTo.getConnection());
                            } else {
                                facilityViewModel.removeConnection(connectionTo.getConnection());
                            }
                        }
                    });
                }
                // Direction flipping is offered only where the ConnectionTo allows it; otherwise
                // the button is hidden.
                toggleDirectionButton.setOnClickListener(v -> {
                    facilityViewModel.flipConnectionDirection(con);
                });
                toggleDirectionButton.setAlpha(connectionTo.isMayDirectionToggle() ? 1 : 0.2f);
                toggleDirectionButton.setVisibility(connectionTo.isMayDirectionToggle() ? View.VISIBLE : View.GONE);

                // Upgradable rows show the target image and a toggle that reveals the cost and the
                // upgrade button. The button needs range and the cost, and range is checked again
                // at click time from this view's current flag.
                if(connectionTo.isMayBeUpgraded()) {
                    upgradeToImage.setImageResource(connectionTo.getUpgradeToImage());
                    toggleUpgrade.setVisibility(View.VISIBLE);
                    sb = new SpannableStringBuilder();
                    ArrayList<Material> costList = facilityViewModel.getUpgradeCost(connectionTo.getConnection(), connectionTo.getUpgradeTo());
                    Util.formatCost(app, sb, costList);
                    upgradeCost.setText(sb);
                    upgradeToButton.setText(app.getLocalizedString(R.string.facConnectionUpgradeButton));
                    boolean hasCost = facilityViewModel.hasCost(costList);
                    upgradeToButton.setAlpha(inRange && hasCost ? 1 : 0.2f);
                    upgradeToButton.setEnabled(inRange && hasCost);
                    upgradeToButton.setOnClickListener(v -> {
                        if(inRange) {
                            // The upgrade is passed the material type that getMatchingMaterialTransfer
                            // returns for the other facility.
                            int materialType = facilityViewModel.getMatchingMaterialTransfer(connectionTo.getFac());
                            CharSequence feedback = facilityViewModel.upgradeConnection(connectionTo.getConnection(), materialType, connectionTo.getUpgradeTo());
                            // Give feedback of the upgrade
                            if (feedback != null &&
                                    connectionsFull != null) {
                                Snackbar.make(connectionsFull, feedback, Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    });
                    // Cost and upgrade button are shown or hidden together, following whether the
                    // cost is currently hidden.
                    toggleUpgrade.setOnClickListener(v -> {
                        int vis = upgradeCost.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
                        upgradeCost.setVisibility(vis);
                        upgradeToButton.setVisibility(vis);
                    });
                } else if(con.getType() == Connection.CONVEYOR_BELT) {
                    // Enabled / Disabled
                    enableButton.setVisibility(View.VISIBLE);
                    // Only CONVEYOR_BELT rows without an upgrade offer get an enable toggle.
                    if(con.isEnabled()) {
                        enableButton.setText(app.getLocalizedString(R.string.facDisable));
                        enableButton.setBackgroundResource(R.drawable.border_unexpected);
                    } else {
                        // A disabled conveyor is marked with a warning border and a faded facility
                        // image.
                        rowView.setBackgroundResource(R.drawable.border_warning);
                        facImage.setAlpha(0.2f);
                        enableButton.setText(app.getLocalizedString(R.string.facEnable));
                        enableButton.setBackgroundResource(R.drawable.border_expected);
                    }
                    enableButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            facilityViewModel.toggleConnectionEnabled(connectionTo.getConnection());
                        }
                    });
                }

                linearLayout.addView(rowView);
            }
        }

        /**
         * Redraws only on a change, rebuilding every row from the list the view model currently
         * holds.
         */
        void setInRange(boolean inRange) {
            if(this.inRange == inRange) {
                return;
            }
            this.inRange = inRange;
            update(facilityViewModel.getConnectionsTo().getValue());
        }
    }
}
