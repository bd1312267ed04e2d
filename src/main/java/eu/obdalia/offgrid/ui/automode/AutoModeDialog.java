/*
 * Builds the auto mode dialog: it fills the labels from localized strings, loads each option's
 * stored state, then wires the controls so that the duration buttons start or cancel auto mode
 * through the activity-scoped AutoModeViewModel, while the checkboxes and the delay spinner write
 * straight to UI preferences. The view model also decides which option groups are shown and
 * publishes the auto mode end time, which the dialog observes to show or hide the running notice
 * and the cancel link. Stored state is applied before listeners are attached, so setting up the
 * dialog does not itself rewrite preferences.
 */
package eu.obdalia.offgrid.ui.automode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.ui.OffGridDialog;

import java.util.Date;

public class AutoModeDialog extends OffGridDialog {
    private AutoModeViewModel autoModeViewModel;

    public static AutoModeDialog newInstance() {
        return new AutoModeDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ViewModel is scoped to the parent activity
        autoModeViewModel = new ViewModelProvider(getActivity()).get(AutoModeViewModel.class);
        final OffGridApplication app = OffGridApplication.getInstance();

        View v = inflater.inflate(R.layout.dialog_automode, container, false);
        final TextView autoModeRunning = v.findViewById(R.id.automode_running);
        final TextView autoModeCancel = v.findViewById(R.id.automode_cancel_automode);
        final TextView autoMode15Min = v.findViewById(R.id.automode_15min);
        final TextView autoMode30Min = v.findViewById(R.id.automode_30min);
        final TextView autoMode60Min = v.findViewById(R.id.automode_60min);
        final TextView autoMode120Min = v.findViewById(R.id.automode_120min);
        final CheckBox autoModePickupEnergy = v.findViewById(R.id.automode_pick_energy);
        final CheckBox autoModePlaceEnergy = v.findViewById(R.id.automode_drop_energy);
        final CheckBox autoModePickupEnergyGrid = v.findViewById(R.id.automode_pick_energy_grid);
        final CheckBox autoModePlaceEnergyGrid = v.findViewById(R.id.automode_drop_energy_grid);
        final CheckBox autoModePickupMaterial = v.findViewById(R.id.automode_pick_material);
        final CheckBox autoModePlaceMaterial = v.findViewById(R.id.automode_drop_material);
        final CheckBox autoModeBuildPlanned = v.findViewById(R.id.automode_build_planned_fac);
        final CheckBox autoModePlaceAtDisabled = v.findViewById(R.id.automode_drop_at_disabled);
        final CheckBox autoModePickupGround = v.findViewById(R.id.automode_pickup_ground);
        final CheckBox autoModeBuildConnection = v.findViewById(R.id.automode_connect);
        final Spinner facDelayTime = v.findViewById(R.id.automode_fac_delay_time);
        final Button closeButton = v.findViewById(R.id.automode_close);

        // Intro
        ((TextView) v.findViewById(R.id.automode_title)).setText(app.getLocalizedString(R.string.automodeTitle));
        ((TextView) v.findViewById(R.id.automode_text)).setText(app.getLocalizedString(R.string.automodeInfo));
        ((TextView) v.findViewById(R.id.automode_start)).setText(app.getLocalizedString(R.string.automodeStart));
        // The cancel link and the duration buttons are plain TextViews used as buttons; their
        // click handlers are set further down.
        autoModeCancel.setText(app.getLocalizedString(R.string.automodeCancel));
        autoMode15Min.setText(app.getLocalizedString(R.string.automode15m));
        autoMode30Min.setText(app.getLocalizedString(R.string.automode30m));
        autoMode60Min.setText(app.getLocalizedString(R.string.automode1h));
        autoMode120Min.setText(app.getLocalizedString(R.string.automode2h));

        // Settings
        ((TextView) v.findViewById(R.id.automode_settings_title)).setText(app.getLocalizedString(R.string.automodeSettingsTitle));
        ((TextView) v.findViewById(R.id.automode_settings_info)).setText(app.getLocalizedString(R.string.automodeSettingsInfo));
        autoModePickupEnergy.setText(app.getLocalizedString(R.string.automodeSettingPickUpEnergy));
        autoModePlaceEnergy.setText(app.getLocalizedString(R.string.automodeSettingPlaceEnergy));
        autoModePickupEnergyGrid.setText(app.getLocalizedString(R.string.automodeSettingPickUpEnergyGrid));
        autoModePlaceEnergyGrid.setText(app.getLocalizedString(R.string.automodeSettingPlaceEnergyGrid));
        autoModePickupMaterial.setText(app.getLocalizedString(R.string.automodeSettingPickUpMaterial));
        autoModePlaceMaterial.setText(app.getLocalizedString(R.string.automodeSettingPlaceMaterial));
        autoModeBuildPlanned.setText(app.getLocalizedString(R.string.automodeSettingBuildPlannedFac));
        ((TextView) v.findViewById(R.id.automode_settings_note)).setText(app.getLocalizedString(R.string.automodeSettingsNote));
        autoModePlaceAtDisabled.setText(app.getLocalizedString(R.string.automodeSettingDropAtDisabled));
        autoModePickupGround.setText(app.getLocalizedString(R.string.automodePickUpFromGround));
        ((TextView) v.findViewById(R.id.automode_fac_delay_title)).setText(app.getLocalizedString(R.string.automodeSettingFacDelay));

        // Close
        closeButton.setText(app.getLocalizedString(R.string.dialogClose));

        // These are the defaults for preferences that were never written: most options start on,
        // while dropping at disabled facilities and picking up from the ground start off. The
        // listeners below do not exist yet, so setChecked here triggers no write.
        autoModePickupEnergy.setChecked(Preferences.getBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.AUTO_MODE_PICK_ENERGY, true));
        autoModePlaceEnergy.setChecked(Preferences.getBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.AUTO_MODE_DROP_ENERGY, true));
        autoModePickupEnergyGrid.setChecked(Preferences.getBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.AUTO_MODE_PICK_ENERGY_GRID, true));
        autoModePlaceEnergyGrid.setChecked(Preferences.getBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.AUTO_MODE_DROP_ENERGY_GRID, true));
        autoModePickupMaterial.setChecked(Preferences.getBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.AUTO_MODE_PICK_MATERIAL, true));
        autoModePlaceMaterial.setChecked(Preferences.getBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.AUTO_MODE_DROP_MATERIAL, true));
        autoModePlaceAtDisabled.setChecked(Preferences.getBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.AUTO_MODE_DROP_AT_DISABLED, false));
        autoModeBuildPlanned.setChecked(Preferences.getBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.AUTO_MODE_BUILD_PLANNED, true));
        autoModePickupGround.setChecked(Preferences.getBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.AUTO_MODE_PICKUP_GROUND, false));
        autoModeBuildConnection.setChecked(Preferences.getBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.AUTO_MODE_BUILD_CONNECTION, true));

        // values and keys are parallel arrays: the label at index i stands for the stored value
        // values[i], so both must keep the same length and order, and values must stay ascending
        // for the selection loop below.
        final long values[] = new long[]{0, 10, 30, 60, 5*60, 30*60};
        final String[] keys = new String[]{"0", app.getLocalizedString(R.string.generalTimeS, 10), app.getLocalizedString(R.string.generalTimeS, 30), app.getLocalizedString(R.string.generalTimeM, 1), app.getLocalizedString(R.string.generalTimeM, 5), app.getLocalizedString(R.string.generalTimeM, 30)};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.title_spinner_item, android.R.id.text1, keys);
        adapter.setDropDownViewResource(R.layout.og_simple_spinner_dropdown_item);
        facDelayTime.setAdapter(adapter);
        // The default of 30 matches index 2.
        long ignoreTime = Preferences.getLongUserPreference(getContext(), Constants.PREF_UI, Constants.AUTO_MODE_FAC_IGNORE_TIME, 30);
        // Scans from the largest entry down and selects the first one not above the stored value,
        // so a value between entries snaps down: 45 selects index 2 (30), and 400 selects index 4
        // (300). A negative stored value matches nothing, and the spinner keeps its default
        // position 0.
        for (int i=values.length-1; i>=0; i--)
        {
            if (ignoreTime >= values[i])
            {
                facDelayTime.setSelection(i);
                break;
            }
        }
        // Selecting an entry stores its values entry, not the label text. Because a Spinner can
        // report its initial selection once laid out, a value that was snapped down above may be
        // written back in its snapped form.
        facDelayTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long time) {
                Preferences.setLongUserPreference(getContext(), Constants.PREF_UI, Constants.AUTO_MODE_FAC_IGNORE_TIME, values[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Grid options are shown only when the view model allows them; a hidden checkbox keeps its
        // stored preference, which just cannot be changed from here.
        final boolean handleGrids = autoModeViewModel.handleGrids();
        autoModePickupEnergyGrid.setVisibility(handleGrids ? View.VISIBLE : View.GONE);
        autoModePlaceEnergyGrid.setVisibility(handleGrids ? View.VISIBLE : View.GONE);
        // Planned building and connection options depend on mayPlan, which is true after a
        // finished game round or after the plan purchase.
        final boolean mayPlan = autoModeViewModel.mayPlan();
        autoModeBuildPlanned.setVisibility(mayPlan ? View.VISIBLE : View.GONE);
        autoModeBuildConnection.setVisibility(mayPlan ? View.VISIBLE : View.GONE);

        // The end time is compared with the clock only when the LiveData delivers a value, so the
        // notice stays visible if auto mode runs out while the dialog is open. Cancelling stores
        // 0, which is always in the past, so both views are hidden.
        autoModeViewModel.getAutoModeUntil().observe(getViewLifecycleOwner(), new Observer<Long>() {
            @Override
            public void onChanged(Long autoModeUntilTime) {
                if (autoModeUntilTime > System.currentTimeMillis())
                {
                    // The end time is passed as a Date for the localized format string to render.
                    autoModeRunning.setText(app.getLocalizedString(R.string.automodeRunningUntil, new Date(autoModeUntilTime)));
                    autoModeRunning.setVisibility(View.VISIBLE);
                    autoModeCancel.setVisibility(View.VISIBLE);
                }
                else
                {
                    autoModeRunning.setVisibility(View.GONE);
                    autoModeCancel.setVisibility(View.GONE);
                }
            }
        });
        // Cancel and the four duration buttons only call the view model, which stores the end time
        // and updates the LiveData observed above; that update is what changes this dialog.
        autoModeCancel.setOnClickListener(view -> {
            autoModeViewModel.cancelAutoMode();
        });
        autoMode15Min.setOnClickListener(view -> {
            // Each duration is in minutes and counts from the moment of the tap, so it replaces
            // any earlier end time rather than extending it.
            autoModeViewModel.setAutoMode(15);
        });
        autoMode30Min.setOnClickListener(view -> {
            autoModeViewModel.setAutoMode(30);
        });
        autoMode60Min.setOnClickListener(view -> {
            autoModeViewModel.setAutoMode(60);
        });
        autoMode120Min.setOnClickListener(view -> {
            autoModeViewModel.setAutoMode(120);
        });
        // Each checkbox writes its own key on every change; there is no apply step, and closing
        // the dialog reverts nothing.
        autoModePickupEnergy.setOnCheckedChangeListener((compoundButton, b) -> {
            Preferences.setBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.AUTO_MODE_PICK_ENERGY, b);
        });
        autoModePlaceEnergy.setOnCheckedChangeListener((compoundButton, b) -> {
            Preferences.setBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.AUTO_MODE_DROP_ENERGY, b);
        });
        autoModePickupEnergyGrid.setOnCheckedChangeListener((compoundButton, b) -> {
            Preferences.setBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.AUTO_MODE_PICK_ENERGY_GRID, b);
        });
        autoModePlaceEnergyGrid.setOnCheckedChangeListener((compoundButton, b) -> {
            Preferences.setBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.AUTO_MODE_DROP_ENERGY_GRID, b);
        });
        autoModePickupMaterial.setOnCheckedChangeListener((compoundButton, b) -> {
            Preferences.setBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.AUTO_MODE_PICK_MATERIAL, b);
        });
        autoModePlaceMaterial.setOnCheckedChangeListener((compoundButton, b) -> {
            Preferences.setBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.AUTO_MODE_DROP_MATERIAL, b);
        });
        autoModePlaceAtDisabled.setOnCheckedChangeListener((compoundButton, b) -> {
            Preferences.setBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.AUTO_MODE_DROP_AT_DISABLED, b);
        });
        autoModeBuildPlanned.setOnCheckedChangeListener((compoundButton, b) -> {
            Preferences.setBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.AUTO_MODE_BUILD_PLANNED, b);
        });
        autoModePickupGround.setOnCheckedChangeListener((compoundButton, b) -> {
            Preferences.setBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.AUTO_MODE_PICKUP_GROUND, b);
        });
        autoModeBuildConnection.setOnCheckedChangeListener((compoundButton, b) -> {
            Preferences.setBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.AUTO_MODE_BUILD_CONNECTION, b);
        });

        // Closing only dismisses the dialog, because every choice was already saved when it was
        // made.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return v;
    }

    /**
     * Returns the animation style this dialog uses for its window, overriding the base dialog's
     * choice.
     */
    @Override
    protected int getWindowAnimationStyle() {
        return R.style.DialogFromAutomodeButtonAnimation;
    }
}
