/*
 * Holds one food item's display data: a name, an icon given as a number or as Base64 image text,
 * and a creation time string with a shelf life in seconds. Call setCreateTime and setExpires
 * before setExpiresDay, which reads the creation time as epoch milliseconds and fills the expiry
 * fields.
 */
package com.garrevan.view.domain;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.garrevan.base.util.Base64Util;
import com.garrevan.base.util.ImageStorageUtils;

import java.util.Date;

public class FoodModel {
	private int icon;
	/** 图标数据 */
	private String iconData;
	private String name;
	private String createTime;
	private int expires;
	/** 到期天数 */
	private String expiresDay;
	/** 是否过期 */
	private boolean hasExpire;
	/** 是否有图标 */
	private boolean hasIcon;

	private void calTime(long beginTime, float expires) {
		Date date = new Date();
		// ms is now minus (creation time plus shelf life). It is negative while the food is still
		// fresh.
		float ms = (date.getTime() - beginTime) - expires * 1000;
		// Whole days truncated from the absolute value, so this counts days left or days overdue.
		// Example: created 3 days ago with expires 86400 gives "2", and hasExpire is true.
		expiresDay = String.valueOf((int) (Math.abs(ms) / 86400000));
		hasExpire = (date.getTime() - beginTime - (expires * 1000)) >= 0;

	}

	public String getExpiresDay() {
		return expiresDay;
	}

	public String getIcon() {
		return String.valueOf(icon);
	}

	public Drawable getIconData() {
		byte[] bt = new byte[0];
		Bitmap bm;

		// If decoding fails, bt stays empty and BitmapFactory then returns null.
		try {
			bt = Base64Util.decodeBase64(iconData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		bm = BitmapFactory.decodeByteArray(bt, 0, bt.length);

		return ImageStorageUtils.toDrawable(bm);
	}

	public String getName() {
		return name;
	}

	public boolean isHasExpire() {
		return hasExpire;
	}

	public boolean isHasIcon() {
		return hasIcon;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setExpires(int expires) {
		this.expires = expires;
	}

	public void setExpiresDay() {
		// With an empty creation time, the earlier expiry values stay unchanged.
		if (createTime.isEmpty()) {
			return;
		}
		// A non-numeric creation time is caught here and also leaves the expiry fields unchanged.
		try {
			calTime(Long.parseLong(createTime), this.expires);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setHasIcon(boolean hasIcon) {
		this.hasIcon = hasIcon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setIconData(String iconData) {
		this.iconData = iconData;
	}

	public void setName(String name) {
		this.name = name;
	}
}
