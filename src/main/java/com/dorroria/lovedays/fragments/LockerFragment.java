/*
 * Lock-screen page shown inside LockScreenPagerActivity, with a clock, a date, the AppCache
 * getDays number and a GlowPadView whose handle shows a profile photo. Dragging the handle to
 * target 0 closes the activity, target 1 starts the still-image camera, and target 2 calls a saved
 * number or asks for one. The pager is locked while the handle is held. A minute-tick receiver
 * registered in onResume and removed in onPause keeps the clock current, and onResume also
 * reapplies the time at once.
 */
package com.dorroria.lovedays.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.dorroria.lovedays.LockScreenPagerActivity;
import com.dorroria.lovedays.PhoneNumberInputActivity;
import com.dorroria.lovedays.R;
import com.dorroria.lovedays.utils.AppCache;
import com.dorroria.lovedays.utils.CircularImageDrawable;
import com.dorroria.lovedays.utils.Utils;

import java.io.File;
import java.util.Locale;

import net.frakbot.glowpadbackport.GlowPadView;

import org.joda.time.DateTime;

public class LockerFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    private SharedPreferences pref;
    private TextView time;
    private TextView ampm;
    private TextView date;
    private TextView dday;
    private Handler handler = new Handler();
    private ImageView halfCircle;
    private ImageView vignette;
    private ImageView background;

    private GlowPadView glowpad;
    private CircularImageDrawable cid;
    private Target target;

    private MinuteBroadcastReceiver receiver;
    /**
     * One static instance is shared by every caller of newInstance.
     */
    private static LockerFragment instance;

    public LockerFragment() {
    }

    /**
     * Only the first call creates the fragment and stores its arguments; later calls return that
     * same object and ignore their sectionNumber.
     */
    public static LockerFragment newInstance(int sectionNumber) {
        if (instance == null) {
            instance = new LockerFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            instance.setArguments(args);
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_lockscreen, container, false);
        // pref must be set before initViews, because initViews calls setProfilePicture, which
        // reads from it.
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        initViews(rootView);
        return rootView;
    }

    private void initViews(View v) {
        background = v.findViewById(R.id.lockscreen_background);
        vignette = v.findViewById(R.id.lockscreen_background_vinette);
        time = v.findViewById(R.id.lockscreen_time);
        ampm = v.findViewById(R.id.lockscreen_time_ampm);
        date = v.findViewById(R.id.lockscreen_date);
        dday = v.findViewById(R.id.lockscreen_dday);
        halfCircle = v.findViewById(R.id.circle_half);

        // Both typefaces are built from bundled asset fonts each time the view is created.
        final Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Thin.ttf");
        time.setTypeface(tf);
        ampm.setTypeface(tf);

        final Typeface ddaytf = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        dday.setTypeface(ddaytf);

        halfCircle.setVisibility(View.VISIBLE);
        background.setVisibility(View.GONE);
        vignette.setVisibility(View.GONE);
        // Tapping the half circle moves the host pager to page 1.
        halfCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LockScreenPagerActivity)getActivity()).pager.setCurrentItem(1);
            }
        });

        dday.setText(String.valueOf(AppCache.getInstance().getDays()));

        glowpad = v.findViewById(R.id.glowpad);
        glowpad.setPointsMultiplier(8);
        glowpad.setOnHilightedListener(new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }
        });
        glowpad.setOnTriggerListener(new GlowPadView.OnTriggerListener() {
            @Override
            public void onTrigger(View v, int target) {

                // target is the index GlowPadView reports for the chosen target. Case 0 finishes
                // the activity with R.anim.none for both transitions and does not reset the
                // handle, since the page is closing.
                switch (target) {
                    case 0:
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.none, R.anim.none);
                        break;
                    case 1:
                        //open the camera
                        Intent takePictureIntent = new Intent("android.media.action.STILL_IMAGE_CAMERA");
                        startActivity(takePictureIntent);
                        // Resetting returns the handle to the centre, so the pad is ready again
                        // when the user comes back from the camera.
                        glowpad.reset(true);
                        break;

                    case 2:
                        //phone call
                        String phoneNum = AppCache.getInstance().phoneNum;
                        if (phoneNum != null && !phoneNum.isEmpty()) {
                            // ACTION_CALL places the call directly without a dialer step, and the
                            // platform requires the CALL_PHONE permission for it.
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
                            startActivity(intent);
                        } else {
                            startActivity(new Intent(getActivity(), PhoneNumberInputActivity.class));
                        }
                        glowpad.reset(true);
                        break;
                }
            }

            // Paging is re-enabled on release, pairing with onGrabbed below.
            @Override
            public void onReleased(View v, int handle) {
                ((LockScreenPagerActivity)getActivity()).pager.setPagingEnabled(true);
            }

            @Override
            public void onGrabbedStateChange(View v, int handle) {
            }

            // Paging is disabled while the handle is held, so dragging the handle is not taken as
            // a page swipe.
            @Override
            public void onGrabbed(View v, int handle) {
                ((LockScreenPagerActivity)getActivity()).pager.setPagingEnabled(false);
            }

            @Override
            public void onFinishFinalAnimation() {
            }

        });

        setProfilePicture();
        refreshDateTime();
    }

    private void setProfilePicture() {
        // The path comes straight from preferences rather than AppCache; when it is null, the
        // handle keeps its default drawable.
        String profilePath = pref.getString("pref_profile_path_r", null);
        if (profilePath != null) {
            // The handle image is cropped to a 72dp square and then drawn at that same size.
            final int px = Utils.dpToPx(72);
            // The Target is kept in a field because Picasso holds Target instances only weakly.
            Picasso.get().load(Uri.fromFile(new File(profilePath))).resize(px, px).centerCrop().into(target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The circular drawable is rebuilt from each bitmap that loads, so a changed
                    // photo replaces the one shown before.
                    cid = new CircularImageDrawable(bitmap);
                    glowpad.setHandleDrawable(cid, px, px);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
        }
    }

    private void hideNavBar() {
        // The immersive flags exist only from KitKat, so older devices keep their navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    private void refreshDateTime() {
        DateTime now = new DateTime();
        // In Joda, "hh" is the 12-hour clock, so the AM/PM label is set separately: 13:05 shows
        // "01:05" with PM, and 00:30 shows "12:30" with AM.
        time.setText(now.toString("hh:mm"));
        if (now.getHourOfDay() >= 12) {
            ampm.setText("PM");
        } else {
            ampm.setText("AM");
        }

        // For Korean, the '@' and '#' characters in the short-formatted date are replaced with the
        // month and day strings, and the weekday name is appended; other languages use the
        // semi-long formatter unchanged.
        if (Locale.getDefault().getLanguage().equals("ko")) {
            date.setText(now.toString(Utils.getShortDateTimeFormatter()).replace("@", getString(R.string.month)).replace("#", getString(R.string.day)) + " " + now.dayOfWeek().getAsText(Locale.getDefault()));
        } else {
            date.setText(now.toString(Utils.getSemiLongDateTimeFormatter()));
        }
        dday.setText(String.valueOf(AppCache.getInstance().getDays()));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver exists only between onResume and onPause, so this unregisters the one
        // created on the latest resume.
        getActivity().unregisterReceiver(receiver);
        // The delayed work from onResume needs the activity, so it is dropped here and posted
        // again on the next resume.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is created on every resume, since the previous one was unregistered in
        // onPause.
        receiver = new MinuteBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        // ACTION_TIME_TICK is sent once a minute and only to receivers registered in code, which
        // is why it is registered here rather than in the manifest.
        getActivity().registerReceiver(receiver, filter);

        // 키보드가 올라와서 내린다.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideNavBar();
                Utils.hideSoftKeyboard(getActivity());
            }
        }, 500);
        // Ticks that fall while paused are not delivered, so the clock is refreshed immediately on
        // resume.
        refreshDateTime();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * As an inner class, the receiver can call the enclosing fragment's refreshDateTime directly.
     */
    private class MinuteBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_TIME_TICK)) {
                refreshDateTime();
            }
        }
    }
}
