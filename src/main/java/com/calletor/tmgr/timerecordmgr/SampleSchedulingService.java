package com.calletor.tmgr.timerecordmgr;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Foreground service that rings one alarm at a time. Start (512) and stop (513) requests are
 * handled in arrival order on serviceThread. The final stop and stopSelf run on StopHandler, on
 * the thread that built the service.
 */
public class SampleSchedulingService extends Service {
    HandlerThread serviceThread;
    private Looper serviceLooper;
    private ServiceHandler serviceHandler;
    private PowerManager.WakeLock wakeLock;

    /*settings dbhelper*/
    private TimeRecordDbHelper dhTmMgrSettings = null;
    /**
     * While true, closeSettingsStore leaves the helper open so it can be reused.
     */
    boolean KeepDhForSettings = false;

    /*record dbhelper*/
    private RecordDbHelper dhRecord = null;
    boolean KeepDhForRecord = false;

    /*id of the current alarm*/
    String alarmId =  "";

    /*settings of the current alarm*/
    private Timer alarmSettings = null;

    /*handle stop message*/
    public final StopHandler stopHandler = new StopHandler(this);

    /*timeout handling related instances*/
    int currentStartId = 0;
    /**
     * Set together with currentStartId only after an alarm starts playing, so the auto-stop names
     * the alarm that is ringing.
     */
    String currentId = "";
    /**
     * Created when the service is constructed, so the auto-stop runnable runs on that thread, not
     * on serviceThread.
     */
    Handler mainHandler = new Handler();
    private Runnable autoStopRunnable = new Runnable() {
        @Override
        public void run() {
            // stopAlarmHere is true because nothing else has silenced the alarm when the timeout
            // fires.
            sendStopMessage(currentStartId, true, currentId);/*signal stop alarm here*/
        }
    };

