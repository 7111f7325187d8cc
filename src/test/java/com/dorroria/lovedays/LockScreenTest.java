/*
 * Robolectric tests cover the lock-screen service, the two lock-screen activities and the phone
 * number screen. Each test first writes preferences or AppCache fields, then builds the service or
 * activity, because those values decide what it shows. Service behaviour is checked through its
 * foreground notification and through the activities it starts when the screen-off broadcast
 * arrives. Lock-screen gestures are real touch sequences sent to the glow pad by drag(). The
 * results are read back from started intents, finishing state, window-manager views or drawn
 * pixels.
 */
package com.dorroria.lovedays;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorroria.lovedays.utils.AppCache;
import com.dorroria.lovedays.utils.CustomViewPager;

import java.util.Arrays;

import net.frakbot.glowpadbackport.GlowPadView;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lock-screen service, both lock screens and the phone number screen. */
public class LockScreenTest extends AppTestBase {

    /**
     * The service is created and then given one start command, with flags 0 and start id 1, so it
     * runs onStartCommand against the preferences each test committed just before.
     */
    private ServiceController<LockScreenService> startService() {
        return Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
    }

    /**
     * Inflates the notification's RemoteViews into a throwaway FrameLayout parent, so the views
     * the notification would display can be looked up by id.
     */
    private View ticker(Notification notification) {
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void tickerShowsCountNicknamesAndRoundPhotos() throws Exception {
        // Both ticker switches are on, so the service posts the ticker notification with the
        // nicknames visible rather than the plain locker notice.
        prefs().edit().putBoolean("pref_ticker_onoff", true).putBoolean("pref_ticker_nickname", true).commit();
        AppCache cache = AppCache.getInstance();
        // The start day counts as day one, so a start 41 days ago shows 42; dayCountRules checks
        // the same rule.
        cache.setStartedAt(LocalDate.now().minusDays(41).toDateTimeAtStartOfDay());
        cache.setNickname("Kim", true);
        cache.setNickname("Lee", false);
        // The true flag marks the left side, as with setNickname("Kim", true), which lands in the
        // left nickname view; the photo is a 200x200 solid PNG.
        cache.setProfilePath(picture(200, 200).getPath(), true);
        LockScreenService service = startService().get();

        // Notification id 2 belongs to the ticker; the plain locker notice uses id 3 instead.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        View view = ticker(shadowOf(service).getLastForegroundNotification());
        assertEquals("42", ((TextView) view.findViewById(R.id.sticky_count)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.sticky_nickanme_l).getVisibility());
        assertEquals("Kim", ((TextView) view.findViewById(R.id.sticky_nickanme_l)).getText().toString());
        assertEquals("Lee", ((TextView) view.findViewById(R.id.sticky_nickanme_r)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.sticky_nickanme_r).getVisibility());

        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The photo loads in the background and the notification is posted again through the
        // NotificationManager once it arrives, so the manager's copy with id 2 is polled. ">>> 24"
        // keeps only the alpha byte: a transparent corner (alpha 0) and an opaque centre (alpha
        // 255) show the photo was cut to a circle.
        await(() -> {
            Notification posted = shadowOf(manager).getNotification(2);
            if (posted == null) return false;
            ImageView photo = ticker(posted).findViewById(R.id.sticky_profile_l);
            if (!(photo.getDrawable() instanceof BitmapDrawable)) return false;
            Bitmap round = ((BitmapDrawable) photo.getDrawable()).getBitmap();
            return round.getPixel(0, 0) >>> 24 == 0 && round.getPixel(round.getWidth() / 2, round.getHeight() / 2) >>> 24 == 255;
        });
    }

    @Test
    public void tickerWithoutTheNicknameOptionHidesThem() {
        // Only the ticker switch is on, so the nickname view is hidden even though a nickname is
        // stored.
        prefs().edit().putBoolean("pref_ticker_onoff", true).commit();
        AppCache.getInstance().setNickname("Kim", true);
        View view = ticker(shadowOf(startService().get()).getLastForegroundNotification());
        assertEquals(View.GONE, view.findViewById(R.id.sticky_nickanme_l).getVisibility());
    }

    @Test
    public void lockerWithoutTickerShowsThePlainNoticeAndNeitherShowsNothing() {
        // The locker is on and the ticker is off, so the service goes foreground with id 3 and the
        // summary string as the notification text.
        prefs().edit().putBoolean("pref_lockscreen_onoff", true).commit();
        LockScreenService service = startService().get();
        assertEquals(3, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.pref_lockscreen_sticky_onoff_summary),
                shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Clearing the cache flag and sending another start command, with start id 2, leaves
        // nothing to show, so the service drops out of the foreground.
        AppCache.getInstance().isLockerOn = false;
        service.onStartCommand(new Intent(app, LockScreenService.class), 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Sends the screen-off broadcast and runs the looper so the service's receiver can react.
     * getNextStartedActivity removes what it returns, so each call reports only an activity
     * started since the previous call, or null.
     */
    private Intent screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Delivers a phone-state change and lets the receiver record the call state before the next
     * screen-off.
     */
    private void callState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle(100);
    }

    @Test
    public void screenOffOpensTheLockScreenExceptDuringACall() {
        prefs().edit().putBoolean("pref_lockscreen_onoff", true).commit();
        startService();
        assertEquals(LockScreenActivity.class.getName(), screenOff().getComponent().getClassName());

        // Both ringing and off-hook suppress the lock screen; only the return to idle allows it
        // again.
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        assertNull(screenOff());
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertNull(screenOff());
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(LockScreenActivity.class.getName(), screenOff().getComponent().getClassName());

        // The locker flag is read at each screen-off, so switching it off in the cache is enough
        // to stop the next launch.
        AppCache.getInstance().isLockerOn = false;
        assertNull(screenOff());
    }

    @Test
    public void serviceRestartedByTheSystemOpensOneLockScreenAndStopsCleanly() {
        prefs().edit().putBoolean("pref_lockscreen_onoff", true).commit();
        // Only create is run, then onStartCommand gets a null intent, as when the system restarts
        // a sticky service. Exactly one lock screen may start.
        LockScreenService service = Robolectric.buildService(LockScreenService.class).create().get();
        service.onStartCommand(null, 0, 1);
        assertEquals(LockScreenActivity.class.getName(), screenOff().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        // After onDestroy, a screen-off must start nothing, so the receiver no longer reacts.
        service.onDestroy();
        assertNull(screenOff());
    }

    /** Drags the glow pad's handle from the centre onto target 0 (right), 1 (up) or 2 (left). */
    static void drag(GlowPadView pad, int target) {
        // The touch starts at the pad's centre, where the handle rests.
        float cx = pad.getWidth() / 2f, cy = pad.getHeight() / 2f;
        // The target ring is taken as 0.75 of half the shorter side. For example, a 400x600 pad
        // gives r = 0.75 * 400 / 2 = 150.
        float r = 0.75f * Math.min(pad.getWidth(), pad.getHeight()) / 2f;
        double angle = Math.toRadians(90 * target);
        // Screen y grows downward, so the sine is subtracted. Target 1 (90°) gives tx = cx and ty
        // = cy - r, straight up; target 2 (180°) gives tx = cx - r.
        float tx = cx + (float) (r * Math.cos(angle)), ty = cy - (float) (r * Math.sin(angle));
        long t = SystemClock.uptimeMillis();
        // The sequence is down, a move to the midpoint, a move onto the target and up, 50 ms
        // apart. The looper then runs so the pad's trigger callback can take effect.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (cx + tx) / 2, (cy + ty) / 2, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, tx, ty, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, tx, ty, 0));
        idle(100);
    }

    private LockScreenActivity lockScreen() {
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        // Runs the looper for 600 ms so start-up posts and animations settle before views are read
        // or touched.
        idle(600);
        return lock;
    }

    @Test
    public void lockScreenShowsTimeDateAndCountAndUnlocks() {
        AppCache.getInstance().setStartedAt(LocalDate.now().minusDays(99).toDateTimeAtStartOfDay());
        LockScreenActivity lock = lockScreen();
        // The clock is expected in 12-hour form, 01 through 12, with two-digit minutes.
        assertTrue(((TextView) lock.findViewById(R.id.lockscreen_time)).getText().toString().matches("(0[1-9]|1[0-2]):[0-5][0-9]"));
        assertTrue(((TextView) lock.findViewById(R.id.lockscreen_date)).getText().toString()
                .startsWith(DateTime.now().toString(com.dorroria.lovedays.utils.Utils.getSemiLongDateTimeFormatter())));
        // A start 99 days ago shows 100, because the start day is day one.
        assertEquals("100", ((TextView) lock.findViewById(R.id.lockscreen_dday)).getText().toString());

        // Back alone must not dismiss the lock screen; only dragging the handle to the right-hand
        // target finishes it.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        drag((GlowPadView) lock.findViewById(R.id.glowpad), 0);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void tapOnTheCountOpensTheApp() {
        LockScreenActivity lock = lockScreen();
        lock.findViewById(R.id.lockscreen_dday).performClick();
        // Tapping the count opens the main activity and closes the lock screen in the same step.
        assertEquals(BaseActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        assertTrue(lock.isFinishing());
    }

    @Test
    public void cameraTargetOpensTheCamera() {
        LockScreenActivity lock = lockScreen();
        drag((GlowPadView) lock.findViewById(R.id.glowpad), 1);
        // The upward target starts the secure still-image camera and leaves the lock screen up
        // under it.
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE, shadowOf(lock).getNextStartedActivity().getAction());
        assertFalse(lock.isFinishing());

        // With no camera app for either action, the lock screen stays up.
        shadowOf(app).checkActivities(true);
        drag((GlowPadView) lock.findViewById(R.id.glowpad), 1);
        assertFalse(lock.isFinishing());
    }

    @Test
    public void callTargetCallsTheStoredNumberAsksForPermissionOrForTheNumber() {
        LockScreenActivity lock = lockScreen();
        GlowPadView pad = lock.findViewById(R.id.glowpad);
        drag(pad, 2);
        // With no number stored, the left-hand target opens the number entry screen instead of
        // calling.
        assertEquals(PhoneNumberInputActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());

        AppCache.getInstance().setPhoneNumber("010-2345-6789");
        drag(pad, 2);
        // A stored number without the CALL_PHONE grant leads to a permission request. The queued
        // intents are then cleared so the next read sees only the call.
        assertTrue(Arrays.asList(shadowOf(lock).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CALL_PHONE));
        shadowOf(lock).clearNextStartedActivities();

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        drag(pad, 2);
        Intent call = shadowOf(lock).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call uses the number as the cache holds it, with its hyphens kept.
        assertEquals("tel:010-2345-6789", call.getDataString());
    }

    /**
     * Counts window-manager views whose class is exactly View, not a subclass. The pager lock
     * screen's home-holding overlay is counted this way: 1 while it shows and 0 after pause.
     */
    private static int overlays() {
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        int n = 0;
        for (View view : windows.getViews()) if (view.getClass() == View.class) n++;
        return n;
    }

    @Test
    public void pagerLockScreenHoldsHomeAndStopsPagingWhileTheHandleIsHeld() {
        ActivityController<LockScreenPagerActivity> controller = Robolectric.buildActivity(LockScreenPagerActivity.class).setup();
        LockScreenPagerActivity lock = controller.get();
        idle(600);
        CustomViewPager pager = lock.findViewById(R.id.pager);
        // The pager has two pages, and the overlay is already in place once setup and the looper
        // have run.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, overlays());

        GlowPadView pad = lock.findViewById(R.id.glowpad);
        long t = SystemClock.uptimeMillis();
        float cx = pad.getWidth() / 2f, cy = pad.getHeight() / 2f;
        MotionEvent swipe = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // While the handle is pressed, the pager's onTouchEvent returns false and refuses the
        // swipe; after the handle is released, the same swipe event is accepted.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        assertFalse(pager.onTouchEvent(swipe));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, cx, cy, 0));
        assertTrue(pager.onTouchEvent(swipe));

        // Clicking the half circle moves the pager to page 1. Paging back to 0 and dragging right
        // then unlocks.
        lock.findViewById(R.id.circle_half).performClick();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        drag(pad, 0);
        assertTrue(lock.isFinishing());
        // Pausing must remove the overlay, otherwise it would stay over the home screen.
        controller.pause();
        assertEquals(0, overlays());
    }

    /** The colour at the centre of the glow pad, where its handle rests. */
    private static int handle(GlowPadView pad) {
        // A pad not yet laid out has zero size and cannot be drawn; 0 never equals RED or GREEN,
        // so await keeps polling.
        if (pad.getWidth() == 0) return 0;
        Bitmap drawn = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(drawn));
        // Draws the whole pad into an ARGB bitmap and samples its centre pixel; an opaque colour
        // such as Color.RED compares exactly.
        return drawn.getPixel(pad.getWidth() / 2, pad.getHeight() / 2);
    }

    @Test
    public void pagerHandleShowsTheLatestPhotoAndClosingRightAwayIsSafe() throws Exception {
        // The false flag selects the right-hand photo, which the pager handle shows. picture()
        // puts the colour in the file name, so the red and green files have different paths.
        AppCache.getInstance().setProfilePath(picture(100, 100, Color.RED).getPath(), false);
        ActivityController<LockScreenPagerActivity> first = Robolectric.buildActivity(LockScreenPagerActivity.class).setup();
        // Picasso holds its targets weakly; a collection while the photo loads must not lose it.
        System.gc();
        final GlowPadView pad = first.get().findViewById(R.id.glowpad);
        await(() -> handle(pad) == Color.RED);

        // Closed within half a second of being shown.
        first.pause().resume().pause().stop().destroy();
        // Any delayed work left by the quickly closed activity runs here and must not fail.
        idle(600);

        AppCache.getInstance().setProfilePath(picture(100, 100, Color.GREEN).getPath(), false);
        // A new lock screen has to show the newer green photo, not the red one seen before.
        final GlowPadView next = Robolectric.buildActivity(LockScreenPagerActivity.class).setup().get().findViewById(R.id.glowpad);
        await(() -> handle(next) == Color.GREEN);
    }

    @Test
    public void phoneNumberIsSavedWithoutHyphensAndCancelKeepsIt() {
        PhoneNumberInputActivity input = Robolectric.buildActivity(PhoneNumberInputActivity.class).setup().get();
        ((EditText) input.findViewById(R.id.layout_input_text)).setText("010-2345-6789");
        input.findViewById(R.id.layout_input_btn_save).performClick();
        assertTrue(input.isFinishing());
        assertEquals("01023456789", prefs().getString("pref_phone", null));
        assertEquals("010-2345-6789", AppCache.getInstance().phoneNum);

        // Cancel finishes without saving, so the earlier stored number survives.
        input = Robolectric.buildActivity(PhoneNumberInputActivity.class).setup().get();
        ((EditText) input.findViewById(R.id.layout_input_text)).setText("999");
        input.findViewById(R.id.layout_input_btn_cancel).performClick();
        assertTrue(input.isFinishing());
        assertEquals("01023456789", prefs().getString("pref_phone", null));
    }
}
