/*
 * Backs the facility screen. It keeps the id of the selected facility and publishes as LiveData
 * that facility, its up to two input materials, its output material and its sorted connection
 * list. It also carries out player actions on the facility: moving material or energy between the
 * player and the facility or its grid, improving and upgrading it, and building, planning,
 * upgrading or removing connections. The constructor subscribes four observers to the shared round
 * data's update signals, so a change there refreshes the published values, and onCleared
 * unsubscribes them. Most actions read the selected facility, so setSelectedFacility must run
 * first, and many end by firing update signals, logging an Event and saving through doSave.
 */
package eu.obdalia.offgrid.ui.facility;

import android.app.Application;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.offgrid.OGLocationSingleton;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Connection;
import eu.obdalia.offgrid.data.ConnectionTo;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Grid;
import eu.obdalia.offgrid.data.Material;
import eu.obdalia.offgrid.data.target.Target;
import eu.obdalia.offgrid.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The LiveData fields are what views observe. selectedFacilityId is the key for every lookup in
 * the round data, while selectedFacility holds the object read at selection or on the last update
 * signal.
 */
public class FacilityViewModel extends AndroidViewModel {
    /**
     * Set only by setSelectedFacility and used as the key for material and connection lookups. It
     * stays set even when selectedFacility has become null because the facility disappeared.
     */
    private int selectedFacilityId;
    /**
     * Every action that asks mayPerformActionAt returns without effect when the player may not act
     * at the facility's position.
     */
    private OGLocationSingleton locationSingleton = OGLocationSingleton.getInstance();
    private MutableLiveData<Facility> selectedFacility = new MutableLiveData<>();
    private MutableLiveData<MaterialInfo> in1Material = new MutableLiveData<>();
    private MutableLiveData<MaterialInfo> in2Material = new MutableLiveData<>();
    private MutableLiveData<MaterialInfo> outMaterial = new MutableLiveData<>();
    private int selectedMaterialType = 0; // Only track for disappearing material list

    /**
     * Re-reads the selected facility on every facility update, and the result may be null if the
     * facility was removed. setValue is allowed here because LiveData calls observers on the main
     * thread.
     */
    private Observer<Long> facilityObserver = new Observer<Long>() {
        @Override
        public void onChanged(@Nullable Long timestamp) {
            selectedFacility.setValue(gameRoundData.facilityDb.get(selectedFacilityId));
        }
    };
    /**
     * Grid changes only matter to a facility in a grid. Posting the same object again makes
     * observers redraw grid-dependent values such as available energy, and a facility outside any
     * grid is not re-published.
     */
    private Observer<Long> gridObserver = new Observer<Long>() {
        @Override
        public void onChanged(@Nullable Long timestamp) {
            Facility fac = gameRoundData.facilityDb.get(selectedFacilityId);
            if (fac != null && fac.isInGrid())
                selectedFacility.postValue(fac);
        }
    };
    /**
     * Rebuilds the three MaterialInfo values from the facility's type, and does nothing until a
     * facility has been selected and found.
     */
    private Observer<Long> materialObserver = new Observer<Long>() {
        @Override
        public void onChanged(@Nullable Long timestamp) {
            // Materials have changed on selected facility.
            Facility fac = selectedFacility.getValue();
            if (fac == null)
                return;
            updateMaterial(fac.getType());
        }
    };
    /**
     * Rebuilds connectionsTo; with no selection, updateConnectionsInfo publishes an empty list.
     */
    private Observer<Long> connectionObserver = new Observer<Long>() {
        @Override
        public void onChanged(@Nullable Long timestamp) {
            updateConnectionsInfo();
        }
    };

    /**
     * The first lambda parameter is the left operand of compare, which gives this order: larger
     * connection type value first, then lower type id of the facility at the other end, then
     * larger connection id. Example: two connections of equal type to facility types 3 and 5 put
     * the one to type 3 first.
     */
    private static Comparator<ConnectionTo> connectionComparator = (connectionTo2, connectionTo1) -> {
        if (connectionTo1.getConnection().getType() != connectionTo2.getConnection().getType()) {
            return connectionTo1.getConnection().getType() - connectionTo2.getConnection().getType();
        }
        if (connectionTo1.getFac().getType().getId() != connectionTo2.getFac().getType().getId()) {
            return connectionTo2.getFac().getType().getId() - connectionTo1.getFac().getType().getId();
        }
        return connectionTo1.getConnection().getId() - connectionTo2.getConnection().getId();
    };

    /**
     * Asks connectionDb whether a conveyor carrying the given material is active on that facility;
     * MaterialInfo.hasActiveConveyors uses it.
     */
    boolean hasActiveConveyorOfMaterial(int facilityId, int materialType) {
        return gameRoundData.connectionDb.hasActiveConveyorOfMaterial(facilityId, materialType);
    }

    /**
     * Wraps the Material stored at the selected facility for one slot, with incoming true for
     * input slots and false for the output slot. Several methods guard against a null material and
     * fall back to 0, an unknown icon or false, but getTitle, hasAny, neededAmountUntilNext,
     * getAmountProgress and getType dereference it directly and need it present. Production rate
     * and storage limit are read from the currently published facility at call time.
     */
    class MaterialInfo {
        private Material materialAtFac;
        private boolean incoming;
        MaterialInfo(Material materialAtFac, boolean incoming) {
            this.materialAtFac = materialAtFac;
            this.incoming = incoming;
        }

        CharSequence getTitle() {
            return materialAtFac.getTitle();
        }
        /**
         * Rate per hour from the facility for this material type; 0 without a material or a
         * facility.
         */
        double getProductionAmount() {
            Facility fac = getSelectedFacility().getValue();
            if ((materialAtFac != null) && (fac != null))
                return fac.getAmountPerHour(materialAtFac.getType());
            return 0;
        }

        int getImage() {
            if (materialAtFac == null) return R.drawable.ic_unknown_black_24dp;
            return materialAtFac.getImage();
        }
        boolean hasAny() {
            return (materialAtFac.getAmount() > 0);
        }
        /**
         * Compares the truncated whole amount with the storage limit, so 9.6 units against a limit
         * of 10 is not full. With no facility the limit is 0, so any amount counts as full.
         */
        boolean isFull() {
            return getAmount() >= getMaxAmount();
        }
        /**
         * Truncates toward zero; getAmountDouble keeps the fraction.
         */
        int getAmount() {
            if (materialAtFac == null) return 0;
            return (int)materialAtFac.getAmount();
        }
        double getAmountDouble() {
            if (materialAtFac == null) return 0;
            return materialAtFac.getAmount();
        }
        /**
         * The fraction still missing to reach the next whole unit: for 2.3 it is 1 - 2.3 + 2 =
         * 0.7, and for an exact 2.0 it is a full 1.0.
         */
        double neededAmountUntilNext() {
            return 1 - materialAtFac.getAmount() + (int)materialAtFac.getAmount();
        }

