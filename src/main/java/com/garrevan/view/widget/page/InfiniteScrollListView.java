package com.garrevan.view.widget.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 滚动加载的列表：加载中在底部显示加载视图，到达列表末尾后移除
 */
public class InfiniteScrollListView extends ListView {

	/** 触发加载的滚动方式 */
	public enum LoadingMode {
		SCROLL_TO_BOTTOM, SCROLL_NONE
	}

	/** 加载后列表停留的位置 */
	public enum StopPosition {
		REMAIN_UNCHANGED, START_OF_LIST, END_OF_LIST
	}

	private LoadingMode loadingMode = LoadingMode.SCROLL_TO_BOTTOM;
	private StopPosition stopPosition = StopPosition.REMAIN_UNCHANGED;
	private View loadingView;
	private InfiniteScrollListAdapter scrollAdapter;

	public InfiniteScrollListView(Context context) {
		super(context);
	}

	public InfiniteScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLoadingMode(LoadingMode loadingMode) {
		this.loadingMode = loadingMode;
		if (scrollAdapter != null) {
			scrollAdapter.setLoadingMode(loadingMode);
		}
	}

	public void setStopPosition(StopPosition stopPosition) {
		this.stopPosition = stopPosition;
	}

	public void setLoadingView(View loadingView) {
		this.loadingView = loadingView;
		addFooterView(loadingView);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof InfiniteScrollListAdapter) {
			scrollAdapter = (InfiniteScrollListAdapter) adapter;
			scrollAdapter.setLoadingMode(loadingMode);
		}
		super.setAdapter(adapter);
		if (stopPosition == StopPosition.END_OF_LIST && adapter != null) {
			setSelection(adapter.getCount() - 1);
		}
	}

	/** 已到列表末尾，移除加载视图 */
	public void endOfList() {
		if (loadingView != null) {
			removeFooterView(loadingView);
		}
	}
}
