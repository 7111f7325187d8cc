// Stand-in for Play Core in-app updates (not the real library): the kinds of update flow.
package com.google.android.play.core.install.model;

public final class AppUpdateType {

    public static final int IMMEDIATE = 1;

    private AppUpdateType() {
    }
}
