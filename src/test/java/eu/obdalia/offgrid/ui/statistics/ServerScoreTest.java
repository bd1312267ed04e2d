/*
 * Checks the min, max and average lines that the statistics chart draws from the server's data. It
 * signs in and saves two other accounts' rounds with a_savedata. It then opens the statistics tab
 * and, for each spinner choice, compares the first three data sets with expected x:y strings,
 * where x is the day index.
 */
package eu.obdalia.offgrid.ui.statistics;

import static eu.obdalia.offgrid.util.ServerRun.*;
import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.obdalia.offgrid.R;

/**
 * The statistics charts' min, max and average lines: the server's per-day groups computed from
 * the events of the rounds it stores (level 100, energy 200, their gain per hour).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerScoreTest {
    /**
     * Seconds in a day, because the events' td field is in seconds.
     */
    static final long D = 86400;

    @Test
    public void chartsShowTheServersLinesFromStoredEvents() throws Exception {
        signIn();
        // Ten days back, so every event lies in the past: t0 and t0+5 fall on day 0, and t0+D and
        // t0+D+10 fall on day 1.
        long t0 = System.currentTimeMillis() / 1000 - 10 * D;
        round("a@example.org", ev(100, t0, "ul", 2), ev(200, t0 + 3600, "am", "10"),
                ev(200, t0 + 7200, "am", "30"), ev(100, t0 + D, "ul", 4));
        round("b@example.org", ev(100, t0 + 5, "ul", 3), ev(200, t0 + 3600, "am", "20"),
                ev(100, t0 + D + 10, "ul", 5));
        act.findViewById(R.id.navigation_statistics).performClick();
        settle();
        // For level, day 0 has 2 and 3, giving min 2, max 3 and average 2.5. Day 1 has 4 and 5,
        // giving 4, 5 and 4.5.
        assertEquals("0.0:2.0 1.0:4.0|0.0:3.0 1.0:5.0|0.0:2.5 1.0:4.5|", lines(0));
        // For energy, day 0 has 10, 30 and 20, so min 10, max 30 and average (10+30+20)/3 = 20. No
        // energy events fall on day 1.
        assertEquals("0.0:10.0|0.0:30.0|0.0:20.0|", lines(1));
        assertEquals("0.0:20.0|0.0:20.0|0.0:20.0|", lines(3));
    }

    static JSONObject ev(int ty, long td, String key, Object value) throws Exception {
        return new JSONObject().put("i", ty).put("ty", ty).put("td", td).put(key, value);
    }

    /** Another player's round, saved from their device. */
    static void round(String account, JSONObject... events) throws Exception {
        // The account is passed both as the account and as the device id of the save.
        JSONObject game = new JSONObject().put("id", account).put("user", new JSONObject().put("le", 1))
                .put("events", new JSONArray(java.util.Arrays.asList(events)));
        post("a_savedata", account, account, new JSONObject().put("game", game));
    }

    /** The chart's min, max and average lines for a spinner choice, as x:y entries. */
    static String lines(int type) {
        ((Spinner) act.findViewById(R.id.score_type_spinner)).setSelection(type);
        idle();
        StringBuilder b = new StringBuilder();
        // Only the first three sets are read, so an own line after them is ignored.
        for (ILineDataSet set : ((LineChart) act.findViewById(R.id.score_chart)).getData().getDataSets().subList(0, 3)) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                b.append(i > 0 ? " " : "").append(e.getX()).append(':').append(e.getY());
            }
            b.append('|');
        }
        return b.toString();
    }
}
