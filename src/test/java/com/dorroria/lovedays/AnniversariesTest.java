/*
 * Robolectric tests for the days tab of BaseActivity. They cover generated and own anniversary
 * entries, their labels and highlight, the options that decide which entries are listed, MapDB
 * storage of own entries, the alarms set for coming entries, the add, edit and remove screens, and
 * the move from the old database. Own entries are written straight into the MapDB file before the
 * screen starts. The list is then read back through the ListView adapter by entry id. startBase,
 * await, idle, prefs, app, resetSingletons, setStatic and chooseFromSheet are inherited helpers.
 */
package com.dorroria.lovedays;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;

import com.dorroria.lovedays.models.Anniversary;
import com.dorroria.lovedays.utils.AppCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The anniversaries list, own entries in MapDB, their alarms and the old data. */
public class AnniversariesTest extends AppTestBase {

    /**
     * MapDB file the app keeps own entries in; tests write it before startup and read it after
     * saves.
     */
    private static File dbFile() {
        return new File(Environment.getExternalStorageDirectory(), "lovedays/lovedaysdb2");
    }

    /**
     * Copies the map into a TreeMap before closing, so the copy stays usable after close and the
     * app can open the file again.
     */
    private static Map<String, String> read(File file) {
        DB db = DBMaker.newFileDB(file).make();
        Map<String, String> copy = new TreeMap<String, String>(db.<String, String>getTreeMap("db_table_anniversary"));
        db.close();
        return copy;
    }

    /**
     * Commits one key and title pair, creating the folder first; a leading '*' on the title is how
     * a repeated entry is stored, as the add test shows.
     */
    private static void write(File file, String key, String title) {
        file.getParentFile().mkdirs();
        DB db = DBMaker.newFileDB(file).make();
        db.<String, String>getTreeMap("db_table_anniversary").put(key, title);
        db.commit();
        db.close();
    }

    /**
     * A date's midnight as a DateTime string in the default zone, the same form that follows
     * custom_ in entry ids.
     */
    private static String key(LocalDate date) {
        return date.toDateTimeAtStartOfDay().toString();
    }

    /**
     * Sets the start date on the current AppCache instance, which the generated entries are
     * counted from.
     */
    private void startedDaysAgo(int days) {
        AppCache.getInstance().setStartedAt(LocalDate.now().minusDays(days).toDateTimeAtStartOfDay());
    }

