package host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import eu.obdalia.lib.signin.SignInUsingCredentialManager;
import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.ui.start.StartDialog;

/**
 * The start command, used by the host; not part of the app and not one of the tests (surefire's
 * default includes skip it): mvn -q test -Dtest=Start -DredirectTestOutput=false
 * -Dsurefire.failIfNoSpecifiedTests=false. Sets up the host, launches MainActivity, prints the
 * texts that show (activity and dialogs) and writes a screenshot to target/start.png. With
 * -Doffgrid.signIn=true it signs in from the start dialog, resumes the activity as a device does when
 * the sign-in sheet closes, and waits for a game round;
 * -Doffgrid.grantLocation=false leaves the location permission to the app's dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class Start {

    @Test
    public void start() throws Exception {
        Host.setUp(!"false".equals(System.getProperty("offgrid.grantLocation")));
        ActivityController<MainActivity> controller = Host.startMainActivity();
        MainActivity activity = controller.get();
        idle(20);

        if (Boolean.getBoolean("offgrid.signIn")) {
            DialogFragment startDialog = (DialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(StartDialog.class.getName());
            if (startDialog == null || startDialog.getDialog() == null) {
                System.out.println("No start dialog to sign in from");
            } else {
                startDialog.getDialog().findViewById(R.id.start_sign_in).performClick();
                for (int i = 0; i < 100 && !SignInUsingCredentialManager.isSignedIn(); i++)
                    idle(1);
                // The sign-in sheet closes: a device resumes the activity, which opens the round list.
                controller.pause().resume();
                for (int i = 0; i < 200 && !Db.getInstance().getGameRoundData().hasGameId(); i++)
                    idle(1);
                idle(20);
                String id = Db.getInstance().getGameRoundData().getGameId();
                System.out.println("Signed in: " + SignInUsingCredentialManager.isSignedIn() + ", game round: " + id
                        + ", saved on the server: " + (id != null && Host.getServer().savedGame(id) != null));
            }
        }

        List<DialogFragment> dialogs = new ArrayList<>();
        findDialogs(activity.getSupportFragmentManager(), dialogs);
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        MapRenderer map = MapRenderer.current();
        if (map != null) {
            CameraPosition c = map.getCamera();
            System.out.println("  (map: " + c.target.latitude + "," + c.target.longitude + " zoom " + c.zoom
                    + ", " + map.getMarkers().size() + " markers, " + map.getCircles().size() + " circles, "
                    + map.getPolylines().size() + " polylines)");
        }
        for (DialogFragment d : dialogs) {
            System.out.println("== " + d.getClass().getSimpleName());
            printTexts(d.getDialog().getWindow().getDecorView());
        }
        screenshot(activity, dialogs, "target/start.png");
    }

    /** Lets background threads (network, sign-in) work and the main looper's time pass, 100 ms a step. */
    static void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** Showing DialogFragments, also those of child fragment managers. */
    static void findDialogs(FragmentManager fm, List<DialogFragment> dialogs) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing())
                dialogs.add((DialogFragment) f);
            if (f.isAdded())
                findDialogs(f.getChildFragmentManager(), dialogs);
        }
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String name = "";
            if (view.getId() != View.NO_ID) {
                try {
                    name = "[" + view.getResources().getResourceEntryName(view.getId()) + "] ";
                } catch (RuntimeException ignored) {
                }
            }
            System.out.println("  " + name + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The activity's window with each dialog window centred over it, behind a dim. */
    static void screenshot(MainActivity activity, List<DialogFragment> dialogs, String file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (DialogFragment d : dialogs) {
            View window = d.getDialog().getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
