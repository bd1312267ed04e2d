/*
 * Shows a confirmation dialog for placing one facility type at one map position, with its quality,
 * build cost, an optional distance line and a location warning. newInstance packs the type id and
 * coordinates into the fragment arguments, and onCreateView copies them into the activity-scoped
 * BuildViewModel. That copy must happen before update and onLocationUpdated run, because both read
 * the type and position from the view model. The view fields are kept so update, onLocationUpdated
 * and updateOkButton can refresh them later, and the user-location observer reruns the warning and
 * OK-button checks on each change. OK and Plan both call createFacility, with plan false or true,
 * then dismiss.
 */
package eu.obdalia.offgrid.ui.map.build;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.offgrid.OGLocationSingleton;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.Material;
import eu.obdalia.offgrid.ui.OffGridDialog;
import eu.obdalia.offgrid.ui.map.MapViewModel;
import eu.obdalia.offgrid.util.Util;

import java.util.ArrayList;

public class BuildDialog extends OffGridDialog {

    /**
     * Bundle keys written by newInstance and read back in onCreateView, so both sides must use
     * these same constants.
     */
    static final String ARG_LAT = "lat";
    static final String ARG_LNG = "lng";
    static final String ARG_TYPE = "type";

    TextView titleView;
    Button ok;
    TextView qualityView;
    TextView costView;
    ImageView facilityImageView;
    BuildViewModel buildViewModel;
    MapViewModel mapViewModel;
    TextView warningView;
    ImageView warningImageView;
    Button plan;

    /**
     * Obtained once when the dialog object is built and used both for the in-range warning and for
     * deciding whether OK may be enabled.
     */
    OGLocationSingleton locationSingleton = OGLocationSingleton.getInstance();

    public BuildDialog() {
        super();
    }

    /**
     * Only the type id and the two coordinates go into the arguments, as plain int and doubles.
     * onCreateView rebuilds the FacilityType through FacilityType.getInstance and builds a new
     * LatLng from the coordinates.
     */
    public static BuildDialog newInstance(final FacilityType facilityType, final LatLng targetPos) {
        Bundle args = new Bundle();
        args.putInt(BuildDialog.ARG_TYPE, facilityType.getId());
        args.putDouble(BuildDialog.ARG_LAT, targetPos.latitude);
        args.putDouble(BuildDialog.ARG_LNG, targetPos.longitude);
        BuildDialog fragment = new BuildDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        OffGridApplication app = OffGridApplication.getInstance();

        // Both view models are scoped to the activity, so the type and position set below are
        // shared with anything else in that activity that asks for BuildViewModel. MapViewModel
        // supplies the measure-from point that update reads.
        buildViewModel = new ViewModelProvider(requireActivity()).get(BuildViewModel.class);
        mapViewModel = new ViewModelProvider(requireActivity()).get(MapViewModel.class);


        Bundle arg = getArguments();
        // Without arguments the view model keeps whatever type and position it already holds, and
        // update reads those instead.
        if (arg != null) {
            buildViewModel.setFacilityType(FacilityType.getInstance(arg.getInt(ARG_TYPE)));
            buildViewModel.setTargetPos(new LatLng(
                    arg.getDouble(ARG_LAT),
                    arg.getDouble(ARG_LNG)));
        }

        final View root = inflater.inflate(R.layout.dialog_build, container, false);
        titleView = root.findViewById(R.id.build_text);
        final Button cancel = root.findViewById(R.id.build_cancel);
        ok = root.findViewById(R.id.build_ok);
        plan = root.findViewById(R.id.build_plan);

        qualityView = root.findViewById(R.id.build_quality_text);
        facilityImageView = root.findViewById(R.id.build_image_fac);
        costView = root.findViewById(R.id.build_cost_text);
        warningView = root.findViewById(R.id.build_warning_text);

        warningImageView = root.findViewById(R.id.build_warning_image);

        cancel.setText(app.getLocalizedString(R.string.dialogCancel));
        ok.setText(app.getLocalizedString(R.string.dialogOk));
        plan.setText(app.getLocalizedString(R.string.facPlanButton));

        // The Plan button is hidden entirely, not just disabled, unless mayPlan allows planning.
        plan.setVisibility(buildViewModel.mayPlan() ? View.VISIBLE : View.GONE);

        // update needs every view looked up above. Calling onLocationUpdated here sets the warning
        // and the OK state at once, without waiting for the observer.
        update();
        onLocationUpdated();

        // The observer is tied to the view lifecycle, so it stops with the view. The emitted
        // location is ignored; only the re-check matters.
        locationSingleton.getUserLocation().observe(getViewLifecycleOwner(), location -> {
            onLocationUpdated();
        });

        // Check if allowed, maybe give warnings about location

        cancel.setOnClickListener(view -> dismiss());
        // createFacility runs before dismiss, while the view model still holds the chosen type and
        // position.
        ok.setOnClickListener(view -> {
            buildViewModel.createFacility(false);
            dismiss();
        });

        plan.setOnClickListener(view -> {
            buildViewModel.createFacility(true);
            dismiss();
        });

        return root;
    }

