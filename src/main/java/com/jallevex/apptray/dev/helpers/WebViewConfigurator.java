package com.jallevex.apptray.dev.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jallevex.apptray.dev.model.AppTapJavascriptAPI;
import com.jallevex.apptray.dev.model.AppTapWebViewClient;

/**
 * Gives every app WebView its settings, its client and the page bridge.
 */
public class WebViewConfigurator {

    /**
     * The cache mode follows the network as WebContentFragment's OpenEvent handler does. An
     * AppTapWebViewClient is bound to the view here; webChromeClient is set when given.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public static void configureWebView(Context context, String placement, WebView webView, WebViewClient webViewClient,
                                        AppTapWebViewClient.AppTapWebViewContainerCallbacks callbacks, WebChromeClient webChromeClient) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(NetworkUtils.isNetworkAvailable(context) ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_CACHE_ONLY);

        if (webViewClient instanceof AppTapWebViewClient) {
            ((AppTapWebViewClient) webViewClient).setWebView(webView);
        }
        webView.setWebViewClient(webViewClient);
        if (webChromeClient != null) {
            webView.setWebChromeClient(webChromeClient);
        }

        webView.addJavascriptInterface(new AppTapJavascriptAPI(webView, context, placement, callbacks), "AppTapJavascriptAPI");
    }
}
