package eu.obdalia.offgrid.ui.gameround;

import static eu.obdalia.offgrid.util.ServerRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.GameRoundData;

/** The round list against the game server stand-in: new round, continue, remove, retry. */
@RunWith(RobolectricTestRunner.class)
public class GameRoundDialogTest {

    @Test
    public void newRoundSavesTheCurrentOneWhichThenContinues() {
        signIn();
        GameRoundData g = Db.getInstance().getGameRoundData();
        String first = g.getGameId();
        // Sign-in has already asked the server for the list of rounds.
        assertNotNull(server().lastRequest("a_loadgames"));
        // Marking the round as changed is what makes a new round save it to the server first.
        g.setServerDirty(true);
        account(R.id.account_select_game_round);
        // The time is taken before the click so that the new round's update time can be checked
        // against a lower bound.
        long clicked = System.currentTimeMillis();
        click(GameRoundDialog.class, R.id.game_rounds_new);
        settle();
        assertNotNull(server().savedGame(first));
        assertNotEquals(first, g.getGameId());
        // The new round's time starts now, not at the last update of the round before.
        assertTrue(g.getTimeUpdated() >= clicked);

        account(R.id.account_select_game_round);
        settle();
        LinearLayout rows = view(GameRoundDialog.class, R.id.game_rounds_existing);
        // The list holds one row, the round just saved; the new current round is not among them.
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        seen(text(R.string.networkLoadSuccess));
        // Tapping the row loads the first round again, reports success and closes the dialog.
        assertEquals(first, g.getGameId());
        assertNull(dialog(GameRoundDialog.class));
    }

    @Test
    public void failedLoadOffersRetryAndRemoveDropsTheRow() {
        signIn();
        GameRoundData g = Db.getInstance().getGameRoundData();
        String id = g.getGameId();
        g.setServerDirty(true);
        // A sync puts the round on the server so that the list has a row to remove later.
        account(R.id.account_sync);
        seen(text(R.string.networkSaveSuccess));

        // The server is down.
        String url = System.getProperty("offgrid.server");
        // Port 9 on the loopback address gets no answer, so loading fails with the failure text
        // followed by the error text.
        System.setProperty("offgrid.server", "http://127.0.0.1:9/og/");
        account(R.id.account_select_game_round);
        seen(text(R.string.networkLoadFailed) + text(R.string.networkError));
        View retry = view(GameRoundDialog.class, R.id.game_rounds_retry);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // The address is restored before retrying; on success the retry button hides again.
        System.setProperty("offgrid.server", url);
        retry.performClick();
        settle();
        assertEquals(View.GONE, retry.getVisibility());

        LinearLayout rows = view(GameRoundDialog.class, R.id.game_rounds_existing);
        View row = rows.getChildAt(0);
        row.findViewById(R.id.game_rounds_item_remove_toggle).performClick();
        // Without the confirm toggle the remove does nothing and the round stays on the server.
        row.findViewById(R.id.game_rounds_item_remove_do).performClick();
        settle();
        assertNotNull(server().savedGame(id));
        row.findViewById(R.id.game_rounds_item_remove_confirm).performClick();
        // After confirming, the remove deletes the round on the server and drops its row.
        row.findViewById(R.id.game_rounds_item_remove_do).performClick();
        settle();
        assertNull(server().savedGame(id));
        assertEquals(0, rows.getChildCount());
    }
}
