/*
 * Shows the welcome dialog with a localized title and intro text and two choices. Signing in
 * closes the dialog and calls MainActivity.signIn, while playing offline only closes it.
 */
package eu.obdalia.offgrid.ui.start;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.ui.OffGridDialog;

public class StartDialog extends OffGridDialog {
    public static StartDialog newInstance() {
        return new StartDialog();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        OffGridApplication app = OffGridApplication.getInstance();
        View root = inflater.inflate(R.layout.dialog_start, container, false);

        // Only the sign-in label is localized here; the offline button keeps whatever text the
        // layout gives it.
        TextView buttonSignIn = root.findViewById(R.id.start_sign_in);
        TextView buttonPlayOffline = root.findViewById(R.id.start_play_offline);

        buttonSignIn.setText(app.getLocalizedString(R.string.startSignInButton));

        TextView textView = root.findViewById(R.id.start_title);
        textView.setText(app.getLocalizedString(R.string.appName));

        textView = root.findViewById(R.id.start_text_1);
        textView.setText(app.getLocalizedString(R.string.startIntro));

        textView = root.findViewById(R.id.start_text_2);
        textView.setText(app.getLocalizedString(R.string.startAccountInfo));

        // Dismisses first, then starts sign-in through the host activity; the cast assumes that
        // host is MainActivity, and requireActivity throws if the dialog is detached.
        buttonSignIn.setOnClickListener((view) -> {
            this.dismiss();
            ((MainActivity)requireActivity()).signIn();
        });

        buttonPlayOffline.setOnClickListener((view) -> { this.dismiss(); });

        // Back presses and taps outside do not close the dialog, so the player must pick one of
        // the two buttons.
        setCancelable(false);

        return root;
    }
}
