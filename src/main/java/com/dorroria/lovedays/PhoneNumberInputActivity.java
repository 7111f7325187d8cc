/*
 * An activity shown over the lock screen where the user enters or edits a phone number, saved with
 * AppCache.setPhoneNumber. onCreate sets window flags, applies a background from AppCache, wires
 * the clear, cancel and save buttons, forces the soft keyboard open, loads a banner ad when
 * enabled, and finally prefills from the "edit", "text" and "title" extras. Every exit hides the
 * keyboard before finishing; only back also reopens BaseActivity.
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
import android.view.WindowManager;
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

public class PhoneNumberInputActivity extends AppCompatActivity {

    /**
     * Set from the "edit" extra; when true the field is prefilled with the "text" extra.
     */
    private boolean isEditMode = false;
    private TextView title;
    private EditText inputText;
    private Button inputTextClear, inputTextBtnCancel, inputTextBtnSave;
    private ImageView bg;
    private SharedPreferences pref;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_input_phone);
        // These flags let the screen appear above the keyguard, wake the display and keep it on
        // while typing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        bg = findViewById(R.id.background);
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        setBackground();

        title = findViewById(R.id.layout_input_title);
        inputText = findViewById(R.id.layout_input_text);

        inputTextClear = findViewById(R.id.layout_input_text_clear);
        inputTextBtnCancel = findViewById(R.id.layout_input_btn_cancel);
        inputTextBtnSave = findViewById(R.id.layout_input_btn_save);

        inputTextClear.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                inputText.setText("");
            }
        });

        inputTextBtnCancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                hideInputMode();
                finish();
            }
        });

        inputTextBtnSave.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // An empty field is saved as an empty string, so saving with a cleared field
                // clears the stored number.
                String text = "";
                if(!inputText.getText().toString().isEmpty())
                    text = inputText.getText().toString();

                AppCache.getInstance().setPhoneNumber(text);
                hideInputMode();
                finish();
            }
        });

        showInputMode(inputText);
        initAds();

        Intent intent = getIntent();

        if(intent!=null){
            isEditMode = intent.getBooleanExtra("edit", false);

            if(isEditMode){
                String text = intent.getStringExtra("text");
                inputText.setText(text);
                // Moves the caret after the prefilled number so typing appends to it.
                inputText.setSelection(text.length());
            }

            String titleText = intent.getStringExtra("title");
            // Without a "title" extra the title keeps the text from the layout.
            if(titleText!=null) title.setText(titleText);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Unlike cancel, back also returns to BaseActivity with a fade transition.
        hideInputMode();
        finish();
        Intent intent = new Intent(this, BaseActivity.class);
        startActivity(intent);
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void initAds() {

        adView = findViewById(R.id.adView);

        if(AppCache.getInstance().isAdOn) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
            // The banner is made visible only once an ad has actually loaded.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
        }else{
            adView.setVisibility(View.GONE);
        }
    }

    private void showInputMode(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard immediately instead of waiting for a tap on the field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        v.requestFocus();
    }

    public void hideInputMode() {
        Utils.hideSoftKeyboard(this);
    }

    public void setBackground() {
        int bgPresetId = AppCache.getInstance().bgPresetId;
        String bgPath = AppCache.getInstance().bgPath;

        // A preset resource id takes priority over a file path; with neither, the background view
        // is left untouched.
        if (bgPresetId!=0) {
            setBackgroundByRes(bgPresetId);
        } else if (bgPath != null&&!bgPath.isEmpty()) {
            setBackgroundByPath(bgPath);
        }
    }

    public void setBackgroundByRes(int id) {

        // Images are decoded at half the screen size to save memory, e.g. a 1080x1920 display
        // loads 540x960, center-cropped.
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int w = point.x;
        int h = point.y;

        // An id of 0 falls back to the default chat background drawable.
        if(id==0) {
            bg.setVisibility(View.VISIBLE);
            Picasso.get()
                    .load(R.drawable.bg_chat_default)
                    .resize(w/2,h/2)
                    .centerCrop()
                    .into(bg);

        } else {
            bg.setVisibility(View.VISIBLE);
            Picasso.get()
                    .load(id)
                    .resize(w/2,h/2)
                    .centerCrop()
                    .into(bg);
        }
    }

    public void setBackgroundByPath(String path) {
        // A null path leaves the background unchanged.
        if(path!=null) {
            File imgFile = new  File(path);

            Display display = getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            int w = point.x;
            int h = point.y;

            bg.setVisibility(View.VISIBLE);

            Picasso.get()
                    .load(Uri.fromFile(imgFile))
                    .resize(w/2,h/2)
                    .centerCrop()
                    .into(bg);
        }
    }

}
