/*
 * A checkbox preference drawn with the app's row layout and a custom checkbox drawable, which
 * keeps the bound CheckBox view in step with the checked state both when the row is bound and when
 * setChecked is called.
 */
package com.dorroria.lovedays.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.CheckBox;

import androidx.preference.PreferenceViewHolder;

import com.dorroria.lovedays.R;

public class CheckBoxPreference extends androidx.preference.CheckBoxPreference implements PreferenceValueInterface {

    private CheckBox cb;

    public CheckBoxPreference(Context c) {
        super(c);
        // Every constructor sets the same row layout, so all creation paths look alike.
        setLayoutResource(R.layout.listitem_preference);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.listitem_preference);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.listitem_preference);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The view is held so setChecked can update it later; before the first bind cb is null and
        // updateValue does nothing.
        cb = (CheckBox) holder.findViewById(android.R.id.checkbox);
        cb.setButtonDrawable(R.drawable.selector_checkbox);

        updateValue();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        updateValue();
    }

    @Override
    public void updateValue() {
        if (cb != null) {
            cb.setChecked(isChecked());
        }
    }

}
