/*
 * Holds the world map's UI state: the map mode, the follow-user flag, the measurement start point
 * and the facility types offered for building. It observes the game round's facility, connection,
 * ground material and open target data for its whole life. Changes to the first three re-query the
 * items inside the extended visible area and post a timestamp to somethingUpdated. Target changes
 * recompute the offered facility types. Views read the four item lists through their getters once
 * that timestamp changes. The camera position is kept in UI preferences between sessions, and
 * onCleared removes each observer added in the constructor.
 */
package eu.obdalia.offgrid.ui.map;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.data.Connection;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Listable;
import eu.obdalia.offgrid.data.MapItem;
import eu.obdalia.offgrid.data.Material;
import eu.obdalia.offgrid.data.target.Target;
import eu.obdalia.offgrid.ui.ListableAdapter;
import eu.obdalia.offgrid.ui.map.mode.MapMode;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewModel for the world map.
 */
public class MapViewModel extends AndroidViewModel implements ListableAdapter.ListableListener {
    private MutableLiveData<MapMode> mapMode;
    /**
     * Carries the time in milliseconds of the last refresh of the item lists; the value only
     * serves to notify observers.
     */
    private MutableLiveData<Long> somethingUpdated;

    // Location of visible area (Google position)
    private LatLngBounds visibleArea;
    /**
     * The visible area widened by GeoUtil with FAC_DISTANCE as both extension arguments; the
     * queries in updateWhatToShow use this box, not visibleArea.
     */
    private LatLngBounds extendedVisibleArea;
    private MutableLiveData<Boolean> followUser;
    private MutableLiveData<LatLng> measureFrom;

    // Objects to show in current visible area
    private List<Facility> facilitiesToShow;
    /**
     * These lists stay null until updateWhatToShow first runs, and each refresh replaces them with
     * new query results.
     */
    private List<Material> materialToShow;
    private List<Connection> connectionsToShow;
    private List<Connection> plannedConnectionsToShow;

    /**
     * Written by setAvailableFacilityTypesOn and resetAvailableFacilityTypes; observers see the
     * most recent of the two.
     */
    MutableLiveData<List<FacilityType>> availableFacilityTypes;

    public MapViewModel(Application application) {
        super(application);
        mapMode = new MutableLiveData<>();
        somethingUpdated = new MutableLiveData<>();
        measureFrom = new MutableLiveData<>();
        availableFacilityTypes = new MutableLiveData<>();

        // db and both observer fields are declared further down, but Java runs all field
        // initializers after the super call and before this body, so they are already set here.
        // observeForever has to run on the main thread, so this ViewModel must be created there.
        db.targetDb.getOpenTargets().observeForever(targetDbDoneUpdated);
        db.facilityDb.getUpdated().observeForever(materialFacOrConnectionUpdated);
        db.connectionDb.getUpdated().observeForever(materialFacOrConnectionUpdated);
        db.materialDb.getUpdatedGround().observeForever(materialFacOrConnectionUpdated);
        // postValue delivers later on the main thread, so getMode().getValue() is still null right
        // after construction.
        mapMode.postValue(MapMode.getNormalMapMode());

        resetAvailableFacilityTypes();
        followUser = new MutableLiveData<>();
        followUser.postValue(false);
    }

    public LiveData<Long> getSomethingUpdated() {
        return somethingUpdated;
    }

    private GameRoundData db = Db.getInstance().getGameRoundData();


    @Override
    protected void onCleared() {
        super.onCleared();
        // Without these removals the long-lived database LiveData would keep this ViewModel
        // reachable and keep calling it after it is cleared.
        db.facilityDb.getUpdated().removeObserver(materialFacOrConnectionUpdated);
        db.connectionDb.getUpdated().removeObserver(materialFacOrConnectionUpdated);
        db.materialDb.getUpdatedGround().removeObserver(materialFacOrConnectionUpdated);
        db.targetDb.getOpenTargets().removeObserver(targetDbDoneUpdated);
    }

    /**
     * Update what is in the area.
     *
     * @param visibleArea bounding box of visible area.
     */
    void setVisibleArea(LatLngBounds visibleArea) {
        // A null box or one equal to the current box returns early, so camera moves that leave the
        // bounds unchanged cause no database queries.
        if ((visibleArea == null) || (visibleArea.equals(this.visibleArea))) return;
        this.visibleArea = visibleArea;

        // Bounding box of visible area plus some room as margin.
        extendedVisibleArea = GeoUtil.getExtendedBoundingBox(visibleArea, Constants.FAC_DISTANCE, Constants.FAC_DISTANCE);

        updateWhatToShow();
    }

