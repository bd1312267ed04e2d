/*
 * Runs the game's main screen: a bottom-navigation shell with a hidden action bar and a custom top
 * bar showing level progress, inventory weight, energy, account sync state and an auto-mode
 * countdown, each opening its own dialog. onCreate binds the views and subscribes to MainViewModel
 * LiveData so the top bar redraws whenever user, inventory or level data changes. A one-second
 * handler drives the countdown, and a one-minute handler, posted in onResume and removed in
 * onPause, asks the game round data to update and archive. onResume starts location updates, opens
 * the start, game-round, location-permission and intro overlays as needed, syncs with the server
 * when signed in and online, and runs a device integrity check whose result is posted together
 * with a cell-tower report. onPause schedules notifications, saves the view model, stops location
 * and may silently save the game to the server.
 */
package eu.obdalia.offgrid;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import eu.obdalia.lib.devicecheck.PlayIntegrity;
import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.lib.lang.ActivityWithLang;
import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.lib.signin.SignInUsingCredentialManager;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.GameRoundInfo;
import eu.obdalia.offgrid.ui.account.AccountDialog;
import eu.obdalia.offgrid.ui.automode.AutoModeDialog;
import eu.obdalia.offgrid.ui.debug.DebugDialog;
import eu.obdalia.offgrid.ui.end.EndDialog;
import eu.obdalia.offgrid.ui.gameround.GameRoundDialog;
import eu.obdalia.offgrid.ui.inventory.InventoryDialog;
import eu.obdalia.offgrid.ui.locationpermission.LocationPermissionDialog;
import eu.obdalia.offgrid.ui.start.StartDialog;
import eu.obdalia.offgrid.ui.supporter.SupporterDialog;
import eu.obdalia.offgrid.ui.sync.SyncDialog;
import eu.obdalia.offgrid.ui.target.TargetsDialog;
import eu.obdalia.offgrid.util.Network;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The locale hooks at the end of the class satisfy ActivityWithLang. Public methods such as
 * playSound, backToMapLocation, showSyncDialog and signIn let other code drive this screen.
 */
public class MainActivity extends ActivityWithLang {
    private static final String TAG = "MainActivity";

    Snackbar visibleSnackBar = null;
    private MainViewModel mainViewModel;
    private NavController navController;

    private TextView inventoryText;
    private ProgressBar levelUpProgress;
    private TextView automaticTimeLeft;

    private AppCompatImageView accountMenuImage;
    private AppCompatImageView automodeMenuImage;

    private View initBackground;
    private View initImage;
    private TextView initText;
    private TextView initOkButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be chosen before super.onCreate and setContentView so that the inflated
        // views pick up the dark style. The default is the light theme.
        if (Preferences.getBooleanUserPreference(getApplicationContext(), Constants.PREF_UI,
                Constants.DARK_SCREEN, false))
            setTheme(R.style.AppThemeDark);
        super.onCreate(savedInstanceState);

        // Hands this activity to the MessageQueue singleton. MessageQueue.addMessage is used later
        // from the device-check callback in onResume.
        MessageQueue.getInstance().setActivity(this);
        SignInUsingCredentialManager.onCreate(this,
                "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");

        setContentView(R.layout.activity_main);

