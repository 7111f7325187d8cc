/*
 * Builds the settings screen from a preference XML chosen by OS release, and attaches a change or
 * click handler to each preference. Most handlers copy the new value into the shared AppCache
 * singleton and then either restart LockScreenService so it picks up that state, or call the
 * static FragmentEventListener so the host activity refreshes. Some child options (sticky lock
 * screen, ticker background and nickname) are added to or removed from the pref_sub category to
 * follow their parent switch, both when the screen is built and on each change. Turning the lock
 * screen on may go through the system overlay permission screen, whose outcome is handled in
 * onActivityResult.
 */
package com.dorroria.lovedays.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.preference.Preference;

import com.takisoft.preferencex.EditTextPreference;
import com.takisoft.preferencex.PreferenceCategory;
import com.dorroria.lovedays.FragmentEventListener;
import com.dorroria.lovedays.LockScreenActivity;
import com.dorroria.lovedays.LockScreenService;
import com.dorroria.lovedays.R;
import com.dorroria.lovedays.WebViewActivity;
import com.dorroria.lovedays.utils.AppCache;
import com.dorroria.lovedays.utils.CheckBoxPreference;
import com.dorroria.lovedays.utils.Utils;

import java.util.Locale;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

public class SettingsFragment extends CustomPreferenceFragmentCompat {
	private static final String ARG_SECTION_NUMBER = "section_number";

	/**
	 * One shared instance handed out by newInstance, kept across activities.
	 */
	private static SettingsFragment instance;
	/**
	 * Static, so every handler reaches the most recently registered listener; it must be set
	 * through newInstance before a color, anniversary or start-with-0 option changes.
	 */
	private static FragmentEventListener listener;

	/**
	 * Request code used when opening the overlay permission screen.
	 */
	public static final int REQUEST_CODE_SETTING_LOCKSCREEN = 30;

	/**
	 * Returns one shared fragment; the section number is taken only on the first call, and the
	 * listener on every call, so events go to the activity that shows the fragment now.
	 */
	public static SettingsFragment newInstance(int sectionNumber, FragmentEventListener fragmentEventListener) {

		if (instance == null) {
			instance = new SettingsFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			instance.setArguments(args);
		}
		listener = fragmentEventListener;
		return instance;
	}

