package com.dorroria.lovedays;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the launcher's part under Robolectric, the app's host here. It opens the
 * manifest's launcher activity, grants the four permissions on its screen as a user would, follows
 * it to BaseActivity and writes a screenshot of the main page. Not part of the default test run
 * (README's start command runs it).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The launcher comes from the manifest, so the test follows whatever activity it names;
        // with no launcher entry this is null and the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        splash.findViewById(R.id.confirm).performClick();
        // An all-zero array answers every permission with PERMISSION_GRANTED, as if the user
        // allowed each one.
        answerPermissions(splash, new int[PERMISSIONS.length]);

        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity base = Robolectric.buildActivity(BaseActivity.class, next).setup().get();
        idle(3000);
        System.out.println("Screenshot of the main page: " + screenshot(base, "main-page").getAbsolutePath());
    }

    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out by setup().
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
