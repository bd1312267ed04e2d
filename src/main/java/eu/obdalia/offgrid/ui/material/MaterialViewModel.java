package eu.obdalia.offgrid.ui.material;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.offgrid.OGLocationSingleton;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Material;

/**
 * Logic to pickup and drop materials on the ground.
 * Note that View Models are not local to one Fragment, but more global and usually shared between
 * Fragments. Once attached they live until the associated Activity itself goes away.
 */
public class MaterialViewModel extends AndroidViewModel {

    /**
     * Written with postValue, so getValue() may still return the previous material right after a
     * change.
     */
    private MutableLiveData<Material> selectedMaterial = new MutableLiveData<>();
    /**
     * Kept separately so the observer can reload the material after database changes. After a drop
     * it switches to the new ground pile.
     */
    private int selectedMaterialId;
    private GameRoundData gameRoundData;
    private boolean dropOpened = false;

    /**
     * Constructor
     *
     * @param application
     */
    public MaterialViewModel(Application application) {
        super(application);
        gameRoundData = Db.getInstance().getGameRoundData();

        // observeForever is not tied to any lifecycle. These observers must be removed in
        // onCleared or they keep this view model alive.
        gameRoundData.materialDb.getUpdatedInv().observeForever(materialObserver);
        gameRoundData.materialDb.getUpdatedGround().observeForever(materialObserver);
    }


    /**
     * Do not forget to stop listening to asynchronous data changes.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        gameRoundData.materialDb.getUpdatedInv().removeObserver(materialObserver);
        gameRoundData.materialDb.getUpdatedGround().removeObserver(materialObserver);
    }


    /**
     * Reloads the selected material whenever the inventory or ground materials are updated.
     */
    private Observer<Long> materialObserver =
        new Observer<Long>() {
            @Override
            public void onChanged(Long timestamp) {
                // A material transaction has taken place.
                Material m = gameRoundData.materialDb.get(selectedMaterialId);

                // May be null; the dialog ignores a null value.
                selectedMaterial.postValue(m);
            }
        };


    LiveData<Material> getSelectedMaterial() {
        return selectedMaterial;
    }

    /**
     * Whether the drop controls have been opened.
     */
    boolean isDropOpened() {
        return dropOpened;
    }

    void setDropOpened(boolean dropOpened) {
        this.dropOpened = dropOpened;
    }

    void setSelectedMaterial(int selectedMaterialId) {
        this.selectedMaterialId = selectedMaterialId;
        selectedMaterial.postValue(gameRoundData.materialDb.get(this.selectedMaterialId));
    }


    /**
     * Return the amount of this material currently on user.
     *
     * @return
     */
    int getAmountInInventory() {
        Material m = selectedMaterial.getValue();
        if(m == null) {
            return 0;
        }

        // For a ground material this is the amount of the same type that the user carries. The
        // cast truncates fractional amounts.
        return (int) (m.isInInventory() ? m.getAmount()
            : gameRoundData.materialDb.getAmountInInventory(m.getType()));
    }


    /**
     * Return the amount of this material currently on the ground.
     *
     * @return
     */
    int getAmountOnGround() {
        Material m = selectedMaterial.getValue();
        if(m == null) {
            return 0;
        }

        // An inventory material has no ground amount of its own.
        return m.isAtGround() ? (int) m.getAmount() : 0;
    }


    /**
     * Returns a filling image for the materials the user is carrying.
     *
     * @return
     */
    int getFillingImage() {
        return gameRoundData.materialDb.getFillingImage();
    }


