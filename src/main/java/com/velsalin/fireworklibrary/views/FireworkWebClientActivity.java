/*
 * Shows the URL from the "action_url" extra in a full-screen WebView with JavaScript and DOM
 * storage on. Without that extra it finishes at once. ProgressWebViewClient shows the loading bar
 * when a page starts and hides it when the page commits or finishes. A back view, if the layout
 * has one, gets a BackButtonListener.
 */
package com.velsalin.fireworklibrary.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.velsalin.fireworklibrary.R;
import com.velsalin.fireworklibrary.ui.BackButtonListener;

public final class FireworkWebClientActivity extends AppCompatActivity {
    public static final int DEFAULT_FLAGS;
    private ProgressBar progressBar;

    static {
        DEFAULT_FLAGS = 0;
    }

    /**
     * Takes a View, so this is a click-handler signature distinct from Activity.onBackPressed();
     * it simply finishes.
     */
    public final void onBackPressed(@NonNull View v) {
        finish();
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("action_url")) {
            // Window.FEATURE_NO_TITLE must be requested before setContentView. The 1024 flag is
            // WindowManager.LayoutParams.FLAG_FULLSCREEN.
            requestWindowFeature(1);
            getWindow().setFlags(1024, 1024);
            Intent intent = this.getIntent();
            String url = intent.getStringExtra("action_url");
            // A null extra value becomes "", which makes the length check below skip loadUrl, so
            // nothing is loaded.
            if (url == null) {
                url = "";
            }
            this.setContentView(R.layout.fw_activity_web_client);
            progressBar= (ProgressBar) findViewById(R.id.loading);
            WebView webView = (WebView)this.findViewById(R.id.webview);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            webView.setWebViewClient(new ProgressWebViewClient(progressBar));

            if(url.length() > 0)
                webView.loadUrl(url);
        } else {
            // No layout is set on this path, which is why the back-button lookup below is
            // null-checked.
            this.finish();
        }

        View backButton = this.findViewById(R.id.back);
        if (backButton != null) {
            backButton.setOnClickListener(new BackButtonListener(this));
        }

    }

    /**
     * Static, so it keeps only the progress bar and holds no reference to the activity.
     */
    public static final class ProgressWebViewClient extends WebViewClient {
        private ProgressBar progressBar;

        public ProgressWebViewClient( ProgressBar progressObj) {
            progressBar = progressObj;
        }

        @Override
        public void onLoadResource(@Nullable WebView view, @Nullable String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageCommitVisible(@Nullable WebView view, @Nullable String url) {
            // The bar is hidden by whichever of commit or finish arrives first; the second call
            // repeats the same hide.
            super.onPageCommitVisible(view, url);
            if(progressBar!=null)
                progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(@Nullable WebView view, @Nullable String url) {
            super.onPageFinished(view, url);
            if(progressBar!=null)
                progressBar.setVisibility(View.GONE);
        }



        @Override
        public void onPageStarted(@Nullable WebView view, @Nullable String url, @Nullable Bitmap favicon) {
            // Fires on every page start, including later navigation inside the WebView, so the bar
            // reappears each time.
            super.onPageStarted(view, url, favicon);
            if(progressBar!=null)
                progressBar.setVisibility(View.VISIBLE);
        }

    }
}
