/*
 * Drives AccountDialog from the top bar's account button in a running MainActivity through the
 * Play helpers. It checks the shown account and sync state, opening the round chooser, the
 * two-step sign-out, and whether the next process start signs in without the start dialog. restart
 * ends the activity and starts a new one while carrying GoogleSignIn's static sign-out flag over
 * Host.setUp. Every test needs Play.start to have set Play.act, Play.controller and Play.data
 * first.
 */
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
import host.GoogleSignIn;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class AccountDialogTest {

    /**
     * Clicks the account button in Play.act and returns the dialog Play finds, so after restart
     * Play.act must point at the new activity.
     */
    private static AccountDialog open() {
        Play.act.findViewById(R.id.main_top_bar_account).performClick();
        return Play.dialog(AccountDialog.class);
    }

    @Test
    public void showsAccountAndSyncStateAndOpensRounds() throws Exception {
        Play.start();
        // A round with no waiting changes gives the no-changes last-sync text.
        Play.data.setServerDirty(false);
        AccountDialog d = open();
        assertTrue(Play.text(d, R.id.account_signed_in_as).contains("(player1@example.org)"));
        assertEquals(Play.act.getString(R.string.accountLastSyncNoChanges), Play.text(d, R.id.account_last_sync));
        Play.click(d, R.id.account_close);

        // Changes waiting for two hours: the time in the warning colour.
        Play.data.setServerDirty(true);
        // serverDirtySince is not public, so it is set by reflection to now minus 7,200,000 ms;
        // the dialog is then opened anew so that it reads the new value.
        Field since = GameRoundData.class.getDeclaredField("serverDirtySince");
        since.setAccessible(true);
        since.setLong(Play.data, System.currentTimeMillis() - 2 * 3600000);
        d = open();
        TextView lastSync = Play.view(d, R.id.account_last_sync);
        assertTrue(lastSync.getText().toString().startsWith("Changes not saved on the server for"));
        assertEquals(ContextCompat.getColor(Play.act, R.color.colorWarning), lastSync.getCurrentTextColor());

        // Choosing rounds opens GameRoundDialog and closes AccountDialog.
        Play.click(d, R.id.account_select_game_round);
        assertNotNull(Play.dialog(GameRoundDialog.class));
        assertNull(Play.dialog(AccountDialog.class));
    }

    @Test
    public void signOutNeedsTheConfirmBox() {
        Play.start();
        AccountDialog d = open();
        // The first click only shows the confirm box and leaves the player signed in.
        Play.click(d, R.id.account_sign_out);
        assertEquals(View.VISIBLE, Play.view(d, R.id.account_sign_out_confirm).getVisibility());
        assertTrue(SignInUsingCredentialManager.isSignedIn());

        // Signing out takes two steps: tick the confirm box, then click sign-out again.
        Play.view(d, R.id.account_sign_out_confirm).performClick();
        Play.click(d, R.id.account_sign_out);
        assertFalse(SignInUsingCredentialManager.isSignedIn());
        // Signing out also drops the round's game id and goes back to StartDialog.
        assertFalse(Play.data.hasGameId());
        assertNull(Play.dialog(AccountDialog.class));
        assertNotNull(Play.dialog(StartDialog.class));
    }

    /** After a sign-in the next start signs in without the start dialog; after a sign-out it shows again. */
    @Test
    public void nextStartSignsInSilentlyUntilSignedOut() throws Exception {
        Play.start();
        // After a sign-in, a new process signs in without showing StartDialog.
        restart();
        assertTrue(SignInUsingCredentialManager.isSignedIn());
        assertNull(Play.dialog(StartDialog.class));

        AccountDialog d = open();
        Play.click(d, R.id.account_sign_out);
        Play.view(d, R.id.account_sign_out_confirm).performClick();
        Play.click(d, R.id.account_sign_out);
        restart();
        assertFalse(SignInUsingCredentialManager.isSignedIn());
        assertNotNull(Play.dialog(StartDialog.class));
    }

    /**
     * The app's process ends and MainActivity starts in a new one; the device keeps files, settings
     * and its account's sign-out (Host.setUp would authorize it again).
     */
    private static void restart() throws Exception {
        // The static cleared flag is read before Host.setUp and written back after it, so a
        // sign-out survives the restart.
        Field cleared = GoogleSignIn.class.getDeclaredField("cleared");
        cleared.setAccessible(true);
        boolean signedOut = cleared.getBoolean(null);
        Play.controller.pause().stop().destroy();
        Host.setUp(true);
        cleared.setBoolean(null, signedOut);
        Play.controller = Host.startMainActivity();
        Play.act = Play.controller.get();
        // Waits for the pending sign-in request to finish before the pause and resume below.
        Play.until(() -> !SignInUsingCredentialManager.isPending());
        // A device's sign-in sheet covers the activity for the request.
        Play.controller.pause().resume();
    }
}
