package com.dorroria.lovedays;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dorroria.lovedays.fragments.DaysFragment;
import com.dorroria.lovedays.fragments.LockerFragment;
import com.dorroria.lovedays.fragments.MainFragment;
import com.dorroria.lovedays.fragments.SettingsFragment;
import com.dorroria.lovedays.utils.AppCache;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: the app keeps process-wide singletons, which live on between tests in one
 * sandbox, so each test starts from fresh ones.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE};

    protected Application app;

    @Before
    public void resetSingletons() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setStatic(AppCache.class, "instance", null);
        setStatic(MainFragment.class, "instance", null);
        setStatic(DaysFragment.class, "instance", null);
        setStatic(SettingsFragment.class, "instance", null);
        setStatic(LockerFragment.class, "instance", null);
        setStatic(BaseActivity.class, "DAYS_REFRESH_REQUEST_TIMESTAMP", 0L);
        setStatic(Picasso.class, "singleton", null);
        BaseApplication.sTrackers.clear();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    protected void grantPermissions() {
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    /**
     * Answers the activity's pending permission request as the system's dialog does; every
     * permission with result 0 is granted first.
     */
    protected void answerPermissions(Activity activity, int[] results) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        for (int i = 0; i < names.length; i++) {
            if (results[i] == 0) shadowOf(app).grantPermissions(names[i]);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** Runs the main looper's work for the given time (posted runnables, animations, delays). */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** BaseActivity after its first launch (the start-date question already answered). */
    protected ActivityController<BaseActivity> startBase() {
        prefs().edit().putBoolean("pref_first_launch", false).commit();
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        idle(1000);
        return controller;
    }
}
