/*
 * Draws the 4x1 home-screen widget: for each widget id passed to onUpdate, updateUI builds one
 * RemoteViews from AppCache values and from four colour ints in the default shared preferences,
 * then pushes it with updateAppWidget. The values used are the getDays number, two nicknames and
 * two profile image paths. Tapping the widget body opens SplashActivity, and tapping the settings
 * button opens AppWidget4x1DefaultConfigure. Profile images load asynchronously through Picasso,
 * which applies them to the same widget id after the text and colours have already been pushed.
 */
package com.dorroria.lovedays.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;
import com.dorroria.lovedays.R;
import com.dorroria.lovedays.SplashActivity;
import com.dorroria.lovedays.utils.AppCache;
import com.dorroria.lovedays.utils.CircleTransformation;
import com.dorroria.lovedays.utils.Utils;

import java.io.File;

/**
 * Implementation of App Widget functionality.
 */
public class DefaultAppWidget4x1 extends AppWidgetProvider {

    /**
     * Each updateUI call overwrites these from preferences, so no colour carries from one widget
     * id to the next; 0 stands for no colour chosen.
     */
    int colorDigit = 0;
    int colorText = 0;
    int colorBg = 0;
    int colorHeart = 0;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateUI(context, appWidgetManager, appWidgetId);
        }
    }

    private void updateUI(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        // Construct the RemoteViews object
        Intent settingIntent = new Intent(context, AppWidget4x1DefaultConfigure.class);
        PendingIntent pendingSettingIntent = PendingIntent.getActivity(context, 0, settingIntent, 0);

        Intent intent = new Intent(context, SplashActivity.class);
        PendingIntent pendingActivityIntent = PendingIntent.getActivity(context, 0, intent, 0);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_default_4x1);

        views.setOnClickPendingIntent(R.id.appwidget_layout, pendingActivityIntent);
        views.setOnClickPendingIntent(R.id.btn_setting, pendingSettingIntent);
        // The getDays value is shown as plain decimal text.
        views.setTextViewText(R.id.appwidget_count, String.valueOf(AppCache.getInstance().getDays()));

        final String nicknameL = AppCache.getInstance().nicknameL;
        String nicknameR = AppCache.getInstance().nicknameR;
        // A null or empty nickname skips the call, so the layout's own text stays in place.
        if(nicknameL != null && !nicknameL.isEmpty()) {
            views.setTextViewText(R.id.appwidget_nickanme_l, nicknameL);
        }
        if(nicknameR != null && !nicknameR.isEmpty()) {
            views.setTextViewText(R.id.appwidget_nickanme_r, nicknameR);
        }

        String profilePathL = AppCache.getInstance().profilePathL;
        String profilePathR = AppCache.getInstance().profilePathR;
        // Both avatars are resized to a square with a side of 52dp converted to pixels.
        final int px = Utils.dpToPx(52);

        // A null path leaves the image view as the layout defines it. Picasso's RemoteViews target
        // updates the listed widget id itself once the bitmap is ready, independently of the
        // updateAppWidget call below.
        if (profilePathL != null) {
            File filePathForAvatar = new File(profilePathL);
            Picasso.get().load(filePathForAvatar).resize(px, px).transform(new CircleTransformation()).centerCrop().into(views, R.id.appwidget_profile_l, new int[]{appWidgetId});
        }
        if (profilePathR != null) {
            File filePathForAvatar = new File(profilePathR);
            Picasso.get().load(filePathForAvatar).resize(px, px).transform(new CircleTransformation()).centerCrop().into(views, R.id.appwidget_profile_r, new int[]{appWidgetId});
        }

        // A missing key reads as 0, which is treated the same as no colour chosen.
        colorDigit = pref.getInt("PREF_APPWIDGET_4X1_DEFAULT_COLOR_DIGIT", 0);
        colorText = pref.getInt("PREF_APPWIDGET_4X1_DEFAULT_COLOR_TEXT", 0);
        colorBg = pref.getInt("PREF_APPWIDGET_4X1_DEFAULT_COLOR_BG", 0);
        colorHeart = pref.getInt("PREF_APPWIDGET_4X1_DEFAULT_COLOR_HEART", 0);
        // Because 0 means unset, a saved colour of fully transparent black is also ignored.
        if (colorDigit != 0) {
            views.setTextColor(R.id.appwidget_count, colorDigit);
        }
        if (colorText != 0) {
            views.setTextColor(R.id.appwidget_nickanme_l, colorText);
            views.setTextColor(R.id.appwidget_nickanme_r, colorText);
        }
        if (colorBg != 0) {
            // The background colour is split so that alpha drives the image alpha and RGB drives
            // the filter; for example, 0x80FF0000 gives filter rgb(255,0,0) and image alpha 128.
            int r = Color.red(colorBg);
            int g = Color.green(colorBg);
            int b = Color.blue(colorBg);
            int a = Color.alpha(colorBg);
            views.setInt(R.id.appwidget_layout, "setColorFilter", Color.rgb(r, g, b));
            views.setInt(R.id.appwidget_layout, "setImageAlpha", a);
        } else {
            // With no background colour saved, the theme colour is used as the filter and the
            // image alpha is left as the layout sets it.
            views.setInt(R.id.appwidget_layout, "setColorFilter", context.getResources().getColor(R.color.theme));
        }
        if (colorHeart != 0) {
            views.setInt(R.id.appwidget_heart_layout, "setColorFilter", colorHeart);
        }

        // This call must come after every setter above, because only the state built into views up
        // to this point reaches the widget.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }



}
