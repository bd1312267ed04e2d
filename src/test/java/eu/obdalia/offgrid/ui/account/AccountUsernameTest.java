/*
 * A second account and device first take "Alice" through a direct a_account post, so this player's
 * try at that name in AccountDialog brings the warning and disables submit. Editing the text hides
 * the warning again. "Bob" is then stored in Db's account info, and the same post from the other
 * account is refused.
 */
package eu.obdalia.offgrid.ui.account;

import static eu.obdalia.offgrid.util.ServerRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;

/** The username in AccountDialog: a name another player has is refused (r=12) and warned of. */
@RunWith(RobolectricTestRunner.class)
public class AccountUsernameTest {

    @Test
    public void takenNameWarnsAndAFreeOneIsStored() throws Exception {
        signIn();
        // The name is taken on the server before the dialog opens, so the refusal comes from the
        // server's reply.
        post("a_account", "other@example.org", "other-device",
                new JSONObject().put("account", new JSONObject().put("un", "Alice")));
        act.findViewById(R.id.main_top_bar_account).performClick();
        EditText edit = view(AccountDialog.class, R.id.account_username_edit);
        View submit = view(AccountDialog.class, R.id.account_username_submit);
        View warning = view(AccountDialog.class, R.id.account_username_warning);
        edit.setText("Alice");
        assertTrue(submit.isEnabled());
        submit.performClick();
        // settle waits for the server's reply before the warning is checked.
        settle();
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertFalse(submit.isEnabled());

        edit.setText("Bob");
        assertEquals(View.GONE, warning.getVisibility());
        submit.performClick();
        settle();
        assertEquals("Bob", Db.getInstance().getAccountInfo().getValue().getUsername());
        assertEquals("Bob", edit.getText().toString());
        // Submit is disabled both after a refusal and once the field holds the stored name.
        assertFalse(submit.isEnabled());
        // Taken now by this player for the other one.
        assertEquals(12, post("a_account", "other@example.org", "other-device",
                new JSONObject().put("account", new JSONObject().put("un", "Bob"))).getInt("r"));
    }
}
