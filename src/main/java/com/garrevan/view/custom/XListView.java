package com.garrevan.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载的列表：顶部下拉超过一定高度松手后刷新，底部上拉松手后加载更多
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** 下拉区域 */
	public static class XListViewHeader extends LinearLayout {
		private final TextView hintView;
		private final ProgressBar progressBar;

		public XListViewHeader(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
			progressBar = new ProgressBar(context);
			hintView = new TextView(context);
			addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			addView(hintView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		}

		public void setVisiableHeight(int height) {
			ViewGroup.LayoutParams lp = getLayoutParams();
			lp.height = Math.max(0, height);
			setLayoutParams(lp);
		}

		public int getVisiableHeight() {
			return getLayoutParams().height;
		}
	}

	/** 上拉区域，状态：0 普通，1 松手加载，2 加载中 */
	public static class XListViewFooter extends LinearLayout {
		private final TextView contentView;
		private int state;

		public XListViewFooter(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
			contentView = new TextView(context);
			addView(contentView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

		public void setState(int state) {
			this.state = state;
			contentView.setText(state == 2 ? "..." : "");
		}

		public int getState() {
			return state;
		}
	}

	private static final int PULL_HEIGHT = 120;

	private XListViewHeader mHeaderView;
	private XListViewFooter mFooterView;
	private IXListViewListener listener;
	private float lastY = -1;
	private float pullUpDistance;
	private boolean refreshing;
	private boolean loading;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mHeaderView = new XListViewHeader(context);
		mFooterView = new XListViewFooter(context);
		addHeaderView(mHeaderView);
		addFooterView(mFooterView);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public XListViewHeader getmHeaderView() {
		return mHeaderView;
	}

	public XListViewFooter getmFooterView() {
		return mFooterView;
	}

	public TextView getXlistview_header_hint_textview() {
		return mHeaderView.hintView;
	}

	public ProgressBar getProgressBar() {
		return mHeaderView.progressBar;
	}

	public TextView getFooterTextContent() {
		return mFooterView.contentView;
	}

	public void stopRefresh() {
		refreshing = false;
		mHeaderView.setVisiableHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		mFooterView.setState(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = lastY == -1 ? 0 : ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (getFirstVisiblePosition() == 0 && !refreshing && (deltaY > 0 || mHeaderView.getVisiableHeight() > 0)) {
				mHeaderView.setVisiableHeight((int) (mHeaderView.getVisiableHeight() + deltaY / 2));
				return true;
			}
			if (getLastVisiblePosition() == getCount() - 1 && !loading) {
				pullUpDistance = Math.max(0, pullUpDistance - deltaY);
				mFooterView.setState(pullUpDistance > PULL_HEIGHT / 4 ? 1 : 0);
			}
			break;
		default:
			lastY = -1;
			pullUpDistance = 0;
			if (mHeaderView.getVisiableHeight() > PULL_HEIGHT && !refreshing) {
				refreshing = true;
				if (listener != null) {
					listener.onRefresh();
				}
			} else if (!refreshing) {
				mHeaderView.setVisiableHeight(0);
			}
			if (mFooterView.getState() == 1 && !loading) {
				loading = true;
				mFooterView.setState(2);
				if (listener != null) {
					listener.onLoadMore();
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
