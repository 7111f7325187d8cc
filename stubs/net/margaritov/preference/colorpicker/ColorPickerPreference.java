// Working replacement for the colour picker preference library: a preference that stores an
// int colour and lets the user change it through ColorPickerDialog.
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * Holds a colour as a persisted int. The default value may be given in XML as a colour literal
 * or string ("#RRGGBB" / "#AARRGGBB"). The current colour is shown as a small swatch in the
 * row's widget frame (or, without one, as "#RRGGBB" in the summary view). A click opens a
 * ColorPickerDialog on the current colour; a picked colour is passed to callChangeListener as an
 * Integer and is persisted and shown only when that returns true.
 */
public class ColorPickerPreference extends Preference {

    private static final String SWATCH_TAG = "color_picker_preference_swatch";

    private int value = Color.BLACK;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        TypedValue tv = a.peekValue(index);
        if (tv != null) {
            if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return Integer.valueOf(tv.data);
            }
            if (tv.type >= TypedValue.TYPE_FIRST_INT && tv.type <= TypedValue.TYPE_LAST_INT) {
                return Integer.valueOf(tv.data);
            }
        }
        String s = a.getString(index);
        if (s != null) {
            s = s.trim();
            try {
                if (s.startsWith("#")) {
                    return Integer.valueOf(Color.parseColor(s));
                }
                return Integer.valueOf((int) Long.decode(s).longValue());
            } catch (RuntimeException e) {
                // Falls through to black below.
            }
        }
        return Integer.valueOf(Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        int fallback = defaultValue instanceof Integer ? ((Integer) defaultValue).intValue() : value;
        value = getPersistedInt(fallback);
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View frame = holder.findViewById(android.R.id.widget_frame);
        if (frame instanceof ViewGroup) {
            ViewGroup widgetFrame = (ViewGroup) frame;
            View old = widgetFrame.findViewWithTag(SWATCH_TAG);
            if (old != null) {
                widgetFrame.removeView(old);
            }
            float density = getContext().getResources().getDisplayMetrics().density;
            int size = (int) (32 * density);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setCornerRadius(4 * density);
            shape.setColor(value);
            shape.setStroke(Math.max(1, (int) density), 0x66000000);
            View swatch = new View(getContext());
            swatch.setTag(SWATCH_TAG);
            swatch.setBackground(shape);
            swatch.setContentDescription(ColorPickerDialog.toHex(value));
            widgetFrame.addView(swatch, new ViewGroup.LayoutParams(size, size));
            widgetFrame.setVisibility(View.VISIBLE);
        } else {
            View summary = holder.findViewById(android.R.id.summary);
            if (summary instanceof TextView) {
                ((TextView) summary).setText(ColorPickerDialog.toHex(value));
                summary.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onClick() {
        // The library's preference can turn on the dialog's alpha slider from an XML attribute,
        // but this stub never shows it, so a picked colour is always opaque.
        ColorPickerDialog dialog = new ColorPickerDialog(getContext(), value);
        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                if (callChangeListener(Integer.valueOf(color))) {
                    value = color;
                    persistInt(color);
                    notifyChanged();
                }
            }
        });
        dialog.show();
    }
}
