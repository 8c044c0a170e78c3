/*
 * Shows a web page in a WebView inside a pull-to-refresh layout, and reloads it from URL templates
 * in the app config. onCreateView first loads the URL from the fragment arguments, attaches
 * webViewClient and exposes the fragment to page scripts as "WebContent". The onEvent handlers
 * take EventBus events only between onResume and onPause. startPageLoad runs a script in the page
 * and starts a timeout; if no PageLoadEvent arrives in time, or the page reports failure, refresh
 * posts loadConfiguredUrl to the WebView's thread, which builds the URL from menuId, subMenuId or
 * searchTerm.
 */
package com.jallevex.apptray.dev.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.activity.ExpandedActivity;
import com.jallevex.apptray.dev.activity.TrayFlag;
import com.jallevex.apptray.dev.events.InitEvent;
import com.jallevex.apptray.dev.events.OpenEvent;
import com.jallevex.apptray.dev.events.PageLoadEvent;
import com.jallevex.apptray.dev.helpers.NetworkUtils;
import com.jallevex.apptray.dev.helpers.WebViewConfigurator;
import com.jallevex.apptray.dev.model.AppTapTrackingLinkHandler;
import com.jallevex.apptray.dev.model.AppTapWebViewClient;
import com.jallevex.apptray.dev.model.app_configuration.Config;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public final class WebContentFragment extends Fragment implements AppTapWebViewClient.AppTapWebViewContainerCallbacks,
        OnRefreshListener {
    /**
     * Static, so it is shared by every instance; onPageFinished sets it when this fragment's
     * position equals the activity's last navigation position, and nothing in this class resets
     * it.
     */
    static boolean positionLoaded;
    public String menuId;
    public String searchTerm;
    public String subMenuId;
    private int javascriptTimeoutMillis;
    private CountDownTimer loadTimer;
    private boolean pageLoadInitiated;
    private PullToRefreshLayout pullToRefreshLayout;
    /**
     * Cleared by startPageLoad and set by any PageLoadEvent; the timeout reloads the page only
     * while it is still false.
     */
    private boolean responseReceived;
    private WebView webView;

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // With a null parent, the root's layout attributes are not resolved against container.
            View rootView = layoutInflater.inflate(R.layout.web_view_fragment, null);
            pullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
            FragmentActivity activity = getActivity();
            ActionBarPullToRefresh.from(activity).listener(this).setup(pullToRefreshLayout);
            // Pull-to-refresh stays off until the terms are accepted; a TrayFlag event turns it
            // back on.
            if (!MyApplication.from(getContext()).isTosAccepted()) {
                pullToRefreshLayout.setEnabled(false);
            }
            webView = (WebView) rootView.findViewById(R.id.webview);
            webView.setTag(getArguments().getInt("position"));
            webView.getSettings().setUserAgentString(AppTapTrackingLinkHandler.buildUserAgentString(getContext()));
            String url = getArguments().getString("url");
            // The first load uses the argument URL as given, not the config template, with extra
            // headers for the "full_app" context.
            webView.loadUrl(url, AppTapTrackingLinkHandler.getExtraHeadersForUrl(getContext(), url, "full_app"));
            WebViewConfigurator.configureWebView(getActivity(), "full_app", webView, webViewClient, this, null);
            // Page scripts can reach this fragment as window.WebContent; refresh is the only
            // method here marked @JavascriptInterface.
            webView.addJavascriptInterface(this, "WebContent");
            javascriptTimeoutMillis = getResources().getInteger(R.integer.javascript_loading_timeout_millis);
            // The interval equals the duration, so onFinish fires once, javascriptTimeoutMillis
            // after startPageLoad starts the timer (e.g. 5000 ms if the resource holds 5000). The
            // timer is only created here and does not run until startPageLoad.
            loadTimer = new CountDownTimer(javascriptTimeoutMillis, javascriptTimeoutMillis) {
                public final void onFinish() {
                    if (!responseReceived) {
                        refresh();
                    }
                }

                public final void onTick(long millisUntilFinished) {
                }
            };
            return rootView;
        } catch (Exception e) {
            // Any failure during setup leaves the fragment with no view.
            return null;
        }
    }

    public final void onDestroy() {
        try {
            if (this.webView != null) {
                this.webView.destroy();
                // Nulling the field makes refresh and loadConfiguredUrl skip the WebView once it
                // is destroyed.
                this.webView = null;
            }
            super.onDestroy();
        } catch (Exception e) {
        }
    }

    public final void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * With a network, cached pages are used first and the network is the fallback; offline, only
     * the cache is used.
     */
    public final void onEvent(OpenEvent networkStateEvent) {
        try {
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                this.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                return;
            }
            this.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        } catch (Exception e) {
        }
    }

    /**
     * Reports the boolean from the startPageLoad script; if the page says loading was not started,
     * the configured URL is loaded instead.
     */
    public final void onEvent(InitEvent initEvent) {
        try {
            this.pageLoadInitiated = true;
            if (!initEvent.initiated) {
                refresh();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Marks the response as received so the timeout will not reload; a failed load reloads, and a
     * successful one goes to the host, which must be an ExpandedActivity or the cast fails and the
     * error is swallowed.
     */
    public final void onEvent(PageLoadEvent pageLoadEvent) {
        try {
            this.responseReceived = true;
            if (!pageLoadEvent.succesLoading) {
                refresh();
            } else {
                ((ExpandedActivity) getActivity()).onPageLoaded(pageLoadEvent);
            }
        } catch (Exception e) {
        }
    }

    public final void onEvent(TrayFlag trayFlag) {
        try {
            this.pullToRefreshLayout.setEnabled(true);
        } catch (Exception e) {
        }
    }

    public final void onPause() {
        try {
            super.onPause();
            this.webView.onPause();
            // Unregistering here, paired with registration in onResume, confines event delivery to
            // the resumed state.
            de.greenrobot.event.EventBus.getDefault().unregister(this);
            NetworkUtils.removeFeature(getContext(), "webContentFragment");
        } catch (Exception e) {
        }
    }

    public final void onResume() {
        try {
            this.webView.onResume();
            super.onResume();
            // This form of register takes the handler method name, so every public onEvent
            // overload here becomes a subscriber.
            de.greenrobot.event.EventBus.getDefault().register(this, "onEvent");
            NetworkUtils.addFeature(getContext(), "webContentFragment");
        } catch (Exception e) {
        }
    }

    /**
     * Built as a field initializer, so it is created when the fragment is constructed;
     * getContext() and this.webView are read then, before the fragment is attached or onCreateView
     * assigns the WebView.
     * WebViewConfigurator.configureWebView then hands it that WebView.
     */
    AppTapWebViewClient webViewClient = new AppTapWebViewClient(getContext(), this, this.webView, "full_app") {
        // When a page finishes, this stops the refresh spinner, resets the action bar title and
        // makes the WebView visible.
        public final void onPageFinished(WebView webView, String url) {
            try {
                super.onPageFinished(webView, url);
                if (getArguments().getInt("position") == ExpandedActivity.getLastNavPosition()) {
                    positionLoaded = true;
                }
                pullToRefreshLayout.setRefreshComplete();
                ((ExpandedActivity) getActivity()).getSupportActionBar().setTitle(WebContentFragment.this.getString(R.string.app_tray_title));
                if (WebContentFragment.this.webView != null) {
                    WebContentFragment.this.webView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }
        }

        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            // Replaces the failed page with an empty HTML document, through the fragment's own
            // WebView field rather than the parameter.
            WebContentFragment.this.webView.loadDataWithBaseURL("fake://not/needed", "<html></html>", "text/html", "UTF-8", null);
        }
    };

    /**
     * onCreateView reads the "url" and "position" entries; the fragment must be built this way or
     * getArguments() returns null there.
     */
    public static WebContentFragment newInstance(String url, int position, String menuId, String subMenuId) {
        WebContentFragment webContentFragment = new WebContentFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putInt("position", position);
        bundle.putString("ARGS_MENU_ID", menuId);
        bundle.putString("ARGS_SUB_MENU_ID", subMenuId);
        webContentFragment.setArguments(bundle);
        return webContentFragment;
    }

    /**
     * Must run on the UI thread, as it touches the WebView; with no config loaded it does nothing.
     * A pending search term wins and is used once: with a search URL of ".../q={SEARCH_TERM}" and
     * searchTerm "maps" it loads ".../q=maps" and clears searchTerm. Otherwise null ids leave
     * their placeholders, so a template ".../{MENU_ID}/{SUB_MENU_ID}" with menuId "games" and no
     * subMenuId becomes ".../games/{SUB_MENU_ID}".
     */
    private void loadConfiguredUrl() {
        // Any load from here stops a pending timeout, so the timer cannot trigger a second reload.
        this.loadTimer.cancel();
        Config config = MyApplication.from(getContext()).configManager.getConfig();
        if (config != null) {
            String urlTemplate = config.getFullApp().getUrlTemplate();
            if (this.searchTerm != null) {
                urlTemplate = config.getFullApp().getSearch().getUrl().replace("{SEARCH_TERM}", this.searchTerm);
                this.searchTerm = null;
            } else {
                if (this.menuId != null) {
                    urlTemplate = urlTemplate.replace("{MENU_ID}", this.menuId);
                }
                if (this.subMenuId != null) {
                    urlTemplate = urlTemplate.replace("{SUB_MENU_ID}", this.subMenuId);
                }
            }
            if (this.webView != null) {
                this.webView.loadUrl(urlTemplate, AppTapTrackingLinkHandler.getExtraHeadersForUrl(getContext(), urlTemplate, "full_app"));
            }
        }
    }

    /**
     * Stores the menu ids so a later refresh or timeout loads the URL for this same menu.
     */
    public final void startPageLoad(String loadScript, String menuId, String subMenuId) {
        this.loadTimer.cancel();
        this.loadTimer.start();
        this.searchTerm = null;
        this.menuId = menuId;
        this.subMenuId = subMenuId;
        this.pageLoadInitiated = false;
        this.responseReceived = false;
        // loadScript is inserted into the script unescaped, so it must be a valid JavaScript
        // expression. Its result is coerced to a boolean and reported through pageLoadInitiated;
        // anything thrown is reported as false along with the exception.
        String script = "try { " +
                "    var init =  !!(" + loadScript + ");" +
                "    window['AppTapJavascriptAPI']['pageLoadInitiated'](!!init, 'no error');" +
                "} catch ( ex ) { " +
                "    window['AppTapJavascriptAPI']['pageLoadInitiated'](false, ex);" +
                "}";
        AppTapWebViewClient.executeJavaScript(this.webView, script);
    }

    /**
     * Returns false when there is no history, or when the previous entry is a tos.html page and
     * the terms are already accepted, so the user cannot step back onto that page. If the history
     * check throws, it is logged and the WebView goes back anyway.
     */
    public final boolean goBackIfPossible() {
        if (this.webView == null || !this.webView.canGoBack()) {
            return false;
        }
        try {
            WebBackForwardList history = this.webView.copyBackForwardList();
            if (history != null && history.getCurrentIndex() > 0) {
                WebHistoryItem previousItem = history.getItemAtIndex(history.getCurrentIndex() - 1);
                if (previousItem != null && previousItem.getUrl() != null && previousItem.getUrl().contains("tos.html")
                        && MyApplication.from(getContext()).isTosAccepted()) {
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("WebContentFragment", "Failed to determine if previous page was a TOS acceptance page.", e);
        }
        this.webView.goBack();
        return true;
    }

    /**
     * This container never reports closing its view.
     */
    public final boolean closeCurrentView() {
        return false;
    }

    public final void onAppStoreLoaded() {
    }

    /**
     * Called from page script on a non-UI thread, and from the timer and event handlers; posting
     * to the WebView moves the load onto the UI thread.
     */
    @JavascriptInterface
    public final void refresh() {
        if (this.webView == null) {
            Log.e("WebContentFragment", "Refresh called with null mWebView");
        } else {
            this.webView.post(new Runnable() {
                public final void run() {
                    loadConfiguredUrl();
                }
            });
        }
    }

    /**
     * Without an active connection the spinner stops at once; otherwise the configured URL loads
     * directly, since the gesture arrives on the UI thread, and onPageFinished stops the spinner.
     */
    @Override
    public final void onRefreshStarted(View view) {
        try {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                this.pullToRefreshLayout.setRefreshComplete();
            } else {
                loadConfiguredUrl();
            }
        } catch (Exception e) {
        }
    }
}
