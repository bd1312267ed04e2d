/*
 * Lists the current level's targets in a dialog and lets the player show or hide finished ones.
 * The activity-scoped TargetsViewModel supplies the list as LiveData. Every emission retitles the
 * dialog with the level and rebuilds the target rows. The toggle button only flips the view
 * model's flag, which in turn causes a new emission.
 */
package eu.obdalia.offgrid.ui.target;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.target.Target;
import eu.obdalia.offgrid.ui.OffGridDialog;

public class TargetsDialog extends OffGridDialog {
    private TargetsViewModel targetsViewModel;

    private TextView toggleDone;

    @NonNull
    public static TargetsDialog newInstance() {
        return new TargetsDialog();
    }

    @Override
    protected int getWindowAnimationStyle() {
        return R.style.DialogFromLevelButtonAnimation;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        targetsViewModel = new ViewModelProvider(getActivity()).get(TargetsViewModel.class);
        OffGridApplication application = OffGridApplication.getInstance();

        ((MainActivity) getActivity()).onShowTargetDialog();

        View view = inflater.inflate(R.layout.dialog_targets, container, false);
        TextView title = view.findViewById(R.id.targets_title);
        LinearLayout listLayout = view.findViewById(R.id.targets_list);
        TextView close = view.findViewById(R.id.targets_close);
        toggleDone = view.findViewById(R.id.targets_toggle_done);

        close.setText(application.getLocalizedString(R.string.dialogClose));

        // The observer is tied to the view lifecycle, so it stops with the dialog's view; a null
        // list leaves everything but the title unchanged.
        targetsViewModel.getVisibleTargets().observe(getViewLifecycleOwner(), targets -> {
            title.setText(application.getLocalizedString(R.string.targetLevelN,
                    targetsViewModel.getLevel()));

            if (targets != null) {
                // The toggle is only ever made visible here and never hidden again, so once any
                // mission is done it stays shown for as long as this view lives.
                if (targetsViewModel.hasDoneMissions()) {
                    toggleDone.setText(application.getLocalizedString(targetsViewModel.isShowingDone() ?
                            R.string.targetsHideDone : R.string.targetsShowDone
                    ));

                    toggleDone.setVisibility(View.VISIBLE);
                }

                while (listLayout.getChildCount() > 2) {
                    // Remove previously added targets, keeping the first two children.
                    listLayout.removeViewAt(2);
                }

                for (Target target : targets) {
                    // Each target inflates its own row against the list layout, and the rows are
                    // appended after the two kept children in list order.
                    listLayout.addView(target.getView(inflater, listLayout, null));
                }
            }
        });

        toggleDone.setOnClickListener(v -> targetsViewModel.toggleShowingDone());

        close.setOnClickListener(v -> dismiss());

        return view;
    }
}
