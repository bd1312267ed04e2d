/*
 * Plays the first phase through the Play helpers: start, build, data, the activity act, dialog
 * lookups and idle. The targets dialog first lists level 1's one target. A finished mission raises
 * the level to 3, and its level-up message reopens the dialog. Four more built and improved
 * facilities end phase 0. The phase-up message's dialog then stores an event of type 101, and the
 * build types offered grow from 1 to 4.
 */
package eu.obdalia.offgrid.ui.target;

import static org.junit.Assert.*;
import static eu.obdalia.offgrid.Play.*;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.obdalia.lib.message.Message;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.OGMessage;
import eu.obdalia.offgrid.ui.map.mode.BuildTypeDialog;
import eu.obdalia.offgrid.ui.phase.PhaseDialog;

@RunWith(RobolectricTestRunner.class)
public class TargetsDialogTest {

    /** Title and progress of each listed target. */
    private static String targets(TargetsDialog d) {
        LinearLayout list = view(d, R.id.targets_list);
        StringBuilder s = new StringBuilder();
        // Rows from child index 2 on are targets, and the first two children are skipped. Each row
        // adds its title, a space, its progress and a semicolon.
        for (int i = 2; i < list.getChildCount(); i++)
            s.append(((TextView) list.getChildAt(i).findViewById(R.id.target_item_title)).getText()).append(" ")
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.target_item_progress_numbers)).getText()).append(";");
        return s.toString();
    }

    /** Runs the action of the queued message of the type. */
    private static void act(int type) throws Exception {
        // The first queued OGMessage of the type is used, and its action runs with a null view.
        // The test fails if no message matches.
        for (Message m : messages())
            if (m instanceof OGMessage && ((OGMessage) m).getType() == type) {
                // act here is the activity from Play, not this method.
                m.getAction(act).onClick(null);
                idle();
                return;
            }
        fail("no message " + type);
    }

    /** The types the build button offers now (those of the next phase are listed inactive). */
    private static int buildTypes() {
        act.findViewById(R.id.map_buildFab).performClick();
        BuildTypeDialog d = dialog(BuildTypeDialog.class);
        RecyclerView list = view(d, R.id.buildtype_list);
        int n = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (row(d, R.id.buildtype_list, i).findViewById(R.id.item_warning).getVisibility() == View.GONE)
                n++;
        d.dismiss();
        idle();
        return n;
    }

    /** Finished missions add their events, move the level and the phase; their messages open the dialogs. */
    @Test
    public void missionsMoveLevelAndPhase() throws Exception {
        start();
        act.findViewById(R.id.main_top_bar_level).performClick();
        TargetsDialog t = dialog(TargetsDialog.class);
        assertEquals("Level 1", text(t, R.id.targets_title));
        assertEquals("Build one Solar panel 0/1;", targets(t));
        assertEquals(View.GONE, view(t, R.id.targets_toggle_done).getVisibility());
        t.dismiss();
        assertEquals(1, buildTypes());

        build(1, 0.0001, 0);
        data.checkLevelUp();
        assertEquals(2, data.eventDb.getAllOfType(100).size());
        assertEquals("3", ((TextView) act.findViewById(R.id.main_top_bar_level_level)).getText().toString());
        act(OGMessage.TYPE_LEVEL_UP);
        t = dialog(TargetsDialog.class);
        assertEquals("Level 3", text(t, R.id.targets_title));
        assertEquals("Improve a facility 0/1;Build 5 × Solar panel 1/5;", targets(t));
        click(t, R.id.targets_toggle_done);
        // With done targets shown, the two finished ones come first with blank progress.
        assertEquals("Build one Solar panel   ;Solar panel: reach 50% performance   ;Improve a facility 0/1;Build 5 × Solar panel 1/5;", targets(t));
        t.dismiss();

        // Missions 111 and 112 end phase 0.
        for (int i = 0; i < 4; i++)
            build(1, 0.0002 + i * 0.0001, 0).improve(10, 0);
        data.checkLevelUp();
        assertEquals(1, data.targetDb.getPhase());
        assertEquals(5, data.targetDb.getLevel());
        act(OGMessage.TYPE_PHASE_UP);
        PhaseDialog p = dialog(PhaseDialog.class);
        assertEquals("Phase 1", text(p, R.id.phase_title));
        assertEquals(3, ((LinearLayout) view(p, R.id.phase_list)).getChildCount());
        click(p, R.id.phase_ok);
        assertEquals(1, data.eventDb.getAllOfType(101).size());
        // After the phase change, four build types are offered, up from one.
        assertEquals(4, buildTypes());
    }
}
