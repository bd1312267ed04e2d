package eu.obdalia.offgrid.ui.sync;

import static eu.obdalia.offgrid.util.ServerRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.GameRoundData;
import host.GoogleSignIn;

/**
 * Sync now, and the conflict when another device of the same account saved the round last: on
 * resume (a_sync) and on sync now (a_savedata) SyncDialog opens, and either copy can win.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncDialogTest {
    GameRoundData g;

    /** The second device's reply to its save: the server's round list. */
    JSONObject secondDeviceSaved;

    /**
     * Signed in, the round saved by sync now, then saved again by a second device that many target
     * levels further.
     */
    double savedThenSecondDevice(int levelsUp) throws Exception {
        signIn();
        g = Db.getInstance().getGameRoundData();
        g.setServerDirty(true);
        account(R.id.account_sync);
        seen(text(R.string.networkSaveSuccess));
        assertFalse(g.isServerDirty());
        // The second device continues the round and saves it.
        JSONObject id = new JSONObject().put("game", new JSONObject().put("id", g.getGameId()));
        JSONObject doc = post("a_loaddata", GoogleSignIn.account(), "second-device", id).getJSONObject("data");
        JSONObject user = doc.getJSONObject("game").getJSONObject("user");
        user.put("le", user.getInt("le") + levelsUp);
        secondDeviceSaved = post("a_savedata", GoogleSignIn.account(), "second-device", doc);
        // This device plays on.
        double energy = g.userDb.getEnergy();
        g.userDb.modifyEnergy(5);
        return energy;
    }

    @Test
    public void onResumeTheServerCopyCanWin() throws Exception {
        double energy = savedThenSecondDevice(0);
        resume();
        settle();
        click(SyncDialog.class, R.id.sync_server_rules);
        seen(text(R.string.networkLoadSuccess));
        assertEquals(energy, g.userDb.getEnergy(), 0);
        // The round is this device's again.
        resume();
        settle();
        assertNull(dialog(SyncDialog.class));
    }

    @Test
    public void onResumeTheServerSideShowsTheOtherDevicesLevel() throws Exception {
        savedThenSecondDevice(2);
        int level = g.targetDb.getLevel() + 2;
        long updated = secondDeviceSaved.getJSONObject("data").getJSONArray("games").getJSONObject(0).getLong("du");
        resume();
        settle();
        View server = view(SyncDialog.class, R.id.sync_server_rules);
        assertEquals(OffGridApplication.getInstance().getLocalizedString(R.string.targetLevelN, level) + ", "
                        + OffGridApplication.getInstance().getLocalizedString(R.string.gamesItemUpdated, new Date(updated * 1000)),
                ((TextView) view(SyncDialog.class, R.id.sync_server_rules_info)).getText().toString());
        assertEquals(R.drawable.border_expected, shadowOf(server.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.border_neutral,
                shadowOf(view(SyncDialog.class, R.id.sync_client_rules).getBackground()).getCreatedFromResId());
    }

    @Test
    public void onSyncNowThisDevicesCopyCanWin() throws Exception {
        double energy = savedThenSecondDevice(0);
        g.setServerDirty(true);
        // A silent save (on pause) shows nothing and keeps the changes.
        Db.getInstance().saveGameToServerSilentIfLongTimeAgo(true);
        settle();
        assertNull(dialog(SyncDialog.class));
        assertTrue(g.isServerDirty());

        account(R.id.account_sync);
        settle();
        assertTrue(g.isServerDirty());
        click(SyncDialog.class, R.id.sync_client_rules);
        seen(text(R.string.networkSaveSuccess));
        assertFalse(g.isServerDirty());
        JSONObject saved = server().lastRequest("a_savedata");
        assertEquals(1, saved.getJSONObject("data").getInt("force"));
        assertEquals(energy + 5, Double.parseDouble(server().savedGame(g.getGameId())
                .getJSONObject("user").getString("ev")), 1e-6);
        account(R.id.account_sync);
        settle();
        assertNull(dialog(SyncDialog.class));
    }
}
