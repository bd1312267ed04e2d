package eu.obdalia.offgrid.data;

import static org.junit.Assert.*;
import static eu.obdalia.offgrid.Play.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class GameRoundDataTest {

    private static double at(Facility f, int material) {
        return data.materialDb.getAmountAtFacility(f.getId(), material);
    }

    private static String topBar(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** Time passes: on resume and at the minute update plants produce, the grid stores, the belt carries; the top bar follows. */
    @Test
    public void productionOverTime() throws Exception {
        start();
        Facility alone = build(1, 0.003, 0);
        Facility a = build(1, 0.0001, 0), b = build(1, 0.0002, 0), c = build(1, 0.0003, 0);
        Facility mine = build(106, 0.0004, 0), store = build(306, 0.0005, 0);
        cable(a, b);
        cable(b, c);
        cable(c, mine);
        cable(mine, store);
        Connection belt = data.connectionDb.getAllOnFacility(store.getId()).get(0);
        belt.upgradeConnection(2, 6);
        Grid grid = data.gridDb.get(a.getInGrid());
        grid.addPowerUsageFromConnection(belt);
        // 3 solar panels make 3 an hour; the mine and the belt use 1 each.
        assertEquals(3, grid.getPowerProduction(), 0);
        assertEquals(2, grid.getPowerUsage(), 0);
        data.materialDb.addToInventory(1, 5);

        hoursPass(1);
        controller.pause().resume();
        idle();
        assertEquals(1, alone.getEnergy(), 0.01);
        assertEquals(1, grid.getEnergy(), 0.01);
        assertEquals(0, at(mine, 6), 0.01);
        assertEquals(1, at(store, 6), 0.01);
        assertEquals(4, data.userDb.getTotalProducedEnergy(), 0.01);
        assertEquals(1, data.userDb.getTotalProducedMaterial(), 0.01);
        // Level 3 (a solar panel, its output), best progress 4 of 5 solar panels.
        assertEquals("3", topBar(R.id.main_top_bar_level_level));
        assertEquals(8000, ((ProgressBar) act.findViewById(R.id.main_top_bar_level_progress)).getProgress());
        assertEquals("5 kg\n0 ", topBar(R.id.main_top_bar_inventory_text1));

        hoursPass(2);
        data.materialDb.addToInventory(1, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(2, alone.getEnergy(), 0);
        assertEquals(3, grid.getEnergy(), 0.01);
        assertEquals(3, at(store, 6), 0.01);
        assertEquals("10 kg\n0 ", topBar(R.id.main_top_bar_inventory_text1));
    }

    /** Production stops with the grid's energy, scales with performance; grids and plants store up to their maximum. */
    @Test
    public void gridEnergyLimitsProduction() throws Exception {
        start();
        Facility solar = build(1, 0.0001, 0), sandpit = build(110, 0.0002, 0), off = build(110, 0.0003, 0);
        Facility s2 = build(1, 0.001, 0), s3 = build(1, 0.0011, 0);
        sandpit.improve(20, 0);
        cable(solar, sandpit);
        cable(sandpit, off);
        cable(s2, s3);
        off.toggleEnabled();
        Grid dry = data.gridDb.get(solar.getInGrid());
        dry.updatePower(data.facilityDb, data.connectionDb);
        hoursPass(3);
        data.updateIfNeeded();
        // 1 an hour feeds a use of 4 a quarter of the time: 5 sand an hour at 120 %.
        assertEquals(0, dry.getEnergy(), 0.001);
        assertEquals(4.5, at(sandpit, 8), 0.01);
        assertEquals(0, at(off, 8), 0);
        assertEquals(4, data.gridDb.get(s2.getInGrid()).getEnergy(), 0);
    }

    /** The game is saved on pause, the server copy follows when dirty, and a new start reads the same game. */
    @Test
    public void savedGameComesBackAfterRestart() throws Exception {
        start();
        Facility a = build(1, 0.0001, 0), b = build(1, 0.0002, 0);
        cable(a, b);
        cable(b, build(106, 0.0004, 0));
        data.materialDb.addToInventory(1, 5);
        data.materialDb.addToGround(2, 3, HERE);
        data.userDb.modifyEnergy(7);
        hoursPass(1.0 / 3);
        data.updateIfNeeded();
        data.checkLevelUp();
        data.serverDirtySince = System.currentTimeMillis() - 3700000;
        JSONObject before = data.toJSON();
        String id = data.getGameId();
        controller.pause();
        until(() -> !data.isServerDirty());
        assertEquals(before.get("fac").toString(), Host.getServer().savedGame(id).get("fac").toString());
        until(new File(OffGridApplication.getInstance().getFilesDir(), "data.json")::exists);
        controller.stop().destroy();

        // A new process reads the same files.
        Host.setUp(true);
        Host.startMainActivity();
        idle();
        GameRoundData loaded = Db.getInstance().getGameRoundData();
        assertNotSame(data, loaded);
        JSONObject after = loaded.toJSON();
        for (String key : new String[]{"id", "seed", "fac", "conn", "grid", "user", "updated"})
            assertEquals(key, before.get(key).toString(), after.get(key).toString());
        assertEquals(before.getJSONArray("mat").length(), after.getJSONArray("mat").length());
        assertEquals(before.getJSONArray("events").get(4).toString(), after.getJSONArray("events").get(4).toString());
        assertEquals(3, loaded.targetDb.getLevel());
        assertEquals(0.3333, loaded.gridDb.get(1).getEnergy(), 0.001);

        // A damaged latest save: the next start reads the copy before it.
        Files.write(new File(OffGridApplication.getInstance().getFilesDir(), "data.json").toPath(), "{\"ver\":".getBytes());
        Host.setUp(true);
        Host.startMainActivity();
        idle();
        assertEquals(id, Db.getInstance().getGameRoundData().getGameId());
    }

    /** The minute update sends events older than two days of a round with over 2500 to the server, then drops and saves them. */
    @Test
    public void minuteUpdateArchivesOldEvents() throws Exception {
        start();
        // The round is on the server, as any round with that many events.
        Db.getInstance().saveGameToServer(act, true, true);
        until(() -> Host.getServer().savedGame(data.getGameId()) != null);
        for (int i = 0; i < 2501; i++)
            data.eventDb.add(new Event(4).setDeviceTime(System.currentTimeMillis() - 3 * 24 * 3600000L));
        File file = new File(OffGridApplication.getInstance().getFilesDir(), "data.json");
        file.delete();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        until(() -> data.eventDb.getAllOfType(4).isEmpty());
        JSONObject sent = Host.getServer().lastRequest("a_archivedata").getJSONObject("data");
        assertEquals(data.getGameId(), sent.getJSONObject("game").getString("id"));
        assertEquals(2501, sent.getJSONArray("archiveevents").length());
        until(() -> {
            try {
                JSONArray saved = new JSONObject(new String(Files.readAllBytes(file.toPath()))).getJSONArray("events");
                for (int i = 0; i < saved.length(); i++)
                    if (saved.getJSONObject(i).getInt("ty") == 4)
                        return false;
                return saved.length() > 0;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