    /**
     * getInRangeWarning returns null when there is nothing to warn about, which hides both warning
     * views. The null checks let this run even when the views have not been looked up yet.
     */
    void onLocationUpdated() {
        CharSequence warning = locationSingleton.getInRangeWarning(getContext(), buildViewModel.getTargetPos(), false);
        if (warning != null) {
            if (warningImageView != null) {
                warningImageView.setVisibility(View.VISIBLE);
            }

            if (warningView != null) {
                warningView.setText(warning);
                warningView.setVisibility(View.VISIBLE);
            }
        } else {
            if (warningImageView != null) {
                warningImageView.setVisibility(View.GONE);
            }

            if (warningView != null) {
                warningView.setVisibility(View.GONE);
            }
        }

        updateOkButton();
    }

    /**
     * OK is enabled only if the location allows an action at the target and the inventory covers
     * the build cost. hasCost is asked only when the first check passes, and a disabled button is
     * drawn at 30% alpha.
     */
    void updateOkButton() {
        if (ok == null) {
            return;
        }
        boolean isEnabled = locationSingleton.mayPerformActionAt(buildViewModel.getTargetPos());
        if (isEnabled) {
            isEnabled = buildViewModel.hasCost();
        }

        ok.setEnabled(isEnabled);
        ok.setAlpha(isEnabled ? 1 : 0.3f); // A.k.a. dim the un-enabled
    }

    void update() {
        OffGridApplication app = OffGridApplication.getInstance();

        final FacilityType facType = buildViewModel.getFacilityType();
        titleView.setText(app.getLocalizedString(R.string.mapBuildXTitle, facType.getTitle()));

        final float quality = buildViewModel.getQuality();
        // Quality is a fraction shown as a truncated percentage, e.g. 0.456 shows as 45.
        qualityView.setText(app.getLocalizedString(R.string.mapBuildQuality, (int) (quality * 100)));

        // Three colour bands: below 0.3, from 0.3 to under 0.7, and 0.7 or more. A quality of
        // exactly 0.7 falls in the last band.
        if (quality < 0.3) {
            qualityView.setTextColor(0xFF770000);
        } else if (quality < 0.7) {
            qualityView.setTextColor(0xFF555500);
        } else {
            qualityView.setTextColor(0xFF007700);
        }

        SpannableStringBuilder strBuilder = new SpannableStringBuilder();

        // Cost here
        strBuilder.append(app.getLocalizedString(R.string.mapBuildCost));
        final ArrayList<Material> cost = facType.getBuildCost();

        // Util.formatCost appends the cost entries to the same builder, after the cost label.
        Util.formatCost(getContext(), strBuilder, cost);

        // Distance here
        final LatLng curTarget = buildViewModel.getTargetPos();
        final LatLng measureFrom = mapViewModel.getMeasureFrom().getValue();
        // The distance line is added only when the map view model has a measure-from point.
        // GeoUtil.distance is truncated to int, so 152.9 shows as 152.
        if (measureFrom != null) {
            strBuilder.append("\n\n");

            // Inserts an inline icon of size 24 into the builder just before the distance text.
            ImageUtil.addImage(requireContext(), strBuilder, R.drawable.ic_distance, 24);

            strBuilder.append(app.getLocalizedString(R.string.generalDistance,
                    (int) GeoUtil.distance(measureFrom, curTarget)));
        }

        costView.setText(strBuilder);
        facilityImageView.setImageResource(buildViewModel.getFacilityType().getImage());

        // The OK state is checked again because the type and cost shown may have just changed.
        updateOkButton();
    }

}
