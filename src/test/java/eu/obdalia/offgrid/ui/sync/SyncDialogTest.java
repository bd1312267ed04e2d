package eu.obdalia.offgrid.ui.sync;

import static eu.obdalia.offgrid.util.ServerRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    /** Signed in, the round saved by sync now, then saved again by a second device. */
    double savedThenSecondDevice() throws Exception {
        signIn();
        g = Db.getInstance().getGameRoundData();
        g.setServerDirty(true);
        account(R.id.account_sync);
        seen(text(R.string.networkSaveSuccess));
        assertFalse(g.isServerDirty());
        // The second device continues the round and saves it.
        JSONObject id = new JSONObject().put("game", new JSONObject().put("id", g.getGameId()));
        JSONObject doc = post("a_loaddata", GoogleSignIn.account(), "second-device", id).getJSONObject("data");
        post("a_savedata", GoogleSignIn.account(), "second-device", doc);
        // This device plays on.
        double energy = g.userDb.getEnergy();
        g.userDb.modifyEnergy(5);
        return energy;
    }

    @Test
    public void onResumeTheServerCopyCanWin() throws Exception {
        double energy = savedThenSecondDevice();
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
    public void onSyncNowThisDevicesCopyCanWin() throws Exception {
        double energy = savedThenSecondDevice();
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
