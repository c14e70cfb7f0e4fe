/*
 * Handles notification-action broadcasts: for action 513 it starts SampleSchedulingService with
 * the broadcast's extras, using a foreground start on Android O and later.
 */
package com.calletor.tmgr.timerecordmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class NotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                // A missing key reads as 0 with getInt, which matches no case, so the broadcast is
                // ignored.
                int mWhat = b.getInt("KEY_MSG_WHAT_AlarmAction");
                int startId = b.getInt("KEY_MSG_StartId");
                switch (mWhat) {
                    case 513:
                        Intent startSchedulingIntent = new Intent(context, SampleSchedulingService.class);
                        // Puts back the start id it just read, so the forwarded extras carry the
                        // same value.
                        b.putInt("KEY_MSG_StartId", startId);
                        startSchedulingIntent.putExtras(b);
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                            context.startService(startSchedulingIntent);
                        } else {
                            context.startForegroundService(startSchedulingIntent);
                        }
                        break;
                }
            }
        }
    }
}
