/*
 * Lets the user set the app background from a grid of bundled wallpapers or from a gallery image
 * cropped with UCrop. Grid cell 0 opens the gallery; any other cell stores its drawable id in
 * AppCache and starts BaseActivity with "refresh_wallpaper" set. For the gallery, pickFromGallery
 * leads to onActivityResult under REQUEST_PICK, which starts UCrop on a new file. The crop result
 * then stores that file's path in AppCache and resets the preset id to 0, the state setBackground
 * reads as "use the path". This screen's own background comes from the same AppCache fields.
 */
package com.dorroria.lovedays;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.dorroria.lovedays.utils.AppCache;
import com.dorroria.lovedays.utils.SquareImageView;
import com.dorroria.lovedays.utils.Utils;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class WallpaperActivity extends AppCompatActivity {

    private ImageView bg;
    private GridView grid;

    /**
     * Tags the gallery pick's result so onActivityResult can tell it apart from
     * UCrop.REQUEST_CROP.
     */
    private static final int REQUEST_PICK = 118;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper);

        bg = findViewById(R.id.background);
        setBackground();

        grid = findViewById(R.id.wallpaper_grid);
        grid.setAdapter(new WallpaperGridAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the gallery tile. Because wallpaperList repeats wallpaper_01 at
                // index 0, positions match the file numbers: position 1 stores wallpaper_01 and
                // position 17 stores wallpaper_17.
                if (position > 0) {
                    // getItem returns the drawable id boxed as an Integer, and the cast unboxes
                    // it.
                    AppCache.getInstance().setBackgroundRes((int) parent.getItemAtPosition(position));
                    finish();
                    startActivity(new Intent(WallpaperActivity.this, BaseActivity.class).putExtra("refresh_wallpaper", true));
                } else pickFromGallery();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        startActivity(new Intent(WallpaperActivity.this, BaseActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result that comes back without a data intent is ignored, so nothing is stored.
        if (data == null) return;

        // A failed crop comes back under the crop's request code with UCrop's error result.
        switch (resultCode == UCrop.RESULT_ERROR ? UCrop.RESULT_ERROR : requestCode) {
            case REQUEST_PICK:
                // The picked image's Uri becomes the crop source.
                Uri sourceUri = data.getData();

                // Options - to adjust the crop activity
                UCrop.Options options = new UCrop.Options();
                options.setToolbarColor(getResources().getColor(R.color.theme));
                options.setToolbarTitle(getString(R.string.crop));

                // Check if the dir exists or not
                Utils.checkAppDir();

                // The current time in milliseconds makes each crop a new file,
                // wallpaper<millis>.jpg, in the lovedays folder of external storage, so earlier
                // crops are not overwritten.
                Uri destinationUri = Uri.fromFile(
                        new File(
                                Environment.getExternalStorageDirectory().getAbsolutePath() + "/lovedays/",
                                "wallpaper" + System.currentTimeMillis() + ".jpg"));

                // Crops to a portrait 9:16 frame and caps each output side at 1080 pixels, so a
                // crop is at most 1080 pixels tall; the result returns here under
                // UCrop.REQUEST_CROP.
                UCrop.of(sourceUri, destinationUri)
                        .withAspectRatio(9f, 16f)
                        .withMaxResultSize(1080, 1080)
                        .withOptions(options)
                        .start(WallpaperActivity.this);
                break;

            case UCrop.REQUEST_CROP:

                final Uri resultUri = UCrop.getOutput(data);
                if(resultUri != null) {
                    // Both fields are set because setBackground uses the path only when the preset
                    // id is 0.
                    AppCache.getInstance().setBackgroundPath(resultUri.getPath());
                    AppCache.getInstance().setBackgroundRes(0);
                    startActivity(new Intent(WallpaperActivity.this, BaseActivity.class).putExtra("refresh_wallpaper", true));
                }

                // Finishes even when UCrop gave no output Uri; in that case BaseActivity is not
                // started from here.
                finish();

                break;

            case UCrop.RESULT_ERROR:
                // Shows the crop error's text in a toast; the screen stays open for another
                // choice.
                final Throwable cropError = UCrop.getError(data);
                Toast.makeText(WallpaperActivity.this, cropError.toString(), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Same rule as the text screen: id 0 uses a non-empty stored path, a positive id is a
     * drawable, a negative id draws nothing.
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
     * Draws at half the screen size with a centre crop; res 0 falls back to bg_chat_default.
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
     * Treats the path as a local file; a null path does nothing.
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

    /**
     * Feeds the grid: position 0 renders the gallery tile and every other position shows the
     * thumbnail at that index. All 18 thumbnails are decoded and scaled in the constructor, so
     * they are ready before the first getView.
     */
    private class WallpaperGridAdapter extends BaseAdapter {
        private int[] wallpaperList;
        private ArrayList<Bitmap> thumbnailList;

        public WallpaperGridAdapter() {

            // load wallpapers
            wallpaperList = new int[]{
                    R.drawable.wallpaper_01,
                    R.drawable.wallpaper_01,
                    R.drawable.wallpaper_02,
                    R.drawable.wallpaper_03,
                    R.drawable.wallpaper_04,
                    R.drawable.wallpaper_05,
                    R.drawable.wallpaper_06,
                    R.drawable.wallpaper_07,
                    R.drawable.wallpaper_08,
                    R.drawable.wallpaper_09,
                    R.drawable.wallpaper_10,
                    R.drawable.wallpaper_11,
                    R.drawable.wallpaper_12,
                    R.drawable.wallpaper_13,
                    R.drawable.wallpaper_14,
                    R.drawable.wallpaper_15,
                    R.drawable.wallpaper_16,
                    R.drawable.wallpaper_17
            };

            thumbnailList = new ArrayList<>();

            // thumbnails
            for (int i = 0; i < wallpaperList.length; i++) {
                // Each resource is decoded at full size and then shrunk; a failure to close the
                // stream is ignored.
                InputStream in = getResources().openRawResource(wallpaperList[i]);
                thumbnailList.add(scaleBitmap(BitmapFactory.decodeStream(in)));
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        /**
         * Scales so the longer side becomes 240 pixels, keeping the aspect ratio, with integer
         * division truncating: a 1080x1920 bitmap has size 1920 and becomes 135x240, and a square
         * one becomes 240x240.
         */
        private Bitmap scaleBitmap(Bitmap bitmap) {
            int size;

            if (bitmap.getWidth() > bitmap.getHeight()) {
                size = bitmap.getWidth();
            } else {
                size = bitmap.getHeight();
            }

            return Bitmap.createScaledBitmap(bitmap, 240 * bitmap.getWidth() / size, 240 * bitmap.getHeight() / size, true);
        }

        @Override
        public int getCount() {
            return wallpaperList.length;
        }

        @Override
        public Object getItem(int position) {
            return wallpaperList[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the click handler goes by position instead.
            return 0;
        }

        /**
         * Reuses recycled rows through the ViewHolder tag; both branches set both views'
         * visibility because a recycled row may last have shown the other kind of cell.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View v;
            if (convertView == null) {
                holder = new ViewHolder();

                // row
                v = getLayoutInflater().inflate(R.layout.listitem_gallery, null);

                holder.gallery = v.findViewById(R.id.listitem_gallery);
                holder.iv = v.findViewById(R.id.listitem_image);

                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            if (position == 0) {
                holder.iv.setVisibility(View.GONE);
                holder.gallery.setVisibility(View.VISIBLE);
            } else {
                holder.gallery.setVisibility(View.GONE);
                holder.iv.setVisibility(View.VISIBLE);
                holder.iv.setImageBitmap(thumbnailList.get(position));
            }

            return v;
        }
    }

    /**
     * Asks for any openable image through ACTION_GET_CONTENT; the choice returns to
     * onActivityResult under REQUEST_PICK.
     */
    private void pickFromGallery() {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(i, REQUEST_PICK);
    }

    /**
     * Holds a row's two alternative children, the gallery tile and the thumbnail, so recycled rows
     * skip findViewById.
     */
    private class ViewHolder {
        LinearLayout gallery;
        SquareImageView iv;
    }
}
