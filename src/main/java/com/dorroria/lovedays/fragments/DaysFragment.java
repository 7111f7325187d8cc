/*
 * Builds the anniversary list screen and keeps its alarms in step. refreshList resets the shared
 * highlight state, then generates day and year milestones and fixed yearly days on a background
 * thread. It then reads user entries from a MapDB file on external storage on the main thread and
 * hands the combined list to DaysAdapter, which sorts it by date. While entries are added,
 * upcomingCandidate, upcomingId and isFirstDday pick one row to highlight. removeAnniv and the row
 * menu change stored entries and then call refreshList again. migrate must run before the first
 * refresh, because it copies older data into the file that refresh reads.
 */
package com.dorroria.lovedays.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;
import com.melnykov.fab.FloatingActionButton;
import com.dorroria.lovedays.AnniversaryAddActivity;
import com.dorroria.lovedays.R;
import com.dorroria.lovedays.ScheduledPushBroadcastReceiver;
import com.dorroria.lovedays.models.Anniversary;
import com.dorroria.lovedays.utils.AppCache;
import com.dorroria.lovedays.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentNavigableMap;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.mapdb.DB;
import org.mapdb.DBMaker;

public class DaysFragment extends Fragment {

    /**
     * newInstance caches the fragment here, so later calls return the same object and their
     * section number is ignored.
     */
    private static DaysFragment instance;
    private static final String ARG_SECTION_NUMBER = "section_number";

    private FloatingActionButton fab;
    private FrameLayout rootLayout;
    private ListView list;
    private SharedPreferences pref;
    private DaysAdapter adapter;
    /**
     * 999999 works as "no candidate yet", because any real day count in range is smaller and
     * replaces it.
     */
    private int upcomingCandidate = 999999; // used for highlighting upcoming anniversary
    private String upcomingId = null; // used for highlighting upcoming anniversary
    /**
     * Only the first entry falling on today may claim the highlight; once that happens this is
     * cleared until the next refresh.
     */
    private boolean isFirstDday = true;
    /**
     * Filled by the add methods and onPostExecute during one refresh, then passed to the adapter,
     * which sorts it in place.
     */
    private ArrayList<Anniversary> dataList;

