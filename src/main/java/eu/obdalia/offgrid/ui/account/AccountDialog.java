/*
 * Shows the signed-in account: who is signed in, whether unsynced game changes are pending and for
 * how long, and a username editor, plus buttons to sync, pick a game round, sign out or close.
 * onCreateView builds everything and works through an AccountViewModel scoped to the host
 * activity. Typing in the username field writes the trimmed text into the model's editable copy
 * and calls update, which shows the occupied-name warning and enables the set button only when the
 * model allows a submission. Changes to the occupied-names LiveData also call update.
 */
package eu.obdalia.offgrid.ui.account;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.signin.SignInUsingCredentialManager;
import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.AccountInfo;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.ui.OffGridDialog;
import eu.obdalia.offgrid.ui.gameround.GameRoundDialog;
import eu.obdalia.offgrid.ui.start.StartDialog;
import eu.obdalia.offgrid.util.Util;

import java.util.ArrayList;

public class AccountDialog extends OffGridDialog {
    /**
     * Argument key; its presence, not its boolean value, makes onCreateView reset the editable
     * account copy.
     */
    static final String ARG_RESET_DATA = "reset";

    private AccountViewModel accountViewModel;

    TextView userinfoSet;
    TextView usernameWarning;
    private CheckBox confirmSignOut;

