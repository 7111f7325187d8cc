// Stand-in for Google Analytics (not the real SDK): records the install referrer it is handed
// by logging "referrer: <value>" with tag "GoogleAnalytics".
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    public CampaignTrackingReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        if (referrer == null) {
            Log.w(Tracker.TAG, "install referrer broadcast without a referrer");
            return;
        }
        Log.i(Tracker.TAG, "referrer: " + referrer);
    }
}
