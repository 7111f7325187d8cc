/*
 * Central string keys and fixed values shared across the app: SharedPreferences keys, broadcast
 * action names, database names and an interval for interstitial ads. The PREF_ strings are the
 * identifiers data is saved under, so changing a string's value loses whatever was stored under
 * the old one. AppCache reads and writes many of these keys.
 */
package com.dorroria.lovedays.utils;

public class AppConstants {
    public final static String PREF_FIRST_LAUNCH = "pref_first_launch";

    public final static String PREF_PROFILE_PATH_L = "pref_profile_path_l";
    public final static String PREF_PROFILE_PATH_R = "pref_profile_path_r";

    public final static String PREF_PROFILE_NICKNAME_L = "pref_profile_nickname_l";
    public final static String PREF_PROFILE_NICKNAME_R = "pref_profile_nickname_r";

    public final static String PREF_CENTER_TEXT_ABOVE = "pref_center_text_above";
    public final static String PREF_CENTER_TEXT_BELOW = "pref_center_text_below";

    /**
     * Holds the start date as a yyyy-MM-dd string; AppCache parses it back into a midnight
     * DateTime.
     */
    public final static String PREF_DATE_MET = "pref_date_met";
    /**
     * Stored as an ARGB int; AppCache reads a missing value as -1 and then stores a default.
     */
    public final static String PREF_COLOR_THEME = "pref_color_theme";
    /**
     * Constant names differ from their stored strings here; only the string identifies the
     * preference on disk.
     */
    public final static String PREF_COUNT_100_DAYS = "pref_anniv_show_100";
    public final static String PREF_COUNT_YEARS = "pref_anniv_show_yearly";
    public final static String PREF_ANNIV_PUBLIC = "pref_anniv_public";
    public final static String PREF_START_WITH0 = "pref_start_with0";
    public final static String PREF_PHONE = "pref_phone";
    public final static String PREF_ANNIV_ALARM = "pref_anniv_alarm";
    public final static String PREF_ANIMATION_ONOFF = "pref_animation_onoff";
    public final static String PREF_LOCKSCREEN_ONOFF = "pref_lockscreen_onoff";
    public final static String PREF_LOCKSCREEN_STICKY_ONOFF = "pref_lockscreen_sticky_onoff";
    public final static String PREF_SHOW_LOCKSCREEN_ASK_DAY = "pref_show_lockscreen_ask_day";
    public final static String PREF_UPDATE_ASK_DAY = "pref_update_adk_day";
    public final static String PREF_SHOW_REVIEW = "pref_show_review";
    public final static String PREF_SHOW_AD_REMOVAL = "pref_show_ad_removal";
    public final static String PREF_AD_ON = "pref_ad_on";
    /**
     * Epoch milliseconds; AppCache writes the construction time when this key is missing.
     */
    public final static String PREF_LAST_REVIEW = "pref_last_review";
    public final static String PREF_LAST_AD_REMOVAL = "pref_last_ad_removal";
    public final static String PREF_RESTORE_ASKED = "pref_restore_asked";

    public final static String PREF_BG_PATH = "pref_bg_path";
    public final static String PREF_BG_PRESET_ID = "pref_bg_preset_id";

    /**
     * These widget keys are upper case unlike most others; preference keys are case sensitive, so
     * the exact string must be kept.
     */
    public final static String PREF_APPWIDGET_1X1_DEFAULT_COLOR_TEXT = "PREF_APPWIDGET_1X1_DEFAULT_COLOR_TEXT";
    public final static String PREF_APPWIDGET_1X1_DEFAULT_COLOR_DIGIT = "PREF_APPWIDGET_1X1_DEFAULT_COLOR_DIGIT";

    public final static String PREF_APPWIDGET_4X1_DEFAULT_COLOR_TEXT = "PREF_APPWIDGET_4X1_DEFAULT_COLOR_TEXT";
    public final static String PREF_APPWIDGET_4X1_DEFAULT_COLOR_BG = "PREF_APPWIDGET_4X1_DEFAULT_COLOR_BG";
    public final static String PREF_APPWIDGET_4X1_DEFAULT_COLOR_HEART = "PREF_APPWIDGET_4X1_DEFAULT_COLOR_HEART";
    public final static String PREF_APPWIDGET_4X1_DEFAULT_COLOR_DIGIT = "PREF_APPWIDGET_4X1_DEFAULT_COLOR_DIGIT";

    public final static String PREF_APPWIDGET_4X2_CARD_COLOR_TEXT = "PREF_APPWIDGET_4X2_CARD_COLOR_TEXT";
    public final static String PREF_APPWIDGET_4X2_CARD_COLOR_DIGIT = "PREF_APPWIDGET_4X2_CARD_COLOR_DIGIT";

    public final static String PREF_TICKER_BACKGROUND = "pref_ticker_background";
    public final static String PREF_TICKER_NICKNAME = "pref_ticker_nickname";
    public final static String PREF_TICKER_ONOFF = "pref_ticker_onoff";

    public final static String PREF_AD_INTERSTITIAL_DATETIME = "pref_ad_interstitial_datetime";

    public final static String DATABASE_MIGRATED = "db_migrated";
    public final static String DATABASE_MIGRATED2 = "db_migrated2";

    /**
     * Prefixed with the app's package name, the usual way to keep custom broadcast actions
     * distinct from other apps'.
     */
    public final static String ACTION_DATE_CHANGED = "com.dorroria.lovedays.ACTION_DATE_CHANGED";
    public final static String ACTION_ANNIVERSARY = "com.dorroria.lovedays.ANNIVERSARY";

    public final static String REPEAT_STRING = "*";
    /**
     * 1000 ms × 60 × 10 = 600,000 ms, which is ten minutes.
     */
    public final static int AD_INTERSTITIAL_INTERVAL = 1000 * 60 * 10;

    public static final String PREFERENCE_GLOBAL_PUSH_SUBSCRIBED = "PREFERENCE_GLOBAL_PUSH_SUBSCRIBED";
    public static final String PREFERENCE_GLOBAL_PUSH_PREVIOUS = "PREFERENCE_GLOBAL_PUSH_PREVIOUS";

    public static final String DATABASE_TABLE_ANNIVERSARY = "db_table_anniversary";
    public static final String DATABASE_FILENAME_BEFORE = "lovedaysdb";
    public static final String DATABASE_FILENAME = "lovedaysdb2";
}
