/*
 * Starts MainActivity through Host with no signed-in player, and checks that the navigation view
 * exists and that StartDialog is shown, found by its class name as the fragment tag.
 */
package eu.obdalia.offgrid;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.obdalia.offgrid.ui.start.StartDialog;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsStartDialogWhenNotSignedIn() {
        Host.setUp(true);
        MainActivity activity = Host.startMainActivity().get();
        // Idling lets the dialog transaction posted during start commit before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.nav_view));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(StartDialog.class.getName()));
    }
}
