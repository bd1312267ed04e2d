/*
 * Shows the player's inventory. Materials fill a RecyclerView, a weight line with warning
 * thresholds tracks the total carried against the maximum, and a battery line shows energy. The
 * dialog observes two LiveData sources from InventoryViewModel, the material list and a
 * user-update signal. Selecting a material opens a MaterialDialog as a child of this dialog.
 */
package eu.obdalia.offgrid.ui.inventory;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Listable;
import eu.obdalia.offgrid.data.Material;
import eu.obdalia.offgrid.ui.ListableAdapter;
import eu.obdalia.offgrid.ui.OffGridDialog;
import eu.obdalia.offgrid.ui.material.MaterialDialog;

import java.util.List;

public class InventoryDialog extends OffGridDialog
        implements ListableAdapter.ListableListener {

    private InventoryViewModel inventoryViewModel;

    public static InventoryDialog newInstance() {
        return new InventoryDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        inventoryViewModel = new ViewModelProvider(getActivity()).get(InventoryViewModel.class);
        View view = inflater.inflate(R.layout.dialog_inventory, container, false);

        ImageView image = view.findViewById(R.id.inventory_image);
        TextView title = view.findViewById(R.id.inventory_title);
        TextView text = view.findViewById(R.id.inventory_text);
        TextView warning = view.findViewById(R.id.inventory_warning);
        TextView batteryText = view.findViewById(R.id.inventory_battery_text);
        Button button = view.findViewById(R.id.inventory_close);
        RecyclerView listView = view.findViewById(R.id.inventory_materials);

        button.setText(OffGridApplication.getInstance().getLocalizedString(R.string.dialogClose));
        ListableAdapter adapter = new ListableAdapter(getContext(), this) {};
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        image.setImageResource(R.drawable.ic_backpack_24dp);
        title.setText(OffGridApplication.getInstance().getLocalizedString(R.string.invTitle));

        inventoryViewModel.getInventory().observe(getViewLifecycleOwner(), new Observer<List<Material>>() {
            @Override
            public void onChanged(final List<Material> materials) {
                // A null list leaves the previous contents and labels unchanged.
                if( materials == null )
                    return;
                adapter.setList(materials);
                // The weight total is summed as a float. The maximum is read from Db at each
                // material change and is not observed, so a change to the maximum alone does not
                // refresh this text.
                float totalWeight = 0;
                for( Material m : materials )
                    totalWeight += m.getWeight();
                OffGridApplication app = OffGridApplication.getInstance();
                double weightMax = Db.getInstance().getGameRoundData().userDb.getWeightMax();
                text.setText(app.getLocalizedString(R.string.invWeightNOfN, totalWeight, weightMax));

                // With weightMax 50, the warning appears above 45. Its text reads "full" above
                // 49.5 and "almost full" between 45 and 49.5. The text is set even while the
                // warning is hidden.
                warning.setVisibility((totalWeight > 0.9*weightMax)?View.VISIBLE:View.GONE);
                warning.setText(app.getLocalizedString((totalWeight > 0.99*weightMax)?R.string.invFull:R.string.invAlmostFull));
            }
        });
        // Any emission of the user-update LiveData redraws the battery line. The emitted value is
        // ignored, and energy is read from the view model.
        inventoryViewModel.getUserUpdated().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(Object o) {
                OffGridApplication app = OffGridApplication.getInstance();
                // Only the current energy is floored, so 7.8 of 10.0 is passed as 7.0 and 10.0.
                String t = app.getLocalizedString(R.string.invEnergyNOfN,
                        Math.floor(inventoryViewModel.getEnergy()),
                        inventoryViewModel.getEnergyMax());
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                // A 16-size battery icon is placed before the text in the same spannable.
                ImageUtil.addImage(InventoryDialog.this.getContext(), ssb, R.drawable.ic_battery_charging_full_black_24dp, 16);
                ssb.append(t);
                batteryText.setText(ssb);
            }
        });

        return view;
    }

    @Override
    protected int getWindowAnimationStyle() {
        return R.style.DialogFromInventoryButtonAnimation;
    }

    @Override
    public void OnListableSelected(Listable li) {
        // The cast relies on the adapter being filled only with Material lists by the observer
        // above.
        Material m = (Material)li;
        // The child fragment manager ties the material dialog to this dialog's lifecycle.
        MaterialDialog.newInstance(m).show(getChildFragmentManager(), MaterialDialog.class.getName());
    }
}
