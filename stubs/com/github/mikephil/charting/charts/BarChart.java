// Stand-in for MPAndroidChart (not served here): only the members History1Activity calls.
// A View that draws one bar per entry with its value label and the x-axis labels, and reports a
// tapped bar to its OnChartValueSelectedListener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;
import java.util.List;

public class BarChart extends View {
    private BarData data;
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private OnChartValueSelectedListener listener;
    private float extraTop, extraBottom, extraLeft, extraRight;
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarData getData() {
        return data;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    /**
     * Only redraws; the library's version also recalculates the axis ranges and offsets.
     */
    public void notifyDataSetChanged() {
        invalidate();
    }

    /** Drops the data; the chart is empty until setData. */
    public void clear() {
        data = null;
        invalidate();
    }

    public void setExtraTopOffset(float dp) {
        extraTop = dp;
    }

    public void setExtraBottomOffset(float dp) {
        extraBottom = dp;
    }

    public void setExtraLeftOffset(float dp) {
        extraLeft = dp;
    }

    public void setExtraRightOffset(float dp) {
        extraRight = dp;
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    /** The stand-in neither zooms nor draws a grid background, so these three settings change nothing. */
    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    private float px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private List<BarEntry> entries() {
        return data == null || data.getDataSetCount() == 0 ? null : data.getDataSetByIndex(0).getValues();
    }

    private float left() {
        return getPaddingLeft() + px(extraLeft);
    }

    /** The width each x value gets; entries are placed by x from the smallest one. */
    private float slotWidth(List<BarEntry> values) {
        float right = getWidth() - getPaddingRight() - px(extraRight);
        return (right - left()) / (maxX(values) - minX(values) + 1);
    }

    private static float minX(List<BarEntry> values) {
        float min = Float.MAX_VALUE;
        for (BarEntry e : values) min = Math.min(min, e.getX());
        return min;
    }

    private static float maxX(List<BarEntry> values) {
        float max = -Float.MAX_VALUE;
        for (BarEntry e : values) max = Math.max(max, e.getX());
        return max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<BarEntry> values = entries();
        if (values == null || values.isEmpty()) return;
        // Only the first data set is drawn, with no legend, description, grid lines, axis lines or
        // y-axis labels, whereas the library draws all of these when they are enabled.
        BarDataSet set = data.getDataSetByIndex(0);
        float labelSize = px(xAxis.getTextSize());
        float top = getPaddingTop() + Math.max(0f, px(extraTop)) + px(data.getValueTextSize());
        float bottom = getHeight() - getPaddingBottom() - px(extraBottom) - (xAxis.isDrawLabelsEnabled() ? labelSize * 1.5f : 0f);
        float range = (data.getYMax() - data.getYMin()) * (1f + axisLeft.getSpaceTop() / 100f);
        float scale = range > 0 ? (bottom - top) / range : 0f;
        float zeroY = bottom + data.getYMin() * scale;
        float slot = slotWidth(values);
        float minX = minX(values);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < values.size(); i++) {
            BarEntry e = values.get(i);
            float cx = left() + (e.getX() - minX + 0.5f) * slot;
            float half = slot * data.getBarWidth() / 2f;
            if (drawBarShadow) {
                paint.setColor(Color.rgb(235, 235, 235));
                canvas.drawRect(cx - half, top, cx + half, bottom, paint);
            }
            float y = zeroY - e.getY() * scale;
            paint.setColor(set.getColor(i));
            canvas.drawRect(cx - half, Math.min(y, zeroY), cx + half, Math.max(y, zeroY), paint);
            String text = data.getValueFormatter() != null
                    ? data.getValueFormatter().getFormattedValue(e.getY(), e, 0, viewPortHandler)
                    : String.valueOf(e.getY());
            paint.setColor(set.getValueTextColor(i));
            paint.setTextSize(px(data.getValueTextSize()));
            canvas.drawText(text, cx, drawValueAboveBar ? Math.min(y, zeroY) - 4 : Math.min(y, zeroY) + paint.getTextSize(), paint);
            // One label per bar from its own x value; labelCount, granularity and centerAxisLabels
            // are stored but ignored here, while the library places labels by them.
            if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
                paint.setColor(xAxis.getTextColor());
                paint.setTextSize(labelSize);
                float ly = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? bottom + labelSize * 1.2f : top - labelSize * 0.3f;
                canvas.drawText(xAxis.getFormattedLabel(e.getX()), cx, ly, paint);
            }
        }
        if (axisLeft.isDrawZeroLineEnabled()) {
            paint.setColor(axisLeft.getZeroLineColor());
            paint.setStrokeWidth(px(axisLeft.getZeroLineWidth()));
            canvas.drawLine(left(), zeroY, left() + slot * values.size(), zeroY, paint);
        }
    }

    /** A tap selects the bar whose slot holds it, or nothing outside the bars. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
        if (event.getAction() != MotionEvent.ACTION_UP || listener == null) return super.onTouchEvent(event);
        List<BarEntry> values = entries();
        if (values != null && !values.isEmpty()) {
            // Tapping a bar that is already selected selects it again; the library instead clears
            // the highlight and calls onNothingSelected.
            float x = (float) Math.floor((event.getX() - left()) / slotWidth(values)) + minX(values);
            for (BarEntry e : values) {
                if (e.getX() == x) {
                    // The Highlight passed is empty, whereas the library fills it with the tapped
                    // entry's x, y and data set index.
                    listener.onValueSelected(e, new Highlight());
                    return true;
                }
            }
        }
        listener.onNothingSelected();
        return true;
    }
}
