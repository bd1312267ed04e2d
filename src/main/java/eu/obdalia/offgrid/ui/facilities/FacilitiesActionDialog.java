/*
 * Offers bulk power actions for the facilities currently shown in the facilities list. It reads
 * the type filter from the activity-scoped FacilitiesViewModel to name that type in its title. Its
 * enable and disable buttons call setAllEnabled on the same view model, which acts on the filtered
 * list, and then queue a confirmation message. The dialog stays open after either action; only
 * cancel dismisses it.
 */
package eu.obdalia.offgrid.ui.facilities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.ui.OffGridDialog;

public class FacilitiesActionDialog extends OffGridDialog {

    private FacilitiesViewModel listViewModel;

    public static FacilitiesActionDialog newInstance() {
        return new FacilitiesActionDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This is the same instance FacilitiesFragment gets from the activity, so the filter and
        // sort match what the list shows.
        listViewModel = new ViewModelProvider(requireActivity())
                .get(FacilitiesViewModel.class);

        View view = inflater.inflate(R.layout.dialog_facilities_action, container, false);
        TextView title = view.findViewById(R.id.fac_act_title);
        // The filter is a type id, where 0 stands for all types; getTypeName turns it into the
        // name placed in the formatted title.
        title.setText(getString(R.string.facilitiesAction, FacilityType.getTypeName(listViewModel.getFacTypeFilter())));
        view.findViewById(R.id.fac_act_cancel).setOnClickListener((v) -> {
            dismiss();
        });
        view.findViewById(R.id.fac_act_power_enable).setOnClickListener((v) -> {
            listViewModel.setAllEnabled(true);
            MessageQueue.addMessage(new Message(getString(R.string.facEnable)));
        });
        view.findViewById(R.id.fac_act_power_disable).setOnClickListener((v) -> {
            listViewModel.setAllEnabled(false);
            MessageQueue.addMessage(new Message(getString(R.string.facDisable)));
        });
        return view;
    }

}
