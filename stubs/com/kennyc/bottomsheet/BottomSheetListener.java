// Working replacement for the BottomSheet library: callbacks of a BottomSheet. The Object argument
// is an optional tag; this replacement always passes null.
package com.kennyc.bottomsheet;

import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface BottomSheetListener {

    /** The sheet was closed by back, a tap outside, a swipe down or dismiss(). */
    int DISMISS_EVENT_MANUAL = 0;
    /** The sheet closed because a row was tapped. */
    int DISMISS_EVENT_ITEM_SELECTED = 1;

    void onSheetShown(@NonNull BottomSheet bottomSheet, @Nullable Object object);

    void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem item, @Nullable Object object);

    void onSheetDismissed(@NonNull BottomSheet bottomSheet, @Nullable Object object, int dismissEvent);
}
