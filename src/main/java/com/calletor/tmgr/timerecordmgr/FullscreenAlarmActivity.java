/*
 * Shows an alarm screen over the lock screen, with a title and message taken from the intent's
 * extras. It closes on the stop button, a volume key, the user leaving, a two-minute timer, or a
 * local broadcast. Only the button, volume-key and leave paths go through dismiss, which may
 * restart the scheduling service; the timer and the broadcast just finish. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.calletor.tmgr.timerecordmgr;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class FullscreenAlarmActivity extends Activity {
    TextView titleView;
    TextView messageView;
    Button stopButton;
    Intent alarmIntent;
    Handler handler = new Handler();
    /**
     * Calls finish directly, so a timed close never restarts the scheduling service.
     */
    private Runnable autoFinishTask = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
    /**
     * Guards dismiss so the service restart happens at most once, for example when a volume key
     * press is followed by onUserLeaveHint.
     */
    boolean finishing = false;

    LocalBroadcastManager localBroadcastManager;
    DestroyReceiver destroyReceiver = new DestroyReceiver();

    /**
     * Compares each running service's class name with the full name of the given class.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (mActivityManager == null) {
            return false;
        }

        for (ActivityManager.RunningServiceInfo runningServiceInfo : mActivityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void initViews() {
        titleView = findViewById(R.id.tv_title);
        messageView = findViewById(R.id.tv_message);
        stopButton = findViewById(R.id.btn_stop_alarm);

        Bundle b = alarmIntent.getExtras();
        if (b != null) {
            String title = b.getString("KEY_MSG_ContentTitle");
            String msg = b.getString("KEY_MSG_ContentMessage");
            titleView.setText(title);
            messageView.setText(msg);
        }

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    void unregisterReceiver() {
        localBroadcastManager.unregisterReceiver(destroyReceiver);
    }

    /**
     * Only action 513 is handled, and only while SampleSchedulingService is already running. The
     * same extras are forwarded with the start id put back unchanged. Below Android O it uses
     * startService, and from O on it uses startForegroundService.
     */
    void restartAlarmService() {
        if (alarmIntent != null) {
            Bundle b = alarmIntent.getExtras();
            if (b != null) {
                int mWhat = b.getInt("KEY_MSG_WHAT_AlarmAction");
                int startId = b.getInt("KEY_MSG_StartId");
                switch (mWhat) {
                    case 513:
                        if (isServiceRunning(SampleSchedulingService.class)) {
                            Intent startSchedulingIntent = new Intent(this, SampleSchedulingService.class);
                            b.putInt("KEY_MSG_StartId", startId);
                            startSchedulingIntent.putExtras(b);
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                                startService(startSchedulingIntent);
                            } else {
                                startForegroundService(startSchedulingIntent);
                            }
                        }
                        break;
                }
            }
        }
    }

    void dismiss() {
        if (!finishing) {
            finishing = true;
            restartAlarmService();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 從 intent 中取想要的資料
        alarmIntent = getIntent();

        //hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //show when locked
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_fullscreen_alarm);

        initViews();
        registerReceiver();

        // 120 * 1000 ms is 120 000 ms, which is two minutes.
        handler.postDelayed(autoFinishTask, 120 * 1000); // 2分鐘自動離開
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending task keeps the timer from calling finish on a destroyed activity.
        handler.removeCallbacks(autoFinishTask);
        unregisterReceiver();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed, so they dismiss the alarm instead of changing the volume.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        dismiss();
    }

    void registerReceiver() {
        // <1>取得 Broadcast 管理員的參考
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // <2>註冊 BroadcastReceiver
        IntentFilter destroyFilter = new IntentFilter("LOCAL_BROADCAST_ACTION_DestroyFullscreenAlarmAct");
        localBroadcastManager.registerReceiver(destroyReceiver, destroyFilter);
    }

    /**
     * Sets finishing before closing, so a later dismiss, such as from onUserLeaveHint, does not
     * restart the service.
     */
    private class DestroyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishing = true;
            finish();
        }
    }
}
