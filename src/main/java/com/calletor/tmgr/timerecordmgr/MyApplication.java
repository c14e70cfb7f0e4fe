/*
 * Starts the app with multidex support, loads the AsyncTask class, and on Android O and later
 * registers two notification channels. channel1 is a high-importance alarm channel, and channel2
 * is a low-importance message channel with no badge.
 */
package com.calletor.tmgr.timerecordmgr;

import androidx.multidex.MultiDexApplication;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

public class MyApplication extends MultiDexApplication {

    private void createNotificationChannels() {
        // Create the NotificationChannels, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel1Id = "channel1";
            String channel1Name = "Alarm";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channelOfAlarm = new NotificationChannel(channel1Id, channel1Name, importance);
            channelOfAlarm.setDescription("Alarm Notification");

            String channel2Id = "channel2";
            String channel2Name = "Message";
            importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channelOfMessage = new NotificationChannel(channel2Id, channel2Name, importance);
            channelOfMessage.setDescription("Message Notification");
            channelOfMessage.setShowBadge(false);

            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists adds no second channel, so this can run
            // on every start.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channelOfAlarm);
                notificationManager.createNotificationChannel(channelOfMessage);
            }
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        try
        {
            // Class.forName runs AsyncTask's static initializer on the thread that calls onCreate;
            // any Throwable is ignored.
            Class.forName("android.os.AsyncTask");
        }
        catch(Throwable ignore)
        {
            // ignored
        }

        createNotificationChannels();
    }
}