	@Override
	public void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey) {
		// LOLLIPOP_MR1 is API 22, so API 23 and later get preferences_v23 and older releases get
		// the plain layout.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			setPreferencesFromResource(R.xml.preferences_v23, rootKey);
		} else {
			setPreferencesFromResource(R.xml.preferences, rootKey);
		}

		final PreferenceCategory pref_sub = findPreference("pref_sub");

		final CheckBoxPreference lockscreen_sticky = findPreference("pref_lockscreen_sticky_onoff");
		// Below Android O the sticky option gets a handler that restarts the service; on O and
		// later it is removed from the category and never re-added.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

			lockscreen_sticky.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					getActivity().startService(new Intent(getActivity(), LockScreenService.class));
					AppCache.getInstance().isLockerStickyOn = (boolean)newValue;
					return true;
				}
			});
		} else {
			pref_sub.removePreference(lockscreen_sticky);
		}

		final CheckBoxPreference pref_ticker_bg = findPreference("pref_ticker_background");

		findPreference("pref_lockscreen_onoff").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The old value is read before the cache is overwritten, so the launch below
				// happens only on an off-to-on change.
				boolean wasOn = AppCache.getInstance().isLockerOn;
				AppCache.getInstance().isLockerOn = (Boolean)newValue;
				getActivity().startService(new Intent(getActivity(), LockScreenService.class));
				// The sticky option is shown only while the lock screen is on, and only on
				// releases before O.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					if ((boolean) newValue)
						pref_sub.addPreference(lockscreen_sticky);
					else
						pref_sub.removePreference(lockscreen_sticky);
				}

				if ((boolean)newValue && wasOn != (boolean)newValue) {
					// On O and later without overlay permission, a toast explains why, and the
					// permission screen opens 1.5 seconds later; otherwise LockScreenActivity
					// opens at once with from_settings set.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !Utils.isSystemAlertGranted(getActivity())) {
						Toast.makeText(getContext(), getString(R.string.prem_overlay), Toast.LENGTH_SHORT).show();
						// open the overlay permission screen once the toast has been seen
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								// The user may have left the screen in the meantime.
								if (!isAdded()) return;
								Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION
										, Uri.parse("package:" + getActivity().getPackageName()));
								startActivityForResult(intent, REQUEST_CODE_SETTING_LOCKSCREEN);
							}
						}, 1500);
					} else {
						startActivity(new Intent(getContext(), LockScreenActivity.class).putExtra("from_settings", true));
					}
				}
				// Returning true stores the new value even while the permission is still pending;
				// onActivityResult unchecks the switch if it is denied.
				return true;
			}
		});

		// Initial visibility of the sticky option follows the cached lock screen state, the same
		// rule the change handler applies later.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			if (AppCache.getInstance().isLockerOn)
				pref_sub.addPreference(lockscreen_sticky);
			else
				pref_sub.removePreference(lockscreen_sticky);
		}


		final CheckBoxPreference pref_ticker_nickname = findPreference("pref_ticker_nickname");

		final CheckBoxPreference tickerOnOff = findPreference("pref_ticker_onoff");
		tickerOnOff.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object o) {
				AppCache.getInstance().isTickerOn = (boolean)o;
				getActivity().startService(new Intent(getActivity(), LockScreenService.class));
				// The null checks allow the child options to be absent from a layout; when present
				// they are shown only while the ticker is on.
				if (pref_ticker_bg != null) {
					if ((boolean)o) {
						pref_sub.addPreference(pref_ticker_bg);
					} else {
						pref_sub.removePreference(pref_ticker_bg);
					}
				}
				if (pref_ticker_nickname != null) {
					if ((boolean)o) {
						pref_sub.addPreference(pref_ticker_nickname);
					} else {
						pref_sub.removePreference(pref_ticker_nickname);
					}
				}
				return true;
			}
		});

		pref_ticker_nickname.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				getActivity().startService(new Intent(getActivity(), LockScreenService.class));
				return true;
			}
		});

		// Initial visibility of the nickname option follows the ticker switch's stored checked
		// state.
		if (tickerOnOff.isChecked())
			pref_sub.addPreference(pref_ticker_nickname);
		else
			pref_sub.removePreference(pref_ticker_nickname);

		if (pref_ticker_bg != null) {
			pref_ticker_bg.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					AppCache.getInstance().isTickerBgTransparent = (boolean)newValue;
					getActivity().startService(new Intent(getActivity(), LockScreenService.class));
					return true;
				}
			});
		}

		ColorPickerPreference colorPref = findPreference("pref_color_theme");
		colorPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The picked color arrives as an int; it is cached and passed straight to the host
				// so it can recolor its views.
				AppCache.getInstance().colorTheme = (int) newValue;
				listener.onThemeColorChanged((int) newValue);
				return true;
			}
		});


		CheckBoxPreference show100 = findPreference("pref_anniv_show_100");
		show100.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Both anniversary switches update the cache and then ask the host to recompute
				// the day list.
				AppCache.getInstance().show100days = (boolean)newValue;
				listener.onDaysRefresh();
				return true;
			}
		});

		CheckBoxPreference showYearly = findPreference("pref_anniv_show_yearly");
		showYearly.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				AppCache.getInstance().showYearly = (boolean)newValue;
				listener.onDaysRefresh();
				return true;
			}
		});

		// This option gets a handler only when the device language is Korean.
		if (Locale.getDefault().getLanguage().equals("ko")) {
			CheckBoxPreference showPublic = findPreference("pref_anniv_public");
			showPublic.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					AppCache.getInstance().showCustom = (boolean) newValue;
					listener.onDaysRefresh();
					return true;
				}
			});
		}

		CheckBoxPreference start_with0 = findPreference("pref_start_with0");
		start_with0.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// This switch uses its own listener callback rather than the general day refresh.
				AppCache.getInstance().startWith0 = (boolean)newValue;
				listener.onStartWith0Changed();
				return true;
			}
		});

		EditTextPreference phone = findPreference("pref_phone");
		phone.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The phone number is stored through AppCache's setter rather than a direct field
				// write.
				AppCache.getInstance().setPhoneNumber((String) newValue);
				return true;
			}
		});

		Preference feedback = findPreference("pref_feedback");
		feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				intent.putExtra("title", getText(R.string.pref_feedback));
				TelephonyManager telManager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
				// An empty string is the fallback when the manager is absent, the permission is
				// missing or the line number is null, so the URL never carries the text null.
				String phoneNumber = "";
				if (telManager != null) {
					if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
						phoneNumber = telManager.getLine1Number();
						if (phoneNumber == null) phoneNumber = "";
					} else {
						String[] permission = {android.Manifest.permission.READ_PHONE_STATE};
						// The permission is requested but not awaited; this visit uses the empty
						// number, and a later visit can read it once the permission is granted.
						ActivityCompat.requestPermissions(getActivity(), permission, 0);
					}
				}
				// The Korean locale opens a different form; both prefill the same fields with
				// locale, phone number, device name, OS release and a fixed app version. The phone
				// number and device name are encoded, so a "+" or a space reaches the form as typed.
				if (Locale.getDefault().getLanguage().equals("ko")) {
					intent.putExtra("url"
							, "https://docs.google.com/forms/d/1F4hvzxHWKiYpCT7eABJ6LVyIBO5dMXvf3_2RgPFsgmU/viewform?hl="
									+ Locale.getDefault() + "&entry.1327905208=" + Uri.encode(phoneNumber)
									+ "&entry.1028659984&entry.124873978&entry.921017375=" + Uri.encode("[android] " + Utils.getDeviceName()) + "&entry.1910133050="
									+ Build.VERSION.RELEASE + "&entry.1826125863=1.0.2");
				} else {
					intent.putExtra("url", "https://docs.google.com/forms/d/1JykS29O0LjX3ci98i2FQMBX6fE_7ZHdn1k9tpwhNghk/viewform?hl="
							+ Locale.getDefault() + "&entry.1327905208=" + Uri.encode(phoneNumber)
							+ "&entry.1028659984&entry.124873978&entry.921017375=" + Uri.encode("[android] " + Utils.getDeviceName()) + "&entry.1910133050="
							+ Build.VERSION.RELEASE + "&entry.1826125863=1.0.2");
				}

				startActivity(intent);
				// Returning false lets the preference's default click handling run after the form
				// has been opened.
				return false;
			}
		});

		Preference version = findPreference("pref_version");
		// A failed version lookup only prints a stack trace and leaves the summary unset.
		try {
			version.setSummary(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ignores the request and result codes; only the current overlay permission decides what
	 * happens. If it is granted the lock screen opens, otherwise the switch is unchecked and a
	 * toast explains the permission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (Utils.isSystemAlertGranted(getActivity())) {
			startActivity(new Intent(getContext(), LockScreenActivity.class).putExtra("from_settings", true));
		} else {
			((CheckBoxPreference)findPreference("pref_lockscreen_onoff")).setChecked(false);
			Toast.makeText(getContext(), getString(R.string.prem_overlay_desc), Toast.LENGTH_SHORT).show();
		}
	}
}
