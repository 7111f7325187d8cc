/*
 * Lets the user add an anniversary, or edit one passed in the intent, in two steps held in a
 * ViewFlipper: a date step with a repeat checkbox, then a title step. onCreate reads the intent
 * extras into dateSelected, titleEdit, isRepeat and isEditMode, and the listeners update them. The
 * title step's save button hands them to writeToDb, which stores the entry in a MapDB tree map
 * keyed by the date string, then returns to BaseActivity with the refresh_days flag. The
 * background comes from AppCache settings, and the banner ad uses AdFit for Korean locales and
 * AdMob otherwise, with AdMob also used when AdFit fails.
 */
package com.dorroria.lovedays;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.kakao.adfit.ads.ba.BannerAdView;
import com.squareup.picasso.Picasso;
import com.dorroria.lovedays.models.Anniversary;
import com.dorroria.lovedays.utils.AppCache;
import com.dorroria.lovedays.utils.Utils;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ConcurrentNavigableMap;

import org.joda.time.DateTime;
import org.mapdb.DB;
import org.mapdb.DBMaker;

public class AnniversaryAddActivity extends AppCompatActivity {
    private FrameLayout adView;
    private BannerAdView adfitView;
    private AdView admobView;
    /**
     * Set to midnight everywhere except edit mode, where it takes the stored date as given;
     * writeToDb clears the time again before building the key.
     */
    private DateTime dateSelected;
    private ImageView bg;

    private ViewFlipper vf;
    private View viewInputText, viewInputDate;
    private TextView inputDateTitle, inputDate, inputTextTitle;
    private EditText inputText;
    private Button inputDateBtnCancel, inputDateBtnSave,
            inputTextBtnCancel, inputTextBtnSave, inputTextClear;
    private SharedPreferences pref;

    /**
     * Assigned only in edit mode and read only when isEditMode is true.
     */
    private DateTime editDateOrigin;
    /**
     * Stays null for a new entry; when set it prefills the title field each time the user moves to
     * the title step.
     */
    private String titleEdit = null;
    private boolean isEditMode = false;
    /**
     * Starts from the "repeat" extra and then follows the checkbox; writeToDb uses it to decide
     * the "*" prefix.
     */
    private boolean isRepeat = false;
    private CheckBox repeatCheck ;

