/*
 * Supplies the facilities list screen and its bulk action dialog with data from the current game
 * round: the filtered and sorted facility list, the sort labels, the facility types available in
 * the current phase, and the filter and sort choices. Filter and sort are not held in fields; each
 * call reads or writes them in user preferences, so every screen using this view model sees the
 * same values and they survive restarts. setAllEnabled changes facilities in place, records an
 * event for each change, and then fires the update signals and saves the round.
 */
package eu.obdalia.offgrid.ui.facilities;

import android.app.Application;
import android.util.SparseArray;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.OGLocationSingleton;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.util.OGBilling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FacilitiesViewModel extends AndroidViewModel {

    private GameRoundData gameRoundData;

    public FacilitiesViewModel(Application sourceApp) {
        super(sourceApp);
        gameRoundData = Db.getInstance().getGameRoundData();
    }

    LiveData<Long> getFacUpdated() {
        return gameRoundData.facilityDb.getUpdated();
    }

    List<Facility> getAllFacilitiesFiltered() {
        // Planned-only facilities are never listed; a filter id of 0 keeps every type, and any
        // other id keeps only facilities of that type.
        SparseArray<Facility> allFacilities = gameRoundData.facilityDb.getAll();
        List<Facility> list = new ArrayList<>(allFacilities.size());
        int facTypeId = getFacTypeFilter();
        for (int i = 0; i < allFacilities.size(); i++) {
            if (!allFacilities.valueAt(i).isPlannedOnly() &&
                    (facTypeId == 0 || allFacilities.valueAt(i).getType().getId() == facTypeId)) {
                list.add(allFacilities.valueAt(i));
            }
        }

        // The comparator follows the current sort preference, so a sort change takes effect on the
        // next call.
        Collections.sort(list, getFacComparator());
        return list;
    }

    /**
     * The order of these labels must match the case numbers in getFacComparator, since the spinner
     * position is stored as the sort code.
     */
    ArrayList<String> getSortOptions() {
        OffGridApplication app = OffGridApplication.getInstance();
        ArrayList<String> sortValues = new ArrayList<>();
        sortValues.add(app.getLocalizedString(R.string.facSortBuilt));
        sortValues.add(app.getLocalizedString(R.string.facSortDistance));
        sortValues.add(app.getLocalizedString(R.string.settingsPerformanceTitle));
        return sortValues;
    }

    Comparator<Facility> getFacComparator() {
        switch (getSort()) {
            case 1: {
                return new Comparator<Facility>() {
                    // The user position is read once when the comparator is created, so all
                    // comparisons in one sort measure from the same point.
                    LatLng userPos = OGLocationSingleton.getInstance().getUserLatLng();
                    @Override
                    public int compare(Facility f1, Facility f2) {
                        // signum reduces the difference to -1, 0 or 1 before the int cast, so gaps
                        // below one unit are not cut to 0. Example: distances 0.4 and 0.9 give
                        // -0.5, signum -1, so the nearer facility comes first.
                        return (int) Math.signum(GeoUtil.distance(f1.getPos(), userPos) -
                                GeoUtil.distance(f2.getPos(), userPos));
                    }
                };
            }
            case 2: {
                return new Comparator<Facility>() {
                    @Override
                    public int compare(Facility f1, Facility f2) {
                        return f2.getPerformancePercent() - f1.getPerformancePercent(); // Decreasing order
                    }
                };
            }
            // Any stored code other than 1 or 2 falls back to ordering by id, the first sort
            // option.
            default:
            case 0: {
                return new Comparator<Facility>() {
                    @Override
                    public int compare(Facility f1, Facility f2) {
                        return f1.getId() - f2.getId();
                    }
                };
            }
        }
    }

    ArrayList<FacilityType> getAvailableFacTypes() {
        // The current phase of targetDb decides which facility types are offered as filters.
        return FacilityType.getAvailableAtPhase(gameRoundData.targetDb.getPhase());
    }

    void setFilterType(int facTypeId) {
        Preferences.setIntUserPreference(OffGridApplication.getInstance(),
                Constants.PREF_UI, Constants.FAC_FILTER, facTypeId);
    }

    public int getFacTypeFilter() {
        return Preferences.getIntUserPreference(OffGridApplication.getInstance(),
                Constants.PREF_UI, Constants.FAC_FILTER, 0);
    }

    int getSort() {
        return Preferences.getIntUserPreference(OffGridApplication.getInstance(),
                Constants.PREF_UI, Constants.FAC_SORT, 0);
    }

    void setSort(int newSort) {
        Preferences.setIntUserPreference(OffGridApplication.getInstance(),
                Constants.PREF_UI, Constants.FAC_SORT, newSort);
    }

    boolean isSupporter() {
        OGBilling billing = OffGridApplication.getInstance().getBilling();
        // True when either of two subscription products has been bought.
        return billing.hasBought("supporter_sub_1") ||
                billing.hasBought("supporter_sub_2");
    }

    void setAllEnabled(boolean isEnabled) {
        boolean anyUpdate = false;
        // Acts on the filtered list, so only non-planned facilities of the current filter type
        // change.
        for (Facility facility : getAllFacilitiesFiltered()) {
            if (facility.isEnabled() != isEnabled) {
                facility.toggleEnabled();
                // Only grids that contain a toggled facility recompute their power.
                if (facility.isInGrid()) {
                    gameRoundData.gridDb.get(facility.getInGrid())
                            .updatePower(gameRoundData.facilityDb, gameRoundData.connectionDb);
                }

                // ENABLE_FAC = facility switched on, DISABLE_FAC = facility switched off
                Event event = new Event(facility.isEnabled() ? Event.ENABLE_FAC : Event.DISABLE_FAC)
                        .setFacility(facility);
                gameRoundData.eventDb.add(event);
                anyUpdate = true;
            }
        }
        // The signals, level check and saving run once after the loop and only when at least one
        // facility changed, so enabling when all are already on writes and signals nothing.
        if (anyUpdate) {
            gameRoundData.gridDb.triggerUpdated();
            gameRoundData.facilityDb.triggerUpdated();
            gameRoundData.eventDb.triggerUpdated();
            gameRoundData.checkLevelUp();
            gameRoundData.saveIfDirty();
            gameRoundData.setServerDirty(true);
        }
    }
}