    /**
     * Get zoom and position stored in preferences from the last map session.
     *
     * @return last camera position, or null if none is stored.
     */
    CameraPosition getLastCameraPosition() {
        // NaN serves as the default for all three values, so if any one is missing the method
        // returns null instead of a partial position.
        double lat = Preferences.getDoubleUserPreference(getApplication(), Constants.PREF_UI, Constants.MAP_LATITUDE, Double.NaN);
        double lng = Preferences.getDoubleUserPreference(getApplication(), Constants.PREF_UI, Constants.MAP_LONGITUDE, Double.NaN);
        float zoom = Preferences.getFloatUserPreference(getApplication(), Constants.PREF_UI, Constants.MAP_ZOOM, Float.NaN);
        if ((Double.isNaN(lat)) || (Double.isNaN(lng)) || (Float.isNaN(zoom))) return null;
        return new CameraPosition.Builder()
                .target(new LatLng(lat, lng))
                .zoom(zoom)
                .build();
    }

    /**
     * Store zoom and position in preferences.
     *
     * @param position Position to store.
     */
    void storeCameraPosition(CameraPosition position) {
        // Writes under the same keys that getLastCameraPosition reads; position must not be null.
        Preferences.setDoubleUserPreference(getApplication(), Constants.PREF_UI, Constants.MAP_LATITUDE, position.target.latitude);
        Preferences.setDoubleUserPreference(getApplication(), Constants.PREF_UI, Constants.MAP_LONGITUDE, position.target.longitude);
        Preferences.setFloatUserPreference(getApplication(), Constants.PREF_UI, Constants.MAP_ZOOM, position.zoom);
    }

    /**
     * Refresh what to show when facilities, connections or ground material change.
     */
    private Observer<Long> materialFacOrConnectionUpdated = new Observer<Long>() {
        @Override
        public void onChanged(Long ignore) {
            updateWhatToShow();
        }
    };

    /**
     * Recomputes the offered facility types from the current phase whenever the open target list
     * changes; the list value itself is not used.
     */
    private Observer<ArrayList<Target>> targetDbDoneUpdated = new Observer<ArrayList<Target>>() {
        @Override
        public void onChanged(ArrayList<Target> ignore) {
            resetAvailableFacilityTypes();
        }
    };


    /**
     * Update what should be visible on screen.
     */
    void updateWhatToShow() {
        if (db == null) return;
        // The queries use extendedVisibleArea, which is still null if an observer fires before
        // setVisibleArea has received a non-null box.
        facilitiesToShow = db.facilityDb.getAllIn(extendedVisibleArea);
        connectionsToShow = db.connectionDb.getAllIn(extendedVisibleArea);
        plannedConnectionsToShow = db.connectionDb.getAllPlannedIn(extendedVisibleArea);
        materialToShow = db.materialDb.getAllIn(extendedVisibleArea);
        // postValue may be called from any thread; several posts before the main thread runs
        // collapse into the last timestamp.
        somethingUpdated.postValue(System.currentTimeMillis());
    }

    List<Facility> getFacilitiesToShow() {
        return facilitiesToShow;
    }

    List<Material> getMaterialToShow() {
        return materialToShow;
    }

    List<Connection> getConnectionsToShow() {
        return connectionsToShow;
    }

    List<Connection> getPlannedConnectionsToShow() {
        return plannedConnectionsToShow;
    }

    public void setMode(MapMode mode) {
        mapMode.postValue(mode);
    }

    public LiveData<MapMode> getMode() {
        return mapMode;
    }

    /**
     * Facility types to offer to the user.
     */
    public LiveData<List<FacilityType>> getAvailableFacilityTypes() {
        return availableFacilityTypes;
    }

