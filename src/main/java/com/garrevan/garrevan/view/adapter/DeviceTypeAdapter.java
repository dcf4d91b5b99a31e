/*
 * Shows ItemData rows in an Android list with each row's name, plus a catalog header above the
 * first row of each group. A key of "common_first" heads a common group, and "common" rows join it
 * without a header. Other rows are grouped by the first character of their key. getView uses the
 * two section methods to find the first row of a group, and compares each key with the next key to
 * set the divider.
 */
package com.garrevan.garrevan.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.view.ItemData;

import java.util.List;

public class DeviceTypeAdapter extends BaseAdapter implements SectionIndexer {
	
	private Context context;
	private List<ItemData> items = null;
	
	public DeviceTypeAdapter(Context context, List<ItemData> items) {
		this.context = context;
		this.items = items;
	}
	
	/**
	 * Swaps the list the adapter reads from and asks the list view to redraw, so every later call
	 * sees the new rows.
	 */
	public void setItems(List<ItemData> list) {
		items = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public int getPositionForSection(int section) {
		// Scans from the top and returns the first row whose key's upper-cased first character
		// equals the section code. For example, section 'B' (66) with keys "A","B","B" gives 1.
		// Rows whose key contains "common" are skipped, and -1 means nothing matched.
		for (int i = 0 ; i < getCount() ; i++) {
			String order = items.get(i).getKey();
			if (order != null && order.contains("common")) {
				continue;
			}
			char headChar = order.toUpperCase().charAt(0);
			if (headChar == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// The section is the key's first character as an int, without upper-casing.
		return items.get(position).getKey().charAt(0);
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public ItemData getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceTypeViewHolder view;
		View v = convertView;
		final ItemData element = items.get(position);
		if (convertView == null) {
			view = new DeviceTypeViewHolder();
			v = LayoutInflater.from(context).inflate(R.layout.yaokan_device_type_list_item, null);
            view.titleView = (TextView) v.findViewById(R.id.title);
            view.catalogView = (TextView) v.findViewById(R.id.catalog);
            view.dividerView = (ImageView) v.findViewById(R.id.img_divider);
            v.setTag(view);
		} else {
            view = (DeviceTypeViewHolder) convertView.getTag();
		}
		
		if ("common_first".equals(items.get(position).getKey())) {
			view.catalogView.setVisibility(View.VISIBLE);
			view.catalogView.setText(context.getResources().getString(R.string.ir_common));
		} else if ("common".equals(items.get(position).getKey())) {
			view.catalogView.setVisibility(View.GONE);
		} else {
			int keyId = getSectionForPosition(position);
			view.catalogView.setOnClickListener(null);
			// Only the first row of a group gets the header, so with keys "A","A","B" rows 0 and 2
			// show it.
			if (position == getPositionForSection(keyId)) {
				view.catalogView.setVisibility(View.VISIBLE);
				view.catalogView.setText(element.getKey());
			} else {
				view.catalogView.setVisibility(View.GONE);
			}
		}
		
		// The divider stays visible while this key contains the next key, as with "A" followed by
		// "A". A change to "B" hides it. The last row has no next key and skips this check.
		if (position + 1 < getCount()) {
			if (!items.get(position).getKey().contains(items.get(position + 1).getKey())) {
				view.dividerView.setVisibility(View.GONE);
			} else {
				view.dividerView.setVisibility(View.VISIBLE);
			}
		}
		
		view.titleView.setText(items.get(position).getName());
		return v;
	}

	static final class DeviceTypeViewHolder {
		TextView titleView;
		TextView catalogView;
		ImageView dividerView;
	}

}
