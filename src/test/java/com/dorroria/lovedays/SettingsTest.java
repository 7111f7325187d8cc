/*
 * Robolectric tests for the settings tab: each test opens the main activity, finds its
 * SettingsFragment, clicks preferences by key, and checks AppCache, stored preferences, views and
 * started intents. openSettings clears recorded services after start, so assertServiceRestarted
 * sees only a service started by the setting under test. The lock-screen tests cover both outcomes
 * of the overlay-permission check and the path below O, which is faked by rewriting
 * Build.VERSION.SDK_INT and restoring it in finally.
 */
package com.dorroria.lovedays;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;

import com.dorroria.lovedays.fragments.SettingsFragment;
import com.dorroria.lovedays.utils.AppCache;
import com.dorroria.lovedays.utils.Utils;
import com.melnykov.fab.FloatingActionButton;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings tab, and the branches of its lock-screen and ticker switches. */
public class SettingsTest extends AppTestBase {

    /**
     * Set by openSettings, or directly by tests that need the controller, and read by the helpers
     * below.
     */
    private BaseActivity base;
    private SettingsFragment settings;

    private void openSettings() {
        base = startBase().get();
        settings = fragment(base, SettingsFragment.class);
        shadowOf(app).clearStartedServices();
    }

    /**
     * findPreference returns null for a key the fragment does not currently hold, and tests use
     * that to check that dependent options are hidden.
     */
    private Preference pref(String key) {
        return settings.findPreference(key);
    }

    /**
     * Clicks the preference, then idles 100 ms so work posted by its listeners runs before the
     * assertions.
     */
    private void tap(String key) {
        pref(key).performClick();
        idle(100);
    }

