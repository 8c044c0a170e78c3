/*
 * Shows a tray of recommended apps in its own window, added straight to the WindowManager and
 * anchored to the bottom of the screen. The tray has a scrollable app strip, a top bar with expand
 * and close buttons, and a details panel for the selected app. The constructor reads a saved
 * Bundle, inflates the layout and adds the window. Heights stay zero until recalculateLayout runs
 * measureLayout. showTray and slideOut animate translationY of the three parts, and
 * updateWindowLayout then resizes the window. trayState is shared by every click, scroll and
 * EventBus handler and decides whether a pending auto-dismiss is cancelled. close() removes the
 * window and unregisters from EventBus.
 */
package com.jallevex.apptray.dev.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.apptap.appfinder.tracfone.R;
import com.squareup.picasso.Picasso;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.events.AppListOpenedEvent;
import com.jallevex.apptray.dev.events.AppStatus;
import com.jallevex.apptray.dev.events.LoadingEvent;
import com.jallevex.apptray.dev.activity.AppDetailActivity;
import com.jallevex.apptray.dev.activity.ExpandedActivity;
import com.jallevex.apptray.dev.helpers.ImpressionLogger;
import com.jallevex.apptray.dev.model.widget.WidgetData;
import com.jallevex.apptray.dev.model.widget.App;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The TrayScrollListener callbacks (onTrayClicked, onVisibleAppsChanged, onAppSelected,
 * onSelectionCleared) are invoked by the scroll view once setAppTrayListener has been called in
 * the constructor.
 */
public class TrayView extends LinearLayout implements TrayScrollView.TrayScrollListener {

    /**
     * Saved state stores these by ordinal, so reordering the constants changes how an existing
     * Bundle is read back.
     */
    public enum TrayState {
        TRAY_CLOSED,
        TRAY_MINIMIZED,
        TRAY_DEFAULT,
        TRAY_DETAILS,
        TRAY_ICON_ONLY
    }

    private boolean onlyIcon = false;
    private boolean loadWithDetailExpanded = false;
    private boolean autoHide = true;
    /**
     * Delay in milliseconds used by showTray for postDelayed. setAutoDismissTime(0) also clears
     * autoHide.
     */
    private long autoDismissTime;

    private int layoutResId;

    /**
     * Holds the constructor's saved state until openExpandedActivity replaces it with a fresh
     * snapshot. It is exposed through getStateBeforeExpanded.
     */
    private Parcelable stateBeforeExpanded;

    protected WindowManager.LayoutParams windowParams;

    private TrayListener listener;

    private TrayScrollView trayScrollView;

    private ViewGroup appDetailsView;
    private ImageView bannerImage;
    private ImageView bannerIcon;
    private TextView bannerTitle;
    private TextView bannerDescription;
    private Button installButton;
    private ProgressBar progressBar;

    private ImageView expandButton;
    private ImageView closeButton;
    private ViewGroup trayTop;

    /**
     * Set only by close(). After that, the auto-dismiss runnable does nothing and slideOut no
     * longer resizes the window.
     */
    private boolean closed = false;

    public TrayState trayState = TrayState.TRAY_DEFAULT;

    /**
     * Pixel sizes read from dimension resources by measureLayout. collapsedHeight is trayHeight +
     * trayTopHeight.
     */
    private int trayHeight,
            detailsHeight,
            trayTopHeight,
            collapsedHeight;
    /**
     * trayTopShownY and trayTopHiddenY are the top bar's translationY when shown and hidden.
     * measureLayout picks them according to privateFlagApplied.
     */
    private int screenHeight,
            overflowHeight,
            trayTopShownY,
            trayTopHiddenY;

    private WidgetData recommendations = null;

    public App app;

