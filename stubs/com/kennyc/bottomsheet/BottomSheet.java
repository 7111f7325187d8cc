// Working replacement for the BottomSheet library: a material bottom sheet dialog listing the
// visible items of a menu resource, one clickable row per item. A tap reports the item through
// onSheetItemSelected and closes the sheet; onSheetShown follows show(); onSheetDismissed is
// called once when the sheet closes.
package com.kennyc.bottomsheet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class BottomSheet extends BottomSheetDialog {

    private final BottomSheetListener listener;
    private int dismissEvent = BottomSheetListener.DISMISS_EVENT_MANUAL;
    private boolean dismissReported;

    BottomSheet(Context context, int styleRes, int menuRes, BottomSheetListener listener) {
        super(context, styleRes);
        this.listener = listener;

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (BottomSheet.this.listener != null) {
                    BottomSheet.this.listener.onSheetShown(BottomSheet.this, null);
                }
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!dismissReported) {
                    dismissReported = true;
                    if (BottomSheet.this.listener != null) {
                        BottomSheet.this.listener.onSheetDismissed(BottomSheet.this, null, dismissEvent);
                    }
                }
            }
        });

        setContentView(buildRows(inflateMenu(menuRes)));
    }

    private Menu inflateMenu(int menuRes) {
        MenuBuilder menu = new MenuBuilder(getContext());
        if (menuRes != 0) {
            new MenuInflater(getContext()).inflate(menuRes, menu);
        }
        return menu;
    }

    private View buildRows(Menu menu) {
        Context context = getContext();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int padding8 = dp(8);
        list.setPadding(0, padding8, 0, padding8);

        int rowBackground = resolveAttrResource(android.R.attr.selectableItemBackground);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            TextView row = new TextView(context);
            row.setId(item.getItemId());
            row.setText(item.getTitle());
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            row.setMinHeight(dp(48));
            row.setPadding(dp(24), dp(12), dp(24), dp(12));
            row.setClickable(true);
            row.setFocusable(true);
            row.setEnabled(item.isEnabled());
            if (rowBackground != 0) {
                row.setBackgroundResource(rowBackground);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRowClicked(item);
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return list;
    }

    private void onRowClicked(MenuItem item) {
        if (dismissReported) {
            return;
        }
        dismissEvent = BottomSheetListener.DISMISS_EVENT_ITEM_SELECTED;
        if (listener != null) {
            listener.onSheetItemSelected(this, item, null);
        }
        dismiss();
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics()));
    }

    private int resolveAttrResource(int attr) {
        TypedArray a = getContext().obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * This builder takes only a menu, a listener and a style; the library's builder also offers a
     * title and a grid layout, which have no counterpart here.
     */
    public static class Builder {

        private final Context context;
        private int menuRes;
        private int styleRes;
        private BottomSheetListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setSheet(int menuRes) {
            this.menuRes = menuRes;
            return this;
        }

        public Builder setListener(BottomSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setStyle(int styleRes) {
            this.styleRes = styleRes;
            return this;
        }

        /** Creates the sheet, shows it and returns it. */
        public BottomSheet show() {
            BottomSheet sheet = new BottomSheet(context, styleRes, menuRes, listener);
            sheet.show();
            return sheet;
        }
    }
}
