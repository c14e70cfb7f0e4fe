/*
 * Robolectric tests of the alarm path: scheduling and cancelling an exact wake-up alarm, the
 * receiver starting the scheduling service, that service stopping a running auto-stop timer,
 * recording the run and ringing with sound and vibration, the two ways of stopping it, and
 * rescheduling at boot. runningTimer writes a timer and its entry table to the database. fireAlarm
 * takes the intent saved in the alarm's PendingIntent, passes it to SampleAlarmReceiver and starts
 * the SampleSchedulingService it asks for. stopReaches sends the stop request back to that same
 * service. setUp resets the shared receiver first, because each test runs with a new application.
 */
package com.calletor.tmgr.timerecordmgr;

import static com.calletor.tmgr.timerecordmgr.DriveBackupTest.waitFor;
import static com.calletor.tmgr.timerecordmgr.History0ActivityTest.MIN;
import static com.calletor.tmgr.timerecordmgr.History0ActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * Content URI used as the timer's sound; unreadableSoundStillVibrates registers a failure for
     * exactly this source.
     */
    static final String SONG = "content://media/internal/audio/media/7";
    private final Application context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    /**
     * Number of RefreshUI broadcasts seen since setUp; firedAlarmStopsTimerAndRings expects
     * exactly one.
     */
    private int refreshes;

    /** The receiver is a process-wide singleton; each test has a new application and alarm manager. */
    static void resetAlarmReceiver() throws Exception {
        AlarmReceiverHolder.receiver.alarmEntries.clear();
        // Setting the private alarmManager field to null through reflection drops the manager kept
        // from an earlier test's application, just as the cleared entries were left over from
        // earlier tests.
        Field manager = SampleAlarmReceiver.class.getDeclaredField("alarmManager");
        manager.setAccessible(true);
        manager.set(AlarmReceiverHolder.receiver, null);
    }

    @Before
    public void setUp() throws Exception {
        resetAlarmReceiver();
        // the host plays any sound it is given
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Counts each UI refresh broadcast sent through LocalBroadcastManager in this application.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                refreshes++;
            }
        }, new IntentFilter("LOCAL_BROADCAST_ACTION_RefreshUI"));
    }

    /** A timer started ten minutes ago, with auto-stop after 1 h, alarm sound and vibration. */
    static String runningTimer(Context context, long startTime) {
        TimeRecordDbHelper db = new TimeRecordDbHelper(context);
        // The timer gets two past runs totalling 30 minutes, so stopping a run begun ten minutes
        // earlier should leave 3 runs and 40 minutes.
        Timer t = DataLayerTest.timer("Tea", 0);
        t.setTotCounts(2);
        t.setTotTimes(30 * MIN);
        t.setStartTime(startTime);
        t.setAutoStop(true);
        t.setAlarmEnable(true);
        t.setSongName(SONG);
        t.setSoundStrength(50);
        // Vibration is part of the partial alarm settings, which the database keeps as JSON in
        // extra0s.
        PartialAlarmSettings pa = new PartialAlarmSettings();
        pa.setVibratorEnabled(true);
        t.setPartialAlarm(pa);
        db.insertRecord(t);
        // The id read back through queryRecord(null) names the timer's entry table, tr_tbl_
        // followed by that id, which is created next.
        String id = String.valueOf(db.queryRecord(null).getId());
        new RecordDbHelper(context, "tr_tbl_" + id).createTable();
        return id;
    }

    /**
     * Wraps epoch milliseconds in a Calendar in the default time zone, the form scheduleAlarm
     * takes.
     */
    private static Calendar at(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    @Test
    public void scheduleSetsExactWakeUpAlarmAndCancelRemovesIt() {
        // A time one hour ahead; the shadow must report exactly this trigger time and the
        // RTC_WAKEUP type.
        long when = System.currentTimeMillis() + 3600000L;
        AlarmReceiverHolder.receiver.scheduleAlarm(context, "7", at(when));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(when, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("7", fired.getStringExtra("id"));
        // The fired intent carries the timer id and 512 under KEY_MSG_WHAT_AlarmAction; the stop
        // request checked in stopReaches carries 513.
        assertEquals(512, fired.getIntExtra("KEY_MSG_WHAT_AlarmAction", 0));
        // Scheduling also enables SampleBootReceiver, the receiver that
        // bootReschedulesRunningAutoStops drives with BOOT_COMPLETED.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, SampleBootReceiver.class)));

        AlarmReceiverHolder.receiver.cancelAlarm(context, "7");
        // Cancelling with the same id leaves no alarm scheduled.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    /** Fires the timer's alarm and hands the started service its intent, as the system would. */
    private SampleSchedulingService fireAlarm(String id) throws Exception {
        // The alarm is scheduled for now, and the intent saved in its PendingIntent is handed
        // straight to a new SampleAlarmReceiver instead of waiting for the alarm to go off.
        AlarmReceiverHolder.receiver.scheduleAlarm(context, id, at(System.currentTimeMillis()));
        PendingIntent operation = shadowOf(alarms).getNextScheduledAlarm().operation;
        new SampleAlarmReceiver().onReceive(context, shadowOf(operation).getSavedIntent());
        // The receiver must start SampleSchedulingService; the shadow only records that start, so
        // the service is built and started here with the same intent.
        Intent start = shadowOf(context).getNextStartedService();
        assertEquals(SampleSchedulingService.class.getName(), start.getComponent().getClassName());
        ServiceController<SampleSchedulingService> controller = Robolectric.buildService(SampleSchedulingService.class, start).create();
        // Start id 1; stopReaches later delivers the stop request with start id 2.
        controller.startCommand(0, 1);
        SampleSchedulingService service = controller.get();
        // the alarm is set up once it rings under this id
        waitFor(() -> id.equals(service.currentId));
        // A foreground notification must exist once the alarm rings; later tests read its
        // full-screen intent and its actions.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        return service;
    }

    @Test
    public void firedAlarmStopsTimerAndRings() throws Exception {
        long started = System.currentTimeMillis() - 10 * MIN;
        String id = runningTimer(context, started);
        SampleSchedulingService service = fireAlarm(id);

        // After the alarm the timer is no longer running (startTime 0) and has one more run (2 to
        // 3) and 40 minutes in total: the 30 stored plus the 10 it ran, within 5 seconds to allow
        // for the time the test itself takes.
        Timer t = new TimeRecordDbHelper(context).queryRecord(id);
        assertEquals(0, t.getStartTime());
        assertEquals(3, t.getTotCounts());
        assertEquals(40 * MIN, t.getTotTimes(), 5000);
        // The entry written for the stopped run keeps the run's original start time.
        TimeRecord entry = new RecordDbHelper(context, "tr_tbl_" + id).findRecord(null);
        assertEquals(started, entry.getStartTime());
        assertEquals(1, refreshes);

        // While ringing, the notification uses channel1, opens FullscreenAlarmActivity full screen
        // and offers Stop as its first action.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("channel1", n.getChannelId());
        assertEquals(FullscreenAlarmActivity.class.getName(),
                shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(context.getString(R.string.DlgBtnStopAlarm), n.actions[0].title.toString());
        assertTrue(service.mediaPlayer.isPlaying());
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // waitFor polls until vibration has started before the assertion.
        waitFor(() -> shadowOf(vibrator).isVibrating());
        assertTrue(shadowOf(vibrator).isVibrating());

        // After twenty seconds of main-looper time the ringing must have ended on its own: the
        // player has stopped, a notification with id 10000 plus the timer id is on channel2, and
        // the service has stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(service.mediaPlayer.isPlaying());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification stopped = shadowOf(nm).getNotification(10000 + Integer.parseInt(id));
        assertEquals("channel2", stopped.getChannelId());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void unreadableSoundStillVibrates() throws Exception {
        // Opening the song's data source now throws IOException, so playback fails; vibration must
        // still run.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.parse(SONG)), new IOException("unreadable"));
        SampleSchedulingService service = fireAlarm(runningTimer(context, System.currentTimeMillis() - MIN));
        assertFalse(service.mediaPlayer.isPlaying());
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        waitFor(() -> shadowOf(vibrator).isVibrating());
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void noSoundSetRingsDefault() throws Exception {
        String id = runningTimer(context, System.currentTimeMillis() - MIN);
        TimeRecordDbHelper db = new TimeRecordDbHelper(context);
        Timer t = db.queryRecord(id);
        // Only the songName column is written, set to null.
        t.setSongName(null);
        db.updateRecord(new String[] { "songName" }, t);
        // With no song name the alarm must still play, and the exception added for the empty URI
        // means it cannot play through that source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.parse("")), new IOException("no sound"));
        SampleSchedulingService service = fireAlarm(id);
        assertTrue(service.mediaPlayer.isPlaying());
    }

    @Test
    public void alarmOffStaysSilent() throws Exception {
        String id = runningTimer(context, System.currentTimeMillis() - MIN);
        TimeRecordDbHelper db = new TimeRecordDbHelper(context);
        Timer t = db.queryRecord(id);
        // Sound and vibration are both turned off; extra0s holds the partial alarm JSON that
        // carries the vibrator flag.
        t.setAlarmEnable(false);
        t.getPartialAlarm().setVibratorEnabled(false);
        db.updateRecord(new String[] { "alarmEnable", "extra0s" }, t);
        SampleSchedulingService service = fireAlarm(id);
        // Neither a media player nor a vibration task is created.
        assertNull(service.mediaPlayer);
        assertNull(service.vibrateTask);
    }

    private void stopReaches(SampleSchedulingService service) throws Exception {
        // The stop request reaches the context as a started-service intent; it is handed to the
        // running service instance, which must stop itself and its player.
        Intent stop = shadowOf(context).getNextStartedService();
        assertEquals(513, stop.getIntExtra("KEY_MSG_WHAT_AlarmAction", 0));
        service.onStartCommand(stop, 0, 2);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(service.mediaPlayer.isPlaying());
    }

    @Test
    public void stopButtonOnFullscreenAlarmStopsService() throws Exception {
        SampleSchedulingService service = fireAlarm(runningTimer(context, System.currentTimeMillis() - MIN));
        Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().fullScreenIntent).getSavedIntent();
        // The activity manager lists SampleSchedulingService as running while the full-screen
        // alarm is open.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, SampleSchedulingService.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        FullscreenAlarmActivity alarm = Robolectric.buildActivity(FullscreenAlarmActivity.class, screen).setup().get();
        // Opened with the notification's own full-screen intent, the screen shows the alarm title;
        // Stop finishes the screen and sends the stop request.
        assertEquals(context.getString(R.string.DlgAlarmNotification),
                ((android.widget.TextView) alarm.findViewById(R.id.tv_title)).getText().toString());
        alarm.findViewById(R.id.btn_stop_alarm).performClick();
        assertTrue(alarm.isFinishing());
        stopReaches(service);
    }

    @Test
    public void notificationStopActionStopsService() throws Exception {
        SampleSchedulingService service = fireAlarm(runningTimer(context, System.currentTimeMillis() - MIN));
        PendingIntent action = shadowOf(service).getLastForegroundNotification().actions[0].actionIntent;
        // The first notification action's intent is delivered to NotificationActionReceiver, as a
        // tap on the action would deliver it.
        new NotificationActionReceiver().onReceive(context, shadowOf(action).getSavedIntent());
        stopReaches(service);
    }

    @Test
    public void bootReschedulesRunningAutoStops() {
        long started = System.currentTimeMillis() - MIN;
        String running = runningTimer(context, started);
        TimeRecordDbHelper db = new TimeRecordDbHelper(context);
        Timer r = db.queryRecord(running);
        // A gapBefore of 5 minutes and a gapMinutes of 30 are added to the auto-stop time of 1 h.
        r.setGapBefore(5 * MIN);
        r.setGapMinutes(30);
        db.updateRecord(new String[] { "gapBefore", "gapMinutes" }, r);
        // A second timer with startTime 0 is not running, so only one alarm is expected.
        runningTimer(context, 0);

        new SampleBootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Trigger = start + 5 min + 1 h + 30 min; for a start one minute ago, that is 1 h 34 min
        // from now.
        assertEquals(started + 5 * MIN + 3600000L + 30 * MIN, alarm.getTriggerAtMs());
        assertNotNull(shadowOf(alarm.operation).getSavedIntent());
        // The rescheduled alarm carries the running timer's id.
        assertEquals(running, shadowOf(alarm.operation).getSavedIntent().getStringExtra("id"));
        idle();
    }
}
