/*
 * Holds no state of its own and forwards every game-round request to the Db singleton. The
 * selectable rounds come straight from Db's LiveData, and "has data" means the current round data
 * carries a game id.
 */
package eu.obdalia.offgrid.ui.gameround;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.GameRoundInfo;

import java.util.ArrayList;

public class GameRoundViewModel extends AndroidViewModel {

    private Db db = Db.getInstance();

    public GameRoundViewModel(Application application) {
        super(application);
    }

    void loadGameRounds(MainActivity mainActivity) {
        db.loadGameRoundsFromServer(mainActivity);
    }

    // Game rounds that can be selected to play.
    LiveData<ArrayList<GameRoundInfo>> getGameRounds() {
        return db.getGameRounds();
    }

    void loadGame(GameRoundInfo gri, MainActivity mainActivity) {
        db.loadGameFromServer(gri, mainActivity);
    }

    /**
     * If the current round has an id and server-side changes not yet saved, it is sent to the
     * server before the new round replaces it.
     */
    void startNew() {
        if( db.getGameRoundData().hasGameId() && db.getGameRoundData().isServerDirty() ) {
            // Save the current round to the server before starting a new one.
            db.saveGameToServer(null, false, true);
        }
        db.startNewGameRound();
    }

    /**
     * A round counts as present locally only when it has a game id.
     */
    boolean hasGameRoundData() {
        return db.getGameRoundData().hasGameId();
    }

    void removeGameRound(MainActivity mainActivity, String id) {
        db.removeGameRoundOnServer(mainActivity, id);
    }
}
