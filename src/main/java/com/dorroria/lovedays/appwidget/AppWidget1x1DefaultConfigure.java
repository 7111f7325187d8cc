/*
 * Configures the 1x1 default home-screen widget. It previews the widget's two text lines and day
 * count from AppCache over a background image, and lets the user pick separate digit and text
 * colors. Save writes both colors to the default SharedPreferences and broadcasts an update to all
 * DefaultAppWidget1x1 ids. A banner ad is chosen by locale, with Korean using AdFit and falling
 * back to AdMob on failure. When ads are on, onDestroy requests an interstitial, throttled by the
 * time the last one was closed.
 */
package com.dorroria.lovedays.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.kakao.adfit.ads.ba.BannerAdView;
import com.squareup.picasso.Picasso;
import com.dorroria.lovedays.R;
import com.dorroria.lovedays.utils.AppCache;
import com.dorroria.lovedays.utils.AppConstants;

import java.io.File;
import java.util.Locale;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import org.joda.time.DateTime;

/**
 * Keeps the chosen colors in colorText and colorDigit until save; cancel returns without touching
 * preferences.
 */
public class AppWidget1x1DefaultConfigure extends AppCompatActivity {

    /**
     * Container that wraps both banner views; it is hidden when ads are off and made visible once
     * either banner loads.
     */
    private FrameLayout    adView;
    /**
     * Created in onDestroy by requestInterstitialAd; the listener built by initAdListener shows it
     * as soon as it loads.
     */
    private InterstitialAd interstitial;
    /**
     * Built lazily by initAdListener and reused if it already exists.
     */
    private AdListener     adListener;

    private ImageView digitColorView;
    private ImageView textColorView;
    private TextView  textAbove;
    private TextView  textBelow;
    private TextView  days;

    private Button cancel;
    private Button save;
    private ImageView bg;
    private BannerAdView adfitView;
    private AdView admobView;

    /**
     * Set in onCreate; requestInterstitialAd fetches it again through the application context if
     * it is still null.
     */
    private SharedPreferences pref;

