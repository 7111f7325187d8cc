/*
 * Shows the main screen of a couple-days counter. It puts the day count on a circular progress
 * ring, shows two profile photos with nicknames and two free text lines, and lets the user share
 * the screen as an image. All values are read from and written to the AppCache singleton, and
 * SharedPreferences holds the prompt flags. Menu picks from the bottom sheets set flags such as
 * isProfileLeft, isTextInput and isTextAbove before another activity opens, and later calls to
 * updateText or updateProfile use those flags to choose the target view. After each change,
 * updateSticky restarts LockScreenService and Utils.updateAppWidgets refreshes the app widgets.
 */
package com.dorroria.lovedays.fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import at.grabner.circleprogress.CircleProgressView;

import com.crashlytics.android.Crashlytics;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.dorroria.lovedays.ADBlockActivity;
import com.dorroria.lovedays.BaseActivity;
import com.dorroria.lovedays.FragmentEventListener;
import com.dorroria.lovedays.LockScreenService;
import com.dorroria.lovedays.R;
import com.dorroria.lovedays.TextInputActivity;
import com.dorroria.lovedays.WallpaperActivity;
import com.dorroria.lovedays.utils.AppCache;
import com.dorroria.lovedays.utils.Utils;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.lang.reflect.Method;

import org.joda.time.DateTime;

