/*
 * Lets the user choose four colors for the 4x1 default home-screen widget (day count, nickname
 * text, heart tint and background tint), previews them live on a mock widget filled from AppCache,
 * then stores them in the default SharedPreferences and asks every DefaultAppWidget4x1 instance to
 * redraw. onCreate loads the stored colors into four int fields. The color-picker callbacks
 * overwrite those fields and repaint the preview, and commit() writes them back under the same
 * keys. Ads are shown by a banner, with AdFit tried first for Korean-language devices and AdMob as
 * the fallback. An interstitial is requested from onDestroy and limited by a timestamp saved
 * whenever one is closed.
 */
package com.dorroria.lovedays.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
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
import android.widget.RelativeLayout;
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

public class AppWidget4x1DefaultConfigure extends AppCompatActivity {

  private TextView days;
  private TextView nicknameL;
  private TextView nicknameR;
  private CircleImageView profileL;
  private CircleImageView profileR;
  private ImageView bg;
  private ImageView bgColorView;
  private ImageView heart;
  private ImageView digitColorView;
  private ImageView textColorView;
  private ImageView heartColorView;
  private RelativeLayout bgLayout;

  private Button cancel;
  private Button save;

  private FrameLayout adView;
  private AdView admobView;
  private BannerAdView adfitView;
  private SharedPreferences pref;
  private InterstitialAd interstitial;
  private AdListener adListener;

