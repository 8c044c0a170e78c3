package com.jallevex.apptray.dev.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.model.AppTapTrackingLinkHandler;

/**
 * A simple activity that shows a web page.
 */
public class BrowserActivity extends AppCompatActivity {

    private WebView webView;
    private View progressView;

    @Override
    public void onCreate(
            final Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(null);

        setContentView(R.layout.activity_browser);

        Intent intent = getIntent();
        // ARG_URL must be present, because trim below dereferences it.
        String url = intent.getStringExtra("ARG_URL");

        webView = (WebView) findViewById(R.id.webview);
        progressView = findViewById(R.id.progress);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(
                    final WebView view,
                    final String url
            ) {
                super.onPageFinished(view, url);
                // The page is shown only once loading finishes, and the progress view is hidden.
                webView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(
                    final WebView view,
                    final int errorCode,
                    final String description,
                    final String failingUrl
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                progressView.setVisibility(View.GONE);
                // On error, an empty document replaces whatever partial content the view was
                // showing.
                webView.loadDataWithBaseURL("fake://not/needed", "<html></html>", "text/html", "UTF-8", null);
            }
        };

        url = url.trim();
        webView.setWebViewClient(webViewClient);
        // The request headers come from the tracking handler for this URL and the push_message
        // source.
        webView.loadUrl(url, AppTapTrackingLinkHandler.getExtraHeadersForUrl(getApplicationContext(), url, "push_message"));

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Relies on the layout's toolbar, so getSupportActionBar is not null here.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(
            final MenuItem item
    ) {

        if (item.getItemId() == android.R.id.home) {
            Intent upIntent = new Intent(this, ExpandedActivity.class);

            String action = getIntent().getAction();
            // A notification launch has no back stack. Up then rebuilds ExpandedActivity with its
            // parents instead of navigating within the task.
            boolean shouldRecreateTaskStack = action != null && action.equals("com.apptap.appfinder.tracfone.localytics.FROM_NOTIFICATION");

            if (shouldRecreateTaskStack) {
                TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
            } else {
                NavUtils.navigateUpTo(this, upIntent);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
