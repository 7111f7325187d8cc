/*
 * Robolectric tests that drive the main activity through its back-button exit paths, the timed
 * review and ad-removal prompts, the ad-removal purchase, the lock-screen notice, the update check
 * and the banner fallbacks. Each test starts the main activity with startBase from AppTestBase. It
 * then reads the outcome from shadow dialogs, toasts, log lines, started intents and the shared
 * preferences. Prompt timing is set by writing last-asked timestamps into preferences before the
 * activity starts. restart() starts a new activity that sees only what the earlier run stored in
 * preferences.
 */
package com.dorroria.lovedays;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.dorroria.lovedays.utils.AppCache;
import com.google.android.gms.ads.AdView;

import java.util.Collections;
import java.util.Locale;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Exit, review and ad-removal prompts, the lock-screen notice, update check, banners. */
public class PromptsAndAdsTest extends AppTestBase {

    /**
     * One day in milliseconds, 86,400,000; it is a long so that review * DAY in askedDaysAgo is
     * computed in long arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Reads an alert dialog's body through the framework message view id, so tests can compare it
     * with string resources.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Back-dates both prompt timestamps by whole days from the current clock; askedDaysAgo(3, 0),
     * for example, stores now minus 259,200,000 ms as the last review and now as the last
     * ad-removal offer. commit() writes synchronously, so the activity started next reads these
     * values.
     */
    private void askedDaysAgo(long review, long adRemoval) {
        long now = System.currentTimeMillis();
        prefs().edit().putLong("pref_last_review", now - review * DAY)
                .putLong("pref_last_ad_removal", now - adRemoval * DAY).commit();
    }

    /** A new main page in a fresh process, keeping the stored preferences. */
    private BaseActivity restart() throws Exception {
        resetSingletons();
        // Resetting ShadowDialog makes getLatestDialog return null unless the new start shows a
        // dialog of its own.
        ShadowDialog.reset();
        return startBase().get();
    }

    @Test
    public void backWithAdsOpensTheExitDialogWithTheSquareAd() {
        BaseActivity base = startBase().get();
        base.onBackPressed();
        // Ads are on by default, so back shows ExitAdDialog with an AdView as its container's
        // first child; cancel closes the dialog and keeps the activity running.
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ExitAdDialog);
        assertTrue(((ExitAdDialog) exit).container.getChildAt(0) instanceof AdView);
        exit.findViewById(R.id.cancel).performClick();
        idle(100);
        assertFalse(exit.isShowing());
        assertFalse(base.isFinishing());