    /**
     * Expects the next recorded started service to be LockScreenService, which shows that the
     * setting restarted it.
     */
    private void assertServiceRestarted() {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LockScreenService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void themeColourRecoloursHeartAndAddButton() {
        openSettings();
        tap("pref_color_theme");
        Dialog picker = ShadowDialog.getLatestDialog();
        // In the picker the colour value is also each swatch's view tag; picking it updates the
        // cache, the stored preference, the heart background and the add button, and restarts the
        // service.
        picker.getWindow().getDecorView().findViewWithTag(0xFF2196F3).performClick();
        idle(100);

        assertEquals(0xFF2196F3, AppCache.getInstance().colorTheme);
        assertEquals(0xFF2196F3, prefs().getInt("pref_color_theme", 0));
        assertEquals(0xFF2196F3, ((ColorDrawable) base.findViewById(R.id.main_heart).getBackground()).getColor());
        assertEquals(0xFF2196F3, ((FloatingActionButton) base.findViewById(R.id.days_fab)).getColorNormal());
        assertServiceRestarted();
    }

    @Test
    public void anniversaryOptionsReloadTheList() throws Exception {
        openSettings();
        // Turning the 100-day option off reloads the list to 100 rows; the refresh timestamp is
        // zeroed so that the yearly change can reload it again, this time to none.
        tap("pref_anniv_show_100");
        assertFalse(AppCache.getInstance().show100days);
        final android.widget.ListView list = base.findViewById(R.id.days_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 100);
        setStatic(BaseActivity.class, "DAYS_REFRESH_REQUEST_TIMESTAMP", 0L);
        tap("pref_anniv_show_yearly");
        await(() -> list.getAdapter().getCount() == 0);
        assertFalse(prefs().getBoolean("pref_anniv_show_yearly", true));
    }

    @Test
    public void startWithZeroShiftsTheCount() {
        // Nine days have passed, so the count would normally read 10; with start-with-zero it
        // reads 9.
        AppCache.getInstance().setStartedAt(LocalDate.now().minusDays(9).toDateTimeAtStartOfDay());
        openSettings();
        tap("pref_start_with0");
        assertEquals("9", ((TextView) base.findViewById(R.id.main_date)).getText().toString());
        assertServiceRestarted();
    }

    @Test
    public void phoneNumberIsStored() {
        openSettings();
        tap("pref_phone");
        // The edit-text preference opens its dialog as a fragment under the library's dialog tag;
        // the confirmed text goes to both the cache and the preferences.
        DialogFragment dialog = (DialogFragment) settings.getFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ((EditText) dialog.getDialog().findViewById(android.R.id.edit)).setText("010-2345-6789");
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("010-2345-6789", AppCache.getInstance().phoneNum);
        assertEquals("010-2345-6789", prefs().getString("pref_phone", null));
    }

    @Test
    public void feedbackOpensTheFormAndVersionIsShown() {
        openSettings();
        assertEquals("1.0.2", pref("pref_version").getSummary().toString());
        tap("pref_feedback");
        Intent web = shadowOf(base).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        String url = web.getStringExtra("url");
        // The feedback URL carries the device name, prefixed with [android] and URI-encoded, as
        // one query value.
        assertTrue(url.startsWith("https://docs.google.com/forms/d/1JykS29O0LjX3ci98i2FQMBX6fE_7ZHdn1k9tpwhNghk/viewform?hl=en"));
        assertTrue(url.contains("=" + android.net.Uri.encode("[android] " + Utils.getDeviceName()) + "&"));

        // A link on the form to an app that isn't installed leaves the page open.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        WebView view = page.findViewById(R.id.webview);
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "nothing://here"));
        assertFalse(page.isFinishing());
    }

    @Test
    public void tickerSwitchShowsAndHidesItsOptions() {
        openSettings();
        assertNull(pref("pref_ticker_nickname"));
        // Turning the ticker on restarts the service and adds its nickname and background options;
        // turning it off removes them.
        tap("pref_ticker_onoff");
        assertTrue(AppCache.getInstance().isTickerOn);
        assertServiceRestarted();
        assertNotNull(pref("pref_ticker_nickname"));
        assertNotNull(pref("pref_ticker_background"));
        tap("pref_ticker_onoff");
        assertNull(pref("pref_ticker_nickname"));
        assertNull(pref("pref_ticker_background"));
    }

    @Test
    public void lockScreenFromOWithoutOverlayPermissionAsksForIt() {
        openSettings();
        assertNull(pref("pref_lockscreen_sticky_onoff"));
        // Without overlay permission the switch still sets the flag and restarts the service, then
        // shows a toast and, after about 1.5 s, opens the overlay-permission screen for a result.
        tap("pref_lockscreen_onoff");
        assertTrue(AppCache.getInstance().isLockerOn);
        assertServiceRestarted();
        assertEquals(app.getString(R.string.prem_overlay), ShadowToast.getTextOfLatestToast());
        idle(1600);
        Intent ask = shadowOf(base).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());

        // Returning with result code 0 (cancelled) and no permission unchecks the switch, shows
        // the explanation, clears the flag and restarts the service again.
        shadowOf(base).receiveResult(ask, 0, null);
        assertFalse(((androidx.preference.CheckBoxPreference) pref("pref_lockscreen_onoff")).isChecked());
        assertEquals(app.getString(R.string.prem_overlay_desc), ShadowToast.getTextOfLatestToast());
        assertFalse(AppCache.getInstance().isLockerOn);
        assertServiceRestarted();
    }

    @Test
    public void leavingRightAfterTurningTheLockScreenOnIsSafe() {
        ActivityController<BaseActivity> controller = startBase();
        base = controller.get();
        settings = fragment(base, SettingsFragment.class);
        tap("pref_lockscreen_onoff");
        // The activity is destroyed before the delayed permission step; the test passes if that
        // step then runs without throwing.
        controller.pause().stop().destroy();
        idle(1600);
    }

    @Test
    public void lockScreenFromOWithOverlayPermissionOpensThePreview() {
        // With overlay drawing allowed, the switch opens LockScreenActivity directly as a preview
        // flagged from_settings.
        ShadowSettings.setCanDrawOverlays(true);
        openSettings();
        tap("pref_lockscreen_onoff");
        Intent preview = shadowOf(base).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getBooleanExtra("from_settings", false));
    }

    @Test
    public void belowOTheStickyOptionFollowsTheLockScreenSwitch() {
        int sdk = Build.VERSION.SDK_INT;
        // Below O, with SDK_INT set to N_MR1, the sticky option exists only while the lock-screen
        // switch is on.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            openSettings();
            assertNull(pref("pref_lockscreen_sticky_onoff"));
            tap("pref_lockscreen_onoff");
            assertNotNull(pref("pref_lockscreen_sticky_onoff"));
            Intent preview = shadowOf(base).getNextStartedActivity();
            assertEquals(LockScreenActivity.class.getName(), preview.getComponent().getClassName());
            tap("pref_lockscreen_sticky_onoff");
            assertTrue(AppCache.getInstance().isLockerStickyOn);
            tap("pref_lockscreen_onoff");
            assertNull(pref("pref_lockscreen_sticky_onoff"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
