/*
 * Shows one of several statistics views, chosen by a spinner: a line chart for score types 0 to 4,
 * a text summary of progress and upgrades for type 5, and a filterable, reversible event list for
 * type 6. Data comes from StatisticsViewModel, and LiveData observers call update() or
 * updateEventList() when the score or events change. The chart combines min, max and average
 * series from the model's score items with lines built from this game's event log and from other
 * game rounds at level 100 or above. EventsFilterDialog is shown as a child fragment so that it
 * can call back into updateEventList() after its filters are saved.
 */
package eu.obdalia.offgrid.ui.statistics;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import eu.obdalia.lib.signin.SignInUsingCredentialManager;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.EventDb;
import eu.obdalia.offgrid.data.GameRoundInfo;
import eu.obdalia.offgrid.data.Listable;
import eu.obdalia.offgrid.data.ScoreItem;
import eu.obdalia.offgrid.ui.ListableAdapter;
import eu.obdalia.offgrid.ui.event.EventDialog;
import eu.obdalia.offgrid.ui.phase.PhaseDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The Statistics fragment.
 */
public class StatisticsFragment extends Fragment
        implements ListableAdapter.ListableListener {

    /** Fragment's view model. */
    StatisticsViewModel statisticsViewModel;

    /**
     * The chart, text, list, filter and direction views are swapped in and out by update(), so
     * only the widgets for the current scoreType are visible.
     */
    LineChart lineChart;

    TextView textView;

    RecyclerView listView;
    /**
     * The adapter and layout manager stay null until onCreateView runs. updateDirection() and
     * updateEventList() check for null so they can be called before that without failing.
     */
    private ListableAdapter eventsAdapter;
    private LinearLayoutManager eventsLayoutManager;

    AppCompatImageView filterView;
    AppCompatImageView directionView;

    /** Current shown score type. */
    int scoreType;

    public StatisticsFragment() {
        // scoreType is the spinner position: 0 to 4 select a chart series, 5 the text summary and
        // 6 the event list.
        scoreType = 0; // Default to showing min/max/avg level chart.
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Passing this fragment to ViewModelProvider keeps the model, and any loaded score, for
        // the fragment's lifetime. The cast means the host activity must be a MainActivity.
        statisticsViewModel = new ViewModelProvider(this).get(StatisticsViewModel.class);
        statisticsViewModel.loadScoreIfNeeded((MainActivity)getActivity());

        View root = inflater.inflate(R.layout.fragment_score, container, false);

        lineChart = root.findViewById(R.id.score_chart);
        textView = root.findViewById(R.id.score_text);
        listView = root.findViewById(R.id.score_list);
        filterView = root.findViewById(R.id.score_filter);
        directionView = root.findViewById(R.id.score_direction);
        // The summary text can be longer than the view, so the movement method lets the user
        // scroll it.
        textView.setMovementMethod(new ScrollingMovementMethod());

        Spinner scoreTypeSpinner = root.findViewById(R.id.score_type_spinner);
        String[] scoreTypeOptions = OffGridApplication.getInstance()
                .getLocalizedStringArray(R.array.scoreTypeSpinner);
        // Get all score type strings, plus Events entry.
        String[] options = new String[scoreTypeOptions.length + 1];
        // The localized score types fill the first slots and the events title goes in the last
        // one. update() treats position 6 as events, so this lines up only while the string array
        // has exactly six entries.
        for (int i = 0; i < scoreTypeOptions.length; i++) {
            options[i] = scoreTypeOptions[i];
        }
        options[options.length - 1] = OffGridApplication.getInstance()
                .getLocalizedString(R.string.eventsTitle);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(),
                R.layout.title_spinner_item,
                android.R.id.text1,
                options);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        scoreTypeSpinner.setAdapter(dataAdapter);

        scoreTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                // Any selection stores the position and redraws the matching view.
                scoreType = pos;
                update();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Setup events list view and adapter.
        eventsAdapter = new ListableAdapter(getContext(),
                this,
                true);
        listView.setAdapter(eventsAdapter);
        eventsLayoutManager = new LinearLayoutManager(getContext());
        // Stacking from the end puts the view at the end of the list, and a short list sits
        // against the bottom edge.
        eventsLayoutManager.setStackFromEnd(true);
        listView.setLayoutManager(eventsLayoutManager);
        // This runs after the layout manager exists, so the stored direction is applied to the
        // list before it first shows.
        updateDirection();

        // Observe score and events updates.
        statisticsViewModel.getScoreUpdated().observe(getViewLifecycleOwner(), updated -> {
            update();
        });
        statisticsViewModel.getEventsUpdated().observe(getViewLifecycleOwner(), updated -> {
            updateEventList();
        });

        filterView.setOnClickListener(view -> {
            EventsFilterDialog dialog = EventsFilterDialog.newInstance();
            // Using the child fragment manager makes this fragment the dialog's parent fragment,
            // which the dialog checks before calling updateEventList().
            dialog.show(getChildFragmentManager(), EventsFilterDialog.class.getName());
        });
        directionView.setOnClickListener(view -> {
            // The flag is toggled first so that updateDirection() reads the new value for both the
            // arrow and the list order.
            statisticsViewModel.toggleDirection();
            updateDirection();
        });

        // Whenever the selected account changes, the score load is requested again, and the view
        // model decides whether any work is needed.
        SignInUsingCredentialManager.getSelectedAccount().observe(getViewLifecycleOwner(),
                account -> {
                    // Load score again.
                    statisticsViewModel.loadScoreIfNeeded((MainActivity)getActivity());
                });

        return root;
    }

    /** Update the chart/text view. */
    void update() {
        // Events view: the list is refreshed before it is made visible, and the chart and text are
        // hidden.
        if (scoreType == 6) {
            lineChart.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
            updateEventList();

            listView.setVisibility(View.VISIBLE);
            filterView.setVisibility(View.VISIBLE);
            directionView.setVisibility(View.VISIBLE);
            return;
        }
        if (scoreType == 5) {
            lineChart.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            filterView.setVisibility(View.GONE);
            directionView.setVisibility(View.GONE);

            SpannableStringBuilder text = new SpannableStringBuilder();
            text.append(statisticsViewModel.getStartedText());
            text.append("\n\n").append(statisticsViewModel.getProductionText());
            text.append("\n\n").append(statisticsViewModel.getLevelText());

            // Upgrades.

            text.append("\n\n").append(getString(R.string.statUpgrades));
            Db db = Db.getInstance();
            // Storage starts at 100 kg and gains 10 kg per upgrade; for example, 3 upgrades show
            // 100 kg -> 130 kg.
            int valueBefore = 100;
            int storageUpgrades = db.countUpgrades("storage");
            int valueAfter = valueBefore + storageUpgrades * 10;
            text.append("\n").append(
                    storageUpgrades + " \u2A2F " +
                            getString(R.string.upgradeStorage) +
                            ": " +
                            valueBefore +
                            getString(R.string.materialAmountUnitKg) +
                            " -> " +
                            valueAfter +
                            getString(R.string.materialAmountUnitKg));
            int rangeUpgrades = db.countUpgrades("range");
            // Each range upgrade adds one fifth of the initial range. Dividing by 5.0 keeps the
            // fraction until the final int cast. If the initial were 50, two upgrades would give
            // 50 + 50 * 2 / 5.0 = 70.
            valueAfter = (int)(Constants.USER_RANGE_INITIAL +
                    Constants.USER_RANGE_INITIAL * rangeUpgrades / 5.0);
            text.append("\n").append(
                    rangeUpgrades + " \u2A2F " +
                            getString(R.string.upgradeRange) +
                            ": " +
                            Constants.USER_RANGE_INITIAL +
                            getString(R.string.materialAmountUnitMeter) +
                            " -> " +
                            valueAfter +
                            getString(R.string.materialAmountUnitMeter));
            int valueBeforeInt = 100;
            int compactUpgrades = db.countUpgrades("facDist");
            // Each compact upgrade multiplies by 0.9, and the result is truncated; for example, 2
            // upgrades give 81% and 3 upgrades give 72.9, shown as 72%.
            int valueAfterInt = (int)(valueBeforeInt * Math.pow(0.9, compactUpgrades));
            text.append("\n").append(
                    compactUpgrades + " \u2A2F " +
                            getString(R.string.upgradeCompact) +
                            ": " +
                            valueBeforeInt +
                            "% -> " +
                            valueAfterInt +
                            "%");
            text.append("\n");

            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            filterView.setVisibility(View.GONE);
            directionView.setVisibility(View.GONE);

            // The chart data is rebuilt before the chart is shown, so it never appears with stale
            // series.
            updateGraph();
            lineChart.setVisibility(View.VISIBLE);
        }
    }

    /** Update the events order direction indicator. */
    void updateDirection() {
        // true means descending order, which shows the up arrow and reverses the list layout.
        boolean descendingOrder = statisticsViewModel.getDirection();
        // Both views are checked for null because this can run before onCreateView has created
        // them.
        if (directionView != null)
            directionView.setImageResource(descendingOrder ? R.drawable.ic_arrow_up :
                    R.drawable.ic_arrow_down);
        if (eventsLayoutManager != null) {
            eventsLayoutManager.setReverseLayout(descendingOrder);
        }
    }

    /** Update events list view. */
    void updateEventList() {
        if (eventsAdapter != null) {
            eventsAdapter.setList(statisticsViewModel.getVisibleEvents(getContext()));
        }
    }

    // Implementation of ListableAdapter.ListableListener interface.

    @Override
    public void OnListableSelected(Listable item) {
        // The cast relies on the adapter holding only Event items, as fed by updateEventList().
        Event event = (Event)item;
        FragmentManager fragmentManager = getChildFragmentManager();
        // The tag lookups stop a repeated tap from stacking a second copy of a dialog that is
        // already showing. USER_PHASE_UP events open the phase dialog for their level.
        if (event.isType(Event.USER_PHASE_UP) &&
                fragmentManager.findFragmentByTag(PhaseDialog.class.getName()) == null) {
            // Show phase dialog.
            PhaseDialog dialog = PhaseDialog.newInstance(event.getLevel());
            dialog.show(fragmentManager, PhaseDialog.class.getName());
        } else if (fragmentManager.findFragmentByTag(EventDialog.class.getName()) == null) {
            // Show event dialog.
            EventDialog dialog = EventDialog.newInstance(event);
            dialog.show(fragmentManager, EventDialog.class.getName());
        }
    }

    void updateGraph() {
        // This returns quietly if the score is not loaded yet or the chart does not exist. The
        // scoreUpdated observer calls update() again once data arrives.
        ArrayList<ScoreItem> scoreList = statisticsViewModel.getScoreItems();
        if (scoreList == null || lineChart == null)
            return;
        List<Entry> minEntries = new ArrayList<>();
        List<Entry> maxEntries = new ArrayList<>();
        List<Entry> avgEntries = new ArrayList<>();
        // A score item adds a point only when its count for the chosen metric is above zero, so
        // days with no samples leave gaps instead of zeros. Type 4, and any value not matched
        // above, falls through to material throughput.
        for (ScoreItem item : scoreList) {
            if (scoreType == 0) {
                // Level.
                if (item.lcount > 0) {
                    minEntries.add(new Entry(item.days, item.lmin));
                    avgEntries.add(new Entry(item.days, item.lavg));
                    maxEntries.add(new Entry(item.days, item.lmax));
                }
            } else if (scoreType == 1) {
                // Energy production.
                if (item.ecount > 0) {
                    minEntries.add(new Entry(item.days, item.emin));
                    avgEntries.add(new Entry(item.days, item.eavg));
                    maxEntries.add(new Entry(item.days, item.emax));
                }
            } else if (scoreType == 2) {
                // Material production.
                if (item.mcount > 0) {
                    minEntries.add(new Entry(item.days, item.mmin));
                    avgEntries.add(new Entry(item.days, item.mavg));
                    maxEntries.add(new Entry(item.days, item.mmax));
                }
            } else if (scoreType == 3) {
                // Energy throughput.
                if (item.etcount > 0) {
                    minEntries.add(new Entry(item.days, item.etmin));
                    avgEntries.add(new Entry(item.days, item.etavg));
                    maxEntries.add(new Entry(item.days, item.etmax));
                }
            } else {
                // Material throughput.
                if (item.mtcount > 0) {
                    minEntries.add(new Entry(item.days, item.mtmin));
                    avgEntries.add(new Entry(item.days, item.mtavg));
                    maxEntries.add(new Entry(item.days, item.mtmax));
                }
            }
        }
        Db db = Db.getInstance();
        // This game's own line is built from its local event log, with the same metric as the
        // aggregate series.
        List<Entry> meEntries = eventListToEntries(db.getGameRoundData().eventDb, scoreType);
        List<List<Entry>> otherGameEntries = new ArrayList<>();
        ArrayList<GameRoundInfo> otherGameRounds = db.getGameRounds().getValue();
        if (otherGameRounds != null) {
            for (GameRoundInfo info : otherGameRounds) {
                // The local round is skipped here because it is already drawn as the meSet line.
                if (info.getId().equals(db.getGameRoundData().getGameId()))
                    // Skip local game.
                    continue;
                if (info.getLevel() < 100)
                    continue; // Skip games below level 100.
                // A round whose event log comes back null adds no line.
                EventDb eventDb = db.getOtherEventDb(info.getId(), (MainActivity) getActivity());
                if (eventDb != null) {
                    otherGameEntries.add(eventListToEntries(eventDb, scoreType));
                }
            }
        }
        // Data sets are added in the order min, max, average, other games and finally this game,
        // so the player's own thicker line is drawn last, over the rest.
        List<ILineDataSet> dataSets = new ArrayList<>();
        OffGridApplication offGridApp = OffGridApplication.getInstance();
        LineDataSet minSet = new LineDataSet(minEntries,
                offGridApp.getLocalizedString(R.string.statGraphMin));
        minSet.setColor(0xffaaaa00);
        minSet.setValueTextColor(0xff333300);
        minSet.setDrawCircles(false);
        minSet.setDrawValues(false);
        dataSets.add(minSet);
        LineDataSet maxSet = new LineDataSet(maxEntries,
                offGridApp.getLocalizedString(R.string.statGraphMax));
        maxSet.setColor(0xffaaaa00);
        maxSet.setValueTextColor(0xff333300);
        maxSet.setDrawCircles(false);
        maxSet.setDrawValues(false);
        dataSets.add(maxSet);
        LineDataSet avgSet = new LineDataSet(avgEntries,
                offGridApp.getLocalizedString(R.string.statGraphAverage));
        avgSet.setColor(0xff007700);
        avgSet.setValueTextColor(0xff003300);
        avgSet.setDrawCircles(false);
        avgSet.setDrawValues(false);
        dataSets.add(avgSet);
        for (List<Entry> otherMeEntries : otherGameEntries) {
            LineDataSet otherMeSet = new LineDataSet(otherMeEntries,
                    offGridApp.getLocalizedString(R.string.statGraphMeOtherGame));
            otherMeSet.setColor(0xff3300cc);
            otherMeSet.setValueTextColor(0xff110099);
            otherMeSet.setDrawCircles(false);
            otherMeSet.setLineWidth(1);
            otherMeSet.setDrawValues(false);
            dataSets.add(otherMeSet);
        }
        LineDataSet meSet = new LineDataSet(meEntries,
                offGridApp.getLocalizedString(R.string.statGraphMe));
        meSet.setColor(0xff770000);
        meSet.setValueTextColor(0xff330000);
        meSet.setDrawCircles(false);
        meSet.setLineWidth(2);
        meSet.setDrawValues(false);
        dataSets.add(meSet);


        // The Y axis is pinned at zero and the right axis is turned off, so only the left axis
        // labels the values.
        lineChart.getAxisLeft().setAxisMinimum(0f);
        lineChart.getAxisRight().setEnabled(false);
        LineData lineData = new LineData(dataSets.toArray(new ILineDataSet[dataSets.size()]));
        lineChart.setData(lineData);
        // An empty description replaces the chart's default description label.
        Description description = new Description();
        description.setText("");
        lineChart.setDescription(description);
        lineChart.invalidate();

        // Setup initial zoom so that the latest own value is reasonably shown.
        if (meEntries.size() > 0) {
            float lineChartHeight = lineChart.getYChartMax();
            float lineChartWidth = lineChart.getXChartMax();
            float lastY = meEntries.get(meEntries.size() - 1).getY();
            float lastX = meEntries.get(meEntries.size() - 1).getX();
            // Clamping to day 1 avoids dividing by zero, or zooming in hugely, when the last own
            // point is on day 0.
            if (lastX < 1)
                lastX = 1;
            // Also fit the max line at the current day.
            for (Entry entry : maxEntries) {
                if (entry.getX() >= lastX) {
                    if (entry.getY() > lastY)
                        lastY = entry.getY();
                    break;
                }
            }
            // Scale is the axis maximum over the last point, times 0.95. For example, an X max of
            // 40 days with the last point on day 10 gives 3.8, showing about 10.5 days, so day 10
            // lands near 95% of the width.
            float initialXScale = lineChartWidth * 0.95f / lastX;
            float initialYScale = lineChartHeight * 0.95f / lastY;
            // fitScreen resets any earlier zoom, so the zoom that follows is absolute instead of
            // stacking on the previous one.
            lineChart.fitScreen();
            lineChart.zoom(initialXScale, initialYScale, 0, 0);
        }
    }

    /** Convert the events of an EventDb to chart entries. */
    private List<Entry> eventListToEntries(EventDb eventDb, int scoreType) {
        // X values are days since the first event in this log (milliseconds / 86400000); an event
        // 36 hours after the first is at x = 1.5.
        List<Entry> result = new ArrayList<>();
        Event firstEvent = eventDb.getFirst();
        if (firstEvent == null)
            // There are no any recorded game events yet.
            return result;
        long start = firstEvent.getDeviceTime();
        if (scoreType == 0) {
            for (Event event : eventDb.getAllOfType(Event.USER_LEVEL_UP)) {
                result.add(new Entry((event.getDeviceTime() - start) / 86400000f, event.getLevel()));
            }
        } else if (scoreType == 1) {
            for (Event event : eventDb.getAllOfType(Event.STAT_PRODUCED_ENERGY_TOTAL)) {
                result.add(new Entry((event.getDeviceTime() - start) / 86400000f, (float)event.getAmount()));
            }
        } else if (scoreType == 2) {
            for (Event event : eventDb.getAllOfType(Event.STAT_PRODUCED_MATERIAL_TOTAL)) {
                result.add(new Entry((event.getDeviceTime() - start) / 86400000f, (float)event.getAmount()));
            }
        } else if (scoreType == 3) {
            // Throughput is the change in total energy divided by the elapsed milliseconds, times
            // 3600000 to convert to a per-hour rate. For example, 5 more units over 1800000 ms (30
            // minutes) gives 5 * 3600000 / 1800000 = 10.
            double previousAmount = 0;
            long previousDeviceTime = 0;
            for (Event event : eventDb.getAllOfType(Event.STAT_PRODUCED_ENERGY_TOTAL)) {
                // Calculate average kW (average throughput of energy)
                result.add(new Entry((event.getDeviceTime() - start) / 86400000f,
                        (float)((event.getAmount() - previousAmount) * 3600000.0 /
                                (event.getDeviceTime() - previousDeviceTime))));
                previousAmount = event.getAmount();
                previousDeviceTime = event.getDeviceTime();
            }
        } else {
            // This is the same difference-over-time rate as above, applied to the running total of
            // produced material to give kg per hour.
            double previousAmount = 0;
            long previousDeviceTime = 0;
            for (Event event : eventDb.getAllOfType(Event.STAT_PRODUCED_MATERIAL_TOTAL)) {
                // Calculate average kg/h (average throughput of material)
                result.add(new Entry((event.getDeviceTime() - start) / 86400000f,
                        (float)((event.getAmount() - previousAmount) * 3600000.0 /
                                (event.getDeviceTime() - previousDeviceTime))));
                previousAmount = event.getAmount();
                previousDeviceTime = event.getDeviceTime();
            }
        }
        return result;
    }
}
