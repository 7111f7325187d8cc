/*
 * Lets the user pick a calendar date, stores it in the shared AppCache on save, and reopens
 * BaseActivity with a refresh_days extra. onCreate first sets the background from AppCache's
 * preset id or image path and shows today at midnight. It then wires the date text to a
 * DatePickerDialog and wires the two buttons. It reads title and first_launch from the launching
 * Intent, and only after that sets up ads, because the ad choice depends on first_launch.
 * Korean-language devices try AdFit first and fall back to AdMob; other devices use AdMob.
 */
package com.dorroria.lovedays;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.ba.BannerAdView;
import com.squareup.picasso.Picasso;
import com.dorroria.lovedays.utils.AppCache;
import com.dorroria.lovedays.utils.Utils;

import java.io.File;
import java.util.Locale;

import org.joda.time.DateTime;

public class DateInputActivity extends AppCompatActivity {

    private TextView inputDateTitle;
    private TextView inputDate;
    private Button inputDateBtnCancel;
    private Button inputDateBtnSave;
    /**
     * Always at midnight; it starts as today, changes only in the picker callback, and is the
     * value that save stores.
     */
    private DateTime dateSelected;
    private ImageView bg;
    /**
     * Set from the first_launch extra; when true, no banner is shown.
     */
    private boolean isFirstLaunch = false;
    private boolean isEditMode = false;
    /**
     * Container holding both banner views; its visibility decides whether the ad area takes any
     * space.
     */
    private FrameLayout adView;

    private SharedPreferences pref;

    private AdView admobView; // admob banner ad
    private BannerAdView adfitView; // adfit banner ad

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_input_date_main);
        bg = findViewById(R.id.background);
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        setBackground();

        // The time is cleared so the stored start date is a whole day rather than the moment the
        // screen opened.
        dateSelected = new DateTime().withTime(0, 0, 0, 0);

        inputDateTitle = findViewById(R.id.layout_input_title);
        inputDate = findViewById(R.id.layout_input_date);
        inputDateBtnCancel = findViewById(R.id.layout_input_btn_cancel);
        inputDateBtnSave = findViewById(R.id.layout_input_btn_save);

        inputDate.setText(dateSelected.toString(Utils.getSemiLongDateTimeFormatter()));

        inputDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From Lollipop on, the dialog uses the app's DialogTheme; below that it takes the
                // default theme, and otherwise both branches behave the same.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The dialog opens on the current selection, with the month shifted back by
                    // one for the picker's 0-based months.
                    new DatePickerDialog(DateInputActivity.this, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // DatePicker months count from 0 while Joda months count from 1:
                            // picking March gives monthOfYear 2, which is stored as month 3.
                            dateSelected = new DateTime().withYear(year).withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth).withTime(0, 0, 0, 0);
                            inputDate.setText(dateSelected.toString(Utils.getSemiLongDateTimeFormatter()));
                        }
                    }, dateSelected.getYear(), dateSelected.getMonthOfYear() - 1, dateSelected.getDayOfMonth()).show();
                } else {
                    new DatePickerDialog(DateInputActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            dateSelected = new DateTime().withYear(year).withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth).withTime(0, 0, 0, 0);
                            inputDate.setText(dateSelected.toString(Utils.getSemiLongDateTimeFormatter()));
                        }
                    }, dateSelected.getYear(), dateSelected.getMonthOfYear() - 1, dateSelected.getDayOfMonth()).show();
                }
            }
        });

        inputDateBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        inputDateBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save hands the date to the shared cache, closes this screen and opens
                // BaseActivity with refresh_days set to true.
                AppCache.getInstance().setStartedAt(dateSelected);
                finish();
                startActivity(new Intent(DateInputActivity.this, BaseActivity.class).putExtra("refresh_days", true));
                // Fades between the two screens instead of using the default transition.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        Intent intent = this.getIntent();
        // A missing title extra keeps the layout's own title; a missing first_launch counts as
        // false.
        if (intent != null) {
            String title = intent.getStringExtra("title");
            if (title != null) {
                inputDateTitle.setText(title);
            }
            isFirstLaunch = intent.getBooleanExtra("first_launch", false);
        }

        // Must run after first_launch is read, because initAds checks isFirstLaunch.
        initAds();
    }

    /**
     * Back presses are ignored, so the screen closes only through cancel or save.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Ads need both the global isAdOn switch and a launch that is not the first; otherwise the
     * whole container is hidden.
     */
    private void initAds() {
        adView = findViewById(R.id.adview);
        admobView = findViewById(R.id.admob);
        adfitView = findViewById(R.id.adfit);

        if (AppCache.getInstance().isAdOn && !isFirstLaunch) {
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
        // When AdFit loads, it replaces AdMob in the container; when it fails, AdMob is requested
        // instead so the banner area can still be filled.
        adfitView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("ADFIT", "onAdLoaded");
                adView.setVisibility(View.VISIBLE);
                adfitView.setVisibility(View.VISIBLE);
                admobView.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailed(int errorCode) {
                Log.d("ADFIT", "onAdFailed(" + errorCode + ")");
                showAdmob();
            }

            @Override
            public void onAdClicked() {
            }
        });
        adfitView.loadAd();
    }

    /**
     * Each successful load makes AdMob the visible banner and hides AdFit, mirroring the AdFit
     * listener.
     */
    private void showAdmob() {
        AdRequest adRequest = new AdRequest.Builder().build();
        admobView.loadAd(adRequest);
        admobView.setAdListener(new com.google.android.gms.ads.AdListener() {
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
     * A positive preset id wins over a stored path, and a negative id loads nothing. The path is
     * used only when the id is 0 and the path is non-empty; with neither, the layout's own
     * background stays.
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
     * Images are decoded at half the screen size and center-cropped: on a 1080x1920 display the
     * target is 540x960, a quarter of the pixels. An id of 0 loads the default chat background.
     */
    public void setBackgroundByRes(int id) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        if (id == 0) {
            Picasso.get().load(R.drawable.bg_chat_default).resize(width / 2, height / 2).centerCrop().into(bg);
        } else {
            bg.setVisibility(View.VISIBLE);
            Picasso.get().load(id).resize(width / 2, height / 2).centerCrop().into(bg);
        }
    }

    /**
     * Loads a local image file with the same half-size center crop as setBackgroundByRes; a null
     * path does nothing.
     */
    public void setBackgroundByPath(String bgPath) {
        if (bgPath != null) {
            File imageFile = new File(bgPath);

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            bg.setVisibility(View.VISIBLE);
            Picasso.get().load(Uri.fromFile(imageFile)).resize(width / 2, height / 2).centerCrop().into(bg);
        }
    }
}
