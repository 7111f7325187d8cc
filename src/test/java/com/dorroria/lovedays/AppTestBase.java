package com.dorroria.lovedays;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorroria.lovedays.fragments.DaysFragment;
import com.dorroria.lovedays.fragments.LockerFragment;
import com.dorroria.lovedays.fragments.MainFragment;
import com.dorroria.lovedays.fragments.SettingsFragment;
import com.dorroria.lovedays.utils.AppCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: the app keeps process-wide singletons, which live on between tests in one
 * sandbox, so each test starts from fresh ones.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    /**
     * Granted together by grantPermissions; READ_PHONE_STATE lets the lock-screen service follow
     * call state.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE};

    protected Application app;

    /**
     * Runs before every test. Each getInstance() then builds a fresh object instead of reusing one
     * left by an earlier test in the same sandbox.
     */
    @Before
    public void resetSingletons() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A device creates the manifest's providers at start; Robolectric only on first use.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.dorroria.lovedays.com.squareup.picasso");
        setStatic(AppCache.class, "instance", null);
        setStatic(MainFragment.class, "instance", null);
        setStatic(DaysFragment.class, "instance", null);
        setStatic(SettingsFragment.class, "instance", null);
        setStatic(LockerFragment.class, "instance", null);
        // Reset to 0 so a refresh stamp written by an earlier test can't hold back or trigger this
        // test's refresh.
        setStatic(BaseActivity.class, "DAYS_REFRESH_REQUEST_TIMESTAMP", 0L);
        // Picasso keeps the context it was built with, so it is dropped to be rebuilt for this
        // test's application.
        setStatic(Picasso.class, "singleton", null);
        BaseApplication.sTrackers.clear();
    }

    /**
     * Static fields only, and only ones declared on type itself, not inherited. A renamed field
     * throws NoSuchFieldException and fails set-up, not the test.
     */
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
        // Robolectric shows the permission request as a started activity. It must be the next one
        // queued, so drain anything started earlier first.
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // results needs at least names.length entries. 0 is PackageManager.PERMISSION_GRANTED; any
        // other value leaves that permission denied.
        for (int i = 0; i < names.length; i++) {
            if (results[i] == 0) shadowOf(app).grantPermissions(names[i]);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** Runs the main looper's work for the given time (posted runnables, animations, delays). */
    protected static void idle(long millis) {
        // Advances the main looper's clock, so delayed posts that fall due within millis run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, letting background work (Picasso, AsyncTask) finish. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // At most 250 rounds of 20 ms looper time plus 20 ms real sleep, so about 5 s of each. The
        // sleep gives worker threads real time; the next idle runs what they posted back.
        for (int i = 0; i < 250; i++) {
            idle(20);
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    /** Taps the item of the bottom sheet that is showing. */
    protected static void chooseFromSheet(int itemId) {
        // The sheet must be the latest dialog. The first idle lets it show; the second runs what
        // the click posts.
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(itemId).performClick();
        idle(100);
    }

    /** A w x h PNG on external storage, as a gallery pick returns it. */
    protected static Uri picture(int w, int h) throws Exception {
        return picture(w, h, Color.rgb(40, 120, 200));
    }

    protected static Uri picture(int w, int h, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        // Size and colour in the name keep differing pictures apart. For example, 100×100 red
        // gives "picked100x100_ffff0000.png". The same size and colour overwrite the same file.
        File file = new File(Environment.getExternalStorageDirectory(), "picked" + w + "x" + h + "_" + Integer.toHexString(colour) + ".png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so pixel colours read back exactly; the quality value has no effect on
        // it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    /**
     * Answers the gallery pick the host started with the picture, runs the crop screen it opens
     * next and hands the crop's result back to the host.
     */
    protected static void pickAndCrop(Activity host, Uri picture) {
        // The pick must be the next activity the host started for a result.
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // The crop screen is only started once the pick result has arrived.
        Intent crop = shadowOf(host).getNextStartedActivityForResult().intent;
        // The crop runs in a real UCropActivity, and whatever it set as its result is read back.
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        // Result code and intent are forwarded unchanged, so a cancelled or failed crop reaches
        // the host as such.
        shadowOf(host).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /**
     * Hands each widget update the app broadcast to the provider it names, as the system does
     * (Robolectric itself also offers an explicit broadcast to every provider of the action).
     */
    protected static void deliverWidgetUpdates(String provider, int[] expectedIds) throws Exception {
        // Keeps the last match, so the latest update sent to that provider is delivered.
        Intent found = null;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Only explicit broadcasts count; one without a component is skipped.
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
                    && sent.getComponent() != null && sent.getComponent().getClassName().equals(provider)) {
                found = sent;
            }
        }
        assertNotNull("no update sent to " + provider, found);
        // The ids must match in the same order.
        assertArrayEquals(expectedIds, found.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        ((AppWidgetProvider) Class.forName(provider).newInstance()).onReceive(RuntimeEnvironment.getApplication(), found);
    }

    /**
     * Returns the first fragment of that type and fails the test if there is none.
     */
    protected static <T> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** BaseActivity after its first launch (the start-date question already answered). */
    protected ActivityController<BaseActivity> startBase() {
        // commit() writes synchronously, so the flag is set before onCreate reads it. Without it
        // the start-date screen opens.
        prefs().edit().putBoolean("pref_first_launch", false).commit();
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        // Lets the page's posted start-up work finish before the test drives it.
        idle(1000);
        return controller;
    }
}
