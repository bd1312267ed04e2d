/*
 * Events screen with two panes, the game event list and the chat, switched by tapping their
 * titles. Data comes from EventsViewModel: LiveData timestamps from the event and chat stores
 * trigger updateEventList, which sets a freshly filtered list, and updateChatList, which only
 * notifies the adapter. The filter dialog and the event and phase dialogs are shown as child
 * fragments, which lets the filter dialog call back into updateEventList. A stored direction
 * preference flips the item order of both lists and picks the arrow icon.
 */
package eu.obdalia.offgrid.ui.events;

import android.content.Context;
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

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.Listable;
import eu.obdalia.offgrid.ui.ListableAdapter;
import eu.obdalia.offgrid.ui.event.EventDialog;
import eu.obdalia.offgrid.ui.phase.PhaseDialog;

public class EventsFragment extends Fragment implements ListableAdapter.ListableListener {

    private EventsViewModel eventsViewModel;
    private ListableAdapter chatAdapter;
    private ListableAdapter eventsAdapter;
    private TextView chatTitle;
    private TextView chatSubmit;
    private TextView eventsTitle;
    private ImageView filterView;
    private ImageView directionView;
    private RecyclerView chatRecyclerView;
    private RecyclerView eventsRecyclerView;
    private LinearLayoutManager chatLayoutManager;
    private LinearLayoutManager eventsLayoutManager;
    private EditText chatEnterMessage;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Scoped to this fragment, so the ViewModel survives configuration changes but is not
        // shared with other screens.
        eventsViewModel = new ViewModelProvider(this).get(EventsViewModel.class);
        // The layout root must be a ConstraintLayout, since both title click handlers cast it to
        // one.
        View root = inflater.inflate(R.layout.fragment_events, container, false);

        // Load chat if needed
        eventsViewModel.loadChatMessagesIfNotRecent((MainActivity)getActivity());

        // Get UI object references
        OffGridApplication app = OffGridApplication.getInstance();
        chatTitle = root.findViewById(R.id.chat_title);
        eventsTitle = root.findViewById(R.id.events_title);
        directionView = root.findViewById(R.id.events_direction);
        filterView = root.findViewById(R.id.events_filter);
        chatEnterMessage = root.findViewById(R.id.chat_text_edit);
        chatSubmit = root.findViewById(R.id.chat_submit);
        eventsRecyclerView = root.findViewById(R.id.events_list);
        chatRecyclerView = root.findViewById(R.id.chat_list);

        // Set strings
        chatTitle.setText(app.getLocalizedString(R.string.chatTitle));
        eventsTitle.setText(app.getLocalizedString(R.string.eventsTitle));

        // Adapters and layout managers
        eventsAdapter = new ListableAdapter(getContext(), this, true);
        eventsRecyclerView.setAdapter(eventsAdapter);
        eventsLayoutManager = new LinearLayoutManager(getContext());
        // Stacking from the end anchors the list at its last item; updateDirection later sets
        // whether the layout is reversed.
        eventsLayoutManager.setStackFromEnd(true);
        eventsRecyclerView.setLayoutManager(eventsLayoutManager);

        // At this point the chat layout manager is still null, so only the events list gets the
        // direction; the second call below applies it to the chat list once it exists.
        updateDirection();

        // A null listener means taps on chat items do nothing, which also keeps OnListableSelected
        // limited to events.
        chatAdapter = new ListableAdapter(getContext(), null, true);
        chatRecyclerView.setAdapter(chatAdapter);
        chatLayoutManager = new LinearLayoutManager(getContext());
        chatLayoutManager.setStackFromEnd(true);
        chatRecyclerView.setLayoutManager(chatLayoutManager);

        updateDirection();

        // Set up the data
        chatAdapter.setList(eventsViewModel.getChatList());

        // Data observers (the view is updated when the data changes through the adapter notification)
        eventsViewModel.getEventsUpdated().observe(getViewLifecycleOwner(), lastEntry -> {
            // Rebuilding rather than notifying, so the current filter preferences are applied
            // again to the new data.
            updateEventList();
        });

        eventsViewModel.getChatUpdated().observe(getViewLifecycleOwner(), lastEntry -> {
            updateChatList();
        });

        // View click events
        filterView.setOnClickListener(v -> {
            // Shown with the child fragment manager so the dialog's getParentFragment is this
            // fragment and can refresh the list.
            EventsFilterDialog dialog = EventsFilterDialog.newInstance();
            dialog.show(getChildFragmentManager(), EventsFilterDialog.class.getName());
        });

