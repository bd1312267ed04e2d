/*
 * Lists the player's facilities with a type filter and a sort order, both chosen from spinners and
 * kept as user preferences through FacilitiesViewModel. Each spinner listener writes the choice to
 * the view model and then rebuilds the list through updateList, which also refreshes the count
 * line. Facility database updates trigger the same rebuild. The action button, shown only while a
 * specific type is filtered, opens FacilitiesActionDialog, and tapping an entry opens the
 * FacilityDialog for that facility.
 */
package eu.obdalia.offgrid.ui.facilities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.Listable;
import eu.obdalia.offgrid.ui.ListableAdapter;
import eu.obdalia.offgrid.ui.facility.FacilityDialog;

import java.util.ArrayList;

public class FacilitiesFragment extends Fragment implements ListableAdapter.ListableListener {

    private FacilitiesViewModel listViewModel;
    private TextView listInfo;
    private TextView actionButton;
    private ListableAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Activity scope lets FacilitiesActionDialog read the same filter and act on the same
        // filtered list.
        listViewModel = new ViewModelProvider(requireActivity())
                .get(FacilitiesViewModel.class);

        OffGridApplication app = OffGridApplication.getInstance();

        View view = inflater.inflate(R.layout.fragment_list, container, false);

        // Filter spinner
        Spinner titleSpinner = view.findViewById(R.id.list_title_spinner);

        // Sort spinner
        Spinner sortSpinner = view.findViewById(R.id.list_sort_spinner);

        // Facilities count info view
        listInfo = view.findViewById(R.id.list_info);

        // Facilities action dialog view
        actionButton = view.findViewById(R.id.list_action);

        // Facility type filter selection
        class FacFilter {
            /**
             * A null type stands for the unfiltered entry; ArrayAdapter displays each entry
             * through toString, so the first entry shows the facilities title and the others their
             * type title.
             */
            final FacilityType facType;
            FacFilter(FacilityType type) {
                this.facType = type;
            }
            @Override
            public String toString() {
                if (facType == null) {
                    return app.getLocalizedString(R.string.facilitiesTitle);
                }
                return facType.getTitle().toString();
            }
        }

        // Construct filter list
        ArrayList<FacFilter> values = new ArrayList<>();
        // The unfiltered entry is always at position 0, which the selection listener maps back to
        // filter id 0 and uses to hide the action button.
        values.add(new FacFilter(null));
        // Only the types available in the current phase of targetDb are offered.
        ArrayList<FacilityType> availableTypes = listViewModel.getAvailableFacTypes();
        for (FacilityType facType : availableTypes) {
            values.add(new FacFilter(facType));
        }

        ArrayAdapter<FacFilter> spinnerAdapter =
                new ArrayAdapter<>(requireContext(), R.layout.title_spinner_item, values);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        titleSpinner.setAdapter(spinnerAdapter);

        // If the saved type is not among the available types, no entry matches and the spinner stays
        // on "all". The listener then stores 0 when the spinner reports its initial selection.
        int prevSel = listViewModel.getFacTypeFilter();
        for (int i=0; i<values.size(); i++) {
            // Matching by type id rather than by position keeps the saved choice correct even when
            // the set of available types differs from the last visit.
            if (values.get(i).facType != null && values.get(i).facType.getId() == prevSel) {
                titleSpinner.setSelection(i);
            }
        }

        titleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: with entries all, A (id 3) and B (id 5), choosing position 2 stores 5,
                // and position 0 stores 0.
                listViewModel.setFilterType(values.get(position).facType == null ? 0 : values.get(position).facType.getId());
                updateList();
                if (actionButton != null) {
                    // The action button is offered only while a single type is filtered.
                    actionButton.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Facilities sort order
        ArrayList<String> sortValues = listViewModel.getSortOptions();
        ArrayAdapter<String> sortSpinnerAdapter =
                new ArrayAdapter<>(requireContext(), R.layout.title_spinner_item, sortValues);
        sortSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(sortSpinnerAdapter);

        int prevSelSort = listViewModel.getSort();
        // A stored sort index beyond the three options is ignored, and the spinner stays on its
        // first entry.
        if (prevSelSort < sortValues.size()) {
            sortSpinner.setSelection(prevSelSort);
        }

        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as the sort code read by getFacComparator: 0 by
                // id, 1 by distance to the user, 2 by performance.
                listViewModel.setSort(position);
                updateList();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Facilities list
        RecyclerView list = view.findViewById(R.id.list_list);
        adapter = new ListableAdapter(getContext(), this);
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(getContext()));

        // Re-filters and re-sorts whenever facilityDb reports a change, such as after a bulk
        // enable or disable.
        listViewModel.getFacUpdated().observe(getViewLifecycleOwner(), l -> {
            updateList();
        });

        actionButton.setOnClickListener(v -> {
            FragmentManager fm = getChildFragmentManager();
            String tag = FacilitiesActionDialog.class.getName();
            // Looking the dialog up by its tag first keeps a second tap from opening another copy
            // on top.
            Fragment frag = fm.findFragmentByTag(tag);
            if (frag == null) {
                FacilitiesActionDialog.newInstance().show(fm, tag);
            }
        });

        return view;
    }

    private void updateList() {
        // The null checks let this run before the list and count views are set up; the count shown
        // is the size of the filtered list just given to the adapter.
        if (adapter != null) {
            OffGridApplication app = OffGridApplication.getInstance();
            adapter.setList(listViewModel.getAllFacilitiesFiltered());
            if (listInfo != null) {
                listInfo.setText(app.getLocalizedString(R.string.facilitiesCount, adapter.getItemCount()));
            }
        }
    }


    @Override
    public void OnListableSelected(Listable listable) {
        // The cast relies on this adapter being filled only by updateList, which passes
        // facilities.
        Facility facility = (Facility) listable;
        // Uses the activity's fragment manager, whereas the action dialog uses this fragment's
        // child manager.
        FacilityDialog.newInstance(facility).show(requireActivity().getSupportFragmentManager(), FacilityDialog.class.getName());
    }



}
