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
        AppCache.getInstance().refreshDays();
        AppCache.getInstance().shouldRefresh = true;
        Utils.updateAppWidgets(context);
        context.startService(new Intent(context, LockScreenService.class));
    }
}
