/*
 * A vertical layout that watches drags over its first child, a scrollable list. It takes over the
 * gesture once the list is at its top and is dragged down, or at its bottom and dragged up. The
 * content then follows at half the finger distance. On release past 60 dp it calls the matching
 * listener and stays open until the owner calls a complete method. Otherwise it springs back to 0.
 */
package com.solrifen.cnmooc.gzdx.phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.solrifen.cnmooc.gzdx.phone.util.ScreenUtil;

/**
 * 下拉刷新、上拉加载: wraps one list. Pulling it down past its top calls the header listener,
 * pulling it up past its end calls the footer listener; the owner ends either with
 * onHeaderRefreshComplete / onFooterRefreshComplete.
 */
public class PullToRefreshView extends LinearLayout {
	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;
	/**
	 * The system's minimum move before a drag counts, so taps and small jitters still reach the
	 * list.
	 */
	private final int mTouchSlop;
	/** 拉动超过这个距离才刷新 */
	private final int mRefreshDistance;
	/**
	 * Y of the last ACTION_DOWN. Both touch handlers measure dy from it.
	 */
	private int mDownY;
	/**
	 * Set only by isPulling, and reset on down and on release, so one gesture keeps one direction.
	 */
	private int mPullState = PULL_NONE;
	/**
	 * True from a triggered refresh until a complete method is called. While it is true, no new
	 * pull starts.
	 */
	private boolean mRefreshing;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mRefreshDistance = ScreenUtil.dip2px(context, 60);
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// On down the event still goes to the child. Returning true on a move that counts as a
		// pull takes the rest of the gesture into onTouchEvent.
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = (int) e.getY();
			mPullState = PULL_NONE;
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			return isPulling((int) e.getY() - mDownY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int dy = (int) e.getY() - mDownY;
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = (int) e.getY();
			mPullState = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (isPulling(dy)) {
				// The offset is half the drag: pulling down 100 px scrolls to -50, which moves the
				// content down 50 px.
				scrollTo(0, -dy / 2);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only a drag farther than mRefreshDistance triggers. At density 2 that is 120 px, so
			// a 150 px pull triggers with 75 px showing, and the view stays there until
			// completion.
			if (mPullState == PULL_DOWN && dy > mRefreshDistance) {
				mRefreshing = true;
				// The header listener is only non-null here because isPulling set PULL_DOWN only
				// after checking it; the footer branch follows the same rule.
				mOnHeaderRefreshListener.onHeaderRefresh(this);
			} else if (mPullState == PULL_UP && -dy > mRefreshDistance) {
				mRefreshing = true;
				mOnFooterRefreshListener.onFooterRefresh(this);
			} else {
				scrollTo(0, 0);
			}
			mPullState = PULL_NONE;
			break;
		}
		return true;
	}

	/** 列表在顶部向下拉，或在底部向上拉 */
	private boolean isPulling(int dy) {
		// The direction is chosen once, and only when there is a child and no refresh is running.
		if (mPullState == PULL_NONE && !mRefreshing && getChildCount() > 0) {
			View list = getChildAt(0);
			// canScrollVertically(-1) is false when the list is already at its top, and (1) when
			// it is at its bottom.
			if (dy > mTouchSlop && mOnHeaderRefreshListener != null && !list.canScrollVertically(-1)) {
				mPullState = PULL_DOWN;
			} else if (dy < -mTouchSlop && mOnFooterRefreshListener != null && !list.canScrollVertically(1)) {
				mPullState = PULL_UP;
			}
		}
		return mPullState != PULL_NONE;
	}

	/**
	 * Clears the refreshing flag and scrolls back, which lets the next pull start. Both complete
	 * methods do the same thing.
	 */
	public void onHeaderRefreshComplete() {
		mRefreshing = false;
		scrollTo(0, 0);
	}

	public void onFooterRefreshComplete() {
		mRefreshing = false;
		scrollTo(0, 0);
	}
}
