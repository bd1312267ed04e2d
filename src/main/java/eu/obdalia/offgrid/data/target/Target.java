/*
 * Base class for game targets. Each target has an id, an unlock level, optional prerequisite
 * targets, an image, a title string resource and a stored done flag. Subclasses supply
 * getProgress, getMaxProgress and getDescription, and may supply title format arguments through
 * getTitleParameters; isDoneNow compares progress with the maximum. getTitle and getView turn this
 * into localized, styled text and a list-row view. Chainable setters mark a target as primary, as
 * a bonus mission, or as one that grants an efficiency bonus to given facility types.
 */
package eu.obdalia.offgrid.data.target;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;

public abstract class Target {
    /**
     * A shared empty argument array returned by the default getTitleParameters, so no array is
     * allocated per call.
     */
    static final Object[] NO_PARAMS = new Object[0];

    int id;
    int openAtLevel;
    boolean primary;
    int[] prerequisiteTargets;
    /**
     * A stored flag set through setDone, separate from isDoneNow, which recomputes from progress;
     * getView uses this flag.
     */
    boolean isDone;

    int image;
    int title;

    // Some targets can improve the efficiency of some facility types.
    // What facilities on what types this target improves
    int[] improveBonusType = null;
    // The text explaining what it improves
    int improveBonusTypeText = 0;
    // The improvement awarded for this boost
    int improveBonus = 0;

    // Some targets are achieved during normal progression, others are bonus missions.
    boolean bonusMission = false;

    /**
     * prerequisiteTargets may be null, as the facility targets pass.
     */
    public Target(int id, int openAtLevel, int[] prerequisiteTargets, int image, int title) {
        this.id = id;
        this.openAtLevel = openAtLevel;
        this.prerequisiteTargets = prerequisiteTargets;
        this.image = image;
        this.title = title;
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public Target setPrimary() {
        this.primary = true;
        return this;
    }

    public boolean isPrimary() {
        return primary;
    }

    public int getImage() {
        return this.image;
    }

    /**
     * Done when progress reaches or passes the maximum, e.g. 5 of 5 or 6 of 5; a maximum of 0 is
     * met at once.
     */
    public boolean isDoneNow(GameRoundData gameRoundData, Facility facility) {
        return getProgress(gameRoundData, facility) >= getMaxProgress(gameRoundData);
    }

    public abstract int getProgress(GameRoundData gameRoundData, Facility facility);
    public abstract int getMaxProgress(GameRoundData gameRoundData);

    public abstract CharSequence getDescription();

    /**
     * Non-bonus targets get a plain String. Bonus targets add a new line with the bonus text and,
     * when improveBonus is positive, the improvement text. Everything from the end of the title
     * onward is italic.
     */
    public CharSequence getTitle() {
        OffGridApplication app = OffGridApplication.getInstance();
        Object[] titleParams = getTitleParameters();
        String title = app.getLocalizedString(this.title, titleParams);

        if (!isBonusMission())
            return title;

        SpannableStringBuilder ssb = new SpannableStringBuilder(title);
        int bonusStart = ssb.length();

        if (isBonusMission())
            ssb.append("\n").append(app.getLocalizedString(R.string.targetBonus));
        if (improveBonus > 0)
            ssb.append(" ").append(app.getLocalizedString(R.string.targetBonusImprove,
                    app.getLocalizedString(improveBonusTypeText),
                    improveBonus));
        // SPAN_INCLUSIVE_EXCLUSIVE makes text inserted at the span start take the italic style,
        // but not text appended after its end.
        ssb.setSpan(
                new StyleSpan(Typeface.ITALIC),
                bonusStart,
                ssb.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return ssb;
    }

    Object[] getTitleParameters() {
        return NO_PARAMS;
    }

    /**
     * Display target on screen.
     * @param inflater The layout inflater, e.g. from fragment.
     * @param container The parent container, e.g. from fragment.
     * @param facility The facility context, e.g. from menu.
     * @return The view with a clickable description. Clicking toggles description display.
     */
    public View getView(LayoutInflater inflater, ViewGroup container, Facility facility) {
        View vi = inflater.inflate(R.layout.dialog_targets_target_item, container, false);
        TextView titleTw = vi.findViewById(R.id.target_item_title);
        ImageView imageVw = vi.findViewById(R.id.target_item_image);
        ProgressBar pb = vi.findViewById(R.id.target_item_progress);
        TextView progressNumbers = vi.findViewById(R.id.target_item_progress_numbers);
        TextView descTw = vi.findViewById(R.id.target_item_info);

        // Title and image
        titleTw.setText(getTitle());
        titleTw.setTypeface(null, this.isPrimary() ? Typeface.BOLD : Typeface.NORMAL);
        imageVw.setImageResource(getImage());

        // Progress
        pb.setVisibility(this.isDone ? View.GONE : View.VISIBLE);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (isDone) {
            ssb.append(" ");
            ImageUtil.addImage(OffGridApplication.getInstance(),
                    ssb,
                    R.drawable.ic_done,
                    16);
        } else {
            // Progress is computed from the current round when the view is built, so the row shows
            // that moment; e.g. 3 of 5 gives the text 3/5 and a bar three fifths full.
            GameRoundData gameRoundData = Db.getInstance().getGameRoundData();
            int progress = getProgress(gameRoundData, facility);
            int maxProgress = getMaxProgress(gameRoundData);
            pb.setMax(maxProgress);
            pb.setProgress(progress);
            ssb.append(Integer.toString(progress)).append("/").append(Integer.toString(maxProgress));
        }
        progressNumbers.setText(ssb);

        // Description
        descTw.setText(getDescription());

        // Click to toggle description
        vi.setOnClickListener(view -> {
            descTw.setVisibility(descTw.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });

        return vi;
    }

    public int getId() {
        return id;
    }

    public int getOpenAtLevel() {
        return openAtLevel;
    }

    public int[] getPrerequisiteTargets() {
        return prerequisiteTargets;
    }

    public boolean isDone() {
        return isDone;
    }

    public void setDone(boolean done) {
        this.isDone = done;
    }

    public Target setBonusMission() {
        bonusMission = true;
        return this;
    }

    /**
     * Wraps the single type in an array; both forms also mark the target as a bonus mission.
     */
    public Target setImproveBonus(int improveBonusType, int improveBonusTypeText, int improveBonus) {
        return setImproveBonus(new int[]{improveBonusType}, improveBonusTypeText, improveBonus);
    }

    public Target setImproveBonus(int[] improveBonusTypes, int improveBonusTypeText, int improveBonus) {
        this.improveBonusType = improveBonusTypes;
        this.improveBonusTypeText = improveBonusTypeText;
        this.improveBonus = improveBonus;
        return setBonusMission();
    }

    /**
     * Is this target about improving facility of a type? If so get the improvement.
     * @return Improvement on a type. 0 means not applicable.
     */
    public int getImproveBonusOnFacType(int facType) {
        if (!contains(facType, improveBonusType))
            return 0;
        return improveBonus;
    }

    private boolean contains(int src, int[] array) {
        if (array == null)
            return false;
        for (int a : array)
            if (src == a)
                return true;
        return false;
    }

    public boolean isBonusMission() {
        return bonusMission;
    }
}
