/*
 * Starts the app through the Play helpers, loads the inventory with material and energy, opens the
 * inventory from the top bar and checks its texts. The weight and energy are shown against their
 * maxima of 100, and the top bar shows both as whole numbers. The warning line changes with the
 * weight: almost full at 91.2, full at 99.2, hidden at 39.2. A tap on a material row opens that
 * material's dialog.
 */
package eu.obdalia.offgrid.ui.inventory;

import static org.junit.Assert.assertEquals;
import static eu.obdalia.offgrid.Play.*;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.MaterialDb;
import eu.obdalia.offgrid.ui.material.MaterialDialog;

@RunWith(RobolectricTestRunner.class)
public class InventoryDialogTest {

    /** The top bar opens the inventory: weight and energy against their maxima, the warnings, a row's material. */
    @Test
    public void showsWeightAndEnergyAgainstMaxima() {
        start();
        MaterialDb db = data.materialDb;
        db.addToInventory(7, 12);
        db.addToInventory(1, 90);
        data.userDb.modifyEnergy(30.6);
        // The updates are triggered before the dialog opens so that its observers already see the
        // new amounts.
        db.triggerUpdatedInv();
        data.userDb.triggerUpdated();
        act.findViewById(R.id.main_top_bar_inventory).performClick();
        InventoryDialog d = dialog(InventoryDialog.class);
        OffGridApplication app = OffGridApplication.getInstance();
        // 90 of material 1 and 12 of material 7 weigh 91.2 kg; the top bar rounds that down to 91
        // and the energy of 30.6 down to 30.
        assertEquals("Weight: 91.2 / 100 kg", text(d, R.id.inventory_text));
        assertEquals(" Energy: 30 / 100", text(d, R.id.inventory_battery_text));
        assertEquals("91 kg\n30 ", ((TextView) act.findViewById(R.id.main_top_bar_inventory_text1)).getText().toString());
        assertEquals(View.VISIBLE, view(d, R.id.inventory_warning).getVisibility());
        assertEquals(app.getLocalizedString(R.string.invAlmostFull), text(d, R.id.inventory_warning));

        db.addToInventory(1, 8);
        db.triggerUpdatedInv();
        // The looper is idled so that the open dialog observes the change and replaces its
        // warning.
        idle();
        assertEquals(app.getLocalizedString(R.string.invFull), text(d, R.id.inventory_warning));
        // Removing 60 of material 1 brings the weight from 99.2 to 39.2, below both warning
        // levels.
        db.addToInventory(1, -60);
        db.triggerUpdatedInv();
        idle();
        assertEquals(View.GONE, view(d, R.id.inventory_warning).getVisibility());
        assertEquals("39 kg\n30 ", ((TextView) act.findViewById(R.id.main_top_bar_inventory_text1)).getText().toString());

        assertEquals("Copper ore", title(d, R.id.inventory_materials, 1));
        // The row at index 1 is copper ore, and tapping it opens the material dialog titled with
        // the same name.
        clickRow(d, R.id.inventory_materials, 1);
        assertEquals("Copper ore", text(dialog(MaterialDialog.class), R.id.material_title));
    }
}