    /**
     * The arguments bundle is set only when the instance is first created.
     */
    public static DaysFragment newInstance(int sectionNumber) {
        if (instance == null) {
            instance = new DaysFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            instance.setArguments(args);
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_days, container, false);
        rootLayout = rootView.findViewById(R.id.days_root);
        list = rootView.findViewById(R.id.days_list);
        fab = rootView.findViewById(R.id.days_fab);
        // Ties the button to the list's scrolling.
        fab.attachToListView(list);
        updateThemeColor(AppCache.getInstance().colorTheme);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows for generated milestones and fixed days are not editable, so only entries
                // from the database open the action sheet.
                final Anniversary anniv = (Anniversary) parent.getAdapter().getItem(position);
                if (!anniv.editable) {
                    return;
                }
                // The sheet offers edit and remove; both act on the entry captured from the tapped
                // row.
                new BottomSheet.Builder(getActivity()).setSheet(R.menu.days).setStyle(R.style.BottomSheet_LoveDays).setListener(new BottomSheetListener() {
                    @Override
                    public void onSheetShown(@NonNull BottomSheet bottomSheet, @Nullable Object o) {}

                    @Override
                    public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem, @Nullable Object o) {
                        switch (menuItem.getItemId()) {
                            case R.id.menu_days_edit:
                                // Edit anniversary
                                Intent i = new Intent(getActivity(), AnniversaryAddActivity.class).putExtra("edit", true).putExtra("anniv", anniv);
                                // A "*" title prefix marks a yearly repeat, so the editor is
                                // opened in repeat mode for it.
                                if (anniv.title.startsWith("*")) {
                                    i.putExtra("repeat", true);
                                }
                                startActivity(i);
                                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                break;
                            // The confirmation text puts the entry's title in place of "%s";
                            // removal only happens on the positive button.
                            case R.id.menu_days_remove:
                                // Remove anniversary
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(getString(R.string.days_remove_confirm).replace("%s", anniv.title))
                                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Deletes the stored entry, then re-queries and
                                                // redraws the whole list.
                                                removeAnniv(anniv);
                                            }
                                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                                break;
                        }
                    }

                    @Override
                    public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @Nullable Object o, int i) {}
                }).show();
            }
        });

        // Opens the editor with no extras, which is the add path, unlike the edit path above.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AnniversaryAddActivity.class));
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // Refresh list and local push
        migrate();
        // migrate runs first so the external database is filled before refreshList reads it.
        refreshList();
        // The button is shown after 500 ms rather than immediately.
        fab.postDelayed(new Runnable() {
            @Override
            public void run() {
                fab.show();
            }
        }, 500);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // fab is null until onCreateView has run, so show() can throw when the hint arrives
        // earlier; the exception is logged rather than thrown.
        if (isVisibleToUser) {
            try {
                fab.show();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Walks dataList and acts only on future entries due within the coming month; isSet chooses
     * between scheduling and cancelling.
     */
    private void refreshLocalPush(boolean isSet) {
        DateTime now = new DateTime();
        for (int i = 0; i < dataList.size(); i++) {
            Anniversary anniv = dataList.get(i);
            if (anniv.date.isAfter(now)) {
                // Milliseconds are turned into minutes here. An entry 20 days ahead is 28800
                // minutes away, which is under the limit, so it gets an alarm.
                if((anniv.date.getMillis() - now.getMillis()) / 1000 / 60 < 43829) { // a month
                    setLocalPush(anniv, isSet);
                }
            }
        }
    }

    /**
     * Builds the same broadcast for a given date each time, so a later cancel matches the
     * PendingIntent that set the alarm.
     */
    private void setLocalPush(Anniversary anniv, boolean isSet) {
        try {
            AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(getActivity(), ScheduledPushBroadcastReceiver.class);
            intent.setAction("com.dorroria.lovedays.ANNIVERSARY");
            intent.putExtra("title", anniv.title);
            // The request code is the date's year plus its day of year, so it is derived from the
            // date alone and not from the title.
            PendingIntent sender = PendingIntent.getBroadcast(getActivity(), anniv.date.getYear() + anniv.date.getDayOfYear(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (isSet) {
                // The alarm fires at midnight at the start of the entry's date; RTC_WAKEUP wakes
                // the device for it.
                am.set(AlarmManager.RTC_WAKEUP, anniv.date.withTime(0,0,0,0).getMillis(), sender);
            } else {
                am.cancel(sender);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Removes the stored title, shows a toast, resets the alarms and then rebuilds the list.
     */
    private void removeAnniv(Anniversary anniv) {
        Utils.checkAppDir();
        // Opens the same external file that refreshList and migrate write; it is committed and
        // closed before the refresh reopens it.
        DB db = DBMaker.newFileDB(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/lovedays/lovedaysdb2"))
                .closeOnJvmShutdown()
                .make();
        ConcurrentNavigableMap<String, String> lovedaysdb = db.getTreeMap("db_table_anniversary");
        // Entries are keyed by the date's string form, so each date holds one title. Removing by
        // date deletes whatever title is stored under it, and the key must match what was written
        // exactly, including time and zone. A later year of a yearly entry removes the stored one.
        lovedaysdb.remove(anniv.storedDate.toString());
        // Without commit the removal is not written to the file before close.
        db.commit();
        db.close();
        Toast.makeText(getActivity(), getText(R.string.days_remove_complete).toString().replace("%s", anniv.title), Toast.LENGTH_LONG).show();
        // The alarms of the coming month are cancelled; with alarms on, the refresh sets them
        // again for the entries that remain.
        refreshLocalPush(false);
        refreshList();
    }

    /**
     * Copies entries once from the old cache-directory database into the external one, keyed by
     * the date at midnight.
     */
    private void migrate() {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The flag makes this a no-op after the first run; it also sets pref, which is otherwise
        // not assigned.
        if (pref.getBoolean("db_migrated2", false)) return;
        try {
            // The copy only happens when Utils.checkAppDir returns false.
            if (!Utils.checkAppDir()) {
                DB dbSrc = DBMaker.newFileDB(new File(getActivity().getCacheDir()+"/lovedaysdb"))
                        .closeOnJvmShutdown()
                        .make();
                DB dbDest = DBMaker.newFileDB(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/lovedays/lovedaysdb2"))
                        .closeOnJvmShutdown()
                        .make();
                ConcurrentNavigableMap<String, String> mapSrc = dbSrc.getTreeMap("db_table_anniversary");
                ConcurrentNavigableMap<String, String> mapDest = dbDest.getTreeMap("db_table_anniversary");
                for (Map.Entry<String, String> s : mapSrc.entrySet()) {
                    // Keys are reparsed and truncated to midnight, so two source keys on the same
                    // day end up under one key, and the value put last overwrites the earlier one.
                    DateTime key = new DateTime(s.getKey());
                    String value = s.getValue();
                    mapDest.put(key.withTime(0,0,0,0).toString(), value);
                }
                dbSrc.close();
                dbDest.commit();
                dbDest.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The flag is written even after an exception or when no copy happened, so migration is
        // tried only once.
        pref.edit().putBoolean("db_migrated2", true).apply();
    }

    /**
     * Resets the highlight state and replaces dataList, then fills and shows the list
     * asynchronously; callers get control back before the list changes.
     */
    public void refreshList() {
        isFirstDday = true;
        upcomingCandidate = 999999;
        dataList = new ArrayList<Anniversary>();

        // The generated entries are added in the order days, years, fixed days. That order decides
        // which same-day entry wins the highlight first, before user entries, which are added in
        // onPostExecute.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... voids) {

                // Option : 100 days/years
                if (AppCache.getInstance().show100days) {
                    try {
                        addDaysAnniv();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (AppCache.getInstance().showYearly) {
                    try {
                        addYearsAnniv();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Option : korean anniversary
                if (AppCache.getInstance().showCustom && Locale.getDefault().getLanguage().equals("ko")) {
                    try {
                        addKoreanAnniv();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            // Runs on the main thread after doInBackground, so the user entries are added after
            // all generated ones and the adapter gets the full list.
            protected void onPostExecute(Void aVoid) {
                // Added by user
                Utils.checkAppDir();
                DB db = DBMaker.newFileDB(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/lovedays/lovedaysdb2"))
                        .closeOnJvmShutdown()
                        .make();
                ConcurrentNavigableMap<String, String> lovedaysdb = db.getTreeMap("db_table_anniversary");
                // Both today and each stored date are cut to midnight, so Days.daysBetween counts
                // whole calendar days.
                DateTime today = new DateTime().withTime(0, 0, 0, 0);
                for (Map.Entry<String, String> s : lovedaysdb.entrySet()) {
                    DateTime date = new DateTime(s.getKey()).withTime(0, 0, 0, 0);
                    String title = s.getValue();
                    int daysBetween = Days.daysBetween(today, date).getDays(); // anniv date - today

                    Anniversary anniv = new Anniversary();
                    anniv.date = date.withTime(0, 0, 0, 0);
                    anniv.storedDate = date;
                    anniv.title = title;
                    // The id comes from the date, so the original entry and each yearly copy get
                    // distinct ids from their own dates.
                    anniv.id = "custom_" + date.toString();
                    anniv.repeat = Anniversary.REPEAT_NONE;
                    anniv.editable = true;

                    // A date at midnight today is already before now, so today's entries take this
                    // branch with passed equal to 0.
                    if (anniv.date.isBeforeNow()) {
                        anniv.passed = Math.abs(Days.daysBetween(anniv.date, today).getDays());
                        // Earlier dates also land in this branch; only one matching today's date
                        // string may claim the highlight, and only while isFirstDday is still set.
                        if (anniv.date.toString("yyyy-MM-dd").equals(today.toString("yyyy-MM-dd")) && isFirstDday) {
                            upcomingCandidate = daysBetween;
                            upcomingId = anniv.id;
                            isFirstDday = false;
                        }
                    } else {
                        // Among future entries, the one with the fewest days left wins the
                        // highlight. An entry for today can still be replaced here, because
                        // upcomingCandidate holds its value of 0 and a later future entry needs
                        // fewer than 0 days to win.
                        if (upcomingCandidate > daysBetween) {
                            upcomingCandidate = daysBetween;
                            upcomingId = anniv.id;
                        }
                        anniv.dday = Utils.getDaysBetween(anniv);
                    }
                    dataList.add(anniv);
                    // A title starting with "*" marks a yearly repeat. The same check in the edit
                    // menu opens the editor in repeat mode.
                    if (title.startsWith("*")) {
                        // Repeat
                        for (int i = 1; i < 100; i++) {
                            anniv = new Anniversary();
                            anniv.date = date.plusYears(i).withTime(0, 0, 0, 0);
                            // storedDate keeps the original key, so removing any copy deletes the
                            // one stored entry.
                            anniv.storedDate = date;
                            anniv.title = title;
                            anniv.id = "custom_" + anniv.date.toString();
                            anniv.repeat = Anniversary.REPEAT_NONE;
                            anniv.editable = true;

                            // daysBetween is recomputed for the shifted date before the same
                            // passed-or-future handling as above.
                            daysBetween = Days.daysBetween(today, anniv.date).getDays();
                            if (anniv.date.isBeforeNow()) {
                                anniv.passed = Math.abs(Days.daysBetween(anniv.date, today).getDays());
                                if (anniv.date.toString("yyyy-MM-dd").equals(today.toString("yyyy-MM-dd")) && isFirstDday) {
                                    upcomingCandidate = daysBetween;
                                    upcomingId = anniv.id;
                                    isFirstDday = false;
                                }
                            } else {
                                // The test is strict, so on a tie the first entry seen keeps the
                                // highlight. With entries 30 and 7 days ahead seen in that order,
                                // upcomingCandidate goes 999999, 30, 7.
                                if (upcomingCandidate > daysBetween) {
                                    upcomingCandidate = daysBetween;
                                    upcomingId = anniv.id;
                                }
                                anniv.dday = Utils.getDaysBetween(anniv);
                            }
                            dataList.add(anniv);
                        }
                    }
                }
                // Closing here releases the file before removeAnniv or a later refresh opens it
                // again.
                db.close(); // Done.

                // Set up adapter
                adapter = new DaysAdapter(dataList);
                list.setAdapter(adapter);
                // Set data
                adapter.setData(dataList);
                // Scrolls so the highlighted row appears one row below the top. When no id
                // matches, getItemPosition gives -1 and the value passed is -2.
                list.setSelection(adapter.getItemPosition(upcomingId) - 1);
                // Refresh local push
                refreshLocalPush(AppCache.getInstance().localPush);
            }
        }.execute();
    }

    /**
     * Renders the sorted entries and reads the fragment's upcomingId to mark the highlighted row.
     */
    private class DaysAdapter extends BaseAdapter {

        /**
         * Holds the very list it is given, so sorting here also reorders the fragment's list.
         */
        ArrayList<Anniversary> dataList;

        /**
         * Sorting by date mixes milestones, fixed days and user entries into one timeline.
         */
        public DaysAdapter(ArrayList<Anniversary> list) {
            dataList = list;
            Collections.sort(dataList, new Comparator<Anniversary>() {
                @Override
                public int compare(final Anniversary object1, final Anniversary object2) {
                    return object1.date.compareTo(object2.date);
                }
            });
        }

        public void setData(ArrayList<Anniversary> list) {
            this.dataList = list;
            Collections.sort(dataList, new Comparator<Anniversary>() {
                @Override
                public int compare(final Anniversary object1, final Anniversary object2) {
                    return object1.date.compareTo(object2.date);
                }
            });
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (dataList != null) {
                return dataList.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(final int i) {
            if (dataList != null) {
                return dataList.get(i);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(final int i) {
            // Every row reports id 0; rows are found by getItemPosition with the entry's string
            // id.
            return 0;
        }

        /**
         * Linear search by string id; returns -1 when the list is null or no id matches.
         */
        public int getItemPosition(String id) {
            if (dataList != null) {
                for (int i = 0; i < dataList.size(); i++) {
                    if (dataList.get(i).id.equals(id)) {
                        return i;
                    }
                }
                return -1;
            } else {
                return -1;
            }
        }

        @Override
        public View getView(final int position, View v, final ViewGroup parent) {
            SimpleViewHolder holder;
            // Rows are recycled, so each one holds its looked-up views in a tag, and every visual
            // property is set again below.
            if (v == null) {
                holder = new SimpleViewHolder();
                v = getActivity().getLayoutInflater().inflate(R.layout.listitem_days, null);
                holder.title = v.findViewById(R.id.listitem_title);
                holder.subtitle = v.findViewById(R.id.listitem_subtitle);
                holder.right = v.findViewById(R.id.listitem_right);
                holder.divider = v.findViewById(R.id.listitem_divider);
                holder.upcoming = v.findViewById(R.id.listitem_upcoming);
                holder.arrow = v.findViewById(R.id.listitem_arrow);
                v.setTag(holder);
            } else {
                holder = (SimpleViewHolder) v.getTag();
            }
            final Anniversary anniv = dataList.get(position);
            holder.title.setText(anniv.title);
            holder.subtitle.setText((anniv.date.toString(Utils.getSemiLongDateTimeFormatter())) + "");
            // The divider is hidden only under the last row.
            if (position == getCount() - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
            // Past entries show "D+" with the number of days since and are faded to half opacity;
            // today's entries have passed 0 and fall through to the dday branch.
            if (anniv.passed > 0) {
                // D+dday
                holder.right.setText("D+" + anniv.passed);

                holder.title.setAlpha(0.5f);
                holder.subtitle.setAlpha(0.5f);
                holder.right.setAlpha(0.5f);

            } else {
                // dday 0 shows "D-Day", a positive value shows "D+", and a negative value shows
                // "D-" with its absolute value. For example, -4 gives "D-4".
                if (anniv.dday == 0) {
                    holder.right.setText("D-Day");
                } else if (anniv.dday > 0) {
                    holder.right.setText("D+" + String.valueOf(Math.abs(anniv.dday)));
                } else if(anniv.dday >= -10){
                    holder.right.setText("D-" + String.valueOf(Math.abs(anniv.dday)));
                } else {
                    // 10 days and more
                    holder.right.setText("D-" + String.valueOf(Math.abs(anniv.dday)));
                }

                holder.title.setAlpha(1f);
                holder.subtitle.setAlpha(1f);
                holder.right.setAlpha(1f);
            }

            // Both branches set visibility and typeface, so a recycled row never keeps the
            // highlight of the entry it showed before.
            if (upcomingId != null && anniv.id.equals(upcomingId)) {
                holder.upcoming.setVisibility(View.VISIBLE);
                holder.arrow.setVisibility(View.VISIBLE);
                holder.title.setTypeface(null, Typeface.BOLD);
                holder.subtitle.setTypeface(null, Typeface.BOLD);
                holder.right.setTypeface(null, Typeface.BOLD);
            } else {
                holder.upcoming.setVisibility(View.GONE);
                holder.arrow.setVisibility(View.GONE);
                holder.title.setTypeface(null, Typeface.NORMAL);
                holder.subtitle.setTypeface(null, Typeface.NORMAL);
                holder.right.setTypeface(null, Typeface.NORMAL);
            }
            return v;
        }

    }

    /**
     * fab must already be set by onCreateView, which calls this itself with the cached theme
     * color.
     */
    public void updateThemeColor(int themeColor) {
        fab.setColorNormal(themeColor);
        fab.setColorPressed(themeColor);
        fab.setColorRipple(themeColor);
    }

    /**
     * Adds a row for every 100th day from the start date up to 18200, 182 rows in all, or none
     * when no start date is cached.
     */
    private void addDaysAnniv() throws IllegalStateException {
        DateTime startTime = AppCache.getInstance().dateStarted;
        if (startTime != null) {
            DateTime today = new DateTime().withTime(0, 0, 0, 0);
            int daysOffset;
            // startWith0 shifts every mark one day later. With the start 9 days ago, the 100-day
            // mark is at today plus 90 days, or today plus 91 with startWith0.
            if (AppCache.getInstance().startWith0) {
                daysOffset = Days.daysBetween(startTime, today).getDays() - 1;
            } else {
                daysOffset = Days.daysBetween(startTime, today).getDays();
            }
            for (int i = 100; i <= 18200; i += 100) {
                // For : 50years later
                Anniversary anniv = new Anniversary();
                anniv.id = "anniv_days_" + i;
                anniv.title = String.valueOf(i) + getString(R.string.day);
                // The offset is subtracted so each mark falls at the same place relative to the
                // start date regardless of today: i minus days elapsed minus 1 days from today.
                anniv.date = today.plusDays(i - daysOffset - 1);
                anniv.repeat = Anniversary.REPEAT_NONE;
                anniv.editable = false;

                // The same passed-or-future handling as for user entries follows, with ids that
                // stay the same across refreshes.
                int daysBetween = Days.daysBetween(today, anniv.date).getDays(); // date - today
                if (anniv.date.isBeforeNow()) {
                    anniv.passed = Math.abs(Days.daysBetween(anniv.date, today).getDays());
                    if (anniv.date.toString("yyyy-MM-dd").equals(today.toString("yyyy-MM-dd")) && isFirstDday) {
                        upcomingCandidate = daysBetween;
                        upcomingId = anniv.id;
                        isFirstDday = false;
                    }
                } else {
                    if (upcomingCandidate > daysBetween) {
                        upcomingCandidate = daysBetween;
                        upcomingId = anniv.id;
                    }
                    anniv.dday = Utils.getDaysBetween(anniv);
                }
                dataList.add(anniv);
            }
        }
    }

    /**
     * Adds 100 yearly marks counted from the start date, or none when no start date is cached.
     */
    private void addYearsAnniv() throws IllegalStateException {
        DateTime startTime = AppCache.getInstance().dateStarted;
        if (startTime != null) {
            DateTime today = new DateTime().withTime(0, 0, 0, 0);
            for (int i = 1; i <= 100; i++) {
                // For : 100 years later
                Anniversary anniv = new Anniversary();
                anniv.id = "anniv_years_" + i;
                // The start date's time of day is kept here, unlike the other entries, which are
                // cut to midnight.
                anniv.date = startTime.plusYears(i);
                anniv.title = getText(R.string.anniv_year).toString().replace("%s", String.valueOf(i));
                anniv.repeat = Anniversary.REPEAT_NONE;
                anniv.editable = false;

                int daysBetween = Days.daysBetween(today, anniv.date).getDays(); // date - today
                if (anniv.date.isBeforeNow()) {
                    anniv.passed = Math.abs(Days.daysBetween(anniv.date, today).getDays());
                    if (anniv.date.toString("yyyy-MM-dd").equals(today.toString("yyyy-MM-dd")) && isFirstDday) {
                        upcomingCandidate = daysBetween;
                        upcomingId = anniv.id;
                        isFirstDday = false;
                    }
                } else {
                    if (upcomingCandidate > daysBetween) {
                        upcomingCandidate = daysBetween;
                        upcomingId = anniv.id;
                    }
                    anniv.dday = Utils.getDaysBetween(anniv);
                }
                dataList.add(anniv);
            }
        }
    }

    // Option: Korean anniversary
    private void addKoreanAnniv() throws IllegalStateException {
        // For each fixed month and day, this year's date is added only while it is still ahead,
        // and next year's date is always added, so each day gives one or two rows.
        DateTime today = new DateTime().withTime(0, 0, 0, 0);
        DateTime date;

        // 발렌타인데이
        date = new DateTime().withMonthOfYear(2).withDayOfMonth(14).withTime(0, 0, 0, 0);
        // isAfter is strict, so on the day itself this year's entry is skipped and only next
        // year's is shown.
        if (date.isAfter(today)) {
            addKoreanAnniv(today, date, getString(R.string.days_0214));
        }
        date = new DateTime().withMonthOfYear(2).withDayOfMonth(14).withTime(0, 0, 0, 0).plusYears(1);
        addKoreanAnniv(today, date, getString(R.string.days_0214));

        // 화이트데이
        date = new DateTime().withMonthOfYear(3).withDayOfMonth(14).withTime(0, 0, 0, 0);
        if (date.isAfter(today)) {
            addKoreanAnniv(today, date, getString(R.string.days_0314));
        }
        date = new DateTime().withMonthOfYear(3).withDayOfMonth(14).withTime(0, 0, 0, 0).plusYears(1);
        addKoreanAnniv(today, date, getString(R.string.days_0314));

        // 로즈데이
        date = new DateTime().withMonthOfYear(5).withDayOfMonth(14).withTime(0, 0, 0, 0);
        if (date.isAfter(today)) {
            addKoreanAnniv(today, date, getString(R.string.days_0514));
        }
        date = new DateTime().withMonthOfYear(5).withDayOfMonth(14).withTime(0, 0, 0, 0).plusYears(1);
        addKoreanAnniv(today, date, getString(R.string.days_0514));

        // 차데이
        date = new DateTime().withMonthOfYear(6).withDayOfMonth(14).withTime(0, 0, 0, 0);
        if (date.isAfter(today)) {
            addKoreanAnniv(today, date, getString(R.string.days_0614));
        }
        date = new DateTime().withMonthOfYear(6).withDayOfMonth(14).withTime(0, 0, 0, 0).plusYears(1);
        addKoreanAnniv(today, date, getString(R.string.days_0614));

        // 와인데이
        date = new DateTime().withMonthOfYear(10).withDayOfMonth(14).withTime(0, 0, 0, 0);
        if (date.isAfter(today)) {
            addKoreanAnniv(today, date, getString(R.string.days_1014));
        }
        date = new DateTime().withMonthOfYear(10).withDayOfMonth(14).withTime(0, 0, 0, 0).plusYears(1);
        addKoreanAnniv(today, date, getString(R.string.days_1014));

        // 빼빼로데이
        date = new DateTime().withMonthOfYear(11).withDayOfMonth(11).withTime(0, 0, 0, 0);
        if (date.isAfter(today)) {
            addKoreanAnniv(today, date, getString(R.string.days_1111));
        }
        date = new DateTime().withMonthOfYear(11).withDayOfMonth(11).withTime(0, 0, 0, 0).plusYears(1);
        addKoreanAnniv(today, date, getString(R.string.days_1111));

        // 크리스마스
        date = new DateTime().withMonthOfYear(12).withDayOfMonth(25).withTime(0, 0, 0, 0);
        if (date.isAfter(today)) {
            addKoreanAnniv(today, date, getString(R.string.days_1225));
        }
        date = new DateTime().withMonthOfYear(12).withDayOfMonth(25).withTime(0, 0, 0, 0).plusYears(1);
        addKoreanAnniv(today, date, getString(R.string.days_1225));
    }

    /**
     * Shared by every fixed day: builds one non-editable entry and runs the same highlight and
     * passed-or-future logic as the other add methods.
     */
    private void addKoreanAnniv(DateTime today, DateTime date, String title) {
        Anniversary anniv = new Anniversary();
        // The id is taken from the date's milliseconds, so this year's and next year's rows of the
        // same day get different ids.
        anniv.id = "couple_" + (int) date.getMillis();
        anniv.date = date;
        anniv.title = title;
        // Fixed days repeat yearly. User and milestone entries use REPEAT_NONE.
        anniv.repeat = Anniversary.REPEAT_YEARLY;
        anniv.editable = false;

        int daysBetween = Days.daysBetween(today, anniv.date).getDays(); // date - today
        // Dates reaching this method are strictly after today, so this branch is not taken from
        // addKoreanAnniv and every row gets a dday.
        if (anniv.date.isBeforeNow()) {
            anniv.passed = Math.abs(Days.daysBetween(anniv.date, today).getDays());
            if (anniv.date.toString("yyyy-MM-dd").equals(today.toString("yyyy-MM-dd")) && isFirstDday) {
                upcomingCandidate = daysBetween;
                upcomingId = anniv.id;
                isFirstDday = false;
            }
        } else {
            if (upcomingCandidate > daysBetween) {
                upcomingCandidate = daysBetween;
                upcomingId = anniv.id;
            }
            anniv.dday = Utils.getDaysBetween(anniv);
        }
        dataList.add(anniv);
    }
}
