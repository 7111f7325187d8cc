/*
 * Shows a custom lock screen over the system keyguard: a clock, the date, the day count from
 * AppCache, a background image, and a glow-pad control whose handle shows the saved profile photo.
 * onCreate sets the window flags and builds the views and ads. On devices with hardware keys below
 * Android M, it also engages HomeKeyLocker. onResume re-locks those keys, registers a time-tick
 * receiver and refreshes the clock; onPause releases the lock and unregisters the receiver.
 * Glow-pad targets 0, 1 and 2 dismiss the screen, open a camera or place a call. Korean locales
 * get an AdFit banner that falls back to AdMob on failure; other locales get AdMob directly.
 */
package com.dorroria.lovedays;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.kakao.adfit.ads.ba.BannerAdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.dorroria.lovedays.utils.AppCache;
import com.dorroria.lovedays.utils.CircularImageDrawable;
import com.dorroria.lovedays.utils.HomeKeyLocker;
import com.dorroria.lovedays.utils.Utils;

import java.io.File;
import java.util.Locale;

import net.frakbot.glowpadbackport.GlowPadView;

import org.joda.time.DateTime;

public class LockScreenActivity extends AppCompatActivity {

    private Context ctx;
    private ImageView background;
    private TextView time;
    private TextView ampm;
    private TextView date;
    private TextView dday;

    private HomeKeyLocker homeKeyLocker;

    /**
     * A new receiver is created on every onResume and unregistered in onPause, so this always
     * holds the one currently registered.
     */
    private MinuteBroadcastReceiver receiver;
    private GlowPadView glowpad;

    private Handler handler = new Handler();
    private SharedPreferences pref;
    private AdView admobView;
    private BannerAdView adfitView;
    private CircularImageDrawable cid;
    /**
     * Starts true and is cleared only when the launch intent carries from_settings set to true;
     * initAds then hides both banners.
     */
    private boolean showAd = true;
    /**
     * Kept in a field so the Picasso load callback stays strongly referenced while the load runs;
     * it is created once and reused on later calls.
     */
    private Target target;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing 0 for both animations makes the lock screen appear without a transition.
        overridePendingTransition(0, 0);

        // With no layout limits the window extends under the system bars, which is why the root
        // view is padded by the navigation bar height just below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        setContentView(R.layout.activity_lockscreen);

        if(Utils.hasSoftNavigationBar(LockScreenActivity.this)) {
            findViewById(R.id.root).setPadding(0, 0, 0, Utils.getNavigationBarHeight(LockScreenActivity.this));
        }

