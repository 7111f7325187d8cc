/*
 * Turns an incoming push message into a notification. onReceive keeps the context and default
 * preferences in fields and passes the message extras to sendPushAd. sendPushAd drops messages
 * meant for another language, a version already shown, or the test version, then builds a
 * notification that opens PushClickActivity. Optional big-picture and icon images are loaded
 * through Picasso before posting. The version is saved to preferences only when the notification
 * is actually posted, and any image failure posts nothing.
 */
package com.dorroria.lovedays;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.dorroria.lovedays.utils.Utils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    public static final int NOTIFICATION_ID = 0x10;
    /**
     * Set on every onReceive and read later by the Picasso callbacks, which run after onReceive
     * has returned.
     */
    private Context ctx;

    private SharedPreferences pref;

    /** Picasso holds its targets only weakly, so each is kept here until its image loads or fails. */
    private static final Set<Target> loading = new HashSet<>();

    /**
     * Returns its argument, so a target can be registered and passed to into() in one expression;
     * onBitmapLoaded and onBitmapFailed both remove it again with loading.remove(this).
     */
    private static Target keep(Target target) {
        loading.add(target);
        return target;
    }

    private void sendPushAd(final Bundle messageBundle) {
        try {
            // The message's local extra must equal the device language code, such as ko; a missing
            // local never matches, so that message is dropped.
            if (!Locale.getDefault().getLanguage().equals(messageBundle.getString("local"))) {
                return;
            }

            final NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);

            // Holds the version of the last posted push, so a redelivered version is skipped.
            String previous = pref.getString("PREFERENCE_GLOBAL_PUSH_PREVIOUS", null);

            if (previous != null && previous.equals(messageBundle.getString("version"))) {
                return;
            }

            // The test version only records an analytics event and never posts.
            if (messageBundle.getString("version") != null && messageBundle.getString("version").equals("test")) {
                Utils.logEventGA("PUSH_TEST", "PUSH_TEST", null);
                return;
            }

            Intent intent = new Intent(ctx, PushClickActivity.class);
            intent.putExtra("uri", messageBundle.getString("detail_url"));
            intent.putExtra("version", messageBundle.getString("version"));

            // Fixed request code 1 with FLAG_CANCEL_CURRENT: an earlier push's pending intent is
            // cancelled and replaced by one carrying this message's uri and version.
            PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            builder.setSmallIcon(R.drawable.ic_noti_small)
                    .setContentTitle(messageBundle.getString("title"))
                    .setTicker(messageBundle.getString("description"))
                    .setContentText(messageBundle.getString("description"))
                            // Set the intent that will fire when the user taps the notification
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setShowWhen(false);

            // The vibration pattern alternates off and on times in milliseconds: no delay, buzz
            // 100, pause 220, buzz 120.
            long[] vibrate = new long[4];
            vibrate[0] = 0;
            vibrate[1] = 100;
            vibrate[2] = 220;
            vibrate[3] = 120;

            builder.setVibrate(vibrate);

            // Use the system default notification sound
            try {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            } catch (Exception e) {
                // If the default sound URI cannot be set, the builder falls back to the
                // default-sound flag.
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }


            String imageUrl = messageBundle.getString("image_url");

            // An empty image_url is treated the same as a missing one.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                // The big picture loads first, then the icon, if there is one. Posting and
                // recording the version happen once the last of them has loaded.
                Picasso.get().load(imageUrl).into(keep(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        loading.remove(this);
                        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                        bigPictureStyle.setBigContentTitle(messageBundle.getString("title"));
                        bigPictureStyle.setSummaryText(messageBundle.getString("description"));
                        bigPictureStyle.bigPicture(bitmap);
                        builder.setStyle(bigPictureStyle);

                        if (messageBundle.getString("icon_url") != null) {
                            Picasso.get().load(messageBundle.getString("icon_url")).into(keep(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap largeIcon, Picasso.LoadedFrom from) {
                                    loading.remove(this);
                                    // The icon is scaled to a 64dp square: at density 3.0 that is
                                    // 192x192 px, ignoring the source aspect ratio.
                                    final int px = (int) (ctx.getResources().getDisplayMetrics().density * 64.0f);
                                    largeIcon = Bitmap.createScaledBitmap(largeIcon, px, px, false);
                                    builder.setContentInfo(ctx.getString(R.string.app_name)).setLargeIcon(largeIcon);

                                    Utils.logEventGA("PUSH_IMP", "PUSH_IMP_" + messageBundle.getString("version"), null);
                                    pref.edit().putString("PREFERENCE_GLOBAL_PUSH_PREVIOUS", messageBundle.getString("version")).apply();
                                    // The id 88 is fixed, so each new push replaces the one still
                                    // showing.
                                    notificationManager.notify(88, builder.build());
                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                    loading.remove(this);
                                    Utils.logEventGA("PUSH_IMP", "PUSH_IMP_IMAGE_FAILED_" + messageBundle.getString("version"), null);
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }
                            }));
                        } else {
                            Utils.logEventGA("PUSH_IMP", "PUSH_IMP_" + messageBundle.getString("version"), null);
                            pref.edit().putString("PREFERENCE_GLOBAL_PUSH_PREVIOUS", messageBundle.getString("version")).apply();
                            notificationManager.notify(88, builder.build());
                        }
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // A failed big picture ends the chain: nothing is posted and the version
                        // is not saved, so the same version can still be shown if it arrives
                        // again.
                        loading.remove(this);
                        Utils.logEventGA("PUSH_IMP", "PUSH_IMP_IMAGE_FAILED_" + messageBundle.getString("version"), null);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                }));
            } else {
                // Without a big picture, the icon alone decides whether a network load is needed
                // before posting.
                if (messageBundle.getString("icon_url") != null) {
                    Picasso.get().load(messageBundle.getString("icon_url")).into(keep(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap largeIcon, Picasso.LoadedFrom from) {
                            loading.remove(this);
                            final int px = (int) (ctx.getResources().getDisplayMetrics().density * 64.0f);
                            largeIcon = Bitmap.createScaledBitmap(largeIcon, px, px, false);
                            builder.setContentInfo(ctx.getString(R.string.app_name)).setLargeIcon(largeIcon);
                            pref.edit().putString("PREFERENCE_GLOBAL_PUSH_PREVIOUS", messageBundle.getString("version")).apply();
                            Utils.logEventGA("PUSH_IMP", "PUSH_IMP_" + messageBundle.getString("version"), null);
                            notificationManager.notify(88, builder.build());
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            loading.remove(this);
                            Utils.logEventGA("PUSH_IMP", "PUSH_IMP_IMAGE_FAILED_" + messageBundle.getString("version"), null);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    }));
                } else {
                    // With no images, the version is saved, the event logged and the notification
                    // posted at once.
                    pref.edit().putString("PREFERENCE_GLOBAL_PUSH_PREVIOUS", messageBundle.getString("version")).apply();
                    Utils.logEventGA("PUSH_IMP", "PUSH_IMP_" + messageBundle.getString("version"), null);
                    notificationManager.notify(88, builder.build());
                }
            }
        } catch (Exception e) {
            // Any exception, including a null extras bundle reaching getString, is logged and the
            // message is dropped.
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Context and preferences are stored before sendPushAd, which relies on both.
        ctx = context;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        sendPushAd(intent.getExtras());
    }
}
