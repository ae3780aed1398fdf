// Stand-in for the ActionBar-PullToRefresh library (not the real library): told when a pull
// gesture starts a refresh.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
