/*
 * Shows one text field over the user's chosen background and passes the entry back to
 * BaseActivity. onCreate draws the background from AppCache, wires the clear, cancel and save
 * buttons, forces the keyboard onto the field and loads a banner ad when AppCache allows. If the
 * "edit" extra is true, it then prefills the field from the "text" extra, and in any mode it sets
 * the heading from "title". Save, cancel and back each hide the keyboard, finish this screen and
 * start BaseActivity with a fade; only save attaches the typed text, as a "text" extra.
 */
package com.dorroria.lovedays;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.dorroria.lovedays.utils.AppCache;
import com.dorroria.lovedays.utils.Utils;

import java.io.File;

public class TextInputActivity extends AppCompatActivity {

    /**
     * Set from the "edit" extra; it only decides whether the incoming "text" extra is copied into
     * the field.
     */
    private boolean isEditMode = false;

    private EditText inputText;
    private Button inputTextClear;
    private Button inputTextBtnCancel;
    private Button inputTextBtnSave;
    private TextView title;

    private SharedPreferences pref;
    private ImageView bg;

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_input_text_main);

        bg = findViewById(R.id.background);

        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Must run after bg is assigned, because both background loaders draw into it.
        setBackground();

        title = findViewById(R.id.layout_input_title);
        inputText = findViewById(R.id.layout_input_text);
        inputTextClear = findViewById(R.id.layout_input_text_clear);
        inputTextBtnCancel = findViewById(R.id.layout_input_btn_cancel);
        inputTextBtnSave = findViewById(R.id.layout_input_btn_save);

        // 지우기
        inputTextClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputText.setText("");
            }
        });

        // 취소하기
        inputTextBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMode();
                finish();
                startActivity(new Intent(TextInputActivity.this, BaseActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // 저장하기
        inputTextBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts empty so that save always sends a "text" extra; an empty field sends ""
                // rather than omitting the extra.
                String str = "";

                if (!inputText.getText().toString().isEmpty())
                    str = inputText.getText().toString();

                hideInputMode();
                finish();
                // The text reaches BaseActivity as an extra on the intent that starts it, not as
                // an activity result.
                startActivity(new Intent(TextInputActivity.this, BaseActivity.class).putExtra("text", str));

                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // Focuses the field and forces the keyboard up, so the screen opens ready for typing.
        showInputMode(inputText);
        initAds();

        Intent intent = getIntent();
        if (intent != null) {

            // A missing extra counts as false, so a plain launch opens an empty field.
            isEditMode = intent.getBooleanExtra("edit", false);

            // for edit mode
            if (isEditMode) {
                String text = intent.getStringExtra("text");
                if (text != null) {
                    inputText.setText(text);
                    // Moves the cursor after the last character, e.g. to position 5 for "hello",
                    // so editing continues at the end.
                    inputText.setSelection(text.length());
                }
            }

            // Applies in both modes; without the extra the layout's own heading stays.
            String t = intent.getStringExtra("title");
            if (t != null) {
                title.setText(t);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Behaves like cancel: BaseActivity is started without a "text" extra.
        hideInputMode();
        finish();
        startActivity(new Intent(TextInputActivity.this, BaseActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Requests a banner only when AppCache's isAdOn flag is set; the view is shown from the
     * listener once an ad loads, and set to GONE when ads are off so it takes no space.
     */
    private void initAds() {
        adView = findViewById(R.id.adView);
        if (AppCache.getInstance().isAdOn) {
            // Request for Ads
            AdRequest adRequest = new AdRequest.Builder().build();
            // Load ads into Banner Ads
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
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
     * Method that forces the keyboard to open
     *
     * @param v view that receives focus
     */
    private void showInputMode(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        v.requestFocus();
    }

    public void hideInputMode() {
        Utils.hideSoftKeyboard(this);
    }

    /**
     * Chooses from AppCache: a preset id of 0 means use the stored path, but only if it is
     * non-empty; a positive id is a drawable resource; a negative id draws nothing. Example: id 0
     * with path "" leaves bg as the layout set it.
     */
    public void setBackground() {
        int resId = AppCache.getInstance().bgPresetId;
        String path = AppCache.getInstance().bgPath;

        if (resId == 0) {
            if (path != null && !path.isEmpty()) setBackgroundByPath(path);
        } else if (resId > 0) {
            setBackgroundByRes(resId);
        }
    }

    /**
     * Loads at half the screen size with a centre crop, e.g. 540x960 on a 1080x1920 display; res 0
     * falls back to bg_chat_default.
     */
    public void setBackgroundByRes(int res) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        if (res == 0) {
            bg.setVisibility(View.VISIBLE);
            Picasso.get()
                    .load(R.drawable.bg_chat_default)
                    .resize(width / 2, height / 2)
                    .centerCrop()
                    .into(bg);
        } else {
            bg.setVisibility(View.VISIBLE);
            Picasso.get()
                    .load(res)
                    .resize(width / 2, height / 2)
                    .centerCrop()
                    .into(bg);
        }
    }

    /**
     * Treats the path as a local file, scaled like the resource case; a null path does nothing.
     */
    public void setBackgroundByPath(String imagePath) {
        if (imagePath != null) {

            File f = new File(imagePath);

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            bg.setVisibility(View.VISIBLE);
            Picasso.get()
                    .load(Uri.fromFile(f))
                    .resize(width / 2, height / 2)
                    .centerCrop()
                    .into(bg);
        }
    }
}
