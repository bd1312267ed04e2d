package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;

import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.lang.reflect.Field;

import eu.obdalia.lib.signin.SignInUsingCredentialManager;
import eu.obdalia.offgrid.MainActivity;

/**
 * The host's part of a run, used by the tests and the start command; not part of the app: what a
 * device and its services provide before and while MainActivity starts. Starts the game server
 * stand-in, initialises Firebase from the app's resource values (what FirebaseInitProvider does
 * on a device) with the FCM token service stand-in among its components, grants the location
 * permissions if the user would, and puts the stand-in Google sign-in provider in place of the
 * framework's credential service.
 */
public class Host {
    private static GameServer server;

    /**
     * A fresh device for a run: a new game server, the start position, no location callbacks, the
     * account authorized; location permissions granted if grantLocation.
     */
    public static void setUp(boolean grantLocation) {
        Application app = RuntimeEnvironment.getApplication();
        // A new process: the app's singletons start empty (Robolectric keeps static state between
        // runs of one sandbox).
        reset(eu.obdalia.offgrid.data.Db.class, "INSTANCE", null);
        reset(eu.obdalia.offgrid.util.Network.class, "INSTANCE", null);
        reset(eu.obdalia.lib.message.MessageQueue.class, "self", null);
        reset(eu.obdalia.lib.location.GenericLocationSingleton.class, "INSTANCE", null);
        reset(eu.obdalia.offgrid.OGSoundSingleton.class, "INSTANCE", null);
        reset(SignInUsingCredentialManager.class, "signInState", pendingSignIn());
        reset(SignInUsingCredentialManager.class, "selectedAccount", new MutableLiveData<>());
        reset(SignInUsingCredentialManager.class, "dialogOpen", false);
        reset(SignInUsingCredentialManager.class, "googleIdOptionFirst", null);
        // androidx keeps the first run's Application in its view model factory, and Material's
        // snackbar manager the last run's snackbar, which a new one would push out.
        reset(androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class, "_instance", null);
        reset("com.google.android.material.snackbar.SnackbarManager", "snackbarManager");
        if (server != null)
            server.stop();
        server = GameServer.start();

        // Firebase's session service can't be bound here (Robolectric binds no library service), so
        // the host turns session reporting off as a device setting would.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("firebase_sessions_enabled", false);
        // The FCM token service stand-in joins the app's Firebase components.
        for (ServiceInfo s : shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).services) {
            if (s.name.endsWith("ComponentDiscoveryService"))
                s.metaData.putString("com.google.firebase.components:" + FcmToken.class.getName(),
                        "com.google.firebase.components.ComponentRegistrar");
        }
        // FirebaseApp outlives the application object between runs of one sandbox.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);

        if (grantLocation)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);

        // androidx.credentials finds a provider through a service's meta-data once the framework's
        // "credential" service is gone.
        ServiceInfo service = new ServiceInfo();
        service.name = GoogleSignIn.class.getName();
        service.packageName = app.getPackageName();
        service.applicationInfo = app.getApplicationInfo();
        service.metaData = new Bundle();
        service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignIn.class.getName());
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        removeCredentialService(app.getBaseContext());

        GoogleSignIn.reset();
        FusedLocation.reset();
        MapRenderer.reset();
    }

    public static GameServer getServer() {
        return server;
    }

    /** Builds MainActivity without the framework's credential service and sets it up (resumed, visible). */
    public static ActivityController<MainActivity> startMainActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        removeCredentialService(controller.get().getBaseContext());
        return controller.setup();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object pendingSignIn() {
        try {
            return Enum.valueOf((Class) Class.forName(SignInUsingCredentialManager.class.getName() + "$SignInState"), "PENDING");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A library's singleton that its package keeps to itself. */
    private static void reset(String cls, String field) {
        try {
            reset(Class.forName(cls), field, null);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reset(Class<?> cls, String field, Object value) {
        try {
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void removeCredentialService(Context baseContext) {
        ((ShadowContextImpl) Shadow.extract(baseContext)).removeSystemService("credential");
    }
}
