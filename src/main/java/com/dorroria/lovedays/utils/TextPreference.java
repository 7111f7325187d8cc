/*
 * A plain preference drawn with the same app row layout CheckBoxPreference uses, which runs its
 * updateValue hook each time its row is bound.
 */
package com.dorroria.lovedays.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.dorroria.lovedays.R;

public class TextPreference extends Preference implements PreferenceValueInterface {

    private TextView textView;
    private LinearLayout widgetFrame;

    public TextPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.listitem_preference);
    }

    /**
     * Each constructor sets the row layout, so preferences built from XML or in code look the
     * same.
     */
    public TextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.listitem_preference);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.listitem_preference);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // updateValue runs after super.onBindViewHolder, so any change it makes lands on views the
        // base class has already filled.
        updateValue();
    }

    @Override
    public void updateValue() {

    }

}