    /**
     * Collects every adapter item; an adapter not yet set gives an empty list instead of failing.
     */
    private static List<Anniversary> entries(BaseActivity base) {
        ListView list = base.findViewById(R.id.days_list);
        List<Anniversary> all = new ArrayList<Anniversary>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            all.add((Anniversary) list.getAdapter().getItem(i));
        }
        return all;
    }

    /**
     * Index of the entry with this id, or -1 when it isn't listed.
     */
    private static int position(BaseActivity base, String id) {
        List<Anniversary> all = entries(base);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    private static int count(BaseActivity base, String idPrefix) {
        int n = 0;
        for (Anniversary a : entries(base)) if (a.id.startsWith(idPrefix)) n++;
        return n;
    }

    /** The drawn row of an entry: its right-hand label and whether it carries the highlight. */
    private static View row(BaseActivity base, String id) {
        // Builds a fresh row from the adapter for that position, as the list would draw it.
        ListView list = base.findViewById(R.id.days_list);
        return list.getAdapter().getView(position(base, id), null, list);
    }

    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.listitem_right)).getText().toString();
    }

    private static boolean highlighted(View row) {
        return row.findViewById(R.id.listitem_upcoming).getVisibility() == View.VISIBLE;
    }

    /**
     * Starts BaseActivity and waits until the days list holds entries.
     */
    private BaseActivity daysTab() throws Exception {
        final BaseActivity base = startBase().get();
        await(() -> position(base, "anniv_years_1") >= 0 || !entries(base).isEmpty());
        return base;
    }

    @Test
    public void listLabelsPassedTodayAndComingEntriesAndHighlightsTheNearest() throws Exception {
        // The start date counts as day 1, so day 100 is start+99, 51 days ago (D+51), and day 200
        // is start+199, 49 days ahead (D-49).
        startedDaysAgo(150);
        write(dbFile(), key(LocalDate.now().minusDays(20)), "First trip");
        BaseActivity base = daysTab();

        assertEquals("D+51", label(row(base, "anniv_days_100")));
        assertEquals("D-49", label(row(base, "anniv_days_200")));
        assertEquals("D+20", label(row(base, "custom_" + key(LocalDate.now().minusDays(20)))));
        // Day 200 at 49 days ahead is the nearest coming entry here, ahead of the first year at
        // about 215 days, so only it carries the highlight.
        assertTrue(highlighted(row(base, "anniv_days_200")));
        assertFalse(highlighted(row(base, "anniv_years_1")));
        assertEquals(182, count(base, "anniv_days_"));
        assertEquals(100, count(base, "anniv_years_"));
        assertEquals(LocalDate.now().minusDays(150).plusYears(1).toDateTimeAtStartOfDay(),
                entries(base).get(position(base, "anniv_years_1")).date);
    }

    @Test
    public void anEntryTodayReadsDDayAndTakesTheHighlight() throws Exception {
        // An own entry on today's date is at distance 0, so it reads D-Day and takes the highlight
        // away from day 200.
        startedDaysAgo(150);
        write(dbFile(), key(LocalDate.now()), "Concert");
        BaseActivity base = daysTab();
        View today = row(base, "custom_" + key(LocalDate.now()));
        assertEquals("D-Day", label(today));
        assertTrue(highlighted(today));
        assertFalse(highlighted(row(base, "anniv_days_200")));
    }

    @Test
    public void startWithZeroMovesTheHundredDayStepsOneDayLater() throws Exception {
        startedDaysAgo(150);
        // With pref_start_with0 the start day is day 0, so day 200 is start+200, 50 days ahead;
        // the singleton is cleared so the preference is read again, and the start date is set on
        // the new instance.
        prefs().edit().putBoolean("pref_start_with0", true).commit();
        setStatic(AppCache.class, "instance", null);
        startedDaysAgo(150);
        BaseActivity base = daysTab();
        assertEquals("D-50", label(row(base, "anniv_days_200")));
    }

    @Test
    public void optionsDecideWhichGeneratedEntriesAreListed() throws Exception {
        // With hundred-day steps off, only yearly entries are generated, and pref_anniv_public
        // still yields no couple_ entries in the default locale.
        prefs().edit().putBoolean("pref_anniv_show_100", false).putBoolean("pref_anniv_public", true).commit();
        BaseActivity base = daysTab();
        assertEquals(0, count(base, "anniv_days_"));
        assertEquals(100, count(base, "anniv_years_"));
        assertEquals(0, count(base, "couple_"));

        Locale locale = Locale.getDefault();
        // The default locale is restored in finally so later tests keep it; singletons are reset
        // before each restart so the new locale and preference take effect.
        Locale.setDefault(Locale.KOREAN);
        try {
            resetSingletons();
            base = daysTab();
            assertTrue(count(base, "couple_") >= 7);

            prefs().edit().putBoolean("pref_anniv_public", false).commit();
            resetSingletons();
            assertEquals(0, count(daysTab(), "couple_"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void repeatedOwnEntryIsListedEveryYear() throws Exception {
        // The '*' marks it as repeating, so 100 yearly copies are listed, each with its own
        // custom_ id for that year's date.
        write(dbFile(), key(new LocalDate(2020, 5, 1)), "*Proposal");
        BaseActivity base = daysTab();
        assertEquals(100, count(base, "custom_"));
        assertTrue(position(base, "custom_" + key(new LocalDate(2027, 5, 1))) >= 0);
    }

    /**
     * Keeps only scheduled alarms whose saved intent has the ANNIVERSARY action.
     */
    private static List<ShadowAlarmManager.ScheduledAlarm> anniversaryAlarms() {
        AlarmManager alarms = (AlarmManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("com.dorroria.lovedays.ANNIVERSARY".equals(intent.getAction())) found.add(alarm);
        }
        return found;
    }

    private static String title(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getStringExtra("title");
    }

    @Test
    public void alarmsAreSetForEntriesWithinAMonthAndCancelledWhenTheOptionIsOff() throws Exception {
        // Started 95 days ago, day 100 is start+99, 4 days ahead; of the own entries only the one
        // 12 days ahead is within a month, so day 100 and Trip are the two alarm titles.
        startedDaysAgo(95);
        write(dbFile(), key(LocalDate.now().plusDays(12)), "Trip");
        write(dbFile(), key(LocalDate.now().plusDays(40)), "Far away");
        BaseActivity base = daysTab();

        List<String> titles = new ArrayList<String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : anniversaryAlarms()) titles.add(title(alarm));
        assertEquals(2, titles.size());
        assertTrue(titles.contains("100" + app.getString(R.string.day)));
        assertTrue(titles.contains("Trip"));
        // Each alarm triggers at midnight of its day.
        for (ShadowAlarmManager.ScheduledAlarm alarm : anniversaryAlarms()) {
            assertEquals(0, new DateTime(alarm.getTriggerAtMs()).getMillisOfDay());
        }

        // Turning localPush off and refreshing the list must cancel the alarms already set.
        AppCache.getInstance().localPush = false;
        fragment(base, com.dorroria.lovedays.fragments.DaysFragment.class).refreshList();
        await(() -> anniversaryAlarms().isEmpty());
    }

    @Test
    public void firedAlarmPostsANotificationWithTheTitle() throws Exception {
        write(dbFile(), key(LocalDate.now().plusDays(3)), "Picnic");
        daysTab();
        // Fires the first anniversary alarm by sending its PendingIntent; the posted text is
        // days_push with the title put in for %s.
        anniversaryAlarms().get(0).operation.send();
        idle(100);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(ScheduledPushBroadcastReceiver.NOTIFICATION_ID);
        assertNotNull(posted);
        assertEquals(app.getString(R.string.days_push).replace("%s", "Picnic"),
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * Checks the started intent targets the add screen, then builds and starts that screen from
     * it.
     */
    private AnniversaryAddActivity open(Intent intent) {
        assertEquals(AnniversaryAddActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AnniversaryAddActivity.class, intent).setup().get();
    }

    private static View step(AnniversaryAddActivity add, int index) {
        return ((ViewFlipper) add.findViewById(R.id.flipper)).getChildAt(index);
    }

    /**
     * Step 0 of the flipper: opens the picker, sets the date (its months are zero-based, hence
     * minus one), confirms, then saves the step.
     */
    private static void pickDate(AnniversaryAddActivity add, LocalDate date) {
        step(add, 0).findViewById(R.id.layout_input_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        step(add, 0).findViewById(R.id.layout_input_btn_save).performClick();
    }

    private static void saveTitle(AnniversaryAddActivity add, String title) {
        ((EditText) step(add, 1).findViewById(R.id.layout_input_text)).setText(title);
        step(add, 1).findViewById(R.id.layout_input_btn_save).performClick();
    }

    @Test
    public void ownAnniversaryIsAddedEditedAndRemoved() throws Exception {
        final ActivityController<BaseActivity> controller = startBase();
        final BaseActivity base = controller.get();
        base.findViewById(R.id.days_fab).performClick();
        AnniversaryAddActivity add = open(shadowOf(base).getNextStartedActivity());
        LocalDate first = LocalDate.now().plusDays(10);
        pickDate(add, first);
        ((CheckBox) step(add, 0).findViewById(R.id.repeat)).setChecked(true);
        // An empty title keeps the screen open and writes nothing to the file.
        saveTitle(add, "");
        assertFalse(add.isFinishing());
        assertTrue(read(dbFile()).isEmpty());
        saveTitle(add, "Trip");
        assertTrue(add.isFinishing());
        // The checked repeat box becomes a leading '*' on the stored title.
        assertEquals("*Trip", read(dbFile()).get(key(first)));

        // Saving starts BaseActivity with refresh_days; delivering that intent through newIntent
        // makes the list reload with the new entry.
        Intent back = shadowOf(add).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("refresh_days", false));
        controller.newIntent(back);
        final String firstId = "custom_" + key(first);
        await(() -> position(base, firstId) >= 0);
        assertEquals(100, count(base, "custom_"));

        shadowOf((ListView) base.findViewById(R.id.days_list)).performItemClick(position(base, firstId));
        // The edit item of the entry's sheet opens the add screen filled in, with the '*' shown as
        // the checked box and dropped from the title.
        chooseFromSheet(R.id.menu_days_edit);
        add = open(shadowOf(base).getNextStartedActivity());
        assertTrue(((CheckBox) step(add, 0).findViewById(R.id.repeat)).isChecked());
        LocalDate moved = first.plusDays(2);
        pickDate(add, moved);
        assertEquals("Trip", ((EditText) step(add, 1).findViewById(R.id.layout_input_text)).getText().toString());
        saveTitle(add, "Trip");
        Map<String, String> stored = read(dbFile());
        // Moving the date replaces the old key instead of adding a second one.
        assertNull(stored.get(key(first)));
        assertEquals("*Trip", stored.get(key(moved)));

        controller.newIntent(shadowOf(add).getNextStartedActivity());
        final String movedId = "custom_" + key(moved);
        await(() -> position(base, movedId) >= 0);
        shadowOf((ListView) base.findViewById(R.id.days_list)).performItemClick(position(base, movedId));
        chooseFromSheet(R.id.menu_days_remove);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm message shows the stored title, '*' included.
        assertEquals(app.getString(R.string.days_remove_confirm).replace("%s", "*Trip"),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(read(dbFile()).isEmpty());
        // Removal drops the own entry while all 100 yearly entries stay.
        await(() -> position(base, movedId) < 0 && count(base, "anniv_years_") == 100);
    }

    /**
     * Removes an entry through its sheet and the confirm dialog.
     */
    private static void remove(BaseActivity base, String id) {
        shadowOf((ListView) base.findViewById(R.id.days_list)).performItemClick(position(base, id));
        chooseFromSheet(R.id.menu_days_remove);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void aLaterYearOfARepeatedEntryEditsAndRemovesTheStoredOneAndRemovalCancelsItsAlarm() throws Exception {
        // The stored date is six months ahead but moved back to 2020, so laterId names its copy
        // two years from now, and editing or removing that copy must act on the 2020 key.
        LocalDate stored = LocalDate.now().plusMonths(6).withYear(2020);
        write(dbFile(), key(stored), "*Proposal");
        write(dbFile(), key(LocalDate.now().plusDays(12)), "Trip");
        final BaseActivity base = daysTab();
        final String laterId = "custom_" + key(stored.withYear(LocalDate.now().getYear() + 2));

        shadowOf((ListView) base.findViewById(R.id.days_list)).performItemClick(position(base, laterId));
        chooseFromSheet(R.id.menu_days_edit);
        AnniversaryAddActivity add = open(shadowOf(base).getNextStartedActivity());
        // The date step is saved unchanged and the repeat box is still checked, so 'Proposal' is
        // stored as '*Proposal' under the 2020 key and no key for the later year is added.
        step(add, 0).findViewById(R.id.layout_input_btn_save).performClick();
        saveTitle(add, "Proposal");
        assertEquals(2, read(dbFile()).size());
        assertEquals("*Proposal", read(dbFile()).get(key(stored)));

        remove(base, laterId);
        assertNull(read(dbFile()).get(key(stored)));
        await(() -> position(base, laterId) < 0);

        // Only the Trip entry 12 days ahead has an alarm at this point; removing it must cancel
        // that alarm.
        assertEquals(1, anniversaryAlarms().size());
        remove(base, "custom_" + key(LocalDate.now().plusDays(12)));
        assertTrue(read(dbFile()).isEmpty());
        await(() -> anniversaryAlarms().isEmpty());
    }

    @Test
    public void generatedEntriesOpenNoMenu() throws Exception {
        // Tapping a generated entry must open no sheet or dialog.
        BaseActivity base = daysTab();
        ShadowDialog.reset();
        shadowOf((ListView) base.findViewById(R.id.days_list)).performItemClick(position(base, "anniv_days_100"));
        idle(100);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void oldDatabaseMovesToTheNewFileOnce() throws Exception {
        // An old-format file in the cache folder whose key carries a time of day.
        File old = new File(app.getCacheDir(), "lovedaysdb");
        write(old, "2025-03-01T15:30:00.000Z", "Old trip");
        BaseActivity base = daysTab();
        // Moved keys are cut to midnight in the default zone, while the title is kept.
        String key = new DateTime("2025-03-01T15:30:00.000Z").withTime(0, 0, 0, 0).toString();
        assertEquals("Old trip", read(dbFile()).get(key));
        assertTrue(position(base, "custom_" + new DateTime(key).toString()) >= 0);
        assertTrue(prefs().getBoolean("db_migrated2", false));

        // After deleting the new file and adding to the old one, a restart leaves the new file
        // empty, since db_migrated2 stops a second move.
        write(old, "2025-04-01T00:00:00.000Z", "Later entry");
        for (File f : dbFile().getParentFile().listFiles()) f.delete();
        dbFile().getParentFile().delete();
        resetSingletons();
        daysTab();
        assertTrue(read(dbFile()).isEmpty());
    }
}
