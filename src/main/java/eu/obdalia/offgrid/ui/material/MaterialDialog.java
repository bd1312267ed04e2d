/*
 * Shows one material's image, text and amounts carried and on the ground, with controls to move
 * items between the user and the ground and to dispose of a ground material. The material id
 * travels in the fragment arguments to the activity-scoped MaterialViewModel, and its
 * selected-material LiveData drives every refresh of the views through one observer. All six
 * transfer buttons share one click listener that turns the tapped button into a signed delta and
 * hands it to the view model. For ground materials, user location updates recompute the inRange
 * flag and the warning text, and that flag gates every transfer. Dismissing the dialog lets the
 * view model remove emptied ground materials.
 */
package eu.obdalia.offgrid.ui.material;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OGLocationSingleton;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Material;
import eu.obdalia.offgrid.ui.OffGridDialog;

public class MaterialDialog extends OffGridDialog {

    private static final String ARG_MATERIAL_ID = "material";
    /**
     * Supplies both the user location LiveData observed for ground materials and the range warning
     * used by onLocationUpdated.
     */
    private OGLocationSingleton locationSingleton = OGLocationSingleton.getInstance();
    /**
     * Obtained from the activity's ViewModelProvider, so it is shared with other fragments and
     * outlives this dialog.
     */
    private MaterialViewModel materialViewModel;
    private TextView invAmountView;
    private TextView groundAmountView;
    private TextView transferButton;
    private TextView transferGround1;
    private TextView transferGround10;
    private TextView transferGroundAll;
    private TextView transferUser1;
    private TextView transferUser10;
    private TextView transferUserAll;
    private View transferGroup;
    private TextView disposeButton;
    private View disposeGroup;
    private CheckBox disposeConfirm;
    private TextView disposeDo;
    private TextView warningText;
    /**
     * Starts false, so a ground material cannot be transferred until onLocationUpdated finds no
     * range warning; only onLocationUpdated writes it.
     */
    boolean inRange = false;


