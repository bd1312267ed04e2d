/*
 * Holds whether the time-machine attempt succeeded, for TryEndDialog, in a fragment-scoped
 * AndroidViewModel so the flag outlives view recreation. It also fetches the current round data
 * from Db when constructed.
 */
package eu.obdalia.offgrid.ui.tryend;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.GameRoundData;

public class TryEndViewModel extends AndroidViewModel {

    boolean successful = false;
    GameRoundData gameRoundData;

    public TryEndViewModel(@NonNull Application application) {
        super(application);
        gameRoundData = Db.getInstance().getGameRoundData();
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
