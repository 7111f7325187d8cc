/*
 * Robolectric tests cover the main page: the first-launch start date, the centre menu, nicknames,
 * centre texts, the profile photo, sharing and wallpapers. They also check AppCache's day-count
 * rules and that a closed main page is released. Most tests open a bottom sheet by clicking a
 * view, pick an item, build the activity from the intent that was started, and pass that
 * activity's returning intent to the main page through newIntent. This mirrors the round trip
 * between screens on a device. Results are read from views, preferences, AppCache fields and
 * decoded image sizes.
 */
package com.dorroria.lovedays;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorroria.lovedays.models.Anniversary;
import com.dorroria.lovedays.utils.AppCache;
import com.dorroria.lovedays.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import at.grabner.circleprogress.CircleProgressView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main page's features, and the day-count rules they rest on. */
public class MainPageTest extends AppTestBase {

    /**
     * Reads a TextView's text by id from any activity.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The ring's displayed value sits in CircleProgressView's private "value" field, so it is read
     * by reflection.
     */
    private static float ring(BaseActivity base) throws Exception {
        java.lang.reflect.Field value = CircleProgressView.class.getDeclaredField("value");
        value.setAccessible(true);
        return value.getFloat(base.findViewById(R.id.main_circle));
    }

    private static void pickDate(LocalDate date) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based and Joda months one-based, so March (3) is passed as 2.
        picker.updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /**
     * Searches the days list adapter for the anniversary with the given id and returns null when
     * it is absent.
     */
    private static Anniversary entry(BaseActivity base, String id) {
        ListView list = base.findViewById(R.id.days_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Anniversary a = (Anniversary) list.getAdapter().getItem(i);
            if (a.id.equals(id)) return a;
        }
        return null;
    }

    @Test
    public void firstLaunchAsksTheStartDateWithoutAdsAndCountsItAsDayOne() {
        // pref_first_launch is not cleared here, so the main page asks for the start date first.
        ActivityController<BaseActivity> base = Robolectric.buildActivity(BaseActivity.class).setup();
        Intent ask = shadowOf(base.get()).getNextStartedActivity();
        assertEquals(DateInputActivity.class.getName(), ask.getComponent().getClassName());

        DateInputActivity input = Robolectric.buildActivity(DateInputActivity.class, ask).setup().get();
        idle(500);
        // The date entry screen hides its ad view when opened for the first launch.
        assertEquals(View.GONE, input.findViewById(R.id.adview).getVisibility());
        input.findViewById(R.id.layout_input_date).performClick();
        LocalDate start = LocalDate.now().minusDays(9);
        pickDate(start);
        input.findViewById(R.id.layout_input_btn_save).performClick();

        // The save starts the main page again, and handing that intent to the existing controller
        // applies the new date. A start 9 days ago counts as 10.
        base.newIntent(shadowOf(input).getNextStartedActivity());
        assertEquals(start.toString(), prefs().getString("pref_date_met", null));
        assertEquals("10", text(base.get(), R.id.main_date));
    }

    @Test
    public void centreMenuDateMovesCountRingAndList() throws Exception {
        final BaseActivity base = startBase().get();
        base.findViewById(R.id.main_circle).performClick();
        chooseFromSheet(R.id.menu_main_date);
        // A start 149 days ago counts as 150. The 200-day anniversary is then 150 - 200 = -50
        // away, and the ring reads 50.
        pickDate(LocalDate.now().minusDays(149));
        idle(1500);

        assertEquals("150", text(base, R.id.main_date));
        assertEquals(50f, ring(base), 0.01f);
        // The list refreshes asynchronously, so it is polled until the entry carries the new
        // value.
        await(() -> entry(base, "anniv_days_200") != null && entry(base, "anniv_days_200").dday == -50);
    }

    @Test
    public void dayCountRules() {
        AppCache cache = AppCache.getInstance();
        // A fresh cache counts today as day 1.
        assertEquals(1, cache.getDays());
        cache.setStartedAt(LocalDate.now().minusDays(99).toDateTimeAtStartOfDay());
        assertEquals(100, cache.getDays());
        // With startWith0, the start day is day 0, so the same 99-day gap gives 99 instead of 100.
        cache.startWith0 = true;
        assertEquals(99, cache.getDays());
        cache.startWith0 = false;
        // A start date in the future gives 0 rather than a negative count, and refreshDays keeps
        // it at 0.
        cache.setStartedAt(LocalDate.now().plusDays(1).toDateTimeAtStartOfDay());
        assertEquals(0, cache.getDays());
        cache.refreshDays();
        assertEquals(0, cache.getDays());
    }

