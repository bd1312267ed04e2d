/*
 * Plays a timed retro-terminal animation that shows whether the time machine started, then reveals
 * an explanation and lets the player close the dialog. newInstance stores the outcome in the
 * fragment arguments, and onCreateView copies it into TryEndViewModel and builds the texts. It
 * then starts a daemon Timer that posts timeTick to the UI thread every 400 ms. Each tick advances
 * timePassed, blinks the cursor and, at fixed tick counts, types text or changes images, and
 * onDismiss stops the timer. The close button stays disabled until the last step of the chosen
 * branch.
 */
package eu.obdalia.offgrid.ui.tryend;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.ui.OffGridDialog;
import eu.obdalia.offgrid.ui.end.EndDialog;

import java.util.Timer;
import java.util.TimerTask;

public class TryEndDialog extends OffGridDialog {

    /**
     * Argument key for the outcome, read back in onCreateView and copied into the view model.
     */
    static final String ARG_SUCCESSFUL = "success";

    ImageView cables, timeMachine, fire1, fire2;
    TextView screen, closeButton, infoView;
    Timer timer;
    /**
     * Tick counter that drives the script in timeTick; it is reset to 0 each time the view is
     * created.
     */
    int timePassed = 0;
    /**
     * markerOn is the cursor state last drawn by toggleScreenMarker, and addOnScreen reuses it
     * when it redraws the cursor.
     */
    boolean markerOn, successful;

    private TryEndViewModel tryEndViewModel;

