/*
 * Builds the end-of-round dialog: a spinner of upgrade choices, a play-time summary, and two
 * follow-up actions that appear once the round is finished. Spinner picks go into EndViewModel's
 * selectedUpgrade LiveData, which enables the OK button, and OK writes the matching key from
 * upgradeOptionValues into the round's user data and saves it to the server. A separate observer
 * on Db's game-round list waits for the current round to be finished and then swaps the selection
 * controls for the follow-up group. The buttons in that group check the finished state again
 * before they act.
 */
package eu.obdalia.offgrid.ui.end;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.GameRoundInfo;
import eu.obdalia.offgrid.ui.OffGridDialog;
import eu.obdalia.offgrid.ui.gameround.GameRoundDialog;

import java.util.ArrayList;

/**
 * Shown at the end of a game round, letting the user pick an upgrade
 */
public class EndDialog extends OffGridDialog {

    /**
     * Map the spinner index to a value
     */
    final static String[] upgradeOptionValues = {"", "storage", "facDist", "range"};

    /**
     * Scoped to this dialog in onCreateView, unlike the debug dialog's activity-scoped model, so
     * the selection belongs to this fragment rather than to the activity.
     */
    private EndViewModel endViewModel;
    /**
     * These views are kept as fields so the listeners and observers created in onCreateView can
     * reach them.
     */
    private TextView selectUpgradeInfo;
    private TextView selectUpgradeButton;
    private TextView showGamesButton;
    private TextView keepPlayingButton;
    private View afterSelectingGroup;

    public static EndDialog newInstance() {
        return new EndDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        endViewModel = new ViewModelProvider(this).get(EndViewModel.class);
        OffGridApplication app = OffGridApplication.getInstance();

        View root = inflater.inflate(R.layout.dialog_end, container, false);
        final Spinner selectUpgradeSpinner = root.findViewById(R.id.end_select_upgrade_spinner);
        selectUpgradeInfo = root.findViewById(R.id.end_select_upgrade_info);
        selectUpgradeButton = root.findViewById(R.id.end_select_upgrade_button);
        showGamesButton = root.findViewById(R.id.end_show_games);
        keepPlayingButton = root.findViewById(R.id.end_keep_playing);
        afterSelectingGroup = root.findViewById(R.id.end_after_selecting);

        selectUpgradeButton.setText(app.getLocalizedString(R.string.dialogOk));
        showGamesButton.setText(app.getLocalizedString(R.string.endShowGamesButton));
        keepPlayingButton.setText(app.getLocalizedString(R.string.endKeepPlayingButton));
        ((TextView) root.findViewById(R.id.end_title)).setText(app.getLocalizedString(R.string.endTitle));
        ((TextView) root.findViewById(R.id.end_show_games_info)).setText(app.getLocalizedString(R.string.endShowGamesInfo));
        ((TextView) root.findViewById(R.id.end_keep_playing_info)).setText(app.getLocalizedString(R.string.endKeepPlayingInfo));

        // The order of these four labels must match upgradeOptionValues, because the spinner
        // position is used directly as the array index. Position 0 is the prompt and maps to the
        // empty key.
        ArrayList<String> upgradeOptions = new ArrayList<>();
        upgradeOptions.add(app.getLocalizedString(R.string.upgradeSelect));
        upgradeOptions.add(app.getLocalizedString(R.string.upgradeStorage));
        upgradeOptions.add(app.getLocalizedString(R.string.upgradeCompact));
        upgradeOptions.add(app.getLocalizedString(R.string.upgradeRange));
        StringBuffer info = new StringBuffer();
        // The numbers 10, 10 and 20 are format arguments for the localized info strings, fixed
        // here rather than read from game data.
        info.append(app.getLocalizedString(R.string.upgradeStorage) + " - " + app.getLocalizedString(R.string.upgradeStorageInfo, 10)).append("\n");
        info.append(app.getLocalizedString(R.string.upgradeCompact) + " - " + app.getLocalizedString(R.string.upgradeCompactInfo, 10)).append("\n");
        info.append(app.getLocalizedString(R.string.upgradeRange) + " - " + app.getLocalizedString(R.string.upgradeRangeInfo, 20)).append("\n");
        selectUpgradeInfo.setText(info);
        ArrayAdapter<String> upgradeAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, upgradeOptions);
        upgradeAdapter.setDropDownViewResource(R.layout.og_simple_spinner_dropdown_item);
        selectUpgradeSpinner.setAdapter(upgradeAdapter);

