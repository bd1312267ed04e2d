package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's API, written from its callers in this app (not part of the app
 * itself; the library is not served by any registry): the text drawn in a chart's lower right
 * corner; empty draws none.
 */
public class Description {
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