        // A second back reopens the dialog, and this time confirm finishes the activity.
        base.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        idle(100);
        assertTrue(base.isFinishing());
    }

    @Test
    public void backWithoutAdsClosesOnASecondBackWithinTwoSeconds() {
        // With pref_ad_on off before start, back shows a toast instead of the exit dialog.
        prefs().edit().putBoolean("pref_ad_on", false).commit();
        BaseActivity base = startBase().get();
        base.onBackPressed();
        assertEquals(app.getString(R.string.action_exit_again), ShadowToast.getTextOfLatestToast());
        assertFalse(base.isFinishing());
        // After 2.1 s the first press has expired, so this press only starts a new window; the
        // press 1 s later falls inside it and finishes the activity.
        idle(2100);
        base.onBackPressed();
        assertFalse(base.isFinishing());
        idle(1000);
        base.onBackPressed();
        assertTrue(base.isFinishing());
    }

    @Test
    public void reviewIsAskedAfterTwoDaysAndLaterRestartsTheWait() throws Exception {
        // One day since the last review is under the two-day wait, so no dialog appears; the three
        // days below are over it.
        askedDaysAgo(1, 0);
        startBase();
        assertNull(ShadowDialog.getLatestDialog());

        askedDaysAgo(3, 0);
        restart();
        AlertDialog review = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.please_review), message(review));
        // Declining stores the current time as the last review (checked to within 5 s), so the
        // next start is back inside the wait.
        review.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(System.currentTimeMillis() - prefs().getLong("pref_last_review", 0) < 5000);
        restart();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void acceptedReviewOpensTheStorePageOnce() throws Exception {
        askedDaysAgo(3, 0);
        BaseActivity base = startBase().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent store = shadowOf(base).getNextStartedActivity();
        assertEquals("market://details?id=com.dorroria.lovedays", store.getDataString());
        // Even with the review thirty days old, accepting once leaves later starts without the
        // prompt.
        askedDaysAgo(30, 0);
        restart();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void adRemovalIsOfferedAfterSevenDaysAndLaterRestartsTheWait() throws Exception {
        // Six days since the last offer is under the seven-day wait, and eight days is over it;
        // the review timestamp stays at zero days so the review prompt does not appear instead.
        askedDaysAgo(0, 6);
        startBase();
        assertNull(ShadowDialog.getLatestDialog());

        askedDaysAgo(0, 8);
        restart();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.please_buy), message(offer));
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        restart();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unpaidAdRemovalKeepsAds() throws Exception {
        askedDaysAgo(0, 8);
        BaseActivity base = startBase().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent offer = shadowOf(base).getNextStartedActivity();
        assertEquals(ADBlockActivity.class.getName(), offer.getComponent().getClassName());

        final ADBlockActivity shop = Robolectric.buildActivity(ADBlockActivity.class, offer).setup().get();
        await(shop::isFinishing);
        assertEquals(app.getString(R.string.adblock_unavailable), ShadowToast.getTextOfLatestToast());
        assertTrue(AppCache.getInstance().isAdOn);
        assertTrue(prefs().getBoolean("pref_ad_on", true));
    }

    @Test
    public void boughtAdRemovalTurnsAdsOffAndHidesTheBanner() throws Exception {
        ActivityController<BaseActivity> base = startBase();
        ADBlockActivity shop = Robolectric.buildActivity(ADBlockActivity.class).setup().get();
        // Feeds an OK result with an ad_removal purchase straight to the purchase listener,
        // without going through a billing connection.
        shop.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"productId\":\"ad_removal\",\"purchaseState\":0,"
                        + "\"purchaseToken\":\"token\",\"acknowledged\":true}", "signature")));

        assertFalse(AppCache.getInstance().isAdOn);
        assertFalse(prefs().getBoolean("pref_ad_on", true));
        // The shop hands control back with refresh_ad set; delivering that intent to the running
        // main activity hides its banner, and back then no longer opens the exit ad dialog.
        Intent back = shadowOf(shop).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("refresh_ad", false));
        base.newIntent(back);
        assertEquals(View.GONE, base.get().findViewById(R.id.adView).getVisibility());
        base.get().onBackPressed();
        assertFalse(ShadowDialog.getLatestDialog() instanceof ExitAdDialog);
    }

    @Test
    public void lockScreenNoticeLeadsToTheSettingsTab() {
        prefs().edit().putString("pref_profile_path_l", "/nowhere/profile.jpg").commit();
        BaseActivity base = startBase().get();
        ViewPager pager = base.findViewById(R.id.pager);
        // Moving to page 0 and back to page 1 runs the pager's page-change path, and the 500 ms
        // idle lets the notice appear.
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        idle(500);
        View notice = base.findViewById(R.id.notice);
        assertEquals(View.VISIBLE, notice.getVisibility());
        // Tapping the notice switches to the settings page, hides the notice and stores today's
        // day of year under pref_show_lockscreen_ask_day.
        notice.performClick();
        assertEquals(BaseActivity.FRAGMENT_SETTINGS, pager.getCurrentItem());
        assertEquals(View.GONE, notice.getVisibility());
        assertEquals(DateTime.now().getDayOfYear(), prefs().getInt("pref_show_lockscreen_ask_day", -1));
    }

    @Test
    public void updateIsAskedOncePerMonthAndNoUpdateMeansNoPrompt() throws Exception {
        BaseActivity base = startBase().get();
        // A first start logs exactly one AppUpdate entry and starts no activity, because no update
        // is offered here.
        assertEquals(1, ShadowLog.getLogsForTag("AppUpdate").size());
        assertNull(shadowOf(base).getNextStartedActivity());

        ShadowLog.reset();
        // With today's day of year stored as the last check day, the next start logs no check.
        prefs().edit().putInt("pref_update_adk_day", DateTime.now().getDayOfYear()).commit();
        restart();
        assertTrue(ShadowLog.getLogsForTag("AppUpdate").isEmpty());
    }

    @Test
    public void bannerSlotsHideWhenNoAdLoads() {
        BaseActivity base = startBase().get();
        // No ad loads under test, so the banner frame is gone right after start.
        assertEquals(View.GONE, base.findViewById(R.id.fl_adview).getVisibility());
    }

    @Test
    public void koreanBannerFallsBackFromAdFitToAdMobThenHides() throws Exception {
        Locale locale = Locale.getDefault();
        // Switches the default locale to Korean, and the finally block restores it so later tests
        // keep their locale.
        Locale.setDefault(Locale.KOREAN);
        try {
            BaseActivity base = startBase().get();
            // In Korean the first banner failure is logged under ADFIT, then one under ADMOB, and
            // only after both does the frame hide.
            assertTrue(ShadowLog.getLogsForTag("ADFIT").get(0).msg.startsWith("onAdFailed"));
            assertTrue(ShadowLog.getLogsForTag("ADMOB").get(0).msg.startsWith("onAdFailedToLoad"));
            assertEquals(View.GONE, base.findViewById(R.id.fl_adview).getVisibility());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
