/*
 * Keeps an inventory LiveData current. It permanently observes the material store's
 * inventory-update timestamp and, on each change, posts the full list of materials in the
 * inventory. The observer is removed when the view model is cleared. Energy values and the
 * user-update LiveData are passed through from the user store.
 */
package eu.obdalia.offgrid.ui.inventory;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Material;

import java.util.List;

public class InventoryViewModel extends AndroidViewModel {

    private MutableLiveData<List<Material>> inventory = new MutableLiveData<>();
    /**
     * The round data is fetched once in the constructor, and all later calls use that same object.
     */
    private GameRoundData db;

    /**
     * The timestamp itself is ignored; each change only triggers a fresh read of the whole
     * inventory.
     */
    private Observer<Long> materialObserver = new Observer<Long>() {
        @Override
        public void onChanged(Long timestamp) {
            inventory.postValue(db.materialDb.getAllInInventory());
        }
    };

    public InventoryViewModel(Application application) {
        super(application);
        db = Db.getInstance().getGameRoundData();
        // observeForever has no lifecycle owner, so the observer stays registered until onCleared
        // removes it.
        db.materialDb.getUpdatedInv().observeForever(materialObserver);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        db.materialDb.getUpdatedInv().removeObserver(materialObserver);
    }

    public LiveData<List<Material>> getInventory() {
        return inventory;
    }

    public LiveData getUserUpdated() {
        return db.userDb.getUpdated();
    }
    public double getEnergy() {
        return db.userDb.getEnergy();
    }
    public double getEnergyMax() {
        return db.userDb.getEnergyMax();
    }
}
