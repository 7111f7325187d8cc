/*
 * Sets up the process: starts Crashlytics, stores the application context for static users such as
 * AppCache and getTracker, schedules a daily midnight broadcast and initializes the Mobile Ads
 * SDK. Analytics trackers are created on first request, one per TrackerName, and cached.
 */
package com.dorroria.lovedays;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.dorroria.lovedays.utils.AppCache;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

import org.joda.time.DateTime;

/**
 * global application class
 */
public class BaseApplication extends Application {

	public static final String PROPERTY_ID = "YOUR_GA_PROPERTY_ID";

	/**
	 * Enum used to identify the tracker that needs to be used for tracking.
	 */
	public enum TrackerName {

		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}
	
	/**
	 * Filled by getTracker; because it is static, there is one tracker per name in the process.
	 */
	static HashMap<TrackerName, Tracker> sTrackers = new HashMap<TrackerName, Tracker>();

	private static Context context;

	public void onCreate() {
		super.onCreate();

		Fabric.with(this, new Crashlytics());

		// The context is stored before AppCache receives it and before any getTracker call needs
		// it.
		BaseApplication.context = this;
	    AppCache.setContext(BaseApplication.context);
		setDateChangeAlarm();

		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});

	}

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here, before onCreate, lets classes in secondary dex files load.
        MultiDex.install(this);
    }

	/**
	 * Gets the default {@link Tracker} for this Application.
	 * 
	 * @return tracker
	 */
	synchronized public static Tracker getTracker(TrackerName trackerId) {
		// Synchronized so two threads asking for the same name cannot create two trackers.
		// APP_TRACKER uses PROPERTY_ID, GLOBAL_TRACKER uses an XML config, and any other name uses
		// the ecommerce config.
		if (!sTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
			Tracker t = null;
			if (trackerId == TrackerName.APP_TRACKER) {
				t = analytics.newTracker(PROPERTY_ID);
			} else if (trackerId == TrackerName.GLOBAL_TRACKER) {
				t = analytics.newTracker(R.xml.global_tracker);
			} else {
				t = analytics.newTracker(R.xml.ecommerce_tracker);
			}
			sTrackers.put(trackerId, t);

		}
		
		return sTrackers.get(trackerId);
	}

	private void setDateChangeAlarm() {
		try {
			final String action = "com.dorroria.lovedays.ACTION_DATE_CHANGED";
		   	AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(getApplicationContext(), DateChangeReceiver.class);
            intent.setAction(action);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Fires first at the next local midnight and then every day; started at 22:30, it
			// first fires at 00:00. The same action, request code 0 and FLAG_UPDATE_CURRENT make a
			// restart reuse the PendingIntent, so the alarm is replaced rather than duplicated.
			DateTime tomorrow = new DateTime().plusDays(1).withTime(0, 0, 0, 0);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, tomorrow.getMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
