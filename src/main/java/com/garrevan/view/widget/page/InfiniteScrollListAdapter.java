package com.garrevan.view.widget.page;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garrevan.view.widget.page.InfiniteScrollListView.LoadingMode;

/**
 * 滚动到底部时自动加载下一页的列表适配器：子类在 onScrollNext 中 lock() 后加载，
 * 加载完用 notifyHasMore() 或 notifyEndOfList() 解锁
 */
public abstract class InfiniteScrollListAdapter extends BaseAdapter {

	protected static final String TAG = InfiniteScrollListAdapter.class.getSimpleName();

	private LoadingMode loadingMode = LoadingMode.SCROLL_TO_BOTTOM;
	private boolean locked = false;
	private boolean hasMore = true;

	/** 加载下一页 */
	public abstract void onScrollNext();

	public abstract View getInfiniteScrollListView(int position, View convertView, ViewGroup parent);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (loadingMode == LoadingMode.SCROLL_TO_BOTTOM && position == getCount() - 1 && !locked && hasMore) {
			onScrollNext();
		}
		return getInfiniteScrollListView(position, convertView, parent);
	}

	public void setLoadingMode(LoadingMode loadingMode) {
		this.loadingMode = loadingMode;
	}

	/** 加载中，不再触发加载 */
	public void lock() {
		locked = true;
	}

	/** 还有下一页 */
	public void notifyHasMore() {
		hasMore = true;
		locked = false;
	}

	/** 没有更多数据 */
	public void notifyEndOfList() {
		hasMore = false;
		locked = false;
	}
}
