package eu.obdalia.offgrid.ui.facility;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.Play;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Material;
import eu.obdalia.offgrid.ui.debug.DebugDialog;
import host.FusedLocation;
import host.Host;
import host.MapRenderer;

/**
 * The scene of the facility tests: MainActivity signed in with a new round, the player placed by
 * the location stand-in, facilities built next to the player the way the build dialog builds them,
 * inventory and missions from the debug dialog, and the facility dialog opened from the map
 * marker. The tests run with eu.obdalia.lib.location instrumented, so the range check's clock is
 * Robolectric's and idling the looper keeps the player in place long enough.
 */
class FacilityScene {
    static final LatLng HERE = new LatLng(59.3293, 18.0686);
    /** Mission ids that open phases 1 to 7 (TargetDb key01 ... keyTriedToRunTimeMachine). */
    private static final int[] KEYS = {111, 112, 119, 213, 222, 312, 321, 920, 411, 422, 435, 511, 613};

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final GameRoundData data;
    FacilityDialog dialog;

    FacilityScene() {
        Host.setUp(true);
        controller = Host.startMainActivity();
        activity = controller.get();
        Play.signIn(controller);
        data = Db.getInstance().getGameRoundData();
        moveTo(0);
        // The map's camera goes to the player.
        activity.findViewById(R.id.map_userposFab).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static LatLng north(double metres) {
        return new LatLng(HERE.latitude + metres / 111195, HERE.longitude);
    }

    /** The player walks to metres north of the start and stays there long enough to act. */
    void moveTo(double metres) {
        FusedLocation.moveTo(north(metres).latitude, HERE.longitude);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    /** The fragment with the class name as tag, also among the fragments' own fragments. */
    Object fragment(Class<?> type) {
        return find(activity.getSupportFragmentManager(), type.getName());
    }

    private static Fragment find(FragmentManager fm, String tag) {
        Fragment f = fm.findFragmentByTag(tag);
        for (Fragment child : fm.getFragments())
            if (f == null && child.isAdded())
                f = find(child.getChildFragmentManager(), tag);
        return f;
    }

    /**
     * A facility metres north of the start, added as BuildViewModel.createFacility adds one
     * (quality 100; the build cost is not asked).
     */
    Facility build(int type, double metres, boolean plan) {
        Facility fac = new Facility(north(metres), type, 100, System.currentTimeMillis(), plan);
        if (!fac.targetsFulfilled() && fac.isEnabled())
            fac.toggleEnabled();
        data.facilityDb.add(fac);
        data.facilityDb.triggerUpdated();
        if (!plan)
            data.eventDb.add(new Event(1).setFacility(fac));
        data.saveIfDirty();
        idle();
        return fac;
    }

    /** A cable from a to b, built by GameRoundData.tryBuildConnection (paid from the inventory). */
    void connect(Facility a, Facility b) {
        data.setStartConnectionFromFacility(a.getId());
        idle();
        assertTrue(data.tryBuildConnection(b, false));
        idle();
    }

    private DebugDialog debugDialog() {
        activity.findViewById(R.id.main_top_bar_debug).performClick();
        idle();
        return (DebugDialog) fragment(DebugDialog.class);
    }

    /** Clicks a button of the debug dialog (top bar) the given number of times. */
    void debug(int button, int times) {
        DebugDialog debug = debugDialog();
        for (int i = 0; i < times; i++)
            debug.requireView().findViewById(button).performClick();
        debug.dismiss();
        idle();
    }

    /** Finishes the missions that open the phases up to the given one, in the debug dialog. */
    void phase(int phase) {
        DebugDialog debug = debugDialog();
        for (int i = 0; i < KEYS.length && data.targetDb.getPhase() < phase; i++) {
            ((EditText) debug.requireView().findViewById(R.id.debug_target_input)).setText("" + KEYS[i]);
            debug.requireView().findViewById(R.id.debug_target_finish).performClick();
        }
        debug.dismiss();
        idle();
    }

    /** Test code only: billing reports the product as bought. */
    @SuppressWarnings("unchecked")
    static void buy(String product) throws Exception {
        ((MutableLiveData<List<Purchase>>) OffGridApplication.getInstance().getBilling().getInAppPurchases())
                .setValue(Collections.singletonList(new Purchase("{\"productId\":\"" + product + "\"}", "")));
    }

    /** Opens the facility's dialog from its marker on the map. */
    void open(Facility fac) {
        MapRenderer map = MapRenderer.current();
        // The player pans the map to it.
        map.getMap().moveCamera(CameraUpdateFactory.newLatLng(fac.getPos()));
        idle();
        for (MapRenderer.Shape marker : map.getMarkers())
            if (marker.getTag() == fac)
                map.clickMarker(marker);
        idle();
        dialog = (FacilityDialog) fragment(FacilityDialog.class);
    }

    /** Closes the dialog (an open popup first). */
    void close() {
        while (fragment(FacilityDialog.class) != null)
            click(R.id.facility_close);
    }

    View view(int... ids) {
        View v = dialog.requireView();
        for (int id : ids)
            v = v.findViewById(id);
        return v;
    }

    /** Taps a view as a player can: only when it shows and is enabled. */
    void click(int... ids) {
        View v = view(ids);
        assertTrue("shown and enabled", v.isShown() && v.isEnabled());
        v.performClick();
        idle();
    }

    boolean enabled(int... ids) {
        return view(ids).isShown() && view(ids).isEnabled();
    }

    double inv(int type) {
        return data.materialDb.getAmountInInventory(type);
    }

    /** Amount of the material on the ground around the start. */
    double ground(int type) {
        double sum = 0;
        for (Material m : data.materialDb.getAllIn(GeoUtil.getBoundingBox(HERE, 200)))
            sum += m.getType() == type ? m.getAmount() : 0;
        return sum;
    }

    /** The last event of the type if it is about the facility, else null. */
    Event event(int type, Facility fac) {
        Event e = data.eventDb.getLastOfType(type);
        return e != null && e.getFacility() == fac.getId() ? e : null;
    }
}
