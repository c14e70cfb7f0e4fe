// Stand-in for MPAndroidChart (not served here): only the members History1Activity calls.
package com.github.mikephil.charting.utils;

/** The chart's drawing area, handed to value formatters; History1Activity reads nothing from it. */
public class ViewPortHandler {
}
