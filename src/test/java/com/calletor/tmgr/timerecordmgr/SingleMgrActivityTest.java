/*
 * Exercises SingleMgrActivity, the screen for one timer, against a real TimeRecordDbHelper and a
 * per-timer history table named tr_tbl_ followed by the timer's id. stoppedTimer seeds a stopped
 * timer with 4 counts, a total of 2:01:01 and a 90-minute last session that is also its only
 * history entry. Tests then change stored fields, open the screen with the id extra, click its
 * controls, and read back the stored Timer, the history rows, the scheduled alarms and the text
 * shown. setUp resets the alarm receiver before each test.
 */
package com.calletor.tmgr.timerecordmgr;

import static com.calletor.tmgr.timerecordmgr.History0ActivityTest.MIN;
import static com.calletor.tmgr.timerecordmgr.History0ActivityTest.at;
import static com.calletor.tmgr.timerecordmgr.History0ActivityTest.idle;
import static com.calletor.tmgr.timerecordmgr.SharedPiecesTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SingleMgrActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Used to read the next alarm the screen has scheduled or cancelled.
     */
    private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    private final TimeRecordDbHelper db = new TimeRecordDbHelper(context);
    private SingleMgrActivity screen;

    @Before
    public void setUp() throws Exception {
        AlarmTest.resetAlarmReceiver();
    }

    /** A stopped timer whose last session is also its newest history entry. */
    private String stoppedTimer() {
        Timer t = DataLayerTest.timer("Reading", 0);
        t.setTotCounts(4);
        // 2 hours plus 61 seconds is 7261000 ms, which the screen shows as 02:01:01.
        t.setTotTimes(2 * 3600000L + 61000);
        t.setBeginTime(at(2024, Calendar.MARCH, 13, 10, 0));
        t.setEndTime(at(2024, Calendar.MARCH, 13, 11, 30));
        t.setSongName("content://settings/system/alarm_alert");
        db.insertRecord(t);
        // With a single timer stored, queryRecord(null) returns it, and its id names the history
        // table.
        String id = String.valueOf(db.queryRecord(null).getId());
        RecordDbHelper h = new RecordDbHelper(context, "tr_tbl_" + id);
        h.createTable();
        // One 90-minute entry that starts at the begin time, matching the 10:00 to 11:30 session.
        h.insertRecord(DataLayerTest.entry(t.getBeginTime(), 90 * MIN, null));
        return id;
    }

    private Timer stored(String id) {
        return db.queryRecord(id);
    }

    private void open(String id) {
        screen = Robolectric.buildActivity(SingleMgrActivity.class,
                new Intent(context, SingleMgrActivity.class).putExtra("id", id)).setup().get();
        idle();
    }

    private String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    @Test
    public void showsCountersAndTicksWhileRunning() throws Exception {
        String id = stoppedTimer();
        open(id);
        assertEquals("4", text(R.id.row_totCounts));
        assertEquals("02:01:01", text(R.id.row_totHhmmss));
        assertEquals("2024/03/13(Wed) 10:00:00", text(R.id.row_beginTime));
        assertEquals("2024/03/13(Wed) 11:30:00", text(R.id.row_endTime));
        assertEquals("01:30:00", text(R.id.row_durationTime));

        Timer t = stored(id);
        // A start time 5 seconds in the past, with the begin time equal to it, makes the timer
        // run, so the count shows 4+ for the open session.
        t.setStartTime(System.currentTimeMillis() - 5000);
        t.setBeginTime(t.getStartTime());
        db.updateRecord(new String[] { "startTime", "beginTime" }, t);
        open(id);
        assertEquals("4+", text(R.id.row_totCounts));
        String before = text(R.id.row_durationTime);
        // Real time passes first, and then the looper advances one second so the posted tick
        // redraws with a later duration.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(before, text(R.id.row_durationTime));
    }

    @Test
    public void startAndStopWithAutoStop() {
        String id = stoppedTimer();
        Timer t = stored(id);
        t.setAutoStop(true);
        t.setGapMinutes(30);
        // updateRecord writes only the columns named.
        db.updateRecord(new String[] { "autoStop", "gapMinutes" }, t);
        open(id);

        screen.findViewById(R.id.btn_plus_one).performClick();
        long started = stored(id).getStartTime();
        assertNotEquals(0, started);
        assertEquals("4+", text(R.id.row_totCounts));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The first click starts the timer and schedules the auto-stop alarm, expected at the
        // start time plus 3600000 ms plus the 30-minute gap.
        assertEquals(started + 3600000L + 30 * MIN, alarm.getTriggerAtMs());
        assertTrue(text(R.id.tv_autoStopAt).startsWith(context.getString(R.string.AutoStopAt)));

        // The second click stops the timer: the start time is cleared, the count rises to 5, and a
        // history entry is added with the start time.
        screen.findViewById(R.id.btn_plus_one).performClick();
        t = stored(id);
        assertEquals(0, t.getStartTime());
        assertEquals(5, t.getTotCounts());
        TimeRecord entry = new RecordDbHelper(context, "tr_tbl_" + id).findRecord(null);
        assertEquals(started, entry.getStartTime());
        // The new entry's duration is added to the previous total of 7261000 ms, and the alarm is
        // cancelled.
        assertEquals(2 * 3600000L + 61000 + entry.getDuration(), t.getTotTimes());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void lockAndUnlock() {
        String id = stoppedTimer();
        open(id);
        // The lock is stored on the timer and disables the plus button; a second click undoes
        // both.
        screen.findViewById(R.id.btn_locker_plus).performClick();
        assertTrue(stored(id).isPlusLock());
        assertFalse(screen.findViewById(R.id.btn_plus_one).isEnabled());
        screen.findViewById(R.id.btn_locker_plus).performClick();
        assertFalse(stored(id).isPlusLock());
        assertTrue(screen.findViewById(R.id.btn_plus_one).isEnabled());
    }

    @Test
    public void renameAndChangeColour() {
        String id = stoppedTimer();
        open(id);
        screen.findViewById(R.id.btn_edit_title).performClick();
        EditText title = screen.findViewById(R.id.et_title);
        title.setText("Novel");
        // The IME done action commits the new title to the database.
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Novel", stored(id).getName());

        screen.findViewById(R.id.btn_color_circle).performClick();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gv_color_style);
        // Position 5 in the colour grid is stored as colorInfo 5.
        grid.performItemClick(null, 5, 5);
        assertEquals(5, stored(id).getColorInfo());
    }

    private Dialog openReset() {
        screen.findViewById(R.id.btn_reset).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void resetCountersWithAndWithoutHistory() {
        String id = stoppedTimer();
        open(id);
        Dialog d = openReset();
        ((EditText) d.findViewById(R.id.et_reset_count)).setText("7");
        ((NumberPicker) d.findViewById(R.id.np_hours_reset)).setValue(1);
        ((NumberPicker) d.findViewById(R.id.np_minutes_reset)).setValue(2);
        ((NumberPicker) d.findViewById(R.id.np_seconds_reset)).setValue(3);
        ((CheckBox) d.findViewById(R.id.cb_checkbox_msg)).setChecked(false);
        // Resets to 7 counts and 1:02:03 with the message checkbox cleared. The begin time becomes
        // 0, and the history keeps its single row.
        d.findViewById(R.id.btn_confirm).performClick();
        Timer t = stored(id);
        assertEquals(7, t.getTotCounts());
        // 3600000 + 120000 + 3000 is 3723000 ms, the total for 1 h 2 min 3 s.
        assertEquals(3723000, t.getTotTimes());
        assertEquals(0, t.getBeginTime());
        assertEquals(1, new RecordDbHelper(context, "tr_tbl_" + id).listRecords(null).size());
        assertEquals("7", text(R.id.row_totCounts));

        // A second reset to 0 counts, with the dialog's default settings, removes the history row.
        d = openReset();
        ((EditText) d.findViewById(R.id.et_reset_count)).setText("0");
        d.findViewById(R.id.btn_confirm).performClick();
        assertEquals(0, new RecordDbHelper(context, "tr_tbl_" + id).listRecords(null).size());
    }

    @Test
    public void resetIsRefusedWhileRunning() {
        String id = stoppedTimer();
        open(id);
        // A running timer makes reset show a warning instead of its form, and the count stays at
        // 4.
        screen.findViewById(R.id.btn_plus_one).performClick();
        Dialog d = openReset();
        assertEquals(context.getString(R.string.Warning_OperationBeforeStopTimer),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        assertEquals(4, stored(id).getTotCounts());
    }

    @Test
    public void correctLastSession() {
        String id = stoppedTimer();
        open(id);
        // Modify is enabled because the last session is the newest history entry.
        assertTrue(screen.findViewById(R.id.btn_modify).isEnabled());
        screen.findViewById(R.id.btn_modify).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Moving the end hour from 11 to 12 makes the session run from 10:00 to 12:30, which is
        // 150 minutes. With update checked, the extra 60 minutes turn the total of 2:01:01 into
        // 3:01:01.
        pick(d.findViewById(R.id.np_hours_end), 12);
        ((CheckBox) d.findViewById(R.id.cb_update_total)).setChecked(true);
        d.findViewById(R.id.btn_confirm).performClick();

        Timer t = stored(id);
        assertEquals(at(2024, Calendar.MARCH, 13, 12, 30), t.getEndTime());
        assertEquals(3 * 3600000L + 61000, t.getTotTimes());
        assertEquals(150 * MIN, new RecordDbHelper(context, "tr_tbl_" + id).findRecord(null).getDuration());

        // An entry added after the end means the last session is no longer the newest entry, so
        // the reopened screen disables modify.
        new RecordDbHelper(context, "tr_tbl_" + id).insertRecord(DataLayerTest.entry(t.getEndTime(), MIN, null));
        open(id);
        assertFalse(screen.findViewById(R.id.btn_modify).isEnabled());
    }

    @Test
    public void autoStopSettingsAreStoredAndScheduled() {
        String id = stoppedTimer();
        open(id);
        screen.findViewById(R.id.btn_plus_one).performClick();
        long started = stored(id).getStartTime();
        screen.findViewById(R.id.btn_settings).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((CheckBox) d.findViewById(R.id.cb_auto_stop)).setChecked(true);
        pick(d.findViewById(R.id.np_hours), 2);
        pick(d.findViewById(R.id.np_minutes), 15);
        ((CheckBox) d.findViewById(R.id.cb_alarm_enable)).setChecked(true);
        SeekBar sound = d.findViewById(R.id.sb_sound_strength);
        // the sound preview sets the alarm stream on its own scale, and closing puts it back
        AudioManager audio = context.getSystemService(AudioManager.class);
        int alarmVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
        sound.setProgress(sound.getMax() / 3);
        shadowOf(sound).getOnSeekBarChangeListener().onStopTrackingTouch(sound);
        // Releasing the bar at a third sets the alarm stream to a third of its maximum, using
        // integer division.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // The bar is moved to full before confirming, and the strength is stored as 100.
        sound.setProgress(sound.getMax());
        ((CheckBox) d.findViewById(R.id.cb_vibrator_enable)).setChecked(true);
        SeekBar vibration = d.findViewById(R.id.sb_vibrator_strength);
        vibration.setProgress(vibration.getMax() / 2);
        long before = System.currentTimeMillis();
        d.findViewById(R.id.btn_confirm).performClick();

        Timer t = stored(id);
        assertTrue(t.isAutoStop());
        assertEquals(2, t.getGapHours());
        assertEquals(15, t.getGapMinutes());
        assertTrue(t.isAlarmEnable());
        assertEquals(100, t.getSoundStrength());
        assertTrue(t.getPartialAlarm().getVibratorEnabled());
        // Half of the vibration bar is stored as 50.
        assertEquals(50, t.getPartialAlarm().getVibratorStrength());
        long at = shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs();
        // 2 h 15 min is 135 minutes. The trigger must lie between click time plus the gap and now
        // plus the gap, and it equals the start plus getGapBefore plus the gap.
        long gap = 135 * MIN;
        assertTrue(at >= before + gap && at <= System.currentTimeMillis() + gap);
        assertEquals(started + t.getGapBefore() + gap, at);
        assertTrue(text(R.id.tv_autoStopAt).startsWith(context.getString(R.string.AutoStopAt)));
        idle();
        // Once the looper is idle, the alarm stream is back at its level from before the preview.
        assertEquals(alarmVolume, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void autoStopAlarmDialogShowsThoughSoundIsUnreadable() {
        String id = stoppedTimer();
        Timer t = stored(id);
        t.setStartTime(System.currentTimeMillis() - MIN);
        t.setAutoStop(true);
        t.setAlarmEnable(true);
        db.updateRecord(new String[] { "startTime", "autoStop", "alarmEnable" }, t);
        // Makes the media player throw when it opens the timer's sound, so the alarm dialog has to
        // appear without it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.parse(t.getSongName())), new IOException("unreadable"));
        // A launch flagged as coming from the service, with an auto-stop already due, stops the
        // timer on opening, and the alarm dialog shows the timer's name.
        screen = Robolectric.buildActivity(SingleMgrActivity.class, new Intent(context, SingleMgrActivity.class)
                .putExtra("id", id).putExtra("isLanchFromService", true)).setup().get();
        idle();
        assertEquals(0, stored(id).getStartTime());
        Dialog alarm = ShadowDialog.getLatestDialog();
        assertEquals("Reading", ((TextView) alarm.findViewById(R.id.tv_name)).getText().toString());
        alarm.findViewById(R.id.btn_confirm).performClick();
        assertFalse(alarm.isShowing());
    }

    @Test
    public void menuOpensHistoryScreens() {
        String id = stoppedTimer();
        open(id);
        int[] items = { R.id.history_list, R.id.history_analysis };
        Class<?>[] screens = { History0Activity.class, History1Activity.class };
        for (int i = 0; i < 2; i++) {
            // Each history item starts its own screen and passes on the same id extra.
            screen.findViewById(R.id.row_popupMenu).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(items[i]));
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(id, next.getStringExtra("id"));
        }
    }
}
