/*
 * Rejects a keystroke or paste when the text it would produce is not a whole number between min
 * and max inclusive, while still letting the field be cleared.
 */
package com.calletor.tmgr.timerecordmgr;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit whose resulting number falls outside [min, max].
 */
public class NumberRangeInputFilter implements InputFilter {

    private final long min;
    private final long max;

    public NumberRangeInputFilter(String min, String max) {
        // Bounds that are not whole numbers make Long.parseLong throw NumberFormatException here.
        this.min = Long.parseLong(min);
        this.max = Long.parseLong(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Builds the text as it would read after the edit; for example, with max 60 and "6" in the
        // field, typing "5" gives "65".
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // An emptied field is allowed, so the user can delete everything and start again.
        if (result.length() == 0) {
            return null;
        }
        try {
            long value = Long.parseLong(result);
            if (value >= min && value <= max) {
                return null;
            }
        } catch (NumberFormatException e) {
        }
        // An empty replacement cancels the insertion, so "65" is refused and the field keeps "6".
        return "";
    }
}
