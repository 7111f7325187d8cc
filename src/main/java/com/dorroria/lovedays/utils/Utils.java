package com.dorroria.lovedays.utils;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import com.dorroria.lovedays.BaseApplication;
import com.dorroria.lovedays.appwidget.CardAppWidget4x2;
import com.dorroria.lovedays.appwidget.DefaultAppWidget1x1;
import com.dorroria.lovedays.appwidget.DefaultAppWidget4x1;
import com.dorroria.lovedays.models.Anniversary;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.FileOutputStream;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Static helpers shared by the screens, widgets and receivers.
 */
public class Utils {

    /**
     * Makes the app folder on external storage when it is missing.
     *
     * @return true when the folder was already there
     */
    public static boolean checkAppDir() {
        // This is the same folder that saveView writes into.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/lovedays");
        if (dir.isDirectory()) {
            return true;
        }
        dir.mkdirs();
        return false;
    }

    public static int dpToPx(int dp) {
        // Uses the system display metrics, so no context is needed. For example, 16dp at density
        // 2.75 gives 44px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Whole days from today's midnight to the anniversary: 0 today, negative ahead (shown as
     * D-N), positive once passed.
     */
    public static int getDaysBetween(Anniversary anniv) {
        // Both dates are cut to midnight in the default zone so the time of day cannot shift the
        // count. A date three days back gives 3, and one a week ahead gives -7.
        DateTime today = new DateTime().withTime(0, 0, 0, 0);
        return Days.daysBetween(anniv.date.withTime(0, 0, 0, 0), today).getDays();
    }

    public static DateTimeFormatter getSemiLongDateTimeFormatter() {
        return DateTimeFormat.mediumDate();
    }

    /**
     * Month and day followed by "@" and "#", which the callers replace with the month and day
     * words.
     */
    public static DateTimeFormatter getShortDateTimeFormatter() {
        // For example, 3 May formats as "5@ 3#".
        return DateTimeFormat.forPattern("M'@' d'#'");
    }

    public static boolean hasSoftNavigationBar(Context context) {
        // getIdentifier returns 0 when the system lacks this resource. The fallback then treats a
        // device with neither a menu key nor a back key as having a soft bar.
        int id = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return context.getResources().getBoolean(id);
        }
        return !ViewConfiguration.get(context).hasPermanentMenuKey()
                && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    public static int getNavigationBarHeight(Context context) {
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // Gives 0 when the system defines no such dimension.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) return;
        View focus = activity.getCurrentFocus();
        // With no focused view, the decor view's window token still lets the keyboard be hidden.
        if (focus == null) focus = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /**
     * Drawing over other apps needs a grant from M on; below M it comes with the manifest.
     */
    public static boolean isSystemAlertGranted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static void logEventGA(String category, String action, String label) {
        BaseApplication.getTracker(BaseApplication.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder()
                .setCategory(category).setAction(action).setLabel(label).build());
    }

    /**
     * Draws the view into a bitmap and writes it as a JPEG into the app folder.
     *
     * @return the file, or null when the view has no size or the file can't be written
     */
    public static File saveView(View view, String name) {
        // A view that has not been laid out has zero size, and createBitmap throws for zero
        // dimensions.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        checkAppDir();
        // A file with the same name is overwritten.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/lovedays", name + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The bitmap is recycled on every path, so only the written file keeps the image.
            bitmap.recycle();
        }
    }

    /**
     * Asks every placed widget of the three kinds to redraw, as the configure screens do.
     */
    public static void updateAppWidgets(Context context) {
        // Each broadcast names one provider class explicitly and carries only that provider's
        // placed ids. When none are placed, the id array is empty.
        Class<?>[] providers = {DefaultAppWidget1x1.class, DefaultAppWidget4x1.class, CardAppWidget4x2.class};
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class<?> provider : providers) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.setClass(context, provider);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    manager.getAppWidgetIds(new ComponentName(context, provider)));
            context.sendBroadcast(intent);
        }
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with its name, ignoring case.
        // For example, maker "Acme" with model "acme 10" gives just "acme 10".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }
}
