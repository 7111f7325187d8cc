// Stand-in for the AdFit SDK (not the real SDK): an empty banner container. There is no ad
// network here, so loadAd() ends in onAdFailed, posted to the main looper to whatever listener
// is set then; callers fall back to their other banner. Nothing is delivered after destroy().
package com.kakao.adfit.ads.ba;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.kakao.adfit.ads.AdListener;

public class BannerAdView extends FrameLayout {

    private static final String TAG = "AdFit";
    /** Reported for every load: no network is reachable. */
    private static final int ERROR_NETWORK = 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String clientId;
    private AdListener adListener;
    private boolean destroyed;

    public BannerAdView(Context context) {
        super(context);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        if (destroyed) {
            return;
        }
        Log.d(TAG, "banner " + clientId + ": no ad network, load will fail");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (!destroyed && listener != null) {
                    listener.onAdFailed(ERROR_NETWORK);
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        adListener = null;
    }
}
