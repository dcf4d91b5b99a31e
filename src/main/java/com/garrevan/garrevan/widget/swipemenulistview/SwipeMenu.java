package com.garrevan.garrevan.widget.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表中一行的侧滑菜单, 由 SwipeMenuCreator 填充.
 */
public class SwipeMenu {

	final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}
}