        /**
         * Scale of the fractional amount shown on the progress bar.
         */
        int getAmountProgressMax() { return 1000; }
        /**
         * Fractional part scaled to the range 0..999 for the progress bar: an amount of 2.5 gives
         * 2500 % 1000 = 500.
         */
        int getAmountProgress() {
            int progress = (int)(materialAtFac.getAmount()*getAmountProgressMax() % getAmountProgressMax());
            Log.d("FAC", "Progress on material:" + materialAtFac.getAmount()*getAmountProgressMax() % getAmountProgressMax());
            return progress;
        }

        /**
         * Storage limit for this material at the facility, or 0 without either, which also makes
         * isFull true.
         */
        int getMaxAmount() {
            Facility fac = getSelectedFacility().getValue();
            if ((materialAtFac != null) && (fac != null))
                return fac.getStorageMax(materialAtFac.getType());
            return 0;
        }
        /**
         * Whole units of this material that the player carries.
         */
        int getInventoryAmount() {
            if (materialAtFac == null) return 0;
            return (int)gameRoundData.materialDb.getAmountInInventory(materialAtFac.getType());
        }
        boolean isIncoming() { return incoming; }
        /**
         * Enables the slot's button only when a transfer could move at least one unit. For an
         * input slot the facility must have room and the inventory must hold at least one unit;
         * for the output slot the facility must hold at least one unit. Example: an output amount
         * of 0.8 gives false.
         */
        boolean defaultActionEnabled() {
            Facility fac = getSelectedFacility().getValue();
            if ((materialAtFac == null) || (fac == null)) return false;
            if (incoming) {
                if (materialAtFac.getAmount() < fac.getStorageMax(materialAtFac.getType()))
                    if (gameRoundData.materialDb.getAmountInInventory(materialAtFac.getType()) >= 1)
                        return true;
            } else {
                if (materialAtFac.getAmount() >= 1)
                    return true;
            }
            return false;
        }

        int getType() {
            return materialAtFac.getType();
        }

        /**
         * Moves everything in one go: an input slot offers all whole inventory units to the
         * facility, and the output slot takes all whole units from it as a negative amount.
         * transferMaterial then applies the location, weight, drop and space limits.
         */
        void transfer() {
            if (materialAtFac == null) return;
            if (incoming) {
                transferMaterial(materialAtFac.getType(), (int)gameRoundData.materialDb.getAmountInInventory(materialAtFac.getType()));
            } else {
                transferMaterial(materialAtFac.getType(), -(int)materialAtFac.getAmount());
            }
        }

        /**
         * False without a selection; otherwise asks for an active conveyor of this slot's material
         * on the selected facility.
         */
        boolean hasActiveConveyors() {
            Facility fac = getSelectedFacility().getValue();
            if (fac == null) return false;
            return hasActiveConveyorOfMaterial(fac.getId(), getType());
        }

        /**
         * Defaults to true when no facility is selected.
         */
        public boolean isAutoMode() {
            Facility fac = getSelectedFacility().getValue();
            if (fac == null) return true;
            return fac.isAutoModeOnMaterial(materialAtFac);
        }

        /**
         * setAutoModeOnMaterial reports whether the setting changed. Only then is a facility
         * update fired, which in turn re-publishes the facility through facilityObserver.
         */
        public void setAutoMode(boolean autoMode) {
            final Facility fac = getSelectedFacility().getValue();
            if (fac == null) return;

            if (fac.setAutoModeOnMaterial(materialAtFac, autoMode)) {
                // State changed.
                gameRoundData.facilityDb.triggerUpdated();
            }
        }
    };

    /**
     * The singleton round data, fetched once in the constructor; every database used here is
     * reached through it.
     */
    private GameRoundData gameRoundData;

    /**
     * Connections of the selected facility in comparator order, rebuilt by updateConnectionsInfo;
     * it holds null until the first rebuild.
     */
    MutableLiveData<ArrayList<ConnectionTo>> connectionsTo = new MutableLiveData<>();

    /**
     * observeForever has no lifecycle owner, so these subscriptions stay active until onCleared
     * removes them. Each must be removed with the same observer object that was registered.
     */
    public FacilityViewModel(Application application) {
        super(application);
        gameRoundData = Db.getInstance().getGameRoundData();
        gameRoundData.facilityDb.getUpdated().observeForever(facilityObserver);
        gameRoundData.gridDb.getUpdated().observeForever(gridObserver);
        gameRoundData.materialDb.getUpdatedFac().observeForever(materialObserver);
        gameRoundData.connectionDb.getUpdated().observeForever(connectionObserver);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Unsubscribes every observer added in the constructor, so the round data's signals stop
        // referencing this cleared view model.
        gameRoundData.facilityDb.getUpdated().removeObserver(facilityObserver);
        gameRoundData.gridDb.getUpdated().removeObserver(gridObserver);
        gameRoundData.materialDb.getUpdatedFac().removeObserver(materialObserver);
        gameRoundData.connectionDb.getUpdated().removeObserver(connectionObserver);
    }

    /** For getting information in the ui to fill out. */

    void setSelectedFacility(int id) {
        // The id is stored first because updateMaterial reads selectedFacilityId for its lookups.
        // setValue runs before updateConnectionsInfo because that method reads the facility back
        // from selectedFacility. An unknown id publishes null and leaves the material and
        // connection values as they were.
        selectedFacilityId = id;
        Facility fac = gameRoundData.facilityDb.get(selectedFacilityId);
        selectedFacility.setValue(fac);
        if (fac != null) {
            updateMaterial(fac.getType());
            updateConnectionsInfo();
        }
    }

    public LiveData<Facility> getSelectedFacility() {
        return selectedFacility;
    }

    /**
     * Null when nothing is selected or the facility is not part of a grid.
     */
    Grid getSelectedFacilityGrid() {
        Facility fac = getSelectedFacility().getValue();
        if (fac == null) return null;
        if (! fac.isInGrid()) return null;
        return gameRoundData.gridDb.get(fac.getInGrid());
    }
    public LiveData<MaterialInfo> getIn1Material() {
        return in1Material;
    }
    public LiveData<MaterialInfo> getIn2Material() {
        return in2Material;
    }
    public LiveData<MaterialInfo> getOutMaterial() {
        return outMaterial;
    }

    /**
     * Slots are filled from the type's needed materials in list order: the first becomes in1 and
     * the second in2, any further ones are ignored, and a missing slot is posted as null. Each
     * slot wraps the amount currently stored at the selected facility. postValue delivers later on
     * the main thread, so getValue on these holders may still return the old values right after
     * this call.
     */
    private void updateMaterial(FacilityType facType) {
        Log.d("FAC", "FacilityViewModel:updateMaterial");
        List<Material> inMat = facType.getNeededMaterial();
        in1Material.postValue(inMat.size() > 0 ? new MaterialInfo(gameRoundData.materialDb.getTypeAtFacility(selectedFacilityId, inMat.get(0).getType()), true) : null);
        in2Material.postValue(inMat.size() > 1 ? new MaterialInfo(gameRoundData.materialDb.getTypeAtFacility(selectedFacilityId, inMat.get(1).getType()), true) : null);

        Material outMat = facType.getProducedMaterial();
        outMaterial.postValue(outMat != null ? new MaterialInfo(gameRoundData.materialDb.getTypeAtFacility(selectedFacilityId, outMat.getType()), false) : null);
    }

