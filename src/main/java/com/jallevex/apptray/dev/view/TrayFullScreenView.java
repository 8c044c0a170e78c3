package com.jallevex.apptray.dev.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.events.AppListOpenedEvent;
import com.jallevex.apptray.dev.helpers.WebViewConfigurator;
import com.jallevex.apptray.dev.model.AppTapTrackingLinkHandler;
import com.jallevex.apptray.dev.model.AppTapWebViewClient;

import de.greenrobot.event.EventBus;

/**
 * Overlay window like TrayView that shows the full-screen tray page in a WebView. It sits at the
 * bottom of the screen and expandTray(true) grows it to the whole screen.
 */
public class TrayFullScreenView extends LinearLayout implements AppTapWebViewClient.AppTapWebViewContainerCallbacks {

    private static final String logTag = "TrayFullScreenView";
    private static final String placement = "full_screen_tray";

    /**
     * Stored as ordinals in the "tray_state" entry, so TRAY_CLOSED must stay first.
     */
    public enum TrayState {
        TRAY_CLOSED,
        TRAY_MINIMIZED,
        TRAY_DEFAULT,
        TRAY_EXPANDED
    }

    public interface TrayStateListener {
        void onTrayClosed();

        void onTrayMinimized();

        void onDetailsShown();
    }

    public TextView messageView;

    private WebView webView;
    private TrayStateListener listener;
    private TrayState trayState;
    private WindowManager.LayoutParams windowParams;
    private int defaultHeight;

    private boolean autoHide = true;
    private long autoDismissTime;
    private boolean addedToWindow = false;
    private boolean closed = false;

