/*
 * Static helpers for the game screens and saved data. Two cost formatters append each material's
 * amounts, coloured with the warning colour when the inventory in the current game round's
 * material database falls short, then its icon. Other helpers merge cost lists, store positions in
 * JSON as scaled integers, and turn durations and fill levels into localized text or drawable ids.
 * Resources and inventory come from the application and database singletons, which must exist
 * before any call.
 */
package eu.obdalia.offgrid.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Material;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Various general utility functions
 */
public class Util {
  /**
   * English locale keeps the dot as decimal separator on any device, and with grouping off 1234.5
   * gives "1234.5", not "1,234.5".
   */
  private static NumberFormat numberFormat = DecimalFormat.getNumberInstance(Locale.ENGLISH);

  static {
    numberFormat.setMaximumFractionDigits(6);
    numberFormat.setGroupingUsed(false);
  }

  /**
   * Colours only the appended range; with INCLUSIVE_EXCLUSIVE, text inserted at the range's start
   * takes the colour but text appended after it does not.
   */
  public static SpannableStringBuilder addRedText(SpannableStringBuilder text, CharSequence what) {
    Context context = OffGridApplication.getInstance();
    ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorWarning));
    int start = text.length();
    text.append(what);
    text.setSpan(foregroundSpan, start, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    return text;
  }

  public static SpannableStringBuilder formatCost(Context context, SpannableStringBuilder cost, List<Material> costList) {
    OffGridApplication application = OffGridApplication.getInstance();
    GameRoundData gameRoundData = Db.getInstance().getGameRoundData();

    // An empty list yields the localized "free" text instead of material lines.
    if (costList.size() == 0) {
      cost.append(application.getLocalizedString(R.string.mapBuildCostFree));
    } else {
      for (Material material : costList) {
        if (cost.length() > 0) {
          // Add a newline character first if the cost was not blank
          cost.append("\n");
        }
        // Amounts are truncated to int before comparing, so 2.7 held against a cost of 3 shows "2
        // / 3" in the warning colour.
        int inInventory = (int)gameRoundData.materialDb.getAmountInInventory(material.getType());
        int start = cost.length();
        cost.append(inInventory + " / " + (int)material.getAmount());
        if (inInventory < (int)material.getAmount()) {
          // If the amount in inventory is below demand of this material use a different color
          ForegroundColorSpan colorFilter = new ForegroundColorSpan(ResourcesCompat.getColor(application.getResources(), R.color.colorWarning, null));
          cost.setSpan(colorFilter, start, cost.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        // Add the image to the SpannableStringBuilder
        ImageUtil.addImage(context, cost, material.getImage(), 16);
        cost.append(material.getTitle());
      }
    }

    return cost;
  }

  /**
   * Compact form shows only the needed amount and icon, each preceded by a space, with no titles;
   * an empty list leaves cost unchanged.
   */
  public static SpannableStringBuilder formatSimpleCost(Context context, SpannableStringBuilder cost, List<Material> costList) {
    OffGridApplication application = OffGridApplication.getInstance();
    GameRoundData gameRoundData = Db.getInstance().getGameRoundData();

    for (Material material : costList) {
      cost.append(" ");
      int inInventory = (int)gameRoundData.materialDb.getAmountInInventory(material.getType());
      int start = cost.length();
      cost.append(Integer.toString((int)material.getAmount()));
      if (inInventory < (int)material.getAmount()) {
        // If the amount in inventory is below demand color the text
        ForegroundColorSpan colorFilter = new ForegroundColorSpan(ResourcesCompat.getColor(application.getResources(), R.color.colorWarning, null));
        cost.setSpan(colorFilter, start, cost.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      }

      // Add the image to the SpannableStringBuilder
      ImageUtil.addImage(application, cost, material.getImage(), 16);
    }

    return cost;
  }

  /**
   * Entries are concatenated in argument order; the same material appearing in two lists stays as
   * two entries rather than being summed.
   */
  public static ArrayList<Material> mergeCost(ArrayList<Material>... costLists) {
    ArrayList<Material> costList = new ArrayList<>();

    for (ArrayList<Material> list : costLists) {
      costList.addAll(list);
    }

    return costList;
  }

  /**
   * Get LatLng from JSON object.
   * @throws JSONException
   */
  public static LatLng jsonToLatLng(JSONObject object, String name) throws JSONException {
    // A position is stored under the keys name+"a" and name+"o"; if either is missing the result
    // is null rather than an exception.
    if (!object.has(name + "a") || !object.has(name + "o")) {
      return null;
    }
    int lat = object.getInt(name + "a");
    int lng = object.getInt(name + "o");
    return new LatLng(lat / Constants.JSON_POS_DECIMALS, lng / Constants.JSON_POS_DECIMALS);
  }

  /**
   * Add as LatLng to a JSON object.
   * @throws JSONException
   */
  public static void latLngToJson(LatLng latlng, JSONObject json, String name) throws JSONException {
    // Null writes no keys, which jsonToLatLng later reads back as null.
    if (latlng == null) {
      return;
    }
    // The int cast truncates toward zero, so digits finer than 1/JSON_POS_DECIMALS are lost and a
    // round trip can shift the position slightly.
    json.put(name + "a", (int)(latlng.latitude * Constants.JSON_POS_DECIMALS));
    json.put(name + "o", (int)(latlng.longitude * Constants.JSON_POS_DECIMALS));
  }

  /**
   * Format a number with up to 6 decimals to a string.
   */
  public static String format6dec(double val) {
    return numberFormat.format(val);
  }

  /**
   * The value is taken in milliseconds and reduced to minutes, at least 1, so 90,000,000 ms gives
   * 1500 minutes, i.e. 25 hours, and formats as 1 day 1 hour; in the day form the leftover minutes
   * are dropped.
   */
  public static String formatTime(long timeLeftMinutes, boolean shortFormat) {
    OffGridApplication application = OffGridApplication.getInstance();

    // Milliseconds to minutes
    timeLeftMinutes /= 60000L;
    if (timeLeftMinutes < 1)
      timeLeftMinutes = 1;

    if (timeLeftMinutes < 60) {
      // Minutes
      return application.getLocalizedString(shortFormat ? R.string.generalTimeMShort : R.string.generalTimeM,
        timeLeftMinutes);
    }

    long hours = timeLeftMinutes / 60;
    long minutes = timeLeftMinutes % 60;
    if (hours < 24) {
      // Hours-minutes
      return application.getLocalizedString(shortFormat ? R.string.generalTimeHMShort : R.string.generalTimeHM,
        hours, minutes);
    } else {
      // Days-hours
      long days = hours / 24;
      hours = hours % 24;
      return application.getLocalizedString(shortFormat ? R.string.generalTimeDHShort : R.string.generalTimeDH,
        days, hours);
    }
  }

  /**
   * Returns an icon in 10% steps using strictly-greater thresholds at 5%, 15% and so on: 50 of 100
   * exceeds 45 and gives ic_filling_50, while exactly 95 gives ic_filling_90. With max 0, any
   * positive filling gives ic_filling_100 and zero gives ic_filling_0.
   */
  public static int getFillingImage (double filling, double max) {
    if (filling > max * 0.95)
      return  R.drawable.ic_filling_100;
    if (filling > max * 0.85)
      return  R.drawable.ic_filling_90;
    if (filling > max * 0.75)
      return  R.drawable.ic_filling_80;
    if (filling > max * 0.65)
      return  R.drawable.ic_filling_70;
    if (filling > max * 0.55)
      return  R.drawable.ic_filling_60;
    if (filling > max * 0.45)
      return  R.drawable.ic_filling_50;
    if (filling > max * 0.35)
      return  R.drawable.ic_filling_40;
    if (filling > max * 0.25)
      return  R.drawable.ic_filling_30;
    if (filling > max * 0.15)
      return  R.drawable.ic_filling_20;
    if (filling > max * 0.05)
      return  R.drawable.ic_filling_10;

    return  R.drawable.ic_filling_0;
  }
}
