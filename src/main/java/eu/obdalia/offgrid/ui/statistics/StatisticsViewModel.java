/*
 * Prepares the statistics screen's content from two shared data holders obtained from Db: score
 * items from the score database and per-user events and production totals from the current game
 * round data. Text getters build styled or localized CharSequences that the screen can show
 * directly, and getVisibleEvents filters the event log through eight boolean filter preferences.
 * The LiveData getters expose each database's update signal so the screen can re-read data when it
 * changes. Log direction is kept only in the UI preferences, not in the view model.
 */
package eu.obdalia.offgrid.ui.statistics;

import android.app.Application;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Material;
import eu.obdalia.offgrid.data.ScoreDb;
import eu.obdalia.offgrid.data.ScoreItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Statistics view model is responsible for score, production and event data shown in statistics.
 */
public class StatisticsViewModel extends AndroidViewModel {

    /** The game round data. */
    GameRoundData gameRoundData;

    /**
     * Score database, fetched once with the game round data when the view model is created; every
     * score method reads through this reference.
     */
    ScoreDb scoreDb;


    /**
     * Both references come from the Db singleton, so this view model reads the same data objects
     * the rest of the app uses instead of copies.
     */
    public StatisticsViewModel(Application application) {
        super(application);
        this.gameRoundData = Db.getInstance().getGameRoundData();
        this.scoreDb = Db.getInstance().getScoreDb();
    }

    /** Load score from server if there is no score yet or it is old. */
    void loadScoreIfNeeded(MainActivity activity) {
        // The null check comes first so the other two checks run only on an existing database; a
        // missing, empty or outdated score database all lead to the same server load.
        if (scoreDb==null || !scoreDb.hasScoreItems() || scoreDb.isOldData()) {
            Db.getInstance().loadScoreFromServer(activity);
        }
    }

    // SCORE

    /** Score updated. */
    LiveData<Long> getScoreUpdated() {
        return scoreDb.getUpdated();
    }

    /** Get score items. */
    ArrayList<ScoreItem> getScoreItems() {
        // Returns the database's own list object, not a copy built here.
        return scoreDb.getScoreItems();
    }


    // EVENTS

    /** Return started info text. */
    CharSequence getStartedText() {
        // Only the first stored event is used for the start time; with no events the text is empty
        // rather than a formatted placeholder.
        Event evt = gameRoundData.eventDb.getFirst();
        if (evt==null) return "";
        return OffGridApplication.getInstance().getLocalizedString(R.string.userStarted, evt.getDeviceTime());
    }

    /**
     * Builds a multi-line text with an energy icon and total, then a material icon and total, then
     * each material group title followed by one indented line for each material in that group that
     * has a produced amount.
     */
    CharSequence getProductionText() {
        OffGridApplication app = OffGridApplication.getInstance();
        SpannableStringBuilder buf = new SpannableStringBuilder();
        ImageUtil.addImage(app, buf, R.drawable.ic_energy_24dp,16);
        buf.append(app.getLocalizedString(R.string.userProducedEnergy, gameRoundData.userDb.getTotalProducedEnergy()));
        buf.append("\n").append(app.getLocalizedString(R.string.userProducedEnergyInfo)).append("\n\n");
        ImageUtil.addImage(app, buf, R.drawable.ic_material_bkgr_24dp,16);
        buf.append(app.getLocalizedString(R.string.userProducedMaterial, gameRoundData.userDb.getTotalProducedMaterial())).append("\n");
        SparseArray<Double> userProducedMaterial = gameRoundData.userDb.getProducedMaterial();
        // Group titles and groups are walked by the same index, so materialGroupTitles[i] heads
        // the ids in materialGroups[i].
        for (int groupIx=0; groupIx<Material.materialGroupTitles.length; groupIx++) {
            buf.append(app.getLocalizedString(Material.materialGroupTitles[groupIx])).append("\n");
            for (int matId : Material.materialGroups[groupIx]) {
                // Materials with no entry in the sparse array are skipped, but their group title
                // is still appended, so a group can show a title with no lines under it.
                if (userProducedMaterial.get(matId) != null) {
                    buf.append(" ");
                    ImageUtil.addImage(getApplication(), buf, Material.getImage(matId),16);
                    buf.append(" ").append(app.getLocalizedString(R.string.statProducedMaterial, Material.getMaterialName(matId),
                            userProducedMaterial.get(matId))).append("\n");
                }
            }
        }
        buf.append("\n");
        return buf;

    }

    /** Return user level info text, one line per level up event with its time. */
    CharSequence getLevelText() {
        // Each level-up event adds one line of the form "title - localized time", in the order the
        // event database returns them; no events gives an empty builder.
        ArrayList<Event> evts = gameRoundData.eventDb.getAllOfType(Event.USER_LEVEL_UP);
        SpannableStringBuilder buf = new SpannableStringBuilder();
        for (Event ev : evts) {
            buf.append(ev.getTitle()).append(" - ").append(
                    OffGridApplication.getInstance().getLocalizedString(R.string.eventDatetime, ev.getDeviceTime()))
                    .append("\n");
        }
        return buf;
    }

