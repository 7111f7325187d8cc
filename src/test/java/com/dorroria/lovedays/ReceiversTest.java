/*
 * Robolectric tests for the paths started by broadcasts and alarms: the repeating midnight alarm,
 * receiving and tapping a push message, the install referrer, and usage-event logging. Results are
 * read from the shadow alarm and notification managers, started services and activities, stored
 * preferences, and log lines under the GoogleAnalytics tag. The midnight test fixes Joda's clock
 * one minute past the next midnight and resets it in finally. The push helper broadcasts a RECEIVE
 * intent and watches notification id 88.
 */
package com.dorroria.lovedays;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dorroria.lovedays.appwidget.DefaultAppWidget1x1;
import com.dorroria.lovedays.utils.AppCache;
import com.dorroria.lovedays.utils.Utils;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The midnight refresh, push messages, the install referrer and usage events. */
public class ReceiversTest extends AppTestBase {

    /**
     * Scans every GoogleAnalytics log line for a substring, so checks do not depend on the order
     * or position of events.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void midnightAlarmMovesCountsWidgetsAndTheNotificationToTheNewDay() throws Exception {
        prefs().edit().putBoolean("pref_ticker_onoff", true).commit();
        // The start is nine days ago, so at the new day the count reads 11: ten elapsed days plus
        // the start day counted as day 1.
        AppCache.getInstance().setStartedAt(LocalDate.now().minusDays(9).toDateTimeAtStartOfDay());
        ActivityController<BaseActivity> base = startBase();
        // Registers a 1x1 widget so its text can be checked after the update broadcast.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(DefaultAppWidget1x1.class, R.layout.appwidget_default_1x1);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm midnight = null;
        // Picks the scheduled alarm whose pending intent targets DateChangeReceiver; it must fire
        // at the start of tomorrow and repeat every day.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (DateChangeReceiver.class.getName().equals(intent.getComponent().getClassName())) midnight = alarm;
        }
        DateTime tomorrow = LocalDate.now().plusDays(1).toDateTimeAtStartOfDay();
        assertEquals(tomorrow.getMillis(), midnight.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, midnight.getIntervalMs());

        // One minute past midnight, every Joda-based computation in the receiver, views and
        // service sees the new day.
        DateTimeUtils.setCurrentMillisFixed(tomorrow.plusMinutes(1).getMillis());
        try {
            // Clearing recorded services leaves only the service started by the alarm to be
            // checked.
            shadowOf(app).clearStartedServices();
            midnight.operation.send();
            idle(100);
            // Firing the alarm only sets shouldRefresh; the main screen redraws on its next
            // resume, and that redraw clears the flag.
            assertTrue(AppCache.getInstance().shouldRefresh);
            base.pause().resume();
            idle(100);
            assertEquals("11", ((TextView) base.get().findViewById(R.id.main_date)).getText().toString());
            assertFalse(AppCache.getInstance().shouldRefresh);

            // The widget redraws with the new count only when an update broadcast is delivered to
            // it.
            deliverWidgetUpdates(DefaultAppWidget1x1.class.getName(), new int[]{widget});
            assertEquals("11", ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)
                    .findViewById(R.id.appwidget_text_center)).getText().toString());

            // With the ticker on, the alarm also starts LockScreenService, and its foreground
            // notification view shows the new count.
            Intent service = shadowOf(app).getNextStartedService();
            assertEquals(LockScreenService.class.getName(), service.getComponent().getClassName());
            LockScreenService ticker = Robolectric.buildService(LockScreenService.class, service).create().startCommand(0, 1).get();
            assertEquals("11", ((TextView) shadowOf(ticker).getLastForegroundNotification().contentView
                    .apply(app, new android.widget.FrameLayout(app)).findViewById(R.id.sticky_count)).getText().toString());

            // With the ticker off, the service is not started from the background.
            AppCache.getInstance().isTickerOn = false;
            shadowOf(app).clearStartedServices();
            midnight.operation.send();
            idle(100);
            assertNull(shadowOf(app).getNextStartedService());
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    /**
     * Builds a push payload: language under local, a version that also ends the detail URL, title
     * and text, an icon URL and, on request, a larger image URL, both from picture() (96x96 and
     * 320x160).
     */
    private Bundle message(String language, String version, boolean withImage) throws Exception {
        Bundle message = new Bundle();
        message.putString("local", language);
        message.putString("version", version);
        message.putString("title", "New wallpapers");
        message.putString("description", "Five spring colours are here");
        message.putString("detail_url", "https://example.com/news/" + version);
        message.putString("icon_url", picture(96, 96).toString());
        if (withImage) message.putString("image_url", picture(320, 160).toString());
        return message;
    }

