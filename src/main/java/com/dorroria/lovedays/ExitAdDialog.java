/*
 * A titleless dialog that shows a given ad view in its container, with cancel and confirm buttons.
 * Confirm dismisses the dialog and sends empty message 0 to the handler; cancel only dismisses.
 */
package com.dorroria.lovedays;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

public class ExitAdDialog extends Dialog {
    public FrameLayout container;
    public TextView title;
    private Button cancel;
    private Button confirm;

    public ExitAdDialog(Context context, View adView, final Handler handler) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_ad);

        cancel = findViewById(R.id.cancel);
        confirm = findViewById(R.id.confirm);
        container = findViewById(R.id.ad_container);
        title = findViewById(R.id.title);
        // If the ad view cannot be added, for example because it already has a parent, the error
        // is logged, the dialog closes, and the handler gets the same message that confirm sends.
        try {
            if (adView != null) {
                container.addView(adView);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            dismiss();
            handler.sendEmptyMessage(0);
        }
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }

        });
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                handler.sendEmptyMessage(0);
            }

        });
    }
}
