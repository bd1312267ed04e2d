package eu.obdalia.offgrid.ui.events;

import static eu.obdalia.offgrid.util.ServerRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eu.obdalia.offgrid.OGFirebaseMessagingService;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.ChatMessage;
import eu.obdalia.offgrid.data.Db;

/** The chat panel of EventsFragment against the server stand-in, and the message id rule. */
@RunWith(RobolectricTestRunner.class)
public class ServerChatTest {
    static final String OTHER = "other@example.org";

    @Test
    public void chatSendsReceivesAndKeepsIdsConsecutive() throws Exception {
        signIn();
        say("Hi there", 0);
        act.findViewById(R.id.navigation_events).performClick();
        settle();
        act.findViewById(R.id.chat_title).performClick();
        ((EditText) act.findViewById(R.id.chat_text_edit)).setText(" Hello ");
        act.findViewById(R.id.chat_submit).performClick();
        settle();
        assertEquals("1 Hi there, 2 Hello, ", chat());
        assertTrue(screen().contains("Hi there\n"));
        assertTrue(screen().contains("Hello\n"));

        // A push after a gap is dropped; the app asks for all after its last id.
        say("three", 2);
        push(say("four", 3));
        settle();
        assertEquals("1 Hi there, 2 Hello, 3 three, 4 four, ", chat());
        assertEquals(2, server().lastRequest("a_chat").getJSONObject("data").getInt("last"));
        // One that follows on is kept as it is, with no request.
        push(say("five", 4));
        settle();
        assertEquals("1 Hi there, 2 Hello, 3 three, 4 four, 5 five, ", chat());
        assertEquals("five", server().lastRequest("a_chat").getJSONObject("data").getString("msg"));
    }

    /** The other player posts; returns the new message as a push to others carries it. */
    static JSONObject say(String msg, int last) throws Exception {
        JSONObject m = post("a_chat", OTHER, "other-device", new JSONObject().put("msg", msg).put("last", last))
                .getJSONObject("data").getJSONArray("chat").getJSONObject(0);
        m.remove("me");
        return m;
    }

    static void push(JSONObject chat1) throws Exception {
        Robolectric.buildService(OGFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("app").addData("d", new JSONObject().put("chat1", chat1).toString()).build());
        idle();
    }

    static String chat() {
        StringBuilder b = new StringBuilder();
        for (ChatMessage m : Db.getInstance().chatDb.getList())
            b.append(m.getId()).append(' ').append(m.getTitle()).append(", ");
        return b.toString();
    }
}
