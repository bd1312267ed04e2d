package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Stand-in for MPAndroidChart's API, written from its callers in this app (not part of the app
 * itself; the library is not served by any registry): a view drawing each data set as a line in
 * its colour, the entries' x and y scaled from the data's range to the view. The x range runs from
 * the smallest to the largest x, the y range from the left axis minimum (or the smallest y) to the
 * largest y. A zoom shows a part of that range.
 */
public class LineChart extends View {
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private Description description = new Description();
    /** Zoom factors: 1 shows the whole range. */
    private float zoomX = 1;
    private float zoomY = 1;
    /** Lower left corner of the shown part, as a fraction of the range. */
    private float windowX = 0;
    private float windowY = 0;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    /** Largest x of all entries, 0 without entries. */
    public float getXChartMax() {
        return extreme(true, true);
    }

    /** Largest y of all entries, 0 without entries. */
    public float getYChartMax() {
        return extreme(false, true);
    }

    private float getXChartMin() {
        return extreme(true, false);
    }

    private float getYChartMin() {
        return axisLeft.getAxisMinimum() != null ? axisLeft.getAxisMinimum() : extreme(false, false);
    }

    private float extreme(boolean x, boolean max) {
        Float result = null;
        if (data != null) {
            for (ILineDataSet set : data.getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    float v = x ? set.getEntryForIndex(i).getX() : set.getEntryForIndex(i).getY();
                    if (result == null || (max ? v > result : v < result))
                        result = v;
                }
            }
        }
        return result == null ? 0 : result;
    }

    /** Shows the whole range again. */
    public void fitScreen() {
        zoomX = 1;
        zoomY = 1;
        windowX = 0;
        windowY = 0;
    }

    /**
     * Multiplies the zoom by scaleX and scaleY, keeping in place the point x, y pixels from the
     * lower left corner of the drawing area.
     */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        float fx = areaWidth() > 0 ? x / areaWidth() : 0;
        float fy = areaHeight() > 0 ? y / areaHeight() : 0;
        float dataX = windowX + fx / zoomX;
        float dataY = windowY + fy / zoomY;
        zoomX *= scaleX;
        zoomY *= scaleY;
        windowX = dataX - fx / zoomX;
        windowY = dataY - fy / zoomY;
        invalidate();
    }

    private float inset() {
        return 4 * getResources().getDisplayMetrics().density;
    }

    private float areaWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight() - 2 * inset();
    }

    private float areaHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom() - 2 * inset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float left = getPaddingLeft() + inset();
        float bottom = getPaddingTop() + inset() + areaHeight();
        float right = left + areaWidth();
        float top = bottom - areaHeight();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(0xff888888);
        canvas.drawLine(left, bottom, right, bottom, paint);
        if (axisLeft.isEnabled())
            canvas.drawLine(left, top, left, bottom, paint);
        if (axisRight.isEnabled())
            canvas.drawLine(right, top, right, bottom, paint);
        paint.setTextSize(10 * density);
        if (data != null) {
            float xMin = getXChartMin();
            float yMin = getYChartMin();
            float xRange = getXChartMax() - xMin;
            float yRange = getYChartMax() - yMin;
            if (xRange == 0) xRange = 1;
            if (yRange == 0) yRange = 1;
            canvas.save();
            canvas.clipRect(left, top, right, bottom);
            for (ILineDataSet set : data.getDataSets()) {
                Path path = new Path();
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    float px = left + ((e.getX() - xMin) / xRange - windowX) * zoomX * (right - left);
                    float py = bottom - ((e.getY() - yMin) / yRange - windowY) * zoomY * (bottom - top);
                    if (i == 0)
                        path.moveTo(px, py);
                    else
                        path.lineTo(px, py);
                    if (set.isDrawCirclesEnabled()) {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(set.getColor());
                        canvas.drawCircle(px, py, 2 * density, paint);
                    }
                    if (set.isDrawValuesEnabled()) {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(set.getValueTextColor());
                        canvas.drawText(String.valueOf(e.getY()), px, py - 3 * density, paint);
                    }
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(set.getLineWidth() * density);
                paint.setColor(set.getColor());
                canvas.drawPath(path, paint);
            }
            canvas.restore();
        }
        if (description != null && description.getText() != null && !description.getText().isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff888888);
            canvas.drawText(description.getText(),
                    right - paint.measureText(description.getText()), bottom - 3 * density, paint);
        }
    }
}