public class MainFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Request code for the gallery pick. It must differ from UCrop.REQUEST_CROP because both are
     * case labels in the same switch in onActivityResult.
     */
    private static final int REQUEST_PICK = 118;

    /**
     * Process-wide singleton returned by newInstance, so the same fragment object is reused across
     * activity recreations.
     */
    private static MainFragment instance;
    private SharedPreferences pref;

    private ImageView bgForShare;
    private FrameLayout mainLayout;
    private CircleProgressView circleView;
    private FrameLayout heart;
    private Button notice;

    private TextView days;
    private TextView textAbove;
    private TextView textBelow;

    // 왼쪽
    private RelativeLayout profileLayoutL;
    private ImageView profileImageL;
    private TextView nicknameL;

    // 오른쪽
    private RelativeLayout profileLayoutR;
    private ImageView profileImageR;
    private TextView nicknameR;

    private ImageView logo;

    /**
     * Static so newInstance can replace it. The nickname and date-picker paths call it without a
     * null check, so newInstance must have run first.
     */
    private static FragmentEventListener eventListener;

    /**
     * Routing flags for updateText and updateProfile. They are set by the click listeners and menu
     * choices just before TextInputActivity or the gallery opens, so the text or image that comes
     * back goes to the matching view.
     */
    private boolean isTextInput = false;
    public boolean isProfileLeft = true;
    private boolean isTextAbove = true;

    /**
     * Returns one shared instance for the whole process; sectionNumber from later calls is ignored
     * once it exists. The listener is taken on every call, so events go to the activity that
     * shows the fragment now.
     */
    public static MainFragment newInstance(int sectionNumber, FragmentEventListener listener) {
        if (instance == null) {
            instance = new MainFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            instance.setArguments(args);
        }
        eventListener = listener;
        return instance;
    }

    public MainFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context, so the preferences handle does not hold onto the activity.
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        mainLayout = rootView.findViewById(R.id.main_layout);
        bgForShare = rootView.findViewById(R.id.main_bg_for_share);
        logo = rootView.findViewById(R.id.main_logo);

        notice = rootView.findViewById(R.id.notice);

        circleView = rootView.findViewById(R.id.main_circle);
        // The ring shows the day count modulo 100, so it runs on a 0 to 100 scale and starts empty
        // until the delayed animation fills it.
        circleView.setMaxValue(100);
        circleView.setValue(0);
        circleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The centre ring opens the main_center sheet and the profiles open main_bottom.
                // Both sheets share menuListener, which tells the items apart by id.
                new BottomSheet.Builder(getActivity()).setSheet(R.menu.main_center)
                        .setListener(menuListener).setStyle(R.style.BottomSheet_LoveDays).show();
            }
        });

        textAbove = rootView.findViewById(R.id.main_text_above);
        textBelow = rootView.findViewById(R.id.main_text_below);

        days = rootView.findViewById(R.id.main_date);
        days.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "Roboto-Light.ttf"));

        profileLayoutL = rootView.findViewById(R.id.main_profile_left);
        profileImageL = rootView.findViewById(R.id.main_profile_img_left);
        nicknameL = rootView.findViewById(R.id.main_nickname_left);

        profileLayoutR = rootView.findViewById(R.id.main_profile_right);
        profileImageR = rootView.findViewById(R.id.main_profile_img_right);
        nicknameR = rootView.findViewById(R.id.main_nickname_right);

        heart = rootView.findViewById(R.id.main_heart);
        heart.setBackgroundColor(AppCache.getInstance().colorTheme);

        profileLayoutL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears text mode so that a nickname result from this sheet goes to a nickname
                // view, not to the above or below text.
                isTextInput = false;
                isProfileLeft = true;
                new BottomSheet.Builder(getActivity()).setSheet(R.menu.main_bottom)
                        .setListener(menuListener).setStyle(R.style.BottomSheet_LoveDays).show();
            }
        });

        profileLayoutR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTextInput = false;
                isProfileLeft = false;
                new BottomSheet.Builder(getActivity()).setSheet(R.menu.main_bottom)
                        .setListener(menuListener).setStyle(R.style.BottomSheet_LoveDays).show();
            }
        });

        // Runs after every view is bound, because loadData and the dialogs write into these views.
        // The review prompt is checked before the ad-removal prompt, and both can show on the same
        // creation if both waiting periods have passed.
        loadData();
        updateSticky();
        showReviewDialog();
        showAdRemovalDialog();
        showTutorial();
        return rootView;
    }

    /**
     * Returns true once at least one of the two profile photo paths has been saved. The
     * lock-screen notice waits for this.
     */
    private boolean checkFillFinished() {
        String pathLeft = pref.getString("pref_profile_path_l", null);
        String pathRight = pref.getString("pref_profile_path_r", null);
        return (pathLeft != null  || pathRight != null);
    }

    private void showNotice() {
        boolean isEnabled = pref.getBoolean("pref_lockscreen_onoff", false);
        int lastDay = pref.getInt("pref_show_lockscreen_ask_day", -1);
        // Shows the notice only while the lock screen is off, after a photo exists, and when it
        // was never dismissed, was dismissed more than 15 days of the year ago, or the day-of-year
        // difference is negative because the year wrapped. For example, lastDay 360 and today 5
        // gives -355, so it shows; lastDay 100 and today 110 gives 10, so it stays hidden.
        if (isAdded() && !isEnabled && checkFillFinished() &&
                (lastDay == -1 || DateTime.now().dayOfYear().get() - lastDay > 15
                        || DateTime.now().dayOfYear().get() - lastDay < 0 ))
        {
            try {
                notice.setVisibility(View.VISIBLE);
                notice.setText(getString(R.string.notice_lockscreen));
                notice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notice.setVisibility(View.GONE);
                        // Clicking records today's day-of-year, which starts the 15-day wait
                        // again, and then switches the pager to the settings page.
                        pref.edit().putInt("pref_show_lockscreen_ask_day",
                                DateTime.now().dayOfYear().get()).apply();
                        try {
                            ((BaseActivity) getActivity()).setCurrentItem(BaseActivity.FRAGMENT_SETTINGS);
                            Toast.makeText(getActivity(),
                                    getString(R.string.notice_lockscreen_toast), Toast.LENGTH_LONG)
                                    .show();
                            Utils.logEventGA("NOTICE", "CLICK", null);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }

                    }
                });

                Utils.logEventGA("NOTICE", "SHOW", null);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        } else {
            notice.setVisibility(View.GONE);
        }
    }

    private void showAdRemovalDialog() {
        long now = System.currentTimeMillis();
        // A 7-day gap (604800 seconds) since the first launch or the last "later" here, so the ad
        // removal offer appears later than the review request; "later" restarts the wait.
        if ((now - AppCache.getInstance().lastTimeAskedAdRemoval) / 1000 > 7 * 24 * 60 * 60 &&
                pref.getBoolean("pref_show_ad_removal", true)) {
            new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
                    .setMessage(getString(R.string.please_buy))
                    .setPositiveButton(getString(R.string.trytry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pref.edit()
                                    .putBoolean("pref_show_ad_removal", false)
                                    .apply();
                            startActivity(new Intent(getActivity(), ADBlockActivity.class));
                        }
                    })
                    .setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppCache.getInstance().lastTimeAskedAdRemoval = System.currentTimeMillis();
                            pref.edit()
                                    .putLong("pref_last_ad_removal", System.currentTimeMillis())
                                    .apply();
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    private void showTutorial() {
    }

    private void showReviewDialog() {
        long now = System.currentTimeMillis();
        // A 2-day gap, which is 172800 seconds, is needed since the last "later". For example,
        // asking again 3 days later gives 259200 seconds, which is more than 172800, so the dialog
        // shows.
        if ((now - AppCache.getInstance().lastTimeAskedReview) / 1000 > 2 * 24 * 60 * 60 &&
                pref.getBoolean("pref_show_review", true)) {
            new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
                    .setMessage(getString(R.string.please_review))
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming turns off the prompt for good before opening the store
                            // page. "Later" only updates the timestamp, both in memory for this
                            // run and in preferences.
                            pref.edit()
                                    .putBoolean("pref_show_review", false)
                                    .apply();
                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id=com.dorroria.lovedays"));
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppCache.getInstance().lastTimeAskedReview = System.currentTimeMillis();
                            pref.edit()
                                    .putLong("pref_last_review", System.currentTimeMillis())
                                    .apply();
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    public void updateThemeColor(int color) {
        heart.setBackgroundColor(color);
    }

    /**
     * Rereads the count from AppCache, fills the ring after 200 ms, and then restarts the
     * lock-screen service and refreshes the widgets. For example, 250 days animates to 50 and 200
     * days animates to a full 100. The delay gives the view time to be laid out before the
     * animation runs.
     */
    public void updateDays() {
        final int dayCount = AppCache.getInstance().getDays();
        days.setText(String.valueOf(dayCount));
        if (dayCount > 0) {
            circleView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dayCount % 100 != 0) {
                        circleView.setValueAnimated(dayCount % 100);
                    } else {
                        if (dayCount == 0) {
                            circleView.setValueAnimated(0);
                        } else {
                            circleView.setValueAnimated(100);
                        }
                    }
                }
            }, 200);
        }
        updateSticky();
        Utils.updateAppWidgets(getActivity());
    }

    /**
     * The target view is chosen by isTextInput, and then by isTextAbove or isProfileLeft. For a
     * text line, null or empty clears the view and stores "". For a nickname, null or empty shows
     * and stores the default nickname string, so a nickname is never left blank.
     */
    public void updateText(String text) {
        if (isTextInput) {
            if (isTextAbove) {
                if (text !=null && !text.isEmpty()) {
                    textAbove.setText(text);
                } else {
                    textAbove.setText("");
                    AppCache.getInstance().setTextCenter("", isTextAbove);
                }
            } else {
                if (text != null && !text.isEmpty()) {
                    textBelow.setText(text);
                } else {
                    textBelow.setText("");
                    AppCache.getInstance().setTextCenter("", isTextAbove);
                }
            }
            // An empty string is stored a second time here, which does no harm. A null is skipped
            // because the "" was already stored in the branch above.
            if (text != null) {
                AppCache.getInstance().setTextCenter(text, isTextAbove);
            }
        } else {
            if (isProfileLeft) {
                if (text != null && !text.isEmpty()) {
                    nicknameL.setText(text);
                } else {
                    nicknameL.setText(getString(R.string.nickname));
                }
            } else {
                if (text != null && !text.isEmpty()) {
                    nicknameR.setText(text);
                } else {
                    nicknameR.setText(getString(R.string.nickname));
                }
            }

            if (text != null && !text.isEmpty()) {
                AppCache.getInstance().setNickname(text, isProfileLeft);
            } else {
                AppCache.getInstance().setNickname(getString(R.string.nickname), isProfileLeft);
            }
            // Only nickname changes restart the lock-screen service here. Changes to the text
            // lines only refresh the widgets below.
            updateSticky();
        }
        Utils.updateAppWidgets(getActivity());
    }

    /**
     * Saves the path into AppCache before loading the image, so the cache is updated even if
     * loading throws. The image is decoded at 72 dp square and center-cropped into the left or
     * right view, based on isProfileLeft.
     */
    public void updateProfile(String path) {
        AppCache.getInstance().setProfilePath(path, isProfileLeft);
        int size = Utils.dpToPx(72);
        try {
            if (isProfileLeft) {
                Picasso.get().load(Uri.fromFile(new File(path)))
                        .resize(size, size)
                        .placeholder(R.drawable.img_portrait_default)
                        .centerCrop()
                        .into(profileImageL);
            } else {
                Picasso.get().load(Uri.fromFile(new File(path)))
                        .resize(size, size)
                        .placeholder(R.drawable.img_portrait_default)
                        .centerCrop()
                        .into(profileImageR);
            }
        } catch (Exception e) {
            // A synchronous failure, such as a null path for new File, falls back to the default
            // portrait on the side in use.
            if (isProfileLeft) {
                profileImageL.setImageResource(R.drawable.img_portrait_default);
            } else {
                profileImageR.setImageResource(R.drawable.img_portrait_default);
            }
        }


        Utils.updateAppWidgets(getActivity());
        updateSticky();
    }

    /**
     * Called after each change to days, nicknames or photos, so the service is started again with
     * the latest cached data in place.
     */
    private void updateSticky() {
        getActivity().startService(new Intent(getActivity(), LockScreenService.class));
    }

    private void loadData() {
        AppCache cache = AppCache.getInstance();
        // Refreshes the day count first so that the getDays call below uses current data.
        cache.refreshDays();

        // The activity background is set only when a custom image path or a preset id exists.
        // Otherwise the layout default stays.
        if (cache.bgPath != null || cache.bgPresetId != 0) {
            ((BaseActivity) getActivity()).setBackground();
        }
        if (cache.profilePathL != null) {
            int size = Utils.dpToPx(72);
            try {
                Picasso.get().load(Uri.fromFile(new File(cache.profilePathL)))
                        .placeholder(R.drawable.img_portrait_default)
                        .resize(size, size)
                        .centerCrop()
                        .into(profileImageL);
            } catch (Exception ignored) {
            }
        }
        if (cache.profilePathR != null) {
            int size = Utils.dpToPx(72);
            try {
                Picasso.get().load(Uri.fromFile(new File(cache.profilePathR)))
                        .placeholder(R.drawable.img_portrait_default)
                        .resize(size, size)
                        .centerCrop()
                        .into(profileImageR);
            } catch (Exception ignored) {
            }
        }
        // Nicknames replace the layout's default text only when they are non-empty. The text lines
        // accept empty strings, which clears them.
        if (cache.nicknameL != null && !cache.nicknameL.isEmpty()) {
            nicknameL.setText(cache.nicknameL);
        }
        if (cache.nicknameR != null && !cache.nicknameR.isEmpty()) {
            nicknameR.setText(cache.nicknameR);
        }
        if (cache.textAbove != null) {
            textAbove.setText(cache.textAbove);
        }
        if (cache.textBelow != null) {
            textBelow.setText(cache.textBelow);
        }
        if (cache.dateMet != null) {
            final int dayCount = AppCache.getInstance().getDays();
            days.setText(String.valueOf(dayCount));
            if (dayCount > 0) {
                circleView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dayCount % 100 != 0) {
                            circleView.setValueAnimated(dayCount % 100);
                        } else {
                            if (dayCount == 0) {
                                circleView.setValueAnimated(0);
                            } else {
                                circleView.setValueAnimated(100);
                            }
                        }
                    }
                }, 200);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (circleView != null) {
            int dayCount = AppCache.getInstance().getDays();
            if (isVisibleToUser && dayCount > 0) {
                if (dayCount % 100 != 0) {
                    circleView.setValueAnimated(dayCount % 100);
                } else {
                    if (dayCount == 0) {
                        circleView.setValueAnimated(0);
                    } else {
                        circleView.setValueAnimated(100);
                    }
                }
            } else {
                circleView.setValue(0);
            }
            if (isVisibleToUser) {
                showNotice();
            }
        }
    }

    /**
     * A non-null text opens the input screen in edit mode with that text filled in. The nickname
     * flag adds "text_filter" so the input screen can limit what may be typed.
     */
    private void startInputActivity(String text, String hint, boolean isNickname) {
        Intent intent = new Intent(getActivity(), TextInputActivity.class);
        if (text != null) {
            intent.putExtra("edit", true);
            intent.putExtra("text", text);
        }
        if (hint != null) {
            intent.putExtra("title", hint);
        }
        if (isNickname) {
            intent.putExtra("text_filter", true);
        }
        startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Starts the first step of sharing. It makes the hidden share background visible and loads the
     * current wallpaper into it. The callback fires when Picasso finishes or fails, and the screen
     * capture happens only after that.
     */
    public void saveView(Callback callback) {
        if (mainLayout != null) {
            bgForShare.setVisibility(View.VISIBLE);
            setBackgroundTemp(callback);
        }
    }

    public void setBackgroundTemp(Callback callback) {
        // A preset id other than 0 takes priority over a custom image path. With neither set, the
        // path method falls back to wallpaper_01.
        int bgPresetId = AppCache.getInstance().bgPresetId;
        String bgPath = AppCache.getInstance().bgPath;
        if (bgPresetId != 0) {
            setBackgroundByResTemp(bgPresetId, callback);
        } else {
            setBackgroundByPathTemp(bgPath, callback);
        }
    }

    public void setBackgroundByResTemp(int id, Callback callback) {
        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        if (id == 0) {
            // Decodes at half the screen size to save memory. For example, a 1080x1920 display
            // loads at 540x960 and is center-cropped to fill the view.
            Picasso.get().load(R.drawable.wallpaper_01).resize(width / 2, height / 2).centerCrop()
                    .into(bgForShare, callback);
        } else {
            Picasso.get().load(id).resize(width / 2, height / 2).centerCrop().into(bgForShare, callback);
        }
    }

    public void setBackgroundByPathTemp(String bgPath, Callback callback) {
        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // A null or empty path means no custom wallpaper, so the default drawable is used.
        if (bgPath == null || bgPath.isEmpty()) {
            Picasso.get().load(R.drawable.wallpaper_01).resize(width / 2, height / 2).centerCrop()
                    .into(bgForShare, callback);
        } else {
            File imgFile = new  File(bgPath);
            Picasso.get().load(imgFile).resize(width / 2, height / 2).centerCrop()
                    .into(bgForShare, callback);
        }
    }

    /**
     * ACTION_GET_CONTENT with CATEGORY_OPENABLE limits the choice to images whose content can be
     * opened as a stream, which UCrop needs as its source.
     */
    private void pickFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_PICK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with no Intent are dropped, and that includes a crop error because its Throwable
        // is read from the Intent.
        if (data == null) {
            return;
        }

        // A failed crop comes back under the crop's request code with UCrop's error result.
        switch (resultCode == UCrop.RESULT_ERROR ? UCrop.RESULT_ERROR : requestCode) {
            case REQUEST_PICK:
                int size = Utils.dpToPx(72);
                Utils.checkAppDir();
                Uri originUri = data.getData();
                if (originUri != null) {
                    UCrop.Options options = new UCrop.Options();
                    options.setToolbarColor(getResources().getColor(R.color.theme));
                    options.setToolbarTitle(getString(R.string.crop));
                    // The crop writes to a new timestamped JPEG in the lovedays folder of external
                    // storage, square and at most 72 dp. Passing this fragment to start sends the
                    // crop result back here under UCrop.REQUEST_CROP.
                    UCrop.of(originUri, Uri.fromFile(new File(Environment.getExternalStorageDirectory()
                            .getAbsolutePath() + "/lovedays/", "profile" + System.currentTimeMillis() + ".jpg")))
                            .withAspectRatio(1, 1).withMaxResultSize(size, size).
                            withOptions(options).start(getActivity(), MainFragment.this);
                }
                break;
            case UCrop.REQUEST_CROP:
                Uri resultUri = UCrop.getOutput(data);
                if (resultUri != null) {
                    // getPath turns the file URI back into a plain path, which updateProfile then
                    // stores and loads for the side chosen by isProfileLeft.
                    updateProfile(resultUri.getPath());
                }
                break;
            case UCrop.RESULT_ERROR:
                final Throwable cropError = UCrop.getError(data);
                Toast.makeText(getActivity(), cropError.toString(), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    private final BottomSheetListener menuListener = new BottomSheetListener() {

        @Override
        public void onSheetShown(@NonNull BottomSheet bottomSheet, @Nullable Object o) {
        }

        @Override
        public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem, @Nullable Object o) {
            switch (menuItem.getItemId()) {
                case R.id.menu_main_profile_change:
                    pickFromGallery();
                    break;
                case R.id.menu_main_nickname:
                    // Tells the activity a nickname edit is starting before the input screen
                    // opens. Clearing isTextInput makes the result go to the nickname on the side
                    // in isProfileLeft.
                    eventListener.onNicknameInputEntered(true);
                    isTextInput =  false;
                    if (isProfileLeft) {
                        startInputActivity(AppCache.getInstance().nicknameL,
                                getString(R.string.main_nickname_please), true);
                    } else {
                        startInputActivity(AppCache.getInstance().nicknameR,
                                getString(R.string.main_nickname_please), true);
                    }
                    break;
                case R.id.menu_main_profile_remove:
                    // Clears the stored path with null, so the photo stays removed the next time
                    // loadData runs.
                    AppCache.getInstance().setProfilePath(null, isProfileLeft);
                    if (isProfileLeft) {
                        profileImageL.setImageResource(R.drawable.img_portrait_default);
                    } else {
                        profileImageR.setImageResource(R.drawable.img_portrait_default);
                    }
                    updateSticky();
                    break;
                case R.id.menu_main_date:
                    showDateMode();
                    break;
                case R.id.menu_main_text_above:
                    isTextInput =  true;
                    isTextAbove = true;
                    startInputActivity(AppCache.getInstance().textAbove,
                            getString(R.string.main_text_please), false);
                    break;
                case R.id.menu_main_text_below:
                    isTextInput =  true;
                    isTextAbove = false;
                    startInputActivity(AppCache.getInstance().textBelow,
                            getString(R.string.main_text_please), false);
                    break;
                case R.id.menu_main_share:
                    saveView(new Callback() {
                        @Override
                        public void onSuccess() {
                            // Waits 500 ms after the background loads so it can be drawn before
                            // capture. The logo is shown only while Utils.saveView captures
                            // mainLayout, and then the share background and logo are hidden again
                            // so the live screen does not change.
                            bgForShare.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    logo.setVisibility(View.VISIBLE);
                                    File file = Utils.saveView(mainLayout, "coverview");
                                    bgForShare.setImageDrawable(null);
                                    bgForShare.setVisibility(View.INVISIBLE);
                                    logo.setVisibility(View.INVISIBLE);
                                    if (file != null) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            // allow sharing a file:// URI on API 24+
                                            try {
                                                // Reflection is used because the StrictMode method
                                                // is not part of the public API. If it fails, the
                                                // stack trace is printed and sharing still goes
                                                // ahead.
                                                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                                m.invoke(null);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        Intent shareIntent = new Intent();
                                        shareIntent.setAction(Intent.ACTION_SEND);
                                        // Puts the current day count into the "%s" placeholder of
                                        // the share text by plain string replacement.
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text)
                                                .replace("%s", String.valueOf(AppCache.getInstance().getDays())));
                                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                        shareIntent.setType("image/*");
                                        startActivity(Intent.createChooser(shareIntent, getText(R.string.share_where)));
                                    }
                                }
                            }, 500);
                        }

                        @Override
                        public void onError(Exception e) {
                            // Hides the share background again so a failed load does not leave it
                            // covering the screen.
                            bgForShare.setVisibility(View.INVISIBLE);
                            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                case R.id.menu_main_wallpaper:
                    setBackground();
                    break;
            }
        }

        private void showDateMode() {
            // The picker opens on the saved start date, or on today if none has been saved yet.
            DateTime date = new DateTime();
            if (AppCache.getInstance().dateStarted != null) {
                date = AppCache.getInstance().dateStarted;
            }
            DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int day) {
                            // DatePicker months start at 0 and Joda months start at 1, so March
                            // comes in as 2 and is stored with withMonthOfYear(3). The time is set
                            // to midnight so the day count depends only on the calendar date.
                            AppCache.getInstance().setStartedAt(
                                    new DateTime().withYear(year).withMonthOfYear(month + 1)
                                            .withDayOfMonth(day).withTime(0,0,0,0));
                            // Repeats the ring update from updateDays for the new date, then tells
                            // the activity through onDaysRefresh so other pages can refresh their
                            // counts.
                            final int dayCount = AppCache.getInstance().getDays();
                            days.setText(String.valueOf(dayCount));
                            if (dayCount > 0) {
                                circleView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dayCount % 100 != 0) {
                                            circleView.setValueAnimated(dayCount % 100);
                                        } else {
                                            if (dayCount == 0) {
                                                circleView.setValueAnimated(0);
                                            } else {
                                                circleView.setValueAnimated(100);
                                            }
                                        }
                                    }
                                }, 200);
                            }
                            eventListener.onDaysRefresh();
                        }
                    }, date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
            dialog.show();
        }

        private void setBackground() {
            // The background is chosen in WallpaperActivity. This fragment only opens it, using a
            // fade transition.
            startActivity(new Intent(getActivity(), WallpaperActivity.class));
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        @Override
        public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @Nullable Object o, int i) {
        }
    };
}
