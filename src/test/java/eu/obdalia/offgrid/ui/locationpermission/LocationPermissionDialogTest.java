/*
 * Runs the location permission dialog end to end under Robolectric. A device without location
 * permission starts the main activity, and the dialog's enable button asks for fine and coarse
 * location together. Each test then feeds the system's answer back through
 * onRequestPermissionsResult. If only coarse location is granted, location updates must start and
 * the location singleton must report the starting position. If both are denied, a snackbar must
 * offer the app's details screen in system settings and no position may arrive. The helper stores
 * the activity in Play.act, and the tests read it from there.
 */
package eu.obdalia.offgrid.ui.locationpermission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import eu.obdalia.offgrid.OGLocationSingleton;
import eu.obdalia.offgrid.Play;
import eu.obdalia.offgrid.R;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class LocationPermissionDialogTest {
    private static final String[] BOTH = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** Starts without location permission and asks from the dialog that shows; the request made. */
    private static ShadowActivity.PermissionsRequest ask() {
        Host.setUp(false);
        // Play.act is static, so the test methods that call this helper reach the same activity
        // through it.
        Play.act = Host.startMainActivity().get();
        Play.click(Play.dialog(LocationPermissionDialog.class), R.id.locationperm_enable);
        // Asking closes the dialog, so this lookup finds no dialog of that class.
        assertNull(Play.dialog(LocationPermissionDialog.class));
        ShadowActivity.PermissionsRequest request = shadowOf(Play.act).getLastRequestedPermission();
        // assertArrayEquals compares position by position, so fine location must come first. The
        // results arrays in both tests follow this order.
        assertArrayEquals(BOTH, request.requestedPermissions);
        return request;
    }

    @Test
    public void grantStartsLocationUpdates() {
        ShadowActivity.PermissionsRequest request = ask();
        assertNull(OGLocationSingleton.getInstance().getUserLatLng());
        // Approximate location is enough.
        shadowOf(Play.act.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Play.act.onRequestPermissionsResult(request.requestCode, BOTH,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // The location update is delivered through the main looper, so it must run before the
        // position is read.
        Play.idle();
        // These are the same coordinates MapFragmentTest uses as the player's starting point.
        assertEquals(new LatLng(59.3293, 18.0686), OGLocationSingleton.getInstance().getUserLatLng());
    }

    @Test
    public void denialOffersTheSettings() {
        ShadowActivity.PermissionsRequest request = ask();
        // Both permissions are denied here and nothing is granted on the shadow application.
        Play.act.onRequestPermissionsResult(request.requestCode, BOTH,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Play.idle();
        View root = Play.act.findViewById(R.id.nav_host_fragment).getRootView();
        TextView action = root.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Open settings", action.getText().toString());
        assertEquals("Positioning permission was denied", ((TextView) root.findViewById(
                com.google.android.material.R.id.snackbar_text)).getText().toString());
        action.performClick();
        // The snackbar action starts the settings activity directly, so it is the next started
        // intent.
        Intent settings = shadowOf(Play.act).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The intent points the details screen at this app through a package URI.
        assertEquals("package:eu.obdalia.offgrid", settings.getDataString());
        // After a denial no location update arrives.
        assertNull(OGLocationSingleton.getInstance().getUserLatLng());
    }
}
