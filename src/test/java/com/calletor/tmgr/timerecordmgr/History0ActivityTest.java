/*
 * Robolectric tests for History0Activity, the list of one timer's recorded entries filtered by a
 * date range, an optional hour and a notes-only box, with a summary of counts and times and a row
 * menu to edit, delete or change an entry. setUp stores one timer with five fixed entries through
 * timerWithEntries, which History1ActivityTest reuses. open then starts the activity with an
 * intent, either for a given day and hour or with no day. Each test drives widgets, drains the
 * main looper with idle, and checks the rows, the summary line, the stored entries or the saved
 * preferences. Times come from at, which uses the default time zone, so every expected string is
 * in local time.
 */
package com.calletor.tmgr.timerecordmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class History0ActivityTest {

    /**
     * Milliseconds in one minute, used to write every duration below.
     */
    static final long MIN = 60000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private String id;
    private History0Activity activity;

    /**
     * Builds epoch millis for a local date and time; month is the zero-based Calendar constant,
     * and clear() first zeroes the seconds and milliseconds.
     */
    static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    /** A timer with five entries: two on 2024-03-13 (one from the evening before), one earlier that week, one in February, one the year before. */
    static String timerWithEntries(Context context) {
        // The timer's own totals are set to agree with its entries: five counts and 60+20+10+60+60
        // = 210 minutes, which is 3:30. Its begin and end match the 10:00 to 11:00 entry on the
        // 13th.
        TimeRecordDbHelper db = new TimeRecordDbHelper(context);
        Timer t = DataLayerTest.timer("Reading", 0);
        t.setTotCounts(5);
        t.setTotTimes(60 * MIN * 3 + 30 * MIN);
        t.setBeginTime(at(2024, Calendar.MARCH, 13, 10, 0));
        t.setEndTime(at(2024, Calendar.MARCH, 13, 11, 0));
        db.insertRecord(t);
        // The timer's id is read back through queryRecord(null) and names its entry table,
        // tr_tbl_<id>, which must be created before entries go in.
        String id = String.valueOf(db.queryRecord(null).getId());
        RecordDbHelper h = new RecordDbHelper(context, "tr_tbl_" + id);
        h.createTable();
        h.insertRecord(DataLayerTest.entry(at(2023, Calendar.JUNE, 1, 8, 0), 60 * MIN, null));
        h.insertRecord(DataLayerTest.entry(at(2024, Calendar.FEBRUARY, 20, 8, 0), 20 * MIN, null));
        h.insertRecord(DataLayerTest.entry(at(2024, Calendar.MARCH, 11, 9, 0), 10 * MIN, null));
        // This entry runs from 23:30 on the 12th to 00:30 on the 13th, so day or hour filters
        // count only the part inside their range.
        h.insertRecord(DataLayerTest.entry(at(2024, Calendar.MARCH, 12, 23, 30), 60 * MIN, null));
        h.insertRecord(DataLayerTest.entry(at(2024, Calendar.MARCH, 13, 10, 0), 60 * MIN, "meeting"));
        return id;
    }

    @Before
    public void setUp() {
        id = timerWithEntries(context);
    }

    /**
     * With onDay set, the intent selects 2024-03-13 and the given hour index, where the tests use
     * 24 for the whole day and 0 to 23 for one hour. Without it, the activity uses whatever range
     * is stored in its preferences.
     */
    private void open(boolean onDay, int hour) {
        Intent intent = new Intent(context, History0Activity.class).putExtra("id", id);
        if (onDay) {
            intent.putExtra("Has_DayAndHours", true)
                    .putExtra("Day_Millis", at(2024, Calendar.MARCH, 13, 15, 0))
                    .putExtra("Hour_Index", hour);
        }
        activity = Robolectric.buildActivity(History0Activity.class, intent).setup().get();
        idle();
    }

    /**
     * Runs all pending main-looper work, so posted list and summary updates are applied before
     * anything is asserted.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        return activity.findViewById(R.id.clv1_ListView);
    }

    private View row(int i) {
        // Builds a fresh row view from the adapter instead of reading on-screen children, so rows
        // can be checked without laying out the list.
        return list().getAdapter().getView(i, null, list());
    }

    private String rowText(int i, int viewId) {
        return ((TextView) row(i).findViewById(viewId)).getText().toString();
    }

    private String summary() {
        // Runs of spaces are collapsed to one, so the expected summaries need not match the
        // layout's padding.
        return ((TextView) activity.findViewById(R.id.tv_message)).getText().toString().replaceAll(" +", " ");
    }

    private void rangeType(int type) {
        ((Spinner) activity.findViewById(R.id.sp_datetime_type)).setSelection(type);
        idle();
    }

    /**
     * Clicks the row's menu button, then calls the newest popup's item listener directly with the
     * chosen item, as if that item were tapped.
     */
    private void rowMenu(int i, int itemId) {
        row(i).findViewById(R.id.row_popupMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    @Test
    public void listsEntriesOfEachRangeNewestFirst() {
        // For the whole of the 13th there are two rows, newest first. The 23:30 entry lasts 1:00
        // but only 0:30 of it is inside the day, so the summary is 1:00 + 0:30 = 1:30.
        open(true, 24);
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("2024/03/13(Wed) 10:00:00", rowText(0, R.id.row_beginTime));
        assertEquals("2024/03/12(Tue) 23:30:00", rowText(1, R.id.row_beginTime));
        assertEquals("01:00:00", rowText(1, R.id.row_durationTime));
        assertEquals("00:30:00", rowText(1, R.id.row_durationTimeInRange));
        assertEquals("Counts: 2 Times: 01:30:00", summary());

        // Range types 1 and 2 both cover the three March entries at full length (60+60+10 = 2:10),
        // type 3 adds February (2:30), and type 4 covers all five entries (3:30) and hides the
        // calendar bar.
        rangeType(1);
        assertEquals("Counts: 3 Times: 02:10:00", summary());
        rangeType(2);
        assertEquals("Counts: 3 Times: 02:10:00", summary());
        rangeType(3);
        assertEquals("Counts: 4 Times: 02:30:00", summary());
        rangeType(4);
        assertEquals(View.GONE, activity.findViewById(R.id.calendar_titlebar).getVisibility());
        assertEquals("Counts: 5 Times: 03:30:00", summary());
    }

    @Test
    public void runningTimerShowsAsPendingRow() {
        // Range type 4 is stored before the activity opens, so the list covers every entry without
        // a day in the intent.
        context.getSharedPreferences("JK.FANTASY_TimeRecordMgr_V1.0.0.ini", 0).edit().putInt("datetime_type", 4).commit();
        TimeRecordDbHelper db = new TimeRecordDbHelper(context);
        Timer t = db.queryRecord(id);
        // A start time five minutes ago marks the timer as running, which adds a sixth, unfinished
        // row on top.
        t.setStartTime(System.currentTimeMillis() - 5 * MIN);
        db.updateRecord(new String[] { "startTime" }, t);
        open(false, 24);

        assertEquals(6, list().getAdapter().getCount());
        assertTrue(rowText(0, R.id.row_durationTime).startsWith("00:05:00"));
        assertTrue(rowText(0, R.id.row_durationTime).endsWith("(not finished)"));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_popupMenu).getVisibility());
        // The count gets a plus for the running entry and the time is 3:30 + 0:05. The last
        // seconds digit is left open because the clock moves while the test runs.
        assertTrue(summary().startsWith("Counts: 5+ Times: 03:35:0"));
    }

    @Test
    public void stepJumpHourAndNoteFilters() {
        open(true, 24);
        // Stepping back to the 12th leaves only the 23:30 entry, clipped to its 30 minutes before
        // midnight. Two steps forward reach the 14th, which has no entries.
        activity.findViewById(R.id.calendar_previous).performClick();
        assertEquals("Counts: 1 Times: 00:30:00", summary());
        activity.findViewById(R.id.calendar_next).performClick();
        activity.findViewById(R.id.calendar_next).performClick();
        assertEquals("Counts: 0 Times: 00:00:00", summary());

        activity.findViewById(R.id.calendar_textview).performClick();
        idle();
        // The date picker jumps straight to the 11th, whose single entry lasts 10 minutes.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, Calendar.MARCH, 11);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Counts: 1 Times: 00:10:00", summary());

        activity.findViewById(R.id.calendar_next).performClick();
        activity.findViewById(R.id.calendar_next).performClick();
        ((Spinner) activity.findViewById(R.id.calendar_hour)).setSelection(10);
        idle();
        assertEquals("Counts: 1 Times: 01:00:00", summary());

        ((Spinner) activity.findViewById(R.id.calendar_hour)).setSelection(24);
        idle();
        ((CheckBox) activity.findViewById(R.id.cb_note_only)).setChecked(true);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("meeting", rowText(0, R.id.row_noteInfo));
    }

    @Test
    public void hourFilterClipsEntryCrossingTheHour() {
        // Opening on hour 0 shows the hour spinner. The entry from 23:30 on the 12th counts only
        // from 00:00 to 00:30, and hour 1 holds nothing.
        open(true, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.calendar_hour).getVisibility());
        assertEquals("Counts: 1 Times: 00:30:00", summary());
        assertEquals("00:30:00", rowText(0, R.id.row_durationTimeInRange));
        ((Spinner) activity.findViewById(R.id.calendar_hour)).setSelection(1);
        idle();
        assertEquals("Counts: 0 Times: 00:00:00", summary());
    }

    @Test
    public void displayFormatIsKeptAndUsed() {
        open(true, 24);
        activity.findViewById(R.id.btn_settings).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((CheckBox) d.findViewById(R.id.cb_24hour)).setChecked(false);
        ((android.widget.RadioButton) d.findViewById(R.id.datefmt_day_mon_year)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.cb_show_week)).setChecked(false);
        ((CheckBox) d.findViewById(R.id.cb_show_seconds)).setChecked(false);
        // With 12-hour time, day/month/year order, no weekday and no seconds, the same entry reads
        // "13/03/2024 10:00(AM)" and the summary loses its seconds.
        d.findViewById(R.id.btn_confirm).performClick();

        assertEquals("13/03/2024 10:00(AM)", rowText(0, R.id.row_beginTime));
        assertEquals("Counts: 2 Times: 01:30", summary());
        android.content.SharedPreferences p = context.getSharedPreferences("JK.FANTASY_TimeRecordMgr_V1.0.0.ini", 0);
        // Each default passed to the getters is the opposite of the expected value, so a pass
        // proves that a value was written.
        assertFalse(p.getBoolean("show_24hour", true));
        assertEquals(1, p.getInt("datefmt_index", 2));
        assertFalse(p.getBoolean("show_seconds", true));
    }

    @Test
    public void editNoteBlankStoresNull() {
        open(true, 24);
        rowMenu(0, R.id.edit_note);
        Dialog d = ShadowDialog.getLatestDialog();
        EditText et = d.findViewById(R.id.et_noteInfo);
        assertEquals("meeting", et.getText().toString());
        // Text that is only spaces is saved as a null note, not as a blank string.
        et.setText("   ");
        d.findViewById(R.id.btn_save).performClick();
        // Sorted newest first, row 0 is the 10:00 "meeting" entry that was edited.
        ArrayList<TimeRecord> rows = new RecordDbHelper(context, "tr_tbl_" + id).listRecords("sTime DESC");
        assertNull(rows.get(0).getNote());
    }

    @Test
    public void deleteEntryLowersTotals() {
        open(true, 24);
        // Row 1 is the 23:30 entry on the 12th. Deleting it asks through a ConfirmDialog before
        // anything changes.
        rowMenu(1, R.id.delete);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ConfirmDialog);
        d.findViewById(R.id.btn_confirm).performClick();
        idle();

        // The timer's totals fall by that one entry: five counts become four, and 3:30 - 1:00 =
        // 2:30. The day summary keeps only the 10:00 hour.
        assertEquals(4, new RecordDbHelper(context, "tr_tbl_" + id).listRecords(null).size());
        Timer t = new TimeRecordDbHelper(context).queryRecord(id);
        assertEquals(4, t.getTotCounts());
        assertEquals(60 * MIN * 2 + 30 * MIN, t.getTotTimes());
        assertEquals("Counts: 1 Times: 01:00:00", summary());
    }

    @Test
    public void cancelledDeleteKeepsEntry() {
        open(true, 24);
        rowMenu(1, R.id.delete);
        // Cancel must leave all five stored entries in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertEquals(5, new RecordDbHelper(context, "tr_tbl_" + id).listRecords(null).size());
    }

    @Test
    public void modifyEntryUpdatesTotalByDifference() {
        open(true, 24);
        rowMenu(0, R.id.modify);
        Dialog d = ShadowDialog.getLatestDialog();
        // Moving the end to 11:30 makes the 10:00 entry 90 minutes long. With the update-total box
        // checked, the timer's total grows by the 30-minute difference, 3:30 to 4:00, and its end
        // time follows to 11:30.
        SharedPiecesTest.pick(d.findViewById(R.id.np_minutes_end), 30);
        ((CheckBox) d.findViewById(R.id.cb_update_total)).setChecked(true);
        d.findViewById(R.id.btn_confirm).performClick();

        TimeRecord e = new RecordDbHelper(context, "tr_tbl_" + id).findRecord(null);
        assertEquals(at(2024, Calendar.MARCH, 13, 10, 0), e.getStartTime());
        assertEquals(90 * MIN, e.getDuration());
        Timer t = new TimeRecordDbHelper(context).queryRecord(id);
        assertEquals(60 * MIN * 4, t.getTotTimes());
        assertEquals(at(2024, Calendar.MARCH, 13, 11, 30), t.getEndTime());
    }
}
