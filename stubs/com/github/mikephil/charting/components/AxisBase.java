// Stand-in for MPAndroidChart (not served here): only the members History1Activity calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase extends ComponentBase {
    protected boolean drawGridLines = true;
    protected boolean drawAxisLine = true;
    protected boolean drawLabels = true;
    protected int labelCount = 6;
    protected boolean centerAxisLabels = false;
    protected float granularity = 1f;
    protected IAxisValueFormatter valueFormatter;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setLabelCount(int count) {
        labelCount = count;
    }

    public void setCenterAxisLabels(boolean enabled) {
        centerAxisLabels = enabled;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** The label for an axis value: the formatter's text, or the value itself. */
    public String getFormattedLabel(float value) {
        // Without a formatter the value is truncated to an int; the library falls back to a
        // default formatter, and its getFormattedLabel takes a label index.
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this) : String.valueOf((int) value);
    }
}
