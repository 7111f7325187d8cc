/*
 * Keeps runtime receivers for screen on/off and phone-state broadcasts alive, and on a screen
 * event opens LockScreenActivity when the locker flag in AppCache is on and no call is active. The
 * phone receiver writes callState and the screen receiver reads it, so a ringing or off-hook call
 * suppresses the lock screen. Each start command and each handled screen event also picks the
 * foreground mode from AppCache flags: a custom notification with the day count and two profile
 * pictures, a minimal notice, or no foreground notification. Receivers are registered in onCreate,
 * replaced on a null-intent restart and unregistered in onDestroy.
 */
package com.dorroria.lovedays;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.squareup.picasso.Picasso;
import com.dorroria.lovedays.utils.AppCache;
import com.dorroria.lovedays.utils.CircleTransformation;
import com.dorroria.lovedays.utils.Utils;

import java.io.File;

public class LockScreenService extends Service {
    private SharedPreferences pref;
    /**
     * Both channel IDs double as the user-visible channel names passed to NotificationChannel.
     */
    public static final String NOTIFICATION_CHANNEL_ID_DEFAULT = "LOVEDAYS_NOTI_CHANNEL_DEFAULT";
    public static final String NOTIFICATION_CHANNEL_ID_CUSTOM = "LOVEDAYS_NOTI_CHANNEL_CUSTOM";
    public static String bgUrl;
    private BroadcastReceiver screenReceiver;
    private BroadcastReceiver phoneStateReceiver;
    private NotificationManager notificationManager;

    /**
     * Written only by PhoneStateReceiver and read by LockScreenReceiver; both receivers are
     * registered without a handler, so they run on the main thread and need no synchronization.
     */
    public boolean callState = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    @Override
    public void onCreate(){
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Screen on/off broadcasts reach only receivers registered at runtime, so this
        // registration is what makes the lock screen work at all.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new LockScreenReceiver();
        registerReceiver(screenReceiver, filter);

        phoneStateReceiver = new PhoneStateReceiver();
        IntentFilter filter2 = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(phoneStateReceiver, filter2);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Flags are read fresh on every start, so calling startService again after a settings
        // change re-evaluates the foreground mode.
        boolean lockerOn = AppCache.getInstance().isLockerOn;
        boolean stickyOn = AppCache.getInstance().isLockerStickyOn;
        boolean tickerOn = AppCache.getInstance().isTickerOn;

        if(tickerOn) {
            startFg(AppCache.getInstance().colorTheme);
        }else if((lockerOn&&stickyOn)||( lockerOn&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)){
            startFgNotice();
        }else{
            // Removes any foreground notification when neither ticker nor locker needs one.
            stopForeground(true);
        }

        // Restarted by the system: register the receivers again, in place of the pair onCreate
        // registered, so each screen event is handled once
        if(intent==null) {
            unregisterReceiver(screenReceiver);
            unregisterReceiver(phoneStateReceiver);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new LockScreenReceiver();
            registerReceiver(screenReceiver, filter);

            phoneStateReceiver = new PhoneStateReceiver();
            IntentFilter filter2 = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            registerReceiver(phoneStateReceiver, filter2);
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering the
        // null intent handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if(screenReceiver != null)
            unregisterReceiver(screenReceiver);
        if(phoneStateReceiver != null)
            unregisterReceiver(phoneStateReceiver);
    }

    private class LockScreenReceiver extends BroadcastReceiver {
        private boolean screenOff = false;

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean lockerOn = AppCache.getInstance().isLockerOn;
            boolean stickyOn = AppCache.getInstance().isLockerStickyOn;
            boolean tickerOn = AppCache.getInstance().isTickerOn;

            // The lock screen and the notification refresh are skipped entirely while the locker
            // is off or a call is ringing or off-hook.
            if(lockerOn&&!callState) {

                // Rebuilding the ticker notification on every screen event is what keeps its day
                // count current.
                if (tickerOn)
                    startFg(AppCache.getInstance().colorTheme);
                else if (stickyOn)
                    startFgNotice();

                String action = intent.getAction();

                if (action != null && action.equals(Intent.ACTION_SCREEN_OFF)) {
                    screenOff = true;

                    Intent i = new Intent(context, LockScreenActivity.class);
                    // The activity is launched by sending a PendingIntent; any failure from send
                    // is only printed so the receiver keeps handling later events.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, 0);
                    try {
                        pendingIntent.send();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (action != null && action.equals(Intent.ACTION_SCREEN_ON)) {
                    screenOff = false;
                }
            }
        }
    }


    //receive telephony state changes
    private class PhoneStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing action or state extra throws inside the try and is only logged,
                // leaving callState unchanged.
                if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                    String stateExtra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    // Both off-hook and ringing count as an active call; only idle clears it.
                    if (stateExtra.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        callState = true;
                    }else if (stateExtra.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        callState = true;
                    }else if (stateExtra.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                        callState = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a low-visibility foreground notice with id 3 that opens BaseActivity when tapped.
     */
    public void startFgNotice(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_MIN keeps the notice as unobtrusive as the platform allows; creating a
            // channel that already exists does not change its importance.
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_DEFAULT, NOTIFICATION_CHANNEL_ID_DEFAULT, NotificationManager.IMPORTANCE_MIN);
            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_DEFAULT);
        Intent intent = new Intent(this, BaseActivity.class);
        // Request code 1 keeps this PendingIntent distinct from the one startFg builds with code
        // 0.
        PendingIntent pIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Concatenating with "" turns the CharSequence resource into a String.
        String text = getText(R.string.pref_lockscreen_sticky_onoff_summary)+"";

        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_noti_small)
                .setContentTitle(getText(R.string.app_name))
                .setTicker(text)
                .setAutoCancel(true)
                .setContentText(text)
                .setContentIntent(pIntent)
                .setPriority(Notification.PRIORITY_MIN);

        startForeground(3, builder
                .setContentIntent(pIntent)
                .build());


    }

