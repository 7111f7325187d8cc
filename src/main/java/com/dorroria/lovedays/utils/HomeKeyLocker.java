/*
 * Adds an invisible full-screen overlay window that shows over the lock screen, and removes it
 * again. lock creates the view on the application context and keeps it with its window manager.
 * unlock removes it and clears the field, so a repeated lock or an unlock with no overlay does
 * nothing. Adding the window needs the draw-over-apps permission from M on.
 */
package com.dorroria.lovedays.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * Puts an empty overlay window over the lock screen while it shows, so the Home key stays on it;
 * unlock takes the overlay away again.
 */
public class HomeKeyLocker {

    private WindowManager windowManager;
    private View overlay;

    @SuppressWarnings("deprecation")
    public void lock(Activity activity) {
        if (overlay != null) {
            return;
        }
        Context app = activity.getApplicationContext();
        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // From O on apps can no longer use the older system window types, so the application
        // overlay type is used there.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        // Not focusable and not touchable, so keys and touches still reach the window below;
        // FLAG_SHOW_WHEN_LOCKED keeps the overlay above the keyguard.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
        overlay = new View(app);
        windowManager.addView(overlay, params);
    }

    public void unlock() {
        if (overlay != null) {
            windowManager.removeView(overlay);
            overlay = null;
        }
    }
}
