/*
 * Carries out the two sync choices against the database singleton cached at construction: replace
 * the local round with the server copy, or push the local round to the server.
 */
package eu.obdalia.offgrid.ui.sync;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.GameRoundInfo;

public class SyncViewModel extends AndroidViewModel {
    private Db db;

    public SyncViewModel(@NonNull Application application) {
        super(application);
        this.db = Db.getInstance();
    }

    void loadFromServer(MainActivity mainActivity) {
        // A fresh info object holding only the current game id tells the loader which server game
        // to fetch.
        GameRoundInfo serverPrimary = new GameRoundInfo(db.getGameRoundData().getGameId());
        db.loadGameFromServer(serverPrimary, mainActivity);
    }

    void writeToServer(MainActivity mainActivity) {
        db.saveGameToServer(mainActivity, true, false);
    }
}
