/*
 * Holds an editable copy of the stored account info for the account dialog and passes sync,
 * sign-out and save requests to the Db singleton. A forever-observer on Db's account LiveData
 * replaces the copy with a fresh one each time the stored info changes, and onCleared removes that
 * observer. Edits are made to the copy in place; maySubmit and saveToServer compare it with the
 * stored info, so unchanged data is not submitted.
 */
package eu.obdalia.offgrid.ui.account;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.data.AccountInfo;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.GameRoundData;

import java.util.ArrayList;

public class AccountViewModel extends AndroidViewModel {
    Db db;

    // Editable copy of the account information
    MutableLiveData<AccountInfo> editableAccountInfo = new MutableLiveData<>();

    /**
     * Stores a copy rather than the shared object, so edits through setUsername do not change Db's
     * stored value; a change to the stored info overwrites any pending edit.
     */
    Observer<AccountInfo> accountInfoObserver = new Observer<AccountInfo>() {
        @Override
        public void onChanged(AccountInfo accountInfo) {
            if (accountInfo != null) {
                editableAccountInfo.setValue(new AccountInfo(accountInfo));
            }
        }
    };

    public AccountViewModel(@NonNull Application application) {
        super(application);

        db = Db.getInstance();
        // observeForever is not bound to any lifecycle, so the matching removeObserver in
        // onCleared is needed to stop Db holding on to this model.
        db.getAccountInfo().observeForever(accountInfoObserver);
    }

    void resetAccountInfo() {
        // Create copy and set
        editableAccountInfo.setValue(new AccountInfo(db.getAccountInfo().getValue()));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        db.getAccountInfo().removeObserver(accountInfoObserver);
    }

    void synchronizeServer(MainActivity mainActivity) {
        db.syncServer(mainActivity);
    }

    void signOut() {
        db.signOut();
    }

    GameRoundData getGameData() {
        return db.getGameRoundData();
    }

    public LiveData<AccountInfo> getAccountInfo() {
        return editableAccountInfo;
    }

    /**
     * Changes the current value without setValue, so observers of getAccountInfo are not notified
     * and the dialog's field is not rewritten while the user types.
     */
    public void setUsername(String username) {
        AccountInfo accountInfo = editableAccountInfo.getValue();
        if (accountInfo == null)
            return;

        accountInfo.setUsername(username);
    }

    public void saveToServer(MainActivity mainActivity) {
        AccountInfo accountInfo = editableAccountInfo.getValue();
        if (accountInfo == null || accountInfo.equalsAccountInfo(db.getAccountInfo().getValue())) {
            return;
        }
        db.saveAccountInfoToServer(mainActivity, accountInfo);
    }

    // Verify that the editable AccountInfo data is ok and that we should accept submission
    boolean maySubmit() {
        AccountInfo accountInfo = editableAccountInfo.getValue();
        if (accountInfo == null) {
            return false;
        }

        String username = accountInfo.getUsername();
        // Example: "A" (1 character) and a 51-character name are rejected; "Al" (2 characters)
        // passes this check.
        if (username == null || username.length() < 2 || username.length() > 50)
            return false;

        if (accountInfo.equalsAccountInfo(db.getAccountInfo().getValue()))
            return false; // no changes

        if (isUsernameOccupied())
            return false;

        return true;
    }

    LiveData<ArrayList<String>> getOccupiedAccountNames() {
        return db.getOccupiedAccountNames();
    }

    boolean isUsernameOccupied() {
        AccountInfo accountInfo = editableAccountInfo.getValue();
        if (accountInfo == null)
            return false;

        ArrayList<String> occupied = db.getOccupiedAccountNames().getValue();
        // Exact, case-sensitive match through List.contains; a missing list counts as not
        // occupied.
        return occupied != null && occupied.contains(editableAccountInfo.getValue().getUsername());
    }
}
