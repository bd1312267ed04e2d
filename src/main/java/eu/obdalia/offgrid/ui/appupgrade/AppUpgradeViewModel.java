/*
 * Lets the upgrade dialog write the current game round data, fetched once from the Db singleton at
 * construction, only when it is marked dirty.
 */
package eu.obdalia.offgrid.ui.appupgrade;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.GameRoundData;

public class AppUpgradeViewModel extends AndroidViewModel {

    private GameRoundData db;

    @SuppressWarnings("WeakerAccess")
    public AppUpgradeViewModel(Application application) {
        super(application);

        db = Db.getInstance().getGameRoundData();
    }

    void saveData()
    {
        db.saveIfDirty();
    }
}