    /**
     * Creates a new instance of this dialog for the given material.
     */
    public static MaterialDialog newInstance(Material material) {
        Bundle args = new Bundle();
        // Only the id is stored; the view model resolves it to the current Material object from
        // the material database.
        args.putInt(ARG_MATERIAL_ID, material.getId());
        MaterialDialog fragment = new MaterialDialog();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        materialViewModel = new ViewModelProvider(requireActivity()).get(MaterialViewModel.class);
        OffGridApplication ogApp = OffGridApplication.getInstance();
        // Reset because the shared view model outlives the dialog; otherwise the drop controls
        // would reopen in the state left by an earlier dialog.
        materialViewModel.setDropOpened(false);

        // Want to know which material to display?
        Bundle args = getArguments();
        if(args != null) {
            // Without this argument the view model keeps whatever material it had selected before.
            if(args.containsKey(ARG_MATERIAL_ID)) {
                int selectedMaterialId = args.getInt(ARG_MATERIAL_ID);
                materialViewModel.setSelectedMaterial(selectedMaterialId);
            }
        }

        View root = inflater.inflate(R.layout.dialog_material, container, false);

        ImageView materialImage = root.findViewById(R.id.material_image);
        TextView materialTitle = root.findViewById(R.id.material_title);
        TextView materialText = root.findViewById(R.id.material_text);
        TextView materialInvInfo = root.findViewById(R.id.material_info_inventory);
        transferGroup = root.findViewById(R.id.material_transfer_group);
        transferButton = root.findViewById(R.id.material_transfer_button);
        disposeButton = root.findViewById(R.id.material_dispose_button);
        disposeGroup = root.findViewById(R.id.material_dispose_group);
        disposeConfirm = root.findViewById(R.id.material_dispose_confirm);
        disposeDo = root.findViewById(R.id.material_dispose_do);

        warningText = root.findViewById(R.id.material_warning_text);
        warningText.setVisibility(View.INVISIBLE);


        ImageView materialUserFullness = root.findViewById(R.id.material_transfer_user_fullness);

        invAmountView = root.findViewById(R.id.material_transfer_user_amount);
        groundAmountView = root.findViewById(R.id.material_transfer_ground_amount);
        TextView close = root.findViewById(R.id.material_close);

        transferGroundAll = root.findViewById(R.id.material_transfer_ground);
        transferGround10 = root.findViewById(R.id.material_transfer_ground_10);
        transferGround1 = root.findViewById(R.id.material_transfer_ground_1);

        transferUserAll = root.findViewById(R.id.material_transfer_user);
        transferUser10  = root.findViewById(R.id.material_transfer_user_10);
        transferUser1   = root.findViewById(R.id.material_transfer_user_1);

        transferButton.setText(ogApp.getLocalizedString(R.string.materialDropButton));
        TextView divider = root.findViewById(R.id.material_transfer_divider);
        divider.setText(ogApp.getLocalizedString(R.string.facMaterialFullTransferTitle));

        close.setText(ogApp.getLocalizedString(R.string.dialogClose));
        disposeButton.setText(R.string.materialDisposeButton);
        disposeConfirm.setText(R.string.materialDisposeConfirm);
        disposeDo.setText(R.string.materialDisposeDo);


        close.setOnClickListener((view) -> {
            this.dismiss();
        });

        // Drop materials?
        transferButton.setOnClickListener((view) -> {
            transferButton.setVisibility(View.GONE);
            transferGroup.setVisibility(View.VISIBLE);
            // Remembered so that the material observer keeps the drop controls open when the
            // material is refreshed after a transfer.
            materialViewModel.setDropOpened(true);
        });


        // Buttons to drop/pick up materials.
        View.OnClickListener dropListener = (View view) -> {
            Material m = materialViewModel.getSelectedMaterial().getValue();
            // Only ok if material is in inventory or in range.
            if(m == null || (m.isAtGround() && !inRange)) {
                return;
            }

            int amount = 0;

            // Each button is matched by view id to a signed delta: negative moves items to the
            // ground, positive to the user. For example, with 7 carried, the ground "all" button
            // gives -7, while the ground 10 button with 3 carried gives -10, which transfer clamps
            // to -3. An unmatched view leaves 0 and nothing happens.
            if(view.getId() == transferGroundAll.getId()) {
                amount = -materialViewModel.getAmountInInventory();
            }
            if(view.getId() == transferGround10.getId()) {
                amount = -10;
            }
            if(view.getId() == transferGround1.getId()) {
                amount = -1;
            }
            if(view.getId() == transferUser1.getId()) {
                amount = 1;
            }
            if(view.getId() == transferUser10.getId()) {
                amount = 10;
            }
            if(view.getId() == transferUserAll.getId()) {
                // For a carried material getAmountOnGround returns 0, so the "all" pickup does
                // nothing there.
                amount = materialViewModel.getAmountOnGround();
            }

            if(amount != 0) {
                ( (MainActivity) getActivity()).playSound(MainActivity.S_TRANSFER1);
                materialViewModel.transfer(amount);
            }
        };

        // Toggle the dispose controls.
        disposeButton.setOnClickListener(view -> {
            int vis = disposeGroup.getVisibility();
            disposeGroup.setVisibility(vis == View.VISIBLE ? View.GONE : View.VISIBLE);
        });

        // Really dispose of this?
        disposeDo.setOnClickListener(view -> {
            // An unchecked box does not stop the dialog from closing; it only skips the disposal.
            if(disposeConfirm.isChecked()) {
                materialViewModel.disposeMaterial();
            }
            this.dismiss();
        });


        transferGroundAll.setOnClickListener(dropListener);
        transferGround10.setOnClickListener(dropListener);
        transferGround1.setOnClickListener(dropListener);

        transferUserAll.setOnClickListener(dropListener);
        transferUser10.setOnClickListener(dropListener);
        transferUser1.setOnClickListener(dropListener);

        // Fires after each post from the view model, including the reposts caused by the database
        // update triggers that transfer and disposeMaterial call.
        materialViewModel.getSelectedMaterial().observe(getViewLifecycleOwner(),
            new Observer<Material>() {
                @Override
                public void onChanged(Material material) {
                    if(material == null) {
                        return;
                    }
                    OffGridApplication ogApp = OffGridApplication.getInstance();

                    materialImage.setImageResource(material.getImage());
                    materialTitle.setText(material.getTitle());
                    materialText.setText(material.getInfo());

                    int invAmount = materialViewModel.getAmountInInventory();
                    int groundAmount = materialViewModel.getAmountOnGround();

                    // The weight shown is that of the carried amount only, not of the ground
                    // amount.
                    double invWeight = Material.getWeight(material.getType(), invAmount);
                    materialInvInfo.setText(
                        ogApp.getLocalizedString(R.string.materialInvAmount, invAmount, invWeight));

                    invAmountView.setText(Integer.toString(invAmount));
                    groundAmountView.setText(Integer.toString(groundAmount));
                    materialUserFullness.setImageResource(materialViewModel.getFillingImage());

                    // A dimmed button stays clickable; transfer clamps or ignores amounts beyond
                    // what the source holds.
                    transferGround1.setAlpha(invAmount  > 0 ? 1.0f : 0.2f);
                    transferGround10.setAlpha(invAmount > 0 ? 1.0f : 0.2f);
                    transferGroundAll.setAlpha(invAmount > 0 ? 1.0f : 0.2f);

                    transferUser1.setAlpha(groundAmount > 0 ? 1.0f : 0.2f);
                    transferUser10.setAlpha(groundAmount > 0 ? 1.0f : 0.2f);
                    transferUserAll.setAlpha(groundAmount > 0 ? 1.0f : 0.2f);

                    if(material.isAtGround()) {
                        // A further location observer is registered each time this runs for a
                        // ground material; all are bound to the view lifecycle and all call
                        // onLocationUpdated.
                        locationSingleton.getUserLocation()
                            .observe(getViewLifecycleOwner(), new Observer<Location>() {
                                @Override
                                public void onChanged(Location location) {
                                    onLocationUpdated();
                                }
                            });

                        // Open drop group by default.
                        transferGroup.setVisibility(View.VISIBLE);
                        // Ground materials show the drop group at once and hide the button that
                        // opens it.
                        transferButton.setVisibility(View.GONE);

                        // Show dispose button.
                        disposeButton.setVisibility(View.VISIBLE);

                    } else {
                        disposeButton.setVisibility(View.GONE);

                        // Only show drop group if allowed.
                        if(material.mayBeDropped()) {
                            // Restores whether the user had opened the drop controls, so refreshes
                            // do not collapse them.
                            transferGroup.setVisibility(materialViewModel.isDropOpened()
                                ? View.VISIBLE : View.GONE);
                            transferButton.setVisibility(materialViewModel.isDropOpened()
                                ? View.GONE : View.VISIBLE);
                        } else {
                            // May not be dropped.
                            transferButton.setVisibility(View.GONE);
                            transferGroup.setVisibility(View.GONE);
                        }

                    }
                }
            });

        // Initial check; because setSelectedMaterial uses postValue, getValue here may still
        // return the previously selected material or null until the posted value is delivered on
        // the main thread.
        onLocationUpdated();

        return root;
    }

    private void onLocationUpdated() {
        Material selectedMaterial = materialViewModel.getSelectedMaterial().getValue();
        // For carried materials range does not matter, so the warning is hidden and inRange is
        // left unchanged.
        if(selectedMaterial == null || !selectedMaterial.isAtGround()) {
            if(warningText != null) {
                warningText.setVisibility(View.INVISIBLE);
            }
            return; // Only care about ground materials.
        }

        // A null warning is taken to mean the user is within range of the material's position.
        CharSequence warning = locationSingleton.getInRangeWarning(getContext(),
            selectedMaterial.getPos(), false);
        inRange = warning == null;

        // Guarded because this also runs from location callbacks, not only after the view fields
        // are set.
        if(warningText != null) {
            if(warning != null) {
                warningText.setText(warning);
                warningText.setVisibility(View.VISIBLE);
            } else {
                warningText.setVisibility(View.INVISIBLE);
            }
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Lets the view model delete a ground material whose amount dropped below one, so emptied
        // piles are not left behind.
        materialViewModel.cleanUpOnClose();
    }
}
