/*
 * Builds a dialog of eight checkboxes, one for each event filter, and starts each box from a
 * boolean UI preference that defaults to true. Three parallel arrays (label strings, preference
 * keys and view ids) are read by the same index, so position i in each must describe the same
 * filter. Any checkbox change writes all eight states back to preferences. If the host is a
 * StatisticsFragment, it is then asked to rebuild its event list.
 */
package eu.obdalia.offgrid.ui.statistics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.ui.OffGridDialog;

/**
 * The Statistics dialog listing the Events list filter options.
 */
public class EventsFilterDialog extends OffGridDialog {

    public static EventsFilterDialog newInstance() {
        return new EventsFilterDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        OffGridApplication app = OffGridApplication.getInstance();
        // The names, prefNames and ids arrays are matched only by position. Adding, removing or
        // reordering a filter means changing all three together, or a checkbox gets the wrong
        // label or saves under the wrong key.
        int[] names = {
                R.string.eventFilterBuilding,
                R.string.eventFilterConnecting,
                R.string.eventFilterImproving,
                R.string.eventFilterEnergyTransferring,
                R.string.eventFilterMaterialTransferring,
                R.string.eventFilterUser,
                R.string.eventFilterManual,
                R.string.eventFilterAutomatic
        };
        String[] prefNames = {
                Constants.EVENT_FILTER_BUILDING,
                Constants.EVENT_FILTER_CONNECTING,
                Constants.EVENT_FILTER_IMPROVING,
                Constants.EVENT_FILTER_ENERGY_TRANSFER,
                Constants.EVENT_FILTER_MATERIAL_TRANSFER,
                Constants.EVENT_FILTER_USER,
                Constants.EVENT_FILTER_MANUAL,
                Constants.EVENT_FILTER_AUTOMATIC
        };
        int[] ids = {
                R.id.events_filter_building,
                R.id.events_filter_connecting,
                R.id.events_filter_improving,
                R.id.events_filter_energy_transfer,
                R.id.events_filter_material_transfer,
                R.id.events_filter_user,
                R.id.events_filter_manual,
                R.id.events_filter_automatic
        };
        View view = inflater.inflate(R.layout.dialog_events_filter, container, false);
        ((TextView)view.findViewById(R.id.events_filter_title)).setText(
                app.getLocalizedString(R.string.eventFilterTitle));
        Button closeButton = view.findViewById(R.id.events_filter_close);
        // All boxes are collected before any listener is attached, because the shared listener
        // reads the state of every box, not just the one that changed.
        CheckBox[] checkBoxes = new CheckBox[ids.length];
        for (int i = 0; i < ids.length; i++) {
            checkBoxes[i] = view.findViewById(ids[i]);
        }
        for (int i = 0; i < ids.length; i++) {
            checkBoxes[i].setText(
                    app.getLocalizedString(names[i]));
            // With a default of true, a filter that has never been stored starts checked, so every
            // event kind is shown on first use.
            boolean value = Preferences.getBooleanUserPreference(getContext(),
                    Constants.PREF_UI,
                    prefNames[i],
                    true);
            checkBoxes[i].setChecked(value);
        }
        // One listener serves every box and ignores which one fired. It saves all eight states
        // each time, so the stored values always mirror the whole dialog. It is attached after
        // setChecked above, so filling in the initial values does not trigger saves or a list
        // refresh.
        CompoundButton.OnCheckedChangeListener listener = (buttonView, isChecked) -> {
            // Save filter values.
            for (int i = 0; i < checkBoxes.length; i++) {
                Preferences.setBooleanUserPreference(getContext(),
                        Constants.PREF_UI,
                        prefNames[i],
                        checkBoxes[i].isChecked());
            }
            // Update event list.
            Fragment statisticsFragment = getParentFragment();
            // Under any other parent the preferences are still saved, but no list is refreshed.
            if (statisticsFragment instanceof StatisticsFragment) {
                ((StatisticsFragment)statisticsFragment).updateEventList();
            }
        };
        for (CheckBox checkBox : checkBoxes)
            checkBox.setOnCheckedChangeListener(listener);
        closeButton.setOnClickListener(view1 -> dismiss());
        return view;
    }

}
