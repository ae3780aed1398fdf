// Stand-in for the ActionBar-PullToRefresh library (not the real library): a FrameLayout that
// starts a refresh when its content, scrolled to the top, is pulled down far enough.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

    private static final float MAX_THRESHOLD_DP = 100f;

    private final int touchSlop;
    private DefaultHeaderTransformer headerTransformer;
    private OnRefreshListener listener;
    private boolean allChildrenArePullable;
    private boolean refreshing;

    private float downY;
    private View pulledView;
    private boolean pulling;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Called by ActionBarPullToRefresh.SetupWizard.setup. */
    void setup(DefaultHeaderTransformer transformer, OnRefreshListener listener, boolean allChildrenArePullable) {
        if (headerTransformer != null) {
            removeView(headerTransformer.getHeaderView());
        }
        this.headerTransformer = transformer;
        this.listener = listener;
        this.allChildrenArePullable = allChildrenArePullable;
        // Added last, so it is drawn above the content.
        addView(transformer.getHeaderView(),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        if (refreshing) {
            transformer.onRefreshStarted();
        }
    }

    public DefaultHeaderTransformer getHeaderTransformer() {
        return headerTransformer;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Shows or hides the refreshing header; does not call the listener. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        resetPull();
        if (headerTransformer != null) {
            if (refreshing) {
                headerTransformer.onRefreshStarted();
            } else {
                headerTransformer.onReset();
            }
        }
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!canPull()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (pulledView != null && event.getY() - downY > touchSlop) {
                    pulling = true;
                }
                return pulling;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetPull();
                return false;
            default:
                return pulling;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canPull()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Nothing under the finger took the touch: track it here.
                startTracking(event);
                return pulledView != null;
            case MotionEvent.ACTION_MOVE:
                if (pulledView == null) {
                    return false;
                }
                float dy = event.getY() - downY;
                if (!pulling && dy > touchSlop) {
                    pulling = true;
                }
                if (pulling) {
                    float threshold = threshold();
                    if (dy >= threshold) {
                        startRefreshFromPull();
                    } else {
                        headerTransformer.onPulled(dy / threshold);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = pulledView != null;
                if (!refreshing && headerTransformer != null) {
                    headerTransformer.onReset();
                }
                resetPull();
                return handled;
            default:
                return pulledView != null;
        }
    }

    private boolean canPull() {
        return headerTransformer != null && allChildrenArePullable && !refreshing && isEnabled();
    }

    private void startTracking(MotionEvent event) {
        resetPull();
        downY = event.getY();
        View child = pullableChildAt(event.getX(), event.getY());
        // Only content already scrolled to its top can be pulled.
        if (child != null && !child.canScrollVertically(-1)) {
            pulledView = child;
        }
    }

    private View pullableChildAt(float x, float y) {
        View header = headerTransformer.getHeaderView();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child == header || child.getVisibility() != VISIBLE) {
                continue;
            }
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        // Not laid out yet (or the touch is outside every child): the first content child.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child.getVisibility() == VISIBLE && child.getWidth() == 0) {
                return child;
            }
        }
        return null;
    }

    /** One third of the height, at most 100dp. */
    private float threshold() {
        float max = MAX_THRESHOLD_DP * getResources().getDisplayMetrics().density;
        int height = getHeight();
        return height > 0 ? Math.min(height / 3f, max) : max;
    }

    private void startRefreshFromPull() {
        View view = pulledView;
        setRefreshing(true);
        if (listener != null) {
            listener.onRefreshStarted(view);
        }
    }

    private void resetPull() {
        pulling = false;
        pulledView = null;
    }
}
