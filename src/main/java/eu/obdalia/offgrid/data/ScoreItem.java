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
     * "d" is required and getInt throws if it is absent. A group's min, avg and max are read only
     * when its count is above 0. An entry with count 0, or no count, can omit them, and the fields
     * stay 0.
     */
    public ScoreItem(JSONObject good) throws JSONException {
        days = good.getInt("d");

        ecount = good.optInt("ec", 0);
        if (ecount > 0) {
            emin = (float) good.getDouble("emi");
            eavg = (float) good.getDouble("ea");
            emax = (float) good.getDouble("ema");
        }

        lcount = good.optInt("lc", 0);
        // A positive count with a missing min, avg or max throws. The l and m min and max are read
        // with getInt, so a fractional value is truncated, for example 3.7 becomes 3.
        if (lcount > 0) {
            lmin = good.getInt("lmi");
            lavg = (float) good.getDouble("la");
            lmax = good.getInt("lma");
        }

        mcount = good.optInt("mc", 0);
        if (mcount > 0) {
            mmin = good.getInt("mmi");
            mavg = (float) good.getDouble("ma");
            mmax = good.getInt("mma");
        }

        etcount = good.optInt("etc", 0);
        if (etcount > 0) {
            etmin = (float) good.getDouble("etmi");
            etavg = (float) good.getDouble("eta");
            etmax = (float) good.getDouble("etma");
        }

        mtcount = good.optInt("mtc", 0);
        if (mtcount > 0) {
            mtmin = (float) good.getDouble("mtmi");
            mtavg = (float) good.getDouble("mta");
            mtmax = (float) good.getDouble("mtma");
        }
    }

}
