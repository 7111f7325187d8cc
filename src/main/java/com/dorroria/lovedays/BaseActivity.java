/*
 * Hosts the app's three-page swipe screen (days list, main, settings) over a full-screen
 * background image and coordinates everything around it. onCreate lays the window out edge to
 * edge, then builds the pager and tabs, loads the bottom banner and an exit-dialog ad, checks for
 * a Play update and checks the overlay permission, in that order, since later steps read pref and
 * views set by earlier ones. The pager adapter hands the DaysFragment and MainFragment instances
 * back into fields that the fragment callbacks, onResume and onNewIntent use to push refreshes.
 * Day-refresh requests share one static timestamp, so requests that arrive within two seconds of
 * an accepted one are dropped.
 */
package com.dorroria.lovedays;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.ba.BannerAdView;
import com.squareup.picasso.Picasso;
import com.dorroria.lovedays.fragments.DaysFragment;
import com.dorroria.lovedays.fragments.MainFragment;
import com.dorroria.lovedays.fragments.SettingsFragment;
import com.dorroria.lovedays.utils.AppCache;
import com.dorroria.lovedays.utils.Utils;

import java.io.File;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Main Activity (FrameLayout + ViewPager)
 */
public class BaseActivity extends AppCompatActivity implements FragmentEventListener{

	/**
	 * Milliseconds after an accepted days refresh during which further refresh requests are
	 * ignored.
	 */
	private static final int DAYS_REFRESH_INTERVAL = 2000;
	/**
	 * Time of the last accepted refresh. It is static, so onStartWith0Changed and onDaysRefresh
	 * share it and it outlives one activity instance in the process; zero means no refresh yet.
	 */
	private static long DAYS_REFRESH_REQUEST_TIMESTAMP;
	
	private SectionsPagerAdapter pagerAdapter; 
	
	private ViewPager pager; 
	private TabLayout tabStrip;
	
	private ImageView bg, overlay;

    private FrameLayout adviewLayout;
	private AdView admobBanner, admobSquare;
	private BannerAdView adfitBanner, adfitSquare;

    private DaysFragment daysFragment;
    private MainFragment mainFragment;

    private SharedPreferences pref;

    private int currentPageSelected = FRAGMENT_MAIN;

    /**
     * Page indexes, used both as tab positions and as the SectionsPagerAdapter.getItem cases; they
     * must match the order of ICON_LIST.
     */
    public static final int FRAGMENT_DAYS = 0;
    public static final int FRAGMENT_MAIN = 1;
	public static final int FRAGMENT_SETTINGS = 2;


