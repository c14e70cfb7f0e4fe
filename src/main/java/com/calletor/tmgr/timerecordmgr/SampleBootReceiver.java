/*
 * On boot completion, reads all timer records ordered by listPos and re-registers an alarm for
 * each auto-stop timer that has been started, through the shared AlarmReceiverHolder.receiver.
 * Other actions are ignored.
 */
package com.calletor.tmgr.timerecordmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * This BroadcastReceiver reschedules the alarms when the device is rebooted.
 * It is enabled when the user sets an alarm.
 */
public class SampleBootReceiver extends BroadcastReceiver {
    private TimeRecordDbHelper dbHelper = null;
    Context context;
    private ArrayList<Timer> alarmRecords;
    /**
     * While false, closeDatabase closes and drops the helper after each use.
     */
    boolean keepOpen = false;


    void closeDatabase() {
        if(!keepOpen) {
            SQLiteOpenHelper helper = dbHelper;
            if(helper != null) {
                helper.close();
                dbHelper = null;
            }
        }
    }


    void openDatabase() {
        if(dbHelper == null)
            dbHelper = new TimeRecordDbHelper(context);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null)
            return;
        String action = intent.getAction();
        if(action == null)
            return;

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Set the alarm here.
            this.context = context;

            {
                openDatabase();
                // The records are loaded and the database closed before the loop, so scheduling
                // works on the in-memory list.
                alarmRecords = dbHelper.listRecords("listPos ASC");
                closeDatabase();

                for(int i = 0; i < alarmRecords.size(); i++) {
                    Timer rec = alarmRecords.get(i);
                    // The record id as a decimal string, which scheduleAlarm parses back into the
                    // request code.
                    String id = "" + rec.getId();

                    boolean autoStop = rec.isAutoStop();
                    long startTime = rec.getStartTime();

                    if(autoStop) {
                        // A start time of 0 marks a timer that is not running, so it gets no
                        // alarm.
                        if(startTime != 0) {
                            Calendar cal = Calendar.getInstance();

                            long stime = rec.getStartTime();
                            // gap in days, hours and minutes, in milliseconds
                            long ofs = rec.getGapDays() * 86400000L + rec.getGapHours() * 3600000L +
                                    rec.getGapMinutes() * 60000L;

                            cal.setTimeInMillis(stime + rec.getGapBefore() +
                                    ofs / 1L);

                            // The application context is passed because the context given to
                            // onReceive is only valid during this call.
                            AlarmReceiverHolder.receiver.scheduleAlarm(this.context.getApplicationContext(), id, cal);
                        }
                    }
                }
            }
        }
    }
 }