    /** Events updated. */
    LiveData<Long> getEventsUpdated() {
        return gameRoundData.eventDb.getUpdated();
    }

    /** Return events for user, filtered by the event filter preferences.
     * The events are in same order as stored in the db. */
    List<Event> getVisibleEvents(Context ctx) {
        List<Event> ret = new ArrayList<Event>();

        // Each filter defaults to true, so with no stored preferences nothing is hidden except
        // events not marked visible to the user.
        boolean typeBuilding = Preferences.getBooleanUserPreference(ctx, Constants.PREF_UI, Constants.EVENT_FILTER_BUILDING, true);
        boolean typeConnecting = Preferences.getBooleanUserPreference(ctx, Constants.PREF_UI, Constants.EVENT_FILTER_CONNECTING, true);
        boolean typeImproving = Preferences.getBooleanUserPreference(ctx, Constants.PREF_UI, Constants.EVENT_FILTER_IMPROVING, true);
        boolean typeEnergyTransfer = Preferences.getBooleanUserPreference(ctx, Constants.PREF_UI, Constants.EVENT_FILTER_ENERGY_TRANSFER, true);
        boolean typeMatTransfer = Preferences.getBooleanUserPreference(ctx, Constants.PREF_UI, Constants.EVENT_FILTER_MATERIAL_TRANSFER, true);
        boolean typeUser = Preferences.getBooleanUserPreference(ctx, Constants.PREF_UI, Constants.EVENT_FILTER_USER, true);
        boolean typeAuto = Preferences.getBooleanUserPreference(ctx, Constants.PREF_UI, Constants.EVENT_FILTER_AUTOMATIC, true);
        boolean typeManual = Preferences.getBooleanUserPreference(ctx, Constants.PREF_UI, Constants.EVENT_FILTER_MANUAL, true);

        for (Event ev : gameRoundData.eventDb.getAll()) {
            // An event is dropped as soon as any enabled rule matches; events whose type falls in
            // no category pass all type filters and are kept when their performer filter allows
            // them.
            if (!ev.isVisibleToUser()) continue;
            if (!typeAuto && ev.isPerformer(Event.PERFORMER_AUTO)) continue;
            // Each event is either automatic or not, so turning off both the automatic and manual
            // filters hides every event.
            if (!typeManual && !ev.isPerformer(Event.PERFORMER_AUTO)) continue;
            if (!typeBuilding && (ev.isType(Event.BUILD_FAC) || ev.isType(Event.DESTROY_FAC)
                    || ev.isType(Event.UPGRADE_FAC) || ev.isType(Event.ENABLE_FAC)
                    || ev.isType(Event.DISABLE_FAC)
                    || ev.isType(Event.FAIL_ENABLE_FAC))) continue;
            if (!typeConnecting && (ev.isType(Event.START_NEW_CONNECTION) || ev.isType(Event.FINISH_NEW_CONNECTION)
                    || ev.isType(Event.ABANDON_NEW_CONNECTION) || ev.isType(Event.UPGRADE_CONNECTION)
                    || ev.isType(Event.REMOVE_CONNECTION) || ev.isType(Event.ENABLED_CONNECTION)
                    || ev.isType(Event.DISABLED_CONNECTION) ) ) continue;
            if (!typeImproving && ev.isType(Event.IMPROVE_FAC)) continue;
            if (!typeEnergyTransfer && (ev.isType(Event.ENERGY_TRANSFER_USER_FAC) || ev.isType(Event.ENERGY_TRANSFER_USER_GRID))) continue;
            if (!typeMatTransfer && (ev.isType(Event.MATERIAL_TRANSFER_USER_FAC) || ev.isType(Event.MATERIAL_TRANSFER_USER_GROUND) )) continue;
            // USER_LEVEL_UP is the same level-up type that getLevelText lists.
            if (!typeUser && ev.isType(Event.USER_LEVEL_UP)) continue;
            ret.add(ev);
        }
        return ret;
    }

    /** Toggle direction. */
    void toggleDirection() {
        // Reads the current value through getDirection and stores its negation; on a fresh install
        // the default false becomes true after the first toggle.
        Preferences.setBooleanUserPreference(OffGridApplication.getInstance(), Constants.PREF_UI, Constants.EVENT_DIRECTION, !getDirection());
    }

    /** Get log direction. */
    boolean getDirection() {
        // Defaults to false when the preference has never been written.
        return Preferences.getBooleanUserPreference(OffGridApplication.getInstance(), Constants.PREF_UI, Constants.EVENT_DIRECTION, false);
    }

}
