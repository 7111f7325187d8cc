/*
 * Draws the 1x1 day-count widget from AppCache and preferences, and rescales its text when the
 * host reports a new widget width. onUpdate runs updateUI for each id. onAppWidgetOptionsChanged
 * derives text sizes from the minimum width, stores them under textSizeNormal and textSizeBig,
 * then calls updateUI, which reads them back. A stored size or color of 0 keeps the layout
 * default.
 */
package com.dorroria.lovedays.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.dorroria.lovedays.R;
import com.dorroria.lovedays.SplashActivity;
import com.dorroria.lovedays.utils.AppCache;

public class DefaultAppWidget1x1 extends AppWidgetProvider {

    /**
     * Base sizes in sp used by onAppWidgetOptionsChanged. updateUI overwrites both with the stored
     * values.
     */
    int textSizeNormal = 10;
    int textSizeBig = 28;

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
        PendingIntent settingIntent = PendingIntent.getActivity(context, 0, new Intent(context, AppWidget1x1DefaultConfigure.class), 0);
        PendingIntent clickIntent = PendingIntent.getActivity(context, 0, new Intent(context, SplashActivity.class), 0);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_default_1x1);

        String textAbove = AppCache.getInstance().textAbove;
        String textBelow = AppCache.getInstance().textBelow;
        if (textAbove != null)
            views.setTextViewText(R.id.appwidget_text_above, textAbove);
        if (textBelow != null)
            views.setTextViewText(R.id.appwidget_text_below, textBelow);

        int days = AppCache.getInstance().getDays();
        views.setTextViewText(R.id.appwidget_text_center, String.valueOf(days));

        views.setOnClickPendingIntent(R.id.appwidget_layout, clickIntent);
        views.setOnClickPendingIntent(R.id.btn_setting, settingIntent);

        // Reads the sizes saved by onAppWidgetOptionsChanged; until that has run once, both are 0
        // and the layout sizes are kept.
        textSizeNormal = pref.getInt("textSizeNormal", 0);
        textSizeBig = pref.getInt("textSizeBig", 0);

        try {
            if (textSizeNormal != 0) {
                // setTextViewTextSize needs API 16. Older versions call
                // TextView.setTextSize(float) by reflection, which also takes sp.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    views.setTextViewTextSize(R.id.appwidget_text_above, TypedValue.COMPLEX_UNIT_SP, textSizeNormal);
                    views.setTextViewTextSize(R.id.appwidget_text_below, TypedValue.COMPLEX_UNIT_SP, textSizeNormal);
                } else {
                    views.setFloat(R.id.appwidget_text_above, "setTextSize", textSizeNormal);
                    views.setFloat(R.id.appwidget_text_below, "setTextSize", textSizeNormal);
                }
            }
            if (textSizeBig != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    views.setTextViewTextSize(R.id.appwidget_text_center, TypedValue.COMPLEX_UNIT_SP, textSizeBig);
                } else {
                    views.setFloat(R.id.appwidget_text_center, "setTextSize", textSizeBig);
                }
            }
        } catch (Exception e) {
            // No OP
        }

        // 0 means no color is saved and keeps the layout's color.
        textColorDigit = pref.getInt("PREF_APPWIDGET_1X1_DEFAULT_COLOR_DIGIT", 0);
        textColorText = pref.getInt("PREF_APPWIDGET_1X1_DEFAULT_COLOR_TEXT", 0);

        if (textColorText != 0) {
            views.setTextColor(R.id.appwidget_text_above, textColorText);
            views.setTextColor(R.id.appwidget_text_below, textColorText);
        }
        if (textColorDigit != 0)
            views.setTextColor(R.id.appwidget_text_center, textColorDigit);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // minWidth is in dp, and the steps add to the fields' current values, 10 and 28 as
        // declared. For example, a width of 110 gives 140/70 = 2, so the sizes become 14/36 sp. A
        // width of 180 gives 3 (18/44), 250 and above give 22/52, and anything below 110 keeps
        // 10/28.
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int mod = (minWidth + 30) / 70;

        switch(mod) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                textSizeNormal += 4;
                textSizeBig += 8;
                break;
            case 3:
                textSizeNormal += 8;
                textSizeBig += 16;
                break;
            default:
                textSizeNormal += 12;
                textSizeBig += 24;
                break;
        }

        // Both sizes are saved even when unchanged, so updateUI and later onUpdate calls use them.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putInt("textSizeNormal", textSizeNormal).apply();
        pref.edit().putInt("textSizeBig", textSizeBig).apply();

        // Redraws only this widget with the new sizes.
        updateUI(context, appWidgetManager, appWidgetId);
    }
}
