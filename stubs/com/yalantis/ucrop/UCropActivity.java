// Working replacement for the image cropping library: an activity that crops the source image
// automatically (centred, requested aspect ratio, bounded size) and returns the result.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops without user interaction and finishes in onCreate:
 * <ol>
 *   <li>decodes the source Uri through the content resolver;</li>
 *   <li>cuts the largest centred rectangle of the requested ratio x:y (no ratio = whole image):
 *       if w / h &gt; x / y the crop is round(h * x / y) x h, otherwise w x round(w * y / x),
 *       placed at ((w - cw) / 2, (h - ch) / 2);</li>
 *   <li>when a max size is given and the crop is larger than it, scales it down by
 *       s = min(maxW / cw, maxH / ch) to round(cw * s) x round(ch * s) (never scales up);</li>
 *   <li>writes a JPEG (quality 90) to the destination Uri (a file:// Uri is written directly,
 *       creating missing parent folders; others through the content resolver).</li>
 * </ol>
 * It then returns RESULT_OK with the destination Uri (UCrop.getOutput), or UCrop.RESULT_ERROR with
 * the Throwable (UCrop.getError) if anything failed.
 */
public class UCropActivity extends Activity {

    /** Above this many decoded pixels, the source is subsampled while decoding to save memory. */
    private static final long LARGE_IMAGE_PIXELS = 12000000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();

        String title = extras.getString(UCrop.EXTRA_TOOLBAR_TITLE);
        if (title != null) {
            setTitle(title);
        }
        // This screen has no toolbar, so the colour goes to the status bar; the library paints its
        // toolbar with it.
        if (extras.containsKey(UCrop.EXTRA_TOOLBAR_COLOR) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setStatusBarColor(extras.getInt(UCrop.EXTRA_TOOLBAR_COLOR));
            } catch (RuntimeException ignored) {
                // The colour is cosmetic only.
            }
        }

        try {
            Uri source = extras.getParcelable(UCrop.EXTRA_INPUT_URI);
            Uri destination = extras.getParcelable(UCrop.EXTRA_OUTPUT_URI);
            if (source == null) {
                throw new IllegalArgumentException("No source image Uri was given");
            }
            if (destination == null) {
                throw new IllegalArgumentException("No destination Uri was given");
            }
            crop(source, destination,
                    extras.getFloat(UCrop.EXTRA_ASPECT_RATIO_X, 0f),
                    extras.getFloat(UCrop.EXTRA_ASPECT_RATIO_Y, 0f),
                    extras.getInt(UCrop.EXTRA_MAX_SIZE_X, 0),
                    extras.getInt(UCrop.EXTRA_MAX_SIZE_Y, 0));

            Intent result = new Intent();
            result.putExtra(UCrop.EXTRA_OUTPUT_URI, destination);
            setResult(RESULT_OK, result);
        } catch (Throwable t) {
            Intent result = new Intent();
            result.putExtra(UCrop.EXTRA_ERROR, t);
            setResult(UCrop.RESULT_ERROR, result);
        }
        finish();
    }

    private void crop(Uri source, Uri destination, float ratioX, float ratioY, int maxW, int maxH)
            throws IOException {
        // Size of the source, used only to pick a subsampling factor for very large images.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = openInput(source);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            closeQuietly(in);
        }

        int sample = 1;
        if (bounds.outWidth > 0 && bounds.outHeight > 0 && maxW > 0 && maxH > 0) {
            int[] fullCrop = cropSize(bounds.outWidth, bounds.outHeight, ratioX, ratioY);
            while ((long) (bounds.outWidth / sample) * (bounds.outHeight / sample) > LARGE_IMAGE_PIXELS
                    && fullCrop[0] / (sample * 2) >= maxW && fullCrop[1] / (sample * 2) >= maxH) {
                sample *= 2;
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap decoded;
        in = openInput(source);
        try {
            decoded = BitmapFactory.decodeStream(in, null, options);
        } finally {
            closeQuietly(in);
        }
        if (decoded == null) {
            throw new IOException("Could not decode the image at " + source);
        }

        int w = decoded.getWidth();
        int h = decoded.getHeight();
        int[] size = cropSize(w, h, ratioX, ratioY);
        int cw = size[0];
        int ch = size[1];
        Bitmap result = decoded;
        if (cw != w || ch != h) {
            result = Bitmap.createBitmap(decoded, (w - cw) / 2, (h - ch) / 2, cw, ch);
        }

        if (maxW > 0 && maxH > 0 && (cw > maxW || ch > maxH)) {
            double scale = Math.min((double) maxW / cw, (double) maxH / ch);
            int sw = Math.max(1, (int) Math.round(cw * scale));
            int sh = Math.max(1, (int) Math.round(ch * scale));
            result = Bitmap.createScaledBitmap(result, sw, sh, true);
        }

        OutputStream out;
        if ("file".equals(destination.getScheme()) && destination.getPath() != null) {
            File file = new File(destination.getPath());
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
        } else {
            out = getContentResolver().openOutputStream(destination);
        }
        if (out == null) {
            throw new FileNotFoundException("Could not open " + destination + " for writing");
        }
        try {
            if (!result.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Could not write the cropped image to " + destination);
            }
            out.flush();
        } finally {
            closeQuietly(out);
        }
    }

    private InputStream openInput(Uri source) throws FileNotFoundException {
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) {
            throw new FileNotFoundException("Could not open " + source);
        }
        return in;
    }

    /** Largest centred crop of ratio x:y inside w x h; the whole image when no ratio is given. */
    private static int[] cropSize(int w, int h, float ratioX, float ratioY) {
        if (ratioX <= 0f || ratioY <= 0f) {
            return new int[] {w, h};
        }
        int cw;
        int ch;
        if ((double) w * ratioY > (double) h * ratioX) {
            ch = h;
            cw = (int) Math.round((double) h * ratioX / ratioY);
        } else {
            cw = w;
            ch = (int) Math.round((double) w * ratioY / ratioX);
        }
        cw = Math.max(1, Math.min(w, cw));
        ch = Math.max(1, Math.min(h, ch));
        return new int[] {cw, ch};
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
                // Nothing more to do.
            } catch (RuntimeException ignored) {
                // Some stream wrappers fail on close after the data was written; nothing to do.
            }
        }
    }
}
