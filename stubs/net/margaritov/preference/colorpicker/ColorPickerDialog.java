// Working replacement for the colour picker preference library: a dialog with a palette of
// colour swatches and an optional alpha slider.
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows a palette of opaque colour swatches. Tapping one reports its colour to the listener and
 * dismisses the dialog. When the alpha slider is visible, its value (0..255, starting at the
 * initial colour's alpha) replaces the alpha of the reported colour; otherwise the swatch colour
 * is reported as it is (opaque).
 *
 * <p>Every swatch view has the opaque swatch colour as an Integer tag and a content description
 * of the form "#RRGGBB" (upper-case hex, e.g. "#FF9D99"). The swatch matching the initial colour
 * (ignoring alpha) is marked with a thick contrasting border.
 */
public class ColorPickerDialog extends Dialog {

    /** Receives the colour the user picked. */
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * Unlike the library's dialog, which offers a continuous hue, saturation and value picker,
     * this stub offers only these twenty fixed opaque colours, so no other colour can be picked
     * here.
     */
    private static final int[] PALETTE = {
            0xFFFFFFFF, 0xFF000000, 0xFF9E9E9E, 0xFF795548, 0xFFFF9D99,
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5,
            0xFF2196F3, 0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50,
            0xFF8BC34A, 0xFFCDDC39, 0xFFFFEB3B, 0xFFFFC107, 0xFFFF9800
    };
    private static final int COLUMNS = 5;

    private final int initialColor;
    private OnColorChangedListener listener;
    private int alpha;
    private final LinearLayout alphaRow;
    private final View preview;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        this.initialColor = initialColor;
        this.alpha = Color.alpha(initialColor);

        final float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);
        int swatchSize = (int) (40 * density);
        int margin = (int) (4 * density);

        setTitle("Choose a colour");

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        // Preview of the current colour, alpha included.
        preview = new View(context);
        preview.setBackgroundColor(initialColor);
        LinearLayout.LayoutParams previewParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (24 * density));
        previewParams.bottomMargin = margin * 2;
        root.addView(preview, previewParams);

        LinearLayout row = null;
        for (int i = 0; i < PALETTE.length; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_HORIZONTAL);
                root.addView(row, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            final int swatchColor = PALETTE[i];
            boolean marked = (swatchColor & 0x00FFFFFF) == (initialColor & 0x00FFFFFF);

            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setCornerRadius(4 * density);
            shape.setColor(swatchColor);
            if (marked) {
                // A border that stands out against the swatch itself.
                shape.setStroke((int) (4 * density), isLight(swatchColor) ? 0xFF333333 : 0xFFFFFFFF);
            } else {
                shape.setStroke(Math.max(1, (int) density), 0x66000000);
            }

            View swatch = new View(context);
            swatch.setBackground(shape);
            swatch.setTag(Integer.valueOf(swatchColor));
            swatch.setContentDescription(toHex(swatchColor));
            swatch.setClickable(true);
            swatch.setSelected(marked);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pick(swatchColor);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
        }

        // Alpha slider, hidden until setAlphaSliderVisible(true).
        alphaRow = new LinearLayout(context);
        alphaRow.setOrientation(LinearLayout.HORIZONTAL);
        alphaRow.setGravity(Gravity.CENTER_VERTICAL);
        alphaRow.setVisibility(View.GONE);
        TextView alphaLabel = new TextView(context);
        alphaLabel.setText("Opacity");
        alphaRow.addView(alphaLabel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(255);
        seekBar.setProgress(alpha);
        seekBar.setContentDescription("Opacity");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                alpha = Math.max(0, Math.min(255, progress));
                preview.setBackgroundColor((alpha << 24) | (ColorPickerDialog.this.initialColor & 0x00FFFFFF));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        alphaRow.addView(seekBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams alphaParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        alphaParams.topMargin = margin * 2;
        root.addView(alphaRow, alphaParams);

        ScrollView scroll = new ScrollView(context);
        scroll.addView(root);
        setContentView(scroll);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /** Shows or hides the alpha slider; only a visible slider changes the picked colour's alpha. */
    public void setAlphaSliderVisible(boolean visible) {
        alphaRow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void pick(int swatchColor) {
        int color = swatchColor;
        if (alphaRow.getVisibility() == View.VISIBLE) {
            color = (alpha << 24) | (swatchColor & 0x00FFFFFF);
        }
        if (listener != null) {
            listener.onColorChanged(color);
        }
        dismiss();
    }

    private static boolean isLight(int color) {
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 160;
    }

    static String toHex(int color) {
        return String.format(Locale.US, "#%06X", color & 0x00FFFFFF);
    }
}
