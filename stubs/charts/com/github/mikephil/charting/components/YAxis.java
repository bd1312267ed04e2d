package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's API, written from its callers in this app (not part of the app
 * itself; the library is not served by any registry): a vertical axis, drawn as a line at its
 * side of the chart while enabled. A set minimum is the lowest value shown.
 */
public class YAxis {
    private boolean enabled = true;
    private Float axisMinimum = null;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    /** The set minimum, or null when the data decides. */
    public Float getAxisMinimum() {
        return axisMinimum;
    }
}