    double getMaterialCountInInventory(int materialType) {
        return gameRoundData.materialDb.getAmountInInventory(materialType);
    }

    double getUserEnergy() {
        return gameRoundData.userDb.getEnergy();
    }

    double getUserMaxEnergy() {
        return gameRoundData.userDb.getEnergyMax();
    }

    boolean isUserEnergyFull() {
        return (gameRoundData.userDb.getEnergy() >= gameRoundData.userDb.getEnergyMax());
    }
    /**
     * The position used by every location check; null without a selection.
     */
    LatLng getFacilityPos() {
        Facility fac = getSelectedFacility().getValue();
        if (fac == null) return null;
        return fac.getPos();
    }
    /**
     * Positive amounts move material from the player's inventory into the facility, and negative
     * ones from the facility into the inventory. It does nothing unless the player may act at the
     * facility's position, and it expects a facility to be selected. An event is logged even when
     * the limits cut the amount to zero.
     */
    void transferMaterial(int materialType, int amount) {
        if (! locationSingleton.mayPerformActionAt(getFacilityPos())) return;

        gameRoundData.updateIfNeeded();
        int appliedAmount = amount;
        // Picking up is limited by free carrying weight: the amount is scaled by free weight over
        // needed weight and truncated toward zero. Example: picking up 10 units weighing 6 with 3
        // free gives -10 * 0.5 = -5.
        if (appliedAmount < 0) {
            double freeWeight = gameRoundData.materialDb.getRemainingInventoryWeight(gameRoundData);
            double appliedWeight = Material.getWeight(materialType, -appliedAmount);
            if (appliedWeight > freeWeight) {
                // Cannot pick up any more.
                MessageQueue.addMessage(new Message(OffGridApplication.getInstance().getLocalizedString(R.string.invFull)));
                appliedAmount = (int)(appliedAmount*(freeWeight / appliedWeight));
            }
        }
        // Dropping is blocked for materials that may not be dropped, and otherwise capped by the
        // facility's free space. Example: offering 8 units with room for 5 moves 5.
        if (appliedAmount > 0) {
            if (! Material.mayBeDropped(materialType)) {
                appliedAmount = 0;
            }
            int maxAmount = selectedFacility.getValue().getAvailableSpace(materialType, gameRoundData.materialDb);
            if (appliedAmount > maxAmount) {
                // Cannot store more, only transfer what there is room for
                appliedAmount = maxAmount;
            }
        }

        // The inventory gets the negated amount and the facility the amount itself, so a pickup of
        // -5 adds 5 to the inventory and removes 5 from the facility, keeping the total unchanged.
        gameRoundData.materialDb.addToInventory(materialType, -appliedAmount);
        gameRoundData.materialDb.addToFacility(selectedFacilityId, materialType, appliedAmount);

        // Trigger the material listeners right away.
        gameRoundData.materialDb.triggerUpdatedFac();
        gameRoundData.materialDb.triggerUpdatedInv();

        // Recorded with the applied amount, not the requested one.
        gameRoundData.eventDb.add(new Event(Event.MATERIAL_TRANSFER_USER_FAC).setFacility(selectedFacility.getValue()).setAmount(appliedAmount).setMaterialType(materialType));
        gameRoundData.eventDb.triggerUpdated();
        doSave();
    }

    /**
     * A facility in a grid draws on the grid's pooled energy, so the grid value is returned
     * instead of the facility's own.
     */
    double getAvailableEnergyAtFacility() {
        Facility fac = getSelectedFacility().getValue();
        if (fac == null) return 0;
        if (fac.isInGrid()) {
            return gameRoundData.gridDb.get(fac.getInGrid()).getEnergy();
        } else {
            return fac.getEnergy();
        }
    }
    /**
     * Store energy in the facility.
     * positive; to facility, negative; to user.
     */
    boolean transferEnergy(double amount) {
        // Returns false when the player may not act here or nothing worth moving remains after
        // clamping, and true once energy has moved. Expects a selected facility.
        if (! locationSingleton.mayPerformActionAt(getFacilityPos())) return false;

        double storedUserEnergy = gameRoundData.userDb.getEnergy();

        // The player cannot give more than they hold: with 0.6 stored nothing is sent, and with 30
        // stored a request of 50 becomes 30.
        if (amount > storedUserEnergy) {
            if (storedUserEnergy < 1) return false;
            amount = storedUserEnergy;
        }
        // A negative amount adds energy to the player and is capped so the player ends exactly at
        // their maximum. Example: 80 stored, maximum 100 and a request of -50 gives 130 > 100, so
        // the amount becomes -20.
        if (storedUserEnergy - amount > gameRoundData.userDb.getEnergyMax()) {
            // Would become too much.
            amount = -(gameRoundData.userDb.getEnergyMax() - storedUserEnergy);
        }

        Facility fac = getSelectedFacility().getValue();
        // Grid members exchange energy with the grid pool, while a facility outside a grid uses
        // its own store. Both branches clamp the same way, first against what the store holds,
        // then against its capacity.
        if (fac.isInGrid()) {
            Grid grid = getSelectedFacilityGrid();

            if (amount < -grid.getEnergy()) {
                // There is less energy on grid than you want to charge.
                amount = -grid.getEnergy();
            }
            if (grid.getEnergy() + amount > grid.getEnergyMax()) {
                // Move only what the grid can keep.
                amount = grid.getEnergyMax() - grid.getEnergy();
            }

            // Less than 0.01 in either direction counts as nothing, so no event or save is made
            // for a rounding remainder.
            if (Math.abs(amount) < 0.01) return false;

            // The round data is brought up to date after all clamping and before any energy
            // changes.
            gameRoundData.updateIfNeeded();

            // The store gains what the player loses and the reverse, keeping the total constant.
            grid.modifyEnergy(amount);
            gameRoundData.userDb.modifyEnergy(-amount);

            gameRoundData.gridDb.triggerUpdated();
            gameRoundData.eventDb.add(new Event(Event.ENERGY_TRANSFER_USER_GRID).setFacility(fac).setAmount(amount));
        } else {
            if (amount < -fac.getEnergy()) {
                // There is less energy in the facility than you want to charge.
                amount = -fac.getEnergy();
            }
            if (fac.getEnergy() + amount > fac.getEnergyMax()) {
                // Move only what the facility can keep.
                amount = fac.getEnergyMax() - fac.getEnergy();
            }
            if (Math.abs(amount) < 0.01) return false;

            gameRoundData.updateIfNeeded();

            fac.modifyEnergy(amount);
            gameRoundData.userDb.modifyEnergy(-amount);

            gameRoundData.facilityDb.triggerUpdated();
            gameRoundData.eventDb.add(new Event(Event.ENERGY_TRANSFER_USER_FAC).setFacility(fac).setAmount(amount));
        }
        // Common to both branches: notify user and event listeners, then save.
        gameRoundData.userDb.triggerUpdated();
        gameRoundData.eventDb.triggerUpdated();
        doSave();
        return true;
    }

