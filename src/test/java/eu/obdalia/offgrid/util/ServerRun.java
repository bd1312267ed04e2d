package eu.obdalia.offgrid.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.Play;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.ui.account.AccountDialog;
import eu.obdalia.offgrid.ui.start.StartDialog;
import host.GameServer;
import host.GoogleSignIn;
import host.Host;

/**
 * Test helper for the jobs that talk to the game server stand-in, not a test itself: MainActivity
 * on a fresh device, signed in or not, clicks on its dialogs, and waiting for the server's replies.
 */
public class ServerRun {
    public static ActivityController<MainActivity> controller;
    public static MainActivity act;
    /** Requests queued and not yet finished (their reply handled on the main thread). */
    static final AtomicInteger pending = new AtomicInteger();

    /** A fresh device with MainActivity started; StartDialog shows. */
    public static MainActivity start() {
        Host.setUp(true);
        pending.set(0);
        Network.getInstance().queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) pending.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) pending.decrementAndGet();
        });
        controller = Host.startMainActivity();
        act = controller.get();
        return act;
    }

    /**
     * Signed in from StartDialog and resumed as when the sign-in sheet closes; the round list then
     * starts a new round (the server has none).
     */
    public static MainActivity signIn() {
        start();
        Play.signIn(controller);
        settle();
        return act;
    }

    public static GameServer server() {
        return Host.getServer();
    }

    /** The activity goes to the background and comes back. */
    public static void resume() {
        controller.pause().resume();
        idle();
    }

    /** Waits until every request sent has been answered and its reply handled. */
    public static void settle() {
        until(() -> pending.get() == 0);
        idle();
        until(() -> pending.get() == 0);
    }

    /** Runs the main looper until the condition holds; replies arrive from Volley's threads. */
    public static void until(BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            idle();
            Thread.yield();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The showing dialog of that class, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends DialogFragment> T dialog(Class<T> cls) {
        idle();
        DialogFragment f = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag(cls.getName());
        return f != null && f.getDialog() != null && f.getDialog().isShowing() ? (T) f : null;
    }

    /** A view of the showing dialog of that class. */
    @SuppressWarnings("unchecked")
    public static <V extends View> V view(Class<? extends DialogFragment> cls, int id) {
        until(() -> dialog(cls) != null);
        return (V) dialog(cls).requireView().findViewById(id);
    }

    public static void click(Class<? extends DialogFragment> cls, int id) {
        assertTrue(view(cls, id).performClick());
        idle();
    }

    /** Opens AccountDialog from the top bar and taps one of its buttons. */
    public static void account(int id) {
        act.findViewById(R.id.main_top_bar_account).performClick();
        click(AccountDialog.class, id);
    }

    /** Waits until a message containing text shows, letting earlier messages time out. */
    public static void seen(String text) {
        settle();
        for (int i = 0; i < 30 && !screen().contains(text); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(text + " not in: " + screen(), screen().contains(text));
    }

    /** The texts on the activity's window and on its dialogs. */
    public static String screen() {
        StringBuilder b = new StringBuilder();
        texts(act.getWindow().getDecorView(), b);
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null)
                texts(((DialogFragment) f).getDialog().getWindow().getDecorView(), b);
        }
        return b.toString();
    }

    private static void texts(View v, StringBuilder b) {
        if (v instanceof TextView)
            b.append(((TextView) v).getText()).append('\n');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            texts(((ViewGroup) v).getChildAt(i), b);
    }

    public static String text(int id) {
        return OffGridApplication.getInstance().getLocalizedString(id);
    }

    /** Posts to the server as another installation: that account's token, that device id. */
    public static JSONObject post(String endpoint, String account, String device, JSONObject data) throws Exception {
        JSONObject req = new JSONObject().put("device", new JSONObject().put("uuid", device))
                .put("user", new JSONObject().put("token", GoogleSignIn.idToken(account, "x"))).put("data", data);
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("offgrid.server") + endpoint + ".php").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(req.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
