/*
 * Dialog with one checkbox per event category that decides which events the events list shows.
 * Each box starts from a boolean UI preference that defaults to true, meaning shown. Any toggle
 * writes all states back and asks the parent EventsFragment to rebuild its list, and
 * EventsViewModel.getVisibleEvents reads the same keys to filter. The three arrays are parallel:
 * index i ties a label, a checkbox id and a preference key together.
 */
package eu.obdalia.offgrid.ui.events;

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

public class EventsFilterDialog extends OffGridDialog {

    static public EventsFilterDialog newInstance() {
        return new EventsFilterDialog();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        OffGridApplication app = OffGridApplication.getInstance();

        //
        // Set up data UI
        //

        int[] labels = {R.string.eventFilterBuilding,
                R.string.eventFilterConnecting,
                R.string.eventFilterImproving,
                R.string.eventFilterEnergyTransferring,
                R.string.eventFilterMaterialTransferring,
                R.string.eventFilterUser,
                R.string.eventFilterManual,
                R.string.eventFilterAutomatic};
        // Adding a category needs an entry at the same index in all three arrays, plus a matching
        // check in getVisibleEvents.
        int[] resIds = {R.id.events_filter_building,
                R.id.events_filter_connecting,
                R.id.events_filter_improving,
                R.id.events_filter_energy_transfer,
                R.id.events_filter_material_transfer,
                R.id.events_filter_user,
                R.id.events_filter_manual,
                R.id.events_filter_automatic};
        String [] preferences = {Constants.EVENT_FILTER_BUILDING,
                Constants.EVENT_FILTER_CONNECTING,
                Constants.EVENT_FILTER_IMPROVING,
                Constants.EVENT_FILTER_ENERGY_TRANSFER,
                Constants.EVENT_FILTER_MATERIAL_TRANSFER,
                Constants.EVENT_FILTER_USER,
                Constants.EVENT_FILTER_MANUAL,
                Constants.EVENT_FILTER_AUTOMATIC
        };

        View v = inflater.inflate(R.layout.dialog_events_filter, container, false);

        TextView title = v.findViewById(R.id.events_filter_title);
        title.setText(app.getLocalizedString(R.string.eventFilterTitle));
        Button close = v.findViewById(R.id.events_filter_close);

        // Filter checkboxes
        CheckBox[] typesViews = new CheckBox[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            typesViews[i] = v.findViewById(resIds[i]);
        }
        for (int i = 0; i < resIds.length; i++) {
            typesViews[i].setText(app.getLocalizedString(labels[i]));
            // Missing preferences read as true, so before any choice is made every category is
            // checked and shown.
            typesViews[i].setChecked(Preferences.getBooleanUserPreference(getContext(), Constants.PREF_UI, preferences[i], true));
        }

        // A single listener serves every box and saves all states, not only the toggled one, so
        // the stored set always matches the screen.
        CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Store all checkbox states in the preferences
                for (int i = 0; i < resIds.length; i++) {
                    Preferences.setBooleanUserPreference(getContext(), Constants.PREF_UI, preferences[i], typesViews[i].isChecked());
                }

                // Refresh the event list in the parent
                Fragment parentFragment = getParentFragment();
                // The parent is an EventsFragment only when the dialog is shown through its child
                // fragment manager; otherwise the new filter applies on the next list refresh.
                if (parentFragment instanceof EventsFragment) {
                    ((EventsFragment)parentFragment).updateEventList();
                }
            }
        };

        // Listeners are attached only after setChecked above, so loading the initial states writes
        // no preferences and triggers no refresh.
        for (int i = 0; i < resIds.length; i++) {
            typesViews[i].setOnCheckedChangeListener(checkedListener);
        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing to save here: every change was already stored by the listener.
                dismiss();
            }
        });

        return v;
    }
}
