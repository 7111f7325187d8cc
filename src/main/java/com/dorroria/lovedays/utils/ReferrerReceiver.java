/*
 * Receives a broadcast and passes the same context and intent straight to Google Analytics'
 * CampaignTrackingReceiver.
 */
package com.dorroria.lovedays.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new CampaignTrackingReceiver().onReceive(context, intent);
    }
}
