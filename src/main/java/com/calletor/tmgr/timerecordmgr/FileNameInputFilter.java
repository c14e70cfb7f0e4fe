package com.calletor.tmgr.timerecordmgr;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops the characters a file name can't hold; names typed here become file names (CSV export,
 * Drive backups).
 */
public class FileNameInputFilter implements InputFilter {

    static final String ILLEGAL_CHARS = "\\/:*?\"<>|";

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        boolean changed = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (ILLEGAL_CHARS.indexOf(c) >= 0 || Character.isISOControl(c)) {
                changed = true;
            } else {
                kept.append(c);
            }
        }
        // null keeps the edit as typed
        return changed ? kept : null;
    }
}
