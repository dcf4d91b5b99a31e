package com.garrevan.garrevan.widget.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 可左滑显示菜单的ListView: 向左滑动一行露出其菜单, 点击菜单项回调 OnMenuItemClickListener,
 * 回调返回 false 时收起菜单.
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener menuItemClickListener;
	private OnSwipeListener swipeListener;
	private final int touchSlop;
	private float downX, downY;
	private int touchPosition = INVALID_POSITION;
	private SwipeRow touchRow;
	private SwipeRow openRow;
	private boolean swiping;

	public SwipeMenuListView(Context context) {
		this(context, null);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.menuItemClickListener = listener;
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		this.swipeListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startTouch(ev);
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && checkSwipeStart(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				boolean wasSwiping = swiping;
				if (swiping || checkSwipeStart(ev)) {
					if (!wasSwiping) {
						MotionEvent cancel = MotionEvent.obtain(ev);
						cancel.setAction(MotionEvent.ACTION_CANCEL);
						super.onTouchEvent(cancel);
						cancel.recycle();
					}
					int offset = (int) (downX - ev.getX()) + (touchRow == openRow ? touchRow.menuWidth() : 0);
					touchRow.scrollTo(Math.max(0, Math.min(offset, touchRow.menuWidth())), 0);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (swiping) {
					swiping = false;
					if (touchRow.getScrollX() > touchRow.menuWidth() / 2) {
						touchRow.scrollTo(touchRow.menuWidth(), 0);
						openRow = touchRow;
					} else {
						touchRow.scrollTo(0, 0);
						if (openRow == touchRow) {
							openRow = null;
						}
					}
					if (swipeListener != null) {
						swipeListener.onSwipeEnd(touchPosition);
					}
					return true;
				}
				break;
			default:
				break;
		}
		return super.onTouchEvent(ev);
	}

	private void startTouch(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		swiping = false;
		touchPosition = pointToPosition((int) downX, (int) downY);
		View child = touchPosition == INVALID_POSITION ? null : getChildAt(touchPosition - getFirstVisiblePosition());
		touchRow = child instanceof SwipeRow ? (SwipeRow) child : null;
		if (openRow != null && openRow != touchRow) {
			openRow.scrollTo(0, 0);
			openRow = null;
		}
	}

	private boolean checkSwipeStart(MotionEvent ev) {
		if (swiping) {
			return true;
		}
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (touchRow != null && touchRow.menuWidth() > 0 && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
			swiping = true;
			if (swipeListener != null) {
				swipeListener.onSwipeStart(touchPosition);
			}
		}
		return swiping;
	}

	/** 一行: 内容占满列表宽度, 菜单接在其右侧. */
	private class SwipeRow extends ViewGroup {
		View content;
		final ViewGroup menuView;
		final SwipeMenu menu;
		int position;

		SwipeRow(Context context, final SwipeMenu menu) {
			super(context);
			this.menu = menu;
			menuView = new android.widget.LinearLayout(context);
			for (int i = 0; i < menu.items.size(); i++) {
				SwipeMenuItem item = menu.items.get(i);
				TextView tv = new TextView(context);
				tv.setGravity(Gravity.CENTER);
				tv.setText(item.title);
				if (item.titleSize > 0) {
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
				}
				tv.setTextColor(item.titleColor);
				tv.setBackground(item.background);
				final int index = i;
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean keepOpen = menuItemClickListener != null
								&& menuItemClickListener.onMenuItemClick(position, menu, index);
						if (!keepOpen) {
							scrollTo(0, 0);
							if (openRow == SwipeRow.this) {
								openRow = null;
							}
						}
					}
				});
				menuView.addView(tv, new android.widget.LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
			}
			addView(menuView);
		}

		void setContent(View view) {
			if (content != view) {
				if (content != null) {
					removeView(content);
				}
				content = view;
				addView(content, 0);
			}
		}

		int menuWidth() {
			return menuView.getMeasuredWidth();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			int height = content.getMeasuredHeight();
			menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int width = r - l;
			content.layout(0, 0, width, content.getMeasuredHeight());
			menuView.layout(width, 0, width + menuView.getMeasuredWidth(), menuView.getMeasuredHeight());
		}
	}

	/** 包装外部的Adapter, 每一行外加侧滑菜单. */
	private class MenuAdapter implements ListAdapter {
		private final ListAdapter inner;

		MenuAdapter(ListAdapter inner) {
			this.inner = inner;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SwipeRow row;
			if (convertView instanceof SwipeRow) {
				row = (SwipeRow) convertView;
				row.setContent(inner.getView(position, row.content, parent));
				row.scrollTo(0, 0);
			} else {
				SwipeMenu menu = new SwipeMenu();
				if (menuCreator != null) {
					menuCreator.create(menu);
				}
				row = new SwipeRow(getContext(), menu);
				row.setContent(inner.getView(position, null, parent));
			}
			row.position = position;
			return row;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return inner.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return inner.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			inner.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			inner.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return inner.getCount();
		}

		@Override
		public Object getItem(int position) {
			return inner.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return inner.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return inner.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return inner.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return inner.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return inner.isEmpty();
		}
	}
}