  /**
   * Colors currently shown in the preview, as ARGB ints. They start at 0, but onCreate replaces
   * them from preferences before any picker can open, and commit() saves whatever they hold at
   * that moment.
   */
  int colorText = 0;
  int colorDigit = 0;
  int colorHeart = 0;
  int colorBg = 0;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_appwidget_setting_default_4x1);
    // Runs right after setContentView because it looks up the ad views from the inflated layout.
    initAds();
    pref = PreferenceManager.getDefaultSharedPreferences(this);
    bg = findViewById(R.id.background);
    // bg must be found first, since setBackground loads the image into it.
    setBackground();

    bgLayout = findViewById(R.id.appwidget_layout);
    nicknameL = findViewById(R.id.appwidget_nickanme_l);
    nicknameR = findViewById(R.id.appwidget_nickanme_r);
    profileL = findViewById(R.id.appwidget_profile_l);
    profileR = findViewById(R.id.appwidget_profile_r);
    days = findViewById(R.id.appwidget_count);
    heart = findViewById(R.id.appwidget_heart_layout);

    digitColorView = findViewById(R.id.appwidget_color_digit);
    textColorView = findViewById(R.id.appwidget_color_text);
    heartColorView = findViewById(R.id.appwidget_color_heart);
    bgColorView = findViewById(R.id.appwidget_color_bg);

    cancel = findViewById(R.id.appwidget_btn_cancel);
    save = findViewById(R.id.appwidget_btn_save);

    // The defaults are white for the text and heart and the theme color for the digits and
    // background. The keys must stay identical to the ones commit() writes, or saved choices would
    // never be read back.
    colorText = pref.getInt("PREF_APPWIDGET_4X1_DEFAULT_COLOR_TEXT", Color.parseColor("#FFFFFF"));
    colorDigit = pref.getInt("PREF_APPWIDGET_4X1_DEFAULT_COLOR_DIGIT", getResources().getColor(R.color.theme));
    colorHeart = pref.getInt("PREF_APPWIDGET_4X1_DEFAULT_COLOR_HEART", Color.parseColor("#FFFFFF"));
    colorBg = pref.getInt("PREF_APPWIDGET_4X1_DEFAULT_COLOR_BG", getResources().getColor(R.color.theme));

    ColorDrawable drawableColorDigit = new ColorDrawable(colorDigit);
    ColorDrawable drawableColorText = new ColorDrawable(colorText);
    ColorDrawable drawableColorHeart = new ColorDrawable(colorHeart);
    ColorDrawable drawableColorBg = new ColorDrawable(colorBg);

    textColorView.setImageDrawable(drawableColorText);
    digitColorView.setImageDrawable(drawableColorDigit);
    bgColorView.setImageDrawable(drawableColorBg);
    heartColorView.setImageDrawable(drawableColorHeart);

    nicknameL.setTextColor(colorText);
    nicknameR.setTextColor(colorText);
    days.setTextColor(colorDigit);
    // MULTIPLY multiplies each channel, alpha included, of the layout's background by colorBg. A
    // white, opaque background pixel therefore becomes exactly colorBg, and black stays black.
    // This is why the alpha slider on the background picker can make the preview translucent.
    bgLayout.getBackground().setColorFilter(new PorterDuffColorFilter(colorBg, PorterDuff.Mode.MULTIPLY));
    heart.setColorFilter(colorHeart);

    // These locals shadow the fields of the same names, which is why the fields are reached
    // through this. below.
    String nicknameL = AppCache.getInstance().nicknameL;
    String nicknameR = AppCache.getInstance().nicknameR;
    int days = AppCache.getInstance().getDays();
    // A null or empty nickname leaves the placeholder text from the layout in place.
    if (nicknameL != null && !nicknameL.isEmpty()) {
      this.nicknameL.setText(nicknameL);
    }
    if (nicknameR != null && !nicknameR.isEmpty()) {
      this.nicknameR.setText(nicknameR);
    }
    // Each profile is decoded at 52dp square and center-cropped to fill the circle. A null path
    // keeps the layout's default image.
    int size = Utils.dpToPx(52);
    if (AppCache.getInstance().profilePathL != null) {
      Picasso.get()
        .load(new File(AppCache.getInstance().profilePathL))
        .resize(size, size)
        .centerCrop()
        .into(profileL);
    }
    if (AppCache.getInstance().profilePathR != null) {
      Picasso.get()
        .load(new File(AppCache.getInstance().profilePathR))
        .resize(size, size)
        .centerCrop()
        .into(profileR);
    }
    this.days.setText(String.valueOf(days));

    cancel.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // A canceled result tells the widget host that configuration did not finish.
        setResult(RESULT_CANCELED);
        finish();
      }
    });

    save.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        commit();
      }
    });

    digitColorView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Each picker opens on the current color. Its callback updates the field, the swatch and
        // the matching part of the preview, but nothing is stored until save is pressed.
        final ColorPickerDialog d = new ColorPickerDialog(AppWidget4x1DefaultConfigure.this, colorDigit);
        d.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
          @Override public void onColorChanged(int color) {
            colorDigit = color;
            ColorDrawable drawable = new ColorDrawable(colorDigit);
            digitColorView.setImageDrawable(drawable);
            // The qualified this is required because, inside onCreate, plain days means the local
            // int day count and not the TextView field.
            AppWidget4x1DefaultConfigure.this.days.setTextColor(colorDigit);
          }
        });
        d.show();
      }
    });
    textColorView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        final ColorPickerDialog d = new ColorPickerDialog(AppWidget4x1DefaultConfigure.this, colorText);
        d.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
          @Override public void onColorChanged(int color) {
            colorText = color;
            ColorDrawable drawable = new ColorDrawable(colorText);
            textColorView.setImageDrawable(drawable);
            // Qualified for the same reason: nicknameL and nicknameR also name local Strings
            // within onCreate.
            AppWidget4x1DefaultConfigure.this.nicknameL.setTextColor(colorText);
            AppWidget4x1DefaultConfigure.this.nicknameR.setTextColor(colorText);
          }
        });
        d.show();
      }
    });
    bgColorView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        final ColorPickerDialog d = new ColorPickerDialog(AppWidget4x1DefaultConfigure.this, colorBg);
        // Only the background picker offers alpha, so only the background can be made translucent.
        d.setAlphaSliderVisible(true);
        d.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
          @Override public void onColorChanged(int color) {
            colorBg = color;
            ColorDrawable drawable = new ColorDrawable(colorBg);
            bgColorView.setImageDrawable(drawable);

            bgLayout.getBackground().setColorFilter(new PorterDuffColorFilter(colorBg, PorterDuff.Mode.MULTIPLY));
          }
        });
        d.show();
      }
    });
    heartColorView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        final ColorPickerDialog d = new ColorPickerDialog(AppWidget4x1DefaultConfigure.this, colorHeart);
        d.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
          @Override public void onColorChanged(int color) {
            colorHeart = color;
            ColorDrawable drawable = new ColorDrawable(colorHeart);
            heartColorView.setImageDrawable(drawable);
            heart.setColorFilter(colorHeart);
          }
        });
        d.show();
      }
    });
  }

  @Override public void onResume() {
    super.onResume();
    // adfitView comes from findViewById in initAds, so it is null-checked before forwarding
    // lifecycle calls.
    if (adfitView != null) adfitView.resume();
  }

  @Override public void onPause() {
    super.onPause();
    if (adfitView != null) adfitView.pause();
  }

  @Override public void onDestroy() {
    // The interstitial is requested while the activity is being torn down, on the application
    // context, since this activity is gone by the time it shows. Its listener shows it as soon as
    // it loads, so saving and cancelling both lead here when ads are on.
    if (AppCache.getInstance().isAdOn) {
      requestInterstitialAd();
    }
    if (adfitView != null) adfitView.destroy();
    // The banners are destroyed after the interstitial request, which does not use them.
    if (admobView != null) admobView.destroy();
    super.onDestroy();
  }

  private void commit() {
    // commit() writes synchronously, so the new colors are stored before the update broadcast
    // below is sent.
    SharedPreferences.Editor editor = pref.edit();
    editor.putInt("PREF_APPWIDGET_4X1_DEFAULT_COLOR_DIGIT", colorDigit);
    editor.putInt("PREF_APPWIDGET_4X1_DEFAULT_COLOR_TEXT", colorText);
    editor.putInt("PREF_APPWIDGET_4X1_DEFAULT_COLOR_BG", colorBg);
    editor.putInt("PREF_APPWIDGET_4X1_DEFAULT_COLOR_HEART", colorHeart);
    editor.commit();

    Bundle extras = getIntent().getExtras();
    // The id defaults to 0 when the intent has no extras and to INVALID_APPWIDGET_ID when the
    // extras lack the key. The result simply echoes whichever value was found.
    int widgetId = 0;
    if (extras != null) {
      widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }
    Intent resultValue = new Intent();
    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    setResult(RESULT_OK, resultValue);

    // Every instance of DefaultAppWidget4x1 is updated, not only the one being configured, because
    // all instances share one set of color keys.
    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    intent.setClass(this, DefaultAppWidget4x1.class);
    int[] ids = AppWidgetManager.getInstance(this)
      .getAppWidgetIds(new ComponentName(this, DefaultAppWidget4x1.class));
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
    sendBroadcast(intent);

    finish();
  }

  private void initAds() {
    adView = findViewById(R.id.adview);
    admobView = findViewById(R.id.admob);
    adfitView = findViewById(R.id.adfit);
    if (AppCache.getInstance().isAdOn) {
      // The branch depends on the device language only. "ko" tries AdFit and everything else goes
      // straight to AdMob.
      if ("ko".equals(Locale.getDefault().getLanguage())) {
        showAdfit();
      } else {
        showAdmob();
      }
    } else {
      // With ads off, the whole container is hidden and neither banner is loaded.
      adView.setVisibility(View.GONE);
    }
  }

  /**
   * A successful AdFit load shows the container and hides the AdMob view. A failure hands over to
   * showAdmob, so AdMob acts as the fallback.
   */
  private void showAdfit() {
    adfitView.setClientId("ADFIT_CLIENT_ID");
    adfitView.setAdListener(new com.kakao.adfit.ads.AdListener() {
      @Override public void onAdClicked() {

      }

      @Override public void onAdLoaded() {
        Log.d("ADFIT", "onAdLoaded");
        adView.setVisibility(View.VISIBLE);
        adfitView.setVisibility(View.VISIBLE);
        admobView.setVisibility(View.GONE);
      }

      @Override public void onAdFailed(int errCode) {
        Log.d("ADFIT", "onAdFailed(" + errCode + ")");
        showAdmob();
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
        // Whichever banner loads last becomes the visible one and the other view is hidden.
        adView.setVisibility(View.VISIBLE);
        admobView.setVisibility(View.VISIBLE);
        adfitView.setVisibility(View.GONE);
        super.onAdLoaded();
      }
    });
  }

  /**
   * A nonzero preset id takes precedence over a custom path. A positive id loads that resource,
   * while a negative id, for example -1, shows no image at all. Only an id of 0 lets a non-empty
   * bgPath be used.
   */
  public void setBackground() {
    int bgPresetId = AppCache.getInstance().bgPresetId;
    String bgPath = AppCache.getInstance().bgPath;
    if (bgPresetId != 0) {
      if (bgPresetId > 0) {
        setBackgroundByRes(bgPresetId);
      }
    } else if (bgPath != null && !bgPath.isEmpty()) {
      setBackgroundByPath(bgPath);
    }
  }

  /**
   * The image is decoded at half the screen size and center-cropped: on a 1080x1920 display that
   * is 540x960. The resId == 0 branch substitutes wallpaper_01, but setBackground only calls this
   * with a positive id.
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
        .load(R.drawable.wallpaper_01)
        .resize(width / 2, height / 2)
        .centerCrop()
        .into(bg);
    } else {
      bg.setVisibility(View.VISIBLE);
      Picasso.get()
        .load(resId)
        .resize(width / 2, height / 2)
        .centerCrop()
        .into(bg);
    }
  }

  /**
   * A null path does nothing. Otherwise the file is decoded at half the screen size, as with
   * preset resources.
   */
  public void setBackgroundByPath(String path) {
    if (path != null) {
      File imgFile = new File(path);

      Display display = getWindowManager().getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      int width = size.x;
      int height = size.y;

      bg.setVisibility(View.VISIBLE);
      Picasso.get()
        .load(Uri.fromFile(imgFile))
        .resize(width / 2, height / 2)
        .centerCrop()
        .into(bg);
    }
  }

  /**
   * The ad is built on the application context so it can outlive this activity. The shared
   * listener shows it as soon as it loads. Loading happens only when no close time is stored or
   * more than AD_INTERSTITIAL_INTERVAL milliseconds have passed since the last close.
   */
  private void requestInterstitialAd() {
    initAdListener();
    interstitial = new InterstitialAd(getApplicationContext());
    interstitial.setAdUnitId(getString(R.string.admob_interstitial_id));
    AdRequest request =  new AdRequest.Builder()
      .build();
    if(adListener != null)
      interstitial.setAdListener(adListener);

    // pref is normally set in onCreate; this fallback covers the case where it is still null.
    if(pref == null) {
      pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }
    String lastInterstitialAdShowedTime = pref.getString("pref_ad_interstitial_datetime", null);
    if(lastInterstitialAdShowedTime != null) {
      // The stored string is the ISO form written by DateTime.toString() in onAdClosed, which the
      // DateTime constructor parses back.
      DateTime lastTime = new DateTime(lastInterstitialAdShowedTime);
      long lastMillis = lastTime.getMillis();
      long currentMillis = new DateTime().getMillis();
      // 마지막 경과 시간이 10분을 지난경우 광고 출력
      if(currentMillis - lastMillis > AppConstants.AD_INTERSTITIAL_INTERVAL) {
        interstitial.loadAd(request);
      }
    } else {
      interstitial.loadAd(request);
    }
  }

  /**
   * The listener is built only once and then reused. onAdClosed records the close time that
   * requestInterstitialAd compares against, and onAdLoaded shows the interstitial immediately.
   */
  private void initAdListener() {
    if(adListener == null) {
      adListener = new AdListener() {
        @Override
        public void onAdClosed() {
          pref.edit().putString("pref_ad_interstitial_datetime", new DateTime().toString()).apply();
        }

        @Override
        public void onAdFailedToLoad(int i) {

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
          interstitial.show();
        }
      };
    }
  }
}