    /**
     * Posted by showTray only when its dismiss argument is true. It is removed by
     * cancelAutoDismiss from the click, touch and selection handlers.
     */
    Runnable autoDismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (!closed) {
                slideOut(false);
            }
        }
    };

    /**
     * Ids of apps already sent to ImpressionLogger for the current recommendations. The set is
     * reset by setRecommendations and carried through instance state.
     */
    private Set<String> imprApps = new HashSet<String>();
    /**
     * True only when the reflective privateFlags write in the constructor succeeds. It switches
     * both window sizing and the top bar offsets.
     */
    protected boolean privateFlagApplied;

    SharedPreferences prefs;

    public interface TrayListener {
        void onTrayClosed();

        void onTrayMinimized();

        void onDetailsShown();
    }

	public TrayView(Context context, TrayListener listener, Parcelable savedState) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setLongClickable(true);

        this.layoutResId = R.layout.tray;

        this.listener = listener;
        stateBeforeExpanded = savedState;

        // savedState must be a Bundle holding a "tray_state" ordinal; the cast and lookup assume
        // it. onRestoreInstanceState reads the same keys again further down and also restores the
        // impression ids.
        Bundle state = (Bundle) savedState;
        this.trayState = TrayState.values()[state.getInt("tray_state")];
        this.app = (App) state.getSerializable("app_state");

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutResId, this);

        appDetailsView = (ViewGroup) findViewById(R.id.app_details);
        bannerImage = (ImageView) findViewById(R.id.banner_image);
        bannerTitle = (TextView) findViewById(R.id.banner_app_title);
        bannerDescription = (TextView) findViewById(R.id.banner_app_description);
        bannerIcon = (ImageView) findViewById(R.id.banner_app_icon);

        installButton = (Button) findViewById(R.id.install_button);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressBar.setVisibility(GONE);

        // Subscribes the onEvent(...) overloads below by method name. The later check registers
        // again only if this call did not.
        EventBus.getDefault().register(this, "onEvent");

        appDetailsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppDetail();
                // Tapping the details panel cancels auto-dismiss in the default state, or in the
                // details state when autoHide is on.
                if(trayState == TrayState.TRAY_DEFAULT || (trayState == TrayState.TRAY_DETAILS && autoHide))
                    cancelAutoDismiss();

            }
        });

        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppDetail();
                if(trayState == TrayState.TRAY_DEFAULT || (trayState == TrayState.TRAY_DETAILS && autoHide))
                    cancelAutoDismiss();
            }
        });

        expandButton = (ImageView) findViewById(R.id.expand_button);
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(trayState == TrayState.TRAY_DEFAULT || trayState == TrayState.TRAY_DETAILS || trayState == TrayState.TRAY_ICON_ONLY) {
                    openExpandedActivity();
                }
            }
        });
        // With the noapp resource set, the expand button is shrunk to zero size instead of being
        // hidden, so its click listener stays attached.
        if(getResources().getBoolean(R.bool.noapp)){
            expandButton.getLayoutParams().height = 0;
            expandButton.getLayoutParams().width = 0;
        }

        closeButton = (ImageView) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideOut(false);
            }
        });

        trayScrollView = (TrayScrollView) findViewById(R.id.app_tray);
        trayScrollView.setAppTrayListener(this);
        trayScrollView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(trayState == TrayState.TRAY_DEFAULT || (trayState == TrayState.TRAY_DETAILS && autoHide))
                    cancelAutoDismiss();
            }
        });

        trayTop = (ViewGroup) findViewById(R.id.tray_top);

        onRestoreInstanceState(stateBeforeExpanded);

        // The window starts at tray_height. updateWindowLayout sets the real height once a state
        // is applied.
        int height = getResources().getDimensionPixelSize(R.dimen.tray_height);
        windowParams =  new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                height,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        // On API 18 and above, reflection ORs a bit into the hidden privateFlags field of the
        // layout params. If the field is missing or inaccessible, the stack trace is printed and
        // privateFlagApplied stays false. In that case measureLayout offsets the top bar by
        // detailsHeight and updateWindowLayout keeps the window tall enough for the details area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                Field f;
                f = windowParams.getClass().getDeclaredField("privateFlags");
                f.setAccessible(true);
                int privateFlags = f.getInt(windowParams);
                privateFlags |= 0x00000040;
                f.setInt(windowParams, privateFlags);
                privateFlagApplied = true;
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // Bottom gravity keeps the window's bottom edge fixed, so later height changes in
        // updateWindowLayout only move its top edge.
        windowParams.gravity = Gravity.BOTTOM;

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.addView(this, windowParams);

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this, "onEvent");
        }
    }

    @Override
    public void onTrayClicked() {
        openExpandedActivity();
    }

    /**
     * Animates the strip and top bar (and the details panel in details state) downward for 500 ms.
     * State changes only in the top animator's end callback: close=true gives TRAY_CLOSED and
     * onTrayClosed, otherwise TRAY_MINIMIZED and onTrayMinimized. The window resize and
     * auto-dismiss cancel there are skipped once close() has run.
     */
    private void slideOut(final boolean close) {
        ObjectAnimator scrollAnimator = null;
        ObjectAnimator topAnimator = null;
        ObjectAnimator appAnimator = null;
        boolean details = trayState == TrayState.TRAY_DETAILS;
        if (details) {
            // In details state every part moves by detailsHeight + collapsedHeight; with the
            // measureLayout example that is 1445 + 400 = 1845 px.
            scrollAnimator = ObjectAnimator.ofFloat(trayScrollView, "translationY", 0f, detailsHeight + collapsedHeight);
            appAnimator = ObjectAnimator.ofFloat(appDetailsView, "translationY", 0f, detailsHeight + collapsedHeight);
            topAnimator = ObjectAnimator.ofFloat(trayTop, "translationY", 0f, detailsHeight + collapsedHeight);
        } else {
            scrollAnimator = ObjectAnimator.ofFloat(trayScrollView, "translationY", 0f, collapsedHeight);
            // Outside details state only the strip and top bar move. The top bar goes between the
            // two Y values chosen in measureLayout.
            topAnimator = ObjectAnimator.ofFloat(trayTop, "translationY", trayTopShownY, trayTopHiddenY);
        }
        topAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                trayScrollView.notifyIfVisible(false);

                if (!close) {
                    trayState = TrayState.TRAY_MINIMIZED;
                    listener.onTrayMinimized();
                } else {
                    trayState = TrayState.TRAY_CLOSED;
                    listener.onTrayClosed();
                }
                if (!closed) {

                    updateWindowLayout();

                    cancelAutoDismiss();

                }
                trayScrollView.clearSelection();
            }

            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}
        });

        AnimatorSet animatorSet = new AnimatorSet();
        AnimatorSet.Builder ab = animatorSet.play(scrollAnimator).with(topAnimator);
        if (appAnimator != null) {
            ab.with(appAnimator);
        }
        animatorSet.setDuration(500);
        animatorSet.start();
    }

	/**
	 * Picks the target state: onlyIcon gives TRAY_ICON_ONLY, otherwise details selects
	 * TRAY_DETAILS or TRAY_DEFAULT. The strip and top bar animate from their current offsets to
	 * shown. In details mode all three parts rise from collapsedHeight + detailsHeight.
	 */
	private void showTray(final boolean dismiss, boolean details) {
        ObjectAnimator scrollAnimator = null;
        ObjectAnimator topAnimator = null;
        ObjectAnimator appAnimator = null;

        TrayState newState = TrayState.TRAY_DEFAULT;

        if (onlyIcon) {
            scrollAnimator = ObjectAnimator.ofFloat(trayScrollView, "translationY", trayScrollView.getTranslationY(), 0f);
            topAnimator = ObjectAnimator.ofFloat(trayTop, "translationY", trayTop.getTranslationY(), trayTopShownY);
            newState = TrayState.TRAY_ICON_ONLY;
        } else if (!details) {

            scrollAnimator = ObjectAnimator.ofFloat(trayScrollView, "translationY", trayScrollView.getTranslationY(), 0f);
            topAnimator = ObjectAnimator.ofFloat(trayTop, "translationY", trayTop.getTranslationY(), trayTopShownY);
            newState = TrayState.TRAY_DEFAULT;
        } else {
            scrollAnimator = ObjectAnimator.ofFloat(trayScrollView, "translationY", collapsedHeight + detailsHeight, 0f);
            topAnimator = ObjectAnimator.ofFloat(trayTop, "translationY", collapsedHeight + detailsHeight, 0f);
            appAnimator = ObjectAnimator.ofFloat(appDetailsView, "translationY", collapsedHeight + detailsHeight, 0f);
            newState = TrayState.TRAY_DETAILS;
        }
        // This first-app selection runs before the early return, so it happens even when the tray
        // is already showing in that state.
        if (details && recommendations != null && recommendations.getApps().size() > 0) {
            App firstApp = recommendations.getApps().get(0);
            trayScrollView.selectApp(firstApp);
        }
        // Returning here also skips the auto-dismiss post and the touch listener below, so calling
        // revealTray again on a visible tray does not restart the dismiss timer.
        if (trayState == newState && getVisibility() == View.VISIBLE) {
            //Do nothing if state doesn't change and fully visible
            return;
        }

        topAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                trayScrollView.notifyIfVisible(true);
            }

            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}
        });

        AnimatorSet animatorSet = new AnimatorSet();
        AnimatorSet.Builder ab = animatorSet.play(scrollAnimator).with(topAnimator);
        if (appAnimator != null) {
            ab.with(appAnimator);
        }
        animatorSet.setDuration(500);
        animatorSet.start();
        if (dismiss) {

            // autoDismissTime is 0 unless setAutoDismissTime was called. Passing 0 there also
            // makes autoHide false, so revealTray does not post.
            postDelayed(autoDismissRunnable, autoDismissTime);
        }

        // Lifting or cancelling a touch on the strip cancels auto-dismiss in any shown state.
        // Returning false lets the scroll view still scroll and select.
        trayScrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ) {
                    if(trayState == TrayState.TRAY_DEFAULT || trayState == TrayState.TRAY_DETAILS || trayState == TrayState.TRAY_ICON_ONLY) {
                        if(dismiss)
                            cancelAutoDismiss();
                    }
                }
                return false;
            }
        });

        // The state is set, and the window resized, right after the animations start, so the
        // window already has its new size while the parts slide in.
        trayState = newState;
        updateWindowLayout();
    }

    /**
     * Moves to the current trayState instantly, without animation, as used after measuring.
     */
    private void applyState() {
        applyTranslations();
        updateWindowLayout();
    }

    private void measureLayout() {
        trayHeight = (int) getContext().getResources().getDimension(R.dimen.tray_height);
        detailsHeight = (int) getContext().getResources().getDimension(R.dimen.details_height);
        trayTopHeight = (int) getContext().getResources().getDimension(R.dimen.tray_top_height);
        collapsedHeight = trayHeight + trayTopHeight;

        // The 25 dp margin is rounded up, e.g. density 3.0 gives 75 px.
        int margin = (int) Math.ceil(25 * getContext().getResources().getDisplayMetrics().density);
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        // The details area is clamped so the whole tray fits on screen. Example: screen 1920, tray
        // 300, top 100, margin 75 gives max 1445. A details height of 1600 gives overflow 155, so
        // both detailsHeight and the view's layout height become 1445.
        int maxHeight = screenHeight - trayTopHeight - trayHeight - margin;
        if ((overflowHeight = detailsHeight - maxHeight) > 0) {
            detailsHeight -= overflowHeight;
            appDetailsView.getLayoutParams().height = detailsHeight;
        } else {
            overflowHeight = 0;
        }

        // Without the private flag, the window keeps room for the details area above the top bar,
        // so the bar's shown and hidden offsets are shifted down by detailsHeight.
        if (!privateFlagApplied) {
            trayTopShownY = detailsHeight;
            trayTopHiddenY = detailsHeight + collapsedHeight;
        } else {
            trayTopShownY = 0;
            trayTopHiddenY = collapsedHeight;
        }
    }

    /**
     * Puts each part at its resting offset for trayState. Default and icon-only push the details
     * panel down by detailsHeight. Minimized and closed move the panel and strip down by
     * collapsedHeight and the top bar to its hidden Y.
     */
    private void applyTranslations() {
        switch (trayState) {
            case TRAY_DETAILS:
                trayScrollView.setTranslationY(0f);
                appDetailsView.setTranslationY(0f);
                trayTop.setTranslationY(0f);
                break;
            case TRAY_ICON_ONLY:
            case TRAY_DEFAULT:
                appDetailsView.setTranslationY(detailsHeight);
                trayTop.setTranslationY(trayTopShownY);
                trayScrollView.setTranslationY(0);
                break;
            case TRAY_MINIMIZED:
            case TRAY_CLOSED:
                appDetailsView.setTranslationY(collapsedHeight);
                trayScrollView.setTranslationY(collapsedHeight);
                trayTop.setTranslationY(trayTopHiddenY);
                break;
            default:
                break;
        }
    }

    /**
     * Sizes the window per state. With the private flag, the default window is collapsedHeight
     * (e.g. 400) and the details panel is GONE. Without it, the window is detailsHeight +
     * collapsedHeight (e.g. 1845) and the panel is INVISIBLE, so it keeps its layout space.
     * Details state always uses detailsHeight + trayHeight + trayTopHeight.
     */
    private void updateWindowLayout() {
        switch (trayState) {
            case TRAY_CLOSED:
            case TRAY_MINIMIZED:
                setVisibility(GONE);
                if (privateFlagApplied) {
                    appDetailsView.setVisibility(GONE);
                    windowParams.height = collapsedHeight;
                } else {
                    appDetailsView.setVisibility(INVISIBLE);
                    windowParams.height = collapsedHeight;
                }
                break;
            case TRAY_ICON_ONLY:
            case TRAY_DEFAULT:
                if (privateFlagApplied) {
                    appDetailsView.setVisibility(GONE);
                } else {
                    appDetailsView.setVisibility(INVISIBLE);

                }
                setVisibility(VISIBLE);
                if (privateFlagApplied) {
                    windowParams.height = collapsedHeight;
                } else {
                    windowParams.height = detailsHeight + collapsedHeight;
                }
                break;
            case TRAY_DETAILS:
                setVisibility(VISIBLE);
                appDetailsView.setVisibility(VISIBLE);
                windowParams.height = detailsHeight + trayHeight + trayTopHeight;
                break;
        }

        try {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.updateViewLayout(this, windowParams);
        } catch (Exception e) {
            // the view may no longer be attached to the window
        }
    }

    /**
     * Starts ExpandedActivity in a new, cleared task with a "from_tray" extra, and a slide-up
     * animation on API 16 and above. The snapshot is taken before slideOut(true), so it records
     * the state and selected app shown now rather than TRAY_CLOSED.
     */
    private void openExpandedActivity() {
        Intent intent = new Intent(getContext(), ExpandedActivity.class);
        intent.putExtra("from_tray", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle options = ActivityOptions.makeCustomAnimation(getContext(), R.anim.slide_up, R.anim.slight_fade_out).toBundle();
            getContext().startActivity(intent, options);
        }
        else
            getContext().startActivity(intent);
        stateBeforeExpanded = onSaveInstanceState();
        slideOut(true);
    }

    private void cancelAutoDismiss() {
        removeCallbacks(autoDismissRunnable);
    }

    /**
     * Dereferences app, so an app must already be restored from saved state or chosen in
     * onAppSelected.
     */
    private void openAppDetail() {
        Intent intent = new Intent(getContext(), AppDetailActivity.class);
        intent.putExtra("APPLICATION_SELECTED", app.getId());
        intent.putExtra("APPLICATION_SELECTED_URL", app.getTrackingLink());
        intent.putExtra("PROMOTION_PLACEMENT", "tray");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    private void clearAnimations() {
        appDetailsView.clearAnimation();
        trayTop.clearAnimation();
        trayScrollView.clearAnimation();
    }

    /**
     * Resetting the impression set lets apps in the new list be logged again even if they were
     * seen before. The current app is handed to setApps with the list.
     */
    public void setRecommendations(WidgetData recommendations) {
        Log.e("TrayView", "Clearing impressed apps list");
        imprApps = new HashSet<String>();
        this.recommendations = recommendations;
        trayScrollView.setApps(recommendations.getApps(), app);
    }

    /**
     * Each visible id not yet in imprApps is queued and recorded, so repeat calls log only newly
     * seen apps. For example, imprApps {a} with visible [a, b] logs [b] with firstVisible false.
     * Ids are recorded whether or not logging runs. This needs setRecommendations to have been
     * called.
     */
    @Override
    public void onVisibleAppsChanged(List<App> visibleApps) {
        if(visibleApps.size() == 0){
            return;
        }
        final boolean firstVisible = imprApps.isEmpty();

        List<App> appsToImpr = new ArrayList<App>();
        for (App app : visibleApps) {
            if (!imprApps.contains(app.getId())) {
                appsToImpr.add(app);
                imprApps.add(app.getId());
            }
        }
        String imprURL = recommendations.getImprURL();
        boolean tosAccepted = MyApplication.from(getContext()).isTosAccepted();
        if(tosAccepted)
            ImpressionLogger.logImpressions(appsToImpr, firstVisible, imprURL, "tray");
    }

    /**
     * In icon-only mode the detail activity opens at once. Otherwise the banner is filled,
     * replacing the size placeholders with 800 and 400 before Picasso loads the images.
     */
    @Override
    public boolean onAppSelected(App app) {
        this.app = app;
        if(onlyIcon) {
            openAppDetail();
        } else {
            if (app.getBannerLink() != null) {
                String url = app.getBannerLink().replace("{bannerSize}", "800");
                Picasso.with(getContext()).load(url).into(bannerImage);
            }
            if (app.getImageLink() != null) {
                String url = app.getImageLink().replace("{iconSize}", "400");
                Picasso.with(getContext()).load(url).into(bannerIcon);
            }

            bannerTitle.setText(app.getTitle());
            bannerDescription.setText(app.getTagLine());
            installButton.setText(app.getPrice());

                    // Only the default state expands to details. The window is enlarged before the
                    // panel and top bar slide up from detailsHeight to 0, so they are not clipped.
                    // Selecting while already in details just refreshes the banner.
                    if(trayState == TrayState.TRAY_DEFAULT) {
                        cancelAutoDismiss();
                        trayState = TrayState.TRAY_DETAILS;
                        updateWindowLayout();
                        final ObjectAnimator appAnimator = ObjectAnimator.ofFloat(appDetailsView, "translationY", detailsHeight, 0f);
                        final ObjectAnimator topAnimator = ObjectAnimator.ofFloat(trayTop, "translationY", detailsHeight, 0f);

                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.play(appAnimator).with(topAnimator);
                        animatorSet.setDuration(500);
                        animatorSet.start();
                        listener.onDetailsShown();
                    }
        }
        return true;
    }

    /**
     * Leaves trayState unchanged. In any shown state it stops auto-dismiss and notifies the
     * listener through onDetailsShown.
     */
    @Override
    public void onSelectionCleared() {
        if (trayState == TrayState.TRAY_DEFAULT || trayState == TrayState.TRAY_ICON_ONLY || trayState == TrayState.TRAY_DETAILS) {
            cancelAutoDismiss();
            listener.onDetailsShown();
        }
    }

    /**
     * Must run after construction, and again whenever screen size or dimensions change, before any
     * animation relies on the heights.
     */
    public void recalculateLayout() {
        measureLayout();
        applyState();
    }

    /**
     * Uses the autoHide and loadWithDetailExpanded values from the setters, so those must be
     * called first.
     */
    public void revealTray() {
        showTray(autoHide, loadWithDetailExpanded);
    }

    /**
     * The window is removed only while attached. trayState is not changed, and closed blocks later
     * auto-dismiss and slide-out resizes.
     */
    public void close() {
        Log.i("TrayView", "close");
        clearAnimations();
        cancelAutoDismiss();
        if (getParent() != null) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(this);
        }
        EventBus.getDefault().unregister(this);
        closed = true;
    }

    public Parcelable getStateBeforeExpanded() {
        return stateBeforeExpanded;
    }

    public TrayState getTrayState() {
        return trayState;
    }

    /**
     * A status event closes the tray. Hiding the progress bar is posted to the view's thread
     * because EventBus delivers onEvent on the posting thread.
     */
    public void onEvent(AppStatus appStatus) {
        slideOut(true);
        post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(GONE);
            }
        });
    }

    public void onEvent(AppListOpenedEvent e) {
        slideOut(true);
    }

    /**
     * Only showLoading=true acts here. The bar is hidden again by the AppStatus handler.
     */
    public void onEvent(LoadingEvent loading) {
        if (loading.showLoading) {
            post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(VISIBLE);
                }
            });

        }
    }

    /**
     * A missing "tray_state" falls back to ordinal 0, TRAY_CLOSED. The impression ids are replaced
     * only when the Bundle contains them.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    public void onRestoreInstanceState(Parcelable parcelable) {
        Bundle savedState = (Bundle) parcelable;
        trayState = TrayView.TrayState.values()[savedState.getInt("tray_state", 0)];
        app = (App) savedState.getSerializable("app_state");
        if (savedState.containsKey("impr_apps")) {
            imprApps = new HashSet<String>(Arrays.asList(savedState.getStringArray("impr_apps")));
        }
    }

    /**
     * Writes a plain Bundle with the same three keys that onRestoreInstanceState and the
     * constructor read.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putInt("tray_state", trayState.ordinal());
        bundle.putSerializable("app_state", app);
        bundle.putStringArray("impr_apps", imprApps.toArray(new String[0]));
        return bundle;
    }

    /**
     * A time of 0 turns auto-hide off, so showTray posts no dismiss and some click handlers in
     * details state stop cancelling.
     */
    public void setAutoDismissTime(long autoDismissTime) {
        autoHide = autoDismissTime != 0;
        this.autoDismissTime = autoDismissTime;
    }

    /**
     * Read by revealTray to choose showTray's details path.
     */
    public void setLoadWithDetailExpanded(boolean loadWithDetailExpanded) {
        this.loadWithDetailExpanded = loadWithDetailExpanded;
    }

    /**
     * Makes showTray use TRAY_ICON_ONLY and makes app selection open the detail activity directly.
     */
    public void setOnlyIcon(boolean onlyIcon) {
        this.onlyIcon = onlyIcon;
    }
}