    /**
     * Opens a sheet item and builds the text entry screen from the intent the main page started.
     */
    private TextInputActivity openTextInput(BaseActivity base, int opener, int item) {
        base.findViewById(opener).performClick();
        chooseFromSheet(item);
        Intent intent = shadowOf(base).getNextStartedActivity();
        assertEquals(TextInputActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TextInputActivity.class, intent).setup().get();
    }

    /**
     * Types the text, saves, and delivers the returning intent to the main page.
     */
    private void save(ActivityController<BaseActivity> base, TextInputActivity input, String text) {
        ((EditText) input.findViewById(R.id.layout_input_text)).setText(text);
        input.findViewById(R.id.layout_input_btn_save).performClick();
        base.newIntent(shadowOf(input).getNextStartedActivity());
    }

    @Test
    public void nicknameIsSavedToItsSideAndEmptyFallsBackToTheDefault() {
        ActivityController<BaseActivity> base = startBase();
        TextInputActivity input = openTextInput(base.get(), R.id.main_profile_right, R.id.menu_main_nickname);
        // Nickname entry is opened with the text_filter extra set.
        assertTrue(input.getIntent().getBooleanExtra("text_filter", false));
        save(base, input, "Min");
        assertEquals("Min", text(base.get(), R.id.main_nickname_right));
        assertEquals("Min", prefs().getString("pref_profile_nickname_r", null));
        // Editing the right-hand nickname leaves the left one untouched.
        assertEquals("", AppCache.getInstance().nicknameL);

        // Saving an empty nickname stores and shows the default nickname string instead.
        save(base, openTextInput(base.get(), R.id.main_profile_right, R.id.menu_main_nickname), "");
        String fallback = app.getString(R.string.nickname);
        assertEquals(fallback, text(base.get(), R.id.main_nickname_right));
        assertEquals(fallback, prefs().getString("pref_profile_nickname_r", null));
    }

    @Test
    public void centreTextIsSavedAndCancelOrBackChangeNothing() {
        ActivityController<BaseActivity> base = startBase();
        TextInputActivity input = openTextInput(base.get(), R.id.main_circle, R.id.menu_main_text_above);
        // The entry field starts with the current centre text, here the default resource string.
        assertEquals(app.getString(R.string.main_text_above), ((EditText) input.findViewById(R.id.layout_input_text)).getText().toString());
        save(base, input, "Since the rainy day");
        assertEquals("Since the rainy day", text(base.get(), R.id.main_text_above));
        assertEquals("Since the rainy day", prefs().getString("pref_center_text_above", null));

        input = openTextInput(base.get(), R.id.main_circle, R.id.menu_main_text_below);
        ((EditText) input.findViewById(R.id.layout_input_text)).setText("ignored");
        // Cancel and back each still start the main page, and each must leave the text below at
        // its default.
        input.findViewById(R.id.layout_input_btn_cancel).performClick();
        base.newIntent(shadowOf(input).getNextStartedActivity());
        input = openTextInput(base.get(), R.id.main_circle, R.id.menu_main_text_below);
        input.onBackPressed();
        base.newIntent(shadowOf(input).getNextStartedActivity());
        assertEquals(app.getString(R.string.main_text_below), text(base.get(), R.id.main_text_below));
        assertEquals(app.getString(R.string.main_text_below), AppCache.getInstance().textBelow);
    }

    @Test
    public void reopenedMainPageLetsTheClosedActivityGo() throws Exception {
        // The first page is fully destroyed, and only a weak reference to it is kept before a
        // second page starts.
        ActivityController<BaseActivity> first = startBase();
        first.pause().stop().destroy();
        WeakReference<BaseActivity> closed = new WeakReference<BaseActivity>(first.get());
        first = null;
        startBase();
        // Work the closed page had posted runs out first.
        idle(3000);
        // Several collections with short pauses give the weakly held activity time to be cleared.
        // It is only cleared if nothing still references the destroyed page.
        for (int i = 0; i < 3; i++) {
            System.gc();
            Thread.sleep(100);
        }
        assertNull(closed.get());
    }