    /**
     * Shared tail for most player actions. The level check runs before the save, so anything it
     * changes is written in the same save, and the server flag marks the round as changed.
     */
    private void doSave() {
        gameRoundData.checkLevelUp();
        gameRoundData.saveIfDirty();
        gameRoundData.setServerDirty(true);
    }

    /**
     * Requires a selection, the player's presence, and the facility's own timing rule for the
     * current time.
     */
    boolean canImproveFacility() {
        Facility fac = selectedFacility.getValue();
        if (fac == null) return false;
        if (! locationSingleton.mayPerformActionAt(getFacilityPos())) return false;
        return fac.mayImproveNow(System.currentTimeMillis());
    }
    /**
     * Reports only the timing rule and ignores location; false without a selection.
     */
    boolean mustWaitUntilImproveFacility() {
        Facility fac = selectedFacility.getValue();
        if (fac == null) return false;
        return !fac.mayImproveNow(System.currentTimeMillis());
    }
    /**
     * Same formula that improveFacility uses: 1 plus the target bonus for this facility type, so a
     * bonus of 2 gives 3. Returns 1 when nothing is selected.
     */
    int getImprovePercentagePoints() {
        if (selectedFacility.getValue() == null) return 1;
        return 1 + gameRoundData.targetDb.getImproveBonus(selectedFacility.getValue().getType().getId());
    }
    /**
     * Expects a selected facility. Improving changes the facility's output, so a grid member's
     * grid power is recomputed. The grid's energy maximum is recomputed only when the facility
     * type says improvements affect it.
     */
    void improveFacility() {

        Facility fac = selectedFacility.getValue();
        if (! locationSingleton.mayPerformActionAt(getFacilityPos())) return;

        int boostPercent = 1 + gameRoundData.targetDb.getImproveBonus(fac.getType().getId());

        fac.improve(boostPercent, System.currentTimeMillis());
        if (fac.isInGrid()) {
            gameRoundData.gridDb.get(fac.getInGrid()).updatePower(gameRoundData.facilityDb, gameRoundData.connectionDb);
            gameRoundData.gridDb.triggerUpdated();
        }
        gameRoundData.facilityDb.triggerUpdated();

        gameRoundData.eventDb.add(new Event(Event.IMPROVE_FAC).setAmount(boostPercent).setFacility(fac));
        gameRoundData.eventDb.triggerUpdated();

        if (fac.getType().improveAffectGridEnergyMax() && fac.isInGrid()) {
            gameRoundData.gridDb.get(fac.getInGrid()).updateEnergyMax(gameRoundData.facilityDb);
        }
        doSave();
    }

    /** For getting information in the ui to fill out. */
    CharSequence getConnectionDefaultText() {
        // The label follows the build state: start when no connection is pending, cancel on the
        // facility where it began, connect anywhere else.
        OffGridApplication app = OffGridApplication.getInstance();
        int connectionFrom = getBuildingConnectionFrom();
        if (connectionFrom > 0) {
            // Currently building connection, i.e. you clicked "start connection", now on the second.
            if (selectedFacilityId == connectionFrom) {
                // Getting back to starting point, allow cancel.
                return app.getLocalizedString(R.string.facConnectionCancel);
            }
            return app.getLocalizedString(R.string.facConnectionConnect);
        }
        return app.getLocalizedString(R.string.facConnectionStart);
    }

    /**
     * The same three states for planned connections, each prefixed with the plan label.
     */
    CharSequence getPlanConnectionDefaultText() {
        OffGridApplication app = OffGridApplication.getInstance();
        int connectionFrom = getPlannedBuildingConnectionFrom();
        if (connectionFrom > 0) {
            // Currently building connection, i.e. you clicked "start connection", now on the second.
            if (selectedFacilityId == connectionFrom) {
                // Getting back to starting point, allow cancel.
                return app.getLocalizedString(R.string.facPlanButton) + ": " + app.getLocalizedString(R.string.facConnectionCancel);
            }
            return app.getLocalizedString(R.string.facPlanButton) + ": " + app.getLocalizedString(R.string.facConnectionConnect);
        }
        return app.getLocalizedString(R.string.facPlanButton) + ": " + app.getLocalizedString(R.string.facConnectionStart);
    }

    /**
     * Cancelling on the starting facility is allowed without permission. Otherwise permission is
     * required, starting is free, and finishing needs at least as many cables in the inventory as
     * the truncated distance. Example: facilities 37.9 apart need 37 cables.
     */
    boolean getConnectionButtonEnabled(boolean hasPermission) {
        int connectionFrom = getBuildingConnectionFrom();
        if ((connectionFrom > 0) && (selectedFacilityId == connectionFrom)) {
            // You have clicked on begin link, allow to cancel. (no distance fee for that)
            return true;
        }
        if (! hasPermission) {
            return false;
        }
        if (connectionFrom == 0) {
            // Allow start link, without any restraints.
            return true;
        }
        // A distance under one unit truncates to 0 and needs no cables.
        int connectionCost = getConnectionDistance();
        if (connectionCost == 0) {
            return true;
        }
        return (gameRoundData.materialDb.getAmountInInventory(Material.CABLE) >= connectionCost);
    }

    /**
     * Enabled with no planned start or on the start itself. Elsewhere it is enabled only if
     * neither a planned nor a built connection already joins the two facilities.
     */
    boolean getPlanConnectionButtonEnabled() {
        Integer connectionFrom = gameRoundData.getStartPlannedConnectionFromFacility().getValue();
        if ((connectionFrom == null) || (connectionFrom == 0))
            // Allow starting from this one.
            return true;
        if (selectedFacilityId == connectionFrom) {
            // Allow finishing this one.
            return true;
        }
        // Allow to start plan if it is possible to build.
        return (! (gameRoundData.connectionDb.hasPlannedConnection(selectedFacilityId, connectionFrom) ||
                gameRoundData.connectionDb.hasConnection(selectedFacilityId, connectionFrom)));
    }

