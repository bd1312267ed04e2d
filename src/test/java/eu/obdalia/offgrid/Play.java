package eu.obdalia.offgrid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.signin.SignInUsingCredentialManager;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.ui.start.StartDialog;
import host.FusedLocation;
import host.Host;

/**
 * Test helper for the game play tests, not a test itself: a player who signed in from the start
 * dialog and got a new round from GameRoundDialog, at the location stand-in's start position.
 */
public class Play {
    public static final LatLng HERE = new LatLng(59.3293, 18.0686);
    public static ActivityController<MainActivity> controller;
    public static MainActivity act;
    public static GameRoundData data;

    public static void start() {
        Host.setUp(true);
        signIn(Host.startMainActivity());
        data = Db.getInstance().getGameRoundData();
        // The minute update's first run.
        data.updateIfNeeded();
        idle();
    }

    /**
     * Signs in from StartDialog in the started activity. The sign-in sheet covered the activity on
     * a device, so it resumes, and the empty round list starts a new round.
     */
    public static void signIn(ActivityController<MainActivity> started) {
        controller = started;
        act = controller.get();
        idle();
        click(act.getSupportFragmentManager().findFragmentByTag(StartDialog.class.getName()), R.id.start_sign_in);
        until(SignInUsingCredentialManager::isSignedIn);
        controller.pause().resume();
        until(() -> Db.getInstance().getGameRoundData().hasGameId());
    }

    /** Runs what is due on the main looper, and lets 10 ms pass for layout and animations. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Runs the main looper until the condition holds (replies come on Volley threads), at most 30 s. */
    public static void until(BooleanSupplier condition) {
        long end = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        idle();
    }

    /** The player stays put for the 5 s (wall clock) that bring a place in range; the device reports again. */
    public static void stay() {
        long end = System.nanoTime() + 5_100_000_000L;
        until(() -> System.nanoTime() > end);
        Location l = FusedLocation.getPosition();
        FusedLocation.moveTo(l.getLatitude(), l.getLongitude());
        idle();
    }

    /** Time passes: the round was last brought up to date that many hours ago. */
    public static void hoursPass(double hours) throws ReflectiveOperationException {
        Field f = GameRoundData.class.getDeclaredField("timeUpdated");
        f.setAccessible(true);
        f.setLong(data, f.getLong(data) - (long) (hours * 3600000));
    }

    /** A facility built as BuildViewModel builds one, dLat/dLon degrees from the player. */
    public static Facility build(int type, double dLat, double dLon) {
        Facility f = new Facility(new LatLng(HERE.latitude + dLat, HERE.longitude + dLon), type, 100,
                System.currentTimeMillis(), false);
        if (!f.targetsFulfilled())
            f.toggleEnabled();
        data.facilityDb.add(f);
        data.facilityDb.triggerUpdated();
        return f;
    }

    /** A cable from a to b, started and connected as FacilityDialog does, paid in cable. */
    public static void cable(Facility a, Facility b) {
        data.materialDb.addToInventory(4, 1000);
        data.setStartConnectionFromFacility(a.getId());
        idle();
        assertTrue(data.tryBuildConnection(b, false));
        data.materialDb.removeFromInventory(4, (int) data.materialDb.getAmountInInventory(4));
        idle();
    }

    /** The fragment (a dialog: showing) of the class, searched in the activity and all fragments. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T dialog(Class<T> cls) {
        idle();
        return (T) find(act.getSupportFragmentManager(), cls);
    }

    private static Fragment find(FragmentManager fm, Class<?> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f) && (!(f instanceof DialogFragment) || ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()))
                return f;
            Fragment c = f.isAdded() ? find(f.getChildFragmentManager(), cls) : null;
            if (c != null)
                return c;
        }
        return null;
    }

    /** The view of the fragment (or dialog) with the id. */
    @SuppressWarnings("unchecked")
    public static <V extends View> V view(Fragment f, int id) {
        return (V) (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                ? ((DialogFragment) f).getDialog().findViewById(id) : f.requireView().findViewById(id));
    }

    public static String text(Fragment f, int id) {
        return ((TextView) view(f, id)).getText().toString();
    }

    /** Clicks the view with the id in the fragment (or dialog) and runs the main looper. */
    public static void click(Fragment f, int id) {
        View v = view(f, id);
        assertTrue(v.performClick());
        idle();
    }

    /** Row i of the list with the id, bound as the list binds it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static View row(Fragment f, int id, int i) {
        RecyclerView list = view(f, id);
        RecyclerView.Adapter a = list.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(list, 0);
        a.bindViewHolder(h, i);
        return h.itemView;
    }

    /** The title of row i of the list with the id. */
    public static String title(Fragment f, int id, int i) {
        return ((TextView) row(f, id, i).findViewById(R.id.item_title)).getText().toString();
    }

    public static void clickRow(Fragment f, int id, int i) {
        assertTrue(row(f, id, i).performClick());
        idle();
    }

    /** The queued messages (the first one showing). */
    @SuppressWarnings("unchecked")
    public static List<Message> messages() throws ReflectiveOperationException {
        Field f = MessageQueue.class.getDeclaredField("queue");
        f.setAccessible(true);
        return (List<Message>) f.get(MessageQueue.getInstance());
    }
}
