/*
 * Turns millisecond values into display strings. formatDateTime formats an absolute timestamp in
 * the device's default time zone. toHourMinSecParts and formatDuration split an elapsed time into
 * zero-padded hours, minutes and seconds. The two duration methods use the same arithmetic: one
 * returns the pieces and the other joins them with colons.
 */
package com.calletor.tmgr.timerecordmgr;

import android.text.format.DateFormat;

import java.util.Date;

public class TimeFormatter {

    /*
        Formats a timestamp as "date time".
        order: 0 = MM/dd/yyyy, 1 = dd/MM/yyyy, otherwise yyyy/MM/dd.
     */
    static String formatDateTime(long millis, int order, boolean hasWeekday, boolean is24HourFormat, boolean hasSeconds) {

        // Builds the date part and the time part separately and joins them with one space. With
        // hasWeekday, the E pattern adds a short weekday name in parentheses after the date.
        Date date = new Date(millis);

        CharSequence cD;
        if (hasWeekday) {
            if (order == 0) {
                cD = DateFormat.format("MM/dd/yyyy(E)", date.getTime());
            } else if (order == 1) {
                cD = DateFormat.format("dd/MM/yyyy(E)", date.getTime());
            } else {
                cD = DateFormat.format("yyyy/MM/dd(E)", date.getTime());
            }
        } else {
            if (order == 0) {
                cD = DateFormat.format("MM/dd/yyyy", date.getTime());
            } else if (order == 1) {
                cD = DateFormat.format("dd/MM/yyyy", date.getTime());
            } else {
                cD = DateFormat.format("yyyy/MM/dd", date.getTime());
            }
        }

        CharSequence cT;
        // kk gives hours from 01 to 24, with midnight shown as 24. hh gives 01 to 12 and is
        // followed by the AM/PM marker in parentheses.
        if (is24HourFormat) {
            if (hasSeconds) {
                cT = DateFormat.format("kk:mm:ss", date.getTime());
            } else {
                cT = DateFormat.format("kk:mm", date.getTime());
            }
        } else {
            if (hasSeconds) {
                cT = DateFormat.format("hh:mm:ss(a)", date.getTime());
            } else {
                cT = DateFormat.format("hh:mm(a)", date.getTime());
            }
        }

        return cD.toString() + " " + cT.toString();
    }

    /**
     * Hours are not capped at 24, so 90,061,000 ms gives hours "25", minutes "01" and seconds
     * "01". Any part below 10 gets a leading zero, and parts[2] stays null when hasSeconds is
     * false.
     */
    static String[] toHourMinSecParts(long millis, boolean hasSeconds) {

        long hour = 0;
        long min = 0;
        long sec = 0;

        // Integer division truncates, so leftover time is dropped rather than rounded up.
        hour = millis / (60 * 60 * 1000);
        millis = millis % (60 * 60 * 1000);
        min = millis / (60 * 1000);
        millis = millis % (60 * 1000);

        if (hasSeconds) {
            sec = millis / (1000);
        }

        String[] parts = new String[3];

        if (hour < 10) {
            parts[0] = "0" + hour;
        } else {
            parts[0] = "" + hour;
        }
        if (min < 10) {
            parts[1] = "0" + min;
        } else {
            parts[1] = "" + min;
        }

        if (hasSeconds) {
            if (sec < 10) {
                parts[2] = "0" + sec;
            } else {
                parts[2] = "" + sec;
            }
        }
        return parts;
    }

    /**
     * Uses the same split as toHourMinSecParts, joined with colons. For example, 3,725,000 ms
     * gives "01:02:05", or "01:02" without seconds, and leftover milliseconds are dropped.
     */
    static String formatDuration(long millis, boolean hasSeconds) {
        long hour = 0;
        long min = 0;
        long sec = 0;
        String sDtOf = "";

        hour = millis / (60 * 60 * 1000);
        millis = millis % (60 * 60 * 1000);
        min = millis / (60 * 1000);
        millis = millis % (60 * 1000);

        if (hasSeconds) {
            sec = millis / (1000);
        }

        // Only single digits are padded, so hours of 100 or more print in full.
        if (hour < 10) {
            sDtOf = "0" + hour;
        } else {
            sDtOf = "" + hour;
        }
        sDtOf += ":";
        if (min < 10) {
            sDtOf += "0" + min;
        } else {
            sDtOf += min;
        }

        if (hasSeconds) {
            sDtOf += ":";
            if (sec < 10) {
                sDtOf += "0" + sec;
            } else {
                sDtOf += sec;
            }
        }

        return sDtOf;
    }
}
