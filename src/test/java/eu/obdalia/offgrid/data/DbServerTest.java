/*
 * Runs app flows against a server through the ServerRun helpers and checks replies and reports. A
 * login-required reply leads to sign-in. A minimum version above the app's own asks for an
 * upgrade. Server time is logged, and a device clock far off brings a warning. Device integrity
 * and FCM reports must carry the installation uuid. The helpers share act and the server state, so
 * start or signIn has to run first in each test.
 */
package eu.obdalia.offgrid.data;

import static eu.obdalia.offgrid.util.ServerRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.lib.signin.SignInUsingCredentialManager;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.ui.appupgrade.AppUpgradeDialog;
import eu.obdalia.offgrid.ui.start.StartDialog;
import eu.obdalia.offgrid.util.Util;

/** Replies of the server that the app handles the same way for every call, and device reports. */
@RunWith(RobolectricTestRunner.class)
public class DbServerTest {

    @Test
    public void loginRequiredSignsInAndAnOldAppIsAskedToUpgrade() throws Exception {
        // An offline start followed by a sync from the account dialog makes the first sync fail
        // with the sign-in message; until then waits for an account to be selected.
        start();
        click(StartDialog.class, R.id.start_play_offline);
        account(R.id.account_sync);
        seen(text(R.string.networkSyncFailed) + text(R.string.generalTryAgainAfterSigningIn));
        until(() -> SignInUsingCredentialManager.getSelectedAccount().getValue() != null);

        // Setting offgrid.server.minVersion one above the installed versionCode (7 gives "8")
        // makes the next sync's reply demand an upgrade.
        System.setProperty("offgrid.server.minVersion",
                "" + (act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionCode + 1));
        try {
            account(R.id.account_sync);
            seen(text(R.string.networkSyncFailed) + text(R.string.appUpgradeNeeded));
        } finally {
            // Cleared in finally so that a failing assertion does not leave the property set for
            // later tests in the same JVM.
            System.clearProperty("offgrid.server.minVersion");
        }
        // The snackbar action of the upgrade message is what opens AppUpgradeDialog.
        act.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertNotNull(dialog(AppUpgradeDialog.class));
    }

    @Test
    public void deviceReportAndFcmIdReachTheServer() throws Exception {
        signIn();
        // The installation key stored under PREF_DEVICE is the uuid that every device report must
        // carry.
        String uuid = Preferences.getInstallationKey(act, Constants.PREF_DEVICE, Constants.DEVICE_KEY);
        JSONObject report = server().lastRequest("a_device_integrity");
        assertEquals(uuid, report.getJSONObject("device").getString("uuid"));
        JSONObject check = report.getJSONObject("data").getJSONObject("device");
        // No Play Store here: the check's error goes, with the cells seen.
        assertTrue(check.getString("checkError").contains("Play Store"));
        // The cell data is reported alongside the failed check; the value starts with the "CELLS:"
        // prefix.
        assertTrue(check.getString("cell").startsWith("CELLS:"));

        // With a round, on resume: the FCM id, once a day.
        resume();
        settle();
        JSONObject fcm = server().lastRequest("a_device_fcm");
        assertEquals(uuid, fcm.getJSONObject("device").getString("uuid"));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), fcm.getJSONObject("data").getString("fcmid"));
        resume();
        settle();
        // assertSame rather than assertEquals: a second send with the same contents would be a new
        // object and fail, so this proves nothing new was sent.
        assertSame(fcm, server().lastRequest("a_device_fcm"));
    }

    @Test
    public void aFirstStartNotSignedInLeavesItsDeviceReport() throws Exception {
        start();
        String uuid = Preferences.getInstallationKey(act, Constants.PREF_DEVICE, Constants.DEVICE_KEY);
        // The report is sent in the background without any sign-in, so until polls the server for
        // it.
        until(() -> server().deviceReport(uuid) != null);
        assertTrue(server().deviceReport(uuid).getJSONObject("device").getString("checkError").contains("Play Store"));
    }

    /**
     * Each reply's server time becomes event 113; a device clock more than 12 h off brings the
     * message that opens the date settings. Network reads Robolectric's clock, the server the real one.
     */
    @Test
    @Config(instrumentedPackages = "eu.obdalia.offgrid.util.Network")
    public void serverTimeIsLoggedAndAWrongDeviceClockReported() throws Exception {
        // Robolectric's clock stands still while the server's runs: "13 h 0 min" for the next minute.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() - 13 * 3600000L - 2000);
        // Signing in after the clock is moved means every reply's server time differs from the
        // device clock by just over 13 h.
        signIn();
        EventDb events = Db.getInstance().getGameRoundData().eventDb;
        // The logged server time must be within 20 s of the real clock, not Robolectric's.
        assertEquals(System.currentTimeMillis(), events.getLastOfType(113).serverTime, 20000);
        seen(OffGridApplication.getInstance().getLocalizedString(R.string.generalDeviceTimeWrong, Util.formatTime(13 * 3600000L, false)));
        act.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The snackbar action starts the system date settings screen.
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());

        // 11 h off is below the 12 h limit, so this sync must not warn.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() - 11 * 3600000L);
        // Clearing leaves a ":clear" mark in the debug log; the check below looks only at text
        // after the last mark, so only this sync's messages count.
        MessageQueue.getInstance().clearMessages();
        // A larger count after the sync shows that event 113 is still logged when no warning is
        // shown.
        int n = events.getAllOfType(113).size();
        account(R.id.account_sync);
        settle();
        assertTrue(events.getAllOfType(113).size() > n);
        String log = MessageQueue.getDebugLog();
        assertFalse(log.substring(log.lastIndexOf(":clear")).contains("add: The clock of your device"));
    }
}
