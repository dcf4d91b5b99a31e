package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.helper.ViewGlobal;

/**
 * 变量动作：计算 value 并以 name 保存为当前设备界面的变量，表达式中以 $name 引用
 */
public class VarAction extends BaseAction {

	/** 当value为表达式时，用此标签设置小数点位数 */
	protected String decimal = "0";

	/** 当value为表达式时，用此标签设置四舍五入中‘进位’,'舍位','round'，为空时不处理 */
	protected String round = null;

	@Override
	public boolean perform(XmlContainer container, Context context, Object... param) {
		if (name == null || value == null || container == null || container.getPageInfo() == null) {
			return false;
		}
		String result = getRealValue(container, value, decimal, round, param);
		if (result == null) {
			return false;
		}
		ViewGlobal.getInstance().putValue(name, result, container.getPageInfo().getId(), !container.isMain());
		return true;
	}
}
