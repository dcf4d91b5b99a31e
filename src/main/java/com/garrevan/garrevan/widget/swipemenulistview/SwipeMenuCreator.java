package com.garrevan.garrevan.widget.swipemenulistview;

/**
 * 为每一行创建侧滑菜单.
 */
public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