    /*sample utility method*/
    private AudioManager getAudioManager() {
        return (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    /*play the alarm sound if enabled, and start the vibration task if partial alarm is enabled*/
    void playAlarm() {

        /*the sound is played only when enabled*/
        if(alarmSettings.alarmEnable){

            // The volume is raised before playback starts. stopAlarm calls restoreVolume to put
            // the saved level back.
            applyVolumeLevel();

            /*use the configured song, falling back to the default sounds*/
            Uri ringtoneUri = TextUtils.isEmpty(alarmSettings.getSongName()) ? null : Uri.parse(alarmSettings.getSongName());
            // Falls back to the default alarm sound, then notification, then ringtone, each tried
            // only when the previous one gave null.
            if(ringtoneUri==null){
                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if(ringtoneUri == null)
                    ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if(ringtoneUri == null)
                    ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }

            /*play the ringtone as the alarm sound, if mediaPlayer is null, create a new one*/
            if(mediaPlayer==null){
                mediaPlayer = new MediaPlayer();
            }
            if(mediaPlayer!=null){
                try{
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                }catch(IllegalStateException ise){
                }
                // Every call ends with a new player. A previous player is stopped if it is playing,
                // then released.
                mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
            }

            if(mediaPlayer!=null){

                // The stream type has to be set before setDataSource and prepare to take effect.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

                // A sound that can't be loaded leaves the player silent; vibration still runs.
                try{
                    mediaPlayer.setDataSource(this, ringtoneUri);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                }catch(IOException ioe){
                    ioe.printStackTrace();
                }

            }
        }
        if(alarmSettings.getPartialAlarm().getVibratorEnabled()){
            /*try vibrate if supported*/
            int freqInPercent = alarmSettings.getPartialAlarm().getVibratorStrength();
            // Strength is a percentage: 75 becomes intensity 0.75.
            vibrateTask = new VibrateTask(this, ((float)freqInPercent)/100f);
            // Runs in the background until cancel() is called or its 60 steps of 500 ms (about 30
            // s) end.
            vibrateTask.execute();
        }
    }

    /*stop the ringtone playing*/
    void stopAlarm() {
        /*stop the sound playing*/
        if(mediaPlayer!=null){
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
        }
        /*restore volume when stoping alarm*/
        restoreVolume();
        /*stop the vibration task also*/
        if(vibrateTask != null){
            // cancel only sets a flag, so vibration can go on for up to one more 500 ms step.
            vibrateTask.cancel();
        }
    }


    /**
     * Closed and nulled unless KeepDhForSettings is set, so ensureSettingsStore reopens it on the
     * next use.
     */
    void closeSettingsStore(){
        if(!KeepDhForSettings && dhTmMgrSettings != null){
            dhTmMgrSettings.close();
            dhTmMgrSettings = null;
        }

    }
    void closeRecordDb(){
        /*close dhRecord if necessary*/
        if(!KeepDhForRecord && dhRecord != null){
            dhRecord.close();
            dhRecord = null;
        }
    }

    String getStopMessage(){
        /*get stop message*/
        String stopMsg = alarmSettings.getName() + " (" + getString(R.string.DlgAlreadyAutoStop) + ")";

        return stopMsg;
    }

    String getAlarmText(){
        /*get alarm text*/
        String alarmText = getString(R.string.DlgAlarmNotification);

        return alarmText;
    }
    /**
     * alarmId must be a decimal integer, otherwise this throws NumberFormatException. Id 7 gives
     * 10007, which differs from the foreground notification id 1 for any non-negative id.
     */
    int getNotificationId(){
        return Integer.parseInt(alarmId) + 10000;

    }

    void broadcastDestroyFullscreen(){
        /*send broadcast to destroy the full screen activity*/
        Intent messageIntent = new Intent("LOCAL_BROADCAST_ACTION_DestroyFullscreenAlarmAct");
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
    }

    void broadcastRefreshUi(){
        /*send broadcast to refresh the ui*/
        Intent messageIntent = new Intent("LOCAL_BROADCAST_ACTION_RefreshUI");
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
    }

    void stopForegroundNotification(){
        /*stop foreground notification*/
        stopForeground(true);
    }

    /**
     * Skipped while no alarm has been selected (alarmId is ""). This is the case on the first
     * start, because startAlarm calls silenceAlarm before assigning alarmId.
     */
    void showAlarmNotification(){
        /*show a plain notification that the alarm has stopped*/
        if(alarmId != null && !alarmId.equals("")){
            String alarmText = getAlarmText();
            String stopMsg = getStopMessage(); /*get stop message*/
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel2");
            builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm);
            builder.setContentTitle(alarmText);
            builder.setContentText(stopMsg);
            Notification notification = builder.build();
            /*show alarm notification*/
            NotificationManager nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            if(nm != null){
                nm.notify(getNotificationId(), notification);
            }
        }
    }

    void ensureSettingsStore(){
        if(dhTmMgrSettings ==null)
            dhTmMgrSettings = new TimeRecordDbHelper(this);
    }

    /**
     * Closes the running session. Example: startTime 1000 and now 61000 give totCounts + 1,
     * totTimes + 60000, and a record row with sTime 1000 and dTime 60000.
     */
    void finishSession(){
        long st_curTime = System.currentTimeMillis();

        ensureSettingsStore();
        /*update counters and times of the alarm settings*/
        long st_startTime = alarmSettings.getStartTime();
        // A startTime of 0 means no session is running, so nothing is written.
        if(st_startTime != 0){
            int newTotCounts = alarmSettings.getTotCounts() + 1;
            long newTotTimes = alarmSettings.getTotTimes() + (st_curTime-st_startTime);
            alarmSettings.setTotCounts(newTotCounts);
            alarmSettings.setTotTimes(newTotTimes);
            alarmSettings.setStartTime(0);
            alarmSettings.setEndTime(st_curTime);
            alarmSettings.setGapBefore(0);
            alarmSettings.setLastTime(st_curTime);/*set lastTime to the time of stoping alarm*/
            String[] columns_array = new String[]{"lastTime",
                    "totCounts",
                    "totTimes",
                    "startTime",
                    "endTime",
                    "gapBefore",
                    "extra0s"};
            dhTmMgrSettings.updateRecord(columns_array, alarmSettings);

            // Closed before saveSession, which writes through a separate helper.
            closeSettingsStore();

            /*insert timerecord into the record DB*/
            saveSession(alarmSettings.getId()+"", st_startTime, st_curTime-st_startTime, null, 0);
        }
    }

    /**
     * Order: stop the sound and vibration and restore the volume, drop the foreground
     * notification, close the full screen activity, then post a plain notification.
     */
    void silenceAlarm() {
        /*cancel alarm*/
        stopAlarm();

        /*stop foreground notification*/
        stopForegroundNotification();

        /*send broadcast to destroy the full screen activity*/
        broadcastDestroyFullscreen();

        /*ensure a non fullscreen notification instead*/
        showAlarmNotification();
    }

    @Override
    public void onCreate() {
        // Acquired with a 10 minute timeout and released in onDestroy.
        acquireWakeLock();

        /*start thread to handle messages*/
        serviceThread = new HandlerThread("ServiceStartArguments",Process.THREAD_PRIORITY_BACKGROUND);
        serviceThread.start();
        serviceLooper = serviceThread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);

        /*initiate Audio to get system properties*/
        initAudio();
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
        if(mediaPlayer!=null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    /*
    * onStartCommand
    * pass the start or stop request to the service handler
    * */
    int lastStartId;
    /**
     * Guards lastStartId, which onStartCommand writes and handleStopRequest reads on
     * serviceThread.
     */
    final Object stopLock = new Object();//lock
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if(intent!=null){
            Bundle b = intent.getExtras();
            if(b!=null){
                int what = b.getInt("KEY_MSG_WHAT_AlarmAction");
                /*if a new alarm is started, save last startId*/
                if(what==512){
                    synchronized (stopLock){
                        lastStartId = startId;
                    }
                }
                Message msg = serviceHandler.obtainMessage();
                msg.what = what;
                msg.arg1 = startId;
                // Intents without extras are dropped.
                msg.obj = intent;
                serviceHandler.sendMessage(msg);
            }
        }

        // START_STICKY can restart the service with a null intent. The null check above ignores
        // that intent.
        return START_STICKY;
    }

    /*sevice Handler*/
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // 512 starts an alarm. 513 is a stop request, the code put into the notification's
            // intents. Other codes are ignored.
            if(msg.what == 512){
                Intent intent = (Intent)msg.obj;
                int startId = msg.arg1;
                startAlarm(intent, startId);
            }

            if(msg.what == 513){
                Intent intent = (Intent)msg.obj;
                handleStopRequest(intent);
            }
        }
    }
    /*handle stop request*/
    void handleStopRequest(Intent intent){

        int startId = 0;
        String id = null;

        Bundle b = intent.getExtras();
        if(b!=null){

            startId = b.getInt("KEY_MSG_StartId");
            id = b.getString("id");
        }

        // The sound is stopped only when the request names the alarm that is currently ringing.
        if(id!=null && id.equals(alarmId)){
            stopAlarm();
        }
        /*in case intervene between stop and start of the same alarm*/
        synchronized (stopLock) {
            // Only the stop that matches the most recent start ends the service. A stale stop
            // leaves a newer alarm running.
            if (startId == lastStartId) {
                stopForegroundNotification();
                // stopAlarmHere is false because the sound was already handled above.
                sendStopMessage(startId, false, id);
            }
        }
    }
    /*handle start request*/
    void startAlarm(Intent intent ,int startId){

        // Cancels the pending auto-stop of a previous alarm so it cannot stop this one.
        mainHandler.removeCallbacks(autoStopRunnable);
        silenceAlarm(); // in case a second alarm enters when the first one has not been stopped


        String id = null;

        Bundle b = intent.getExtras();
        if(b!=null){
            id = b.getString("id");
        }

        if(id==null){
            return;
        }

        alarmId = id;

        if(alarmId == null){
            return;
        }

        ensureSettingsStore();/*force open dhTmMgrSettings for sure*/
        /*acquire alarmSettings for display and following time operation*/
        alarmSettings = dhTmMgrSettings.queryRecord(alarmId);
        closeSettingsStore();

        if(alarmSettings==null){
            return;
        }


        /*update the settings record and save the finished session*/
        finishSession();
        broadcastRefreshUi();

        /*start foreground alarm*/
        startForegroundAlarm(startId);


        /*play alarm*/
        playAlarm();
        /*save the current startId and id for the auto stop*/
        currentStartId = startId;
        currentId = alarmId;

        // The alarm stops by itself after 20000 ms (20 s).
        mainHandler.postDelayed(autoStopRunnable, 20000);
    }

    /*send stop message*/
    void sendStopMessage(int startId, boolean stopAlarmHere, String id){
        Message msg = stopHandler.obtainMessage();
        msg.what = 1024;
        msg.arg1 = startId;
        if(stopAlarmHere)
            msg.arg2 = 1;
        else
            msg.arg2 = 0;
        msg.obj = id;
        stopHandler.sendMessage(msg);
    }

    /*ring alarm mediaPlayer*/
    MediaPlayer mediaPlayer;
    /*vibrator*/
    Vibrator vibrator;
    VibrateTask vibrateTask;

    /*get instances from some system service to prepare for ringtone playing*/
    int maxVolume = 32;
    /**
     * Replaces the default of 32 with the real maximum of the alarm stream.
     */
    void initAudio(){
        /*initiate Audio*/
        maxVolume = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_ALARM);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    /*wake lock instrument*/
    void acquireWakeLock(){
        /*acquire wake lock to keep the CPU running*/
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "SampleSchedulingService:MyWakeLock" );

            if (wakeLock != null) {
                // 10 * 60 * 1000 = 600000 ms. The lock lapses by itself after that.
                wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
            }
        }
    }
    void releaseWakeLock(){
        /*release wakeLock*/
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    /*bind service, currently no need this*/
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Vibrates on every even step of 500 ms for 60 steps, which gives 30 patterns over about 30 s.
     * It holds the service weakly so that it does not keep the service alive.
     */
    private static class VibrateTask extends AsyncTask<Void, Void, Boolean>{
        private WeakReference<SampleSchedulingService> serviceRef;
        float intensity;
        public VibrateTask(SampleSchedulingService service, float intensity){
            serviceRef = new WeakReference<>(service);
            this.intensity = intensity;
        }

        volatile boolean cancelled = false;
        public void cancel(){
            cancelled = true;
        }
        @Override
        protected Boolean doInBackground(Void... voids) {
            SampleSchedulingService service = serviceRef.get();
            if(service==null){
                return false;
            }
            long dur = 500;
            for(int i=0; i<60; i++){
                if(cancelled){
                    break; // stopped
                }
                if(i%2==0){
                    if(service.vibrator!=null && service.vibrator.hasVibrator()){
                        service.vibrator.vibrate(service.buildVibratePattern(intensity, dur), -1);
                    }

                }
                try {
                    Thread.sleep(dur);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            cancelled = true;
        }
    }

    /**
     * level = |2*intensity - 1|, unit = 1 + (dur-1)*level, tick = 1, or 0 at full level. The
     * length is dur/(unit+tick)*2. With vibrate(pattern, -1), even entries are waits and odd
     * entries are on-times. Intensity 1 with dur 500 gives [0, 500]. Intensity 0.75 gives level
     * 0.5, unit 250 and [1, 250, 1].
     */
    public long[] buildVibratePattern(float intensity, long dur){
        /*build a pattern of alternating segments from the intensity*/
        float level = Math.abs(2*intensity - 1f);
        long tick = 1L;
        long unit = 1L + (long)((float) (dur-1L) * level);
        if(level==1f)
            tick = 0;
        int resLen = (int) ((float)dur / (unit + tick) * 2f);
        long[] vp = new long[resLen];
        for(int i=0; i<resLen; i++){
            vp[i] = ((intensity < 0.5f) ? (i%2 != 0) : (i%2 == 0)) ? tick : unit;
        }
        return vp;
    }

    /*foreground alarm logic*/
    void startForegroundAlarm(int startId){
       /* showing notification*/
        String contentTitle = getAlarmText();
        String contentText = getStopMessage();

        /*define activity entrance for non-user sourced pending intent*/
        Intent mainIntent = new Intent(this, FullscreenAlarmActivity.class);
        Bundle b = new Bundle();
        b.putInt("KEY_MSG_WHAT_AlarmAction", 513);
        b.putString("id", alarmId);
        b.putInt("KEY_MSG_StartId", startId);
        b.putString("KEY_MSG_ContentTitle", contentTitle);
        b.putString("KEY_MSG_ContentMessage", contentText);

        mainIntent.putExtras(b);
        // A fixed request code with FLAG_UPDATE_CURRENT makes a new alarm overwrite the extras, so
        // the intent always carries the latest id and startId.
        PendingIntent pendingMainIntent = PendingIntent.getActivity(this, 113, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        /*define broadcast method for user sourced pending intent*/
        Intent intent = new Intent(this, NotificationActionReceiver.class);
        Bundle b2 = new Bundle();
        b2.putInt("KEY_MSG_WHAT_AlarmAction", 513);
        b2.putString("id", alarmId);
        b2.putInt("KEY_MSG_StartId", startId);

        intent.putExtras(b2);
        // Same as above with request code 1, so the stop button also carries the latest id and
        // startId.
        PendingIntent broadcastIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel1");
        builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);

        builder.setContentIntent(pendingMainIntent);

        // true asks for high priority so the activity can appear over the lock screen.
        builder.setFullScreenIntent(pendingMainIntent, true); // full screen
        builder.addAction(android.R.drawable.ic_delete, getString(R.string.DlgBtnStopAlarm), broadcastIntent);
        builder.setDeleteIntent(broadcastIntent);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        builder.setCategory(NotificationCompat.CATEGORY_ALARM);

        Notification notification = builder.build();

        /*the alarm id must be numeric*/
        Integer.parseInt(alarmId);

        // Id 1 is shared by every alarm, so a new start replaces the previous foreground
        // notification.
        startForeground(1, notification);
    }

    /*alarm volume settings*/
    boolean volumeChanged = false;
    int savedVolume = 0;
    /**
     * Acts only after setAlarmVolume changed the volume. Clearing the flag makes a second call do
     * nothing.
     */
    void restoreVolume(){
        if(volumeChanged){
            /*restore saved volume*/
            AudioManager am = getAudioManager();
            if(am!=null){
                am.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0); /*always no flag*/
                volumeChanged = false;
            }
        }
    }
    void applyVolumeLevel(){
        if(alarmSettings.isAlarmEnable()){
            /*--set stream volume--*/
            int volume = alarmSettings.getSoundStrength() *maxVolume / 100;
            if (volume > maxVolume) volume = maxVolume;
            else if(volume < 0) volume = 0;

            setAlarmVolume(volume, 0);
        }
    }

    void setAlarmVolume(int volume, int flags){
        AudioManager am = getAudioManager();
        // The original volume is saved only on the first change. Repeated alarms before a restore
        // then return to the user's level, not to the previous alarm's.
        if(!volumeChanged && am!=null){
            /*save existing alarm stream volume*/
            savedVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
        }
        if(am!=null){
            am.setStreamVolume(AudioManager.STREAM_ALARM, volume, flags);
            volumeChanged = true;
        }
    }


    /**
     * Inserts one row into the table of this alarm id. The helper is closed afterwards unless
     * KeepDhForRecord is set.
     */
    void saveSession(String id, long startTime, long duration, String note, int color) {
        ensureRecordDb(id);

        /*insert timerecord into record database*/
        TimeRecord rsd = new TimeRecord();
        rsd.setStartTime(startTime);
        rsd.setDuration(duration);
        /*save other parameters to rsd*/
        rsd.setNote(note);
        rsd.setColor(color);
        dhRecord.insertRecord(rsd);
        closeRecordDb();
    }

    void ensureRecordDb(String id){
        /*open db if necessary*/
        if (dhRecord == null){
            // Each alarm id has its own table in the shared database: id 7 uses tr_tbl_7.
            dhRecord = new RecordDbHelper(getApplicationContext(), "tr_tbl_" + id);
        }
    }

    /*handle Stop message*/
    public static class StopHandler extends Handler {
        private WeakReference<SampleSchedulingService> serviceRef;

        private StopHandler(SampleSchedulingService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            SampleSchedulingService service = serviceRef.get();
            if(service == null){
                return;
            }
            if(msg.what==1024){
                int startId = msg.arg1;
                String id = (String) msg.obj;
                int stopAlarm_ = msg.arg2;
                boolean stopAlarmHere = ((stopAlarm_)==1);
                if(id!=null && id.equals(service.alarmId)){
                    if(startId == service.lastStartId){
                        // After quit, serviceThread handles no further start or stop messages.
                        service.serviceThread.quit();
                        service.mainHandler.removeCallbacks(service.autoStopRunnable); //in case stop message comes before auto stop done
                        if(stopAlarmHere){
                            service.silenceAlarm();
                        }
                        /*stopSelf*/
                        service.stopSelf();
                    }
                }
            }
            super.handleMessage(msg);
        }
    }

}
