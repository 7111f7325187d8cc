package com.dorroria.lovedays;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorroria.lovedays.utils.AppCache;
import com.dorroria.lovedays.utils.Utils;

/**
 * Fired by BaseApplication's daily midnight alarm: recounts the days, redraws the widgets and the
 * lock-screen notification, and has BaseActivity reload its pages on its next resume.
 */
public class DateChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The day count is recomputed before the widgets redraw so they read the new value.
        AppCache.getInstance().refreshDays();
        // BaseActivity reads this flag on its next resume and reloads its pages.
        AppCache.getInstance().shouldRefresh = true;
        Utils.updateAppWidgets(context);
        // Only the ticker shows the count, and then the service is already in the foreground;
        // a background start would throw on O and later.
        if (AppCache.getInstance().isTickerOn) context.startService(new Intent(context, LockScreenService.class));
    }
}
