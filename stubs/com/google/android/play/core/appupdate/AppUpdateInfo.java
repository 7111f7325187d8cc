// Stand-in for Play Core in-app updates (not the real library): the answer of an update check.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.AppUpdateType;

public final class AppUpdateInfo {

    private final int availability;
    private final boolean immediateAllowed;

    AppUpdateInfo(int availability, boolean immediateAllowed) {
        this.availability = availability;
        this.immediateAllowed = immediateAllowed;
    }

    public int updateAvailability() {
        return availability;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        // FLEXIBLE always gives false, unlike Play Core.
        return appUpdateType == AppUpdateType.IMMEDIATE && immediateAllowed;
    }

    @Override
    public String toString() {
        return "AppUpdateInfo(availability=" + availability + ", immediate=" + immediateAllowed + ")";
    }
}
