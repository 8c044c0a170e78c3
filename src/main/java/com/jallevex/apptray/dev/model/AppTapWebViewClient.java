package com.jallevex.apptray.dev.model;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.events.JsMessageEvent;
import com.jallevex.apptray.dev.model.app_configuration.Config;
import com.jallevex.apptray.dev.model.app_configuration.NavMenuItem;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONObject;

/**
 * Client of the app's WebViews: market links go to the store instead of loading, and cross-tab
 * messages from the bridge reach the page they name while the view is attached to a window.
 */
public class AppTapWebViewClient extends WebViewClient {

    /**
     * What the screen holding an app WebView does for the page and the link handling.
     */
    public interface AppTapWebViewContainerCallbacks {
        boolean closeCurrentView();

        void onAppStoreLoaded();
    }

    /**
     * EventBus calls onEvent by reflection, which a non-public subclass (such as the one declared
     * inside WebContentFragment) can refuse; this public receiver is registered instead and hands
     * each event to the client. It is registered while the WebView is attached to a window.
     */
    public static final class JsMessageReceiver implements View.OnAttachStateChangeListener {
        private final AppTapWebViewClient client;

        JsMessageReceiver(AppTapWebViewClient client) {
            this.client = client;
        }

        public void onEvent(JsMessageEvent event) {
            client.onEvent(event);
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this, "onEvent");
            }
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        }
    }

    private final AppTapWebViewContainerCallbacks callbacks;
    private final JsMessageReceiver receiver = new JsMessageReceiver(this);
    private WebView webView;

    /**
     * context and placement may be read before their holder exists (WebContentFragment builds its
     * client in a field initializer), so the WebView's own context is used; webView may be null and
     * is then handed over by setWebView, which WebViewConfigurator.configureWebView calls.
     */
    public AppTapWebViewClient(Context context, AppTapWebViewContainerCallbacks callbacks, WebView webView, String placement) {
        this.callbacks = callbacks;
        setWebView(webView);
    }

    /**
     * Binds the client to the view whose page receives cross-tab messages; null unbinds it.
     */
    public void setWebView(WebView webView) {
        if (this.webView != null) {
            this.webView.removeOnAttachStateChangeListener(receiver);
        }
        receiver.onViewDetachedFromWindow(this.webView);
        this.webView = webView;
        if (webView != null) {
            webView.addOnAttachStateChangeListener(receiver);
            if (webView.getWindowToken() != null) {
                receiver.onViewAttachedToWindow(webView);
            }
        }
    }

    /**
     * A message for this view's page is passed to the page's onCrossTabMessage(pageName,
     * subPageName, message). The page is the config's menu entry at the view's tag (its position).
     */
    public void onEvent(JsMessageEvent event) {
        WebView view = this.webView;
        if (view == null || !isPage(view, event.destination)) {
            return;
        }
        executeJavaScript(view, "if (typeof window['onCrossTabMessage'] === 'function') { window['onCrossTabMessage']("
                + quote(event.destination) + ", " + quote(event.subPageName) + ", " + quote(event.message) + "); }");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Market links open the store app and are not loaded in the view.
        return AppTapTrackingLinkHandler.checkAndHandleMarketLink(view.getContext(), url, callbacks);
    }

    private static boolean isPage(WebView view, String pageName) {
        Object position = view.getTag();
        if (pageName == null || !(position instanceof Integer)) {
            return false;
        }
        Config config = MyApplication.from(view.getContext()).configManager.getConfig();
        if (config == null || config.getFullApp() == null) {
            return false;
        }
        List<NavMenuItem> menu = config.getFullApp().getMenu();
        int index = (Integer) position;
        return menu != null && index >= 0 && index < menu.size() && pageName.equals(menu.get(index).getId());
    }

    private static String quote(String value) {
        return value == null ? "null" : JSONObject.quote(value);
    }

    /**
     * Runs the script in the page on the main thread; a null view is ignored.
     */
    public static void executeJavaScript(final WebView webView, final String script) {
        if (webView == null) {
            return;
        }
        Runnable run = new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(script, null);
                } else {
                    webView.loadUrl("javascript:" + script);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }

    public static void sendOnTabVisible(WebView webView) {
        executeJavaScript(webView, "if (typeof window['onTabVisible'] === 'function') { window['onTabVisible'](); }");
    }

    public static void sendOnTabHidden(WebView webView) {
        executeJavaScript(webView, "if (typeof window['onTabHidden'] === 'function') { window['onTabHidden'](); }");
    }
}
