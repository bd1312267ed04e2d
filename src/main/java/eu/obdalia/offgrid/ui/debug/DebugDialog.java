/*
 * Builds a developer panel whose buttons call an activity-scoped DebugViewModel to grant
 * inventory, complete or undo targets, advance fake time and reset the intro, or open
 * TryEndDialog. All wiring happens in onCreateView: each view from dialog_debug is looked up and
 * given a click listener that forwards to the view model or shows another dialog, and no state is
 * kept between clicks except in the shared view model.
 */
package eu.obdalia.offgrid.ui.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Material;
import eu.obdalia.offgrid.ui.OffGridDialog;
import eu.obdalia.offgrid.ui.tryend.TryEndDialog;

public class DebugDialog extends OffGridDialog {

    private DebugViewModel debugViewModel;

    public static DebugDialog newInstance() {
        return new DebugDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoping the provider to the activity rather than to this dialog means the same
        // DebugViewModel instance outlives dismissal and is shared with anything else in the
        // activity that asks for it.
        debugViewModel = new ViewModelProvider(getActivity()).get(DebugViewModel.class);
        OffGridApplication app = OffGridApplication.getInstance();

        View root = inflater.inflate(R.layout.dialog_debug, container, false);
        final TextView textTitle = root.findViewById(R.id.debug_title);
        textTitle.setText(app.getLocalizedString(R.string.debugTitle));
        View getMaterialBtn = root.findViewById(R.id.debug_get_material);
        View getCableBtn = root.findViewById(R.id.debug_get_cable);
        View getConveyorBeltBtn = root.findViewById(R.id.debug_get_conveyor_belt);
        View getHighCapCableBtn = root.findViewById(R.id.debug_get_high_cap_cable);
        View getBatteriesBtn = root.findViewById(R.id.debug_get_batteries);
        View finishBtn = root.findViewById(R.id.debug_finish_target);
        View levelUpButton = root.findViewById(R.id.debug_level_up);
        View levelDownButton = root.findViewById(R.id.debug_level_down);
        View tickTime = root.findViewById(R.id.debug_tick_time);
        View tickTime8 = root.findViewById(R.id.debug_tick_time8);
        // Both target buttons read the target id from this one field at click time, so its content
        // is only checked when one of them is clicked.
        final EditText inputText = root.findViewById(R.id.debug_target_input);
        View finishTarget = root.findViewById(R.id.debug_target_finish);
        View removeTarget = root.findViewById(R.id.debug_target_remove);
        View buttonTryEnd = root.findViewById(R.id.debug_tryend);
        View buttonEnd = root.findViewById(R.id.debug_end);
        Button closeBtn = root.findViewById(R.id.debug_close);

        getMaterialBtn.setOnClickListener(v -> debugViewModel.addSampleToInventory());
        getCableBtn.setOnClickListener(v -> debugViewModel.addSampleCableToInventory());
        getConveyorBeltBtn.setOnClickListener(v -> debugViewModel.addSampleConveyorBeltToInventory());
        getHighCapCableBtn.setOnClickListener(v -> debugViewModel.addSampleHighCapCableToInventory());
        // Unlike the other grant buttons, this one uses the generic addToInventory and adds ten
        // batteries.
        getBatteriesBtn.setOnClickListener(v -> debugViewModel.addToInventory(Material.BATTERY, 10));
        // The level buttons may be absent from the layout, hence the null checks, and their
        // listeners do nothing.
        if (levelUpButton != null) {
            levelUpButton.setOnClickListener(v -> {
            });
        }
        if (levelDownButton != null) {
            levelDownButton.setOnClickListener(v -> {
            });
        }
        finishBtn.setOnClickListener(v -> debugViewModel.finishTarget());
        // The argument counts quarter hours, so this button passes 1 and the next passes 8, which
        // the view model turns into 0.25 and 2.0.
        tickTime.setOnClickListener(v -> debugViewModel.timeTick(1));
        tickTime8.setOnClickListener(v -> debugViewModel.timeTick(8));
        finishTarget.setOnClickListener(v -> {
            try {
                // Empty or non-numeric text makes parseInt throw, and the empty catch below
                // swallows it, so such a click has no effect.
                int target = Integer.parseInt(inputText.getText().toString());
                debugViewModel.finishTarget(target);
            } catch (NumberFormatException e) {
            }
        });
        removeTarget.setOnClickListener(v -> {
            try {
                int target = Integer.parseInt(inputText.getText().toString());
                debugViewModel.removeTarget(target);
            } catch (NumberFormatException e) {
            }
        });
        root.findViewById(R.id.debug_intro_reset).setOnClickListener(v -> {
            debugViewModel.resetIntro();
        });

        // The new dialog is shown through the parent fragment manager before this one dismisses
        // itself. The false flag here versus true on the next button is the only difference
        // between the two handlers.
        buttonTryEnd.setOnClickListener(v -> {
            TryEndDialog dialog = TryEndDialog.newInstance(false);
            dialog.show(getParentFragmentManager(), TryEndDialog.class.getName());
            dismiss();
        });
        buttonEnd.setOnClickListener(v -> {
            TryEndDialog dialog = TryEndDialog.newInstance(true);
            dialog.show(getParentFragmentManager(), TryEndDialog.class.getName());
            dismiss();
        });

        closeBtn.setOnClickListener(v -> dismiss());

        return root;
    }
}
