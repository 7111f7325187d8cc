// Stand-in for the AdMob SDK (not the real SDK): a full-screen ad that never loads. loadAd()
// ends in onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR), posted to the main looper to whatever
// listener is set then; show() does nothing because nothing was loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {

    private static final String TAG = "AdMob";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        Log.d(TAG, "interstitial " + adUnitId + ": no ad network, load will fail");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                }
            }
        });
    }

    public void show() {
        Log.d(TAG, "interstitial " + adUnitId + ": show() ignored, no ad is loaded");
    }
}
