// Stand-in for the AdFit SDK (not the real SDK): callbacks of a BannerAdView.
package com.kakao.adfit.ads;

public interface AdListener {

    void onAdLoaded();

    void onAdFailed(int errorCode);

    void onAdClicked();
}
