/*
 * Lets the user pick the text and digit colors of the 4x2 card widget on a live preview, then
 * saves them and refreshes every card widget. onCreate fills the preview from AppCache (texts, day
 * count, profile photos, background) and from the saved colors. It also wires the two color
 * swatches to picker dialogs, which change colorText and colorDigit and the preview at once.
 * Nothing is stored until Save runs commit(), which writes both colors to the default
 * SharedPreferences, returns RESULT_OK and broadcasts an update to CardAppWidget4x2; Cancel stores
 * nothing. Banner ads are chosen by locale in initAds, and an interstitial is requested from
 * onDestroy when ads are on.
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
import com.dorroria.lovedays.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.Locale;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import org.joda.time.DateTime;

public class AppWidget4x2CardConfigure extends AppCompatActivity {

    /**
     * Colors chosen so far, as ARGB ints. They are seeded from preferences in onCreate, changed by
     * the picker dialogs, and written back only by commit().
     */
    int colorText = 0;
    int colorDigit= 0;

    private Button cancel;
    private Button save;

    private CircleImageView profileL;
    private CircleImageView profileR;

    /**
     * Small 250dp-square preview background inside the card, separate from bg, which fills the
     * whole activity.
     */
    private ImageView background;

    private TextView textAbove;
    private TextView textBelow;
    private TextView days;

    private ImageView textColorView;
    private ImageView digitColorView;

    private ImageView bg;

    private SharedPreferences pref;

    /**
     * Container shared by both banners; it is hidden when ads are off and made visible by
     * whichever banner loads.
     */
    private FrameLayout adView;
    private AdView admobView;
    private BannerAdView adfitView;

    private InterstitialAd interstitial;
    private AdListener adListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_appwidget_setting_card_4x2);

        // Runs right after setContentView because it looks up the ad views in that layout.
        initAds();

        pref = PreferenceManager.getDefaultSharedPreferences(this);

        // bg must be found before setBackground(), which loads into it.
        bg = findViewById(R.id.background);

        setBackground();

        textAbove = findViewById(R.id.appwidget_text_above);
        textBelow = findViewById(R.id.appwidget_text_below);
        days = findViewById(R.id.appwidget_count);

        digitColorView = findViewById(R.id.appwidget_color_digit);
        textColorView = findViewById(R.id.appwidget_color_text);

        cancel = findViewById(R.id.appwidget_btn_cancel);
        save = findViewById(R.id.appwidget_btn_save);

        profileL = findViewById(R.id.appwidget_profile_l);
        profileR = findViewById(R.id.appwidget_profile_r);

        background = findViewById(R.id.appwidget_background);

        // Defaults when nothing is saved yet are white text and the theme color for the digits;
        // the pickers open on these values.
        colorText = pref.getInt("PREF_APPWIDGET_4X2_CARD_COLOR_TEXT", Color.parseColor("#FFFFFF"));
        colorDigit = pref.getInt("PREF_APPWIDGET_4X2_CARD_COLOR_DIGIT", getResources().getColor(R.color.theme));

        ColorDrawable digitColorDrawable = new ColorDrawable(colorDigit);
        ColorDrawable textColorDrawable = new ColorDrawable(colorText);
        textColorView.setImageDrawable(textColorDrawable);
        digitColorView.setImageDrawable(digitColorDrawable);

        textAbove.setTextColor(colorText);
        textBelow.setTextColor(colorText);
        days.setTextColor(colorDigit);

        // A null text leaves the layout's own text in place.
        String textAboveValue = AppCache.getInstance().textAbove;
        String textBelowValue = AppCache.getInstance().textBelow;
        int daysValue = AppCache.getInstance().getDays();

        if (textAboveValue != null) {
            textAbove.setText(textAboveValue);

        }
        if (textBelowValue != null)
            textBelow.setText(textBelowValue);

        // Profile photos are center-cropped to 52dp squares; the round shape comes from
        // CircleImageView.
        int profileSize = Utils.dpToPx(52);

        if (AppCache.getInstance().profilePathL != null) {
            Picasso.get()
                    .load(new File(AppCache.getInstance().profilePathL))
                    .resize(profileSize, profileSize)
                    .centerCrop()
                    .into(profileL);
        }

        if (AppCache.getInstance().profilePathR != null) {
            Picasso.get()
                    .load(new File(AppCache.getInstance().profilePathR))
                    .resize(profileSize, profileSize)
                    .centerCrop()
                    .into(profileR);
        }

        final int bgSize = Utils.dpToPx(250);

        // A nonzero preset resource wins over a custom file. The file is used only when the preset
        // id is 0, and with neither the preview keeps the layout's image.
        if (AppCache.getInstance().bgPresetId == 0 && AppCache.getInstance().bgPath != null ) {
            Picasso.get()
                    .load(new File(AppCache.getInstance().bgPath))
                    .resize(bgSize, bgSize)
                    .centerCrop()
                    .into(background);
        } else {
            if (AppCache.getInstance().bgPresetId != 0) {
                Picasso.get()
                        .load(AppCache.getInstance().bgPresetId)
                        .resize(bgSize, bgSize)
                        .centerCrop()
                        .into(background);
            }
        }

        days.setText(String.valueOf(daysValue));

        // Cancel stores nothing, so colors picked in the dialogs are discarded.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                // The picker opens on the current digit color. Each change updates the swatch and
                // the day count at once, but nothing is saved until commit().
                ColorPickerDialog dialog = new ColorPickerDialog(AppWidget4x2CardConfigure.this, colorDigit);
                dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {

                    @Override
                    public void onColorChanged(int color) {
                        colorDigit = color;
                        ColorDrawable digitColorDrawable = new ColorDrawable(colorDigit);

                        digitColorView.setImageDrawable(digitColorDrawable);
                        days.setTextColor(colorDigit);
                    }
                });

                dialog.show();
            }
        });

        textColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the digit picker, applied to both text lines.
                ColorPickerDialog dialog = new ColorPickerDialog(AppWidget4x2CardConfigure.this, colorText);
                dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {

                    @Override
                    public void onColorChanged(int color) {
                        colorText = color;
                        ColorDrawable textColorDrawable = new ColorDrawable(colorText);

                        textColorView.setImageDrawable(textColorDrawable);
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
        // The AdFit banner is paused and resumed together with the activity.
        if (adfitView != null) adfitView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adfitView != null) adfitView.pause();
    }

    /**
     * The interstitial is requested while the activity is being destroyed, on the application
     * context, so an ad can appear after Save or Cancel. The banners end with the activity.
     */
    @Override
    public void onDestroy() {
        if (AppCache.getInstance().isAdOn)
            requestInterstitialAd();

        if (adfitView != null) adfitView.destroy();
        if (admobView != null) admobView.destroy();
        super.onDestroy();
    }


    /**
     * Saves the colors, reports the widget id back to the launcher of this screen, and tells every
     * CardAppWidget4x2 instance to redraw.
     */
    private void commit() {

        // Update appwidget
        SharedPreferences.Editor editor = pref.edit();
        // Written before the broadcast below so that the provider's updateUI reads the new colors
        // from the same preferences; commit() writes synchronously.
        editor.putInt("PREF_APPWIDGET_4X2_CARD_COLOR_DIGIT", colorDigit);
        editor.putInt("PREF_APPWIDGET_4X2_CARD_COLOR_TEXT", colorText);
        editor.commit();

        Bundle extras = getIntent().getExtras();
        // Stays INVALID_APPWIDGET_ID when the launching intent has no extras, as with the
        // provider's settings button, whose intent carries none.
        int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // An app widget host that launched this as a configuration screen reads the widget id from
        // this result.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);

        // Targets every id of CardAppWidget4x2, not only appWidgetId, because the color keys are
        // not per widget and all cards share them.
        Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.setClass(this, CardAppWidget4x2.class);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(this).getAppWidgetIds(
                        new ComponentName(this, CardAppWidget4x2.class)));
        sendBroadcast(updateIntent);

        finish();
    }

    /**
     * A Korean locale gets the AdFit banner and any other language the AdMob one. With ads off the
     * whole container is hidden and nothing is requested.
     */
    private void initAds() {
        adView = findViewById(R.id.adview);
        admobView = findViewById(R.id.admob);
        adfitView = findViewById(R.id.adfit);

        if (AppCache.getInstance().isAdOn) {
            if (Locale.getDefault().getLanguage().equals("ko")) {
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

        adfitView.setAdListener(new com.kakao.adfit.ads.AdListener() {

            @Override
            public void onAdLoaded() {
                Log.d("ADFIT", "onAdLoaded");

                // The loaded banner is shown and the other hidden, so only one fills the
                // container.
                adView.setVisibility(View.VISIBLE);

                adfitView.setVisibility(View.VISIBLE);
                admobView.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailed(int code) {
                Log.d("ADFIT", "onAdFailed(" + code + ")");

                // An AdFit failure falls back to an AdMob request.
                showAdmob();
            }

            @Override
            public void onAdClicked() {
            }
        });

        adfitView.loadAd();
    }

    private void showAdmob() {
        AdRequest adRequest = new AdRequest.Builder().build();
        admobView.loadAd(adRequest);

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
     * A preset id above zero takes precedence, and a custom path is used only when the id is 0 and
     * the path is non-empty. A negative id loads nothing, leaving bg as the layout set it.
     */
    public void setBackground() {
        int bgId = AppCache.getInstance().bgPresetId;
        String bgPath = AppCache.getInstance().bgPath;
        if (bgId != 0) {
            if (bgId > 0) {
                setBackgroundByRes(bgId);
            }
        } else {
            if (bgPath != null && !bgPath.isEmpty())
                setBackgroundByPath(bgPath);
        }
    }

    /**
     * Decodes at half the screen size in pixels; for example, a 1080x1920 display gives a 540x960
     * center-crop. A resId of 0 loads bg_chat_default instead.
     */
    public void setBackgroundByRes(int resId) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        if (resId == 0) {
            bg.setVisibility(View.VISIBLE);

            Picasso.get()
                    .load(R.drawable.bg_chat_default)
                    .resize(width/2, height/2)
                    .centerCrop()
                    .into(bg);
        } else {
            bg.setVisibility(View.VISIBLE);

            Picasso.get()
                    .load(resId)
                    .resize(width/2, height/2)
                    .centerCrop()
                    .into(bg);
        }
    }

    /**
     * Uses the same half-screen sizing as setBackgroundByRes, loading from a local file URI; a
     * null path does nothing.
     */
    public void setBackgroundByPath(String bgPath) {
        if (bgPath != null) {
            File file = new File(bgPath) ;

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            bg.setVisibility(View.VISIBLE);

            Picasso.get()
                    .load(Uri.fromFile(file))
                    .resize(width/2, height/2)
                    .centerCrop()
                    .into(bg);
        }
    }


    /**
     * Loads an interstitial only when no close time is stored or the last close is older than
     * AD_INTERSTITIAL_INTERVAL milliseconds. A loaded ad is then shown by the listener's
     * onAdLoaded.
     */
    private void requestInterstitialAd() {
        initAdListener();

        interstitial = new InterstitialAd(getApplicationContext());
        interstitial.setAdUnitId(getString(R.string.admob_interstitial_id));
        AdRequest adRequest = new AdRequest.Builder().build();

        if (adListener != null) {
            interstitial.setAdListener(adListener);
        }

        // pref is normally set in onCreate; this covers the case where it was not.
        if (pref == null) {
            pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        // An ISO timestamp written by onAdClosed, which DateTime parses back.
        String dateTimeLoaded = pref.getString("pref_ad_interstitial_datetime", null);

        if (dateTimeLoaded != null) {
            DateTime loaded = new DateTime(dateTimeLoaded);
            DateTime now = new DateTime();
            // For example, an ad closed at 12:00:00 with now at 12:05:00 gives a diff of 300000
            // ms, and the load happens only if that exceeds the interval.
            long diff = now.getMillis() - loaded.getMillis();

            if (diff > AppConstants.AD_INTERSTITIAL_INTERVAL) {        // show ads by 10 mins

                interstitial.loadAd(adRequest);
            }
        } else {
            interstitial.loadAd(adRequest);
        }
    }

    /**
     * Built once and reused; its close callback records the time that throttles the next request.
     */
    private void initAdListener() {
        if (adListener == null) {
            adListener = new AdListener() {

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdFailedToLoad(int i) {

                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdClosed() {
                    // The throttle clock starts when the user closes the ad, not when it loads.
                    pref.edit().putString("pref_ad_interstitial_datetime", new DateTime().toString()).apply();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    // The ad is shown as soon as it loads, although the activity is already gone;
                    // it was made on the application context for that reason.
                    interstitial.show();
                }
            };
        }
    }
}