        // Events mode widens the events title and keeps the filter icon at 15 percent, then hides
        // the chat list and its input.
        eventsTitle.setOnClickListener(v -> {
            // Adjust UI weight
            ConstraintSet set = new ConstraintSet();
            ConstraintLayout layout = (ConstraintLayout) root;
            set.clone(layout);

            set.constrainPercentWidth(R.id.chat_title, 0.15f);
            set.constrainPercentWidth(R.id.events_title, 0.55f);
            set.constrainPercentWidth(R.id.events_filter, 0.15f);

            set.applyTo(layout);

            chatRecyclerView.setVisibility(RecyclerView.GONE);
            eventsRecyclerView.setVisibility(RecyclerView.VISIBLE);
            chatEnterMessage.setVisibility(EditText.GONE);
            chatSubmit.setVisibility(TextView.GONE);
        });

        // Chat mode gives the chat title 70 percent and the filter icon a width of 0, so filtering
        // is not reachable while chatting.
        chatTitle.setOnClickListener(v -> {
            // Adjust UI weight
            ConstraintSet set = new ConstraintSet();
            ConstraintLayout layout = (ConstraintLayout) root;
            set.clone(layout);

            set.constrainPercentWidth(R.id.chat_title, 0.7f);
            set.constrainPercentWidth(R.id.events_title, 0.15f);
            set.constrainPercentWidth(R.id.events_filter, 0.0f);

            set.applyTo(layout);

            eventsRecyclerView.setVisibility(RecyclerView.GONE);
            chatRecyclerView.setVisibility(RecyclerView.VISIBLE);
            chatEnterMessage.setVisibility(EditText.VISIBLE);
            chatSubmit.setVisibility(TextView.VISIBLE);
        });

        directionView.setOnClickListener(v -> {
            // The ViewModel flips the stored preference and updateDirection reads it back to
            // update both lists and the icon.
            eventsViewModel.toggleDirection();
            updateDirection();
        });

        chatEnterMessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The submit state is recomputed on every edit, including the clear after posting.
                updateSubmitButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        chatSubmit.setOnClickListener(v -> {
            // The button is disabled before the empty check, so for input such as "   " it stays
            // dimmed and nothing is posted.
            chatSubmit.setEnabled(false);
            chatSubmit.setAlpha(0.2f);
            String text = chatEnterMessage.getText().toString().trim();
            if (text.length() == 0) {
                // Nothing to post
                return;
            }

            // Hide keyboard on post
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The system service may be missing, so the keyboard is hidden only when a manager is
            // returned.
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }

            // Post message
            eventsViewModel.postMessage((MainActivity)getActivity(), text);
            // Clearing fires the text watcher, which leaves submit disabled until new text is
            // typed.
            chatEnterMessage.setText("");

        });

        return root;
    }

    void updateSubmitButton() {
        if (chatSubmit != null && chatEnterMessage != null) {
            // Enabled only when the trimmed text is non-empty; 0.2 alpha shows the disabled look.
            boolean enable = chatEnterMessage.getText().toString().trim().length() > 0;
            chatSubmit.setEnabled(enable);
            // Set alpha
            chatSubmit.setAlpha(enable ? 1.0f : 0.2f);
        }
    }

    void updateDirection() {
        // true means the up arrow and reversed layouts; the preference defaults to false.
        boolean direction = eventsViewModel.getDirection();

        // Each view is null-checked because this runs while onCreateView is still binding them.
        if (directionView != null) {
            directionView.setImageResource(direction ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
        }

        if (eventsLayoutManager != null) {
            eventsLayoutManager.setReverseLayout(direction);
        }

        if (chatLayoutManager != null) {
            chatLayoutManager.setReverseLayout(direction);
        }
    }

    // Reloads the filtered event list
    void updateEventList() {
        // The filter dialog can call this, so the adapter must exist first; every call reads the
        // filter preferences again.
        if (eventsAdapter != null)
            eventsAdapter.setList(eventsViewModel.getVisibleEvents(getContext()));
    }

    void updateChatList() {
        // No new list is passed here: the adapter is only told the data changed, relying on the
        // list given once in onCreateView.
        if (chatAdapter != null)
            chatAdapter.notifyDataSetChanged();
    }

    /**
     * Only the events adapter was given this listener, so every item that arrives here is an Event
     * and the cast holds.
     */
    @Override
    public void OnListableSelected(Listable listable) {
        // Triggered when a list item is tapped
        Event event = (Event) listable;

        // USER_PHASE_UP events open the phase dialog, others the event dialog
        FragmentManager childFragmentManager = getChildFragmentManager();
        // The tag lookups stop a second dialog of the same kind from opening on repeated taps. A
        // USER_PHASE_UP tap while a PhaseDialog is open falls through to the EventDialog branch.
        if (event.isType(Event.USER_PHASE_UP) && childFragmentManager.findFragmentByTag(PhaseDialog.class.getName()) == null) {
            // The phase dialog only needs the level carried by the event.
            PhaseDialog dialog = PhaseDialog.newInstance(event.getLevel());
            dialog.show(childFragmentManager, PhaseDialog.class.getName());
        } else if (childFragmentManager.findFragmentByTag(EventDialog.class.getName()) == null) {
            EventDialog dialog = EventDialog.newInstance(event);
            dialog.show(childFragmentManager, EventDialog.class.getName());
        }
    }
}