        ctx = this;
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A relaunch from the recents list goes to BaseActivity instead. finish() does not return
        // early, so the rest of onCreate still runs on this instance.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            Intent intent = new Intent(this, BaseActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
            finish();
        }

        ViewConfiguration config = ViewConfiguration.get(this);
        boolean hasMenuKey = config.hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        // The key lock is used only when the device reports a hardware menu, back or home key and
        // runs below API 23; onResume repeats the same test.
        if ((hasMenuKey || hasBackKey || hasHomeKey) && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            homeKeyLocker = new HomeKeyLocker();
            homeKeyLocker.lock(LockScreenActivity.this);
        }

        // Lets this window show above the keyguard and dismisses a non-secure keyguard when it
        // comes to front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        Intent intent = getIntent();
        if(intent != null){
            if(intent.getBooleanExtra("from_settings", false)){
                showAd = false;
            }
        }

        initViews();
        initAds();
    }

    /**
     * Both banners start in a fixed state (AdMob visible, AdFit gone). A Korean default language
     * chooses AdFit, any other language AdMob, and ads off or showAd false hide both.
     */
    private void initAds(){
        admobView = findViewById(R.id.adView);
        adfitView = findViewById(R.id.adfit);

        admobView.setVisibility(View.VISIBLE);
        adfitView.setVisibility(View.GONE);

        if(AppCache.getInstance().isAdOn &&
                showAd) {
            String lang = Locale.getDefault().getLanguage();
            if("ko".equals(lang)){
                showAdfit();
            } else {
                showAdMob();
            }
        } else {
            admobView.setVisibility(View.GONE);
            adfitView.setVisibility(View.GONE);
        }
    }

    /**
     * The listener is attached after loadAd. A loaded ad makes AdMob visible and hides AdFit; a
     * failure is only logged, so the banners keep whatever visibility they had.
     */
    private void showAdMob(){
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Start loading the ad in the background.
        admobView.loadAd(adRequest);
        admobView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                admobView.setVisibility(View.VISIBLE);
                adfitView.setVisibility(View.GONE);
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int error) {
                Log.d("ADMOB", "onAdFailedToLoad(" + error + ")");
            }
        });
    }

    private void showAdfit(){
        // Both banners are hidden until AdFit reports a load.
        if(adfitView==null) return;
        adfitView.setVisibility(View.VISIBLE);
        admobView.setVisibility(View.GONE);
        adfitView.setClientId("YOUR_ADFIT_CLIENT_ID");
        adfitView.setAdListener(new com.kakao.adfit.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("ADFIT", "onAdLoaded");
            }
            @Override
            public void onAdFailed(int errorCode) {
                Log.d("ADFIT", "onAdFailed(" + errorCode + ")");

                // An AdFit failure switches to AdMob; showAdfit has set the AdMob view to GONE, so
                // it reappears only once its own onAdLoaded runs.
                showAdMob();
            }
            @Override
            public void onAdClicked() {
            }
        });
        adfitView.loadAd();
    }

    /**
     * Looks up the views and applies the asset fonts before anything reads them. It then loads the
     * background, wires the day-count tap and the glow-pad targets, and finally loads the profile
     * photo and fills in the clock.
     */
    private void initViews() {

        background = findViewById(R.id.lockscreen_background);

        time = findViewById(R.id.lockscreen_time);
        ampm = findViewById(R.id.lockscreen_time_ampm);
        date = findViewById(R.id.lockscreen_date);
        dday = findViewById(R.id.lockscreen_dday);

        time.setTypeface(Typeface.createFromAsset(getAssets(),"Roboto-Thin.ttf"));
        ampm.setTypeface(Typeface.createFromAsset(getAssets(),"Roboto-Thin.ttf"));
        dday.setTypeface(Typeface.createFromAsset(getAssets(),"Roboto-Light.ttf"));

        setBackground();

        dday.setText(String.valueOf(AppCache.getInstance().getDays()));

        // Tapping the day count opens BaseActivity and closes the lock screen.
        dday.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(LockScreenActivity.this, BaseActivity.class);
                startActivity(intent);
                finish();
            }
        });

        glowpad = findViewById(R.id.glowpad);

        glowpad.setPointsMultiplier(8);
        glowpad.setOnHilightedListener(new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }
        });
        glowpad.setOnTriggerListener(new GlowPadView.OnTriggerListener() {
            @Override
            public void onTrigger(View v, int target) {
                // target is the index of the glow-pad target the handle was released on; indices
                // other than 0 to 2 do nothing.
                switch(target){
                    case 0:
                        finish();
                        // The fade animations are set right after finish() so they apply to
                        // leaving this screen.
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        break;
                    case 1:
                        // Camera
                        Intent i = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                            // The secure camera action can open over the keyguard. If no activity
                            // handles it, the plain still-image action is tried; if none handles
                            // that either, the lock screen stays as it is.
                            i = new Intent ("android.media.action.STILL_IMAGE_CAMERA_SECURE");
                        }else{
                            i = new Intent ("android.media.action.STILL_IMAGE_CAMERA");
                        }
                        try{
                            startActivity(i);
                        }catch (Exception e){
                            i = new Intent ("android.media.action.STILL_IMAGE_CAMERA");
                            try{
                                startActivity(i);
                            }catch (ActivityNotFoundException e2){
                            }
                        }
                        break;
                    case 2:
                        // Call
                        String phoneNum = AppCache.getInstance().phoneNum;
                        // With no stored number, the swipe opens PhoneNumberInputActivity so one
                        // can be entered.
                        if(phoneNum != null && !phoneNum.isEmpty()) {
                            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
                            // CALL_PHONE must be granted before ACTION_CALL starts; if it is
                            // missing, the permissions are requested with request code 0 and this
                            // swipe places no call.
                            int permissionCheck = ActivityCompat.checkSelfPermission(LockScreenActivity.this, Manifest.permission.CALL_PHONE);
                            if(permissionCheck == PackageManager.PERMISSION_GRANTED){
                                startActivity(callIntent);
                                Toast.makeText(LockScreenActivity.this, getString(R.string.action_call), Toast.LENGTH_LONG).show();
                            } else {
                                ActivityCompat.requestPermissions(LockScreenActivity.this, new String[]{
                                        Manifest.permission.CALL_PHONE,
                                        Manifest.permission.READ_PHONE_STATE
                                },0);
                            }
                        } else {
                            Intent intent = new Intent(LockScreenActivity.this, PhoneNumberInputActivity.class);
                            startActivity(intent);
                        }
                        break;
                }
            }
            @Override
            public void onReleased(View v, int handle) {
            }
            @Override
            public void onGrabbedStateChange(View v, int handle) {
            }
            @Override
            public void onGrabbed(View v, int handle) {

            }

            @Override
            public void onFinishFinalAnimation() {

            }
        });

        setProfilePicture();
        refreshDateTime();
    }

    /**
     * The handle image is 72dp square, resized and center-cropped by Picasso. A null preference
     * leaves the glow pad's own handle drawable.
     */
    private void setProfilePicture(){
        String profilePath = pref.getString("pref_profile_path_r", null);
        final int px = Utils.dpToPx(72);
        if(target == null) {
            target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The circular drawable is built only from the first bitmap delivered; later
                    // loads on the same activity reuse it.
                    if (cid == null) {
                        cid = new CircularImageDrawable(bitmap);
                    }
                    glowpad.setHandleDrawable(cid, px, px);
                    glowpad.invalidate();
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
        }

        if(profilePath != null) {
            Picasso.get().load(Uri.fromFile(new File(profilePath))).resize(px, px).centerCrop().into(target);
        }
    }

    /**
     * A non-zero preset resource id takes precedence over the stored file path.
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
     * Images are decoded at half the display size and center-cropped; for example, a 1080x1920
     * display gives 540x960. A resId of 0 falls back to wallpaper_01.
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

    /**
     * A null or empty path falls back to wallpaper_01; otherwise the file is loaded at half the
     * display size.
     */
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

    /**
     * Called from initViews, onResume and every minute tick, so the clock, date and day count stay
     * current.
     */
    private void refreshDateTime(){
        DateTime now = new DateTime();
        // "hh:mm" is 12-hour, so 13:05 shows 01:05. The AM/PM label comes from the 24-hour value,
        // so hour 12 is PM and hour 0 shows 12:xx AM.
        time.setText(now.toString("hh:mm"));
        if(now.getHourOfDay() >= 12){
            ampm.setText("PM");
        } else {
            ampm.setText("AM");
        }

        // The Korean formatter output uses @ and # markers that are replaced with the localized
        // month and day words, followed by the full weekday name. Other languages get the
        // semi-long format and a short weekday.
        if(Locale.getDefault().getLanguage().equals("ko")) {
            date.setText(now.toString(Utils.getShortDateTimeFormatter())
                    .replace("@", getString(R.string.month))
                    .replace("#", getString(R.string.day)) + " " + now.dayOfWeek().getAsText(Locale.getDefault()));
        } else {
            date.setText(now.toString(Utils.getSemiLongDateTimeFormatter()) + " " + now.dayOfWeek().getAsShortText());
        }

        // Refreshing the count on each tick lets it advance once the day changes while the screen
        // stays open.
        dday.setText(String.valueOf(AppCache.getInstance().getDays()));
    }

    @Override
    public void onPause(){
        super.onPause();

        // Undoes the key lock and the receiver registration made in onResume, so both stay paired
        // across pause and resume cycles.
        if(homeKeyLocker!=null) {
            homeKeyLocker.unlock();
        }

        if(receiver!=null){
            unregisterReceiver(receiver);
        }

        if(adfitView!=null){
            adfitView.pause();
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Returns the glow-pad handle to its resting position without animation each time the
        // screen comes back.
        glowpad.reset(false);

        ViewConfiguration config = ViewConfiguration.get(this);
        boolean hasMenuKey = config.hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        if ((hasMenuKey || hasBackKey || hasHomeKey) && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if(homeKeyLocker == null) {
                homeKeyLocker = new HomeKeyLocker();
            }
            homeKeyLocker.lock(LockScreenActivity.this);
        }

        receiver = new MinuteBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(receiver, intentFilter);

        // The soft keyboard is hidden after a 500 ms delay rather than immediately.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.hideSoftKeyboard(LockScreenActivity.this);
            }
        }, 500);

        refreshDateTime();

        if(adfitView!=null){
            adfitView.resume();
        }
    }

    /**
     * 1분마다 현재시간 갱신하는 receiver
     */
    private class MinuteBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_TIME_TICK is registered, which the system sends once a minute; the
            // action is still checked before refreshing.
            if(intent.getAction().equals(Intent.ACTION_TIME_TICK)){
                refreshDateTime();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ViewConfiguration config = ViewConfiguration.get(this);
        boolean hasMenuKey = config.hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        // homeKeyLocker is non-null only where onCreate or onResume created it, so the null check
        // limits the unlock to those devices.
        if (homeKeyLocker != null && (hasMenuKey || hasBackKey || hasHomeKey)) {
            homeKeyLocker.unlock();
        }

        if(adfitView!=null){
            adfitView.destroy();
        }
        if(admobView!=null){
            admobView.destroy();
        }
    }

    // Back key is ignored on the lock screen
    @Override
    public void onBackPressed() {
        return;
    }

}
