/*
 * Checks, under Robolectric, that MessageQueue shows its snackbars one at a time over whatever
 * window is on top. Both tests call start first. start sets up the host, starts MainActivity,
 * clears the queue and runs three seconds of main-looper time. shown then idles the looper and
 * reads the text of the visible snackbar, or null when none is visible. The tests read the queue
 * and visibleSnackBar fields directly to count what is waiting and what is showing.
 */
package eu.obdalia.lib.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.ui.SnackBarMessageListener;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MessageQueueTest {
    /** MainActivity with no message of its own queued (the device check is not due). */
    private MainActivity start() {
        Host.setUp(true);
        // Written before startMainActivity, so the activity finds a check time of now when it
        // starts and has nothing of its own to queue.
        Preferences.setLongUserPreference(RuntimeEnvironment.getApplication(), "device", "check", System.currentTimeMillis());
        MainActivity act = Host.startMainActivity().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Anything queued while the activity started is dropped here, so the counts in the tests
        // cover only their own messages.
        MessageQueue.getInstance().clearMessages();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return act;
    }

    private String shown() {
        shadowOf(Looper.getMainLooper()).idle();
        MessageQueue q = MessageQueue.getInstance();
        // The text is read from Material's snackbar_text view inside the snackbar's own view, not
        // from the Message.
        return q.visibleSnackBar == null ? null : ((TextView) q.visibleSnackBar.getView()
                .findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void eachMessageShowsOnceAndARepeatOfTheLastIsDropped() {
        start();
        MessageQueue q = MessageQueue.getInstance();
        MessageQueue.addMessage(new Message("one"));
        // Same text and length as the last queued message, so it counts as a repeat and is
        // dropped.
        MessageQueue.addMessage(new Message("one"));
        MessageQueue.addMessage(new Message("two"));
        // Kept, because the last queued message is now "two"; only a repeat of the very last one
        // is dropped.
        MessageQueue.addMessage(new Message("one"));
        MessageQueue.addMessage(new Message("one", 0)); // other length: not a repeat
        // Trace: one, (one dropped), two, one, one with length 0; four entries remain.
        assertEquals(4, q.queue.size());
        for (String text : new String[] {"one", "two", "one", "one"}) {
            assertEquals(text, shown());
            // Dismissed (OK or swiped), the next one shows
            q.visibleSnackBar.dismiss();
            // Half a second of looper time lets the dismissal finish and the next queued message
            // appear before shown reads it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five more seconds after the last dismissal: nothing visible and the queue empty, so each
        // shown message leaves the queue.
        assertNull(shown());
        assertEquals(0, q.queue.size());
    }

    /** A dialog that listens, as GameRoundDialog does for its retry link. */
    public static class ListeningDialog extends DialogFragment implements SnackBarMessageListener {
        /**
         * Counts onSnackBarMessagesPosted calls; one message over the dialog must make it exactly
         * 1.
         */
        int told;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // A bare FrameLayout is enough, since only the dialog's window is needed.
            return new FrameLayout(requireContext());
        }

        @Override
        public void onSnackBarMessagesPosted() {
            told++;
        }
    }

    @Test
    public void aListeningDialogIsToldWhenAMessageShowsOverIt() {
        MainActivity act = start();
        FragmentManager fm = act.getSupportFragmentManager();
        // Any dialog the activity showed while starting is closed first, so the listening dialog
        // is the top window.
        for (Fragment f : fm.getFragments())
            if (f instanceof DialogFragment)
                ((DialogFragment) f).dismissNow();
        ListeningDialog dialog = new ListeningDialog();
        dialog.show(fm, "listening");
        shadowOf(Looper.getMainLooper()).idle();

        MessageQueue.addMessage(new Message("failed"));
        assertEquals("failed", shown());
        // The snackbar's root view is the dialog's decor view, so the message is drawn in the
        // dialog window rather than the activity's.
        assertSame(dialog.requireDialog().getWindow().getDecorView(),
                MessageQueue.getInstance().visibleSnackBar.getView().getRootView());
        assertEquals(1, dialog.told);
    }
}
