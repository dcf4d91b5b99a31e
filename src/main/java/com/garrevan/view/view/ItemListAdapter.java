package com.garrevan.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrevan.base.cache.UpgradeInfoCache;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.DeviceState;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.view.R;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.BaseView;
import com.garrevan.view.widget.ItemView;

import java.util.List;

public class ItemListAdapter extends BaseAdapter {

	private List<BaseView> items = null;
	private LayoutInflater inflater;
	private XmlContainer listener;
	private Context context;
	public ItemListAdapter(Context context, List<BaseView> items, XmlContainer container) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.listener = container;
		this.context = context;
	}

	public void setItems(List<BaseView> items) {
		this.items = items;
		this.notifyDataSetChanged();// 数据更新
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return (position < items.size()) ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    @SuppressLint("InflateParams")
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.drop_item, null);
			holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.item_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ItemView bean = (ItemView) items.get(position);
		String value = bean.getText();
		int size = bean.getSize();
		String color = bean.getColor();
		if (value != null) {
			holder.nameText.setText(value);
		}
		if (color != null) {
			holder.nameText.setTextColor(Color.parseColor(color));
		}
		if (size != -100000) {
			holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		//解析自定义组件属性
		if ("define".equals(bean.getType())){
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.nameText.getLayoutParams();
			/*解析边距*/
			String margin = bean.getMargin();
			if (null != margin) {
				if (margin.contains(",")){
					String[] m = margin.split(",");
					params.setMargins(Integer.parseInt(m[0]),Integer.parseInt(m[1]),Integer.parseInt(m[2]),Integer.parseInt(m[3]));
				}else{
					int m = Integer.parseInt(margin);
					params.setMargins(m,m,m,m);
				}
			}
			/*解析宽高*/
			if (bean.getW() != -100000) {
				params.width = bean.getW();
			}
			if (bean.getH() != -100000) {
				params.height = bean.getH();
			}
			/*解析对齐方式*/
			String gravity = bean.getGravity();
			if (null != gravity) {
				int g = Gravity.NO_GRAVITY;
				if (gravity.replace("hcenter", "").replace("vcenter", "").contains("center")) {
					g = g | Gravity.CENTER;
				}
				if (gravity.contains("hcenter")) {
					g = g | Gravity.CENTER_HORIZONTAL;
				}
				if (gravity.contains("vcenter")) {
					g = g | Gravity.CENTER_VERTICAL;
				}
				if (gravity.contains("bottom")) {
					g = g | Gravity.BOTTOM;
				}
				if (gravity.contains("top")) {
					g = g | Gravity.TOP;
				}
				if (gravity.contains("left")) {
					g = g | Gravity.LEFT;
				}
				if (gravity.contains("right")) {
					g = g | Gravity.RIGHT;
				}
				holder.nameText.setGravity(g);
			}				
		}
		//设置包内图片
		String img = items.get(position).getImg();
		if (img != null) {                          
			Drawable bd = ImageStorageUtils.loadProductDrawable(listener.getPageInfo(), img);
			if (bd != null) {
                int width = CommonUtils.roundToInt(listener
                        .scaleFont(String.valueOf(bd.getIntrinsicWidth())));
                int height = CommonUtils.roundToInt(listener
                        .scaleFont(String.valueOf(bd.getIntrinsicHeight())));
				bd.setBounds(0, 0, width, height);
			}
			Drawable ad = null;
			BaseView baseView = items.get(position);
            String type = ((ItemView) baseView).getType();
			BaseDevice myDevice;
			if ("about".equals(type) && (myDevice = listener.getPageInfo()) != null) {
                String devId = myDevice.getId();
                DeviceState upgradeState = UpgradeInfoCache.getInstance().getUpgradeInfo(devId);
				ad = context.getResources().getDrawable(R.drawable.icon_new_version);
				if(ad != null && upgradeState != null && !TextUtils.isEmpty(upgradeState.getModuleVersion())){
					ad.setBounds(0, 0, ad.getIntrinsicWidth(), ad.getIntrinsicHeight());
				}
			}else if ("deviceMessage".equals(type)) {
				String devId = listener.getPageInfo().getId();
				if (devId != null && AppContext.currentUser != null && AppContext.currentUser.getUid() != null) {
					int unreadMsgCount = DBUtil.getInstance().countUnreadMsgs(devId, "typeDevice", AppContext.currentUser.getUid());
					if (unreadMsgCount > 0) {
						ad = context.getResources().getDrawable(R.drawable.icon_new_version);
						if(ad != null){
							ad.setBounds(0, 0, ad.getIntrinsicWidth(), ad.getIntrinsicHeight());
						}
					}
				}
			}

            holder.nameText.setCompoundDrawables(bd, null, ad, null);
        }
		return convertView;
	}

	class ViewHolder {
		public TextView nameText;
	}
}
