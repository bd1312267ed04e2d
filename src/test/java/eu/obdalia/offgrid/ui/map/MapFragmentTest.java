/*
 * Drives the map tab the way a player would under Robolectric and checks what the fragment hands
 * to MapRenderer: markers, circles, polylines, tile overlays, camera, map type and style. Most
 * tests start a round, write facilities, connections or ground material straight into the round's
 * databases, fire their update triggers, and run the main looper so the fragment redraws. Helpers
 * find shapes on MapRenderer.current() by tag and find dialogs by the class-name tag they are
 * shown under. The last user message is read from MessageQueue's debug log. Positions are given in
 * metres around LAT and LON using a flat approximation.
 */
package eu.obdalia.offgrid.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.Play;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Connection;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.FacilityCluster;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Material;
import eu.obdalia.offgrid.ui.facility.FacilityDialog;
import eu.obdalia.offgrid.ui.locationpermission.LocationPermissionDialog;
import eu.obdalia.offgrid.ui.map.build.BuildDialog;
import eu.obdalia.offgrid.ui.map.mode.BuildTypeDialog;
import eu.obdalia.offgrid.ui.material.MaterialDialog;
import eu.obdalia.offgrid.ui.phase.PhaseDialog;
import eu.obdalia.offgrid.ui.target.TargetsDialog;
import host.FusedLocation;
import host.Host;
import host.MapRenderer;

