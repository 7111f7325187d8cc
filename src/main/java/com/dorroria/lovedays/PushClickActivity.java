package com.dorroria.lovedays;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dorroria.lovedays.utils.Utils;

/**
 * Opened by a tap on the push notification: logs the click with the message's version and opens
 * the message's page.
 */
public class PushClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uri = getIntent().getStringExtra("uri");
        // If there is no version extra, the action reads "PUSH_CLICK_null".
        Utils.logEventGA("PUSH_CLICK", "PUSH_CLICK_" + getIntent().getStringExtra("version"), null);
        // Without a uri the click is only logged and the screen closes.
        if (uri != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        }
        finish();
    }
}
