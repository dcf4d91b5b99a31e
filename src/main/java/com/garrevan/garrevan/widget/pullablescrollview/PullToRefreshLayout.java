package com.garrevan.garrevan.widget.pullablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 下拉刷新, 上拉加载更多的布局: 内容(第一个子控件)到顶时下拉, 到底时上拉, 松手超过阈值即通知监听器.
 * 结果: 0 成功, 1 失败, 2 没有更多数据.
 */
public class PullToRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	private static final int STATE_INIT = 0;
	private static final int STATE_REFRESHING = 1;
	private static final int STATE_LOADING = 2;

	private OnRefreshListener listener;
	private boolean canPullUp = true;
	private int state = STATE_INIT;
	private float lastY;
	private float pullDistance;
	private final float threshold;

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		threshold = 60 * context.getResources().getDisplayMetrics().density;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void setCanPullUp(boolean canPullUp) {
		this.canPullUp = canPullUp;
	}

	/** 不需手势, 直接进入刷新 */
	public void autoRefresh() {
		state = STATE_REFRESHING;
		moveContent(threshold);
		if (listener != null) {
			listener.onRefresh(this);
		}
	}

	public void refreshFinish(int result) {
		stopRefresh();
	}

	public void loadMoreFinish(int result) {
		stopRefresh();
	}

	/** 结束刷新或加载, 内容回到原位 */
	public void stopRefresh() {
		state = STATE_INIT;
		moveContent(0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		View content = getContent();
		if (content == null || state != STATE_INIT) {
			return super.dispatchTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastY = ev.getY();
				pullDistance = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = ev.getY() - lastY;
				lastY = ev.getY();
				if (pullDistance > 0 || (pullDistance == 0 && dy > 0 && !content.canScrollVertically(-1))) {
					pullDistance = Math.max(0, pullDistance + dy / 2);
				} else if (canPullUp && (pullDistance < 0 || (pullDistance == 0 && dy < 0 && !content.canScrollVertically(1)))) {
					pullDistance = Math.min(0, pullDistance + dy / 2);
				}
				if (pullDistance != 0) {
					moveContent(pullDistance);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (pullDistance >= threshold) {
					state = STATE_REFRESHING;
					moveContent(threshold);
					if (listener != null) {
						listener.onRefresh(this);
					}
				} else if (pullDistance <= -threshold) {
					state = STATE_LOADING;
					moveContent(-threshold);
					if (listener != null) {
						listener.onLoadMore(this);
					}
				} else if (pullDistance != 0) {
					moveContent(0);
				}
				boolean pulled = pullDistance != 0;
				pullDistance = 0;
				if (pulled) {
					return true;
				}
				break;
			default:
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private View getContent() {
		return getChildCount() > 0 ? getChildAt(0) : null;
	}

	private void moveContent(float offset) {
		View content = getContent();
		if (content != null) {
			content.setTranslationY(offset);
		}
	}
}
