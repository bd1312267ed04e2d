/*
 * Holds summary data for one game round (id, start and update times, level, device and chosen end
 * upgrade) and converts it to and from compact JSON, feeds it into a checksum digest, and renders
 * it as a list entry. Times are kept in milliseconds but written to JSON as whole seconds. A round
 * counts as finished once an end upgrade is set, which swaps the title for the finished text and
 * adds the upgrade to the description.
 */
package eu.obdalia.offgrid.data;

import android.content.Context;
import android.text.SpannableStringBuilder;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GameRoundInfo implements Listable {

    String id;
    /**
     * Milliseconds since the epoch; a JSON round trip drops the sub-second part, e.g. 1500 ms is
     * written as 1 and read back as 1000.
     */
    long startTime;
    long updatedTime;
    int level;
    String currentDevice;
    /**
     * Null while the round is running; any non-null value marks the round finished, see
     * isFinished.
     */
    String endSelectedUpgrade;

    public GameRoundInfo(String id) {
        this.id = id;
    }

    public GameRoundInfo(JSONObject o) throws JSONException {
        this.id = o.getString("i");
        this.startTime = o.getLong("ds") * 1000;
        this.updatedTime = o.getLong("du") * 1000;
        this.level = o.getInt("l");
        this.currentDevice = o.getString("dev");
        // The null fallback keeps a missing "eu" key as null, matching toJSON, which omits the key
        // for unfinished rounds.
        this.endSelectedUpgrade = o.optString("eu", null);
    }

    public JSONObject toJSON(int backwardCompatibility) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("i", id);
        o.put("ds", startTime / 1000);
        o.put("du", updatedTime / 1000);
        o.put("l", level);
        o.put("dev", currentDevice);
        if (endSelectedUpgrade != null) o.put("eu", endSelectedUpgrade);
        return o;
    }

    /**
     * Feeds id, both times, level, device and, when set, the end upgrade into the digest in this
     * order; the caller owns the digest and reads its result.
     */
    public void calcChecksum(int backwardCompatibility, MessageDigest digest) throws UnsupportedEncodingException {
        byte buffInt[] = new byte[4];
        byte buffLong[] = new byte[8];
        digest.update(id.getBytes("UTF-8"));
        digest.update(ByteBuffer.wrap(buffLong).putLong(startTime));
        digest.update(ByteBuffer.wrap(buffLong).putLong(updatedTime));
        digest.update(ByteBuffer.wrap(buffInt).putInt(level));
        digest.update(currentDevice.getBytes("UTF-8"));
        if (endSelectedUpgrade != null) digest.update(endSelectedUpgrade.getBytes("UTF-8"));
    }

    public String getId() {
        return id;
    }

    @Override
    public CharSequence getTitle() {
        if (isFinished()) return OffGridApplication.getInstance().getLocalizedString(R.string.generalFinished);
        return OffGridApplication.getInstance().getLocalizedString(R.string.targetLevelN, level);
    }

    @Override
    public CharSequence getDescription() {
        OffGridApplication app = OffGridApplication.getInstance();
        SpannableStringBuilder b = new SpannableStringBuilder();
        b.append(app.getLocalizedString(R.string.gamesItemStarted, new Date(startTime))).append("\n")
                .append(app.getLocalizedString(R.string.gamesItemUpdated, new Date(updatedTime)));
        // Adds the other-device line when the round's device differs from this installation's
        // stored device key.
        if (!currentDevice.equals(Preferences.getInstallationKey(app, Constants.PREF_DEVICE, Constants.DEVICE_KEY)))
            b.append("\n").append(app.getLocalizedString(R.string.gamesItemOtherDevice));
        if (isFinished()) b.append("\n").append(app.getString(R.string.statUpgrades)).append(": ").append(getSelectedUpgradeName(app));
        return b;
    }

    /**
     * Only reached when isFinished is true, because a switch on a null String throws
     * NullPointerException; unknown keys are shown raw after an OTHER: prefix.
     */
    String getSelectedUpgradeName(Context app) {
        switch (endSelectedUpgrade) {
            case Constants.END_GAME_UPGRADE_STORAGE:
                return app.getString(R.string.upgradeStorage);
            case Constants.END_GAME_UPGRADE_COMPACT:
                return app.getString(R.string.upgradeCompact);
            case Constants.END_GAME_UPGRADE_RANGE:
                return app.getString(R.string.upgradeRange);
            default:
                return "OTHER:" + endSelectedUpgrade;
        }
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public int getLevel() {
        return level;
    }

    public boolean isFinished() {
        return endSelectedUpgrade != null;
    }

    @Override
    public int getImage() {
        return R.drawable.ic_launcher_foreground;
    }

    @Override
    public CharSequence getInactive() {
        return null;
    }
}
