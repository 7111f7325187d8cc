/*
 * Shows the page named by the "url" extra in a WebView, with the "title" extra as the toolbar
 * title. A progress dialog covers the loading, and the WebView stays hidden until a page finishes.
 * The activity closes at once if the intent or the url is missing.
 */
package com.dorroria.lovedays;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class WebViewActivity extends AppCompatActivity {

    private ProgressDialog pd;
    private WebView wb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.btn_ab_back_normal);

        // Created before the early exits so that onDestroy can always dismiss it.
        pd = new ProgressDialog(this);

        Intent intent = getIntent();

        if (intent == null) {
            finish();
            return;
        }

        String title = intent.getStringExtra("title");
        getSupportActionBar().setTitle(title);

        String url = intent.getStringExtra("url");
        if (url == null) {
            finish();
            return;
        }

        pd.show();

        wb = findViewById(R.id.webview);
        // Stays invisible until onPageFinished dismisses the dialog and reveals it.
        wb.setVisibility(View.INVISIBLE);
        wb.getSettings().setJavaScriptEnabled(true);
        wb.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        wb.loadUrl(url);
        wb.setWebViewClient(new MyWebViewClient());
    }

    // Opens every navigated link in an external viewer
    private class MyWebViewClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // A link that no installed app can open does nothing.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
            // Returning true stops the WebView from loading the link itself, so the current page
            // stays shown.
            return true;
        }

        public void onPageFinished(WebView view, String url) {
            pd.dismiss();
            wb.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity's window.
        pd.dismiss();
        super.onDestroy();
    }
}