    /**
     * Builds rich text: a cable icon, the cost when above zero, then the carried cable count in
     * brackets after a backpack icon. When the cost exceeds the cables carried, the span from
     * index 1 to the end of the cost text gets the warning color, so a cost of 37 with 20 carried
     * shows 37 in that color.
     */
    CharSequence getConnectionDefaultCost() {
        int available = (int)gameRoundData.materialDb.getAmountInInventory(Material.CABLE);
        int cost = getConnectionDistance();

        // Build the text with icons manually.
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
        ImageUtil.addImage(getApplication(), spanBuilder, R.drawable.ic_cable, 16);
        if (cost > 0) {
            spanBuilder.append(Integer.toString(cost)).append(" ");
            if (cost > available)
                spanBuilder.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getApplication().getResources(), R.color.colorWarning, null)), 1, spanBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        spanBuilder.append("(");
        ImageUtil.addImage(getApplication(), spanBuilder, R.drawable.ic_backpack_24dp, 16);
        spanBuilder.append(Integer.toString(available)).append(")");
        return spanBuilder;
    }

    /** Get distance to currently building connection. */
    private int getConnectionDistance() {
        // 0 when no build is pending or the selected facility is the start; otherwise the distance
        // between the two positions, truncated.
        int connectionFrom = getBuildingConnectionFrom();
        if ((connectionFrom <= 0) || (connectionFrom == selectedFacilityId))
            return 0;
        Facility fac1 = gameRoundData.facilityDb.get(connectionFrom);
        Facility fac2 = selectedFacility.getValue();
        return (int)GeoUtil.distance(fac1.getPos(), fac2.getPos());
    }

    /**
     * Click logic for the connection button.
     */
    void connectionDefaultClick() {
        // Three cases depend on the pending start: none starts a build here, the same facility
        // cancels it, and any other facility tries to finish it. Starting and finishing require
        // the player's presence; cancelling does not.
        int connectionFrom = getBuildingConnectionFrom();
        if (connectionFrom == 0) {
            // Not building, allow to start connection here.
            if (! locationSingleton.mayPerformActionAt(getFacilityPos())) return;

            gameRoundData.setStartConnectionFromFacility(selectedFacilityId);
            gameRoundData.eventDb.add(new Event(Event.START_NEW_CONNECTION).setFacility(selectedFacility.getValue()));
            gameRoundData.eventDb.triggerUpdated();
        } else if (connectionFrom == selectedFacilityId) {
            // Cancel build here
            gameRoundData.setStartConnectionFromFacility(0);
            gameRoundData.eventDb.add(new Event(Event.ABANDON_NEW_CONNECTION).setFacility(selectedFacility.getValue()));
            gameRoundData.eventDb.triggerUpdated();
        } else {
            // Connect here
            if (! locationSingleton.mayPerformActionAt(getFacilityPos())) return;

            // Building is delegated to the round data with the selected facility as the far end.
            // Only a level check follows here, because the save below covers all three cases.
            connectionToHere();
            gameRoundData.checkLevelUp();
        }
        gameRoundData.saveIfDirty();

        // Trigger new state in connection list.
        selectedFacility.postValue(selectedFacility.getValue());
    }

    /**
     * Configure a planned connection.
     */
    void connectionPlanDefaultClick() {
        // Planning uses the same three states as building but has no location check. Finishing is
        // skipped if a built or planned connection from the start to this facility already exists;
        // otherwise it adds the plan and clears the pending start.
        int connectionFrom = getPlannedBuildingConnectionFrom();
        if (connectionFrom == 0) {
            // Not building, allow to start connection here.
            gameRoundData.setStartPlannedConnectionFromFacility(selectedFacilityId);
        } else if (connectionFrom == selectedFacilityId) {
            // Cancel build here
            gameRoundData.setStartPlannedConnectionFromFacility(0);
        } else {
            if (gameRoundData.connectionDb.hasConnection(connectionFrom, selectedFacilityId))
                return;
            if (gameRoundData.connectionDb.hasPlannedConnection(connectionFrom, selectedFacilityId))
                return;
            // Configure to here.
            gameRoundData.connectionDb.addPlannedConnection(connectionFrom, selectedFacilityId, gameRoundData);
            gameRoundData.setStartPlannedConnectionFromFacility(0);
        }
        // Fired in every case that did not return early, so the connection observer rebuilds the
        // list.
        gameRoundData.connectionDb.triggerUpdated();

        // Trigger new state in connection list.
        selectedFacility.postValue(selectedFacility.getValue());
    }

    /**
     * Returns the pending build start id, or 0. A start whose facility no longer exists is cleared
     * in the round data as a side effect, so this method returns no id of a missing facility.
     */
    private int getBuildingConnectionFrom() {
        Integer connectionFrom = gameRoundData.getStartConnectionFromFacility().getValue();
        if ((connectionFrom == null) || (connectionFrom == 0)) {
            return 0;
        }
        // Check if still exists.
        if (gameRoundData.facilityDb.get(connectionFrom) == null) {
            gameRoundData.setStartConnectionFromFacility(0);
            return 0;
        }
        return connectionFrom;
    }
    /**
     * The same check for the pending planned start.
     */
    private int getPlannedBuildingConnectionFrom() {
        Integer connectionFrom = gameRoundData.getStartPlannedConnectionFromFacility().getValue();
        if ((connectionFrom == null) || (connectionFrom == 0)) {
            return 0;
        }
        // Check if still exists.
        if (gameRoundData.facilityDb.get(connectionFrom) == null) {
            gameRoundData.setStartPlannedConnectionFromFacility(0);
            return 0;
        }
        return connectionFrom;
    }


    /**
     * Build connection to the currently selected facility.
     */
    private void connectionToHere() {
        // Looked up by id rather than taken from selectedFacility, so the current database entry
        // is used.
        gameRoundData.tryBuildConnection(gameRoundData.facilityDb.get(selectedFacilityId), false);
    }

    boolean userCanBuildConnection() {
        return gameRoundData.userCanBuildConnection();
    }

    boolean userCanSeeSteelworks() {
        return gameRoundData.userCanSeeSteelworks();
    }

    double getUserInventoryBatteries() {
        return gameRoundData.materialDb.getAmountInInventory(Material.BATTERY);
    }
    double getUserInventorySteel() {
        return gameRoundData.materialDb.getAmountInInventory(Material.STEEL);
    }

    /**
     * Expects a selected facility. The facility's energy maximum is raised only when
     * removeFromInventory reports success, and for a grid member the grid's maximum is then
     * recomputed.
     */
    void energyCapacityImprove(int batteries) {
        if (! locationSingleton.mayPerformActionAt(getFacilityPos())) return;
        if (gameRoundData.materialDb.removeFromInventory(Material.BATTERY, batteries)) {
            selectedFacility.getValue().increaseEnergyMax(batteries);
            if (selectedFacility.getValue().isInGrid()) {
                gameRoundData.gridDb.get(selectedFacility.getValue().getInGrid()).updateEnergyMax(gameRoundData.facilityDb);
                gameRoundData.gridDb.triggerUpdated();
            }
            gameRoundData.facilityDb.triggerUpdated();
            gameRoundData.materialDb.triggerUpdatedInv();
            doSave();
        }
    }
    /**
     * The same pattern, with steel raising the material storage limit. Storage does not involve
     * the grid, so no grid update follows.
     */
    void materialStorageCapacityImprove(int steel) {
        if (! locationSingleton.mayPerformActionAt(getFacilityPos())) return;
        if (gameRoundData.materialDb.removeFromInventory(Material.STEEL, steel)) {
            selectedFacility.getValue().increaseMaterialStorageMax(steel);
            gameRoundData.facilityDb.triggerUpdated();
            gameRoundData.materialDb.triggerUpdatedInv();
            doSave();
        }
    }

    public LiveData<ArrayList<ConnectionTo>>  getConnectionsTo() {
        return connectionsTo;
    }

    /**
     * Lists built connections first and planned ones after, then sorts them together. Each entry's
     * other facility is the far end of its connection.
     */
    void updateConnectionsInfo() {
        ArrayList<ConnectionTo> connections = new ArrayList<>();
        Facility fac1 = selectedFacility.getValue();
        if (fac1 == null) {
            // Nothing to show
            connectionsTo.setValue(connections);
            return;
        }

        for (Connection connection : gameRoundData.connectionDb.getAllOnFacility(selectedFacilityId)) {
            Facility fac2 = gameRoundData.facilityDb.get(connection.getOtherEnd(selectedFacilityId));
            // offerBuild names the upgrade to offer on a plain cable: 0 for none, or a conveyor
            // belt when the two facilities suit one. A high-capacity cable replaces that when the
            // targets allow it and the facilities suit it, so the later check wins when both
            // apply.
            int offerBuild = 0;
            if (userCanBuildConnection() && (connection.getType() == Connection.CABLE)) {
                // Offer build conveyor belt if the facilities are suitable
                if (fac1.isSuitableForConveyor(fac2)) {
                    offerBuild = Connection.CONVEYOR_BELT;
                }
                if (gameRoundData.targetDb.mayBuildHighCapacityCable()) {
                    if (fac1.isSuitableForHighCapacityCable(fac2)) {
                        offerBuild = Connection.HIGH_CAPACITY_CABLE;
                    }
                }
            }
            boolean matchedConveyor = false;
            // A CONVEYOR_BELT connection matches when its start facility may import the material and its
            // end may export it.
            if (connection.getType() == Connection.CONVEYOR_BELT) {
                FacilityType facStart = gameRoundData.facilityDb.get(connection.getStart()).getType();
                FacilityType facEnd = gameRoundData.facilityDb.get(connection.getEnd()).getType();
                if (facStart.mayImportMaterial(connection.getMaterialType()) &&
                        facEnd.mayExport(connection.getMaterialType())) {
                    matchedConveyor = true;
                }
            }
            connections.add(new ConnectionTo(connection, fac2, offerBuild, matchedConveyor));
        }
        // Also look for planned connections.
        for (Connection connection : gameRoundData.connectionDb.getAllPlannedOnFacility(selectedFacilityId)) {
            // Planned connections offer no upgrade and are not matched.
            Facility fac2 = gameRoundData.facilityDb.get(connection.getOtherEnd(selectedFacilityId));
            connections.add(new ConnectionTo(connection, fac2, 0, false));
        }
        // setValue requires the main thread, which is where LiveData delivers the connection
        // observer's calls.
        Collections.sort(connections, connectionComparator);
        connectionsTo.setValue(connections);
    }

    /**
     * @return
     *   0 if none,
     * or
     *   materialType to start.
     */
    int getMatchingMaterialTransfer(Facility fac2) {
        // Prefers the selected facility's product flowing into fac2, then fac2's product flowing
        // back. Returns 0 when nothing is selected or neither facility can import the other's
        // product.
        Facility fac1 = selectedFacility.getValue();
        if (fac1 == null)
            return 0;

        Material mat = fac1.getType().getProducedMaterial();
        if (mat != null && fac2.getType().mayImportMaterial(mat.getType()))
            return mat.getType();

        // Check other direction
        mat = fac2.getType().getProducedMaterial();
        if (mat == null)
            return 0;

        if (fac1.getType().mayImportMaterial(mat.getType()))
            return mat.getType();

        return 0;
    }


    int getInvFillingImage() {
        return gameRoundData.materialDb.getFillingImage();
    }
    /**
     * Without a selection, the image for a value of 1.0 out of 1.0 is used.
     */
    int getFacFillingImage(int materialType) {
        if (selectedFacility.getValue() == null) {
            return Util.getFillingImage(1.0, 1.0);
        }
        return selectedFacility.getValue().getFillingImage(materialType, gameRoundData.materialDb);
    }

    /**
     * Returns null after toggling, or a localized unknown text when nothing is selected or the
     * facility's targets are not fulfilled. A grid member's grid power is recomputed after the
     * toggle, and the event type follows the new enabled state.
     */
    CharSequence togglePower() {
        Facility fac = selectedFacility.getValue();
        OffGridApplication app = OffGridApplication.getInstance();
        if (fac == null) {
            return app.getLocalizedString(R.string.generalUnknown);
        }
        if (! fac.targetsFulfilled()) {
            // Permission error, should not be possible.
            return app.getLocalizedString(R.string.generalUnknown);
            }
        gameRoundData.updateIfNeeded();
        fac.toggleEnabled();
        if (fac.isInGrid()) {
            // Update the power of the grid
            gameRoundData.gridDb.get(fac.getInGrid()).updatePower(gameRoundData.facilityDb, gameRoundData.connectionDb);
            gameRoundData.gridDb.triggerUpdated();
        }
        gameRoundData.eventDb.add(new Event(fac.isEnabled() ? Event.ENABLE_FAC : Event.DISABLE_FAC).setFacility(fac));
        gameRoundData.facilityDb.triggerUpdated();
        gameRoundData.eventDb.triggerUpdated();
        doSave();
        return null;
    }

    /**
     * Returns the selected facility when its targets are fulfilled, otherwise null; the caller
     * passes that facility on to tryEnableTimeMachine.
     */
    Facility canEnableTimeMachine() {
        Facility fac = selectedFacility.getValue();
        if ((fac == null) || (! fac.targetsFulfilled())) return null;
        return fac;
    }

    /**
     * Both branches expect the facility to be in a grid. A repeat attempt saves and returns true.
     * A first attempt returns false after notifying listeners and running the level check.
     */
    boolean tryEnableTimeMachine(Facility fac) {
        if (gameRoundData.targetDb.hasUserTriedToRunTimeMachine()) {
            // Second time, toggle power
            fac.toggleEnabled();
            gameRoundData.eventDb.add(new Event(fac.isEnabled() ? Event.ENABLE_FAC : Event.DISABLE_FAC).setFacility(fac));
            Grid grid = gameRoundData.gridDb.get(fac.getInGrid());
            // A fixed amount of energy is subtracted from the facility's grid.
            grid.modifyEnergy(-1.21E06);

            gameRoundData.facilityDb.triggerUpdated();
            gameRoundData.eventDb.triggerUpdated();
            gameRoundData.gridDb.triggerUpdated();
            doSave();
            return true;
        }
        // First time, drain the grid and remove all connections
        gameRoundData.eventDb.add(new Event(Event.FAIL_ENABLE_FAC).setFacility(fac));
        Grid grid = gameRoundData.gridDb.get(fac.getInGrid());
        grid.modifyEnergy(-100000.0);
        for (Connection connection : gameRoundData.connectionDb.getAllOnFacility(fac.getId())) {
            // Just destroy them
            gameRoundData.connectionDb.remove(connection);
        }
        // The grid is recomputed once, after all removals, from the current facility and
        // connection data.
        gameRoundData.gridDb.updateGrid(grid.getId(), gameRoundData.facilityDb, gameRoundData.connectionDb);

        gameRoundData.connectionDb.triggerUpdated();
        gameRoundData.facilityDb.triggerUpdated();
        gameRoundData.eventDb.triggerUpdated();
        gameRoundData.gridDb.triggerUpdated();
        gameRoundData.checkLevelUp();

        // Not saved here.
        return false;
    }

    /**
     * Destroy a Facility. handle all related stuff like part grids.
     */
    void destroyFacility() {
        // Passes the selected facility and false to the round data, which does all the cleanup.
        gameRoundData.destroyFacility(selectedFacility.getValue(), false);
    }

    /**
     * Brings the round data up to date before the direction changes; no event or save is made
     * here.
     */
    void flipConnectionDirection(Connection connection ) {
        gameRoundData.updateIfNeeded();
        connection.flipDirection();
        gameRoundData.connectionDb.triggerUpdated();
    }

    /**
     * Returns without effect when nothing is selected, and expects the facility to be in a grid.
     * The grid's energy maximum is recomputed before the removal, and updateGrid rebuilds the grid
     * from facility and connection data after it.
     */
    void removeConnection(Connection connection) {
        Facility fac = selectedFacility.getValue();
        if (fac == null) return;

        Grid grid = gameRoundData.gridDb.get(fac.getInGrid());
        grid.updateEnergyMax(gameRoundData.facilityDb);

        gameRoundData.updateIfNeeded();
        gameRoundData.doRemoveConnection(fac, connection);
        gameRoundData.gridDb.updateGrid(fac.getInGrid(), gameRoundData.facilityDb, gameRoundData.connectionDb);

        gameRoundData.materialDb.triggerUpdatedGround();
        gameRoundData.facilityDb.triggerUpdated();
        gameRoundData.gridDb.triggerUpdated();
        gameRoundData.connectionDb.triggerUpdated();

        // The event stores the far-end position of the removed connection as its other location.
        gameRoundData.eventDb.add(new Event(Event.REMOVE_CONNECTION).setFacility(fac).setEventOtherLocation(connection.getOtherEndPos(fac.getId())));
        gameRoundData.eventDb.triggerUpdated();

        doSave();
    }

    void removePlannedConnection(Connection connection) {
        Facility fac = selectedFacility.getValue();
        if (fac == null) return;

        // Removed by its start and end ids; no event is logged.
        gameRoundData.connectionDb.removePlannedConnection(connection.getStart(), connection.getEnd());
        gameRoundData.connectionDb.triggerUpdated();

        // Do not check level up
        gameRoundData.saveIfDirty();
        gameRoundData.setServerDirty(true);
    }

    /**
     * An upgrade to HIGH_CAPACITY_CABLE costs one material scaled by length; otherwise length units
     * of one material plus a single unit of another. E.g. length 12.7 gives 12.
     */
    ArrayList<Material> getUpgradeCost(Connection connection, int toConnectionType) {
        ArrayList<Material> cost = new ArrayList<>();
        if (toConnectionType == Connection.HIGH_CAPACITY_CABLE) {
            cost.add(new Material(Material.HIGH_CAPACITY_CABLE, (int)connection.getLength()));
        } else {
            cost.add(new Material(Material.CONVEYOR_BELT, (int)connection.getLength()));
            // A conveyor belt also needs exactly one engine, whatever its length.
            cost.add(new Material(Material.ENGINE, 1.0));
        }
        return cost;
    }

    /**
     * @return null if no error, otherwise the error text
     */
    CharSequence upgradeConnection(Connection connection, int materialType, int toConnectionType) {
        // Returns null both on success and when the connection is not a plain cable, so null does
        // not show that an upgrade happened.
        if (connection.getType() != Connection.CABLE) {
            // Only works for cables
            return null;
        }
        ArrayList<Material> cost = getUpgradeCost(connection, toConnectionType);
        // The whole cost is checked before anything is removed, so a failed check changes nothing.
        if (gameRoundData.materialDb.hasCost(cost)) {
            gameRoundData.updateIfNeeded();
            gameRoundData.materialDb.removeFromInventory(cost);
            connection.upgradeConnection(toConnectionType, materialType);
            // For an upgrade to CONVEYOR_BELT the direction is flipped when the start cannot export
            // or the end cannot import the material.
            if ((toConnectionType == Connection.CONVEYOR_BELT)
                    && (! gameRoundData.facilityDb.get(connection.getStart()).getType().mayExport(materialType)
                    || ! gameRoundData.facilityDb.get(connection.getEnd()).getType().mayImportMaterial(materialType))) {
                // May need to flip
                connection.flipDirection();
            }
            gameRoundData.connectionDb.triggerUpdated();
            gameRoundData.materialDb.triggerUpdatedInv();
            Facility fac1 = gameRoundData.facilityDb.get(connection.getStart());
            Grid grid = gameRoundData.gridDb.get(fac1.getInGrid());
            // Power usage of the upgraded connection is charged to the grid of its start facility.
            grid.addPowerUsageFromConnection(connection);
            Facility fac2 = getSelectedFacility().getValue();
            gameRoundData.eventDb.add(new Event(Event.UPGRADE_CONNECTION).setFacility(fac2).setEventOtherLocation(connection.getOtherEndPos(fac2.getId())));
            gameRoundData.eventDb.triggerUpdated();
            doSave();
            // Also rebuilds the list directly, in addition to the connection update fired above.
            updateConnectionsInfo();
        } else {
            OffGridApplication app = OffGridApplication.getInstance();
            // When the cost is not met, the error names Material.HIGH_CAPACITY_CABLE for a
            // high-capacity cable, else Material.ENGINE if less than one is held, else
            // Material.CONVEYOR_BELT.
            if (toConnectionType == Connection.HIGH_CAPACITY_CABLE) {
                return app.getLocalizedString(R.string.generalNotEnoughX, Material.getMaterialName(Material.HIGH_CAPACITY_CABLE));
            }
            if (gameRoundData.materialDb.getAmountInInventory(Material.ENGINE) < 1) {
                return app.getLocalizedString(R.string.generalNotEnoughX, Material.getMaterialName(Material.ENGINE));
            }
            return app.getLocalizedString(R.string.generalNotEnoughX, Material.getMaterialName(Material.CONVEYOR_BELT));
        }
        return null;
    }

    /**
     * Get the material info on currently selected material type.
     * When a facility changes, then not all materials are available and the selected material disappears.
     * This detects that and allow the up to choose another quick.
     */
    MaterialInfo getSelectedMaterial() {
        // Checks the output first, then the two inputs. Returns null when the remembered type
        // matches none of the current slots, for example after the facility changed type.
        if ((outMaterial.getValue() != null) && (outMaterial.getValue().getType() == selectedMaterialType))
            return outMaterial.getValue();
        if ((in1Material.getValue() != null) && (in1Material.getValue().getType() == selectedMaterialType))
            return in1Material.getValue();
        if ((in2Material.getValue() != null) && (in2Material.getValue().getType() == selectedMaterialType))
            return in2Material.getValue();
        return null;
    }
    public void setSelectedMaterialType(int selectedMaterialType) {
        this.selectedMaterialType = selectedMaterialType;
    }

    /**
     * The next facility type for an upgrade, or null when nothing is selected or the type has
     * none.
     */
    FacilityType canBeUpgradedTo() {
        Facility fac = selectedFacility.getValue();
        if (fac == null)
            return null;

        return fac.getType().upgradeTo();
    }

    boolean hasCost(List<Material> cost) {
        return gameRoundData.materialDb.hasCost(cost);
    }

    /**
     * Does nothing without a selection, without an upgrade type, or when the inventory lacks the
     * build cost. Power production is read before the upgrade so only the difference is added to
     * the grid: going from 5 to 8 adds 3.
     */
    void upgradeFacility() {
        Facility fac = selectedFacility.getValue();
        if (fac == null)
            return;
        FacilityType upgradeTo = canBeUpgradedTo();
        if (upgradeTo == null)
            return;

        ArrayList<Material> cost = upgradeTo.getBuildCost();
        if (hasCost(cost)) {
            // Pay and perform the build
            gameRoundData.updateIfNeeded();

            gameRoundData.materialDb.removeFromInventory(cost);
            double previousPowerProduction = fac.getPowerProduction();
            fac.upgradeTo(upgradeTo);

            if (fac.isInGrid()) {
                Grid grid = gameRoundData.gridDb.get(fac.getInGrid());
                grid.increasePowerProduction(fac.getPowerProduction() - previousPowerProduction);
            }

            gameRoundData.eventDb.add(new Event(Event.UPGRADE_FAC).setFacility(fac));
            gameRoundData.eventDb.triggerUpdated();

            gameRoundData.checkLevelUp();
            gameRoundData.facilityDb.triggerUpdated();
            gameRoundData.materialDb.triggerUpdatedInv();

            gameRoundData.saveIfDirty();
            gameRoundData.setServerDirty(true);
        }
    }

    boolean isProducingMaterial() {
        MaterialInfo outMaterial = getOutMaterial().getValue();
        if (outMaterial == null) return false;
        if (outMaterial.getAmount() == 0)
            return false;

        Facility fac = getSelectedFacility().getValue();
        if (fac == null)
            return false;

        MaterialInfo m1 = getIn1Material().getValue();
        MaterialInfo m2 = getIn2Material().getValue();

        // Requires the facility to be enabled and to have energy (its own outside a grid, the
        // grid's inside). Its output must not be full, and either there is no first input slot or
        // the first slot and any second slot both hold material.
        if (fac.isEnabled() &&
                (((! fac.isInGrid()) && (fac.getEnergy() > 0)) || (fac.isInGrid() && (getSelectedFacilityGrid().getEnergy() > 0))) &&
                (! outMaterial.isFull()) &&
                ((m1 == null) || (m1.hasAny() && ((m2 == null) || m2.hasAny())))) {
            return true;
        }
        return false;
    }

    /**
     * Use to disable long cables.
     */
    void toggleConnectionEnabled(Connection connection) {
        // Expects the start facility to be in a grid. Usage is removed while the connection is
        // still enabled and added back after it is enabled, so each grid call sees an enabled
        // connection. Nothing is saved here.
        gameRoundData.updateIfNeeded();
        Grid grid = gameRoundData.gridDb.get(gameRoundData.facilityDb.get(connection.getStart()).getInGrid());
        if (connection.isEnabled()) {
            grid.removePowerUsageFromConnection(connection);
            connection.setEnabled(false);
            gameRoundData.eventDb.add(new Event(Event.DISABLED_CONNECTION).setFacility(getSelectedFacility().getValue()).setEventOtherLocation(connection.getOtherEndPos(selectedFacilityId)));
        } else {
            connection.setEnabled(true);
            grid.addPowerUsageFromConnection(connection);
            gameRoundData.eventDb.add(new Event(Event.ENABLED_CONNECTION).setFacility(getSelectedFacility().getValue()).setEventOtherLocation(connection.getOtherEndPos(selectedFacilityId)));
        }
        gameRoundData.connectionDb.triggerUpdated();
        gameRoundData.gridDb.triggerUpdated();
        gameRoundData.eventDb.triggerUpdated();
    }

    /**
     * Null when nothing is selected.
     */
    ArrayList<Target> getFacilityTargets() {
        Facility fac = selectedFacility.getValue();
        if (fac == null)
            return null;
        return fac.getType().getTargets();
    }

    boolean isTimeMachine() {
        if ((selectedFacility.getValue() != null) && (selectedFacility.getValue().getType().getId() == FacilityType.TIME_MACHINE))
            return true;
        return false;
    }

    int getUserPhase() {
        return gameRoundData.targetDb.getPhase();
    }

    /**
     * Only a planned-only facility whose build cost the inventory covers is built; otherwise
     * nothing happens. No update signal or save is fired here.
     */
    void buildFromPlanned() {
        Facility fac = getSelectedFacility().getValue();
        if (fac == null)
            return;
        if (! fac.isPlannedOnly()) {
            // Already built.
            return;
        }
        if (gameRoundData.materialDb.hasCost(fac.getType().getBuildCost())) {
            // Complete the facility from the plan.
            fac.buildFromPlanned(Event.PERFORMER_USER);
        }
    }
    /**
     * Planning is allowed after any finished game round, or once the purchase named upgrade_plan
     * is owned.
     */
    boolean mayPlan() {
        return Db.getInstance().hasFinishedAGameRound() ||
            OffGridApplication.getInstance().getBilling().hasBought("upgrade_plan");
    }

    /**
     * False without a selection.
     */
    boolean isPlannedToRemove() {
        Facility fac = getSelectedFacility().getValue();
        if (fac == null)
            return false;
        return fac.isPlannedToRemove();
    }
    /**
     * Does nothing without a selection or for a planned-only facility; otherwise sets the flag and
     * fires a facility update.
     */
    void setPlanToRemove(boolean planToRemove) {
        Facility fac = getSelectedFacility().getValue();
        if (fac == null)
            return;
        if (fac.isPlannedOnly())
            // Planned only facilities are not marked for removal.
            return;
        fac.setPlanToRemove(planToRemove);
        gameRoundData.facilityDb.triggerUpdated();
    }
}
