/*
 * Schedules and cancels wake-up alarms, each keyed by a numeric string id, that broadcast back to
 * this receiver; when one fires, it is forwarded to SampleSchedulingService. scheduleAlarm first
 * cancels any alarm with the same id, then builds a broadcast PendingIntent whose request code is
 * the id, records it in alarmEntries, and sets it with the most exact AlarmManager call the SDK
 * level offers. It also enables SampleBootReceiver so alarms can be restored after a reboot.
 * cancelAlarm only sees entries in this instance's map, so scheduling and cancelling must use the
 * same instance.
 */
package com.calletor.tmgr.timerecordmgr;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.Calendar;
import java.util.HashMap;

public class SampleAlarmReceiver extends BroadcastReceiver {

    /**
     * The id is the map key; only the PendingIntent is kept, so cancelAlarm can pass it to
     * AlarmManager.
     */
    static class AlarmEntry {
        PendingIntent pendingIntent;
        AlarmEntry(String id, PendingIntent pendingIntent) {
            this.pendingIntent = pendingIntent;
        }
    }

    /**
     * Fetched lazily by the first scheduleAlarm or cancelAlarm call.
     */
    private AlarmManager alarmManager = null;

    // alarm들을 hashmap에 보관.
    HashMap<String, AlarmEntry> alarmEntries = new HashMap<String, AlarmEntry>();

    void handleAlarmAction(Context context, Intent intent) {

        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                // getInt returns 0 when the key is missing, so broadcasts without it are ignored.
                int what = extras.getInt("KEY_MSG_WHAT_AlarmAction");
                if(what == 512) {
                    String id = extras.getString("id");
                    // The alarm has fired, so its entry is dropped and a later cancelAlarm call
                    // does nothing for it.
                    alarmEntries.remove(id);
                    // The service intent carries the extras of the received broadcast, which
                    // include the action code and the id.
                    intent = new Intent(context, SampleSchedulingService.class);
                    Bundle bd0 = new Bundle();
                    bd0.putInt("KEY_MSG_WHAT_AlarmAction", 512);
                    bd0.putString("id", id);
                    intent.putExtras(extras);
                    intent.putExtras(extras);

                    // Start the service.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                        context.startService(intent);
                    else
                        context.startForegroundService(intent);
                }
            }
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        handleAlarmAction(context, intent);
    }


    public void scheduleAlarm(Context context, String id, Calendar cal) {
        // Cancelling first means rescheduling an id replaces its alarm instead of adding a second
        // one.
        cancelAlarm(context, id);

        Intent alarmIntent = new Intent(context, SampleAlarmReceiver.class);
        Bundle bd = new Bundle();
        bd.putInt("KEY_MSG_WHAT_AlarmAction", 512);
        bd.putString("id", id);
        alarmIntent.putExtras(bd);

        // The id must parse as an int, or a NumberFormatException is thrown; for example "42"
        // gives request code 42, which keeps each id's PendingIntent separate.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(id), alarmIntent, 0);
        AlarmEntry entry = new AlarmEntry(id, pendingIntent);
        alarmEntries.put(id, entry);

        if(alarmManager == null)
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            // Below KITKAT
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                                 cal.getTimeInMillis(), pendingIntent);
            } else {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                                          cal.getTimeInMillis(), pendingIntent);
                } else {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                }
            }


            // Enables the boot receiver whenever an alarm is set; DONT_KILL_APP keeps the app's
            // process running.
            ComponentName receiver = new ComponentName(context, SampleBootReceiver.class);
            PackageManager pm = context.getPackageManager();

            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }


    public void cancelAlarm(Context context, String id) {
        // If the alarm has been set, cancel it.
        AlarmEntry entry = alarmEntries.get(id);
        // Ids that are not in the map are ignored, including alarms scheduled through another
        // instance.
        if(entry != null) {
            if(alarmManager == null)
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if(alarmManager != null)
                alarmManager.cancel(entry.pendingIntent);
            alarmEntries.remove(id);
        }
    }
}
