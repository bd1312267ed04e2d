/*
 * Holds the app's shared client-side state as a lazily created singleton and moves it between
 * memory, local storage and the game server. Game rounds, account info, occupied account names and
 * chat live in fields; rounds and account data are exposed as LiveData so observers see each new
 * value. Each server call builds a base request from Network, wraps any payload under "data",
 * names a PHP endpoint and passes a failure message id plus an optional success listener that
 * updates the in-memory state. Game rounds persist in two ways: a SharedPreferences cache read
 * back in the constructor, and a JSON file written and read on demand; both carry a checksum and
 * are ignored when it does not match. Statistics of other games are cached in a map, then in
 * per-game files, and fetched from the server only when both miss.
 */
package eu.obdalia.offgrid.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.obdalia.lib.checksum.HashCodeBuilder;
import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.lib.signin.SignInUsingCredentialManager;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.util.Network;
import eu.obdalia.offgrid.util.OGBilling;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Db {
    /**
     * Volatile so that a thread skipping the lock in getInstance sees a fully constructed object
     * once the field is non-null.
     */
    private static volatile Db INSTANCE = null;
    public static boolean hasInstance() {
        return INSTANCE != null;
    }
    /**
     * Double-checked locking: the unsynchronized check keeps later calls lock-free, and the second
     * check inside the lock stops two threads that both saw null from each building an instance,
     * so the constructor's cache read runs only once.
     */
    static public Db getInstance() {
        if (INSTANCE == null) {
            synchronized (GameRoundData.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Db();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Static, but its first value comes from the user preference read in the constructor; until
     * getInstance has run once it stays false.
     */
    static boolean showFacilityId;

    /**
     * Runs on first getInstance and publishes any cached game rounds right away, so observers get
     * the list from the last run before the server answers.
     */
    public Db() {
        updateGameRoundsFromCache(OffGridApplication.getInstance());
        showFacilityId = Preferences.getBooleanUserPreference(OffGridApplication.getInstance(), Constants.PREF_UI, Constants.SHOW_IDS, false);
    }

    static public void setShowFacilityId(boolean show) {
        showFacilityId = show;
    }
    static public boolean isShowFacilityId() {
        return showFacilityId;
    }


    //
    // Game round data (stored on the server)
    //
    GameRoundData gameRoundData = new GameRoundData();
    public GameRoundData getGameRoundData() {
        return gameRoundData;
    }
    private ScoreDb scoreDb = new ScoreDb();
    public ScoreDb getScoreDb() {
        return scoreDb;
    }
    /**
     * Holds null until rounds arrive from the cache, the disk file or the server; readers below
     * treat null as "no rounds".
     */
    private MutableLiveData<ArrayList<GameRoundInfo> > gameRounds = new MutableLiveData<>();
    public LiveData<ArrayList<GameRoundInfo>> getGameRounds() {
        return gameRounds;
    }
    /**
     * Maps a game id to its loaded event statistics; filled by getOtherEventDb and its network
     * callback, and emptied by onLowMemory.
     */
    HashMap<String, EventDb> otherGameEvents = new HashMap<>();
    /**
     * Sends only the game id; no success listener is passed, so the local round list is not
     * changed here and has to be refreshed separately.
     */
    public void removeGameRoundOnServer(MainActivity act, String id) {
        Log.d("NETWORK OGIO", "Will try to remove a game round");
        try {
            Network network = Network.getInstance();
            JSONObject request = network.getBaseRequest();
            JSONObject data = new JSONObject();
            JSONObject game = new JSONObject();
            game.put("id", id);
            data.put("game", game);
            request.put("data", data);

            String func = "a_removegame.php";
            network.performNetworkRequest(request, func, R.string.networkSyncFailed, null, act);
        } catch (JSONException e) {
            OffGridApplication app = OffGridApplication.getInstance();
            String message = app.getLocalizedString(R.string.networkSyncFailed) +
                    app.getLocalizedString(R.string.messageString, e.getMessage());
            MessageQueue.addMessage(new Message(message));
            Log.d("NETWORK", "Failed to remove a game round", e);
        }
    }

    /**
     * LiveData.setValue must run on the main thread, so callers of this method must be on it too.
     * A null list is accepted and is cached as zero rounds, which is how signOut clears the cache.
     */
    public void setGameRounds( ArrayList<GameRoundInfo> rounds) {
        gameRounds.setValue(rounds);
        saveGameRoundsToCache(OffGridApplication.getInstance(), rounds);
    }

    /**
     * Cache layout: "count" holds the number of rounds, "g0" to "gN-1" hold each round's JSON
     * text, and "cs" holds a HashCodeBuilder hash over the count followed by the bytes of each
     * stored string, in index order. For three rounds the keys are count=3, g0, g1, g2 and cs.
     */
    private void saveGameRoundsToCache(Context context, ArrayList<GameRoundInfo> rounds) {
        SharedPreferences pref = context.getSharedPreferences(Constants.PREF_GAME_ROUNDS_CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // The count is written before the entries so a null list still overwrites the previous
        // count with 0; the old "g" and "cs" keys are left in place but are never read while count
        // is 0.
        editor.putInt("count", rounds==null ? 0 : rounds.size());
        if (rounds != null) {
            HashCodeBuilder cs = new HashCodeBuilder();
            cs.addInt(rounds.size());
            for (int i = 0; i < rounds.size(); i++) {
                try {
                    // The argument 13 is handed to GameRoundInfo.toJSON as-is;
                    // updateGameRoundsFromCache parses the text with the GameRoundInfo(JSONObject)
                    // constructor, so the two must stay in step.
                    String info = rounds.get(i).toJSON(13).toString();
                    editor.putString("g" + i, info);
                    cs.add(info.getBytes());
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Error writing gameround info"));
                }
            }
            // The hash string is taken only after every entry has been added, so it covers all of
            // them in order.
            editor.putString("cs", cs.getHashString());
        }
        // apply() writes asynchronously, so a read right after this call sees the new values in
        // memory but the file may not be written yet.
        editor.apply();
    }
    /**
     * Mirrors saveGameRoundsToCache: it rebuilds the hash in the same order (count first, then
     * each entry's bytes) and compares it with the stored "cs". An entry that fails to read or
     * parse is reported and skipped rather than aborting the whole load.
     */
    private void updateGameRoundsFromCache(Context context) {
        SharedPreferences pref = context.getSharedPreferences(Constants.PREF_GAME_ROUNDS_CACHE, Context.MODE_PRIVATE);
        int count = pref.getInt("count", 0);
        // A count of 0 means nothing was cached, or the cache was cleared by setGameRounds(null);
        // the LiveData then stays as it is.
        if (count > 0) {
            HashCodeBuilder cs = new HashCodeBuilder();
            ArrayList<GameRoundInfo> rounds = new ArrayList<>();
            cs.addInt(count);
            for (int i = 0; i < count; i++) {
                String info = null;
                try {
                    info = pref.getString("g" + i, null);
                    cs.add(info.getBytes());
                    rounds.add(new GameRoundInfo(new JSONObject(info)));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Error reading gameround info:" + info));
                }
            }

            String checkSum = pref.getString("cs", null);
            // A missing or different checksum drops the whole list instead of publishing partial
            // or altered data.
            if (checkSum != null && cs.getHashString().equals(checkSum)) {
                // The constructor may run off the main thread, and LiveData.setValue must run on
                // it, so the update is posted to the main looper; observers therefore see the
                // cached rounds slightly after construction.
                new Handler(context.getMainLooper()).post(() -> {
                    gameRounds.setValue(rounds);
                });
            } else {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Incorrect cs in gameround info"));
            }
        }
    }
    /**
     * Linear search by id over the current list; returns null when no list is loaded or no round
     * matches.
     */
    public GameRoundInfo getGameRoundInfo(String gameId) {
        ArrayList<GameRoundInfo> list = gameRounds.getValue();
        if (list != null) {
            for (GameRoundInfo gri : list) {
                if (gri.id.equals(gameId)) {
                    return gri;
                }
            }
        }
        return null;
    }

    private MutableLiveData<AccountInfo> accountInfo = new MutableLiveData<>();
    /**
     * Replaces the value with a new AccountInfo built from the server JSON; a parse failure
     * propagates to the caller and leaves the old value in place.
     */
    public void setAccountInfo(JSONObject accountData) throws JSONException {
        accountInfo.setValue(new AccountInfo(accountData));
    }
    public LiveData<AccountInfo> getAccountInfo() {
        return accountInfo;
    }

    private MutableLiveData<ArrayList<String>> occupiedAccountNames = new MutableLiveData<>();
    /**
     * The list is changed in place and then set again; the setValue call is what makes observers
     * run, because changing the list alone does not notify them. A repeated name is added again.
     */
    public void addOccupiedAccountName(String name) {
        ArrayList<String> names = occupiedAccountNames.getValue();
        if (names == null) {
            names = new ArrayList<>();
        }
        names.add(name);
        occupiedAccountNames.setValue(names);
    }
    public LiveData<ArrayList<String>> getOccupiedAccountNames() {
        return occupiedAccountNames;
    }

    public ChatDb chatDb = new ChatDb();

    /**
     * Only the "chat1" key of a push payload is handled, and it is passed to ChatDb with true as
     * the second argument; other keys are ignored.
     */
    public void addFCMData(Context context, JSONObject data) {
        if (data.has("chat1")) {
            try {
                chatDb.add(data.getJSONObject("chat1"), true);
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    private String sessionId = null;
    private long sessionValidTo = 0;
    public String getSessionId() {
        return sessionId;
    }
    /**
     * Each new session id is valid for 12*3600*1000 = 43,200,000 ms, which is 12 hours from the
     * moment it is set.
     */
    public void setSessionId(String sId)
    {
        sessionId = sId;
        sessionValidTo = System.currentTimeMillis() + 12*3600*1000;
    }
    /**
     * Expiry is checked lazily: an expired id is cleared here, so getSessionId keeps returning a
     * stale id until this method is called. It returns true both when no id was ever set and when
     * the set id has expired.
     */
    public boolean hasNoOrOldSession() {
        long time = System.currentTimeMillis();
        if (time > sessionValidTo) {
            sessionId = null;
        }

        return sessionId == null;
    }

    /**
     * Order: stored game-round data is cleared and restarted first, then the cached round list and
     * session, then the round and account files, and only then the credential sign-out, so no
     * local state from the previous account is left to reload.
     */
    public void signOut() {
        Log.d("OGIO", "DB signOut");

        GameRoundData.clearFiles();
        gameRoundData.restart();

        setGameRounds(null);
        sessionId = null;
        clearFiles();

        SignInUsingCredentialManager.signOut();
    }
    /**
     * Restarting before generating an id makes generateGameIdIfNeeded see an empty round, so a new
     * id can be created.
     */
    public void startNewGameRound() {
        Log.d("OGIO", "DB startNewGameRound");
        gameRoundData.restart();
        gameRoundData.generateGameIdIfNeeded();
    }

    /**
     * Saving and loading share one endpoint; the only differences are the failure message and
     * whether an "account" payload is attached.
     */
    public void saveAccountInfoToServer(MainActivity act, AccountInfo ai) {
        syncAccountInfo(act, ai, R.string.networkSaveFailed);
    }
    public void loadAccountInfoFromServer(MainActivity act) {
        syncAccountInfo(act, null, R.string.networkLoadFailed);
    }
    /**
     * With ai null the request carries no "data" object, and the server reply is taken to be a
     * load; no success listener is passed, so any handling of the reply lies outside this class.
     */
    private void syncAccountInfo(MainActivity act, AccountInfo ai, int messageId) {
        try {
            Network network = Network.getInstance();
            JSONObject request = network.getBaseRequest();

            if (ai != null) {
                JSONObject data = new JSONObject();
                data.put("account", ai.toJSON());
                request.put("data", data);
            }

            String func = "a_account.php";
            network.performNetworkRequest(request, func, messageId, null, act);
        } catch (JSONException e) {
            OffGridApplication app = OffGridApplication.getInstance();
            String message = app.getLocalizedString(messageId) +
                    app.getLocalizedString(R.string.messageString, e.getMessage());
            MessageQueue.addMessage(new Message(message));
            Log.d("NETWORK", "Failed to load/save account data", e);
        }
    }
    /**
     * Sends the base request with no payload; no success listener is passed, so the round list is
     * not set here.
     */
    public void loadGameRoundsFromServer(MainActivity act) {
        Log.d("NETWORK OGIO", "Will try to load game rounds");
        try {
            Network network = Network.getInstance();
            JSONObject request = network.getBaseRequest();

            String func = "a_loadgames.php";
            network.performNetworkRequest(request, func, R.string.networkLoadFailed, null, act);
        } catch (JSONException e) {
            OffGridApplication app = OffGridApplication.getInstance();
            String message = app.getLocalizedString(R.string.networkLoadFailed) +
                    app.getLocalizedString(R.string.messageString, e.getMessage());
            MessageQueue.addMessage(new Message(message));
            Log.d("NETWORK", "Failed to load game rounds", e);
        }
    }



    /**
     * The "loading" message is queued before the request, so the user sees it even if the request
     * fails right away.
     */
    public void loadGameFromServer(GameRoundInfo gameRoundInfo, MainActivity act) {
        Log.d("OGIO", "DB loadGameFromServer");
        OffGridApplication app = OffGridApplication.getInstance();

        String msg = app.getLocalizedString(R.string.generalLoading);
        MessageQueue.addMessage(new Message(msg));
        try {
            Network network = Network.getInstance();
            JSONObject request = network.getBaseRequest();

            JSONObject data = new JSONObject();
            JSONObject game = new JSONObject();
            game.put("id", gameRoundInfo.getId());
            data.put("game", game);
            request.put("data", data);

            String func = "a_loaddata.php";
            network.performNetworkRequest(request, func, R.string.networkLoadFailed, new Network.ResponseSuccessListener() {
                // Full restore order: first clear every stored PREF_DATA preference so no old
                // values mix with the loaded game, then load the JSON, mark it as matching the
                // server, let it migrate if needed, and save locally last so the saved state is
                // the migrated one.
                @Override
                public void OnSuccess(JSONObject response) throws NoSuchAlgorithmException, JSONException {
                    // Full restore
                    Preferences.resetAll(OffGridApplication.getInstance().getApplicationContext(), Constants.PREF_DATA);
                    gameRoundData.loadFromJson(response.getJSONObject("data").getJSONObject("game"));
                    gameRoundData.setServerDirty(false);
                    gameRoundData.updateIfNeeded();
                    gameRoundData.save();
                    MessageQueue.addMessage(new Message(app.getLocalizedString(R.string.networkLoadSuccess)));
                }
            }, act);
        } catch (JSONException e) {
            String message = app.getLocalizedString(R.string.networkLoadFailed) +
                    app.getLocalizedString(R.string.messageString, "JSONException:" + e.getMessage());
            MessageQueue.addMessage(new Message(message));
        }
    }

    /**
     * Uploads only when there is a game id and unsaved local changes; in every other case it only
     * asks the server for sync state.
     */
    public void syncServer(MainActivity act) {
        if (gameRoundData.hasGameId() && gameRoundData.isServerDirty()) {
            Log.d("OGIO", "DB syncServer, save");
            saveGameToServer(act, false, false);
        } else {
            Log.d("OGIO", "DB syncServer, sync req");
            syncServerRequest(act);
        }
    }

    /**
     * The game id is attached only when one exists, so the server can check ownership of that
     * game; without it the request carries no "data".
     */
    public void syncServerRequest(MainActivity act) {
        Log.d("OGIO", "DB syncServerReq");
        try {
            Network network = Network.getInstance();
            JSONObject request = network.getBaseRequest();

            if (gameRoundData.hasGameId()) {
                JSONObject data = new JSONObject();
                JSONObject game = new JSONObject();
                game.put("id", gameRoundData.getGameId());
                data.put("game", game);
                request.put("data", data);
            }

            String func = "a_sync.php";
            network.performNetworkRequest(request, func, R.string.networkSyncFailed, new Network.ResponseSuccessListener() {
                @Override
                public void OnSuccess(JSONObject response) {
                    // Here the sync flag is read from the top level of the response, unlike
                    // saveGameToServer, which looks under "data"; a reply that contains
                    // "otherdevice" makes the activity show the sync dialog.
                    JSONObject sync = response.optJSONObject("sync");
                    if (sync != null) {
                        if (sync.has("otherdevice")) {
                            act.showSyncDialog();
                        }
                    }
                }
            }, act);
        } catch (JSONException e) {
            OffGridApplication app = OffGridApplication.getInstance();
            String message = app.getLocalizedString(R.string.networkLoadFailed) +
                    "JSONException:" + e.getMessage(); // Debug, not translated
            MessageQueue.addMessage(new Message(message));
        }
    }

    /**
     * When the user preference allows devices that are not approved, "deviceall" is set to 1 in
     * the request so the server includes their scores.
     */
    public void loadScoreFromServer(MainActivity act) {
        Log.d("OGIO", "DB loadScoreFromServer");
        try {
            Network network = Network.getInstance();
            JSONObject request = network.getBaseRequest();

            if (Preferences.getBooleanUserPreference(
                    OffGridApplication.getInstance(),
                    Constants.PREF_UI,
                    Constants.STATISTICS_ALLOW_NOT_APPROVED_DEVICES, false)) {
                request.put("deviceall", 1);
            }

            String func = "a_loadscore.php";
            network.performNetworkRequest(request, func, R.string.networkLoadFailed, new Network.ResponseSuccessListener() {
                @Override
                public void OnSuccess(JSONObject response) throws JSONException {
                    JSONObject data = response.getJSONObject("data");
                    getInstance().getScoreDb().update(data.getJSONArray("score"));
                }
            }, act);
        } catch (JSONException e) {
            OffGridApplication app = OffGridApplication.getInstance();
            String message = app.getLocalizedString(R.string.networkLoadFailed) +
                    "JSONException:" + e.getMessage(); // Debug, not translated
            MessageQueue.addMessage(new Message(message));
        }
    }

    /**
     * Uploads when forced, or when the round has been dirty for more than 60*60*1000 = 3,600,000
     * ms (one hour). For example, dirtySince at 10:00 and now 11:01 triggers an upload; at 10:59
     * it does not.
     */
    public void saveGameToServerSilentIfLongTimeAgo(boolean force) {
        Log.d("OGIO", "DB saveGameToServerSilentIfLongTimeAgo check");
        long dirtySince = gameRoundData.getServerDirtySince();
        if (force || System.currentTimeMillis() > dirtySince + 60*60*1000 ) {
            Log.d("OGIO", "DB saveGameToServerSilentIfLongTimeAgo do");
            // Passes a null activity; this is only possible because silent is true, which keeps
            // the callback from calling act.showSyncDialog.
            saveGameToServer(null, false, true);
        }
    }

    /**
     * force adds "force":1 to the request and also skips the check for another device in the
     * reply. silent replaces the failure message id with 0 and suppresses both the success message
     * and the sync dialog.
     */
    public void saveGameToServer(MainActivity act, boolean force, boolean silent) {
        Log.d("OGIO", "DB saveGameToServer");
        try {
            Network network = Network.getInstance();
            JSONObject request = network.getBaseRequest();

            JSONObject data = new JSONObject();
            data.put("game", gameRoundData.toJSON());
            if (force) {
                data.put("force", 1);
            }
            request.put("data", data);

            String func = "a_savedata.php";
            // The message id 0 is what Network receives for silent uploads; what it does with 0
            // depends on Network.
            network.performNetworkRequest(request, func, silent ? 0 : R.string.networkSaveFailed, new Network.ResponseSuccessListener() {
                @Override
                public void OnSuccess(JSONObject response) {
                    boolean otherdevice = false;

                    if (!force) {
                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            JSONObject sync = data.optJSONObject("sync");
                            if (sync != null) {
                                if (sync.has("otherdevice")) {
                                    otherdevice = true;
                                }
                            }
                        }
                    }

                    // When the server reports another device, the dirty flag is deliberately left
                    // set, so a later syncServer will try to upload again instead of treating the
                    // data as saved.
                    if (otherdevice) {
                        if (!silent) {
                            act.showSyncDialog();
                        }
                    } else {
                        gameRoundData.setServerDirty(false);
                        if (!silent) {
                            String message = OffGridApplication.getInstance().getLocalizedString(R.string.networkSaveSuccess);
                            MessageQueue.addMessage(new Message(message));
                        }
                    }
                }
            }, act);
        } catch (OutOfMemoryError e) {
            if (!silent) {
                OffGridApplication app = OffGridApplication.getInstance();
                String message = app.getLocalizedString(R.string.networkSaveFailed) +
                        " OOM:" + e.getMessage();
                MessageQueue.addMessage(new Message(message));
            }
        } catch (NoSuchAlgorithmException e) {
            if (!silent) {
                OffGridApplication app = OffGridApplication.getInstance();
                String message = app.getLocalizedString(R.string.networkSaveFailed) +
                        " NoSuchAlgorithmException:" + e.getMessage();
                MessageQueue.addMessage(new Message(message));
            }
        } catch (JSONException e) {
            throw new RuntimeException("saveGameToServer", e);
        }
    }

    /**
     * With msg null this only polls: it sends the id of the newest known chat message as "last",
     * and the reply's "chat" array is merged into chatDb.
     */
    public void syncChatMessages(MainActivity act, String msg) {
        try {
            Network network = Network.getInstance();
            JSONObject request = network.getBaseRequest();

            JSONObject data = new JSONObject();
            if (msg != null) {
                data.put("msg", msg);
            }
            data.put("last", getInstance().chatDb.getLastId());
            request.put("data", data);

            String func = "a_chat.php";
            network.performNetworkRequest(request, func, R.string.networkSyncFailed, new Network.ResponseSuccessListener() {
                @Override
                public void OnSuccess(JSONObject response) {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null && data.has("chat")) {
                        chatDb.add(data.optJSONArray("chat"));
                    }
                }
            }, act);
        } catch (OutOfMemoryError e) {
            OffGridApplication app = OffGridApplication.getInstance();
            String message = app.getLocalizedString(R.string.networkSyncFailed) +
                    " OOM:" + e.getMessage();
            MessageQueue.addMessage(new Message(message));
        } catch (JSONException e) {
            throw new RuntimeException("postChatMessage", e);
        }
    }

    /**
     * Runs without an activity, so no dialog can be tied to it; a JSON failure while building the
     * request is reported to Crashlytics only.
     */
    public void sendFcmIdToServer(String fcmId) {
        try {
            Network network = Network.getInstance();
            JSONObject request = network.getBaseRequest();

            JSONObject data = new JSONObject();
            data.put("fcmid", fcmId);
            request.put("data", data);

            String func = "a_device_fcm.php";
            network.performNetworkRequest(request, func, R.string.networkSyncFailed, null, null);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Files in the app's private files directory; clearFiles deletes both on sign-out.
     */
    private static final String GAME_ROUNDS_FILE = "gamerounds.json";
    private static final String ACCOUNT_INFO_FILE = "accountinfo.json";

    /**
     * MODE_PRIVATE replaces any existing file with the new content. The writer is closed in
     * finally so the descriptor is released even if the write throws; an error while closing is
     * ignored.
     */
    static void writeToFile(String data, Context context, String filename) throws IOException {
        OutputStreamWriter osw = null;
        try {
            osw = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE));
            osw.write(data);
        } finally {
            if (osw != null) {
                try {
                    osw.close();
                } catch (Exception e) {
                }
            }
        }
    }
    /**
     * Reads the whole file from the app's private files directory in 1024-character chunks. A
     * missing file throws FileNotFoundException, which callers use to mean "nothing saved yet".
     */
    static String readFromFile(String filename) throws IOException {
        StringBuilder ret = new StringBuilder();
        BufferedReader bufferedReader = null;

        try {
            OffGridApplication app = OffGridApplication.getInstance();
            InputStream inputStream = app.openFileInput(filename);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            int read;
            char[] buf = new char[1024];

            while ((read = bufferedReader.read(buf)) > 0) {
                ret.append(buf, 0, read);
            }
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return ret.toString();
    }

    /**
     * Errors are only logged; the file on disk is left as it was after the failure.
     */
    public void saveGameRounds() {
        Context context = OffGridApplication.getInstance();
        try {
            writeToFile(gameRoundsToJson().toString(), context, GAME_ROUNDS_FILE);
        } catch (NoSuchAlgorithmException|JSONException|IOException e) {
            Log.d("GAMEROUNDS", "Failed saving", e);
        }
    }
    /**
     * The file holds "ver", "time", an optional "g" array and "cs", the lowercase hex MD5 digest
     * of the updates made here. loadGameRoundsFromJson must call the same updates in the same
     * order, or every load will fail the checksum.
     */
    private JSONObject gameRoundsToJson()
            throws NoSuchAlgorithmException, JSONException, UnsupportedEncodingException {
        JSONObject json = new JSONObject();

        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] bytesInt = new byte[Integer.BYTES];
        byte[] bytesLong = new byte[Long.BYTES];

        // ver
        {
            // Version 1 of the format; it is also the version given to each round's toJSON and
            // calcChecksum below.
            int ver = 1;
            json.put("ver", ver);
            md.update(ByteBuffer.wrap(bytesInt).putInt(ver));
        }

        // time
        {
            long time = System.currentTimeMillis();
            json.put("time", time);
            md.update(ByteBuffer.wrap(bytesLong).putLong(time));
        }

        ArrayList<GameRoundInfo> gameRounds = this.gameRounds.getValue();
        // With no rounds loaded, "g" is left out; loadGameRoundsFromJson requires "g", so such a
        // file fails to load and is only logged.
        if (gameRounds != null) {
            JSONArray jsonGameRounds = new JSONArray();
            for (int i = 0; i < gameRounds.size(); i++) {
                GameRoundInfo gri = gameRounds.get(i);
                jsonGameRounds.put(i, gri.toJSON(1));

                // Each round adds its own fields to the shared digest, so the order of rounds
                // affects the result.
                gri.calcChecksum(1, md);
            }
            json.put("g", jsonGameRounds);
        }

        // Checksum
        StringBuilder cs = new StringBuilder();
        // Each byte is formatted as two hex digits, so a 16-byte MD5 digest becomes a 32-character
        // string; a byte of 0x0a becomes "0a", not "a".
        for (byte b : md.digest()) {
            cs.append(String.format("%02x", b));
        }
        json.put("cs", cs.toString());

        return json;
    }

    /**
     * A missing file is silently ignored, since that only means no rounds were saved yet.
     */
    public void loadGameRounds() {
        try {
            String content = readFromFile(GAME_ROUNDS_FILE);
            loadGameRoundsFromJson(new JSONObject(content));
        } catch (FileNotFoundException e) {
        } catch (IOException|JSONException|NoSuchAlgorithmException e) {
            Log.d("GAMEROUNDS", "Failed loading", e);
        }
    }
    /**
     * Uses the "ver" read from the file for each round's checksum, so a file written with another
     * version number is checked with that version.
     */
    private void loadGameRoundsFromJson(JSONObject json)
            throws NoSuchAlgorithmException, JSONException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] bytesInt = new byte[Integer.BYTES];
        byte[] bytesLong = new byte[Long.BYTES];

        // ver
        int ver = json.getInt("ver");
        md.update(ByteBuffer.wrap(bytesInt).putInt(ver));

        // time
        long time = json.getLong("time");
        md.update(ByteBuffer.wrap(bytesLong).putLong(time));

        ArrayList<GameRoundInfo> gameRounds = new ArrayList<>();
        JSONArray jsonGameRounds = json.getJSONArray("g");
        for (int i = 0; i < jsonGameRounds.length(); i++) {
            GameRoundInfo gri = new GameRoundInfo(jsonGameRounds.getJSONObject(i));
            gri.calcChecksum(ver, md);
            gameRounds.add(gri);
        }
        json.put("g", jsonGameRounds);

        // Checksum
        String cs = json.getString("cs");
        StringBuilder csCalc = new StringBuilder();
        for (byte b : md.digest()) {
            csCalc.append(String.format("%02x", b));
        }
        // Only a matching digest replaces the LiveData value; otherwise the current list is kept
        // and the mismatch is logged. setValue here requires the caller to be on the main thread.
        if (cs.equals(csCalc.toString())) {
            this.gameRounds.setValue(gameRounds);
        } else {
            Log.d("GAMEROUNDS", "Incorrect data in when loading gamerounds from disk");
        }
    }

    /**
     * Requires accountInfo to hold a value; it writes the JSON form of the current account info to
     * its own file.
     */
    public void saveAccountInfo() {
        Log.d("OGIO", "DB saveAccountInfo");
        Context context = OffGridApplication.getInstance();
        try {
            writeToFile(accountInfo.getValue().toJSON().toString(), context, ACCOUNT_INFO_FILE);
        } catch (JSONException|IOException e) {
            Log.d("ACCOUNTINFO", "Failed saving", e);
        }
    }
    /**
     * As with the rounds file, a missing file is silently ignored, and other failures leave the
     * current value in place.
     */
    public void loadAccountInfo() {
        Log.d("OGIO", "DB loadAccountInfo");
        try {
            String content = readFromFile(ACCOUNT_INFO_FILE);
            JSONObject json = new JSONObject(content);
            accountInfo.setValue(new AccountInfo(json));
        } catch (FileNotFoundException e) {
        } catch (IOException|JSONException e) {
            Log.d("ACCOUNTINFO", "Failed loading", e);
        }
    }
    /**
     * Deletes only the round and account files; the per-game "stat-" files written by
     * tryLoadOtherEventDb are not touched here.
     */
    private static void clearFiles() {
        File dir = OffGridApplication.getInstance().getFilesDir();

        {
            File file = new File(dir, GAME_ROUNDS_FILE);
            if (file.exists()) {
                file.delete();
            }
        }
        {
            File file = new File(dir, ACCOUNT_INFO_FILE);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * The count is one per finished round whose chosen end upgrade equals method, plus one per
     * matching purchase. For example, for "range" with two finished rounds that chose "range" and
     * a bought "upgrade_range", the result is 3.
     */
    public int countUpgrades(String method) {
        int count = 0;
        ArrayList<GameRoundInfo> gameRounds = this.gameRounds.getValue();
        if (gameRounds != null) {
            for (GameRoundInfo gameRound : gameRounds) {
                if (gameRound.isFinished() && gameRound.endSelectedUpgrade.equals(method)) {
                    count++;
                }
            }
        }

        final OffGridApplication app = OffGridApplication.getInstance();
        final OGBilling billing = app.getBilling();

        if (method.equals("storage") && billing.hasBought("upgrade_storage")) count++;
        if (method.equals("facDist") && billing.hasBought("upgrade_compact")) count++;
        if (method.equals("range") && billing.hasBought("upgrade_range")) count++;

        // Each supporter subscription adds one more level to the upgrade the user picked for it in
        // preferences; the default "" matches no method.
        if (billing.hasBought("supporter_sub_1") && method.equals(Preferences.getStringUserPreference(app, Constants.PREF_ACCOUNT, Constants.SUPPORTER_UPGRADE, ""))) count++;
        if (billing.hasBought("supporter_sub_2") && method.equals(Preferences.getStringUserPreference(app, Constants.PREF_ACCOUNT, Constants.SUPPORTER_UPGRADE2, ""))) count++;

        return count;
    }
    /**
     * Each upgrade level adds a fifth of the initial range. With 3 levels the result is initial +
     * initial*3/5 = 1.6 times the initial range; with 0 it is the initial range.
     */
    public double getUserRange() {
        return Constants.USER_RANGE_INITIAL + Constants.USER_RANGE_INITIAL * Db.getInstance().countUpgrades("range") / 5.0;
    }

    /**
     * False when no list is loaded or when no round is finished.
     */
    public boolean hasFinishedAGameRound() {
        ArrayList<GameRoundInfo> gameRounds = this.gameRounds.getValue();
        if (gameRounds == null) {
            return false;
        }
        for (GameRoundInfo gameRound : gameRounds) {
            if (gameRound.isFinished()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops only the in-memory cache; the stat files stay on disk, so later lookups reload from
     * them without a network call.
     */
    public void onLowMemory() {
        otherGameEvents.clear();
    }

    /**
     * Lookup order is memory, then the "stat-<id>.json" file, then the server. When both local
     * lookups miss, null is returned at once and the fetch runs in the background; a later call
     * finds the result in the map or the file.
     */
    public EventDb getOtherEventDb(String from, MainActivity act) {
        EventDb db = otherGameEvents.get(from);
        if (db != null) {
            return db;
        }
        OffGridApplication app = OffGridApplication.getInstance();
        File dir = app.getFilesDir();
        File file = new File(dir, "stat-" + from + ".json");
        try {
            // Only the file name is passed, because readFromFile opens names inside the app's
            // files directory, which is the same directory used to build the path.
            String content = Db.readFromFile(file.getName());
            JSONArray data = new JSONArray(content);
            db = new EventDb(1, data);
            otherGameEvents.put(from, db);
            return db;
        } catch (FileNotFoundException e) {
        } catch (IOException | JSONException e) {
            Log.d("other game events", "Failed loading file", e);
        }

        tryLoadOtherEventDb(from, act);

        return null;
    }

    /**
     * On success the statistics are stored in the map before being written to the file, so they
     * are available in memory even if the write fails. A reply without "gamestat" leaves both
     * unchanged.
     */
    void tryLoadOtherEventDb(final String from, MainActivity act) {
        try {
            Network network = Network.getInstance();
            JSONObject request = network.getBaseRequest();
            JSONObject data = new JSONObject();
            JSONObject game = new JSONObject();
            game.put("id", from);
            data.put("game", game);
            request.put("data", data);

            String func = "a_loadgamestat.php";
            network.performNetworkRequest(request, func, R.string.networkLoadFailed, new Network.ResponseSuccessListener() {
                @Override
                public void OnSuccess(JSONObject response) {
                    try {
                        JSONArray data = response.getJSONObject("data").optJSONArray("gamestat");
                        if (data != null) {
                            EventDb db = new EventDb(1, data);
                            otherGameEvents.put(from, db);

                            OffGridApplication app = OffGridApplication.getInstance();
                            File dir = app.getFilesDir();
                            File file = new File(dir, "stat-" + from + ".json");

                            // The file is written from db.toJSON(), so it holds EventDb's own form
                            // and not the raw server array; getOtherEventDb reads it back with the
                            // same constructor arguments.
                            Db.writeToFile(db.toJSON().toString(), app, file.getName());
                        }
                    } catch (JSONException | IOException e) {
                        Log.d("GAMESTAT", "Failed to load other gem stat", e);
                    }
                }
            }, act);
        } catch (OutOfMemoryError e) {
            OffGridApplication app = OffGridApplication.getInstance();
            String message = app.getLocalizedString(R.string.networkLoadFailed) + " OOM:" + e.getMessage();
            MessageQueue.addMessage(new Message(message));
        } catch (JSONException e) {
            OffGridApplication app = OffGridApplication.getInstance();
            String message = app.getLocalizedString(R.string.networkLoadFailed) + " JSONException:" + e.getMessage();
            MessageQueue.addMessage(new Message(message));
        }
    }
}