    public static TryEndDialog newInstance(boolean successful) {
        TryEndDialog dialog = new TryEndDialog();
        // Supply the outcome as an argument.
        Bundle args = new Bundle();
        args.putBoolean(ARG_SUCCESSFUL, successful);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // ViewModelProvider(this) scopes the model to this dialog fragment, so the same instance
        // comes back after a configuration change.
        tryEndViewModel =
                new ViewModelProvider(this).get(TryEndViewModel.class);
        OffGridApplication application = OffGridApplication.getInstance();

        Bundle args = getArguments();
        // Without the argument the view model keeps its default of false, so the dialog plays the
        // failure sequence.
        if (args != null && args.containsKey(ARG_SUCCESSFUL)) {
            tryEndViewModel.setSuccessful(args.getBoolean(ARG_SUCCESSFUL));
        }

        View root = inflater.inflate(R.layout.dialog_tryend, container, false);

        // Handle UI parts
        infoView = root.findViewById(R.id.tryend_info);
        closeButton = root.findViewById(R.id.tryend_close);
        // The explanation stays invisible until the final step of timeTick sets its alpha to 1.
        infoView.setAlpha(0);
        screen = root.findViewById(R.id.tryend_screen);
        timeMachine = root.findViewById(R.id.tryend_image);
        cables = root.findViewById(R.id.tryend_cable);
        fire1 = root.findViewById(R.id.tryend_fire1);
        fire2 = root.findViewById(R.id.tryend_fire2);
        // On success a different cable image is swapped in before the animation starts.
        if (tryEndViewModel.isSuccessful()) cables.setImageResource(R.drawable.ic_end_many_high_cap);

        // Set localized text
        closeButton.setText(application.getLocalizedString(tryEndViewModel.isSuccessful() ? R.string.dialogOk : R.string.dialogClose));
        // The success text has two paragraphs; the failure text names the time machine and flux
        // capacitor facility types and ends each paragraph with a blank line.
        SpannableStringBuilder s = new SpannableStringBuilder();
        if (tryEndViewModel.isSuccessful()) {
            s.append(application.getLocalizedString(R.string.tryStartInfoSuccess));
            s.append("\n\n").append(application.getLocalizedString(R.string.tryStartInfoSuccessBring));
        } else {
            s.append(application.getLocalizedString(R.string.eventEnableFailed,FacilityType.getTypeName(FacilityType.TIME_MACHINE))).append("\n\n");
            s.append(application.getLocalizedString(R.string.tryStartInfoBurned)).append("\n\n");
            s.append(application.getLocalizedString(R.string.tryStartInfoNeeds,
                    FacilityType.getTypeName(FacilityType.TIME_MACHINE),
                    FacilityType.getTypeName(FacilityType.FLUX_CAPACITOR))).append("\n\n");
        }
        infoView.setText(s);
        // The button is disabled and dimmed until tick 52 on success or tick 64 on failure.
        // Because of setCancelable(false) below, it is the only way to leave the dialog.
        closeButton.setEnabled(false);
        closeButton.setAlpha(0.2f);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing runs onDismiss, which stops the timer. EndDialog only follows a
                // success, unless MainActivity already shows it for the finished final target.
                dismiss();
                if (tryEndViewModel.isSuccessful()
                        && getParentFragmentManager().findFragmentByTag(EndDialog.class.getName()) == null) {
                    EndDialog d = EndDialog.newInstance();
                    d.show(getParentFragmentManager(), EndDialog.class.getName());
                }
            }
        });
        setCancelable(false);

        // Start the timer to animate
        int version = tryEndViewModel.isSuccessful() ? 2 : 1;
        // The screen text must end with exactly one cursor character, because toggleScreenMarker
        // and addOnScreen overwrite the last character. The version is 2 on success and 1 on
        // failure.
        screen.setText("**** TIME MACHINE V" + version + " ****\n\n" +
                "64K RAM SYSTEM \n38911 BYTES FREE\n\n" +
                "READY.\n" + "\u25a0");
        timePassed = 0;
        // A daemon timer does not keep the process alive. Its tasks run off the main thread, so
        // each one hops to runOnUiThread before it touches views.
        timer = new Timer(true);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timeTick();
                    }
                });
            }
        };
        // The first tick comes after 400 ms and then one every 400 ms, so tick n lands at n × 0.4
        // s. The success button unlocks at tick 52 (20.8 s) and the failure button at tick 64
        // (25.6 s).
        timer.schedule(timerTask,400,400);
        return root;
    }

    /**
     * Advances the script by one tick. Ticks 10 to 34 type the same lines for both outcomes. Any
     * tick not matched there falls into the outcome branch, and ticks with no entry only blink the
     * cursor, which goes on until the timer is stopped.
     */
    void timeTick() {
        timePassed++;
        // The cursor is toggled before addOnScreen so that the cursor appended there matches the
        // new state.
        toggleScreenMarker();
        if (timePassed == 10) addOnScreen("R");
        else if (timePassed == 13) addOnScreen("U");
        else if (timePassed == 16) addOnScreen("N\n");
        else if (timePassed == 19) addOnScreen("\n");
        else if (timePassed == 22) addOnScreen("WARMING UP");
        else if (timePassed == 25 || timePassed == 28 || timePassed == 31) addOnScreen(".");
        else if (timePassed == 34) addOnScreen("\n");
        else if (tryEndViewModel.isSuccessful()) {
            // On success three dots step down the machine image's alpha. At tick 46 the image is
            // tinted and made opaque, at 47 it is hidden, and tick 52 reveals the info and the
            // close button.
            if (timePassed == 37) addOnScreen("RUNNING");
            else if (timePassed == 40) { addOnScreen("."); timeMachine.setAlpha(0.8f); }
            else if (timePassed == 43) { addOnScreen("."); timeMachine.setAlpha(0.6f); }
            else if (timePassed == 46) { addOnScreen("."); timeMachine.setColorFilter(0xffffff00); timeMachine.setAlpha(1f); }
            else if (timePassed == 47) { addOnScreen("."); timeMachine.setAlpha(0f);  }
            else if (timePassed == 52) { infoView.setAlpha(1); closeButton.setEnabled(true); closeButton.setAlpha(1f); }
        } else {
            // On failure the cable tint changes every three ticks while a warning is typed. The
            // fire images show from tick 49 to 58, the cables fade out, and an error line is typed
            // at tick 61.
            if (timePassed == 37) cables.setColorFilter(0xff330000);
            else if (timePassed == 40) cables.setColorFilter(0xff990000);
            else if (timePassed == 43) { cables.setColorFilter(0xffcc0000); addOnScreen("WARNING! OVERHEATING CONNECTIONS!\n"); }
            else if (timePassed == 46) cables.setColorFilter(0xffff0000);
            else if (timePassed == 49) { cables.setColorFilter(0xffff6600);fire1.setAlpha(1);fire2.setAlpha(1); }
            else if (timePassed == 52) cables.setColorFilter(0xffff9933);
            else if (timePassed == 55) { cables.setColorFilter(0xffffcc66); cables.setAlpha(0.8f); }
            else if (timePassed == 58) { fire1.setAlpha(0);fire2.setAlpha(0); cables.setAlpha(0f); }
            else if (timePassed == 61) { addOnScreen("?OUT OF ENERGY ERROR\n\nREADY.\n"); }
            else if (timePassed == 64) { infoView.setAlpha(1); closeButton.setEnabled(true); closeButton.setAlpha(1f); }
        }
    }

    /**
     * cancel discards all scheduled tasks. The null check covers a dismissal that happens before
     * onCreateView has created the timer.
     */
    private void stopTimer() {
        Log.d("ENDGAME", "stopTimer");
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Stopping the timer here ends the ticks on every path that dismisses the dialog,
        // including the close button.
        super.onDismiss(dialog);
        stopTimer();
    }

    /**
     * Flips markerOn and rewrites the last character of the screen text as a filled or hollow
     * square. markerOn starts false while the initial text ends filled, so tick 1 redraws a filled
     * square and the first visible blink is at tick 2. Expects non-empty screen text.
     */
    void toggleScreenMarker() {
        if (screen == null) return;
        markerOn = !markerOn;
        String text = screen.getText().toString();
        text = text.substring(0, text.length() - 1) + (markerOn ? "\u25a0" : "\u25a1");
        screen.setText(text);

    }

    /**
     * Inserts s just before the cursor, keeping the cursor last, then scrolls so that the bottom
     * line is visible. For example, 500 px of text in a 400 px view scrolls to y = 100.
     */
    void addOnScreen(String s) {
        String text = screen.getText().toString();
        text = text.substring(0, text.length() - 1) + s + (markerOn ? "\u25a0" : "\u25a1");
        screen.setText(text);
        // getLineTop(lineCount) is the y just below the last line. This relies on the TextView
        // already having a layout, which getLayout provides only after measuring.
        int scrollAmount = screen.getLayout().getLineTop(screen.getLineCount()) - screen.getHeight();
        // if there is no need to scroll, scrollAmount will be <=0
        if (scrollAmount > 0)
            screen.scrollTo(0, scrollAmount);
    }

}
