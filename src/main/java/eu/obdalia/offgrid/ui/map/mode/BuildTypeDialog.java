/*
 * Lists the facility types the player may build and passes the chosen one on to MapViewModel.
 * Opening the dialog resets the available types, and their LiveData feeds the adapter, so each
 * opening starts from the reset list. Selections come back through OnListableSelected, because the
 * dialog registers itself with the adapter as its listener.
 */
package eu.obdalia.offgrid.ui.map.mode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.Listable;
import eu.obdalia.offgrid.ui.ListableAdapter;
import eu.obdalia.offgrid.ui.OffGridDialog;
import eu.obdalia.offgrid.ui.map.MapViewModel;

public class BuildTypeDialog extends OffGridDialog implements ListableAdapter.ListableListener {

    private MapViewModel mapViewModel;

    public BuildTypeDialog() {
        super();
    }

    public static BuildTypeDialog newInstance() {
        return new BuildTypeDialog();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Scoped to the activity, so this is the same MapViewModel that receives the final
        // selection.
        mapViewModel = new ViewModelProvider(getActivity()).get(MapViewModel.class);
        mapViewModel.resetAvailableFacilityTypes();

        OffGridApplication app = OffGridApplication.getInstance();

        final View root = inflater.inflate(R.layout.dialog_buildtype, container, false);
        final TextView title = root.findViewById(R.id.buildtype_title);
        final RecyclerView list = root.findViewById(R.id.buildtype_list);
        final TextView cancel = root.findViewById(R.id.buildtype_cancel);
        cancel.setText(app.getLocalizedString(R.string.dialogCancel));

        title.setText(OffGridApplication.getInstance()
                .getLocalizedString(R.string.mapBuildTypeTitle));

        final ListableAdapter adapter = new ListableAdapter(getContext(), this);
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // Each list the model emits, whether the reset list or the WAREHOUSE sub-list, replaces
        // the adapter contents while the view is alive.
        mapViewModel.getAvailableFacilityTypes().observe(getViewLifecycleOwner(), listables -> {
            adapter.setList(listables);
        });

        cancel.setOnClickListener(view -> dismiss());

        return root;
    }

    @Override
    public void OnListableSelected(Listable listable) {
        // Type id WAREHOUSE opens a sub-list in place and keeps the dialog open. Any other choice
        // dismisses first, then is forwarded.
        if (listable instanceof FacilityType && ((FacilityType)listable).getId() == FacilityType.WAREHOUSE) {
            // Replaces the observed list, and the observer above then pushes the new list into the
            // adapter.
            mapViewModel.setAvailableFacilityTypesOn(FacilityType.WAREHOUSE);
        } else {
            dismiss();
            mapViewModel.OnListableSelected(listable);
        }
    }
}
