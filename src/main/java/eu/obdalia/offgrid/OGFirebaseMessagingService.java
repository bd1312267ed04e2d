package eu.obdalia.offgrid;

import android.os.Handler;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import eu.obdalia.lib.notification.Notification;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.data.ChatMessage;
import eu.obdalia.offgrid.data.Db;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives data messages from the game server and shows a chat notification when one is present.
 */
public class OGFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "OGFCM";
    public static final String CHANNEL_CHAT = "chat";
    public static final int CHANNEL_CHAT_ID = -1;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        if (remoteMessage.getData().size() > 0) {
            String dataInJson = null;
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            try {
                // The payload is JSON carried under key "d". Only JSONException is caught and
                // reported, a payload without "d" among them.
                dataInJson = remoteMessage.getData().get("d");
                if (dataInJson == null) throw new JSONException("No key d in the data payload");
                JSONObject data = new JSONObject(dataInJson);
                // The Db update is posted and runs later, so it may happen after the notification
                // below.
                handleData(data);
                // Check the content of the message for notification
                Log.d(TAG, "Checking content:" + data.toString());
                // A notification is shown only when the data has "chat1" and the chat notification
                // preference is on, which defaults to off.
                if (data.has("chat1") && Preferences.getBooleanUserPreference(getApplicationContext(), Constants.PREF_UI, Constants.NOTIFY_CHAT, false)) {
                    Log.d(TAG, "Found chat1");
                    ChatMessage newMsg = new ChatMessage(data.getJSONObject("chat1"));
                    Notification.showNotification(getApplicationContext(), CHANNEL_CHAT, CHANNEL_CHAT_ID
                            , R.drawable.ic_launcher_foreground
                            , getApplication().getString(R.string.chatTitle) + ": " + newMsg.getTitle()
                            , newMsg.getDescription()
                            , Notification.createOpenAppIntent(getApplicationContext(), MainActivity.class));
                }
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        // Send the new FCM registration token to the game server.
        sendRegistrationToServer(token);
    }

    private void handleData(JSONObject messageContent) {
        // Db work runs on the main looper, because this callback runs off the main thread.
        Handler handler = new Handler(getMainLooper());
        handler.post(() -> {
            // No Db instance is created here. The data is dropped when none exists yet.
            if (Db.hasInstance()) {
                Db.getInstance().addFCMData(getApplicationContext(), messageContent);
            }
        });

    }

    /**
     * Sends the user's FCM registration token to the game server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        Db.getInstance().sendFcmIdToServer(token);
    }
}
