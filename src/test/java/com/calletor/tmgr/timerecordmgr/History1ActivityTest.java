/*
 * Robolectric tests for History1Activity, the month calendar and hourly bar chart for one timer,
 * and for TimeRecordCalendarAdapter, which lays out the month grid and sums minutes per hour.
 * setUp reuses History0ActivityTest's five stored entries, opens the activity and picks 2024-03-13
 * in the date picker, so every test starts on that day. The activity tests step months, tap grid
 * cells and chart bars, and check the labels and the History0Activity intents that the day and
 * hour buttons start. The adapter tests build the adapter directly and read its hourlyMillis array
 * and the static dateLabels list after buildCalendar.
 */
package com.calletor.tmgr.timerecordmgr;

import static com.calletor.tmgr.timerecordmgr.History0ActivityTest.MIN;
import static com.calletor.tmgr.timerecordmgr.History0ActivityTest.at;
import static com.calletor.tmgr.timerecordmgr.History0ActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class History1ActivityTest {

    /**
     * Shared by the helpers below and used to build intents and read screen density.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private String id;
    private History1Activity activity;

    @Before
    public void setUp() {
        id = History0ActivityTest.timerWithEntries(context);
        activity = Robolectric.buildActivity(History1Activity.class,
                new Intent(context, History1Activity.class).putExtra("id", id)).setup().get();
        idle();
        // Opening the date picker from the month title and confirming 2024-03-13 fixes the
        // selected day for every test.
        activity.findViewById(R.id.calendar_textview).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, Calendar.MARCH, 13);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private GridView grid() {
        return activity.findViewById(R.id.clv1_GridView);
    }

    private float minutesAt(int hour) {
        // Reads the chart's first data set, one bar per hour, and returns that hour's bar height
        // as minutes.
        List<BarEntry> bars = ((BarChart) activity.findViewById(R.id.mChart)).getData().getDataSetByIndex(0).getValues();
        return bars.get(hour).getY();
    }

    @Test
    public void monthGridStepsAndPicksDays() {
        // March 2024 begins on a Friday, so the grid starts on Sunday 25 February and needs six
        // weeks, 42 cells. February begins on a Thursday, starts on 28 January and fits in 35
        // cells.
        assertEquals("2024 / 03", text(R.id.calendar_textview));
        assertEquals("2024/03/13(Wed)", text(R.id.btn_goto_day_list_activity));
        assertEquals(42, grid().getAdapter().getCount());
        assertEquals("2024-02-25", TimeRecordCalendarAdapter.dateLabels.get(0));

        // Stepping a month back keeps the day of the month, 13.
        activity.findViewById(R.id.calendar_previous).performClick();
        assertEquals("2024 / 02", text(R.id.calendar_textview));
        assertEquals("2024/02/13(Tue)", text(R.id.btn_goto_day_list_activity));
        assertEquals(35, grid().getAdapter().getCount());

        // Cell 23 of the February grid is 28 January plus 23 days, which is 20 February. Its 08:00
        // entry of 20 minutes shows in bar 8.
        grid().performItemClick(null, 23, 23);
        assertEquals("2024/02/20(Tue)", text(R.id.btn_goto_day_list_activity));
        assertEquals(20f, minutesAt(8), 0.01f);

        // Cell 0 is 28 January, a day outside the shown month, so tapping it also switches the
        // grid to January.
        grid().performItemClick(null, 0, 0);
        assertEquals("2024 / 01", text(R.id.calendar_textview));
        assertEquals("2024/01/28(Sun)", text(R.id.btn_goto_day_list_activity));

        // Two steps forward from 28 January keep day 28 and land on 28 March.
        activity.findViewById(R.id.calendar_next).performClick();
        activity.findViewById(R.id.calendar_next).performClick();
        assertEquals("2024 / 03", text(R.id.calendar_textview));
        assertEquals("2024/03/28(Thu)", text(R.id.btn_goto_day_list_activity));
    }

    @Test
    public void chartShowsMinutesPerHourAndTapSelectsHour() {
        // On the 13th, hour 0 holds the 30 minutes after midnight of the entry that began at 23:30
        // the day before, and hour 10 holds the full 60-minute entry.
        assertEquals(30f, minutesAt(0), 0.01f);
        assertEquals(60f, minutesAt(10), 0.01f);
        assertEquals(0f, minutesAt(11), 0.01f);
        Button hourButton = activity.findViewById(R.id.btn_goto_hour_list_activity);
        // The hour button stays disabled until a bar is tapped.
        assertFalse(hourButton.isEnabled());

        BarChart chart = activity.findViewById(R.id.mChart);
        assertTrue(chart.getWidth() > 0);
        // The chart width is only usable after layout. The x position assumes 10 dp of side space
        // and 24 equal slots, so 10.5 slots in lands on the middle of bar 10.
        float slot = (chart.getWidth() - 2 * 10 * context.getResources().getDisplayMetrics().density) / 24f;
        float x = 10 * context.getResources().getDisplayMetrics().density + slot * 10.5f;
        long now = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 50, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 50, 0));
        assertEquals("10 (10AM)", hourButton.getText().toString());
        assertTrue(hourButton.isEnabled());
    }

    @Test
    public void dayAndHourListsOpenHistoryList() {
        // The day button opens History0Activity for the whole day (hour index 24), and that
        // activity lists the same two entries as the day view.
        activity.findViewById(R.id.btn_goto_day_list_activity).performClick();
        Intent day = shadowOf(activity).getNextStartedActivity();
        assertEquals(History0Activity.class.getName(), day.getComponent().getClassName());
        assertEquals(24, day.getIntExtra("Hour_Index", -1));
        History0Activity list = Robolectric.buildActivity(History0Activity.class, day).setup().get();
        idle();
        assertEquals(2, ((ListView) list.findViewById(R.id.clv1_ListView)).getAdapter().getCount());

        BarChart chart = activity.findViewById(R.id.mChart);
        // A tap at the chart's centre selects hour 12, in which the 13th has no entries, so the
        // hour list is empty.
        float x = chart.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 50, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 50, 0));
        activity.findViewById(R.id.btn_goto_hour_list_activity).performClick();
        Intent hour = shadowOf(activity).getNextStartedActivity();
        assertEquals(12, hour.getIntExtra("Hour_Index", -1));
        list = Robolectric.buildActivity(History0Activity.class, hour).setup().get();
        idle();
        assertEquals(0, ((ListView) list.findViewById(R.id.clv1_ListView)).getAdapter().getCount());
    }

    /**
     * The second argument is a clone, while the third is the caller's own calendar, so changing
     * selected later and rebuilding shows up in the result.
     */
    private static TimeRecordCalendarAdapter adapter(GregorianCalendar selected, GregorianCalendar month, ArrayList<TimeRecord> records) {
        return new TimeRecordCalendarAdapter(RuntimeEnvironment.getApplication(),
                (GregorianCalendar) selected.clone(), selected, month, records);
    }

    /**
     * Midnight of the given local date, as a GregorianCalendar.
     */
    private static GregorianCalendar day(int year, int month, int day) {
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(at(year, month, day, 0, 0));
        return c;
    }

    @Test
    public void hourlyMillisSplitsAtHourAndMidnight() {
        ArrayList<TimeRecord> records = new ArrayList<>();
        // Entries split at hour and midnight borders: 23:30 on the 12th for 60 minutes gives 30
        // minutes to hour 0 of the 13th, and 10:45 for 30 minutes gives 15 to hour 10 and 15 to
        // hour 11.
        records.add(DataLayerTest.entry(at(2024, Calendar.MARCH, 12, 23, 30), 60 * MIN, null));
        records.add(DataLayerTest.entry(at(2024, Calendar.MARCH, 13, 10, 45), 30 * MIN, null));
        GregorianCalendar selected = day(2024, Calendar.MARCH, 13);
        TimeRecordCalendarAdapter a = adapter(selected, day(2024, Calendar.MARCH, 1), records);
        a.buildCalendar();
        assertEquals(30 * MIN, a.hourlyMillis[0]);
        assertEquals(15 * MIN, a.hourlyMillis[10]);
        assertEquals(15 * MIN, a.hourlyMillis[11]);
        assertEquals(0, a.hourlyMillis[23]);

        // Moving the shared selected calendar to the 12th and rebuilding puts the first half of
        // that entry into hour 23 and nothing into hour 0.
        selected.setTimeInMillis(at(2024, Calendar.MARCH, 12, 0, 0));
        a.buildCalendar();
        assertEquals(30 * MIN, a.hourlyMillis[23]);
        assertEquals(0, a.hourlyMillis[0]);
    }

    @Test
    public void monthStartingOnSaturdayHasSixWeeks() {
        // 1 June 2024 is a Saturday, so the grid starts on 26 May, puts 1 June at cell 6 and needs
        // six weeks, ending at cell 41 on 6 July.
        TimeRecordCalendarAdapter a = adapter(day(2024, Calendar.JUNE, 1), day(2024, Calendar.JUNE, 1), new ArrayList<>());
        a.buildCalendar();
        assertEquals(6, a.getWeekCount());
        assertEquals("2024-05-26", TimeRecordCalendarAdapter.dateLabels.get(0));
        assertEquals("2024-06-01", TimeRecordCalendarAdapter.dateLabels.get(6));
        assertEquals("2024-07-06", TimeRecordCalendarAdapter.dateLabels.get(41));
    }
}