    /**
     * Move this many items of this material from the user to the ground, or vice versa.
     *
     * @param amount This delta value. The material will either be removed from or added to the user.
     */
    void transfer(int amount) {
        Material m = selectedMaterial.getValue();
        if(m == null || amount == 0) {
            return; // Nothing to do.
        }
        // Only dropping is blocked; non-droppable materials can still be picked up.
        if(!m.mayBeDropped() && amount < 0) {
            return; // Dropping not allowed.
        }

        OffGridApplication ogApp = OffGridApplication.getInstance();


        // Picking up material and is it too heavy?
        if(amount > 0) {
            // For example, asking for 10 with 4 on the ground picks up 4.
            if(amount > this.getAmountOnGround()) {
                amount = this.getAmountOnGround();
            }

            double invFree = gameRoundData.materialDb.getRemainingInventoryWeight(gameRoundData);
            double dWeight = Material.getWeight(m.getType(), amount);

            // Check if too heavy and scale down if necessary.
            if (dWeight > invFree) {
                Message msg = new Message(ogApp.getLocalizedString(R.string.invFull));
                MessageQueue.addMessage(msg);
                // Scales the amount to the free weight and truncates. For example, 10 items
                // weighing 5.0 with 2.0 free gives (int)(10 * 0.4) = 4. With no free weight this
                // becomes 0 and aborts below, after the message.
                amount = (int) (amount * (invFree / dWeight));

                // Abort if there is no sensible amount left.
                if (amount < 1) {
                    return;
                }
            }
        }

        // Dropping and too many?
        if(amount < 0 && -amount > this.getAmountInInventory()) {
            amount = -this.getAmountInInventory();
        }


        // Material on the ground or in the inventory?
        if(m.isAtGround()) {
            // Handles both directions for an existing pile. A positive amount moves items from the
            // pile to the inventory; a negative amount moves them from the inventory onto the
            // pile.
            m.removeAmount(amount);
            gameRoundData.materialDb.addToInventory(m.getType(), amount);
            gameRoundData.materialDb.triggerUpdatedGround();
            gameRoundData.materialDb.triggerUpdatedInv();

            // Log this event.
            gameRoundData.eventDb.add(new Event(Event.MATERIAL_TRANSFER_USER_GROUND)
                .setEventLocation(m.getPos()).setAmount(-amount).setMaterialType(m.getType()));
        } else {
            // New ground material.
            LatLng userLocation = OGLocationSingleton.getInstance().getUserLatLng();
            if(userLocation == null) {
                Message msg = new Message(ogApp.getLocalizedString(
                    R.string.generalDistanceNoLocation));
                MessageQueue.addMessage(msg);
                return;
            }

            LatLng pos = gameRoundData.closeFreePosNear(userLocation, false);
            if(pos == null) {
                Message msg = new Message(ogApp.getLocalizedString(
                    R.string.materialNoGroundSpace));
                MessageQueue.addMessage(msg);
                return;
            }

            // -amount is the positive number of items dropped.
            m = gameRoundData.materialDb.addToGround(m.getType(), -amount, pos);

            // Remember the id of the new material.
            selectedMaterialId = m.getId();
            selectedMaterial.postValue(m);

            // A negative amount removes the dropped items from the inventory.
            gameRoundData.materialDb.addToInventory(m.getType(), amount);
            gameRoundData.materialDb.triggerUpdatedInv();
            gameRoundData.materialDb.triggerUpdatedGround();

            gameRoundData.eventDb.add(new Event(Event.MATERIAL_TRANSFER_USER_GROUND)
                .setEventLocation(m.getPos()).setAmount(-amount).setMaterialType(m.getType()));
        }
        // Early returns above skip the level check, the local save and the server flag.
        gameRoundData.checkLevelUp();

        // Updates in DB.
        gameRoundData.saveIfDirty();
        // Marks the change for the server after the local save.
        gameRoundData.setServerDirty(true);
    }

    void disposeMaterial() {
        Material m = selectedMaterial.getValue();
        if(m == null) {
            return;
        }
        // Logs the full amount before the material is removed.
        gameRoundData.eventDb.add(new Event(Event.MATERIAL_DISPOSE).setEventLocation(m.getPos())
            .setAmount(m.getAmount()).setMaterialType(m.getType()));

        gameRoundData.eventDb.triggerUpdated();
        gameRoundData.materialDb.remove(m);
        gameRoundData.materialDb.triggerUpdatedGround();
    }

    /**
     * Make sure to not leave around left over ground materials.
     */
    void cleanUpOnClose() {
        Material m = selectedMaterial.getValue();
        if(m != null && m.isAtGround()) {
            // Piles with less than one item are removed on close, for example 0 after everything
            // was picked up, or 0.5.
            if(m.getAmount() < 1.0) {
                gameRoundData.materialDb.remove(m);
            }
        }
    }
}
