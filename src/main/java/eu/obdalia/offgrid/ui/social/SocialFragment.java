/*
 * Builds the social screen: a chat list backed by the shared chat store, a text box with a submit
 * button, a toggle for the chat's display direction, and views that open fixed web pages. On
 * creation it asks the view model for a chat sync unless a recent one exists, hands the store's
 * list to the adapter, and redraws whenever the store's update LiveData fires. Sending goes
 * through the view model to the same sync call. The direction toggle writes a user preference that
 * updateDirection reads back to set both the arrow icon and the list order.
 */
package eu.obdalia.offgrid.ui.social;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.ui.ListableAdapter;

public class SocialFragment extends Fragment {
    private SocialViewModel socialViewModel;

    private ImageView directionView;
    private EditText chatEnterMessage;
    private TextView chatSubmit;

    private RecyclerView chatRecyclerView;
    private ListableAdapter chatAdapter;
    private LinearLayoutManager chatLayoutManager;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to this fragment, unlike the activity-scoped view model used by the phase dialog.
        socialViewModel = new ViewModelProvider(this).get(SocialViewModel.class);
        View root = inflater.inflate(R.layout.fragment_social, container, false);

        // Syncs only when the chat store reports no recent sync; the observer registered below
        // redraws the list when the store signals an update.
        socialViewModel.loadChatMessagesIfNotRecent((MainActivity)getActivity());

        OffGridApplication.getInstance();

        directionView = root.findViewById(R.id.chat_direction);
        chatEnterMessage = root.findViewById(R.id.chat_text_edit);
        chatSubmit = root.findViewById(R.id.chat_submit);

        chatRecyclerView = root.findViewById(R.id.chat_list);
        // Created with no list; setList supplies the store's list after the direction has been
        // applied.
        chatAdapter = new ListableAdapter(getContext(), null, true);
        chatRecyclerView.setAdapter(chatAdapter);
        chatLayoutManager = new LinearLayoutManager(getContext());
        // With stackFromEnd a short chat list fills from the bottom of the view rather than the
        // top.
        chatLayoutManager.setStackFromEnd(true);
        chatRecyclerView.setLayoutManager(chatLayoutManager);

        // Applied before the list is filled, so the first layout already uses the stored
        // direction.
        updateDirection();

        chatAdapter.setList(socialViewModel.getChatList());
        // The observer only notifies the adapter and never calls setList again, so updates appear
        // through the list instance handed to setList.
        socialViewModel.getChatUpdated().observe(getViewLifecycleOwner(), lastModified -> {
            updateChatList();
        });

        directionView.setOnClickListener((view) -> {
            socialViewModel.toggleDirection();
            updateDirection();
        });

        chatEnterMessage.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitButton();
            }
        });

        chatSubmit.setOnClickListener((view) -> {
            // Disabled at once so a second tap cannot post the same text twice; blank text returns
            // here with the button left disabled, matching updateSubmitButton's rule.
            chatSubmit.setEnabled(false);
            chatSubmit.setAlpha(0.2f);
            final String message = chatEnterMessage.getText().toString().trim();
            if (message.length() == 0) {
                return;
            }

            // Hides the soft keyboard; getSystemService can return null, hence the check.
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            socialViewModel.postMessage((MainActivity)getActivity(), message);
            // Clearing the field fires onTextChanged, so updateSubmitButton runs again and keeps
            // the button disabled until new text is typed.
            chatEnterMessage.setText("");
        });

        // Social links text
        View.OnClickListener linkListener;
        // Each link view gets its own listener that opens one fixed web address through openLink.
        linkListener = (v) -> { openLink("https://discord.com/channels/506674247041810440/632902509840826388"); };
        root.findViewById(R.id.links_discord_channel).setOnClickListener(linkListener);
        linkListener = (v) -> { openLink("https://discord.gg/G9kwY6VHXq"); };
        root.findViewById(R.id.links_discord_invite).setOnClickListener(linkListener);
        linkListener = (v) -> { openLink("https://offgrid.example/offgrid/"); };
        root.findViewById(R.id.links_website_link).setOnClickListener(linkListener);
        linkListener = (v) -> { openLink("https://offgrid.miraheze.org/"); };
        root.findViewById(R.id.links_doc_wiki).setOnClickListener(linkListener);

        return root;
    }

    void updateSubmitButton() {
        // Guards against calls before onCreateView has bound the views.
        if (chatSubmit != null && chatEnterMessage != null) {
            // Example: "  " trims to length 0, so the button is disabled and dimmed to alpha 0.2;
            // "hi " trims to length 2 and gets full opacity.
            boolean enabled = (chatEnterMessage.getText().toString().trim().length() > 0);
            chatSubmit.setEnabled(enabled);
            chatSubmit.setAlpha(enabled ? 1.0f : 0.2f);
        }
    }

    void updateDirection() {
        // true gives a reversed layout with an up arrow; false, the preference default, gives a
        // normal layout with a down arrow.
        boolean direction = socialViewModel.getDirection();

        if (directionView != null) {
            directionView.setImageResource(direction
                    ? R.drawable.ic_arrow_up
                    : R.drawable.ic_arrow_down);
        }

        if (chatLayoutManager != null) {
            chatLayoutManager.setReverseLayout(direction);
        }
    }

    void updateChatList() {
        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
    }

    void openLink(String link) {
        Uri uri = Uri.parse(link);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // If no app can view the link, startActivity throws; any exception is caught and
            // turned into an in-app message naming the link instead of crashing the screen.
            startActivity(intent);
        }
        catch (Exception e) {
            OffGridApplication app = OffGridApplication.getInstance();
            String text = app.getLocalizedString(R.string.messageString,
                    "Your device could not handle web page link: " + link + ", that is a bit odd.",
                    0);
            MessageQueue.addMessage(new Message(text));
        }
    }
}
