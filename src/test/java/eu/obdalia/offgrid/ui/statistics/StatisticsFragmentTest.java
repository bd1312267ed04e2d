/*
 * Drives the statistics tab through an EventsFragmentTest helper that stores a round's events,
 * opens a tab and runs the main looper. One test checks the own line that follows the min, max and
 * average lines for several spinner choices, and also checks the summary text. The other test
 * checks the events choice, which shows a list with the events tab's filter dialog and a direction
 * button that reverses the layout.
 */
package eu.obdalia.offgrid.ui.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.ui.events.EventsFragmentTest;

/**
 * The statistics tab: the spinner's charts of the own round, the summary and the events entry
 * with its own filter dialog and direction.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsFragmentTest {
    /**
     * Milliseconds, since Event device times are in ms, unlike the seconds of the server's events.
     */
    static final long DAY = 86400000L;
    final EventsFragmentTest t = new EventsFragmentTest();

    @Test
    public void spinnerDrawsOwnLinesAndSummary() {
        long t0 = System.currentTimeMillis() - 3 * DAY;
        // Level 2 on day 0 and level 3 on day 1; energy 10 on day 1 and 40 on day 2.
        t.round(new Event(100).setUserLevelAndTarget(2, 1).setDeviceTime(t0),
                new Event(200).setAmount(10).setDeviceTime(t0 + DAY),
                new Event(100).setUserLevelAndTarget(3, 2).setDeviceTime(t0 + DAY),
                new Event(200).setAmount(40).setDeviceTime(t0 + 2 * DAY));
        t.open(R.id.navigation_statistics);
        View root = t.tab.getView();
        LineChart chart = root.findViewById(R.id.score_chart);
        // The server's scores come once the app has signed in on the server's request.
        EventsFragmentTest.until(() -> chart.getData() != null);
        List<ILineDataSet> sets = chart.getData().getDataSets();
        // The own line comes fourth, after the min, max and average lines.
        assertEquals("Min Max Average Me", labels(sets));
        assertEquals("0.0:2.0 1.0:3.0", entries(sets.get(3)));
        assertEquals(View.GONE, root.findViewById(R.id.score_list).getVisibility());

        select(1);
        // x counts days from t0, so the first energy event sits at 1.0.
        assertEquals("1.0:10.0 2.0:40.0", entries(last(chart)));
        select(3);
        // Choice 3 gives 1.25 at the second point, which is (40 - 10) over the 24 hours between
        // the two energy events.
        assertEquals(1.25f, last(chart).getEntryForIndex(1).getY(), 1e-4);

        // Choice 5 hides the chart and shows a summary in score_text.
        select(5);
        TextView text = root.findViewById(R.id.score_text);
        assertEquals(View.GONE, chart.getVisibility());
        String summary = text.getText().toString();
        assertTrue(summary.startsWith(OffGridApplication.getInstance().getString(R.string.userStarted, t0)));
        // An upgrade never bought shows count 0 and the same size before and after.
        assertTrue(summary.contains("0 \u2A2F Bigger inventory: 100kg -> 100kg"));
    }

    @Test
    public void eventsEntryFiltersAndTurns() {
        Event[] ev = EventsFragmentTest.sample();
        t.round(ev);
        t.open(R.id.navigation_statistics);
        // Choice 6 shows the events list instead of the chart.
        select(6);
        View root = t.tab.getView();
        RecyclerView list = root.findViewById(R.id.score_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.score_chart).getVisibility());
        // Reuses the events tab's filter check with this tab's filter button and list.
        EventsFragmentTest.checkFilters(t.tab, ev, R.id.score_filter, R.id.score_list);
        assertTrue(root.findViewById(R.id.score_direction).performClick());
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).getReverseLayout());
    }

    /**
     * Idling after setSelection lets the spinner's listener run and redraw before the caller reads
     * the chart.
     */
    void select(int pos) {
        ((Spinner) t.tab.getView().findViewById(R.id.score_type_spinner)).setSelection(pos);
        EventsFragmentTest.idle();
    }

    /**
     * The last set is the own line.
     */
    static ILineDataSet last(LineChart chart) {
        List<ILineDataSet> sets = chart.getData().getDataSets();
        return sets.get(sets.size() - 1);
    }

    static String labels(List<ILineDataSet> sets) {
        StringBuilder b = new StringBuilder();
        for (ILineDataSet s : sets)
            b.append(b.length() > 0 ? " " : "").append(s.getLabel());
        return b.toString();
    }

    static String entries(ILineDataSet set) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            b.append(i > 0 ? " " : "").append(e.getX()).append(':').append(e.getY());
        }
        return b.toString();
    }
}
