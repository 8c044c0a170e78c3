// Stand-in for ActionBar-PullToRefresh (not served at this API): only the members the app calls; the gesture is the support SwipeRefreshLayout's.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {
    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static final class SetupWizard {
        private OnRefreshListener listener;

        public SetupWizard listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        public void setup(final PullToRefreshLayout layout) {
            final OnRefreshListener refreshListener = listener;
            layout.setOnRefreshListener(() -> {
                if (refreshListener != null) {
                    refreshListener.onRefreshStarted(layout);
                }
            });
        }
    }
}
