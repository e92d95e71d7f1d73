// Stand-in for the XRecyclerView library, which no registry serves: a RecyclerView that calls
// its listener's onRefresh when refresh() is called or when the list, scrolled to its top, is
// pulled down.
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class XRecyclerView extends RecyclerView {

    private static final float PULL_DISTANCE_DP = 60;

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    private LoadingListener mLoadingListener;
    private boolean mRefreshing = false;
    private float mDownY = -1;

    public XRecyclerView(Context context) {
        super(context);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingListener(LoadingListener listener) {
        mLoadingListener = listener;
    }

    /**
     * This list has no load-more footer, so there is nothing to turn on or off.
     */
    public void setLoadingMoreEnabled(boolean enabled) {
    }

    public void refresh() {
        mRefreshing = true;
        if (mLoadingListener != null) {
            mLoadingListener.onRefresh();
        }
    }

    public void refreshComplete() {
        mRefreshing = false;
    }

    /**
     * Sees every touch, also those that a row takes, so a pull that starts on a row counts too.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = canScrollVertically(-1) ? -1 : e.getRawY();
        } else if (e.getAction() == MotionEvent.ACTION_UP && mDownY >= 0) {
            float pulled = (e.getRawY() - mDownY) / getResources().getDisplayMetrics().density;
            mDownY = -1;
            if (pulled > PULL_DISTANCE_DP && !mRefreshing) {
                refresh();
            }
        }
        return super.dispatchTouchEvent(e);
    }
}