        // Integer division truncates to whole hours before the split into days and hours. For
        // example, 183,600,000 ms is 51 hours, giving 2 days and 3 hours (51 - 48).
        long time = endViewModel.getGameTime() / 3600000;// 1 hour in milliseconds
        int days = (int) (time / 24);
        int hours = (int) (time - days * 24);
        ((TextView) root.findViewById(R.id.end_info)).setText(app.getLocalizedString(R.string.endInfoStat, days, hours) + "\n\n" + app.getLocalizedString(R.string.endInfo) + " " + app.getLocalizedString(R.string.endInfoPlan));

        // The view model may already hold an upgrade selection
        final Integer selectedUpgrade = endViewModel.getSelectedUpgrade().getValue();
        // Index 0 is the prompt, so only a real earlier choice is restored, and this happens
        // before the item listener is attached.
        if (selectedUpgrade != null && selectedUpgrade > 0) {
            selectUpgradeSpinner.setSelection(selectedUpgrade);
        }

        selectUpgradeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                endViewModel.setSelectedUpgrade(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        endViewModel.getSelectedUpgrade().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer upgradeIdx) {
                // Null or 0 means no upgrade is chosen, so the OK button is dimmed to 0.2 alpha
                // and disabled.
                boolean allow = upgradeIdx != null && upgradeIdx > 0;
                selectUpgradeButton.setAlpha(allow ? 1.0f : 0.2f);
                selectUpgradeButton.setEnabled(allow);
            }
        });

        Db.getInstance().getGameRounds().observe(getViewLifecycleOwner(), new Observer<ArrayList<GameRoundInfo>>() {
            @Override
            public void onChanged(ArrayList<GameRoundInfo> gameRoundInfos) {
                // The callback ignores the list it receives and looks up the current round by id,
                // so any change to the round list rechecks this round. Nothing here hides the
                // follow-up group again once it is shown.
                GameRoundInfo gameRoundInfo = Db.getInstance().getGameRoundInfo(Db.getInstance().getGameRoundData().getGameId());
                if (gameRoundInfo != null && gameRoundInfo.isFinished()) {
                    // The game is finished: lock the selection and show the next panel
                    selectUpgradeSpinner.setEnabled(false);
                    selectUpgradeInfo.setVisibility(View.GONE);
                    selectUpgradeButton.setVisibility(View.GONE);
                    afterSelectingGroup.setVisibility(View.VISIBLE);
                }
            }
        });

        selectUpgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Store the selected upgrade in the game round data and save it to the server
                Integer selectedIdx = endViewModel.getSelectedUpgrade().getValue();
                // Position 0 maps to the empty key and is skipped. The chosen key is written to
                // userDb and the round is marked dirty before saveGameToServer is called.
                if (selectedIdx != null && selectedIdx != 0) {
                    Db.getInstance().getGameRoundData().userDb.setEndOfGameUpgrade(upgradeOptionValues[selectedIdx]);
                    Db.getInstance().getGameRoundData().setServerDirty(true);
                    Db.getInstance().saveGameToServer((MainActivity) getActivity(), true, false);
                }
            }
        });
        showGamesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GameRoundInfo gameRoundInfo = Db.getInstance().getGameRoundInfo(Db.getInstance().getGameRoundData().getGameId());
                // Only a finished round lets the user move on: this dialog dismisses itself, and
                // the round list opens through the activity's fragment manager.
                if (gameRoundInfo != null && gameRoundInfo.isFinished()) {
                    dismiss();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    GameRoundDialog dialog = GameRoundDialog.newInstance();
                    dialog.show(fm, GameRoundDialog.class.getName());
                }
            }
        });
        keepPlayingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GameRoundInfo gameRoundInfo = Db.getInstance().getGameRoundInfo(Db.getInstance().getGameRoundData().getGameId());
                // Unlike the games button, a missing round record also lets the user leave. While
                // the round exists but is unfinished the click does nothing, which together with
                // the non-cancelable setting keeps the dialog open.
                if (gameRoundInfo == null || gameRoundInfo.isFinished()) {
                    dismiss();
                }
            }
        });

        // Don't allow the user to simply cancel the dialog without an action
        setCancelable(false);

        return root;
    }

}
