/*
 * Parses one score row from a JSON object: a required day value "d" and five groups, each with a
 * count, minimum, average and maximum. A group's count defaults to 0 when its key is absent. Only
 * a positive count makes that group's three value keys required; otherwise those fields stay 0.
 */
package eu.obdalia.offgrid.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoreItem {
    public int days;   // Days

    public int ecount;
    public float emin;
    public float eavg;
    public float emax;

    public int lcount;
    public int lmin;
    public float lavg;
    public int lmax;

    public int mcount;
    public float mmin;
    public float mavg;
    public float mmax;

    public int etcount;
    public float etmin;
    public float etavg;
    public float etmax;

    public int mtcount;
    public float mtmin;
    public float mtavg;
    public float mtmax;

    /**
     * Throws JSONException if "d" is missing, or if a group's count is positive but one of its
     * value keys is missing.
     */
    public ScoreItem(JSONObject json) throws JSONException {
        days = json.getInt("d");

        ecount = json.optInt("ec", 0);
        if (ecount > 0) {
            emin = (float) json.getDouble("emi");
            eavg = (float) json.getDouble("ea");
            emax = (float) json.getDouble("ema");
        }

        lcount = json.optInt("lc", 0);
        // The l and m groups read min and max with getInt, which truncates a fractional JSON
        // number, e.g. 2.7 becomes 2, even though mmin and mmax are floats.
        if (lcount > 0) {
            lmin = json.getInt("lmi");
            lavg = (float) json.getDouble("la");
            lmax = json.getInt("lma");
        }

        mcount = json.optInt("mc", 0);
        if (mcount > 0) {
            mmin = json.getInt("mmi");
            mavg = (float) json.getDouble("ma");
            mmax = json.getInt("mma");
        }

        etcount = json.optInt("etc", 0);
        if (etcount > 0) {
            etmin = (float) json.getDouble("etmi");
            etavg = (float) json.getDouble("eta");
            etmax = (float) json.getDouble("etma");
        }

        mtcount = json.optInt("mtc", 0);
        if (mtcount > 0) {
            mtmin = (float) json.getDouble("mtmi");
            mtavg = (float) json.getDouble("mta");
            mtmax = (float) json.getDouble("mtma");
        }
    }

}
