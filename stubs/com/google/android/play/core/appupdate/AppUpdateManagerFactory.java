// Stand-in for Play Core in-app updates (not the real library): there is no store here, so every
// check answers UPDATE_NOT_AVAILABLE with no update type allowed. The answer reaches each success
// listener posted to the main looper; each check is logged with tag "AppUpdate".
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

public final class AppUpdateManagerFactory {

    private static final String TAG = "AppUpdate";

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        final String packageName = context == null ? null : context.getPackageName();
        return new AppUpdateManager() {
            @Override
            public Task<AppUpdateInfo> getAppUpdateInfo() {
                // Play Core asks the Play Store here and can report an available update; this stub
                // never does.
                final AppUpdateInfo info =
                        new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, false);
                Log.i(TAG, "update check for " + packageName + ": no store available, "
                        + "UPDATE_NOT_AVAILABLE");
                return new Task<AppUpdateInfo>() {
                    private final Handler mainHandler = new Handler(Looper.getMainLooper());

                    @Override
                    public Task<AppUpdateInfo> addOnSuccessListener(
                            final OnSuccessListener<? super AppUpdateInfo> listener) {
                        if (listener != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(info);
                                }
                            });
                        }
                        return this;
                    }
                };
            }

            @Override
            public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType,
                    Activity activity, int requestCode) {
                Log.i(TAG, "update flow not started for " + packageName + ": " + appUpdateInfo);
                // Play Core launches the update flow and returns true when it starts; this stub
                // starts nothing and always returns false.
                return false;
            }
        };
    }
}
