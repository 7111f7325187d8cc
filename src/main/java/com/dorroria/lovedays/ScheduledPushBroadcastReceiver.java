/*
 * Posts a local notification when a "com.dorroria.lovedays.ANNIVERSARY" broadcast arrives, with
 * text built from the days_push string and the intent's "title" extra, then logs an analytics
 * event. The fixed notification id means a new anniversary notification replaces an earlier one
 * still showing.
 */
package com.dorroria.lovedays;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dorroria.lovedays.utils.Utils;

public class ScheduledPushBroadcastReceiver extends BroadcastReceiver {
    /**
     * Also used as the PendingIntent request code, keeping it apart from the service's codes 0 and
     * 1.
     */
    public static final int NOTIFICATION_ID = 98;
    public static final String NOTIFICATION_CHANNEL_ID = "SCHEDULED_LOCAL_PUSH_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent!=null) {
            // Only this custom action is handled; other actions fall through silently.
            if (intent.getAction().equals("com.dorroria.lovedays.ANNIVERSARY")) {

                String anniversaryTitle = intent.getStringExtra("title");
                NotificationManager notificationManager = (NotificationManager)context. getSystemService(Context.NOTIFICATION_SERVICE);
                // In Android vibrate patterns, values alternate between wait and vibrate durations
                // in ms: no delay, buzz 100, pause 220, buzz 120.
                long[] pattern = { 0, 100, 220, 120 };

                // On API 26+ light and vibration come from the channel; the builder's setLights,
                // setVibrate and setSound take effect on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setLightColor(0xFFDF00);
                    mChannel.setVibrationPattern(pattern);
                    notificationManager.createNotificationChannel(mChannel);
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
                Intent goIntent = new Intent(context, BaseActivity.class);
                PendingIntent pIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, goIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                String text = context.getText(R.string.days_push)+"";
                // Plain replace substitutes every literal "%s" with the title, e.g. a template "%s
                // today" with title "100 days" becomes "100 days today".
                text = text.replace("%s", anniversaryTitle);

                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                        .setSmallIcon(R.drawable.ic_noti_small)
                        .setContentTitle(context.getText(R.string.app_name))
                        .setLights(0xFFDF00, 500, 4000) //option
                        .setTicker(text)
                        .setAutoCancel(true)
                        .setContentText(text)
                        .setContentIntent(pIntent);

                builder.setVibrate(pattern);
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                notificationManager.notify(NOTIFICATION_ID, builder.build());

                try{
                    // Analytics failures are caught so they cannot affect the already posted
                    // notification.
                    Utils.logEventGA("PUSH", "ANNIVERSARY", anniversaryTitle);
                }catch(Exception e){e.printStackTrace();}

            }
        }
    }
}
