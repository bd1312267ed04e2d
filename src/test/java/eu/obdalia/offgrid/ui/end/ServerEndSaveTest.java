/*
 * Signs in through ServerRun, marks the round dirty and syncs it so the server holds the round
 * before EndDialog opens. Keep playing is tried twice: before the save, while the round is
 * unfinished, the dialog stays and the after-selection part stays hidden. After an upgrade is
 * chosen and the server reply is settled, the round counts as finished locally, the after part
 * shows, and keep playing closes the dialog.
 */
package eu.obdalia.offgrid.ui.end;

import static eu.obdalia.offgrid.util.ServerRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.GameRoundData;

/** EndDialog's save: the server returns the round as finished, and the dialog moves on. */
@RunWith(RobolectricTestRunner.class)
public class ServerEndSaveTest {

    @Test
    public void chosenUpgradeSavedReturnsTheRoundFinished() throws Exception {
        signIn();
        GameRoundData g = Db.getInstance().getGameRoundData();
        // The dirty flag makes the sync upload this round, so the later server lookup by game id
        // finds it.
        g.setServerDirty(true);
        account(R.id.account_sync);
        settle();
        EndDialog.newInstance().show(act.getSupportFragmentManager(), EndDialog.class.getName());
        // The view is kept from here, so the same instance can be checked again after the save.
        View after = view(EndDialog.class, R.id.end_after_selecting);
        // Not finished on the server yet: the dialog stays.
        click(EndDialog.class, R.id.end_keep_playing);
        assertTrue(dialog(EndDialog.class) != null);
        assertEquals(View.GONE, after.getVisibility());

        ((Spinner) view(EndDialog.class, R.id.end_select_upgrade_spinner)).setSelection(1);
        idle();
        click(EndDialog.class, R.id.end_select_upgrade_button);
        // Waits for the server reply that marks the round finished.
        settle();
        assertEquals("storage", server().savedGame(g.getGameId()).getJSONObject("user").getString("endu"));
        assertTrue(Db.getInstance().getGameRoundInfo(g.getGameId()).isFinished());
        assertEquals(View.VISIBLE, after.getVisibility());
        click(EndDialog.class, R.id.end_keep_playing);
        assertNull(dialog(EndDialog.class));
    }
}
