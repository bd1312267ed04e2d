/*
 * Lets the player pick, start or remove a game round. On creation it asks the activity-scoped
 * GameRoundViewModel to load rounds from the server, then rebuilds its list each time the
 * game-round LiveData changes: a null value shows a loading row, and a list shows one row per
 * round. Picking a row dismisses the dialog, clears queued messages, resets the map mode and loads
 * that round. When no local round exists, the dialog cannot be cancelled, and an empty server list
 * starts a new game at once. Posted snack-bar messages reveal a retry control, and a change of
 * signed-in account reloads the list.
 */
package eu.obdalia.offgrid.ui.gameround;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.signin.SignInUsingCredentialManager;
import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.GameRoundInfo;
import eu.obdalia.offgrid.ui.OffGridDialog;
import eu.obdalia.offgrid.ui.SnackBarMessageListener;
import eu.obdalia.offgrid.ui.map.MapViewModel;
import eu.obdalia.offgrid.ui.map.mode.MapMode;

import java.util.ArrayList;

public class GameRoundDialog extends OffGridDialog implements
        SnackBarMessageListener {

    private GameRoundViewModel gameRoundViewModel;
    LinearLayout existingGamesView;
    TextView retryView;
    MapViewModel mapViewModel;

    public static GameRoundDialog newInstance() {
        return new GameRoundDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Both view models are scoped to the activity, so this dialog shares the same instances as
        // other fragments of that activity, and their state outlives the dialog.
        gameRoundViewModel = new ViewModelProvider(getActivity()).get(GameRoundViewModel.class);
        mapViewModel = new ViewModelProvider(getActivity()).get(MapViewModel.class);
        OffGridApplication app = OffGridApplication.getInstance();
        // The load is requested before the observer below is registered. This is harmless, because
        // LiveData hands its latest value to a newly registered observer.
        gameRoundViewModel.loadGameRounds((MainActivity) getActivity());
        View view = inflater.inflate(R.layout.dialog_game_round, container, false);

        TextView newButton = view.findViewById(R.id.game_rounds_new);
        TextView newInfoView = view.findViewById(R.id.game_rounds_new_info);
        existingGamesView = view.findViewById(R.id.game_rounds_existing);
        TextView cancelView = view.findViewById(R.id.game_rounds_cancel);
        retryView = view.findViewById(R.id.game_rounds_retry);
        TextView titleView = view.findViewById(R.id.game_rounds_title);

        // Every visible label is set from the application's localized strings rather than from the
        // layout.
        titleView.setText(app.getLocalizedString(R.string.gamesTitle));
        newButton.setText(app.getLocalizedString(R.string.gamesStartNewButton));
        newInfoView.setText(app.getLocalizedString(R.string.gamesStartNewInfo));
        cancelView.setText(app.getLocalizedString(R.string.dialogCancel));
        retryView.setText(app.getLocalizedString(R.string.generalRetry));

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewGame();
            }
        });
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry hides itself before reloading and becomes visible again only through
                // onSnackBarMessagesPosted.
                retryView.setVisibility(View.GONE);
                gameRoundViewModel.loadGameRounds((MainActivity) getActivity());
            }
        });

        gameRoundViewModel.getGameRounds().observe(getViewLifecycleOwner(),
                new Observer<ArrayList<GameRoundInfo>>() {
                    @Override
                    public void onChanged(final ArrayList<GameRoundInfo> gameRounds) {
                        // A null value means loading is still under way. An empty list with no
                        // local round starts a new game. An empty list while a local round exists
                        // falls through to the else branch and shows an empty list.
                        if( gameRounds != null && gameRounds.size() == 0 && !gameRoundViewModel.hasGameRoundData() ) {
                            // Nothing on server, and nothing present locally either.
                            // Start a new game immediately, no questions asked.
                            startNewGame();
                        }
                        else {
                            // Clearing first makes each emission replace the rows instead of
                            // appending to them.
                            existingGamesView.removeAllViews();
                            LayoutInflater li = getLayoutInflater();
                            if (gameRounds == null) {
                                View v = li.inflate(R.layout.dialog_game_round_loading,
                                        existingGamesView, false);
                                ((TextView) v.findViewById(R.id.game_rounds_loading_text))
                                        .setText(OffGridApplication.getInstance().getLocalizedString(R.string.generalLoading));
                                existingGamesView.addView(v);
                            } else {
                                for (GameRoundInfo gri : gameRounds) {
                                    final View dialogItem = li.inflate(R.layout.dialog_game_round_item,
                                            existingGamesView, false);
                                    final TextView itemButton = dialogItem.findViewById(R.id.game_rounds_item_button);
                                    TextView itemText = dialogItem.findViewById(R.id.game_rounds_item_text);
                                    final TextView removeToggle = dialogItem.findViewById(R.id.game_rounds_item_remove_toggle);
                                    final CheckBox removeConfirm = dialogItem.findViewById(R.id.game_rounds_item_remove_confirm);
                                    final TextView removeDo = dialogItem.findViewById(R.id.game_rounds_item_remove_do);
                                    itemButton.setText(gri.getTitle());
                                    itemText.setText(gri.getDescription());
                                    // Each row's lambda captures its own gri. The dialog is
                                    // dismissed and the message queue cleared before the chosen
                                    // round is loaded in normal map mode.
                                    dialogItem.setOnClickListener(v -> {
                                        dismiss();
                                        MessageQueue.getInstance().clearMessages();
                                        mapViewModel.setMode(MapMode.getNormalMapMode());
                                        gameRoundViewModel.loadGame(gri, (MainActivity) getActivity() );
                                    });

                                    // Removal is offered only for rounds at level 20 or below. For
                                    // example, level 20 shows the toggle, and level 21 hides it.
                                    removeToggle.setVisibility((gri.getLevel() <= 20)?View.VISIBLE:View.GONE);
                                    removeToggle.setOnClickListener(v -> {
                                        // The toggle shows or hides the checkbox and the remove
                                        // button together. It always unticks the checkbox, so a
                                        // tick from an earlier opening does not carry over.
                                        boolean showConfirm = (removeConfirm.getVisibility() == View.GONE);
                                        removeConfirm.setChecked(false);
                                        removeConfirm.setVisibility((showConfirm) ? View.VISIBLE : View.GONE);
                                        removeDo.setVisibility((showConfirm) ? View.VISIBLE : View.GONE);
                                    });
                                    removeDo.setOnClickListener(v -> {
                                        // A click on the remove button does nothing unless the
                                        // confirmation box is ticked.
                                        if( !removeConfirm.isChecked() )
                                            return;
                                        // Dimming and disabling the row's controls stops repeated
                                        // remove requests. The row stays dimmed until the next
                                        // list emission rebuilds all rows.
                                        removeConfirm.setAlpha(0.2f);
                                        removeDo.setEnabled(false);
                                        removeDo.setAlpha(0.2f);
                                        // Push the removing message to the queue.
                                        MessageQueue.addMessage(new Message(app.getLocalizedString(R.string.generalRemoving)));
                                        gameRoundViewModel.removeGameRound((MainActivity) getActivity(), gri.getId());
                                    });
                                    existingGamesView.addView(dialogItem);
                                }
                            }
                        }
                    }
                });

        // With no local round to fall back to, the player must choose or start a game, so the
        // dialog offers no cancel path.
        if( !gameRoundViewModel.hasGameRoundData() ) {
            // Hide the cancel button.
            cancelView.setVisibility(View.GONE);
            // A game must be selected, don't close the dialog by back key or any method.
            setCancelable(false);
        }

        // If the account LiveData already holds a value, observing it delivers that value at once,
        // which requests a second load besides the one above.
        SignInUsingCredentialManager.getSelectedAccount().observe(getViewLifecycleOwner(),
                account -> {
                    gameRoundViewModel.loadGameRounds((MainActivity) getActivity());
                });
        return view;
    }

    /**
     * The map mode is set to normal and the dialog dismissed before the new round is created.
     * Queued messages are then cleared, and hint arrows are shown.
     */
    private void startNewGame() {
        mapViewModel.setMode(MapMode.getNormalMapMode());
        dismiss();

        gameRoundViewModel.startNew();
        MessageQueue.getInstance().clearMessages();
        // When starting a new game, show the arrows giving a hint
        // that there is something to do.
        ((MainActivity)getActivity()).showInitialArrows();
    }

    @Override
    public void onSnackBarMessagesPosted() {
        // The check covers a call that arrives before onCreateView has assigned the retry view.
        if( retryView != null )
            retryView.setVisibility(View.VISIBLE);
    }
}