    /**
     * colorFilter tints the heart image and 0 means no tint; the result is posted as foreground
     * notification id 2 using a custom RemoteViews layout.
     */
    public void startFg(int colorFilter){

        RemoteViews notificationView = new RemoteViews(this.getPackageName(), R.layout.layout_sticky);
        boolean useTransparentBg = pref.getBoolean("pref_ticker_background", false);

        int imageSize = Utils.dpToPx(48);
        final String profilePathL = AppCache.getInstance().profilePathL;
        final String profilePathR = AppCache.getInstance().profilePathR;

        String nicknameL = AppCache.getInstance().nicknameL;
        String nicknameR = AppCache.getInstance().nicknameR;

        // With the nickname preference on, an empty or null nickname leaves that view at its
        // layout default visibility rather than hiding it.
        if(pref.getBoolean("pref_ticker_nickname", false)){
            if(nicknameL!=null&&!nicknameL.isEmpty()){
                notificationView.setViewVisibility(R.id.sticky_nickanme_l, View.VISIBLE);
                notificationView.setTextViewText(R.id.sticky_nickanme_l, nicknameL);
            }
            if(nicknameR!=null&&!nicknameR.isEmpty()){
                notificationView.setViewVisibility(R.id.sticky_nickanme_r, View.VISIBLE);
                notificationView.setTextViewText(R.id.sticky_nickanme_r, nicknameR);
            }
        }else{
            notificationView.setViewVisibility(R.id.sticky_nickanme_l, View.GONE);
            notificationView.setViewVisibility(R.id.sticky_nickanme_r, View.GONE);
        }

        if(colorFilter!=0)
           notificationView.setInt(R.id.sticky_heart_layout, "setColorFilter", colorFilter);


        //Check nightmode
        int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        switch (nightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                // The transparent-background preference applies only outside night mode; night
                // mode always gets the black_55 background.
                if(useTransparentBg)
                    notificationView.setInt(R.id.root, "setBackgroundResource", R.color.transparent);
                else
                    notificationView.setInt(R.id.root, "setBackgroundResource", R.color.white);
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                notificationView.setInt(R.id.root, "setBackgroundResource", R.color.black_55);
                break;
        }

        notificationView.setTextViewText(R.id.sticky_count, String.valueOf(AppCache.getInstance().getDays()));

        //Intent go
        Intent goIntent = new Intent(this, BaseActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, goIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_CUSTOM, NOTIFICATION_CHANNEL_ID_CUSTOM, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
        }

        // On API 26+ the channel's IMPORTANCE_LOW governs display and PRIORITY_MAX is ignored; the
        // priority only matters on older versions.
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_CUSTOM)
                .setSmallIcon(R.drawable.ic_noti_small)
                .setAutoCancel(true)
                .setContent(notificationView)
                .setContentIntent(pIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pIntent)
                .build();

        // Picasso loads asynchronously and re-posts the notification with id 2 when the image
        // arrives, so this id must match the startForeground id below.
        if(profilePathL!=null) {
            Picasso.get()
                    .load(new File(profilePathL))
                    .resize(imageSize,imageSize)
                    .transform(new CircleTransformation())
                    .centerCrop()
                    .into(notificationView, R.id.sticky_profile_l, 2, notification);
        }else{
            // Without a path the default portrait is set synchronously, before the notification is
            // shown.
            notificationView.setImageViewResource(R.id.sticky_profile_l, R.drawable.img_portrait_default);
        }

        if(profilePathR!=null) {
            Picasso.get()
                    .load(new File(profilePathR))
                    .resize(imageSize,imageSize)
                    .transform(new CircleTransformation())
                    .centerCrop()
                    .into(notificationView, R.id.sticky_profile_r, 2, notification);
        }else{
            notificationView.setImageViewResource(R.id.sticky_profile_r, R.drawable.img_portrait_default);
        }

        startForeground(2, notification);
    }

}
