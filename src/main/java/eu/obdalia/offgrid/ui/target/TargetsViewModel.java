/*
 * Keeps the list of targets the targets dialog should show, built from the round's open targets
 * plus, when the show-done flag is on, its done targets. It follows the open-targets LiveData with
 * a forever observer, so any change there, or a flag toggle, rebuilds the list. onCleared removes
 * that observer.
 */
package eu.obdalia.offgrid.ui.target;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.target.Target;

import java.util.ArrayList;

public class TargetsViewModel extends AndroidViewModel {
    private MutableLiveData<ArrayList<Target>> visibleTargets = new MutableLiveData<>();
    private boolean showDone;

    private Observer<ArrayList<Target>> openTargetsObserver = new Observer<ArrayList<Target>>() {
        @Override
        public void onChanged(ArrayList<Target> targets) {
            updateVisibleTargets();
        }
    };

    private GameRoundData gameRoundData;

    public TargetsViewModel(@NonNull Application application) {
        super(application);
        gameRoundData = Db.getInstance().getGameRoundData();
        updateVisibleTargets();
        // observeForever is not bound to any lifecycle, so without the removal in onCleared the
        // target database would keep referencing this view model.
        gameRoundData.targetDb.getOpenTargets().observeForever(openTargetsObserver);
    }

    @Override
    protected void onCleared() {
        gameRoundData.targetDb.getOpenTargets().removeObserver(openTargetsObserver);
        super.onCleared();
    }

    void updateVisibleTargets() {
        ArrayList<Target> targets = new ArrayList<>();

        ArrayList<Target> openTargets = gameRoundData.targetDb.getOpenTargets().getValue();
        // With no open-targets value yet nothing is emitted, and the previous visible list, or
        // none, stays in place.
        if (openTargets == null) {
            return;
        }

        // Done targets are added first, so with the flag on the dialog shows finished entries
        // above the open ones.
        if (showDone) {
            targets.addAll(gameRoundData.targetDb.getDoneTargets());
        }
        targets.addAll(openTargets);

        visibleTargets.setValue(targets);
    }

    public LiveData<ArrayList<Target>> getVisibleTargets() {
        return visibleTargets;
    }

    int getLevel() {
        return gameRoundData.targetDb.getLevel();
    }

    boolean isShowingDone() {
        return showDone;
    }

    void toggleShowingDone() {
        showDone = !showDone;
        updateVisibleTargets();
    }

    boolean hasDoneMissions() {
        return gameRoundData.targetDb.hasDoneAnyMission();
    }
}
