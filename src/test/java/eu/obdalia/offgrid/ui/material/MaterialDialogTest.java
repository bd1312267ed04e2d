/*
 * Tests MaterialDialog moving material between the player's inventory and a pile on the ground. It
 * works through helpers statically imported from Play, which hold the activity, the round data and
 * the player's position HERE. The first test drops material, picks some up and disposes of a pile,
 * and checks the events recorded. The second shows that range and the inventory weight limit
 * restrict a pick-up. The third checks that a transfer plays its sound only while the sound
 * preference is on.
 */
package eu.obdalia.offgrid.ui.material;

import static org.junit.Assert.*;
import static eu.obdalia.offgrid.Play.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import android.view.View;
import android.widget.CheckBox;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.List;

import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Material;
import eu.obdalia.offgrid.data.MaterialDb;
import eu.obdalia.offgrid.ui.inventory.InventoryDialog;
import host.FusedLocation;

@RunWith(RobolectricTestRunner.class)
public class MaterialDialogTest {

    private static List<Material> ground() {
        // A 5 km bounding box around HERE, wide enough to hold any pile these tests make.
        return data.materialDb.getAllIn(GeoUtil.getBoundingBox(HERE, 5000));
    }

    /** Drops from the inventory next to the player, picks some up again, then disposes of the pile. */
    @Test
    public void dropPickUpAndDisposeOfAPile() {
        start();
        stay();
        MaterialDb db = data.materialDb;
        db.addToInventory(6, 25);
        db.triggerUpdatedInv();
        act.findViewById(R.id.main_top_bar_inventory).performClick();
        clickRow(dialog(InventoryDialog.class), R.id.inventory_materials, 0);
        MaterialDialog d = dialog(MaterialDialog.class);
        // The transfer controls stay hidden until the transfer button is pressed.
        assertEquals(View.GONE, view(d, R.id.material_transfer_group).getVisibility());
        click(d, R.id.material_transfer_button);
        // There is no pile yet, so moving one unit to the ground creates a new pile near the
        // player.
        click(d, R.id.material_transfer_ground_1);
        // A new pile of 1 next to the player; the dialog now shows it.
        assertEquals(1, ground().size());
        Material pile = ground().get(0);
        assertTrue(GeoUtil.distance(HERE, pile.getPos()) < 20);
        assertEquals("1", text(d, R.id.material_transfer_ground_amount));
        assertEquals("24", text(d, R.id.material_transfer_user_amount));
        // Worked through: 25 in the inventory becomes pile 1 and inventory 24. Dropping 10 gives
        // pile 11 and inventory 14. Taking 1 back gives pile 10 and inventory 15.
        click(d, R.id.material_transfer_ground_10);
        click(d, R.id.material_transfer_user_1);
        assertEquals(10, pile.getAmount(), 0);
        assertEquals(15, db.getAmountInInventory(6), 0);
        // This button moves the whole remaining 15, leaving pile 25 and inventory 0.
        click(d, R.id.material_transfer_ground);
        assertEquals(25, pile.getAmount(), 0);
        assertEquals(0, db.getAmountInInventory(6), 0);
        // The four moves make one event, 25 dropped.
        assertEquals(1, data.eventDb.getAllOfType(30).size());
        assertEquals(25, data.eventDb.getAllOfType(30).get(0).getAmount(), 0);
        // The moves mark the round data as needing a server update.
        assertTrue(data.isServerDirty());

        // Disposing needs the tick.
        click(d, R.id.material_dispose_button);
        click(d, R.id.material_dispose_do);
        // Without the confirm box ticked the pile stays.
        assertEquals(1, ground().size());
        // A fresh dialog for the same pile is shown under the tag "m".
        d = (MaterialDialog) MaterialDialog.newInstance(pile);
        d.show(act.getSupportFragmentManager(), "m");
        idle();
        click(d, R.id.material_dispose_button);
        ((CheckBox) view(d, R.id.material_dispose_confirm)).setChecked(true);
        click(d, R.id.material_dispose_do);
        assertEquals(0, ground().size());
        // Disposing removes the pile and records one event of type 31.
        assertEquals(1, data.eventDb.getAllOfType(31).size());
    }

    /** A pile out of range can't be picked up; in range only what the weight limit allows. */
    @Test
    public void pickUpNeedsRangeAndRespectsWeight() throws Exception {
        start();
        MaterialDb db = data.materialDb;
        // 0.001 degrees north is about 111 m from HERE. This is out of range, so the warning shows
        // and the pick-up leaves the pile untouched.
        Material pile = db.addToGround(1, 50, new LatLng(HERE.latitude + 0.001, HERE.longitude));
        db.addToInventory(1, 80);
        db.triggerUpdatedInv();
        MaterialDialog d = MaterialDialog.newInstance(pile);
        d.show(act.getSupportFragmentManager(), "m");
        idle();
        assertEquals(View.VISIBLE, view(d, R.id.material_warning_text).getVisibility());
        click(d, R.id.material_transfer_user);
        assertEquals(50, pile.getAmount(), 0);

        // The player now stands 0.00005 degrees, about 5.6 m, south of the pile, which is within
        // range.
        FusedLocation.moveTo(HERE.latitude + 0.00095, HERE.longitude);
        stay();
        assertEquals(View.INVISIBLE, view(d, R.id.material_warning_text).getVisibility());
        click(d, R.id.material_transfer_user);
        assertEquals(100, db.getInventoryWeight(), 0);
        // Only 20 of the 50 come over, because the inventory weight stops at 100. The pile keeps
        // 30, and at least one message tells the player.
        assertEquals(30, pile.getAmount(), 0);
        assertTrue(messages().toString(), messages().size() > 0);
    }

    /** A move plays the transfer sound (MainActivity's slot 6) with the sound setting on, none with it off. */
    @Test
    public void transferPlaysItsSoundOnlyWithSoundOn() throws Exception {
        start();
        stay();
        data.materialDb.addToInventory(6, 5);
        act.findViewById(R.id.main_top_bar_inventory).performClick();
        clickRow(dialog(InventoryDialog.class), R.id.inventory_materials, 0);
        MaterialDialog d = dialog(MaterialDialog.class);
        // soundPool is a private field of MainActivity, so reflection reads it to get
        // Robolectric's shadow.
        Field f = MainActivity.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) f.get(act));
        click(d, R.id.material_transfer_button);
        // Dropping one unit takes the inventory from 5 to 4 and plays the transfer sound.
        click(d, R.id.material_transfer_ground_1);
        assertTrue(sounds.wasResourcePlayed(R.raw.mytransfer));

        // The played list is cleared so the check below sees only sounds played after this point.
        sounds.clearPlayed();
        // With the sound preference off, the next drop takes the inventory from 4 to 3 silently.
        Preferences.setBooleanUserPreference(act, Constants.PREF_UI, Constants.SOUND_DEFAULT, false);
        click(d, R.id.material_transfer_ground_1);
        assertEquals(3, data.materialDb.getAmountInInventory(6), 0);
        assertFalse(sounds.wasResourcePlayed(R.raw.mytransfer));
    }
}