        // Apply system bar insets as padding, except at the bottom.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // On Android 15 and newer the window is drawn edge to edge, so the left, top and right
            // system-bar insets become padding on the root view. Returning the insets unconsumed
            // lets child views still see them.
            View mainContent = findViewById(android.R.id.content).getRootView();
            ViewCompat.setOnApplyWindowInsetsListener(mainContent, new OnApplyWindowInsetsListener() {
                @NonNull
                @Override
                public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat insets) {
                    view.setPadding(insets.getInsets(WindowInsetsCompat.Type.systemBars()).left,
                            insets.getInsets(WindowInsetsCompat.Type.systemBars()).top,
                            insets.getInsets(WindowInsetsCompat.Type.systemBars()).right, 0);
                    return insets;
                }
            });
        }

        // The provider is scoped to this activity, so the same MainViewModel instance survives
        // recreation, for example after the orientation change requested below.
        mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);

        // Do the setup needed for location handling
        OGLocationSingleton.getInstance().setupLocationHandling(getApplicationContext());

        // Set and lock screen orientation
        int requestedScreenOrientation = Preferences.getIntUserPreference(this,
                Constants.PREF_UI, Constants.SCREEN_ORIENTATION, Constants.ROTATION_VALUES[0]);
        // setRequestedOrientation is called only when the stored value differs from the current
        // one, because changing it can recreate the activity. The stored value defaults to the
        // first entry of Constants.ROTATION_VALUES.
        if (getRequestedOrientation()!=requestedScreenOrientation)
            try {
                setRequestedOrientation(requestedScreenOrientation);
            } catch (Exception e) {
                // Ignore if the orientation cannot be set
            }

        setKeepScreenOnOrNot();

        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_list,
                R.id.navigation_map,
                R.id.navigation_events)
                .build();
        if (navView!=null)
        	navView.setItemIconTintList(null); // Using own colors for the buttons
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // The action bar is still wired to the NavController so that top-level destinations are
        // known, and is then hidden right away. The custom top bar takes its place.
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);

        // Hide action bar
        getSupportActionBar().hide();

        TextView levelText = findViewById(R.id.main_top_bar_level_text);
        // The label comes from the application's localized string lookup rather than the layout,
        // so it follows the locale chosen inside the app.
        levelText.setText(OffGridApplication.getInstance().getLocalizedString(R.string.generalLevel));
        // Declared final because the level-progress observer below captures it.
        final TextView levelLevel = findViewById(R.id.main_top_bar_level_level);
        inventoryText = findViewById(R.id.main_top_bar_inventory_text1);

        levelUpProgress = findViewById(R.id.main_top_bar_level_progress);

        initBackground = findViewById(R.id.main_init_background);
        initImage = findViewById(R.id.main_init_image);
        initText = findViewById(R.id.main_init_text);
        initOkButton = findViewById(R.id.main_init_ok);

        automaticTimeLeft = findViewById(R.id.main_top_bar_automatic_timeleft);
        findViewById(R.id.main_top_bar_debug).setOnClickListener(this::showDebugDialog);

        View levelLayout = findViewById(R.id.main_top_bar_level);
        // Show target dialog when clicking on level
        levelLayout.setOnClickListener((view) -> {
            TargetsDialog.newInstance().show(getSupportFragmentManager(), TargetsDialog.class.getName());
        });

        accountMenuImage = findViewById(R.id.main_top_bar_account_image);
        findViewById(R.id.main_top_bar_account).setOnClickListener((view) -> {
            AccountDialog.newInstance().show(getSupportFragmentManager(), AccountDialog.class.getName());
        });
        findViewById(R.id.main_top_bar_supporter).setOnClickListener((view) -> {
            SupporterDialog.newInstance().show(getSupportFragmentManager(), SupporterDialog.class.getName());
        });

        automodeMenuImage = findViewById(R.id.main_top_bar_automatic_image);
        findViewById(R.id.main_top_bar_automatic).setOnClickListener((view) -> {
            AutoModeDialog.newInstance().show(getSupportFragmentManager(), AutoModeDialog.class.getName());
        });

        findViewById(R.id.main_top_bar_inventory).setOnClickListener((v) -> {
            InventoryDialog.newInstance().show(getSupportFragmentManager(), InventoryDialog.class.getName());
        });

        // Assign observers - update MainActivity UI depending on changes
        mainViewModel.getServerDirty().observe(this, (dirty) -> {
            // The account icon reflects whether local game state has not yet been saved to the
            // server. See updateAccountImage for the three states.
            updateAccountImage(dirty);
        });
        // Progress is a fraction that is scaled onto a bar maximum of 10000, and null counts as 0.
        // For example, 0.4567 becomes 4567 and the bar is about 46% full. The level number is read
        // from the view model on the same change rather than observed separately.
        mainViewModel.getDisplayLevelUpProgress().observe(this, new Observer<Float>() {
            @Override
            public void onChanged(Float progress) {
                int level =  mainViewModel.getUserLevel();
                levelLevel.setText(Integer.toString(level));
                levelUpProgress.setMax(10000);
                if (progress == null)
                    progress = 0.0f;
                levelUpProgress.setProgress((int)(progress * 10000));

                Db db = Db.getInstance();
                // Save the game to server once the final target is finished
                if (db.getGameRoundData().targetDb.hasFinishedFinal()) {
                    GameRoundInfo gameRoundInfo = db.getGameRoundInfo(db.getGameRoundData().getGameId());
                    // Show end-notice if we are not showing it...
                    if (gameRoundInfo==null || !gameRoundInfo.isFinished()) {
                        Db.getInstance().saveGameToServer(MainActivity.this, true, false);
                        // The tag lookup keeps repeated progress updates from stacking several
                        // EndDialogs on top of each other.
                        if (getSupportFragmentManager().findFragmentByTag(EndDialog.class.getName())==null) {
                            EndDialog.newInstance().show(getSupportFragmentManager(), EndDialog.class.getName());
                        }
                    }
                }
            }
        });
        // User and inventory updates both lead to the same redraw of the weight and energy text.
        mainViewModel.getUserUpdated().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long timestamp) {
                updateInventoryAndEnergy();
            }
        });

        // Update time-left each second
        Handler handler = tickHandler = new Handler();
        // This ticker reposts itself every 1000 ms until onDestroy removes it. Visibility is
        // compared first, so the automode image changes only when the countdown appears or
        // disappears, not on every tick.
        handler.postDelayed(new Runnable(){
            public void run(){
                if (automaticTimeLeft !=null) {
                    // AUTO_MODE_UNTIL holds an epoch-millisecond deadline. The default of 0 is
                    // always in the past, so auto mode counts as off.
                    long autoModeTime = Preferences.getLongUserPreference(OffGridApplication.getInstance(),
                            Constants.PREF_UI, Constants.AUTO_MODE_UNTIL, 0);
                    if (autoModeTime > System.currentTimeMillis()) {
                        // Integer division truncates. With 125,400 ms left, time is 125 s, mins is
                        // 2 and secs is 5, which shows as "2:05". With 999 ms left, the display
                        // reads "0:00".
                        int time = (int) ((autoModeTime-System.currentTimeMillis()) / 1000);
                        int mins = time / 60;
                        int secs = time % 60;
                        automaticTimeLeft.setText(mins + ":" + (secs < 10 ? "0" : "") + secs);
                        if (automaticTimeLeft.getVisibility() != View.VISIBLE) {
                            automaticTimeLeft.setVisibility(View.VISIBLE);
                            updateAutomodeImage(true);
                        }
                    } else if (automaticTimeLeft.getVisibility() != View.GONE) {
                        automaticTimeLeft.setVisibility(View.GONE);
                        updateAutomodeImage(false);
                    }
                }
                // The runnable reposts itself on every path, including when the view is null, so
                // the ticker keeps running until onDestroy clears tickHandler.
                handler.postDelayed(this, 1000);
            }
        }, 1000);

        mainViewModel.getInventoryUpdated().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long timestamp) {
                updateInventoryAndEnergy();
            }
        });

        // A maxStreams of 1 means only one sound plays at a time. All plays use priority 1, so a
        // new sound stops the older stream.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // SoundPool.load is asynchronous. A play call made before loading finishes produces no
        // sound. Each returned sample id is stored at its S_ constant index.
        soundIds[S_IMPROVE] = soundPool.load(getApplicationContext(), R.raw.myimprove, 1);
        soundIds[S_TRANSFER1] = soundPool.load(getApplicationContext(), R.raw.mytransfer, 1);
        soundIds[S_CHARGE1] = soundPool.load(getApplicationContext(), R.raw.mycharge1, 1);
    }

    private void showDebugDialog(View view) {
        DebugDialog.newInstance().show(getSupportFragmentManager(), DebugDialog.class.getName());
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON according to the KEEP_SCREEN_ON preference, which
     * defaults to off. Because the flag is cleared as well as set, calling this again after the
     * preference changes takes effect without recreating the activity.
     */
    public void setKeepScreenOnOrNot() {
        if (Preferences.getBooleanUserPreference(getApplicationContext(), Constants.PREF_UI,
                Constants.KEEP_SCREEN_ON, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * There are three states. A clean server state shows menu_account. A dirty state shows
     * menu_account_yf, or menu_account_rf when getServerDirtyLongTime reports it has been dirty
     * for a long time.
     */
    void updateAccountImage(boolean serverDirty) {
        int drawableId;
        if (serverDirty) {
            if (mainViewModel.getServerDirtyLongTime()) {
                drawableId = R.drawable.menu_account_rf;
            } else {
                drawableId = R.drawable.menu_account_yf;
            }
        } else {
            drawableId = R.drawable.menu_account;
        }
        if (accountMenuImage!=null)
            this.accountMenuImage.setImageResource(drawableId);
    }

    /**
     * Switches between the on and off auto-mode icons. The ticker calls this only when the
     * countdown's visibility flips.
     */
    void updateAutomodeImage(boolean activated) {
        if (automodeMenuImage==null)
            return;
        automodeMenuImage.setImageResource(
                activated? R.drawable.menu_automode_on : R.drawable.menu_automode);
    }

    @Override
    protected void onPause() {
        Log.d("MainAct", "onPause");
        super.onPause();

        // Removing the minute updater here pairs with the postDelayed at the end of onResume.
        // Without it, each resume would start another self-reposting chain.
        updateHandler.removeCallbacks(updateRunnable);

        // Calculate upcoming notifications and save
        if (mainViewModel!=null) {
            // Upcoming notifications are calculated when the screen is left and cancelled again in
            // onResume, so they only take effect while the app is not in front.
            mainViewModel.calcUpcomingNotifications();
            mainViewModel.save();
        }

        // Location updates run only between onResume and onPause.
        OGLocationSingleton.getInstance().stopLocationUpdates();

        // If game round is set and server state is dirty, then save game if it is a long time since last save
        Db db = Db.getInstance();
        // Only a round with a game id and unsaved server changes is saved. The save method itself
        // decides whether enough time has passed.
        if (db.getGameRoundData().hasGameId() && db.getGameRoundData().isServerDirty()) {
            // Save without any dialogs
            db.saveGameToServerSilentIfLongTimeAgo(false);
        }
    }

    @Override
    protected void onResume() {
        Log.d("MainAct", "onResume");
        super.onResume();

        // Cancel upcoming notifications, if any
        mainViewModel.cancelUpcomingNotifications();

        // The permission check comes before starting updates. With neither fine nor coarse
        // location granted, the explanation dialog is shown.
        checkLocationPermission();
        OGLocationSingleton.getInstance().startLocationUpdates();

        mainViewModel.updateIfNeeded();

        OffGridApplication.getInstance().getBilling().onResume();

        FragmentManager fm = getSupportFragmentManager();
        // Dialogs are looked up by tag before showing, because onResume runs on every return to
        // the screen and would otherwise stack duplicates. StartDialog covers the signed-out case.
        if (SignInUsingCredentialManager.isNotSignedInNorPending()) {
            Log.d("OGMAIN", "Not signed in nor pending");
            if (fm.findFragmentByTag(StartDialog.class.getName())==null) {
                // Start dialog handles not being signed in.
                StartDialog.newInstance().show(getSupportFragmentManager(), StartDialog.class.getName());
            }
        }

        // GameRoundDialog is only offered once the user is signed in. An existing round instead
        // triggers a level-up check and, when signed in and online, a server sync plus the daily
        // FCM token check.
        if (!mainViewModel.hasGameRoundData()) {
            // If we don't have game round, popup the game round dialog, but only if we have signed in!
            if (SignInUsingCredentialManager.isSignedIn() && fm.findFragmentByTag(GameRoundDialog.class.getName())==null) {
                GameRoundDialog.newInstance().show(getSupportFragmentManager(), GameRoundDialog.class.getName());
            }
        } else {
            mainViewModel.checkLevelUp();

            // If signed in and network is available, sync with server
            if (SignInUsingCredentialManager.isSignedIn() && hasNetwork()) {
                Db.getInstance().syncServerRequest(this);
                // With force set to false, the token is sent at most once per 24 hours. See
                // sendFcmIdIfNeeded.
                sendFcmIdIfNeeded(false);
            }
        }

        // Shows the intro overlay unless it is already visible or both intro steps have been
        // acknowledged.
        showInitialArrows();

        // No matter if we are signed in or have game round, check the device if needed
        PlayIntegrity.checkDeviceIfNeeded(getApplicationContext(), Constants.PREF_DEVICE, Constants.DEVICE_CHECK, Constants.DEVICE_KEY,
                false, new PlayIntegrity.Listener() {
                    // On success, the integrity data is sent together with its token creation
                    // time.
                    @Override
                    public void onPlayIntegritySuccess(String data, long tokenCreatedTime) {
                        sendDeviceCheckInfo(true, data, tokenCreatedTime);
                    }
                    @Override
                    public void onPlayIntegrityError(Exception e) {
                        // On error, the full stack trace text is sent in place of the data, with a
                        // token time of 0.
                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        sendDeviceCheckInfo(false, sw.toString(), 0);
                    }
                }, () -> {
            // This last callback queues a localized network-communicating message.
            MessageQueue.addMessage(new Message(OffGridApplication.getInstance().getLocalizedString(R.string.networkCommunicating)));
        });

        // Posts the first minute tick. onPause removes it again.
        updateHandler.postDelayed(updateRunnable, 60000);
    }

    /**
     * The launcher is registered as a field initializer because the Activity Result API requires
     * registration before the activity reaches STARTED. The result map may lack a permission key,
     * so a missing entry counts as denied.
     */
    public ActivityResultLauncher<String[]> locationPermissionRequest =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                Boolean fineLocationGranted = result.get(Manifest.permission.ACCESS_FINE_LOCATION);
                if (fineLocationGranted == null)
                    fineLocationGranted = false;
                Boolean coarseLocationGranted = result.get(Manifest.permission.ACCESS_COARSE_LOCATION);
                if (coarseLocationGranted == null)
                    coarseLocationGranted = false;

                // Either fine or coarse access is enough to start location updates. Only when both
                // are denied does an indefinite snackbar appear, with an action that leads to the
                // app settings.
                if (fineLocationGranted) {
                    // Precise location access granted.
                    OGLocationSingleton.getInstance().startLocationUpdates();
                } else if (coarseLocationGranted) {
                    // Only approximate location access granted.
                    OGLocationSingleton.getInstance().startLocationUpdates();
                } else {
                    Snackbar.make(this.findViewById(R.id.nav_host_fragment),
                                    "Positioning permission was denied", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Open settings", (view) -> {
                                // Opens the system app-details screen for package
                                // eu.obdalia.offgrid, where permissions can be changed.
                                // FLAG_ACTIVITY_NEW_TASK starts Settings in its own task.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", "eu.obdalia.offgrid", null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            })
                            .show();
                }
            });

    /**
     * The dialog appears only when both fine and coarse location are denied, since either one is
     * enough to receive positions. The tag check prevents showing it twice.
     */
    public void checkLocationPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!= android.content.pm.PackageManager.PERMISSION_GRANTED) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.findFragmentByTag(LocationPermissionDialog.class.getName())==null) {
                LocationPermissionDialog.newInstance().show(fm, LocationPermissionDialog.class.getName());
            }
        }
    }

    /**
     * Returns false when there is no active network, for example in airplane mode, and when the
     * active network is not connected.
     */
    boolean hasNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Show intro arrows: first pointing at the target box, then at the my-location button
    public void showInitialArrows() {
        // INTRO_MY_LOCATION is set only by the second step's OK button, so once it is true the
        // intro never shows again. The visibility check stops a second call from resetting an
        // overlay that is already on screen.
        if (initBackground.getVisibility() == View.VISIBLE || Preferences.getBooleanUserPreference(
                getApplicationContext(), Constants.PREF_INTRO, Constants.INTRO_MY_LOCATION, false))
            return;

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) initImage.getLayoutParams();

        // The arrow's width is a fraction of its constraint: half in portrait and a quarter in
        // landscape, so it keeps a similar size when rotated.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
            lp.matchConstraintPercentWidth = 0.5f;
        else
            // Landscape
            lp.matchConstraintPercentWidth = 0.25f;

        OffGridApplication app = OffGridApplication.getInstance();
        // Step two runs once INTRO_TARGET is true. The arrow is anchored top-right with dp-to-px
        // margins of 70 and 15, rotated 90°, and given the my-location text. Its OK button records
        // INTRO_MY_LOCATION and closes the overlay.
        if (Preferences.getBooleanUserPreference(getApplicationContext(), Constants.PREF_INTRO, Constants.INTRO_TARGET, false)) {
            lp.topMargin = ImageUtil.dpToPx(70);
            lp.rightMargin = ImageUtil.dpToPx(15);
            lp.leftToLeft = ConstraintLayout.LayoutParams.UNSET;
            lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            initImage.setRotation(90f);
            initImage.setLayoutParams(lp);
            initImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bounce_down_left));
            initText.setText(app.getLocalizedString(R.string.initTextMyLocation));
            initOkButton.setOnClickListener((view) -> {
                Preferences.setBooleanUserPreference(getApplicationContext(), Constants.PREF_INTRO, Constants.INTRO_MY_LOCATION, true);
                initBackground.setVisibility(View.GONE);
            });
        } else {
            // Step one anchors the arrow to the parent's left edge with zero margins and no
            // rotation. Its OK button records INTRO_TARGET, hides the background, and then calls
            // showInitialArrows again to show step two. The background must be hidden first, or
            // the visibility guard would return early.
            lp.topMargin = 0;
            lp.rightMargin = 0;
            lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.rightToRight = ConstraintLayout.LayoutParams.UNSET;
            initText.setText(app.getLocalizedString(R.string.initTextTarget));
            initImage.setRotation(0f);
            initImage.setLayoutParams(lp);
            initImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bounce_down_right));
            initOkButton.setOnClickListener((view) -> {
                Preferences.setBooleanUserPreference(getApplicationContext(), Constants.PREF_INTRO, Constants.INTRO_TARGET, true);
                initBackground.setVisibility(View.GONE);
                showInitialArrows();
            });
        }
        // The empty listener consumes taps on the dimmed background, so the views underneath
        // cannot be used until OK is pressed.
        initBackground.setOnClickListener((view) -> {
            // Eat
        });
        initBackground.setVisibility(View.VISIBLE);
    }

    public void onShowTargetDialog() {
        // Hides the arrow and text and stops the bounce animation. The background visibility is
        // left unchanged.
        if (initText.getVisibility() == View.VISIBLE) {
            initImage.clearAnimation();
            initText.setVisibility(View.GONE);
            initImage.setVisibility(View.GONE);
        }
    }

    public void signIn() {
        SignInUsingCredentialManager.showSignInDialog(this);
    }

    public void showSyncDialog() {
        // A finishing or destroyed activity cannot host a new dialog fragment, so the call does
        // nothing in that state. The tag lookup prevents a second SyncDialog.
        if (isFinishing() || isDestroyed())
            return; // Cannot show
        FragmentManager fm = getSupportFragmentManager();
        // Avoid re-showing the dialog
        if (fm.findFragmentByTag(SyncDialog.class.getName()) == null)
            SyncDialog.newInstance().show(fm, SyncDialog.class.getName());
    }

    /**
     * Builds a text report of the cell towers the phone sees. It starts with "CELLS:" and the
     * count, followed by one identity string per line; for example, two LTE cells give "CELLS:2"
     * plus two lines, and an empty list gives "CELLS:0". When getAllCellInfo returns null, it
     * falls back to the legacy cell location, prefixed with "OLD" and the SDK level. Failures are
     * thrown so that sendDeviceCheckInfo can report them as stack-trace text.
     */
    private String checkCellInfo() throws Exception {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null)
            throw new Exception("tm is null");

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // App has no location permission, so the get-cell-location does not work
            throw new Exception("location is disabled");
        }

        StringBuilder sb = new StringBuilder();
        List<CellInfo> list = tm.getAllCellInfo();
        if (list == null) {
            CellLocation loc = tm.getCellLocation();
            sb.append("OLD ").append(Build.VERSION.SDK_INT).append(":").append(loc.toString());
        } else {
            sb.append("CELLS:").append(list.size());
            for (CellInfo cell : list) {
                sb.append("\n").append(getCellIdentityString(cell));
            }
        }
        return sb.toString();
    }

    /**
     * For CDMA, WCDMA, GSM and LTE cells, only the identity part is reported. Any other CellInfo
     * type falls back to its full toString.
     */
    private String getCellIdentityString(CellInfo cell) {
        if (cell instanceof CellInfoCdma) {
            return ((CellInfoCdma) cell).getCellIdentity().toString();
        } else if (cell instanceof CellInfoWcdma) {
            return ((CellInfoWcdma) cell).getCellIdentity().toString();
        } else if (cell instanceof CellInfoGsm) {
            return ((CellInfoGsm) cell).getCellIdentity().toString();
        } else if (cell instanceof CellInfoLte) {
            return ((CellInfoLte) cell).getCellIdentity().toString();
        } else {
            return cell.toString();
        }
    }

    /**
     * Here checkError is 1 when the cell report succeeded and 0 when it failed. The request
     * carries data.device holding "check" and "checktime" or "checkError", plus "cell" or
     * "cellError". For example, a successful integrity check without location permission sends
     * check, checktime and a cellError stack trace.
     */
    void sendDeviceCheckInfo(boolean success, String data, long tokenCreatedTime) {
        String check;
        int checkError;
        try {
            check = checkCellInfo();
            checkError = 1;
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            check = sw.toString();
            checkError = 0;
        }

        try {
            Network network = Network.getInstance();
            JSONObject request = network.getBaseRequest();

            JSONObject payload = new JSONObject();
            JSONObject device = new JSONObject();
            if (success) {
                device.put("check", data);
                device.put("checktime", tokenCreatedTime);
            } else {
                // data = stack trace
                device.put("checkError", data);
            }

            if (checkError == 1) {
                // check contains success cell-info
                device.put("cell", check);
            } else {
                // check contains stacktrace
                device.put("cellError", check);
            }
            payload.put("device", device);
            request.put("data", payload);
            // The response is only logged, and a JSONException while building the payload is only
            // logged as well, so a failed report is not retried from here.
            network.performNetworkRequest(request, "a_device_integrity.php", 0, (response) -> {
                Log.d("CHECK", "Saved on server");
            }, this);
        } catch (JSONException e) {
            Log.d("CHECK", "Failed to send:", e);
        }
    }

    /**
     * backToMapLocation sets the target location and resetGotoLocation clears it to null. LiveData
     * redelivers its last value to new observers, so clearing it stops an old location from being
     * applied again. setValue must be called on the main thread.
     */
    MutableLiveData<LatLng> gotoLocation = new MutableLiveData<>();
    public LiveData<LatLng> getGotoLocation() {
        return gotoLocation;
    }

    public void resetGotoLocation() {
        gotoLocation.setValue(null);
    }

    /**
     * When the current destination is not the map, one back-stack entry is popped before the
     * location is published.
     */
    public void backToMapLocation(LatLng latLng) {
        if (navController==null)
            return;
        // Go back to the map unless already there
        if (navController.getCurrentDestination().getId() != R.id.navigation_map) {
            navController.popBackStack(); // Back to map-fragment
        }
        gotoLocation.setValue(latLng);
    }

    /**
     * These constants are indexes into soundIds and are passed to playSound. Only the three loaded
     * in onCreate hold sample ids.
     */
    public static final int S_CHARGE1 = 7;
    public static final int S_TRANSFER1 = 6;
    public static final int S_IMPROVE = 5;
    SoundPool soundPool;
    // Sounds are stored at indexes 5-7
    int soundIds[] = new int[10];
    /**
     * Plays at full volume on both channels, with priority 1, no loop and normal rate. It plays
     * only when the SOUND_DEFAULT preference is on, which is the default.
     */
    public void playSound(int id) {
        if (Preferences.getBooleanUserPreference(getApplicationContext(), Constants.PREF_UI,
                Constants.SOUND_DEFAULT, true))
            soundPool.play(soundIds[id], 1f, 1f, 1, 0, 1f);
    }

    /**
     * Builds two lines: the inventory weight truncated to an int plus the localized kg unit, then
     * the energy truncated to an int, followed by a battery icon. For example, a weight of 12.8
     * and energy of 45.6 show "12" with the unit, then "45" with the icon.
     */
    private void updateInventoryAndEnergy() {
        if (inventoryText == null)
            return;
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(Integer.toString((int) mainViewModel.getInventoryWeight())).append(" ").
                append(OffGridApplication.getInstance().getLocalizedString(R.string.materialAmountUnitKg));
        text.append("\n");
        text.append(Integer.toString((int)mainViewModel.getUserEnergy()));
        ImageUtil.addImage(this, text, R.drawable.ic_battery_charging_full_black_24dp, 16);
        inventoryText.setText(text);
    }

    /**
     * Holds the one-second ticker's Handler so that onDestroy can remove it. Passing null to
     * removeCallbacksAndMessages clears every pending post, which stops the self-reposting
     * runnable from outliving the activity.
     */
    private Handler tickHandler;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tickHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The no-argument Handler binds to the looper of the thread constructing the activity. The
     * runnable reschedules itself every 60000 ms while posted.
     */
    private Handler updateHandler = new Handler();
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Update every minute
            Db.getInstance().getGameRoundData().updateIfNeeded();
            Db.getInstance().getGameRoundData().archiveIfNeeded();
            updateHandler.postDelayed(updateRunnable, 60000);
        }
    };

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwards the system's low-memory signal to Db.
        Db.getInstance().onLowMemory();
    }

    void sendFcmIdIfNeeded(boolean force) {
        final SharedPreferences preferences = getSharedPreferences(Constants.PREF_DEVICE, Context.MODE_PRIVATE);
        long fcmSent = preferences.getLong(Constants.DEVICE_FCM_SENT, 0);
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int before being added to the
        // long. A token sent at time T is therefore not resent until T plus 24 hours unless force
        // is true.
        if (force || System.currentTimeMillis()>fcmSent + 24 * 60 * 60 * 1000) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    // A failed token fetch is recorded in Crashlytics and leaves the timestamp
                    // unchanged, so the next resume tries again.
                    if (!task.isSuccessful()) {
                        FirebaseCrashlytics.getInstance().recordException(task.getException());
                        return; // Unsuccessful
                    }
                    String token = task.getResult();
                    if (token!=null) {
                        Db.getInstance().sendFcmIdToServer(token);
                        // The send time is stored only after a non-null token has been handed to
                        // Db, so a null token also leads to a retry.
                        preferences.edit().putLong(Constants.DEVICE_FCM_SENT,
                                System.currentTimeMillis()).apply();
                    }
                }
            });
        }
    }

    /**
     * These three overrides tell ActivityWithLang which preference file and key hold the language
     * setting, and which locales from Constants.LOCALES are offered.
     */
    @Override
    protected String getLocaleSettingsPrefName() {
        return Constants.PREF_UI;
    }

    @Override
    protected String getLocaleSettingsPrefKey() {
        return Constants.LANGUAGE;
    }

    @Override
    public Locale[] getAvailableLocales() {
        return Constants.LOCALES;
    }
}