/**
 * The map tab as a player uses it, signed in with a new round, at the location stand-in's start.
 * The location history's clock is Robolectric's, so time in range passes with the looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "eu.obdalia.lib.location")
public class MapFragmentTest {
    /**
     * The player's starting point. at() offsets from it, and the camera and own marker are
     * expected here after startRound.
     */
    static final double LAT = 59.3293, LON = 18.0686;
    /**
     * Kept so Play.signIn can drive the same activity that start() launched.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** Lets the main looper run, with a frame's time for layout. */
    static void idle() {
        // Robolectric's main looper is paused, so nothing posted runs until it is idled. idleFor
        // advances the clock 20 ms and runs everything due by then, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** A fresh device with the app started on the map. */
    void start(boolean grantLocation) {
        // The flag decides whether location permission is granted. Without it a
        // LocationPermissionDialog shows at start.
        Host.setUp(grantLocation);
        controller = Host.startMainActivity();
        activity = controller.get();
        idle();
    }

    /** Signs in from the start dialog; on resume the empty round list starts a round; camera to the player. */
    void startRound() {
        start(true);
        Play.signIn(controller);
        // Tapping the own-position button centres the camera on the player.
        // ownPositionButtonMovesCameraAndFollows expects it at at(0, 0) and zoom 19 right after
        // this.
        click(R.id.map_userposFab);
    }

    GameRoundData data() {
        // The round is read again on each call, so it is whatever round Db currently holds,
        // including the one started by sign-in.
        return Db.getInstance().getGameRoundData();
    }

    FragmentManager fm() {
        return activity.getSupportFragmentManager();
    }

    MapFragment mapFragment() {
        // The map tab is the nav host's primary navigation fragment. The cast fails if another tab
        // is showing, so callers must be on the map.
        return (MapFragment) ((NavHostFragment) fm().findFragmentById(R.id.nav_host_fragment))
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    <T extends DialogFragment> T dialog(FragmentManager fm, Class<T> type) {
        // Showing a DialogFragment commits a fragment transaction that runs later, so the looper
        // runs before the lookup. A null result means no dialog of that type is showing, and tests
        // use this to confirm a dialog closed.
        idle();
        return type.cast(fm.findFragmentByTag(type.getName()));
    }

    void click(int id) {
        // findViewById returns null for an id that is not in the current layout, so callers must
        // be on the matching tab.
        activity.findViewById(id).performClick();
        idle();
    }

    /** A position north and east of the start, in metres. */
    static LatLng at(double north, double east) {
        // One degree of latitude is taken as 111195 m, which is 6371 km times pi over 180. East
        // offsets are also divided by the cosine of the latitude because meridians converge. For
        // example, at(10, 0) adds about 0.0000899 degrees of latitude, and at(0, 10) adds about
        // 0.000176 degrees of longitude, since cos(59.33 degrees) is about 0.511.
        return new LatLng(LAT + north / 111195, LON + east / (111195 * Math.cos(Math.toRadians(LAT))));
    }

    Facility facility(double north, double east, int type) {
        Facility f = new Facility(at(north, east), type, 100, System.currentTimeMillis(), false);
        // Adding to facilityDb does not redraw the map. triggerUpdated notifies the observers, and
        // idle lets the redraw run.
        data().facilityDb.add(f);
        data().facilityDb.triggerUpdated();
        idle();
        return f;
    }

    List<Object> tags() {
        List<Object> tags = new ArrayList<>();
        // The list keeps marker order and includes the player's own marker with whatever tag it
        // carries.
        for (MapRenderer.Shape m : MapRenderer.current().getMarkers())
            tags.add(m.getTag());
        return tags;
    }

    MapRenderer.Shape marker(Object tag) {
        for (MapRenderer.Shape m : MapRenderer.current().getMarkers())
            if (tag == null ? ((MarkerOptions) m.getOptions()).getZIndex() == 10 : tag.equals(m.getTag()))
                return m;
        // Returns null when no marker matches, which lets tests assert that a marker is present.
        return null;
    }

    static String lastMessage() {
        String log = MessageQueue.getDebugLog();
        // The debug log has one entry per line. The text after the last "add: " up to the end of
        // that line is the most recent queued message.
        return log.substring(log.lastIndexOf("add: ") + 5).split("\n")[0];
    }

    @Test
    public void showsPlayerAndItemsInView() {
        startRound();
        // Three facilities sit 10 m from the player in different directions, and one sits 2 km
        // north. At zoom 19 that far one is outside the visible area.
        Facility a = facility(10, 0, 1), b = facility(-10, 0, 1), c = facility(0, 10, 1), far = facility(2000, 0, 1);
        data().connectionDb.addConnection(Connection.CABLE, a.getId(), b.getId(), data().facilityDb);
        // a to b is a built cable and a to c is only planned. The polyline checks below tell the
        // two apart.
        data().connectionDb.addPlannedConnection(a.getId(), c.getId(), data());
        data().connectionDb.triggerUpdated();
        Material pile = data().materialDb.addToGround(4, 3, at(0, -10));
        data().materialDb.triggerUpdatedGround();
        idle();

        MapRenderer map = MapRenderer.current();
        List<Object> tags = tags();
        assertTrue(tags.containsAll(List.of(a, b, c, pile)));
        // Only items inside the camera's view get markers.
        assertFalse(tags.contains(far));
        assertEquals(at(0, 0), ((MarkerOptions) marker(null).getOptions()).getPosition());
        List<Double> radii = new ArrayList<>();
        for (MapRenderer.Shape s : map.getCircles())
            radii.add(((CircleOptions) s.getOptions()).getRadius());
        // The circle radii are compared as a list, so both the values and the drawing order must
        // match.
        assertEquals(List.of(20.0, 19.4), radii);
        assertEquals(2, map.getPolylines().size());
        // The built cable is expected first with no dash pattern. The planned connection is
        // expected second with a pattern.
        assertNull(((PolylineOptions) map.getPolylines().get(0).getOptions()).getPattern());
        assertNotNull(((PolylineOptions) map.getPolylines().get(1).getOptions()).getPattern());
    }

    @Test
    public void clustersAboveItemLimit() {
        startRound();
        // A limit of 2 still shows two facilities as separate markers. The third facility goes
        // past the limit and they merge into one FacilityCluster marker.
        Preferences.setIntUserPreference(activity, Constants.PREF_UI, "map_item_limit", 2);
        Facility a = facility(10, 0, 1);
        facility(-10, 0, 1);
        assertTrue(tags().contains(a));

        facility(0, 10, 1);
        List<Object> tags = tags();
        assertFalse(tags.contains(a));
        MapRenderer.Shape cluster = null;
        for (MapRenderer.Shape m : MapRenderer.current().getMarkers())
            if (m.getTag() instanceof FacilityCluster) cluster = m;
        // Tapping the cluster only posts a message and opens no facility dialog.
        MapRenderer.current().clickMarker(cluster);
        assertEquals(activity.getString(R.string.mapClusterOnClick), lastMessage());
        assertNull(dialog(fm(), FacilityDialog.class));
    }

    @Test
    public void tapOnMarkerOpensItsDialog() {
        startRound();
        // The facility 3 m north is the only item within 5 m of the player. The pile 10 m south is
        // out of that reach.
        Facility f = facility(3, 0, 1);
        Material pile = data().materialDb.addToGround(4, 3, at(-10, 0));
        data().materialDb.triggerUpdatedGround();
        idle();

        MapRenderer.current().clickMarker(marker(f));
        dialog(fm(), FacilityDialog.class).dismiss();
        MapRenderer.current().clickMarker(marker(pile));
        dialog(fm(), MaterialDialog.class).dismiss();
        // Both dialogs are closed at this point, so the lookup after the own-marker tap proves
        // that tap opened a new one.
        assertNull(dialog(fm(), FacilityDialog.class));
        // The own marker opens the nearest item within 5 m.
        MapRenderer.current().clickMarker(marker(null));
        assertNotNull(dialog(fm(), FacilityDialog.class));
    }

    /** Targets up to phase 4 done (as the debug dialog records them): warehouses can be built. */
    void phase4() {
        for (int target : new int[] {111, 112, 119, 213, 222, 312, 321, 920}) {
            // Each target gets an event and is also marked done in targetDb. The ids are used as
            // they stand.
            data().eventDb.add(new Event(100).setUserLevelAndTarget(0, target));
            data().targetDb.debugTargetDone(target);
        }
    }

    void clickRow(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out. Scrolling
        // and idling first make sure the row has a view holder to click.
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Build button, then the rows of the given types in the build type dialog. */
    void chooseBuildType(int... types) {
        click(R.id.map_buildFab);
        // The build type dialog is shown in the map fragment's child fragment manager, not the
        // activity's.
        BuildTypeDialog dialog = dialog(mapFragment().getChildFragmentManager(), BuildTypeDialog.class);
        RecyclerView list = dialog.getView().findViewById(R.id.buildtype_list);
        for (int type : types) {
            // The available types are read again before each pick because a pick changes the list.
            // After 300 only types between 300 and 400 remain. The view model's list order is
            // assumed to match the adapter rows. indexOf gives -1 for a type that is not offered,
            // and clickRow then fails.
            List<FacilityType> shown = new ViewModelProvider(activity).get(MapViewModel.class)
                    .getAvailableFacilityTypes().getValue();
            clickRow(list, shown.indexOf(FacilityType.getInstance(type)));
        }
    }

    @Test
    public void buildsSingleMaterialWarehouse() {
        startRound();
        phase4();
        // The build below leaves 5 of material 13, so this type costs 25 of it.
        data().materialDb.addToInventory(13, 30);
        // Advances the looper clock six seconds before building. Every build in this class is
        // preceded by the same wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        chooseBuildType(300, 313);
        for (FacilityType type : new ViewModelProvider(activity).get(MapViewModel.class).getAvailableFacilityTypes().getValue())
            assertTrue(type.getId() > 300 && type.getId() < 400);
        // Picking a final type closes the type dialog.
        assertNull(dialog(mapFragment().getChildFragmentManager(), BuildTypeDialog.class));

        // A tap 5 m north and east is within range, so BuildDialog opens with OK enabled.
        MapRenderer.current().click(at(5, 5));
        BuildDialog build = dialog(mapFragment().getChildFragmentManager(), BuildDialog.class);
        View ok = build.getView().findViewById(R.id.build_ok);
        assertTrue(ok.isEnabled());
        ok.performClick();
        idle();
        assertEquals(1, data().facilityDb.getSize());
        Facility built = data().facilityDb.getAll().valueAt(0);
        assertEquals(313, built.getType().getId());
        assertEquals(5, data().materialDb.getAmountInInventory(13), 0);
        // The build records exactly one event of type 1.
        assertEquals(1, data().eventDb.getAllOfType(1).size());

        click(R.id.map_buildFab);
        // After the build button is pressed again, the new facility is a marker on the map and the
        // only row in the list tab.
        assertNotNull(marker(built));
        click(R.id.navigation_list);
        RecyclerView list = activity.findViewById(R.id.list_list);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void buildRules() {
        startRound();
        phase4();
        // A facility at the player's own position is the reference point for the block radius
        // checks.
        facility(0, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        chooseBuildType(300, 313);
        FragmentManager child = mapFragment().getChildFragmentManager();
        MapRenderer map = MapRenderer.current();
        assertEquals(1, map.getTileOverlays().size());
        // The third circle has the 10 m radius that the block rule below checks against.
        assertEquals(10, ((CircleOptions) map.getCircles().get(2).getOptions()).getRadius(), 0);

        // Within the block radius of another facility (10 m between a warehouse and a solar panel)
        map.click(at(0, 9));
        assertEquals(activity.getString(R.string.mapBuildToClose), lastMessage());
        assertNull(dialog(child, BuildDialog.class));

        // Out of range (20 m), and without the cost (25 steel)
        data().materialDb.addToInventory(13, 25);
        map.click(at(0, 25));
        BuildDialog build = dialog(child, BuildDialog.class);
        assertFalse(build.getView().findViewById(R.id.build_ok).isEnabled());
        assertEquals(View.VISIBLE, build.getView().findViewById(R.id.build_warning_text).getVisibility());
        build.dismiss();
        // The dialog is dismissed and the looper idled so the next lookup cannot find the old
        // dialog.
        idle();
        // With 24 of 25, a tap 15 m away is in range and outside the 10 m block radius, yet OK
        // stays disabled.
        data().materialDb.removeFromInventory(13, 1);
        map.click(at(0, 15));
        build = dialog(child, BuildDialog.class);
        assertFalse(build.getView().findViewById(R.id.build_ok).isEnabled());
        build.dismiss();
        idle();
        // Back at 25, the same spot enables OK. Together these cases show that range and cost each
        // gate the button.
        data().materialDb.addToInventory(13, 1);
        map.click(at(0, 15));
        assertTrue(dialog(child, BuildDialog.class).getView().findViewById(R.id.build_ok).isEnabled());
    }

    /** Solar sites come from the noise of each tile and the round's id: no rows of tiles without one between rows with them. */
    @Test
    public void solarSitesAreChosenTileByTile() throws Exception {
        startRound();
        // gameId and initialSeed are private, so they are set by reflection to fix the noise the
        // sites come from.
        Field id = GameRoundData.class.getDeclaredField("gameId"), seed = GameRoundData.class.getDeclaredField("initialSeed");
        id.setAccessible(true);
        seed.setAccessible(true);
        id.set(data(), "40000000-0000-0000-3000-000000000000");
        seed.setDouble(data(), 0);
        TreeMap<Integer, Integer> rows = new TreeMap<>();
        // This collects every site in a 2 km square around the player.
        for (FacilityType.SuitableLocation site : FacilityType.getInstance(1).getSuitableLocations(
                new LatLngBounds(at(-1000, -1000), at(1000, 1000))))
            rows.merge(site.getId() / 180000, 1, Integer::sum);
        // The rows are contiguous exactly when the span last - first + 1 equals the number of
        // rows. Rows 3, 4 and 5 give 3 = 3, while rows 3 and 5 give 3 against 2. On failure the
        // map's contents are the assertion message.
        assertEquals(rows.toString(), rows.lastKey() - rows.firstKey() + 1, rows.size());
    }

    @Test
    public void measuresDistance() {
        startRound();
        MapRenderer map = MapRenderer.current();
        // A long press at the player places a marker tagged "measure" as the starting point.
        map.longClick(at(0, 0));
        idle();
        MapRenderer.Shape start = marker("measure");
        assertNotNull(start);
        map.click(at(100, 0));
        // A tap 100 m north reports the distance from the measure marker, formatted as
        // generalDistance with 100.
        assertEquals(activity.getString(R.string.generalDistance, 100), lastMessage());
        map.clickMarker(start);
        idle();
        // Tapping the measure marker again removes it from the map.
        assertTrue(start.isRemoved());
    }

    @Test
    public void ownPositionButtonMovesCameraAndFollows() {
        startRound();
        MapRenderer map = MapRenderer.current();
        assertEquals(at(0, 0), map.getCamera().target);
        assertEquals(19, map.getCamera().zoom, 0);

        // A long press makes the camera follow the player's position.
        activity.findViewById(R.id.map_userposFab).performLongClick();
        idle();
        // 0.001 degrees north is about 111 m. A following camera moves its target there.
        FusedLocation.moveTo(LAT + 0.001, LON);
        idle();
        assertEquals(LAT + 0.001, map.getCamera().target.latitude, 1e-9);

        // After a plain tap the camera no longer follows, so moving back leaves the target where
        // it was.
        click(R.id.map_userposFab);
        FusedLocation.moveTo(LAT, LON);
        idle();
        assertEquals(LAT + 0.001, map.getCamera().target.latitude, 1e-9);
    }

    @Test
    public void showOnMapFromFacilityDialog() {
        startRound();
        // At 2 km north the facility is far outside the view, so the camera must move to show it.
        Facility f = facility(2000, 0, 1);
        click(R.id.navigation_list);
        // This facility is the round's only one, so it is row 0 of the list.
        clickRow(activity.findViewById(R.id.list_list), 0);
        FacilityDialog dialog = dialog(fm(), FacilityDialog.class);
        dialog.getView().findViewById(R.id.facility_menu_button).performClick();
        dialog.getView().findViewById(R.id.facility_menu_goto_location).performClick();
        idle();
        assertEquals(f.getPos(), MapRenderer.current().getCamera().target);
        // The facility menu's go-to item centres the camera on the facility at zoom 18.
        assertEquals(18, MapRenderer.current().getCamera().zoom, 0);
    }

    @Test
    public void ownPositionWithoutPermissionAsksForIt() {
        start(false);
        // The dialog that shows at start without permission is dismissed first, so finding one
        // afterwards proves the button opened it.
        dialog(fm(), LocationPermissionDialog.class).dismiss();
        idle();
        click(R.id.map_userposFab);
        assertNotNull(dialog(fm(), LocationPermissionDialog.class));
    }

    /** The map outlives the tab's view: what it drew stays, and a new type replaces the one before. */
    @Test
    public void settingsChangeMapTypeAndStyle() {
        startRound();
        Facility a = facility(10, 0, 1), b = facility(-10, 0, 1);
        data().connectionDb.addConnection(Connection.CABLE, a.getId(), b.getId(), data().facilityDb);
        data().connectionDb.triggerUpdated();
        idle();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, MapRenderer.current().getMapType());
        // Styles are compared through their parcel bytes; see style(MapStyleOptions).
        assertEquals(style(R.raw.map_style_hide_poi), style(MapRenderer.current().getStyle()));
        List<MapRenderer.Shape> drawn = shapes();
        assertTrue(tags().containsAll(List.of(a, b)));
        assertEquals(1, MapRenderer.current().getPolylines().size());
        click(R.id.navigation_settings);
        ((Spinner) activity.findViewById(R.id.settings_map_type_spinner)).setSelection(3);
        activity.findViewById(R.id.settings_darkscreen).performClick();
        idle();
        click(R.id.navigation_map);
        MapRenderer map = MapRenderer.current();
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        assertEquals(1, map.getTileOverlays().size());
        assertEquals(style(R.raw.map_style_dark), style(map.getStyle()));
        // The shapes drawn before the tab switch are still on the map after returning.
        assertTrue(shapes().containsAll(drawn));

        // Frame again keeps one frame; normal leaves none.
        click(R.id.navigation_settings);
        click(R.id.navigation_map);
        // Leaving and returning with the same type keeps a single tile overlay and does not stack
        // a second one.
        assertEquals(1, MapRenderer.current().getTileOverlays().size());
        click(R.id.navigation_settings);
        ((Spinner) activity.findViewById(R.id.settings_map_type_spinner)).setSelection(0);
        idle();
        click(R.id.navigation_map);
        map = MapRenderer.current();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertEquals(0, map.getTileOverlays().size());
        assertTrue(shapes().containsAll(drawn));
    }

    /** The markers, circles and lines on the current map. */
    static List<MapRenderer.Shape> shapes() {
        List<MapRenderer.Shape> shapes = new ArrayList<>(MapRenderer.current().getMarkers());
        shapes.addAll(MapRenderer.current().getCircles());
        shapes.addAll(MapRenderer.current().getPolylines());
        return shapes;
    }

    /**
     * The fifth solar panel, built through the map, finishes target 112 and with it phase 0. Both
     * messages come while BuildDialog shows; each shows on the map when the dialog over it closes,
     * and its action opens its dialog.
     */
    @Test
    public void messagesOfABuildOutliveTheDialogsOverTheMap() {
        startRound();
        // With these targets done and four type-1 facilities 100 m apart, the build below is the
        // fifth.
        for (int target : new int[] {110, 111})
            data().targetDb.debugTargetDone(target);
        for (int i = 1; i < 5; i++)
            facility(100 * i, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        chooseBuildType(1);
        MapRenderer.current().click(at(5, 5));
        dialog(mapFragment().getChildFragmentManager(), BuildDialog.class).getView().findViewById(R.id.build_ok).performClick();
        // The phase message surfaces on the map after BuildDialog closes. Its action opens
        // PhaseDialog.
        assertEquals(activity.getString(R.string.generalPhaseN, 1), mapMessage());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        PhaseDialog phase = dialog(fm(), PhaseDialog.class);
        phase.getDialog().findViewById(R.id.phase_ok).performClick();
        // Closing PhaseDialog lets the queued mission message show, and its action opens
        // TargetsDialog.
        assertEquals(activity.getString(R.string.eventFinishedMission), mapMessage());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(dialog(fm(), TargetsDialog.class).getDialog().isShowing());
    }

    /** The message showing on the map once the dialogs closed, or null. */
    String mapMessage() {
        // Runs a second of looper time so a message waiting on a closing dialog has time to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Returns null when no snackbar view is in the activity.
        return text == null ? null : text.getText().toString();
    }

    String style(int raw) {
        // loadRawResourceStyle reads the style from the raw resource so it can be compared with
        // the style the renderer holds.
        return style(MapStyleOptions.loadRawResourceStyle(activity, raw));
    }

    static String style(MapStyleOptions options) {
        // Writes the options into a Parcel and renders its bytes as text. Two styles compare equal
        // when they serialize to the same bytes.
        Parcel p = Parcel.obtain();
        options.writeToParcel(p, 0);
        return Arrays.toString(p.marshall());
    }
}
