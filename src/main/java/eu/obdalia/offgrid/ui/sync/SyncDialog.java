/*
 * Shows a conflict choice between the game round saved on this device and the copy recorded for
 * the same game id on the server. It reads each side's level and last update time from the
 * database, labels each option with them, and outlines the side that looks newer with the
 * expected-choice border. Picking a side hands the matching action to the shared SyncViewModel and
 * closes the dialog, while cancel only closes it.
 */
package eu.obdalia.offgrid.ui.sync;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.GameRoundInfo;
import eu.obdalia.offgrid.ui.OffGridDialog;

import java.util.Date;

public class SyncDialog extends OffGridDialog {
    private SyncViewModel syncViewModel;

    public static SyncDialog newInstance() {
        return new SyncDialog();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        // The view model is scoped to the activity, so this dialog gets the same instance as
        // anything else in that activity that asks for it.
        syncViewModel = new ViewModelProvider(getActivity()).get(SyncViewModel.class);
        OffGridApplication application = OffGridApplication.getInstance();

        View view = inflater.inflate(R.layout.dialog_sync, container, false);
        TextView serverRules = view.findViewById(R.id.sync_server_rules);
        TextView serverRulesInfo = view.findViewById(R.id.sync_server_rules_info);
        TextView clientRules = view.findViewById(R.id.sync_client_rules);
        TextView clientRulesInfo = view.findViewById(R.id.sync_client_rules_info);
        Button cancel = view.findViewById(R.id.sync_cancel);

        TextView title = view.findViewById(R.id.sync_title);
        title.setText(application.getLocalizedString(R.string.syncTitle));

        TextView anotherDevice = view.findViewById(R.id.sync_another_device);
        anotherDevice.setText(application.getLocalizedString(R.string.syncAnotherDevice));

        TextView whatToDo = view.findViewById(R.id.sync_what_to_do);
        whatToDo.setText(application.getLocalizedString(R.string.syncWhatToDo));

        serverRules.setText(application.getLocalizedString(R.string.syncUseServerButton));

        TextView serverRulesWarning = view.findViewById(R.id.sync_server_rules_warning);
        serverRulesWarning.setText(application.getLocalizedString(R.string.syncUseServerWarning));

        clientRules.setText(application.getLocalizedString(R.string.syncUseClientButton));

        TextView clientRulesWarning = view.findViewById(R.id.sync_client_rules_warning);
        clientRulesWarning.setText(application.getLocalizedString(R.string.syncUseClientWarning));

        cancel.setText(application.getLocalizedString(R.string.dialogCancel));

        // Local values come from the current round and server values from the stored info for that
        // round's game id, so both sides describe the same game.
        GameRoundData roundData = Db.getInstance().getGameRoundData();
        int clientLevel = roundData.targetDb.getLevel();
        long clientUpdated = roundData.getTimeUpdated();

        GameRoundInfo roundInfo = Db.getInstance().getGameRoundInfo(roundData.getGameId());
        int serverLevel = roundInfo.getLevel();
        long serverUpdated = roundInfo.getUpdatedTime();

        // Level wins over time: client level 4 against server level 3 outlines the client button
        // whatever the timestamps say, and only at equal levels does the later update time decide.
        // With equal level and equal time neither button is outlined.
        if (clientLevel > serverLevel ||
                clientLevel == serverLevel && clientUpdated > serverUpdated) {
            clientRules.setBackgroundResource(R.drawable.border_expected);
        }

        if (serverLevel > clientLevel ||
                clientLevel == serverLevel && serverUpdated > clientUpdated) {
            serverRules.setBackgroundResource(R.drawable.border_expected);
        }

        // Each info line reads as the localized level text, a comma, then the localized update
        // text built from the millisecond timestamp.
        serverRulesInfo.setText(
                application.getLocalizedString(R.string.targetLevelN, serverLevel)
                + ", "
                + application.getLocalizedString(R.string.gamesItemUpdated, new Date(serverUpdated))
        );
        clientRulesInfo.setText(
                application.getLocalizedString(R.string.targetLevelN, clientLevel)
                        + ", "
                        + application.getLocalizedString(R.string.gamesItemUpdated, new Date(clientUpdated))
        );

        // The cast assumes the hosting activity is MainActivity, which both the load and the write
        // call need. Either choice closes the dialog once the view model call returns.
        serverRules.setOnClickListener(v -> {
            syncViewModel.loadFromServer((MainActivity)getActivity());
            dismiss();
        });

        clientRules.setOnClickListener(v -> {
            syncViewModel.writeToServer((MainActivity)getActivity());
            dismiss();
        });

        cancel.setOnClickListener(v -> dismiss());

        return view;
    }
}
