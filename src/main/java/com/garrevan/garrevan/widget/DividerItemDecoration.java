package com.garrevan.garrevan.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.R;
import com.chad.library.adapter.base.loadmore.BaseLoadMoreView;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

/**
 * 充值记录列表底部的"加载更多"视图: 加载中、加载完成、没有更多、加载失败, 用列表库自带的布局
 */
public class DividerItemDecoration extends BaseLoadMoreView {

	@Override
	public View getRootView(ViewGroup parent) {
		return LayoutInflater.from(parent.getContext()).inflate(R.layout.brvah_quick_view_load_more, parent, false);
	}

	@Override
	public View getLoadingView(BaseViewHolder holder) {
		return holder.getView(R.id.load_more_loading_view);
	}

	@Override
	public View getLoadComplete(BaseViewHolder holder) {
		return holder.getView(R.id.load_more_load_complete_view);
	}

	@Override
	public View getLoadEndView(BaseViewHolder holder) {
		return holder.getView(R.id.load_more_load_end_view);
	}

	@Override
	public View getLoadFailView(BaseViewHolder holder) {
		return holder.getView(R.id.load_more_load_fail_view);
	}
}
