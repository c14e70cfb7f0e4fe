// Stand-in for MPAndroidChart (not served here): only the members History1Activity calls.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
