/*
 * Drives MainActivity's events tab under Robolectric. round() sets up a new device and a local
 * round holding the given events, or Play.start is used instead. open() selects a bottom menu item
 * and stores the shown fragment in tab. tap() and shown() search that fragment's children, so open
 * must run again after each navigation or recreate. rows() rebuilds every row title by binding the
 * adapter, and titles() builds the expected list with some sample indexes left out. idle() and
 * until() advance the main looper, because the app's dialogs, saves and server replies only settle
 * when that looper runs.
 */
package eu.obdalia.offgrid.ui.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.Play;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.ui.event.EventDialog;
import eu.obdalia.offgrid.ui.facility.FacilityDialog;
import eu.obdalia.offgrid.ui.phase.PhaseDialog;
import host.Host;
import host.MapRenderer;

/**
 * The events tab: its log, EventDialog and PhaseDialog from a row, direction, chat panel and the
 * filter dialog. The public helpers serve the statistics tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsFragmentTest {
    /**
     * Every facility sits here, so the map camera's target can be compared with this value
     * exactly.
     */
    static final LatLng POS = new LatLng(59.3294, 18.0688);
    /**
     * The box order is paired index by index with HIDES.
     */
    static final int[] BOXES = {R.id.events_filter_building, R.id.events_filter_connecting,
            R.id.events_filter_improving, R.id.events_filter_energy_transfer,
            R.id.events_filter_material_transfer, R.id.events_filter_user,
            R.id.events_filter_manual, R.id.events_filter_automatic};
    /** Per box, the indexes of {@link #sample} events it hides when unticked. */
    static final String[] HIDES = {"0", "1", "2", "3", "4", "5", "013456", "2"};

    /**
     * Set by round() or copied from Play; open() and nav() read the activity from it.
     */
    public ActivityController<MainActivity> controller;
    /**
     * Replaced on each open(); stale after a tab switch or recreate until open runs again.
     */
    public Fragment tab;

    @Test
    public void rowsOpenEventAndPhaseDialogs() {
        GameRoundData game = round();
        Facility fac = new Facility(POS, 1, 80, 0, false);
        game.facilityDb.add(fac);
        Event built = new Event(1).setFacility(fac);
        game.eventDb.add(built);
        game.eventDb.add(new Event(101).setPhase(2));
        open(R.id.navigation_events);
        RecyclerView list = tab.getView().findViewById(R.id.events_list);

        DialogFragment d = tap(list, built);
        assertEquals(built.getTitle().toString(), text(d, R.id.event_title));
        assertEquals(View.VISIBLE, d.getDialog().findViewById(R.id.event_open_facility).getVisibility());
        // Going to the location closes the dialog, switches to the map tab and centres the camera
        // on the facility at zoom 18.
        click(d, R.id.event_goto_location);
        assertFalse(d.isAdded());
        assertEquals(R.id.navigation_map, nav().getSelectedItemId());
        CameraPosition camera = MapRenderer.current().getCamera();
        assertEquals(POS, camera.target);
        assertEquals(18, camera.zoom, 0.01);

        // open() refreshes tab, so the list must be looked up again from the new fragment view.
        open(R.id.navigation_events);
        list = tab.getView().findViewById(R.id.events_list);
        click(tap(list, built), R.id.event_open_facility);
        assertNotNull(shown(FacilityDialog.class));
        ((DialogFragment) shown(FacilityDialog.class)).dismiss();
        // Once the facility is gone, open facility only posts a message and leaves the dialog
        // showing.
        game.facilityDb.remove(fac);
        d = tap(list, built);
        click(d, R.id.event_open_facility);
        assertTrue(MessageQueue.getDebugLog().contains("add: That facility no longer exists."));
        assertTrue(d.getDialog().isShowing());
        d.dismiss();

        d = tap(list, game.eventDb.getLastOfType(101));
        assertTrue(d instanceof PhaseDialog);
        assertEquals("Phase 2", text(d, R.id.phase_title));
        click(d, R.id.phase_ok);
        assertNull(shown(PhaseDialog.class));
        // OK in the PhaseDialog adds no second phase event.
        assertEquals(1, game.eventDb.getAllOfType(101).size());
    }

    /**
     * Targets 111 and 112 done bring phase 1 and its message. OK in the PhaseDialog that the
     * message opens lists the phase as read, and the next pause saves it.
     */
    @Test
    public void aPhaseReadIsListedAndSaved() throws Exception {
        Play.start();
        controller = Play.controller;
        GameRoundData game = Play.data;
        // These targets done and five facilities let checkLevelUp bring the phase event that the
        // snackbar later opens.
        for (int target : new int[] {110, 111})
            game.targetDb.debugTargetDone(target);
        for (int i = 0; i < 5; i++)
            game.facilityDb.add(new Facility(POS, 1, 80, 0, false));
        game.checkLevelUp();
        open(R.id.navigation_events);
        // Saved on pause: nothing is left unsaved.
        File file = new File(OffGridApplication.getInstance().getFilesDir(), "data.json");
        // isSaving is private, so reflection is used to wait until the background save has
        // finished.
        Field saving = GameRoundData.class.getDeclaredField("isSaving");
        saving.setAccessible(true);
        controller.pause();
        until(() -> !saving(saving, game));
        // Deleting the saved file means any file found at the end comes from the second pause's
        // save.
        assertTrue(file.delete());
        controller.resume();
        View root = controller.get().getWindow().getDecorView();
        // The snackbar shows after resume; its action opens the PhaseDialog found below by tag.
        until(() -> root.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        root.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        DialogFragment d = (DialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(PhaseDialog.class.getName());
        click(d, R.id.phase_ok);
        // The expected row is the title of a phase 1 event, built the same way the tab builds it.
        String read = new Event(101).setPhase(1).getTitle().toString();
        assertTrue(rows(tab.getView().findViewById(R.id.events_list)).contains(read));

        controller.pause();
        until(() -> !saving(saving, game));
        // "ty":101 in the file shows that the phase event was written by that save.
        assertTrue(file.exists() && new String(Files.readAllBytes(file.toPath())).contains("\"ty\":101"));
    }

    /**
     * Turns IllegalAccessException into an AssertionError, so the until() lambdas need no checked
     * exception.
     */
    static boolean saving(Field saving, GameRoundData game) {
        try {
            return saving.getBoolean(game);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void directionStaysAndChatPanelSwaps() {
        round(new Event(1).setFacility(new Facility(POS, 1, 80, 0, false)), new Event(100));
        open(R.id.navigation_events);
        View root = tab.getView();
        RecyclerView list = root.findViewById(R.id.events_list);
        // In the first order, row 1 sits below row 0; after the direction toggle it sits above.
        assertTrue(top(list, 1) > top(list, 0));
        root.findViewById(R.id.events_direction).performClick();
        idle();
        assertTrue(top(list, 1) < top(list, 0));
        // After recreate, both the reversed layout and the up-arrow icon must come back.
        controller.recreate();
        open(R.id.navigation_events);
        root = tab.getView();
        list = root.findViewById(R.id.events_list);
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).getReverseLayout());
        assertEquals(R.drawable.ic_arrow_up, shadowOf(((ImageView)
                root.findViewById(R.id.events_direction)).getDrawable()).getCreatedFromResId());

        // The two titles swap panels: chat hides the event list, and events hides the chat edit
        // box.
        root.findViewById(R.id.chat_title).performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.chat_list).getVisibility());
        EditText edit = root.findViewById(R.id.chat_text_edit);
        View submit = root.findViewById(R.id.chat_submit);
        assertTrue(edit.isShown());
        // Text made only of spaces keeps submit disabled; any visible text enables it at full
        // alpha.
        edit.setText("  ");
        assertFalse(submit.isEnabled());
        edit.setText("Hello");
        assertTrue(submit.isEnabled());
        assertEquals(1f, submit.getAlpha(), 0);
        root.findViewById(R.id.events_title).performClick();
        assertTrue(list.isShown());
        assertFalse(edit.isShown());
    }

    @Test
    public void eachFilterBoxHidesItsKind() {
        Event[] ev = sample();
        round(ev);
        open(R.id.navigation_events);
        checkFilters(tab, ev, R.id.events_filter, R.id.events_list);
    }

    /** Events of each filter's kind: build, connect, improve (automatic), energy, material, level, phase. */
    public static Event[] sample() {
        // One facility is shared by all the sample events that need one.
        Facility f = new Facility(POS, 1, 80, 0, false);
        return new Event[]{new Event(1).setFacility(f), new Event(20).setFacility(f),
                new Event(4, Event.PERFORMER_AUTO).setFacility(f), new Event(7).setFacility(f).setAmount(-2),
                new Event(6).setFacility(f).setMaterialType(1).setAmount(-3),
                new Event(100).setUserLevelAndTarget(2, 1), new Event(101).setPhase(1)};
    }

    /**
     * From the tab's filter icon: all boxes ticked at first, each box unticked alone hides its
     * kind of the sample events from the tab's list, and an unticked box stays so when the dialog
     * opens again.
     */
    public static void checkFilters(Fragment tab, Event[] ev, int filterIcon, int listId) {
        RecyclerView list = tab.getView().findViewById(listId);
        // An empty hidden string keeps every event, so the list starts unfiltered.
        assertEquals(titles(ev, ""), rows(list));
        tab.getView().findViewById(filterIcon).performClick();
        idle();
        // The filter dialog is taken to be the tab's only child fragment.
        DialogFragment d = (DialogFragment) tab.getChildFragmentManager().getFragments().get(0);
        for (int i = 0; i < BOXES.length; i++) {
            CheckBox box = d.getDialog().findViewById(BOXES[i]);
            assertTrue(box.isChecked());
            box.performClick();
            idle();
            assertEquals(titles(ev, HIDES[i]), rows(list));
            // The box is ticked again so each round leaves only one kind hidden.
            box.performClick();
        }
        ((CheckBox) d.getDialog().findViewById(BOXES[0])).performClick();
        click(d, R.id.events_filter_close);
        tab.getView().findViewById(filterIcon).performClick();
        idle();
        d = (DialogFragment) tab.getChildFragmentManager().getFragments().get(0);
        assertFalse(((CheckBox) d.getDialog().findViewById(BOXES[0])).isChecked());
        assertTrue(((CheckBox) d.getDialog().findViewById(BOXES[1])).isChecked());
    }

    /** A fresh device, the app started, and a new local round holding the events. */
    public GameRoundData round(Event... events) {
        // true asks Host for a fresh device before the activity starts.
        Host.setUp(true);
        controller = Host.startMainActivity();
        idle();
        Db.getInstance().startNewGameRound();
        GameRoundData game = Db.getInstance().getGameRoundData();
        for (Event e : events)
            game.eventDb.add(e);
        // Events were added straight to eventDb, so observers such as the list are told about them
        // here.
        game.eventDb.triggerUpdated();
        return game;
    }

    /** Shows the bottom menu's tab. */
    public void open(int item) {
        nav().setSelectedItemId(item);
        idle();
        // The tab's fragment is the nav host's primary navigation fragment, not a fragment with
        // its own id.
        tab = controller.get().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    public BottomNavigationView nav() {
        return controller.get().findViewById(R.id.nav_view);
    }

    /**
     * hidden holds index digits: k is dropped when the character '0'+k appears in it. With the
     * seven sample events, "013456" keeps only index 2, the automatic event. Only indexes 0 to 9
     * can be expressed.
     */
    static List<String> titles(Event[] ev, String hidden) {
        List<String> t = new ArrayList<>();
        for (int k = 0; k < ev.length; k++)
            if (hidden.indexOf('0' + k) < 0)
                t.add(ev[k].getTitle().toString());
        return t;
    }

    /** The titles of all rows of the list's adapter, in its order. */
    @SuppressWarnings("unchecked")
    public static List<String> rows(RecyclerView list) {
        // Each position is bound into a new holder of view type 0, so rows that are off screen are
        // counted too.
        RecyclerView.Adapter a = list.getAdapter();
        List<String> t = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) {
            RecyclerView.ViewHolder h = a.createViewHolder(list, 0);
            a.bindViewHolder(h, i);
            t.add(((TextView) h.itemView.findViewById(R.id.item_title)).getText().toString());
        }
        return t;
    }

    /**
     * The scroll makes the holder exist; the returned pixel top of two positions shows their
     * on-screen order.
     */
    int top(RecyclerView list, int pos) {
        list.scrollToPosition(pos);
        idle();
        return list.findViewHolderForAdapterPosition(pos).itemView.getTop();
    }

    /** Taps the event's row and returns the dialog it opened. */
    DialogFragment tap(RecyclerView list, Event e) {
        // Rows are matched by title, so titles in the list must be unique; a missing title gives
        // -1 and fails below.
        int pos = rows(list).indexOf(e.getTitle().toString());
        list.scrollToPosition(pos);
        idle();
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        idle();
        // Type 101 rows open PhaseDialog; all other rows open EventDialog.
        return (DialogFragment) shown(e.isType(101) ? PhaseDialog.class : EventDialog.class);
    }

    /**
     * Only fragments still added count; returns null when none of the class is shown.
     */
    Fragment shown(Class<?> cls) {
        for (Fragment f : tab.getChildFragmentManager().getFragments())
            if (cls.isInstance(f) && f.isAdded())
                return f;
        return null;
    }

    static String text(DialogFragment d, int id) {
        return ((TextView) d.getDialog().findViewById(id)).getText().toString();
    }

    static void click(DialogFragment d, int id) {
        // performClick returns true only when the view has a click listener, so a dead button
        // fails the test.
        assertTrue(d.getDialog().findViewById(id).performClick());
        idle();
    }

    /** Runs the main looper until the condition holds (replies come on Volley threads), at most 20 s. */
    public static void until(BooleanSupplier condition) {
        // The deadline is absolute, so the condition gets 20 s in total however long each idle
        // takes.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            idle();
            // Yield gives background threads a turn before the next check.
            Thread.yield();
        }
    }

    public static void idle() {
        // Runs every task now queued on the main looper, including tasks that those tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