    /**
     * Request codes that onActivityResult uses to tell the immediate update flow apart from the
     * overlay-permission settings screen.
     */
    public static final int REQUEST_CODE_UPDATE = 10;
    public static final int REQUEST_CODE_LOCKSCREEN = 11;


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved bundle keeps the framework from restoring old
        // fragments. A non-null bundle instead makes onRestoreInstanceState relaunch the activity,
        // so none of the setup below runs in that case.
        super.onCreate(null);
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        } else {
            // FLAG_LAYOUT_NO_LIMITS lets content extend under the system bars; setStatusBar and
            // the bottom padding below offset for that.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            setContentView(R.layout.activity_base);
            // With on-screen navigation keys, the root gets bottom padding equal to their height
            // so content is not drawn beneath them.
            if (Utils.hasSoftNavigationBar(this)) {
                findViewById(R.id.root).setPadding(0, 0, 0, Utils.getNavigationBarHeight(this));
            }
            // pref must be set before initViews, because its first-launch check reads it.
            pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            initViews();
            initAds();
            prepareSquareBanner();
            checkUpdate();

//          check canDrawOver
            checkWindowPermission();

        }
    }

    /**
     * Acts only when the lock screen is on, the device runs Android 8.0 or later and the
     * draw-over-apps permission is missing: a toast explains, then two seconds later the overlay
     * settings page for this package opens. The outcome returns to onActivityResult under
     * REQUEST_CODE_LOCKSCREEN.
     */
    private void checkWindowPermission() {
        if (AppCache.getInstance().isLockerOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !Utils.isSystemAlertGranted(this)) {
            Toast.makeText(this, getString(R.string.prem_overlay), Toast.LENGTH_SHORT).show();
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQUEST_CODE_LOCKSCREEN);
                }
            }, 2000);
        }
    }

    private void checkUpdate() {
        // Day of the year on which the user last turned down an update, written in
        // onActivityResult; -1 means never.
        int lastCheck = pref.getInt("pref_update_adk_day", -1);
        // Checks if the user never declined, declined more than 30 days ago, or the difference is
        // negative after a year change. For example, declined on day 350 and today is day 10 gives
        // -340, so it checks; day 350 against day 360 gives 10, so it skips.
        if (lastCheck == -1 || DateTime.now().dayOfYear().get() - lastCheck > 30 || DateTime.now().dayOfYear().get() - lastCheck < 0) {
            try {
                final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
                Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
                appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                    @Override
                    public void onSuccess(AppUpdateInfo appUpdateInfo) {
                        try {
                            // Only an immediate update is started; if just a flexible update is
                            // allowed, nothing happens. The result arrives in onActivityResult
                            // with REQUEST_CODE_UPDATE.
                            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, BaseActivity.this, REQUEST_CODE_UPDATE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    }
                });
            } catch (Exception e) {
                // Failures while creating the manager or querying are logged to Crashlytics, and
                // the screen carries on without an update.
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Pushes the 52 dp tab strip down by the status bar height, read from the platform
     * "status_bar_height" dimension, because the window draws under the status bar. If that
     * resource is not found, the margin stays 0.
     */
    private void setStatusBar() {
        LinearLayout.LayoutParams params;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        int result = 0;
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(52));
        params.setMargins(0, result, 0, 0);
        tabStrip.setLayoutParams(params);
    }

	/**
     * binds views and sets up the pager and tabs
     */
    private void initViews() {
        pager = findViewById(R.id.pager);
        tabStrip = findViewById(R.id.tabs);
        bg = findViewById(R.id.background);
        overlay = findViewById(R.id.overlay);
        admobBanner = findViewById(R.id.adView);
        adfitBanner = findViewById(R.id.adfit);
        adviewLayout = findViewById(R.id.fl_adview);

        setStatusBar();

        // There are three pages, so a limit of 2 keeps all of them alive at once, which keeps
        // daysFragment and mainFragment attached while another page shows.
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setOffscreenPageLimit(2);

        // Each tab gets a custom view from tab_main whose icon is the ICON_LIST selector for that
        // page, in page order.
        tabStrip.removeAllTabs();
        View tab1 = getLayoutInflater().inflate(R.layout.tab_main, null);
        tab1.findViewById(R.id.icon).setBackgroundResource(pagerAdapter.ICON_LIST[0]);
        View tab2 = getLayoutInflater().inflate(R.layout.tab_main, null);
        tab2.findViewById(R.id.icon).setBackgroundResource(pagerAdapter.ICON_LIST[1]);
        View tab3 = getLayoutInflater().inflate(R.layout.tab_main, null);
        tab3.findViewById(R.id.icon).setBackgroundResource(pagerAdapter.ICON_LIST[2]);
        tabStrip.addTab(tabStrip.newTab().setCustomView(tab1));
        tabStrip.addTab(tabStrip.newTab().setCustomView(tab2));
        tabStrip.addTab(tabStrip.newTab().setCustomView(tab3));
        // Swiping the pager selects the matching tab; the tab listener below does the reverse. The
        // current-item checks keep the two from setting a page that is already showing.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabStrip));
        tabStrip.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The days and settings pages dim the background with a fading translucent
                // overlay; the main page swaps in its own overlay image with no animation.
                switch (tab.getPosition()) {
                    case FRAGMENT_DAYS:
                        if(pager.getCurrentItem()!=FRAGMENT_DAYS)pager.setCurrentItem(FRAGMENT_DAYS);
                        fadeIn();
                        break;
                    case FRAGMENT_MAIN:
                        if(pager.getCurrentItem()!=FRAGMENT_MAIN)pager.setCurrentItem(FRAGMENT_MAIN);
                        fadeOut();
                        break;
                    case FRAGMENT_SETTINGS:
                        if(pager.getCurrentItem()!=FRAGMENT_SETTINGS)pager.setCurrentItem(FRAGMENT_SETTINGS);
                        fadeIn();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Starts on the middle page, the main one, rather than page 0.
        pager.setCurrentItem(FRAGMENT_MAIN);
        checkFirstLaunch();
	}

    private void checkFirstLaunch() {
        // The flag defaults to true, so the first run opens the date entry screen. askFirstMeet
        // clears the flag before launching, so later starts do not ask again even if the user
        // backs out.
        if (pref.getBoolean("pref_first_launch", true)) {
            askFirstMeet();
        }
    }

    private void askFirstMeet() {
        pref.edit().putBoolean("pref_first_launch", false).apply();
        Intent intent = new Intent(BaseActivity.this, DateInputActivity.class);
        // Extras passed to DateInputActivity: edit mode, the first-launch title and a first_launch
        // flag.
        intent.putExtra("edit", true);
        intent.putExtra("title", getString(R.string.first_launch));
        intent.putExtra("first_launch", true);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }
	
	/**
	 * load banner ad into layout
	 */
	private void initAds() {
        // With ads on, a Korean locale tries AdFit first and any other locale uses AdMob; with ads
        // off, the banner container is hidden.
        if (AppCache.getInstance().isAdOn) {
            if ("ko".equals(Locale.getDefault().getLanguage())) {
                showAdfit();
            } else {
                showAdmob();
            }
        } else {
            adviewLayout.setVisibility(View.GONE);
        }
	}

    /**
     * Builds the exit dialog's square ad and starts loading it at startup, whether or not ads are
     * on, so it can be ready when back is pressed. The language test matches the one in
     * onBackPressed, which picks adfitSquare or admobSquare the same way.
     */
    private void prepareSquareBanner() {
        if ("ko".equals(Locale.getDefault().getLanguage())) {
            adfitSquare = new BannerAdView(this);
            adfitSquare.setClientId("YOUR_ADFIT_SQUARE_CLIENT_ID");
            adfitSquare.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d("ADFIT", "SQUARE: onAdLoaded");
                }
                @Override
                public void onAdFailed(int i) {
                    Log.d("ADFIT", "SQUARE: onAdFailed");
                }
                @Override
                public void onAdClicked() {
                    Log.d("ADFIT", "SQUARE: onAdClicked");
                }
            });
            adfitSquare.loadAd();

        } else {
            admobSquare = new AdView(BaseActivity.this);
            admobSquare.setAdSize(AdSize.MEDIUM_RECTANGLE);
            admobSquare.setAdUnitId("YOUR_ADMOB_SQUARE_AD_UNIT_ID");
            admobSquare.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * If the AdFit banner fails to load, this falls through to showAdmob, so Korean users can
     * still get an AdMob banner.
     */
    private void showAdfit() {
        adfitBanner.setClientId("YOUR_ADFIT_BANNER_CLIENT_ID");
        adfitBanner.setAdListener(new com.kakao.adfit.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("ADFIT", "onAdLoaded");
                // The container appears only once an ad has loaded, and the other network's view
                // is hidden so only one banner fills the slot.
                adviewLayout.setVisibility(View.VISIBLE);
                adfitBanner.setVisibility(View.VISIBLE);
                admobBanner.setVisibility(View.GONE);
            }
            @Override
            public void onAdFailed(int i) {
                Log.d("ADFIT", "onAdFailed(" + i + ")");
                showAdmob();
            }
            @Override
            public void onAdClicked() {

            }
        });
        adfitBanner.loadAd();
    }

    /**
     * If AdMob also fails, setAdviewVisibility hides the whole ad area.
     */
    private void showAdmob() {
        AdRequest adRequest = new AdRequest.Builder().build();
        admobBanner.loadAd(adRequest);
        admobBanner.setAdListener(new com.google.android.gms.ads.AdListener(){
            @Override
            public void onAdLoaded() {
                Log.d("ADMOB", "onAdLoaded");
                adviewLayout.setVisibility(View.VISIBLE);
                admobBanner.setVisibility(View.VISIBLE);
                adfitBanner.setVisibility(View.GONE);
                super.onAdLoaded();
            }
            @Override
            public void onAdFailedToLoad(int i) {
                Log.d("ADMOB", "onAdFailedToLoad(" + i + ")");
                setAdviewVisibility(View.GONE);
                super.onAdFailedToLoad(i);
            }
        });
    }

	/**
	 * Applies one visibility to the container and to both banner views.
	 */
	private void setAdviewVisibility(int visibility) {
        adviewLayout.setVisibility(visibility);
        admobBanner.setVisibility(visibility);
        adfitBanner.setVisibility(visibility);
    }

    public void fadeIn() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        overlay.startAnimation(anim);
        overlay.setImageResource(R.drawable.black_transparent);
    }

    public void fadeOut(){
        overlay.setImageResource(R.drawable.overlay_main);
    }

	/**
	 * apply background (preset or file) and update widgets
	 */
	public void setBackground() {
        int presetId = AppCache.getInstance().bgPresetId;
        String path = AppCache.getInstance().bgPath;
        if (presetId != 0) {
            setBackgroundByRes(presetId);
        } else {
            setBackgroundByPath(path);
        }
        Utils.updateAppWidgets(this);
	}

    /**
     * Scales the image to the display size with center crop, so it fills the screen without
     * distortion; for a 1080x1920 screen both sides become exactly 1080x1920. A resId of 0 falls
     * back to wallpaper_01.
     */
    public void setBackgroundByRes(int resId) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        if (resId == 0) {
            Picasso.get().load(R.drawable.wallpaper_01)
                    .resize(width, height)
                    .centerCrop()
                    .into(bg);
        } else {
            bg.setVisibility(View.VISIBLE);
            Picasso.get().load(resId)
                    .resize(width, height)
                    .centerCrop()
                    .into(bg);
        }
    }

	/**
	 * A null path shows the default wallpaper_01; any other path loads that file, scaled and
	 * cropped the same way as in setBackgroundByRes.
	 */
	public void setBackgroundByPath(String path) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        if (path == null) {
            bg.setVisibility(View.VISIBLE);
            Picasso.get().load(R.drawable.wallpaper_01)
                    .resize(width, height)
                    .centerCrop()
                    .into(bg);
        } else {
            File file = new File(path);
            Picasso.get().load(file)
                    .resize(width, height)
                    .centerCrop()
                    .into(bg);
            bg.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * Sends the current theme color to the main and days fragments, then starts LockScreenService.
	 * Both fragment fields must already have been set by the adapter's getItem.
	 */
	public void refreshThemeColor() {
        int theme = AppCache.getInstance().colorTheme;
        mainFragment.updateThemeColor(theme);
        daysFragment.updateThemeColor(theme);

        // lock screen
        startService(new Intent(this, LockScreenService.class));
	}

	public void setCurrentItem(int index) {
		pager.setCurrentItem(index);
	}

    /**
     * Any saved state means the system recreated the activity. Instead of restoring it, a fresh
     * BaseActivity is started with CLEAR_TOP and this one finishes.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Intent intent = new Intent(this, BaseActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
            this.finish();
        }
    }

	@Override
	public void onResume() {
		super.onResume();
        // AppCache recounts days first. shouldRefresh is read once and then cleared, so the list
        // and main view are redrawn only when something has set it.
        AppCache.getInstance().refreshDays();
        if (AppCache.getInstance().shouldRefresh) {
            if (daysFragment != null) daysFragment.refreshList();
            if (mainFragment != null) mainFragment.updateDays();
            AppCache.getInstance().shouldRefresh = false;
        }
		// The AdFit banner is paused and resumed along with the activity.
		if (adfitBanner != null) adfitBanner.resume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
        if (adfitBanner != null) adfitBanner.pause();
	}
	
	@Override
	public void onDestroy() {
		// Every ad view made here is released, whether or not ads are still on.
		if (admobBanner != null) admobBanner.destroy();
		if (admobSquare != null) admobSquare.destroy();
		if (adfitBanner != null) adfitBanner.destroy();
		if (adfitSquare != null) adfitSquare.destroy();
		super.onDestroy();
	}

	/**
	 * Handles extras from other screens sent to the running activity: refresh_days redraws both
	 * fragments, refresh_wallpaper reapplies the background, text goes to the main fragment and
	 * refresh_ad hides the AdMob banner.
	 */
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            boolean refreshDays = intent.getBooleanExtra("refresh_days", false);
            if (refreshDays) {
                if (daysFragment != null) {
                    daysFragment.refreshList();
                }
                if (mainFragment != null) {
                    mainFragment.updateDays();
                }
            }
            boolean shouldUpdateWallpaper = intent.getBooleanExtra("refresh_wallpaper", false);
            if (shouldUpdateWallpaper) {
                setBackground();
            }
            String text = intent.getStringExtra("text");
            if (text != null) {
                mainFragment.updateText(text);
            }
            boolean refreshAd = intent.getBooleanExtra("refresh_ad", false);
            if (refreshAd) {
                admobBanner.setVisibility(View.GONE);
            }
        }
	}
	
	/**
	 * Message 0 arrives two seconds after the first back press and clears finishFlag, which closes
	 * the window for a second press.
	 */
	private android.os.Handler mHandler = new android.os.Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				finishFlag = false;
				break;
			}
		};
	};

	/**
	 * True from the first back press until that reset; a second press while it is true exits.
	 */
	private boolean finishFlag = false;

    /**
     * Refreshes every place that shows the day counts: the main view, the days list, the app
     * widgets and the lock screen service, subject to the shared throttle.
     */
    @Override
	public void onStartWith0Changed() {
		// update views
		long diff = (System.currentTimeMillis() - DAYS_REFRESH_REQUEST_TIMESTAMP);
		// Example: if the last refresh was accepted at 10000 ms, a call at 11500 gives a diff of
		// 1500, which is at most 2000, so it returns; a call at 12100 runs. The timestamp is
		// shared, so a refresh by either method also blocks the other.
		if (DAYS_REFRESH_REQUEST_TIMESTAMP != 0 && (diff <= DAYS_REFRESH_INTERVAL)) {
			return;
		}
		mainFragment.updateDays();
		daysFragment.refreshList();
		// The timestamp is taken after the fragment updates, so the two-second window counts from
		// when the refresh ran.
		DAYS_REFRESH_REQUEST_TIMESTAMP = System.currentTimeMillis();
		Utils.updateAppWidgets(this);

        // lock screen
        startService(new Intent(this, LockScreenService.class));
	}

    /**
     * Uses the same throttle as onStartWith0Changed but updates only the days list, not the main
     * fragment.
     */
    @Override
    public void onDaysRefresh() {
        long diff = (System.currentTimeMillis() - DAYS_REFRESH_REQUEST_TIMESTAMP);
        if (DAYS_REFRESH_REQUEST_TIMESTAMP != 0 && (diff <= DAYS_REFRESH_INTERVAL)) {
            return;
        }
        daysFragment.refreshList();
        DAYS_REFRESH_REQUEST_TIMESTAMP = System.currentTimeMillis();
        Utils.updateAppWidgets(this);

        // lock screen
        startService(new Intent(this, LockScreenService.class));
    }

    @Override
    public void onNicknameInputEntered(boolean doContinue) {

    }

    /**
     * With the "pref_ad_on" preference on (default true), back shows ExitAdDialog holding the
     * square ad loaded at startup, and the dialog's handler moves the task to the back and
     * finishes. With it off, back must be pressed twice within two seconds to exit.
     */
    @Override
	public void onBackPressed() {
        boolean adOn = pref.getBoolean("pref_ad_on", true);
        if (adOn) {
            ViewGroup banner = "ko".equals(Locale.getDefault().getLanguage()) ? adfitSquare : admobSquare;
            final ExitAdDialog exitDialog = new ExitAdDialog(BaseActivity.this, banner, new android.os.Handler() {
                @Override
                public void handleMessage(Message msg) {
                    moveTaskToBack(true);
                    finish();
                }
            });
            exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The ad view is detached from the dialog's container on dismiss because a
                    // view can have only one parent, so the same square banner can be added again
                    // on the next back press.
                    exitDialog.container.removeAllViews();
                }
            });
            exitDialog.show();
        } else {
            if (!finishFlag) {
                Toast.makeText(this, getText(R.string.action_exit_again), Toast.LENGTH_SHORT).show();
                finishFlag = true;
                if (mHandler != null) {
                    mHandler.sendEmptyMessageDelayed(0, 2000);
                }
            } else {
                moveTaskToBack(true);
                finish();
            }
        }
	}

    @Override
    public void onBgAnimationChanged() {
        setBackground();
    }

    @Override
    public void onThemeColorChanged(int themeColor) {
        refreshThemeColor();
    }

    /**
     * Creates pages on demand and stores the days and main fragment instances in the activity
     * fields as it makes them; the settings fragment is not kept. The page count comes from
     * ICON_LIST, so the array length and the getItem cases must stay in step.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private final int[] ICON_LIST = {
                R.drawable.selector_tab_days, R.drawable.selector_tab_main, R.drawable.selector_tab_settings};
        private Fragment mCurrentFragment;

        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case FRAGMENT_DAYS:
                    fragment = DaysFragment.newInstance(position);
                    daysFragment = (DaysFragment) fragment;
                    break;
                case FRAGMENT_MAIN:
                    fragment = MainFragment.newInstance(position, BaseActivity.this);
                    mainFragment = (MainFragment) fragment;
                    break;
                case FRAGMENT_SETTINGS:
                    fragment = SettingsFragment.newInstance(position, BaseActivity.this);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return ICON_LIST.length;
        }

        /**
         * Records the page the pager currently treats as primary, for getCurrentFragment.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (getCurrentFragment() != object) {
                mCurrentFragment = (Fragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK from the update flow, such as declined or cancelled, stores
        // today's day of the year, which makes checkUpdate skip the next 30 days.
        if (requestCode == REQUEST_CODE_UPDATE) {
            if (resultCode != RESULT_OK) {
                pref.edit().putInt("pref_update_adk_day", DateTime.now().dayOfYear().get()).apply();
            }
        } else if (requestCode == REQUEST_CODE_LOCKSCREEN) {
            // The permission is checked again directly rather than read from resultCode; if it is
            // still missing, a toast explains it.
            boolean success = Utils.isSystemAlertGranted(this);
            if (!success) {
                Toast.makeText(this, getString(R.string.prem_overlay_desc), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