    /** Sends the push and waits for its notification, or long enough for a wrongly shown one to arrive. */
    private Notification push(Bundle message, boolean shown) throws Exception {
        // Grants the send permission to the app, which is also the broadcast's sender; earlier
        // notifications are cancelled so id 88 reflects only this push.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(message));
        idle(0);
        // The image loader holds its targets weakly; a collection while they load must not drop the message.
        System.gc();
        if (shown) {
            await(() -> shadowOf(manager).getNotification(88) != null);
        } else {
            // When no notification is expected, runs 30 rounds of a 20 ms idle plus a 30 ms real
            // sleep so that a wrongly shown one has time to arrive.
            for (int i = 0; i < 30; i++) {
                idle(20);
                Thread.sleep(30);
            }
        }
        return shadowOf(manager).getNotification(88);
    }

    @Test
    public void pushInTheDevicesLanguageShowsANotificationWhoseTapOpensThePage() throws Exception {
        Notification shown = push(message("en", "v2", false), true);
        assertNotNull(shown);
        assertEquals("New wallpapers", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Five spring colours are here", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Without image_url no big picture is set, and the shown version is stored as the previous
        // push.
        assertNull(shown.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("v2", prefs().getString("PREFERENCE_GLOBAL_PUSH_PREVIOUS", null));

        // The tap goes through PushClickActivity, which opens detail_url in a view intent,
        // finishes, and logs PUSH_CLICK with the version.
        shown.contentIntent.send();
        idle(100);
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(PushClickActivity.class.getName(), tap.getComponent().getClassName());
        PushClickActivity click = Robolectric.buildActivity(PushClickActivity.class, tap).setup().get();
        Intent page = shadowOf(click).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://example.com/news/v2", page.getDataString());
        assertTrue(click.isFinishing());
        assertTrue(logged("PUSH_CLICK_v2"));
    }

    @Test
    public void pushRules() throws Exception {
        // An image_url adds a big picture to the notification.
        assertNotNull(push(message("en", "v3", true), true).extras.get(Notification.EXTRA_PICTURE));
        // A repeat of the last shown version, a message in another language, and version test are
        // each dropped; the test version is only logged, so the stored version stays v3.
        assertNull(push(message("en", "v3", false), false));
        assertNull(push(message("ko", "v4", false), false));
        assertNull(push(message("en", "test", false), false));
        assertTrue(logged("PUSH_TEST"));
        assertEquals("v3", prefs().getString("PREFERENCE_GLOBAL_PUSH_PREVIOUS", null));

        // Without an icon, the message is still shown, with or without its picture.
        Bundle noIcon = message("en", "v5", true);
        noIcon.remove("icon_url");
        assertNotNull(push(noIcon, true).extras.get(Notification.EXTRA_PICTURE));
        noIcon = message("en", "v6", false);
        noIcon.remove("icon_url");
        assertNotNull(push(noIcon, true));
        assertEquals("v6", prefs().getString("PREFERENCE_GLOBAL_PUSH_PREVIOUS", null));
    }

    @Test
    public void installReferrerIsHandedToAnalytics() {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend"));
        idle(100);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GoogleAnalytics");
        assertEquals("referrer: utm_source=friend", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void usageEventsGoToTheTracker() {
        Utils.logEventGA("NOTICE", "SHOW", null);
        assertTrue(logged("&ec=NOTICE, &ea=SHOW}"));
        Utils.logEventGA("ANNIVERSARY", "ADD", "Trip");
        assertTrue(logged("&ec=ANNIVERSARY, &ea=ADD, &el=Trip"));
    }
}