    /**
     * Working colors as ARGB ints: loaded from preferences, changed live by the pickers, and
     * persisted only by commit.
     */
    int colorText  = 0;
    int colorDigit = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appwidget_setting_default_1x1);

        initAds();

        pref = PreferenceManager.getDefaultSharedPreferences(this);

        //background
        bg = findViewById(R.id.background);
        setBackground();

        textAbove = findViewById(R.id.appwidget_text_above);
        textBelow = findViewById(R.id.appwidget_text_below);
        days = findViewById(R.id.appwidget_count);

        digitColorView = findViewById(R.id.appwidget_color_digit);
        textColorView = findViewById(R.id.appwidget_color_text);

        cancel = findViewById(R.id.appwidget_btn_cancel);
        save = findViewById(R.id.appwidget_btn_save);

        // White is used when no text color has been saved; these keys must match the ones commit
        // writes.
        colorText = pref.getInt(
                "PREF_APPWIDGET_1X1_DEFAULT_COLOR_TEXT",
                Color.parseColor("#FFFFFF"));
        // The digit color falls back to the theme color resource when none is saved.
        colorDigit = pref.getInt(
                "PREF_APPWIDGET_1X1_DEFAULT_COLOR_DIGIT",
                getResources().getColor(R.color.theme));

        // Each swatch ImageView is filled with a plain ColorDrawable of its current color.
        ColorDrawable digitColor = new ColorDrawable(colorDigit);
        ColorDrawable textColor = new ColorDrawable(colorText);

        textColorView.setImageDrawable(textColor);
        digitColorView.setImageDrawable(digitColor);

        textAbove.setTextColor(colorText);
        textBelow.setTextColor(colorText);
        days.setTextColor(colorDigit);

        // A null cached text leaves the layout's own text in place, while the day count is always
        // set, e.g. 100 becomes "100".
        String above = AppCache.getInstance().textAbove;
        String below = AppCache.getInstance().textBelow;
        int day = AppCache.getInstance().getDays();

        if (above != null) {
            textAbove.setText(above);
        }
        if (below != null) {
            textBelow.setText(below);
        }
        days.setText(String.valueOf(day));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sets no result intent and writes nothing, so colors picked in this
                // session are discarded.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        });

        digitColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current digit color; a choice updates only the field,
                // the swatch and the preview count, not preferences.
                ColorPickerDialog dialog = new ColorPickerDialog(AppWidget1x1DefaultConfigure.this, colorDigit);
                dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int color) {
                        colorDigit = color;

                        ColorDrawable drawable = new ColorDrawable(colorDigit);
                        digitColorView.setImageDrawable(drawable);
                        days.setTextColor(colorDigit);
                    }
                });
                dialog.show();
            }
        });

        textColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The text picker works the same way, but its color is applied to both the upper
                // and lower text lines.
                ColorPickerDialog dialog = new ColorPickerDialog(AppWidget1x1DefaultConfigure.this, colorText);
                dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int color) {
                        colorText = color;

                        ColorDrawable drawable = new ColorDrawable(color);
                        textColorView.setImageDrawable(drawable);
                        textAbove.setTextColor(colorText);
                        textBelow.setTextColor(colorText);
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The AdFit banner follows the activity lifecycle; the null check covers a layout without
        // the view.
        if (adfitView != null) adfitView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adfitView != null) adfitView.pause();
    }

    @Override
    public void onDestroy() {
        // requestInterstitialAd, on the application context since this activity is gone by the
        // time it shows
        if (AppCache.getInstance().isAdOn) {
            requestInterstitialAd();
        }
        // Both banners are destroyed before super.onDestroy, after the interstitial request above
        // has been started.
        if (adfitView != null) adfitView.destroy();
        if (admobView != null) admobView.destroy();
        super.onDestroy();
    }

    private void commit() {
        // commit() blocks until the values are written, so they are stored before the update
        // broadcast below is sent.
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt("PREF_APPWIDGET_1X1_DEFAULT_COLOR_DIGIT", colorDigit);
        editor.putInt("PREF_APPWIDGET_1X1_DEFAULT_COLOR_TEXT", colorText);
        editor.commit();
        Bundle extras = getIntent().getExtras();

        // If the launching intent has no extras, the result still carries INVALID_APPWIDGET_ID.
        int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Set up the return intent
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // RESULT_OK with the widget id tells the caller that configuration succeeded for that id.
        setResult(RESULT_OK, resultValue);

        // The explicit update broadcast targets the provider class with every id it owns, so all
        // placed 1x1 default widgets redraw, not only the one just configured.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setClass(this, DefaultAppWidget1x1.class);
        int[] ids = AppWidgetManager.getInstance(AppWidget1x1DefaultConfigure.this).getAppWidgetIds(
                new ComponentName(AppWidget1x1DefaultConfigure.this, DefaultAppWidget1x1.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

        sendBroadcast(intent);

        finish();
    }

    private void initAds() {
        adView = findViewById(R.id.adview);
        admobView = findViewById(R.id.admob);
        adfitView = findViewById(R.id.adfit);

        // With ads off the container is hidden. Otherwise a default language of "ko" selects AdFit
        // first and any other language selects AdMob.
        if (AppCache.getInstance().isAdOn) {
            if ("ko".equals(Locale.getDefault().getLanguage())) {
                showAdfit();
            } else {
                showAdmob();
            }
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    private void showAdfit() {
        adfitView.setClientId("YOUR_ADFIT_CLIENT_ID");

        // void onAdLoaded() 함수는 광고가 가져와졌을때 호출 됩니다.
        // onAdFailed(int errCode) 함수는 광고를 가져오지 못하였을 때 호출됩니다.
        // onAdClicked()는 광고를 클릭하였을때 호출됩니다.
        adfitView.setAdListener(new com.kakao.adfit.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("ADFIT", "onAdLoaded");
                // On AdFit success the container and AdFit view are shown and the AdMob view is
                // hidden, so only one banner is visible.
                adView.setVisibility(View.VISIBLE);
                adfitView.setVisibility(View.VISIBLE);
                admobView.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailed(int errCode) {
                Log.d("ADFIT", "onAdFailed(" + errCode + ")");
                // A failed AdFit load falls through to AdMob in the same container.
                showAdmob();
            }

            @Override
            public void onAdClicked() {
            }
        });

        adfitView.loadAd();
    }

    private void showAdmob() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        admobView.loadAd(adRequest);
        // Only onAdLoaded is overridden, so a failed AdMob load changes no visibility. A
        // successful load shows AdMob and hides AdFit.
        admobView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

                adView.setVisibility(View.VISIBLE);
                admobView.setVisibility(View.VISIBLE);
                adfitView.setVisibility(View.GONE);

                super.onAdLoaded();
            }
        });
    }

    /**
     * A positive preset id loads that resource, and a zero id with a non-empty path loads the
     * file. A negative id, e.g. -1, matches neither branch and leaves the layout's background.
     */
    public void setBackground() {

        int bgPresetId = AppCache.getInstance().bgPresetId;
        String bgPath = AppCache.getInstance().bgPath;

        if (bgPresetId != 0) {
            if (bgPresetId > 0) {
                // Preset Res ID
                setBackgroundByRes(bgPresetId);
            }
        } else if (bgPath != null && !bgPath.isEmpty()) {
            setBackgroundByPath(bgPath);
        }
    }

    /**
     * The image is decoded at half the screen size and center-cropped, e.g. 1080x1920 becomes
     * 540x960. A resId of 0 falls back to bg_chat_default, though setBackground only passes
     * positive ids.
     */
    public void setBackgroundByRes(int resId) {

        // 화면 사이즈
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;

        if (resId == 0) {
            bg.setVisibility(ImageView.VISIBLE);
            Picasso
                    .get()
                    .load(R.drawable.bg_chat_default)
                    .resize(width / 2, height / 2)
                    .centerCrop()
                    .into(bg);

        } else {
            bg.setVisibility(ImageView.VISIBLE);
            Picasso
                    .get()
                    .load(resId)
                    .resize(width / 2, height / 2)
                    .centerCrop()
                    .into(bg);
        }

    }

    public void setBackgroundByPath(String bgPath) {

        // The path is wrapped as a file Uri for Picasso, and a null path does nothing.
        if (bgPath != null) {
            File imageFile = new File(bgPath);

            // 화면 사이즈
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int width = size.x;
            int height = size.y;

            bg.setVisibility(ImageView.VISIBLE);
            Picasso
                    .get()
                    .load(Uri.fromFile(imageFile))
                    .resize(width / 2, height / 2)
                    .centerCrop()
                    .into(bg);
        }
    }

    /**
     * An interstitial is loaded only if no close time is stored, or if more than
     * AD_INTERSTITIAL_INTERVAL milliseconds have passed since the last close. Closing it records a
     * new time through the listener.
     */
    private void requestInterstitialAd() {

        initAdListener();

        // The application context is used because this activity is being destroyed when the ad
        // loads and shows.
        interstitial = new InterstitialAd(getApplicationContext());
        interstitial.setAdUnitId(this.getString(R.string.admob_interstitial_id));

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Set the AdListener.
        if (adListener != null) {
            interstitial.setAdListener(adListener);
        }

        // The null guard covers destruction before onCreate assigned pref.
        if (pref == null) {
            pref = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
        }

        String strDt = pref.getString(
                "pref_ad_interstitial_datetime", null);

        // null이 아니면 날이 있는 경우
        if (strDt != null) {
            // interval 10분
            long previousTimeMillis = new DateTime(strDt).getMillis();
            if ((new DateTime().getMillis() - previousTimeMillis) > AppConstants.AD_INTERSTITIAL_INTERVAL) {
                interstitial.loadAd(adRequest);
            }

        } else {
            interstitial.loadAd(adRequest);

        }

    }

    private void initAdListener() {
        // if null
        if (adListener == null) {

            // Only onAdClosed and onAdLoaded do work; the failure, open and leave callbacks take
            // no action.
            adListener = new AdListener() {

                @Override
                public void onAdClosed() {

                    // The close time is saved with apply, asynchronously, under the key
                    // requestInterstitialAd reads for throttling.
                    String now = new DateTime().toString();
                    pref.edit()
                            .putString("pref_ad_interstitial_datetime", now).apply();

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The ad is shown immediately on load, using the interstitial field assigned
                    // just before loadAd was called.
                    interstitial.show();
                }

            };
        }
    }

}