    @Test
    public void profilePhotoIsCroppedSquareAndRemoveRestoresTheDefault() throws Exception {
        final BaseActivity base = startBase().get();
        base.findViewById(R.id.main_profile_left).performClick();
        chooseFromSheet(R.id.menu_main_profile_change);
        // A 400x300 picture goes through the gallery pick and the crop, which must give a square.
        pickAndCrop(base, picture(400, 300));

        String path = AppCache.getInstance().profilePathL;
        assertEquals(path, prefs().getString("pref_profile_path_l", null));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        // The cropped file is 72 dp on each side, converted to pixels, and the same file path is
        // stored in preferences.
        assertEquals(Utils.dpToPx(72), size.outWidth);
        assertEquals(Utils.dpToPx(72), size.outHeight);
        final ImageView photo = base.findViewById(R.id.main_profile_img_left);
        // The photo view loads in the background, so the test waits until it holds a bitmap of the
        // cropped width.
        await(() -> photo.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == Utils.dpToPx(72));

        base.findViewById(R.id.main_profile_left).performClick();
        chooseFromSheet(R.id.menu_main_profile_remove);
        // Removing the photo clears the path and puts back the default portrait resource.
        assertNull(AppCache.getInstance().profilePathL);
        assertEquals(R.drawable.img_portrait_default, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareWritesTheCardToAFileAndOpensAChooserWithTheCount() throws Exception {
        AppCache.getInstance().setStartedAt(LocalDate.now().minusDays(41).toDateTimeAtStartOfDay());
        final BaseActivity base = startBase().get();
        base.findViewById(R.id.main_circle).performClick();
        chooseFromSheet(R.id.menu_main_share);
        final Intent[] chooser = new Intent[1];
        // The card is written to a file before the chooser starts, so the test waits for the
        // started intent.
        await(() -> (chooser[0] = shadowOf(base).getNextStartedActivity()) != null);

        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the send intent. Its text contains the count, 42 for a start 41 days
        // ago, and its stream points to the card file.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("42"));
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        View card = base.findViewById(R.id.main_layout);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), size);
        // The saved image has the main layout's size in pixels, and the share-only background is
        // hidden again afterwards.
        assertEquals(card.getWidth(), size.outWidth);
        assertEquals(card.getHeight(), size.outHeight);
        assertEquals(View.INVISIBLE, base.findViewById(R.id.main_bg_for_share).getVisibility());
    }

    /**
     * Opens the wallpaper screen from the centre menu and builds it from the started intent.
     */
    private WallpaperActivity openWallpapers(ActivityController<BaseActivity> base) {
        base.get().findViewById(R.id.main_circle).performClick();
        chooseFromSheet(R.id.menu_main_wallpaper);
        Intent intent = shadowOf(base.get()).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WallpaperActivity.class, intent).setup().get();
    }

    @Test
    public void presetWallpaperBecomesTheBackground() throws Exception {
        final ActivityController<BaseActivity> base = startBase();
        WallpaperActivity wallpapers = openWallpapers(base);
        GridView grid = wallpapers.findViewById(R.id.wallpaper_grid);
        // The grid offers 18 items, and item 3 maps to wallpaper_03.
        assertEquals(18, grid.getAdapter().getCount());
        shadowOf(grid).performItemClick(3);
        Intent back = shadowOf(wallpapers).getNextStartedActivity();
        // The returning intent carries refresh_wallpaper, and handing it to the main page applies
        // the background.
        assertTrue(back.getBooleanExtra("refresh_wallpaper", false));
        base.newIntent(back);

        assertEquals(R.drawable.wallpaper_03, AppCache.getInstance().bgPresetId);
        final ImageView bg = base.get().findViewById(R.id.background);
        await(() -> bg.getDrawable() != null);
        // A separate text entry screen also shows the chosen background, so the choice is not kept
        // on the main page alone.
        TextInputActivity other = Robolectric.buildActivity(TextInputActivity.class).setup().get();
        final ImageView otherBg = other.findViewById(R.id.background);
        await(() -> otherBg.getDrawable() != null && otherBg.getVisibility() == View.VISIBLE);
    }

    @Test
    public void backOnTheWallpaperScreenClosesIt() {
        WallpaperActivity wallpapers = openWallpapers(startBase());
        wallpapers.onBackPressed();
        // Back returns to the main page and closes the wallpaper screen.
        assertEquals(BaseActivity.class.getName(), shadowOf(wallpapers).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wallpapers.isFinishing());
    }

    @Test
    public void galleryWallpaperIsCroppedToNineBySixteen() throws Exception {
        ActivityController<BaseActivity> base = startBase();
        WallpaperActivity wallpapers = openWallpapers(base);
        // Item 0 starts a gallery pick instead of choosing a preset.
        shadowOf((GridView) wallpapers.findViewById(R.id.wallpaper_grid)).performItemClick(0);
        pickAndCrop(wallpapers, picture(1200, 1200));

        // A gallery wallpaper resets bgPresetId to 0 and sets bgPath.
        assertEquals(0, AppCache.getInstance().bgPresetId);
        String path = AppCache.getInstance().bgPath;
        assertNotNull(path);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        assertEquals(1080, size.outHeight);
        // The crop is 9:16 at 1080 pixels high, so the width is 1080 * 9 / 16 = 607.5, which
        // becomes 608.
        assertEquals(608, size.outWidth);
        assertTrue(shadowOf(wallpapers).getNextStartedActivity().getBooleanExtra("refresh_wallpaper", false));
        assertTrue(wallpapers.isFinishing());
    }
}