    /**
     * Always sets the reset flag, so a dialog created here starts from the stored account info and
     * drops unsubmitted edits left in the shared view model.
     */
    public static AccountDialog newInstance() {
        Bundle args = new Bundle();
        args.putBoolean(ARG_RESET_DATA, true);
        AccountDialog fragment = new AccountDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetTextI18n")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Activity scope means the model and its editable copy outlive this dialog and are shared
        // with anything else fetching AccountViewModel from the same activity.
        accountViewModel = new ViewModelProvider(getActivity()).get(AccountViewModel.class);
        OffGridApplication app = OffGridApplication.getInstance();
        Bundle arguments = getArguments();
        // Restores the editable copy from stored account info before the observers below deliver
        // it to the username field.
        if (arguments != null && arguments.containsKey(ARG_RESET_DATA)) {
            accountViewModel.resetAccountInfo();
        }

        View v = inflater.inflate(R.layout.dialog_account, container, false);
        TextView signedInAs = v.findViewById(R.id.account_signed_in_as);
        TextView syncButton = v.findViewById(R.id.account_sync);
        TextView lastSync = v.findViewById(R.id.account_last_sync);
        TextView gameroundsButton = v.findViewById(R.id.account_select_game_round);
        TextView signOutButton = v.findViewById(R.id.account_sign_out);
        confirmSignOut = v.findViewById(R.id.account_sign_out_confirm);
        Button close = v.findViewById(R.id.account_close);

        userinfoSet = v.findViewById(R.id.account_username_submit);
        EditText usernameEdit = v.findViewById(R.id.account_username_edit);
        usernameWarning = v.findViewById(R.id.account_username_warning);

        // Title
        ((TextView)v.findViewById(R.id.account_title)).setText(app.getLocalizedString(R.string.accountTitle));

        // Buttons
        ((TextView)v.findViewById(R.id.account_sync_info)).setText(app.getLocalizedString(R.string.accountSyncInfo));
        ((TextView)v.findViewById(R.id.account_select_game_round_info)).setText(app.getLocalizedString(R.string.accountGamesInfo));
        ((TextView)v.findViewById(R.id.account_sign_out_info)).setText(app.getLocalizedString(R.string.accountSignOutInfo));
        ((TextView)v.findViewById(R.id.account_sign_out_confirm)).setText(app.getLocalizedString(R.string.accountSignOutConfirm));
        syncButton.setText(app.getLocalizedString(R.string.accountSyncButton));
        gameroundsButton.setText(app.getLocalizedString(R.string.accountGamesButton));
        signOutButton.setText(app.getLocalizedString(R.string.accountSignOutButton));
        confirmSignOut.setText(app.getLocalizedString(R.string.accountSignOutConfirm));
        close.setText(app.getLocalizedString(R.string.dialogClose));

        // User information
        usernameEdit.setHint(app.getLocalizedString(R.string.accountUsernameEnter));
        usernameWarning.setText(app.getLocalizedString(R.string.accountUsernameOccupied));
        userinfoSet.setText(app.getLocalizedString(R.string.dialogSet));
        ((TextView)v.findViewById(R.id.account_username_title)).setText(app.getLocalizedString(R.string.accountUserdataTitle));
        ((TextView)v.findViewById(R.id.account_username_info)).setText(app.getLocalizedString(R.string.accountUserdataInfo));

        GameRoundData gameRoundData = accountViewModel.getGameData();
        // If the game has no pending changes to synchronize
        if (gameRoundData == null || !gameRoundData.isServerDirty()) {
            lastSync.setText(app.getLocalizedString(R.string.accountLastSyncNoChanges));
        } else {
            // diff is the age in milliseconds of the pending, unsynced changes.
            long diff = System.currentTimeMillis() - gameRoundData.getServerDirtySince();
            lastSync.setText(app.getLocalizedString(R.string.accountLastSync, Util.formatTime(diff, false)));
            // The threshold is 3,600,000 ms; changes pending for 90 minutes give diff 5,400,000,
            // which exceeds it and switches the text to the warning color.
            if (diff > 60*60*1000) {
                // Show last sync with a warning color, pending changes has now existed for one hour
                lastSync.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorWarning, null));
            }
        }
        // Without a signed-in user, both the name and the id show as "?".
        GoogleIdTokenCredential signedInUser = SignInUsingCredentialManager.getSelectedAccount().getValue();
        signedInAs.setText(app.getLocalizedString(R.string.accountSignedInAsXY,
                signedInUser != null ? signedInUser.getDisplayName() : "?",
                signedInUser != null ? signedInUser.getId() : "?"));

        // Fills the field whenever the editable copy is replaced, for example after a reset;
        // setText also fires the text watcher below, which writes the same trimmed name back and
        // calls update.
        accountViewModel.getAccountInfo().observe(getViewLifecycleOwner(), new Observer<AccountInfo>() {
            @Override
            public void onChanged(AccountInfo accountInfo) {
                if (accountInfo.getUsername() != null) {
                    usernameEdit.setText(accountInfo.getUsername());
                }
            }
        });
        // The list itself is not used here; update reads it again through the model.
        accountViewModel.getOccupiedAccountNames().observe(getViewLifecycleOwner(), new Observer<ArrayList<String>>() {
            @Override
            public void onChanged(ArrayList<String> occupiedAccountNames) {
                update();
            }
        });

        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast requires the host activity to be MainActivity; the dialog closes right
                // after the sync request.
                accountViewModel.synchronizeServer((MainActivity) getActivity());
                dismiss();
            }
        });
        gameroundsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GameRoundDialog.newInstance().show(getActivity().getSupportFragmentManager(), GameRoundDialog.class.getName());
                dismiss();
            }
        });
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmSignOut.isChecked()) {
                    // Order of steps: close this dialog, clear queued messages, sign out, then
                    // open the start dialog.
                    dismiss();
                    MessageQueue.getInstance().clearMessages();
                    accountViewModel.signOut();
                    StartDialog.newInstance().show(getActivity().getSupportFragmentManager(), StartDialog.class.getName());
                } else {
                    // Sign out only proceeds once the confirmation checkbox, shown here, is checked
                    confirmSignOut.setVisibility(View.VISIBLE);
                }
            }
        });

        // Username listener for editing username
        usernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke updates the model's editable copy, so maySubmit and the occupied
                // check always see the current text.
                accountViewModel.setUsername(s.toString().trim());
                update();
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {

            }
        });
        // Set go button will store account data locally and submit to server
        userinfoSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameEdit.getText().toString().trim();
                // Names under 2 characters are ignored here; the 50-character upper limit is
                // enforced only through maySubmit keeping the button disabled.
                if (username.length() < 2)
                    return;

                accountViewModel.setUsername(username);
                // The button is disabled and dimmed at once so repeated taps do not resubmit;
                // update enables it again on the next edit if maySubmit allows.
                userinfoSet.setEnabled(false);
                userinfoSet.setAlpha(0.2f);

                // saveToServer does nothing if the edited info matches the stored info.
                accountViewModel.saveToServer((MainActivity) getActivity());
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Sets the initial warning and button state before any observer or text callback has run.
        update();

        return v;
    }

    // Update the set button, depending if it can be set or not
    void update() {
        // The warning follows the occupied check; the 0.2 alpha matches the dimmed look used after
        // a submission.
        int visibility = accountViewModel.isUsernameOccupied() ? View.VISIBLE : View.GONE;
        usernameWarning.setVisibility(visibility);
        if (userinfoSet == null)
            return;

        boolean maySubmit = accountViewModel.maySubmit();
        userinfoSet.setEnabled(maySubmit);
        userinfoSet.setAlpha(maySubmit ? 1.0f : 0.2f);
    }

    @Override
    protected int getWindowAnimationStyle() {
        // Supplies the window animation through the base dialog's hook.
        return R.style.DialogFromAccountButtonAnimation;
    }
}
