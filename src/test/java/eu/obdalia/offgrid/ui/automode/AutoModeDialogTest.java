/*
 * Tests AutoModeDialog from the top bar's automatic button. A duration choice stores an end time
 * in AUTO_MODE_UNTIL, asks for a service start with action "start", and makes the top bar count
 * down. Cancel stores 0 and asks for "stop". The dialog's options are saved on close and read
 * again on the next open. With approximate location only, nothing starts and a location message is
 * shown. The helpers read that preference and the started-service queue, and tick moves the main
 * looper on one second so posted countdown updates run.
 */
package eu.obdalia.offgrid.ui.automode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.Play;
import eu.obdalia.offgrid.R;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class AutoModeDialogTest {
    /**
     * Preferences and started services are both read from this same application object.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private AutoModeDialog open() {
        Play.act.findViewById(R.id.main_top_bar_automatic).performClick();
        return Play.dialog(AutoModeDialog.class);
    }

    private long until() {
        // 0 is the fallback, meaning no auto mode has been stored.
        return Preferences.getLongUserPreference(app, Constants.PREF_UI, Constants.AUTO_MODE_UNTIL, 0L);
    }

    /** The action of the next service start the app asked for. */
    private String started() {
        // Each call takes the next intent off the queue, so the check after cancel sees "stop" and
        // not the earlier "start".
        return shadowOf(app).getNextStartedService().getAction();
    }

    private void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void startShowsCountdownAndCancelStops() {
        Host.setUp(true);
        ActivityController<MainActivity> controller = Host.startMainActivity();
        Play.act = controller.get();
        AutoModeDialog d = open();
        // Read before the click: a click at time t must store between t + 1,800,000 ms and the
        // current time + 1,800,000 ms.
        long before = System.currentTimeMillis();
        Play.click(d, R.id.automode_30min);
        assertTrue(until() >= before + 30 * 60000 && until() <= System.currentTimeMillis() + 30 * 60000);
        assertEquals("start", started());
        assertEquals(View.VISIBLE, Play.view(d, R.id.automode_running).getVisibility());
        tick();
        TextView left = Play.act.findViewById(R.id.main_top_bar_automatic_timeleft);
        // One second has passed and the clock read may fall on either side of it, so anything from
        // 29:50 to 30:00 is accepted.
        assertTrue(left.getText().toString(), left.getText().toString().matches("29:5\\d|30:00"));
        ImageView image = Play.act.findViewById(R.id.main_top_bar_automatic_image);
        assertEquals(R.drawable.menu_automode_on, shadowOf(image.getDrawable()).getCreatedFromResId());

        Play.click(d, R.id.automode_cancel_automode);
        assertEquals(0, until());
        assertEquals("stop", started());
        assertEquals(View.GONE, Play.view(d, R.id.automode_cancel_automode).getVisibility());
        tick();
        assertEquals(View.GONE, left.getVisibility());
        // The icon goes back to the off drawable once cancel has run.
        assertEquals(R.drawable.menu_automode, shadowOf(image.getDrawable()).getCreatedFromResId());

        // The countdown ends with its activity.
        controller.pause().stop().destroy();
        // Written after the activity is destroyed; a countdown still running would show one minute
        // left, so GONE shows that it ended.
        Preferences.setLongUserPreference(app, Constants.PREF_UI, Constants.AUTO_MODE_UNTIL, System.currentTimeMillis() + 60000);
        tick();
        assertEquals(View.GONE, left.getVisibility());
    }

    @Test
    public void choicesAreStoredAndRestored() {
        Host.setUp(true);
        Play.act = Host.startMainActivity().get();
        AutoModeDialog d = open();
        // Defaults: every box on but dropping at disabled facilities and ground pickup; 30 s delay.
        CheckBox pick = Play.view(d, R.id.automode_pick_energy);
        assertTrue(pick.isChecked());
        assertFalse(((CheckBox) Play.view(d, R.id.automode_pickup_ground)).isChecked());
        Spinner delay = Play.view(d, R.id.automode_fac_delay_time);
        // Position 2 is the default entry.
        assertEquals(2, delay.getSelectedItemPosition());

        pick.performClick();
        // Position 4 is saved as 300 seconds in AUTO_MODE_FAC_IGNORE_TIME; the 30 passed below is
        // only the fallback.
        delay.setSelection(4);
        Play.click(d, R.id.automode_close);
        assertFalse(Preferences.getBooleanUserPreference(app, Constants.PREF_UI, Constants.AUTO_MODE_PICK_ENERGY, true));
        assertEquals(300, Preferences.getLongUserPreference(app, Constants.PREF_UI, Constants.AUTO_MODE_FAC_IGNORE_TIME, 30));
        d = open();
        assertFalse(((CheckBox) Play.view(d, R.id.automode_pick_energy)).isChecked());
        assertEquals(4, ((Spinner) Play.view(d, R.id.automode_fac_delay_time)).getSelectedItemPosition());
    }

    @Test
    public void withoutFineLocationTheDialogSaysSo() throws Exception {
        // Unlike the other tests this uses false, and then only coarse location is granted.
        Host.setUp(false);
        // Approximate location only.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Play.act = Host.startMainActivity().get();
        Play.click(open(), R.id.automode_15min);
        assertEquals(0, until());
        assertNull(shadowOf(app).getNextStartedService());
        // The dialog refuses the 15-minute start and posts the location permission message
        // instead.
        assertTrue(Play.messages().contains(new Message(app.getString(R.string.locationPermTitle))));
    }
}