    private AdListener adListener;
    private InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anniversary_add);
        bg = findViewById(R.id.background);
        vf = findViewById(R.id.flipper);

        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        setBackground();

        Intent intent = getIntent();
        if (intent != null) {
            isEditMode = intent.getBooleanExtra("edit", false);
            if (isEditMode) {
                Anniversary anniv = (Anniversary)intent.getSerializableExtra("anniv");
                // Both start at the stored date (a yearly entry's first year); dateSelected follows
                // the picker while editDateOrigin keeps the stored key, so writeToDb can remove the
                // old entry if the date changes.
                dateSelected = anniv.storedDate;
                editDateOrigin = anniv.storedDate;
                // replaceFirst takes a regex, so the asterisk is escaped; only the first one is
                // removed, e.g. "*Wedding" becomes "Wedding". The repeat state is not taken from
                // this prefix but from the "repeat" extra below.
                if (anniv.title.startsWith("*")) {
                    titleEdit = anniv.title.replaceFirst("\\*", "");
                } else {
                    titleEdit = anniv.title;
                }
            } else {
                // A new entry defaults to today at midnight.
                dateSelected = new DateTime().withTime(0, 0, 0, 0);
            }

            // Read in both modes and defaults to false when the extra is absent.
            isRepeat = intent.getBooleanExtra("repeat", false);
        } else {
            // With no intent the screen behaves as a new entry, since isEditMode keeps its false
            // default.
            dateSelected = new DateTime().withTime(0, 0, 0, 0);
        }

        initAds();

        // The views are inflated without a parent and added to the flipper in this order, so the
        // date step shows first, showNext moves to the title step and showPrevious returns to the
        // date step.
        viewInputDate = getLayoutInflater().inflate(R.layout.layout_input_date, null);
        viewInputText = getLayoutInflater().inflate(R.layout.layout_input_text, null);

        vf.addView(viewInputDate);
        vf.addView(viewInputText);

        inputDateTitle = viewInputDate.findViewById(R.id.layout_input_title);
        inputDate = viewInputDate.findViewById(R.id.layout_input_date);
        inputDateBtnCancel = viewInputDate.findViewById(R.id.layout_input_btn_cancel);
        inputDateBtnSave = viewInputDate.findViewById(R.id.layout_input_btn_save);
        repeatCheck = viewInputDate.findViewById(R.id.repeat);
        // The box is checked before the listener is attached, which is fine because isRepeat
        // already holds the same value.
        repeatCheck.setChecked(isRepeat);

        repeatCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                isRepeat = isChecked;
            }
        });

        inputDate.setText(dateSelected.toString(Utils.getSemiLongDateTimeFormatter()));
        inputDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches build the same picker; Lollipop and newer only add
                // R.style.DialogTheme. The picker opens on dateSelected, with its month turned
                // back to zero-based by the -1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    new DatePickerDialog(AnniversaryAddActivity.this, R.style.DialogTheme,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                                    // The picker's month is zero-based, hence the +1, e.g.
                                    // monthOfYear = 0 gives January. The year is set before the
                                    // day, so a picked Feb 29 is applied in a leap year and not
                                    // rejected against the current year.
                                    dateSelected = new DateTime()
                                            .withYear(year)
                                            .withMonthOfYear(monthOfYear + 1)
                                            .withDayOfMonth(dayOfMonth)
                                            .withTime(0, 0, 0, 0);
                                    inputDate.setText(dateSelected
                                            .toString(Utils.getSemiLongDateTimeFormatter()));
                                }
                            },
                            dateSelected.getYear(),
                            dateSelected.getMonthOfYear() - 1,
                            dateSelected.getDayOfMonth()).show();
                } else {
                    new DatePickerDialog(AnniversaryAddActivity.this,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                                    dateSelected = new DateTime()
                                            .withYear(year)
                                            .withMonthOfYear(monthOfYear + 1)
                                            .withDayOfMonth(dayOfMonth)
                                            .withTime(0, 0, 0, 0);
                                    inputDate.setText(dateSelected
                                            .toString(Utils.getSemiLongDateTimeFormatter()));
                                }
                            },
                            dateSelected.getYear(),
                            dateSelected.getMonthOfYear() - 1,
                            dateSelected.getDayOfMonth()).show();
                }
            }
        });

        inputDateBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the screen without saving and, unlike onBackPressed, starts no
                // BaseActivity.
                finish();
            }
        });
        inputDateBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // inputText is assigned further down in onCreate, but clicks only arrive after
                // onCreate returns, so it is set by then. The prefill runs on every move forward,
                // so going back and forward again restores the stored title over any typed text.
                vf.showNext();
                if (titleEdit != null) {
                    inputText.setText(titleEdit);
                }
                // Focuses the field and forces the soft keyboard open.
                showInputMode(inputText);
            }
        });

        inputTextTitle = viewInputText.findViewById(R.id.layout_input_title);
        inputText = viewInputText.findViewById(R.id.layout_input_text);
        inputTextClear = viewInputText.findViewById(R.id.layout_input_text_clear);
        inputTextBtnCancel = viewInputText.findViewById(R.id.layout_input_btn_cancel);
        inputTextBtnSave = viewInputText.findViewById(R.id.layout_input_btn_save);

        inputTextClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputText.setText("");
            }
        });
        inputTextBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard was forced open on entering this step, so it is hidden before
                // flipping back to the date step.
                hideInputMode();
                vf.showPrevious();

            }
        });
        inputTextBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty title does nothing; the text is not trimmed, so a title of only spaces
                // is still saved.
                if (!inputText.getText().toString().isEmpty()) {
                    try {
                        // Any exception from analytics is caught and printed, so it cannot stop
                        // the save that follows.
                        Utils.logEventGA("ANNIVERSARY", "ADD", inputText.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    writeToDb(dateSelected, inputText.getText().toString());
                    // The entry is written before this screen closes, and BaseActivity is started
                    // with refresh_days set to true.
                    finish();
                    startActivity(new Intent(AnniversaryAddActivity.this, BaseActivity.class)
                            .putExtra("refresh_days", true));
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        });

        // In edit mode both step prompts switch to their edit wording.
        if (isEditMode) {
            inputDateTitle.setText(getString(R.string.days_anniv_input_date_please_edit));
            inputTextTitle.setText(getString(R.string.days_anniv_input_text_please_edit));
        }
    }

    @Override
    public void onBackPressed() {
        // Back from either step returns to BaseActivity without saving and without the
        // refresh_days extra.
        finish();
        startActivity(new Intent(this, BaseActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void initAds() {
        adView = findViewById(R.id.adview);
        admobView = findViewById(R.id.admob);
        adfitView = findViewById(R.id.adfit);

        // With ads off the whole container is hidden and no ad is requested.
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
        // On load the container and AdFit view are shown and the AdMob view hidden; on failure the
        // error code is logged and AdMob is tried instead.
        adfitView.setAdListener(new com.kakao.adfit.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("ADFIT", "onAdLoaded");
                adView.setVisibility(View.VISIBLE);
                adfitView.setVisibility(View.VISIBLE);
                admobView.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailed(int i) {
                Log.d("ADFIT", "onAdFailed(" + i + ")");
                showAdmob();
            }

            @Override
            public void onAdClicked() {

            }
        });

        adfitView.loadAd();
    }

    private void showAdmob() {
        // Visibility changes only in onAdLoaded; if the AdMob load fails nothing here changes the
        // views.
        AdRequest request = new AdRequest.Builder().build();
        admobView.loadAd(request);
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
     * Opens the file database on each call and closes it at the end. Keys are the Joda ISO string
     * of the date at midnight, so there is one entry per date and saving on a date that already
     * has one replaces its title.
     */
    private void writeToDb(DateTime date, String contents) {
        Utils.checkAppDir();

        DB db = DBMaker.newFileDB(new File(
                Environment.getExternalStorageDirectory().getAbsolutePath() +
                        "/lovedays/lovedaysdb2"))
                .closeOnJvmShutdown()
                .make();

        ConcurrentNavigableMap<String, String> map = db.getTreeMap("db_table_anniversary");

        // A leading "*" marks a repeating anniversary
        contents = isRepeat ? "*" + contents : contents.replace("*", "");
        map.put(date.withTime(0, 0, 0, 0).toString(), contents);
        // The new key is written first and the old one removed only when the date changed; if the
        // date is unchanged both keys are the same, and removing would delete the entry just
        // written.
        if (isEditMode && !editDateOrigin.equals(date)) {
            map.remove(editDateOrigin.withTime(0, 0, 0, 0).toString());
        }
        // Commit makes the put and remove durable before the file is closed.
        db.commit();
        db.close();
    }

    private void showInputMode(View view) {
        // Focus is requested first so the forced keyboard types into the title field.
        view.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void hideInputMode() {
        Utils.hideSoftKeyboard(this);
    }

    /**
     * A nonzero preset id means a preset: a positive id is loaded as a drawable, a negative one
     * shows no image. Only at zero is the custom path used, and only when it is non-null and
     * non-empty.
     */
    public void setBackground() {
        int bgPresetId = AppCache.getInstance().bgPresetId;
        String path = AppCache.getInstance().bgPath;
        if (bgPresetId != 0) {
            if (bgPresetId > 0) {
                setBackgroundByRes(bgPresetId);
            }
        } else if (path != null && !path.isEmpty()) {
            setBackgroundByPath(path);
        }
    }

    /**
     * Loads at half the screen size, e.g. 1080×1920 becomes 540×960, and centerCrop fills the view
     * without stretching. An id of 0 is replaced by wallpaper_01.
     */
    public void setBackgroundByRes(int bgResId) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        if (bgResId == 0) {
            bgResId = R.drawable.wallpaper_01;

            Picasso.get()
                    .load(bgResId)
                    .resize(width / 2, height / 2)
                    .centerCrop()
                    .into(bg);
        } else {
            Picasso.get()
                    .load(bgResId)
                    .resize(width / 2, height / 2)
                    .centerCrop()
                    .into(bg);
        }
    }

    /**
     * A null path does nothing; otherwise the file is loaded through a file Uri at half the screen
     * size, like the resource version.
     */
    public void setBackgroundByPath(String path) {
        if (path != null) {
            File bgImg = new File(path);

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            Picasso.get()
                    .load(Uri.fromFile(bgImg))
                    .resize(width / 2, height / 2)
                    .centerCrop()
                    .into(bg);
        }
    }

    /**
     * Builds the listener only once. Closing the ad and failing to load it both close this screen
     * and open BaseActivity with refresh_days set.
     */
    private void initAdListener() {
        if (adListener == null) {
            adListener = new AdListener() {
                @Override
                public void onAdClosed() {
                    finish();
                    startActivity(new Intent(AnniversaryAddActivity.this,
                            BaseActivity.class)
                            .putExtra("refresh_days", true));
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    finish();
                    startActivity(new Intent(AnniversaryAddActivity.this,
                            BaseActivity.class)
                            .putExtra("refresh_days", true));
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
            };
        }
    }
}
