package com.garrevan.garrevan.view.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView的Adapter基类: 数据列表, 可选的头部和尾部视图.
 * 子类的 onBindItemViewHolder 收到的 position 是数据的位置(不含头部).
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final int TYPE_HEADER = -1;
	private static final int TYPE_FOOTER = -2;
	private static final int TYPE_ITEM = 0;

	protected List<T> data = new ArrayList<T>();
	private View headerView;
	private View footerView;

	public void setHeaderView(View headerView) {
		this.headerView = headerView;
		notifyDataSetChanged();
	}

	public View getHeaderView() {
		return headerView;
	}

	public void setFooterView(View footerView) {
		this.footerView = footerView;
		notifyDataSetChanged();
	}

	public void addData(List<T> list) {
		data.addAll(list);
		notifyDataSetChanged();
	}

	public void clearData() {
		data.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return data.size() + (headerView != null ? 1 : 0) + (footerView != null ? 1 : 0);
	}

	@Override
	public int getItemViewType(int position) {
		if (headerView != null && position == 0) {
			return TYPE_HEADER;
		}
		if (footerView != null && position == getItemCount() - 1) {
			return TYPE_FOOTER;
		}
		return TYPE_ITEM;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == TYPE_HEADER) {
			return new Holder(headerView);
		}
		if (viewType == TYPE_FOOTER) {
			return new Holder(footerView);
		}
		return onCreateItemViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (getItemViewType(position) == TYPE_ITEM) {
			int index = dataIndex(position);
			onBindItemViewHolder(holder, index, data.get(index));
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
		if (payloads.isEmpty()) {
			onBindViewHolder(holder, position);
		} else if (getItemViewType(position) == TYPE_ITEM) {
			int index = dataIndex(position);
			onBindItemViewHolder(holder, index, data.get(index), payloads);
		}
	}

	private int dataIndex(int position) {
		return headerView != null ? position - 1 : position;
	}

	public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

	public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position, T item);

	/** 局部刷新, 默认按整项绑定 */
	public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position, T item, List<Object> payloads) {
		onBindItemViewHolder(holder, position, item);
	}

	public class Holder extends RecyclerView.ViewHolder {
		public Holder(View itemView) {
			super(itemView);
		}
	}
}
