/*
 * Turns the alarm broadcast into a notification: the intent's "Msg" extra becomes the text and the
 * app name the title, and from Android O on the "alarm" channel is created before posting.
 */
package com.cyrotro.firstfantasy1super;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives AlarmService's broadcast and posts a notification with its "Msg" text.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "alarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getString(R.string.app_name);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.push_icon)
                .setContentTitle(title)
                .setContentText(intent.getStringExtra("Msg"))
                .setAutoCancel(true);
        // From O on, a notification with no channel is not shown; re-creating the channel on each
        // alarm does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(CHANNEL_ID);
        }
        // The fixed id 0 makes each alarm replace a notification still showing.
        nm.notify(0, builder.build());
    }
}