    /**
     * Determine which facility types should be available.
     *
     * @param type Type of drop to be available.
     */
    public void setAvailableFacilityTypesOn(int type) {
        // Only WAREHOUSE is handled, and any other value leaves the current list untouched. Drop
        // facility types are numbered as material type plus WAREHOUSE, so material type 5 maps to
        // facility type 305.
        if (type == FacilityType.WAREHOUSE) {
            // Add FacilityTypes that should have the dropped material as available.
            List<FacilityType> available = new ArrayList<>();
            // Candidates are the types displayed at the current phase. Only those whose produced
            // material exists and may be dropped contribute, each as its warehouse variant. Two
            // types producing the same material add the same warehouse type twice.
            List<FacilityType> facilityTypes = FacilityType.getDisplayedAtPhase(db.targetDb.getPhase());
            for (FacilityType facilityType : facilityTypes) {
                Material producedMaterial = facilityType.getProducedMaterial();
                if (producedMaterial == null) continue;
                if (!producedMaterial.mayBeDropped()) continue;
                available.add(FacilityType.getInstance(producedMaterial.getType() + FacilityType.WAREHOUSE));
            }
            availableFacilityTypes.postValue(available);
        }
    }

    public void resetAvailableFacilityTypes() {
        // Restores the full list for the current phase, which clears any restriction set by
        // setAvailableFacilityTypesOn.
        availableFacilityTypes.postValue(FacilityType.getDisplayedAtPhase(db.targetDb.getPhase()));
    }

    @Override
    public void OnListableSelected(Listable listable) {
        // The cast assumes the adapter lists only FacilityType items. Selection switches to mode BUILD
        // with that type.
        FacilityType facilityType = (FacilityType) listable;
        mapMode.postValue(new MapMode(MapMode.BUILD, facilityType));
    }


    LiveData<Integer> getStartConnectionFromFacility() {
        return db.getStartConnectionFromFacility();
    }

    LiveData<Integer> getStartPlannedConnectionFromFacility() {
        return db.getStartPlannedConnectionFromFacility();
    }

    /**
     * Reads the LiveData's current value directly, so it returns null while no value is set or
     * while the value is 0.
     */
    LatLng getStartConnectionPosition() {
        return getFacPos(db.getStartConnectionFromFacility().getValue());
    }

    LatLng getStartPlannedConnectionPosition() {
        return getFacPos(db.getStartPlannedConnectionFromFacility().getValue());
    }

    LatLng getFacPos(Integer facId) {
        // An id of 0 is handled the same as null and gives no position, as does an id with no
        // stored facility.
        if ((facId == null) || (facId == 0)) return null;
        Facility facility = db.facilityDb.get(facId);
        if (facility == null) return null;
        return facility.getPos();
    }

    /**
     * Find a map item within minimum distance.
     *
     * @param pos Position to find items around.
     * @return Map item if one found, else null.
     */
    MapItem findNearbyMapItem(LatLng pos) {
        // Only items inside the bounding box around pos built with MIN_DISTANCE are candidates;
        // the closest of them wins across materials and facilities. Materials are checked first,
        // and a facility replaces the pick only when strictly closer, so on an equal distance the
        // material is kept. The result is null when both lists are null or empty.
        float minDistance = Float.MAX_VALUE;
        MapItem nearest = null;
        LatLngBounds area = GeoUtil.getBoundingBox(pos, Constants.MIN_DISTANCE);
        List<Material> materials = db.materialDb.getAllIn(area);
        List<Facility> facilities = db.facilityDb.getAllIn(area);
        if (materials != null) {
            for (MapItem item : materials) {
                float distance = GeoUtil.distance(pos, item.getPos());
                if ((nearest == null) || (distance < minDistance)) {
                    nearest = item;
                    minDistance = distance;
                }
            }
        }

        if (facilities != null) for (MapItem item : facilities) {
            float distance = GeoUtil.distance(pos, item.getPos());
            if ((nearest == null) || (distance < minDistance)) {
                nearest = item;
                minDistance = distance;
            }
        }
        return nearest;
    }

    public GameRoundData getDb() {
        return db;
    }

    public LiveData<LatLng> getMeasureFrom() {
        return measureFrom;
    }

    public void setMeasureFrom(LatLng pos) {
        // setValue, unlike the postValue calls elsewhere, must run on the main thread and notifies
        // observers before returning.
        measureFrom.setValue(pos);
    }

    public LiveData<Boolean> getFollowUser() {
        return followUser;
    }
    public void setFollowUser(boolean follow) {
        // setValue must be called on the main thread; observers are notified before the method
        // returns.
        followUser.setValue(follow);
    }

}
