/*
 * Redraws every placed 4x2 card widget from AppCache and from the colors saved by
 * AppWidget4x2CardConfigure. onUpdate calls updateUI once per widget id. updateUI builds a
 * RemoteViews with the day count, texts, background and round profile photos, sets the click
 * targets, and pushes it to the AppWidgetManager. Image files are loaded by Picasso, which applies
 * them to the given widget id when loading finishes.
 */
package com.dorroria.lovedays.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;
import com.dorroria.lovedays.R;
import com.dorroria.lovedays.SplashActivity;
import com.dorroria.lovedays.utils.AppCache;
import com.dorroria.lovedays.utils.CircleTransformation;
import com.dorroria.lovedays.utils.Utils;

import java.io.File;

public class CardAppWidget4x2 extends AppWidgetProvider {

    /**
     * Overwritten from preferences on each updateUI call; 0 means no color is saved.
     */
    int textColorDigit= 0;
    int textColorText= 0;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int size = appWidgetIds.length;

        for (int i = 0; i < size; i++) {
            updateUI(context, appWidgetManager, appWidgetIds[i]);
        }
    }

    private void updateUI(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The body opens SplashActivity and the settings button opens the configure screen. That
        // intent carries no widget id extra.
        PendingIntent settingIntent = PendingIntent.getActivity(context, 0, new Intent(context, AppWidget4x2CardConfigure.class), 0);
        PendingIntent clickIntent = PendingIntent.getActivity(context, 0, new Intent(context, SplashActivity.class), 0);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_card_4x2);

        views.setOnClickPendingIntent(R.id.appwidget_layout, clickIntent);
        views.setOnClickPendingIntent(R.id.btn_setting, settingIntent);

        String bgPath = AppCache.getInstance().bgPath;
        int bgPresetId = AppCache.getInstance().bgPresetId;
        int bgWidth = Utils.dpToPx(250);
        int bgHeight = Utils.dpToPx(250);

        // A nonzero preset resource wins. Otherwise a file path is loaded at 250dp square, and
        // with neither the layout's background stays.
        if (bgPresetId != 0) {
            views.setImageViewResource(R.id.appwidget_background, bgPresetId);
        } else {
            if (bgPath != null) {
                Picasso.get()
                        .load(new File(bgPath))
                        .resize(bgWidth, bgHeight)
                        .centerCrop()
                        .into(views, R.id.appwidget_background, new int[] { appWidgetId });
            }
        }

        int days = AppCache.getInstance().getDays();
        views.setTextViewText(R.id.appwidget_count, String.valueOf(days));

        String textAbove = AppCache.getInstance().textAbove;
        String textBelow = AppCache.getInstance().textBelow;
        if (textAbove != null)
            views.setTextViewText(R.id.appwidget_text_above, textAbove);
        if (textBelow != null)
            views.setTextViewText(R.id.appwidget_text_below, textBelow);

        String profilePathL = AppCache.getInstance().profilePathL;
        String profilePathR = AppCache.getInstance().profilePathR;
        int profileSize = Utils.dpToPx(52);

        // CircleTransformation makes the 52dp thumbnails round here, as CircleImageView does in
        // the configure preview.
        if (profilePathL != null) {
            Picasso.get()
                    .load(new File(profilePathL))
                    .resize(profileSize, profileSize)
                    .transform(new CircleTransformation())
                    .centerCrop()
                    .into(views, R.id.appwidget_profile_l, new int[]{appWidgetId});
        }
        if (profilePathR != null) {
            Picasso.get()
                    .load(new File(profilePathR))
                    .resize(profileSize, profileSize)
                    .transform(new CircleTransformation())
                    .centerCrop()
                    .into(views, R.id.appwidget_profile_r, new int[]{appWidgetId});
        }

        // 0 is the unset value and leaves the layout's colors, so a color saved as exactly 0
        // (fully transparent black) is also ignored.
        textColorDigit = pref.getInt("PREF_APPWIDGET_4X2_CARD_COLOR_DIGIT", 0);
        textColorText = pref.getInt("PREF_APPWIDGET_4X2_CARD_COLOR_TEXT", 0);
        if (textColorText != 0) {
            views.setTextColor(R.id.appwidget_text_above, textColorText);
            views.setTextColor(R.id.appwidget_text_below, textColorText);
        }
        if (textColorDigit != 0)
            views.setTextColor(R.id.appwidget_count, textColorDigit);

        // Texts and colors apply now; the Picasso loads above may update the same widget again
        // later.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
