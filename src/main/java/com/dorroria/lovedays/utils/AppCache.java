/*
 * Keeps one process-wide copy of the app's settings, loaded from the default SharedPreferences,
 * and writes each change back through setters that update both the field and its stored key.
 * getInstance builds the single instance lazily, so setContext must run first: the constructor
 * reads preferences through the static context, then refreshDays derives the day count, then
 * initData stores defaults for anything still missing. The context and preference handle are
 * static and outlive the instance. resetAll clears storage and drops the instance, so the next
 * getInstance rebuilds from empty preferences. Callers read most settings straight from the public
 * fields.
 */
package com.dorroria.lovedays.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.dorroria.lovedays.R;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class AppCache {

    /**
     * Used both to open preferences and to read default string resources; it must be set before
     * the first getInstance.
     */
    private static Context ctx;
    /**
     * Assigned in the constructor and reused by every setter and by resetAll.
     */
    private static SharedPreferences pref;

    private static AppCache instance;

    /**
     * Runs at the end of the constructor; each check relies on the value read there being null, or
     * -1 for the color, meaning the key was never stored.
     */
    private void initData() {
        if (this.dateMet == null) {
            // dateStarted already holds today's midnight from the constructor, so storing today's
            // date keeps the string and the parsed value in agreement.
            this.dateMet = new DateTime().toString("yyyy-MM-dd");
            pref.edit().putString(AppConstants.PREF_DATE_MET, this.dateMet).apply();
        }

        // -1 is the default the constructor passes to getInt when the key is absent.
        if (this.colorTheme == -1) {
            this.colorTheme = Color.parseColor("#FF9D99");
            pref.edit().putInt(AppConstants.PREF_COLOR_THEME, this.colorTheme).apply();
        }

        // Setters are used so the defaults are written to preferences as well as to the fields.
        if (nicknameL == null)     setNickname("", true);
        if (nicknameR == null)     setNickname("", false);

        if (textAbove == null)   setTextCenter(ctx.getString(R.string.main_text_above), true);
        if (textBelow == null)   setTextCenter(ctx.getString(R.string.main_text_below), false);
    }

    public void refreshDays() {
        // Both ends sit at midnight, so daysBetween counts whole calendar days; adding 1 counts
        // the start day itself, e.g. a start two days ago gives 2 + 1 = 3, and a start of today
        // gives 1.
        DateTime today = new DateTime().withTime(0, 0, 0, 0);
        days = Days.daysBetween(dateStarted, today).getDays() + 1;
    }

    /**
     * Synchronized so two threads cannot each create an instance; the first call needs setContext
     * done because the constructor reads ctx.
     */
    public static synchronized AppCache getInstance() {
        if (instance == null) {
            instance = new AppCache();
        }
        return instance;
    }

    public static void setContext(Context context) {
        ctx = context;
    }

    public void setAdOn(boolean isAdOn) {
        this.isAdOn = isAdOn;
        // commit writes synchronously, unlike the apply used by the other setters.
        pref.edit().putBoolean(AppConstants.PREF_AD_ON, isAdOn).commit();
    }

    /**
     * isL selects between the two nickname keys and fields; the stored value and the field are
     * always updated together.
     */
    public void setNickname(String nickname, boolean isL) {
        if (isL) {
            pref.edit().putString(AppConstants.PREF_PROFILE_NICKNAME_L, nickname).apply();
            this.nicknameL = nickname;
        } else {
            pref.edit().putString(AppConstants.PREF_PROFILE_NICKNAME_R, nickname).apply();
            this.nicknameR = nickname;
        }
    }

    public void setProfilePath(String path, boolean isL) {
        if (isL) {
            pref.edit().putString(AppConstants.PREF_PROFILE_PATH_L, path ).apply();
            this.profilePathL = path;
        } else {
            pref.edit().putString(AppConstants.PREF_PROFILE_PATH_R, path ).apply();
            this.profilePathR = path;
        }
    }

    public void setTextCenter(String text, boolean isAbove) {
        if (isAbove) {
            pref.edit().putString(AppConstants.PREF_CENTER_TEXT_ABOVE, text).apply();
            this.textAbove = text;
        } else {
            pref.edit().putString(AppConstants.PREF_CENTER_TEXT_BELOW, text).apply();
            this.textBelow = text;
        }
    }

    public void setBackgroundPath(String bgPath) {
        pref.edit().putString(AppConstants.PREF_BG_PATH, bgPath).apply();
        this.bgPath = bgPath;
    }

    /**
     * Stores the new start date as a yyyy-MM-dd string under the key the constructor reads, then
     * recomputes the raw day count the same way refreshDays does.
     */
    public void setStartedAt(DateTime dateStarted) {
        this.dateStarted = dateStarted;

        pref.edit().putString(AppConstants.PREF_DATE_MET, dateMet).apply();
        dateMet = AppCache.getInstance().dateStarted.toString("yyyy-MM-dd");
        pref.edit().putString(AppConstants.PREF_DATE_MET, dateMet).apply();
        DateTime today = new DateTime().withTime(0, 0, 0, 0);
        days = Days.daysBetween(dateStarted, today).getDays() + 1;
    }

    public void setBackgroundRes(int resId) {
        this.bgPresetId = resId;
        pref.edit().putInt(AppConstants.PREF_BG_PRESET_ID, resId).apply();
    }

    /**
     * The field keeps the number as given while the stored copy has hyphens removed, e.g. "12-34"
     * stays in the field but is saved as "1234", so the two differ until preferences are read
     * again.
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNum = phoneNumber;
        pref.edit().putString(AppConstants.PREF_PHONE, phoneNumber.replaceAll("-", "")).apply();
    }

    /**
     * With startWith0 the start day counts as day 0, e.g. a raw count of 3 is returned as 2.
     */
    public int getDays() {
        if (startWith0) {
            return days - 1;
        } else {
            return days;
        }
    }

    /**
     * Deletes only files directly inside /lovedays on external storage, then clears every
     * preference; the next getInstance reads the cleared preferences.
     */
    public void resetAll() {

        // remove pictures (profile/bg)
        Utils.checkAppDir();
        File fileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/lovedays");

        if (fileDir.exists() && fileDir.isDirectory()) {
            String[] children = fileDir.list();
            for (int i = 0; i < children.length; i++) {
                new File(fileDir, children[i]).delete();
            }
        }

        // remove preferences
        pref.edit().clear().commit();
        // The next getInstance constructs a new instance, which finds no keys and so stores fresh
        // defaults through initData and the timestamp logic.
        instance = null;
    }

    public String nicknameL, nicknameR;
    public String profilePathL, profilePathR;
    public String textAbove, textBelow;
    public String bgPath;

    public int bgPresetId = 0;
    /**
     * Raw inclusive day count; read it through getDays, which applies startWith0.
     */
    private int days = 0;
    /**
     * Persisted yyyy-MM-dd form of the start date; dateStarted is the parsed midnight value.
     */
    public String dateMet;
    public DateTime dateStarted;
    public int colorTheme;

    public boolean show100days = true;
    public boolean showYearly = true;
    public boolean showCustom = false;

    public boolean startWith0 = false;
    public boolean localPush = true;
    public String phoneNum;

    public boolean isAdOn = true;
    public boolean isLockerOn = false;
    public boolean isLockerStickyOn = false;
    public boolean isTickerOn = false;
    public boolean isTickerBgTransparent = false;

    public boolean shouldRefresh = false;

    /**
     * Epoch milliseconds; on first launch set to the construction time and stored.
     */
    public long lastTimeAskedReview;
    public long lastTimeAskedAdRemoval;

    /**
     * Private, so only getInstance creates it.
     */
    private AppCache() {
        pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        this.bgPath = pref.getString(AppConstants.PREF_BG_PATH, null);
        this.profilePathL = pref.getString(AppConstants.PREF_PROFILE_PATH_L, null);
        this.profilePathR = pref.getString(AppConstants.PREF_PROFILE_PATH_R, null);
        this.nicknameL = pref.getString(AppConstants.PREF_PROFILE_NICKNAME_L, null);
        this.nicknameR = pref.getString(AppConstants.PREF_PROFILE_NICKNAME_R, null);
        this.textAbove = pref.getString(AppConstants.PREF_CENTER_TEXT_ABOVE, null);
        this.textBelow = pref.getString(AppConstants.PREF_CENTER_TEXT_BELOW, null);
        this.dateMet = pref.getString(AppConstants.PREF_DATE_MET, null);
        // Parses the stored string as an ISO date and moves it to midnight; when no date is
        // stored, Joda takes the null as the current time, giving today's midnight.
        this.dateStarted = new DateTime(dateMet).withTime(0, 0, 0, 0);
        this.colorTheme = pref.getInt(AppConstants.PREF_COLOR_THEME, -1);
        this.show100days = pref.getBoolean(AppConstants.PREF_COUNT_100_DAYS, true);
        this.showYearly = pref.getBoolean(AppConstants.PREF_COUNT_YEARS, true);
        this.showCustom = pref.getBoolean(AppConstants.PREF_ANNIV_PUBLIC, false);
        this.startWith0 = pref.getBoolean(AppConstants.PREF_START_WITH0, false);
        this.bgPresetId = pref.getInt(AppConstants.PREF_BG_PRESET_ID, 0);
        this.localPush = pref.getBoolean(AppConstants.PREF_ANNIV_ALARM, true);
        this.phoneNum = pref.getString(AppConstants.PREF_PHONE, null);
        this.isAdOn = pref.getBoolean(AppConstants.PREF_AD_ON, true);
        this.isLockerOn = pref.getBoolean(AppConstants.PREF_LOCKSCREEN_ONOFF, false);
        this.isLockerStickyOn = pref.getBoolean(AppConstants.PREF_LOCKSCREEN_STICKY_ONOFF, false);
        this.isTickerOn = pref.getBoolean(AppConstants.PREF_TICKER_ONOFF, false);
        this.isTickerBgTransparent = pref.getBoolean(AppConstants.PREF_TICKER_BACKGROUND, false);

        long lastReview = pref.getLong(AppConstants.PREF_LAST_REVIEW, 0);
        // 0 means never stored, so the timer starts from this first launch and is saved, so that
        // a later process keeps counting from it.
        if (lastReview == 0)   lastTimeAskedReview = System.currentTimeMillis();
        else                   lastTimeAskedReview = lastReview;

        // Same first-launch rule as the review time above.
        long lastAsked = pref.getLong(AppConstants.PREF_LAST_AD_REMOVAL, 0);
        if (lastAsked == 0)   lastTimeAskedAdRemoval = System.currentTimeMillis();
        else                lastTimeAskedAdRemoval = lastAsked;
        // Writing both back each time makes a first-launch value permanent; stored nonzero values
        // are rewritten unchanged.
        pref.edit().putLong(AppConstants.PREF_LAST_REVIEW, lastTimeAskedReview)
                .putLong(AppConstants.PREF_LAST_AD_REMOVAL, lastTimeAskedAdRemoval).apply();

        // refreshDays needs dateStarted, set above; initData runs last because its setters use
        // pref and ctx, both ready by then.
        refreshDays();
        initData();
    }
}
