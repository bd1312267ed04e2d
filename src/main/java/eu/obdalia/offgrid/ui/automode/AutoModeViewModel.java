/*
 * Holds auto mode state for the dialog: the end time in epoch milliseconds, kept both in the
 * AUTO_MODE_UNTIL UI preference and in LiveData, with 0 meaning off. Starting writes both and
 * sends a start intent to OGLocationService; cancelling writes 0 and sends a stop intent. It also
 * tells the dialog which option groups it may show.
 */
package eu.obdalia.offgrid.ui.automode;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.OGLocationService;
import eu.obdalia.offgrid.OGLocationSingleton;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.GameRoundData;

public class AutoModeViewModel extends AndroidViewModel {

    Db db;
    GameRoundData gameRoundData;
    MutableLiveData<Long> autoModeUntil;

    public AutoModeViewModel(Application application) {
        super(application);

        // The value is seeded from the stored preference, so a dialog opened later sees an auto
        // mode that is still running.
        autoModeUntil = new MutableLiveData<>();
        autoModeUntil.setValue(Preferences.getLongUserPreference(application, Constants.PREF_UI, Constants.AUTO_MODE_UNTIL, 0L));

        db = Db.getInstance();
        gameRoundData = db.getGameRoundData();
    }

    LiveData<Long> getAutoModeUntil() {
        return autoModeUntil;
    }

    void setAutoMode(int minutes) {
        // Without location permission, the call only queues a message and returns, leaving the
        // stored end time and the service untouched.
        if (!OGLocationSingleton.getInstance().hasLocationPermissions(getApplication())) {
            MessageQueue.addMessage(new Message(getApplication().getApplicationContext().getString(R.string.locationPermTitle)));
            return;
        }

        // The product is computed in int arithmetic: 120 minutes gives 7,200,000 ms, well within
        // range, but above about 35,791 minutes it would overflow before being added to the long.
        final long autoModeUntilTime = System.currentTimeMillis() + minutes * 60 * 1000;
        Preferences.setLongUserPreference(getApplication(), Constants.PREF_UI, Constants.AUTO_MODE_UNTIL, autoModeUntilTime);
        autoModeUntil.setValue(autoModeUntilTime);

        // Start or update service
        Intent intent = new Intent(getApplication(), OGLocationService.class);
        intent.setAction("start");
        getApplication().startService(intent);
    }

    void cancelAutoMode() {
        Preferences.setLongUserPreference(getApplication(), Constants.PREF_UI, Constants.AUTO_MODE_UNTIL, 0L);
        autoModeUntil.setValue((long) 0);

        // Stop service
        Intent intent = new Intent(getApplication(), OGLocationService.class);
        // Stopping also goes through startService; the intent action tells the service what to do.
        intent.setAction("stop");
        getApplication().startService(intent);
    }

    boolean handleGrids() {
        // Grid options apply once the target phase has reached the phase of facility type CABLE_FACTORY.
        return gameRoundData.targetDb.getPhase() >= FacilityType.getInstance(FacilityType.CABLE_FACTORY).getPhase();
    }

    boolean mayPlan() { return db.hasFinishedAGameRound() || OffGridApplication.getInstance().getBilling().hasBought("upgrade_plan"); }
}
