/*
 * Turns a horizontal scroll view into a three-page drawer whose one LinearLayout child holds a
 * left menu, the main content and a right menu, in that order. Scroll offset 0 shows the left
 * menu, leftMenuWidth shows the main page and leftMenuWidth+rightMenuWidth shows the right menu,
 * and current records which of these the view is parked at. onInterceptTouchEvent decides which
 * touches the view takes from its children, onTouchEvent snaps each release to one of the three
 * offsets, and onScrollChanged rescales and fades the panes at every offset in between. Each page
 * change made through these methods is reported to the listener.
 */
package com.garrevan.view.custom;

import com.nineoldandroids.view.ViewHelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class SlidingMenu extends HorizontalScrollView {
	public static final int LEFT = 0;	//left menu
	public static final int MAIN = 1;	//main page
	public static final int RIGHT = 2;	//right menu
	private static final int VELOCITY_X_SPEED = 800; //slide speed
	private ViewGroup leftMenu; //left menu
	private ViewGroup rightMenu;	//right menu
	private ViewGroup mContent;	//main page
	private int mScreenWidth;	//device width
	private int leftMenuWidth;//left menu width
	private int rightMenuWidth;//rightmenu width
	private int halfLeftMenuWidth;
	private int halfRightMenuWidth;
	/**
	 * Set by the first layout pass with changed true; from then on onMeasure stops resizing the
	 * panes.
	 */
	private boolean once;	//widths are set only until the first changed layout
	/**
	 * Set when a down touch lands beside an open menu, so the matching up event closes the menu
	 * instead of snapping by position.
	 */
	private boolean isBackMainFromSize; 
	/**
	 * Given in dp and turned into pixels in the constructor; it is how much of the content stays
	 * visible beside the open left menu.
	 */
	private int mMenuRightPadding = 100;  //menu's right padding
	private int mMenuLeftPadding = 100;  //menu's left padding
	private boolean interceptFlag=false;
	private float downY;
	private float moveY;
	private OnSlideMenuListener listener;
	/**
	 * When false, scrollTo does nothing, onTouchEvent consumes every event and onScrollChanged
	 * skips the pane effects, freezing the view where it is.
	 */
	private boolean allowScroll=true;
	private VelocityTracker mVelocityTracker;	//slide speed
	private int current; //current page
	private GestureDetector mGestureDetector;

	public interface OnSlideMenuListener{
		void OnCurrentPage(int currentPage);
	}

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScreenWidth = getScreenWidth(context);
		// On a 1080-pixel-wide screen at density 3 each 100 dp padding becomes 300 px, so both
		// menus come out 780 px wide and their halves 390.
		mMenuRightPadding = (int) (mMenuRightPadding * getResources().getDisplayMetrics().density);
		mMenuLeftPadding = (int) (mMenuLeftPadding * getResources().getDisplayMetrics().density);
		mGestureDetector=new GestureDetector(new HScrollDetector());
		setFadingEdgeLength(0);
		current=MAIN;
	}
	
	/**
	 * Answers true only for moves more horizontal than vertical; onInterceptTouchEvent uses it as
	 * a veto on taking a gesture.
	 */
	class HScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) {
			return (Math.abs(distanceX) > Math.abs(distanceY));
		}
	}

	//change default width
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Widths go into the layout params before super measures, so the wrapper is measured at
		// leftMenuWidth + screen width + rightMenuWidth.
		if (!once) {
			LinearLayout wrapper = (LinearLayout) getChildAt(0);
			leftMenu = (ViewGroup) wrapper.getChildAt(0);
			mContent = (ViewGroup) wrapper.getChildAt(1);
			rightMenu = (ViewGroup) wrapper.getChildAt(2);
			leftMenuWidth = mScreenWidth - mMenuRightPadding;
			halfLeftMenuWidth=leftMenuWidth/2;
			rightMenuWidth=mScreenWidth - mMenuLeftPadding;
			halfRightMenuWidth=rightMenuWidth/2;
			leftMenu.getLayoutParams().width = leftMenuWidth;
			rightMenu.getLayoutParams().width = rightMenuWidth;
			mContent.getLayoutParams().width = mScreenWidth;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			once = true;
		}
		//keep the main page in view
		if(current==MAIN&&getScrollX() != leftMenuWidth){
			scrollTo(leftMenuWidth, 0);
		}
	}

	/**
	 * While allowScroll is false any call here leaves the offset unchanged.
	 */
	@Override
	public void scrollTo(int x, int y) {
		if(!allowScroll){
			return;
		}
		super.scrollTo(x, y);
	}

	/*
	 * a touch beside an open menu goes back to the main page;
	 * vertical moves on the main page are left to the children
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(interceptFlag){
			return false;
		}
		int action=ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			//get current view
			int current1 = current;
			// A down touch outside an open menu is taken at once: with the left menu open that is
			// at or right of x = leftMenuWidth, with the right menu open at or left of x =
			// mMenuLeftPadding.
			if(current1!=MAIN){
				if(current1==LEFT){
					if(ev.getX()>=leftMenuWidth){
						isBackMainFromSize=true;
						return true;
					}
				}else if(current1==RIGHT){
					if(ev.getX()<=(mScreenWidth - rightMenuWidth)){
						isBackMainFromSize=true;
						return true;
					}
					
				}
			}
			isBackMainFromSize=false;
			downY=ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			moveY=ev.getY();
			break;
		}
		// On the main page a vertical drag of more than 20 px goes to the children; super still
		// sees the event.
		if(current==MAIN){
			float range=Math.abs(moveY-downY);
			if(range>20){
				super.onInterceptTouchEvent(ev);
				return false;
			}
		}
		// Both calls run before the && so each sees every event; the gesture is taken only when
		// the scroll view wants it and the move is mostly horizontal.
		boolean intercepted=super.onInterceptTouchEvent(ev);
		boolean scrolledHorizontally=mGestureDetector.onTouchEvent(ev);
		return  intercepted&&scrolledHorizontally;
		
	}

	
	@SuppressLint("Recycle")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(!allowScroll){
			return true;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		int velocityX;
		int scrollX = getScrollX();
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			// A release after an intercepted touch beside an open menu closes it wherever the
			// finger ended.
			if(isBackMainFromSize){
				isBackMainFromSize=false;
				closeMenu();
				return true;
			}else{
				// Units of 1000 give pixels per second; a positive value is a rightward finger,
				// which moves toward offset 0 and the left menu.
				mVelocityTracker.computeCurrentVelocity(1000);
				velocityX = (int) mVelocityTracker.getXVelocity();
				// A fast rightward fling opens the left menu from the main page or anywhere left
				// of it, but from the right side only returns to the main page; the leftward
				// branch mirrors this.
				if (velocityX > VELOCITY_X_SPEED) {
					if(scrollX<=leftMenuWidth){
						current=LEFT;
						smoothScrollTo(0,0);
						if(null!=listener){
							listener.OnCurrentPage(LEFT);
						}
					}else if(scrollX>leftMenuWidth){
						current=MAIN;
						smoothScrollTo(leftMenuWidth,0);
						if(null!=listener){
							listener.OnCurrentPage(MAIN);
						}
					}
				} else if (velocityX < -VELOCITY_X_SPEED) {
					if(scrollX>=leftMenuWidth){
						current=RIGHT;
						smoothScrollTo(leftMenuWidth+rightMenuWidth,0);
						if(null!=listener){
							listener.OnCurrentPage(RIGHT);
						}
					}else if(scrollX<leftMenuWidth){
						current=MAIN;
						smoothScrollTo(leftMenuWidth,0);
						if(null!=listener){
							listener.OnCurrentPage(MAIN);
						}
					}
				}else if(scrollX <= halfLeftMenuWidth&&scrollX>=0){
					current=LEFT;
					smoothScrollTo(0,0);
					if(null!=listener){
						listener.OnCurrentPage(LEFT);
					}
				}else if(scrollX <= (leftMenuWidth+rightMenuWidth)&&scrollX>=(halfRightMenuWidth+leftMenuWidth)){
					current=RIGHT;
					smoothScrollTo(leftMenuWidth+rightMenuWidth,0);
					if(null!=listener){
						listener.OnCurrentPage(RIGHT);
					}
				}else{
					current = MAIN;
					smoothScrollTo(leftMenuWidth,0);
					if(null!=listener){
						listener.OnCurrentPage(MAIN);
					}
				}
			}
			// Returning true on release keeps the scroll view's own fling from running, so only
			// the snap above moves the view.
			return true;
		}
		return super.onTouchEvent(ev);
	}
	
	
	/**
	 *	open the left menu, smooth showMenu
	 */
	public void openLeftMenu() {
		if(current==LEFT){
			return;
		}
		smoothScrollTo(0,0);
		current=LEFT;
		if(null!=listener){
			listener.OnCurrentPage(LEFT);
		}
	}

	/**
	 *	show right menu
	 */
	public void openRightMenu() {
		if(current==RIGHT){
			return;
		}
		current=RIGHT;
		smoothScrollTo(leftMenuWidth+rightMenuWidth,0);
		if(null!=listener){
			listener.OnCurrentPage(RIGHT);
		}
	}

	/**
	 *	close menu
	 */
	public void closeMenu() {
		// Unlike the open methods, it always scrolls and notifies, even when already on the main
		// page.
		current=MAIN;
		smoothScrollTo(leftMenuWidth,0);
		if(null!=listener){
			listener.OnCurrentPage(MAIN);
		}
	}

	/**
	 *	whether a menu is open
	 */
	public boolean isDrawerOpen() {
		if(current!=MAIN){
			return true;
		}
		return false;
	}

	/**
	 * 
	 * 根据滑动宽度来调整菜单和内容区域的缩放比例
	 * */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if(!allowScroll){
			return;
		}
		// lscale runs from 0 with the left menu open to 1 at the main page, so the left menu
		// shrinks to 0.7 and fades to 0.6 alpha while the content grows from 0.8 to full size.
		float lscale = l * 1.0f / leftMenuWidth;//0-1
		float mscale=1.0f-0.3f*lscale; //0.7-1 
		float cscale=0.8f+0.2f*lscale;  //0.8-1
		// With equal paddings both menus share one width w, so rscale is 1 at the main page (l =
		// w) and 0 with the right menu open (l = 2w), growing the right menu from 0.7 to 1 and its
		// alpha from 0.6 to 1.
		int mScrollX2 = rightMenuWidth * 2-l;
		float rscale = mScrollX2 * 1.0f / rightMenuWidth;
		float mrscale=1.0f-0.3f*rscale;  //0.7-1
		float crscale=0.8f+0.2f*rscale;  //0.8-1
		ViewHelper.setScaleX(leftMenu, mscale); //the view scaleX
		ViewHelper.setScaleY(leftMenu, mscale); //the view scaleY
		ViewHelper.setAlpha(leftMenu, 0.6f + 0.4f * (1 - lscale));  //the view alpha
		ViewHelper.setScaleX(rightMenu, mrscale); 
		ViewHelper.setScaleY(rightMenu, mrscale); 
		ViewHelper.setAlpha(rightMenu, 0.6f + 0.4f * (1 - rscale)); 
		// The content shrinks about the edge next to whichever menu is showing: its right edge
		// past the main page, its left edge otherwise.
		if(l>leftMenuWidth){
			ViewHelper.setPivotX(mContent, mContent.getWidth());//pivot
		}else{
			ViewHelper.setPivotX(mContent, 0);//pivot
		}
		ViewHelper.setPivotY(mContent, mContent.getHeight()/2);//pivot
		int scrollX = getScrollX();
		// Offsets outside both ranges leave the content at full size.
		if(scrollX <= leftMenuWidth&&scrollX>=0){
			ViewHelper.setScaleX(mContent, cscale); //the view scaleX
			ViewHelper.setScaleY(mContent, cscale); //the view scaleY
		}else if(scrollX <= (leftMenuWidth+rightMenuWidth)&&scrollX>0){
			ViewHelper.setScaleX(mContent, crscale);
			ViewHelper.setScaleY(mContent, crscale);
		}else{
			ViewHelper.setScaleX(mContent, 1f);
			ViewHelper.setScaleY(mContent, 1f);
		}

		
	}

	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager)  context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.widthPixels;
	}

	
	/**
	 * A drop in height while on the main page re-snaps the offset to leftMenuWidth through
	 * closeMenu.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if(h<oldh && current==MAIN){
			closeMenu();
		}
	}

	public void setInterceptFlag(boolean interceptFlag){
		this.interceptFlag=interceptFlag;
	}

	/**
	 *	the listener of monitor currentPage,
	 */
	public void setOnSlideMenuListener(OnSlideMenuListener listener){
		this.listener=listener;
		
	}

	/**
	 *	set can slide
	 */
	public void setScrollable(boolean ss){
		allowScroll=ss;
	}
}
