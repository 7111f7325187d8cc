/*
 * Checks the launcher's permission screen under Robolectric: what it shows first, how it asks for
 * the four permissions, and where it goes when they are granted, refused, already held, or when an
 * old app folder is found. Each test builds SplashActivity afresh, and grantOnPermissionScreen is
 * the shared path that clicks confirm and answers every request as granted. The tests then read
 * the intent the splash started and build BaseActivity from it, so what the launcher passes on is
 * what the next screen receives.
 */
package com.dorroria.lovedays;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's permission screen, then BaseActivity with its three tabs. */
public class StartTest extends AppTestBase {

    /**
     * Drives the permission screen as a user would and returns the splash so callers can read the
     * intent it starts next.
     */
    private SplashActivity grantOnPermissionScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // On a first start the permission layout is visible and the splash layout is gone; if both
        // checks fail, the launcher skipped the screen.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.permission).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.splash).getVisibility());
        splash.findViewById(R.id.confirm).performClick();
        // One confirm click must request all four permissions in a single call, not one at a time.
        assertEquals(4, shadowOf(splash).getLastRequestedPermission().requestedPermissions.length);
        // An int array starts as all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so this
        // answers every request as granted.
        answerPermissions(splash, new int[4]);
        return splash;
    }

    @Test
    public void permissionScreenLeadsToBaseActivityWithThreeTabs() {
        SplashActivity splash = grantOnPermissionScreen();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself after starting BaseActivity, so Back does not return to it.
        assertTrue(splash.isFinishing());

        BaseActivity base = Robolectric.buildActivity(BaseActivity.class, next).setup().get();
        assertEquals(3, ((TabLayout) base.findViewById(R.id.tabs)).getTabCount());
        // The pager must open on the main page, not on tab 0 by default unless FRAGMENT_MAIN is 0.
        assertEquals(BaseActivity.FRAGMENT_MAIN, ((androidx.viewpager.widget.ViewPager) base.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void grantedPermissionsSkipTheScreen() {
        // With the permissions already held before the activity is built, the launcher goes
        // straight to BaseActivity without any click.
        grantPermissions();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(BaseActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedPermissionAsksAgain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.confirm).performClick();
        // The second entry, -1, is PERMISSION_DENIED, so one of the four is refused and the rest
        // granted.
        answerPermissions(splash, new int[]{0, -1, 0, 0});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets work posted by the dialog's click run before the started intents are read.
        idle(100);
        Intent asked = shadowOf(splash).getNextStartedActivity();
        // The positive button asks for the permissions again through the system request action
        // instead of moving on.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        // Nothing else follows the new request, so BaseActivity is never started while a
        // permission is missing.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void oldAppFolderOffersResetWhichClearsPrefsAndPictures() throws Exception {
        // An existing lovedays folder with a picture and a saved nickname is what makes the
        // launcher offer a reset.
        File dir = new File(Environment.getExternalStorageDirectory(), "lovedays");
        assertTrue(dir.mkdirs());
        File picture = new File(dir, "profile1.jpg");
        assertTrue(picture.createNewFile());
        prefs().edit().putString("pref_profile_nickname_l", "Kim").commit();

        SplashActivity splash = grantOnPermissionScreen();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.reset_ask), ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button takes the reset branch; the asserts below show it deletes the
        // picture and the saved nickname.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);

        assertFalse(picture.exists());
        assertFalse(prefs().contains("pref_profile_nickname_l"));
        // The flag is set so the question is not asked again on later starts.
        assertTrue(prefs().getBoolean("pref_restore_asked", false));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), next.getComponent().getClassName());
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class, next).setup().get();
        // With the nickname cleared, the main page falls back to the default nickname string.
        assertEquals(app.getString(R.string.nickname), ((android.widget.TextView) base.findViewById(R.id.main_nickname_left)).getText().toString());
    }
}
