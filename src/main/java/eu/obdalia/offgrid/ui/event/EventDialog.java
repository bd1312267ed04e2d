/*
 * Shows one game event in a dialog and offers two ways onward: jumping to the event's position on
 * the map, or opening the dialog of the facility it refers to. newInstance stores only the event
 * id in the fragment arguments. onCreateView hands that id to the activity-scoped EventViewModel,
 * whose LiveData then delivers the event to an observer that fills the image, title, text and the
 * visibility of both link rows. The click handlers read the current LiveData value rather than a
 * field, so they act on whatever event the view model last posted.
 */
package eu.obdalia.offgrid.ui.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.ui.OffGridDialog;
import eu.obdalia.offgrid.ui.facility.FacilityDialog;

/**
 * A dialog showing the details of an {@link Event}.
 * Use the {@link #newInstance} factory method to
 * create an instance of this fragment.
 */
public class EventDialog extends OffGridDialog {

    /**
     * Key under which the event id travels in the argument bundle; newInstance and onCreateView
     * must use the same key.
     */
    private static String ARG_EVENT_ID = "eventId";

    private EventViewModel eventViewModel;
    private ImageView imageView;
    private TextView titleView;
    private TextView textView;
    private TextView gotoLocationView;
    private TextView gotoLocationViewInfo;
    private TextView openFacilityView;
    private TextView openFacilityViewInfo;

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment {@link EventDialog}.
     */
    public static EventDialog newInstance(Event event) {
        Bundle args = new Bundle();
        // Only the id is stored, not the Event, so a recreated dialog rebuilds from its arguments
        // and reloads the event from the event database.
        args.putInt(ARG_EVENT_ID, event.getId());
        EventDialog fragment = new EventDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to the activity, so the view model and its selected event are shared with any
        // other fragment of the same activity that asks for EventViewModel.
        eventViewModel = new ViewModelProvider(getActivity())
                .get(EventViewModel.class);

        OffGridApplication app = OffGridApplication.getInstance();

        Bundle args = getArguments();
        // Without the id argument the view model keeps whatever event was selected before, and the
        // dialog shows that one.
        if (args != null && args.containsKey(ARG_EVENT_ID)) {
            // setSelectedEvent posts its value, so the views are filled on a later main-thread
            // pass, not within this call.
            eventViewModel.setSelectedEvent(args.getInt(ARG_EVENT_ID));
        }

        View view = inflater.inflate(R.layout.dialog_event, container, false);

        imageView = view.findViewById(R.id.event_image);
        titleView = view.findViewById(R.id.event_title);
        textView = view.findViewById(R.id.event_text);
        gotoLocationView = view.findViewById(R.id.event_goto_location);
        gotoLocationViewInfo = view.findViewById(R.id.event_goto_location_info);
        openFacilityView = view.findViewById(R.id.event_open_facility);
        openFacilityViewInfo = view.findViewById(R.id.event_open_facility_info);


        Button closeButton = view.findViewById(R.id.event_close);

        gotoLocationView.setText(app.getLocalizedString(R.string.generalShowOnMap));
        gotoLocationViewInfo.setText(app.getLocalizedString(R.string.generalShowOnMapInfo));
        openFacilityView.setText(app.getLocalizedString(R.string.generalOpenFacilityView));
        openFacilityViewInfo.setText(app.getLocalizedString(R.string.generalOpenFacilityViewInfo));
        closeButton.setText(app.getLocalizedString(R.string.dialogClose));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        gotoLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value may still be null if the posted event has not arrived yet or the id is
                // unknown; the click then does nothing.
                Event event = eventViewModel.getSelectedEvent().getValue();
                if (event == null || event.getEventPos() == null) {
                    return;
                }
                // The dialog is closed before the activity switches to the map, so it does not
                // stay on top of the map view.
                dismiss();
                ((MainActivity)getActivity()).backToMapLocation(event.getEventPos());
            }
        });

        openFacilityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Event event = eventViewModel.getSelectedEvent().getValue();
                // The facility is looked up by its id, so an event without a position opens it too.
                if (event == null) {
                    return;
                }
                GameRoundData gameRoundData = Db.getInstance().getGameRoundData();
                // A facility id that is not in facilityDb yields null; the user then gets a queued
                // message and the dialog stays open.
                Facility facility = gameRoundData.facilityDb.get(event.getFacility());
                if (facility == null) {
                    MessageQueue.addMessage(new Message(
                            OffGridApplication.getInstance().getLocalizedString(R.string.generalNoSuchFacility)));
                    return;
                }
                dismiss();
                // Shown through the parent fragment manager rather than this dialog's own child
                // manager, which belongs to the dialog that has just been dismissed.
                FacilityDialog.newInstance(facility).show(getParentFragmentManager(), FacilityDialog.class.getName());
            }
        });

        // Bound to the view lifecycle, so updates stop when the view is destroyed; while the
        // dialog is open, each eventDb update re-posts the event and refreshes all views.
        eventViewModel.getSelectedEvent().observe(getViewLifecycleOwner(), new Observer<Event>() {
            @Override
            public void onChanged(Event event) {
                // A null event, as for an unknown id, leaves the layout's default content in
                // place.
                if (event == null) {
                    return;
                }
                OffGridApplication app = OffGridApplication.getInstance();
                imageView.setImageResource(event.getImage());
                titleView.setText(event.getTitle());
                textView.setText(event.getDescription());
                // The label and info text of each link are shown or hidden together.
                gotoLocationView.setVisibility(event.hasEventLocation() ? View.VISIBLE : View.GONE);
                gotoLocationViewInfo.setVisibility(event.hasEventLocation() ? View.VISIBLE : View.GONE);
                openFacilityView.setVisibility(event.hasFacility() ? View.VISIBLE : View.GONE);
                openFacilityViewInfo.setVisibility(event.hasFacility() ? View.VISIBLE : View.GONE);
            }
        });

        return view;
    }
}
