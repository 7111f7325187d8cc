/*
 * Checks the three home-screen widget providers and two of their configure screens through
 * Robolectric's ShadowAppWidgetManager. Each test first sets app state through AppCache or shared
 * preferences, creates widgets and reads back the views the provider built, often calling onUpdate
 * or onReceive again after changing a preference to see the redraw. Colours, text sizes and saved
 * settings live in the default shared preferences under fixed keys, so the configure tests check
 * both the stored value and how the widgets look afterwards.
 */
package com.dorroria.lovedays;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorroria.lovedays.appwidget.AppWidget1x1DefaultConfigure;
import com.dorroria.lovedays.appwidget.AppWidget4x1DefaultConfigure;
import com.dorroria.lovedays.appwidget.CardAppWidget4x2;
import com.dorroria.lovedays.appwidget.DefaultAppWidget1x1;
import com.dorroria.lovedays.appwidget.DefaultAppWidget4x1;
import com.dorroria.lovedays.utils.AppCache;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The three home widgets and their configure screens. */
public class WidgetsTest extends AppTestBase {

    /**
     * Fresh shadow on each call; the manager is per context, so widgets created by one test call
     * stay visible to the next call in the same test.
     */
    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * Reads a TextView by id from a widget's inflated view as a plain string.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void oneByOneShowsTheCountAndTextsAndKeepsLayoutColoursWhenUnset() {
        // A start 99 days ago is shown as 100, so the count includes the starting day itself.
        AppCache.getInstance().setStartedAt(LocalDate.now().minusDays(99).toDateTimeAtStartOfDay());
        AppCache.getInstance().setTextCenter("Us", true);
        // Creating the widget runs the provider's update, so its view is ready to read at once.
        int id = widgets().createWidget(DefaultAppWidget1x1.class, R.layout.appwidget_default_1x1);
        View view = widgets().getViewFor(id);
        assertEquals("100", text(view, R.id.appwidget_text_center));
        assertEquals("Us", text(view, R.id.appwidget_text_above));
        // With no colour preference saved, the digit keeps the theme colour and the text above
        // keeps white from the layout.
        assertEquals(app.getResources().getColor(R.color.theme), ((TextView) view.findViewById(R.id.appwidget_text_center)).getCurrentTextColor());
        assertEquals(0xFFFFFFFF, ((TextView) view.findViewById(R.id.appwidget_text_above)).getCurrentTextColor());

        prefs().edit().putInt("PREF_APPWIDGET_1X1_DEFAULT_COLOR_DIGIT", 0xFF2196F3).commit();
        // Saving only the digit colour and updating again recolours the digit, while the text
        // above stays white.
        widgets().getAppWidgetProviderFor(id).onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        view = widgets().getViewFor(id);
        assertEquals(0xFF2196F3, ((TextView) view.findViewById(R.id.appwidget_text_center)).getCurrentTextColor());
        assertEquals(0xFFFFFFFF, ((TextView) view.findViewById(R.id.appwidget_text_above)).getCurrentTextColor());

        // The settings button opens the 1x1 configure screen, while a tap anywhere else on the
        // widget opens the launcher.
        view.findViewById(R.id.btn_setting).performClick();
        assertEquals(AppWidget1x1DefaultConfigure.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        view.findViewById(R.id.appwidget_layout).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oneByOneTextSizeFollowsTheWidthBucket() {
        int id = widgets().createWidget(DefaultAppWidget1x1.class, R.layout.appwidget_default_1x1);
        // Each row is {minimum width in dp, normal text size, big text size}; for example, a 110
        // dp width gives sizes 14 and 36.
        int[][] buckets = {{40, 10, 28}, {110, 14, 36}, {180, 18, 44}, {250, 22, 52}};
        for (int[] bucket : buckets) {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, bucket[0]);
            // Sends the options-changed broadcast straight to a new provider instance, as the
            // system would after a resize.
            new DefaultAppWidget1x1().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
            // The chosen sizes are saved to preferences under the shared keys textSizeNormal and
            // textSizeBig, so later updates reuse them.
            assertEquals(bucket[1], prefs().getInt("textSizeNormal", 0));
            assertEquals(bucket[2], prefs().getInt("textSizeBig", 0));
            View view = widgets().getViewFor(id);
            float scaled = app.getResources().getDisplayMetrics().scaledDensity;
            // getTextSize returns pixels, so the sp value is multiplied by scaledDensity; at a
            // scaledDensity of 2, 14 sp is 28 px.
            assertEquals(bucket[1] * scaled, ((TextView) view.findViewById(R.id.appwidget_text_above)).getTextSize(), 0.01f);
            assertEquals(bucket[2] * scaled, ((TextView) view.findViewById(R.id.appwidget_text_center)).getTextSize(), 0.01f);
        }
    }

