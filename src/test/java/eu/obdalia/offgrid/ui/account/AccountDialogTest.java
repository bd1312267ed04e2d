package eu.obdalia.offgrid.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import eu.obdalia.lib.signin.SignInUsingCredentialManager;
import eu.obdalia.offgrid.Play;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.ui.gameround.GameRoundDialog;
import eu.obdalia.offgrid.ui.start.StartDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountDialogTest {

    private static AccountDialog open() {
        Play.act.findViewById(R.id.main_top_bar_account).performClick();
        return Play.dialog(AccountDialog.class);
    }

    @Test
    public void showsAccountAndSyncStateAndOpensRounds() throws Exception {
        Play.start();
        Play.data.setServerDirty(false);
        AccountDialog d = open();
        assertTrue(Play.text(d, R.id.account_signed_in_as).contains("(player1@example.org)"));
        assertEquals(Play.act.getString(R.string.accountLastSyncNoChanges), Play.text(d, R.id.account_last_sync));
        Play.click(d, R.id.account_close);

        // Changes waiting for two hours: the time in the warning colour.
        Play.data.setServerDirty(true);
        Field since = GameRoundData.class.getDeclaredField("serverDirtySince");
        since.setAccessible(true);
        since.setLong(Play.data, System.currentTimeMillis() - 2 * 3600000);
        d = open();
        TextView lastSync = Play.view(d, R.id.account_last_sync);
        assertTrue(lastSync.getText().toString().startsWith("Changes not saved on the server for"));
        assertEquals(ContextCompat.getColor(Play.act, R.color.colorWarning), lastSync.getCurrentTextColor());

        Play.click(d, R.id.account_select_game_round);
        assertNotNull(Play.dialog(GameRoundDialog.class));
        assertNull(Play.dialog(AccountDialog.class));
    }

    @Test
    public void signOutNeedsTheConfirmBox() {
        Play.start();
        AccountDialog d = open();
        Play.click(d, R.id.account_sign_out);
        assertEquals(View.VISIBLE, Play.view(d, R.id.account_sign_out_confirm).getVisibility());
        assertTrue(SignInUsingCredentialManager.isSignedIn());

        Play.view(d, R.id.account_sign_out_confirm).performClick();
        Play.click(d, R.id.account_sign_out);
        assertFalse(SignInUsingCredentialManager.isSignedIn());
        assertFalse(Play.data.hasGameId());
        assertNull(Play.dialog(AccountDialog.class));
        assertNotNull(Play.dialog(StartDialog.class));
    }
}
