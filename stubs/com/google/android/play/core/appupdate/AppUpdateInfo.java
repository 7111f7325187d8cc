// Stand-in for Play Core in-app updates (not the real library): the answer of an update check.
package com.google.android.play.core.appupdate;

public final class AppUpdateInfo {

    private final int availability;
    private final boolean immediateAllowed;
    private final boolean flexibleAllowed;

    AppUpdateInfo(int availability, boolean immediateAllowed, boolean flexibleAllowed) {
        this.availability = availability;
        this.immediateAllowed = immediateAllowed;
        this.flexibleAllowed = flexibleAllowed;
    }

    public int updateAvailability() {
        return availability;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        if (appUpdateType == com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE) {
            return immediateAllowed;
        }
        if (appUpdateType == com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE) {
            return flexibleAllowed;
        }
        return false;
    }

    @Override
    public String toString() {
        return "AppUpdateInfo(availability=" + availability + ", immediate=" + immediateAllowed
                + ", flexible=" + flexibleAllowed + ")";
    }
}
