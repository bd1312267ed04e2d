/*
 * Holds the facility type and target position chosen for a build and turns them into a new
 * Facility in the current game round's data. The dialog sets type and position first, since
 * getQuality, hasCost and createFacility all read them. createFacility always adds the facility.
 * For a real build rather than a plan, it also logs an event, removes the build cost from
 * inventory and checks for a level-up. It then saves and marks the data for the server.
 */
package eu.obdalia.offgrid.ui.map.build;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Material;

import java.util.ArrayList;

public class BuildViewModel extends AndroidViewModel {
    private FacilityType facilityType;
    private LatLng targetPos;

    /**
     * Fetched once when the view model is constructed and reused by every call that follows.
     */
    private GameRoundData gameRoundData = Db.getInstance().getGameRoundData();

    void setFacilityType(final FacilityType facilityType) {
        this.facilityType = facilityType;
    }

    FacilityType getFacilityType() {
        return facilityType;
    }

    public BuildViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
    }

    void createFacility(boolean plan) {
        // Round data is brought up to date before it is changed below.
        gameRoundData.updateIfNeeded();

        // Types without quality always get Facility.DEFAULT_QUALITY. Others get the fraction times
        // 100, truncated, e.g. 0.87 gives 87.
        int quality = Facility.DEFAULT_QUALITY;
        if (facilityType.hasQuality()) {
            quality = (int) (getQuality() * 100);
        }

        // The facility gets a fresh copy of the target position and the current time in
        // milliseconds.
        final Facility newFac = new Facility(new LatLng(targetPos.latitude, targetPos.longitude),
                facilityType.getId(), quality, System.currentTimeMillis(), plan);

        // A facility whose targets are not met starts disabled. toggleEnabled is called only when
        // the facility is enabled, so the call always switches it off.
        if (!newFac.targetsFulfilled() && newFac.isEnabled()) {
            newFac.toggleEnabled();
        }

        // triggerUpdated follows add so that observers of the facility data see the new entry.
        gameRoundData.facilityDb.add(newFac);
        gameRoundData.facilityDb.triggerUpdated();

        // No events for facility plans
        if (!plan) {
            gameRoundData.eventDb.add(new Event(Event.BUILD_FAC).setFacility(newFac));
            gameRoundData.eventDb.triggerUpdated();

            final ArrayList<Material> cost = getFacilityType().getBuildCost();
            // Each amount is truncated to int before removal, so 2.5 removes 2. The inventory
            // update is only triggered when the cost list is not empty.
            if (cost.size() > 0) {
                for (Material mat : cost) {
                    gameRoundData.materialDb.removeFromInventory(mat.getType(), (int) mat.getAmount());
                }

                gameRoundData.materialDb.triggerUpdatedInv();
            }

            gameRoundData.checkLevelUp();
        }

        // Saving and the server flag apply to both builds and plans.
        gameRoundData.saveIfDirty();
        gameRoundData.setServerDirty(true);
    }

    void setTargetPos(final LatLng targetPos) {
        this.targetPos = targetPos;
    }

    LatLng getTargetPos() {
        return targetPos;
    }

    float getQuality() {
        return facilityType.getQuality(targetPos);
    }

    double getAmountInInventory(int type) {
        return gameRoundData.materialDb.getAmountInInventory(type);
    }

    /**
     * Checks the same build-cost list that createFacility deducts from inventory.
     */
    boolean hasCost() {
        return gameRoundData.materialDb.hasCost(getFacilityType().getBuildCost());
    }

    /**
     * Planning is allowed after any finished game round, or when the "upgrade_plan" purchase is
     * owned.
     */
    boolean mayPlan() {
        return Db.getInstance().hasFinishedAGameRound() ||
                OffGridApplication.getInstance().getBilling().hasBought("upgrade_plan");
    }

}