    Runnable autoDismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (!closed) {
                slideOut(false);
            }
        }
    };

    /**
     * savedState must be a Bundle holding a "tray_state" ordinal. The view adds itself to the
     * window manager; dismiss() removes it.
     */
    public TrayFullScreenView(Context context, TrayStateListener listener, Parcelable savedState) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        this.listener = listener;
        trayState = TrayState.values()[((Bundle) savedState).getInt("tray_state")];

        LayoutInflater.from(context).inflate(R.layout.tray_full_screen, this);
        messageView = (TextView) findViewById(R.id.message_view);
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideOut(false);
            }
        });

        webView = (WebView) findViewById(R.id.tray_web_view);
        try {
            webView.getSettings().setUserAgentString(AppTapTrackingLinkHandler.buildUserAgentString(context));
            AppTapWebViewClient webViewClient = new AppTapWebViewClient(context, this, webView, placement);
            WebViewConfigurator.configureWebView(context, placement, webView, webViewClient, this, null);
        } catch (Exception e) {
            Log.e(logTag, "Unable to configure the full screen tray web view", e);
        }
        // Touching the page keeps the tray up.
        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    cancelAutoDismiss();
                }
                return false;
            }
        });

        defaultHeight = getResources().getDimensionPixelSize(R.dimen.details_height)
                + getResources().getDimensionPixelSize(R.dimen.tray_height)
                + getResources().getDimensionPixelSize(R.dimen.tray_top_height);
        windowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                defaultHeight,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        windowParams.gravity = Gravity.BOTTOM;

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.addView(this, windowParams);
        addedToWindow = true;
        updateWindowLayout();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this, "onEvent");
        }
    }

    /**
     * Loads the page, tagged with the campaign and creative when given. A null url loads nothing.
     */
    public void loadTrayUrl(String url, String campaignID, String creativeID) {
        if (url == null) {
            Log.e(logTag, "No full screen tray URL to load");
            return;
        }
        String link = AppTapTrackingLinkHandler.addCampaignInfoToLink(url, campaignID, creativeID);
        String linkPlacement = AppTapTrackingLinkHandler.addCampaignInfoToPlacement(placement, campaignID, creativeID);
        webView.loadUrl(link, AppTapTrackingLinkHandler.getExtraHeadersForUrl(getContext(), link, linkPlacement));
    }

    /**
     * Hides the message and returns an expanded tray to its default height; the shown or hidden
     * state is kept.
     */
    public void resetState() {
        messageView.setText(null);
        messageView.setVisibility(GONE);
        expandTray(false);
    }

    /**
     * Expanding works only from the default state, so a hidden tray stays hidden.
     */
    public void expandTray(boolean expand) {
        if (expand && trayState == TrayState.TRAY_DEFAULT) {
            cancelAutoDismiss();
            trayState = TrayState.TRAY_EXPANDED;
            updateWindowLayout();
            listener.onDetailsShown();
        } else if (!expand && trayState == TrayState.TRAY_EXPANDED) {
            trayState = TrayState.TRAY_DEFAULT;
            updateWindowLayout();
        }
    }

    /**
     * Zero disables auto-hide; any other value enables it.
     */
    public void setAutoDismissTime(long autoDismissTime) {
        autoHide = autoDismissTime != 0;
        this.autoDismissTime = autoDismissTime;
    }

    /**
     * A reveal while already shown does nothing, so auto-dismiss callbacks do not stack.
     */
    public void revealTray() {
        if ((trayState == TrayState.TRAY_DEFAULT || trayState == TrayState.TRAY_EXPANDED) && getVisibility() == VISIBLE) {
            return;
        }
        trayState = TrayState.TRAY_DEFAULT;
        updateWindowLayout();
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", defaultHeight, 0f);
        animator.setDuration(500);
        animator.start();
        if (autoHide) {
            postDelayed(autoDismissRunnable, autoDismissTime);
        }
    }

    /**
     * Removes the view from the window and releases it; the listener is not called.
     */
    public void dismiss() {
        Log.i(logTag, "dismiss");
        clearAnimation();
        cancelAutoDismiss();
        if (addedToWindow) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(this);
            addedToWindow = false;
        }
        EventBus.getDefault().unregister(this);
        webView.destroy();
        closed = true;
    }

    /**
     * With close false the tray ends minimized and can be revealed again; with true it is
     * dismissed and the listener told it closed. A tray that is not shown is left alone.
     */
    private void slideOut(final boolean close) {
        if (closed || trayState == TrayState.TRAY_CLOSED || trayState == TrayState.TRAY_MINIMIZED) {
            return;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", 0f, getHeight());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                cancelAutoDismiss();
                if (close) {
                    trayState = TrayState.TRAY_CLOSED;
                    dismiss();
                    listener.onTrayClosed();
                } else {
                    trayState = TrayState.TRAY_MINIMIZED;
                    listener.onTrayMinimized();
                    if (!closed) {
                        updateWindowLayout();
                    }
                }
            }
        });
        animator.setDuration(500);
        animator.start();
    }

    private void updateWindowLayout() {
        switch (trayState) {
            case TRAY_CLOSED:
            case TRAY_MINIMIZED:
                setVisibility(GONE);
                windowParams.height = defaultHeight;
                break;
            case TRAY_DEFAULT:
                setVisibility(VISIBLE);
                windowParams.height = defaultHeight;
                break;
            case TRAY_EXPANDED:
                setVisibility(VISIBLE);
                windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                break;
        }
        try {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.updateViewLayout(this, windowParams);
        } catch (Exception e) {
            // the view may no longer be attached to the window
        }
    }

    private void cancelAutoDismiss() {
        removeCallbacks(autoDismissRunnable);
    }

    public void onEvent(AppListOpenedEvent e) {
        slideOut(true);
    }

    /**
     * Called by the page through the JavaScript bridge, off the UI thread; minimizes the tray.
     */
    @Override
    public boolean closeCurrentView() {
        post(new Runnable() {
            @Override
            public void run() {
                slideOut(false);
            }
        });
        return true;
    }

    @Override
    public void onAppStoreLoaded() {
        post(new Runnable() {
            @Override
            public void run() {
                slideOut(true);
            }
        });
    }
}
