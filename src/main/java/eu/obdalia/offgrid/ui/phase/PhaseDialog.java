/*
 * Shows which facility types become available in a given game phase and, when the player confirms,
 * records that the phase has been seen. The phase number goes from newInstance through the
 * fragment arguments into a PhaseViewModel shared at activity scope. onCreateView then reads it
 * back from that view model to fill the title and the facility list, and the OK button calls
 * markRead before dismissing.
 */
package eu.obdalia.offgrid.ui.phase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.ui.OffGridDialog;

public class PhaseDialog extends OffGridDialog {
    /**
     * Key under which newInstance stores the phase number; onCreateView reads it back.
     */
    static final String ARG_PHASE = "phase";

    private PhaseViewModel phaseViewModel;

    /**
     * The phase goes into the arguments bundle rather than a field, so it survives the framework
     * recreating the dialog.
     */
    public static PhaseDialog newInstance(int phase) {
        Bundle args = new Bundle();
        args.putInt(ARG_PHASE, phase);
        PhaseDialog dialog = new PhaseDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to the activity, so the view model outlives this dialog; if no phase argument is
        // present, the phase last set on it stays in use.
        phaseViewModel = new ViewModelProvider(getActivity()).get(PhaseViewModel.class);
        OffGridApplication app = OffGridApplication.getInstance();

        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_PHASE)) {
            phaseViewModel.setPhase(args.getInt(ARG_PHASE));
        }

        View root = inflater.inflate(R.layout.dialog_phase, container, false);

        LinearLayout phaseList = root.findViewById(R.id.phase_list);
        Button buttonOk = root.findViewById(R.id.phase_ok);

        TextView textView = root.findViewById(R.id.phase_title);
        textView.setText(app.getLocalizedString(R.string.generalPhaseN, phaseViewModel.getPhase()));

        textView = root.findViewById(R.id.phase_info);
        textView.setText(app.getLocalizedString(R.string.phaseAvailable));

        // Clears any children the layout brings, so the list holds exactly one row per facility
        // type new in this phase.
        phaseList.removeAllViews();
        LayoutInflater dialogInflater = getLayoutInflater();
        for (FacilityType type : phaseViewModel.getNewFacilityTypes()) {
            View item = dialogInflater.inflate(R.layout.dialog_phase_fac_item, phaseList, false);

            ImageView imageView = item.findViewById(R.id.phase_item_image);
            imageView.setImageResource(type.getImage());

            textView = item.findViewById(R.id.phase_item_title);
            textView.setText(type.getTitle());

            phaseList.addView(item);
        }

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records the phase as seen, then closes the dialog.
                phaseViewModel.markRead();
                dismiss();
            }
        });

        return root;
    }
}