    @Test
    public void fourByOneShowsNicknamesRoundPhotoAndSplitsTheBackgroundColour() throws Exception {
        AppCache.getInstance().setNickname("Kim", true);
        AppCache.getInstance().setProfilePath(picture(120, 160).getPath(), true);
        final int id = widgets().createWidget(DefaultAppWidget4x1.class, R.layout.appwidget_default_4x1);
        View view = widgets().getViewFor(id);
        assertEquals("Kim", text(view, R.id.appwidget_nickanme_l));
        ImageView background = view.findViewById(R.id.appwidget_layout);
        // The background is tinted through a PorterDuff colour filter, and the theme colour is the
        // default when nothing is saved.
        assertEquals(app.getResources().getColor(R.color.theme), ((PorterDuffColorFilter) background.getColorFilter()).getColor());
        // The round photo is checked by polling because it appears after the first view. The check
        // passes once the drawable is a square bitmap whose top-left pixel has alpha 0 (the top
        // byte, taken with >>> 24), which means the corners were cut to a circle.
        await(() -> {
            ImageView photo = widgets().getViewFor(id).findViewById(R.id.appwidget_profile_l);
            if (!(photo.getDrawable() instanceof BitmapDrawable)) return false;
            Bitmap round = ((BitmapDrawable) photo.getDrawable()).getBitmap();
            return round.getWidth() == round.getHeight() && round.getPixel(0, 0) >>> 24 == 0;
        });

        // The background colour carries alpha 0x80, which the provider must split into a colour
        // and a transparency.
        prefs().edit().putInt("PREF_APPWIDGET_4X1_DEFAULT_COLOR_BG", 0x80FF0000)
                .putInt("PREF_APPWIDGET_4X1_DEFAULT_COLOR_HEART", 0xFF00FF00).commit();
        new DefaultAppWidget4x1().onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        view = widgets().getViewFor(id);
        background = view.findViewById(R.id.appwidget_layout);
        // The tint gets the colour forced fully opaque (0x80FF0000 becomes 0xFFFF0000), and the
        // 0x80 alpha goes to the image alpha instead.
        assertEquals(0xFFFF0000, ((PorterDuffColorFilter) background.getColorFilter()).getColor());
        assertEquals(0x80, background.getImageAlpha());
        assertEquals(0xFF00FF00, ((PorterDuffColorFilter) ((ImageView) view.findViewById(R.id.appwidget_heart_layout)).getColorFilter()).getColor());
    }

    @Test
    public void cardShowsThePresetWallpaperAndTexts() {
        // A preset wallpaper is chosen by drawable resource rather than by file path.
        AppCache.getInstance().setBackgroundRes(R.drawable.wallpaper_07);
        AppCache.getInstance().setTextCenter("Since spring", false);
        int id = widgets().createWidget(CardAppWidget4x2.class, R.layout.appwidget_card_4x2);
        View view = widgets().getViewFor(id);
        assertEquals("Since spring", text(view, R.id.appwidget_text_below));
        // No start date is set in this test, and the count expected is 1.
        assertEquals("1", text(view, R.id.appwidget_count));
        // getCreatedFromResId proves the background drawable was loaded from that exact preset
        // resource.
        assertEquals(R.drawable.wallpaper_07,
                shadowOf(((ImageView) view.findViewById(R.id.appwidget_background)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void configureSaveStoresColoursAndRedrawsEveryWidgetOfThatKind() throws Exception {
        // Two widgets of one kind are created, but only the second is configured, to show the save
        // reaches both.
        int[] ids = widgets().createWidgets(DefaultAppWidget1x1.class, R.layout.appwidget_default_1x1, 2);
        AppWidget1x1DefaultConfigure configure = Robolectric.buildActivity(AppWidget1x1DefaultConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[1])).setup().get();
        configure.findViewById(R.id.appwidget_color_digit).performClick();
        // Swatches in the colour dialog carry their colour int as the tag, so the green swatch is
        // found by value.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(0xFF4CAF50).performClick();
        idle(100);
        // The preview on the configure screen takes the picked colour before anything is saved.
        assertEquals(0xFF4CAF50, ((TextView) configure.findViewById(R.id.appwidget_count)).getCurrentTextColor());
        configure.findViewById(R.id.appwidget_btn_save).performClick();

        assertEquals(0xFF4CAF50, prefs().getInt("PREF_APPWIDGET_1X1_DEFAULT_COLOR_DIGIT", 0));
        // A successful save returns RESULT_OK with the configured widget id, as the widget host
        // requires.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(ids[1], shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // After the update broadcast, every widget of this provider shows the new digit colour,
        // not just the configured one.
        deliverWidgetUpdates(DefaultAppWidget1x1.class.getName(), ids);
        for (int id : ids) {
            assertEquals(0xFF4CAF50, ((TextView) widgets().getViewFor(id).findViewById(R.id.appwidget_text_center)).getCurrentTextColor());
        }
        assertTrue(configure.isFinishing());
    }

    @Test
    public void configureCancelStoresNothing() {
        // Built with no widget id extra, since cancelling must work without one.
        AppWidget4x1DefaultConfigure configure = Robolectric.buildActivity(AppWidget4x1DefaultConfigure.class).setup().get();
        configure.findViewById(R.id.appwidget_color_bg).performClick();
        // A colour is picked first, so the test shows that cancelling discards a choice that was
        // actually made.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(0xFF000000).performClick();
        idle(100);
        configure.findViewById(R.id.appwidget_btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
        assertTrue(configure.isFinishing());
        // Cancel leaves the key absent instead of writing a default.
        assertFalse(prefs().contains("PREF_APPWIDGET_4X1_DEFAULT_COLOR_BG"));
    }
}
