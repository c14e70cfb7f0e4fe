// Stand-in for MPAndroidChart (not served here): only the members History1Activity calls.
package com.github.mikephil.charting.highlight;

/** The tapped bar, handed to the selection listener; History1Activity reads nothing from it. */
public class Highlight {
}
