// Stand-in for ActionBar-PullToRefresh (not served at this API): only the members the app calls; the gesture is the support SwipeRefreshLayout's.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
