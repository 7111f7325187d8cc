/*
 * Shows a lock-screen variant in which a pager swipes between a LockerFragment page and a
 * DaysFragment page over a background image, with an AdMob banner when ads are on. HomeKeyLocker
 * is engaged whenever the device reports hardware menu, back or home keys, without an API-level
 * limit. It is released in onPause, re-engaged in onResume and released again in onDestroy. The
 * adapter records each fragment it creates in the activity's fields.
 */
package com.dorroria.lovedays;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.dorroria.lovedays.fragments.DaysFragment;
import com.dorroria.lovedays.fragments.LockerFragment;
import com.dorroria.lovedays.utils.AppCache;
import com.dorroria.lovedays.utils.CustomViewPager;
import com.dorroria.lovedays.utils.HomeKeyLocker;
import com.dorroria.lovedays.utils.Utils;

import java.io.File;

public class LockScreenPagerActivity extends AppCompatActivity {

    public CustomViewPager pager;
    private PagerAdapter pagerAdapter;
    private ImageView background;
    private LockerFragment lockerFragment;
    private DaysFragment daysFragment;
    private HomeKeyLocker homeKeyLocker;
    private Handler handler = new Handler();
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockscreen_pager);

        // A relaunch from recents is sent to BaseActivity. finish() does not stop onCreate, so the
        // pager and ads are still set up.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            Intent intent = new Intent(this, BaseActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
            finish();
        }

        // The same key test is repeated in onResume and onDestroy; onDestroy relies on it to know
        // that homeKeyLocker was created here.
        if (ViewConfiguration.get(this).hasPermanentMenuKey() || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
                || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME)) {
            homeKeyLocker = new HomeKeyLocker();
            homeKeyLocker.lock(this);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Init
        pager = findViewById(R.id.pager);
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // With two pages the limit is 1, so the page not on screen is kept alive instead of being
        // destroyed.
        pager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        pager.setPagingEnabled(true);

        background = findViewById(R.id.lockscreen_background);
        setBackground();

        initAds();
    }

    private void initAds(){
        adView = findViewById(R.id.adView);
        // The banner is hidden only when ads are off. Otherwise it becomes visible on load, and
        // until then it keeps the visibility set in the layout.
        if(AppCache.getInstance().isAdOn) {
            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            // Start loading the ad in the background.
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * A non-zero preset id wins; otherwise the stored path is used, falling back to wallpaper_01
     * when it is null or empty.
     */
    public void setBackground(){
        int resId = AppCache.getInstance().bgPresetId;
        String bgPath = AppCache.getInstance().bgPath;
        if(resId != 0){
            setBackgroundByRes(resId);
        } else {
            setBackgroundByPath(bgPath);
        }
    }

    /**
     * Loads the image at half the display size, center-cropped; a 720x1280 display gives 360x640.
     */
    public void setBackgroundByRes(int resId){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        if(resId==0){
            background.setVisibility(View.VISIBLE);
            Picasso.get().load(R.drawable.wallpaper_01).resize(width/2,height/2).centerCrop().into(background);
        } else {
            background.setVisibility(View.VISIBLE);
            Picasso.get().load(resId).resize(width/2,height/2).centerCrop().into(background);
        }
    }

    public void setBackgroundByPath(String path){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        if(path==null || path.isEmpty()){
            background.setVisibility(View.VISIBLE);
            Picasso.get().load(R.drawable.wallpaper_01).resize(width/2,height/2).centerCrop().into(background);
        } else {
            File file = new File(path);
            background.setVisibility(View.VISIBLE);
            Picasso.get().load(Uri.fromFile(file)).resize(width/2,height/2).centerCrop().into(background);
        }
    }

    private void hideNavBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Releases the key lock while paused; onResume engages it again.
        if(homeKeyLocker!=null) {
            homeKeyLocker.unlock();
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        if (ViewConfiguration.get(this).hasPermanentMenuKey() || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
                || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME)) {
            if(homeKeyLocker == null) {
                homeKeyLocker = new HomeKeyLocker();
            }
            homeKeyLocker.lock(this);
        }

        // After 500 ms the navigation bar is hidden in sticky immersive mode and the soft keyboard
        // is dismissed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideNavBar();
                Utils.hideSoftKeyboard(LockScreenPagerActivity.this);
            }
        }, 500);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (ViewConfiguration.get(this).hasPermanentMenuKey() || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
                || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME)) {
            // homeKeyLocker is non-null here because onCreate created it under this same
            // device-key condition.
            homeKeyLocker.unlock();
        }
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Serves exactly two pages: position 0 is a LockerFragment and position 1 a DaysFragment, each
     * stored in the activity's fields. FragmentPagerAdapter calls getItem only when no fragment
     * for that position exists in the manager yet, so the fields are set only at that moment.
     */
    public class PagerAdapter extends FragmentPagerAdapter {
        private Fragment mCurrentFragment;

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position){
                case 0:
                    fragment = LockerFragment.newInstance(position);
                    lockerFragment = (LockerFragment)fragment;
                    break;
                case 1:
                    fragment = DaysFragment.newInstance(position);
                    daysFragment = (DaysFragment)fragment;
                    break;
            }
            return fragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records whichever fragment the pager reports as primary so getCurrentFragment
            // returns the page on screen.
            if (getCurrentFragment() != object) {
                mCurrentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
