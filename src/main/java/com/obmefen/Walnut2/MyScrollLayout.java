/*
 * Lays its children side by side, each measured to this layout's full size, and pages between them
 * horizontally. onInterceptTouchEvent takes a gesture from the child once it moves past the touch
 * slop or starts while a snap is running, and onTouchEvent then drags the content with the finger.
 * On lift, a fast fling or the nearest page picks the target, and snapToScreen starts a Scroller
 * animation that computeScroll steps on each redraw. mCurScreen is shared by all of these and by
 * onLayout.
 */
package com.obmefen.Walnut2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Guide pages: the children are laid side by side, each as wide as this layout, and the user
 * swipes between them. A drag past half a page or a fling moves one page; the listener is told
 * the index of each new page shown.
 */
public class MyScrollLayout extends ViewGroup {
	/**
	 * Both velocity checks are strict, so a fling at exactly this speed falls back to the
	 * half-page rule.
	 */
	private static final int SNAP_VELOCITY = 600;// 翻页的最小滑动速度（像素/秒）
	private Scroller mScroller;
	/**
	 * Obtained on the first touch event and recycled and set to null on UP or CANCEL, so each
	 * gesture gets its own tracker.
	 */
	private VelocityTracker mVelocityTracker;
	private int mCurScreen = 0;// 当前页面
	private float mLastMotionX;
	/**
	 * Once true, the rest of the gesture is routed to onTouchEvent instead of the child.
	 */
	private boolean mDragging = false;
	private int mTouchSlop;
	private OnViewChangeListener mOnViewChangeListener;

	public MyScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every page is measured to exactly this layout's size, which the page arithmetic
		// elsewhere depends on.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
		if (mScroller.isFinished()) {
			// The scroll is re-aligned only when no snap is running, since doing it mid-animation
			// would cut the snap short; page 2 of a 480 px layout sits at scrollX 960.
			scrollTo(mCurScreen * getWidth(), 0);
		}
	}

	/**
	 * 滑动到指定页面，页面变化时通知监听者
	 */
	private void snapToScreen(int whichScreen) {
		// With no children the upper bound is -1, and the outer max turns it into 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		// Page 1 of a 480 px layout seen from scrollX 300 gives a delta of 180.
		int delta = whichScreen * getWidth() - getScrollX();
		if (delta != 0) {
			mScroller.startScroll(getScrollX(), 0, delta, 0);
		}
		// Snapping back to the page already shown does not notify the listener.
		if (whichScreen != mCurScreen) {
			mCurScreen = whichScreen;
			if (mOnViewChangeListener != null) {
				mOnViewChangeListener.OnViewChange(mCurScreen);
			}
		}
		invalidate();
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset returns false once the animation ends, which stops the
		// postInvalidate loop.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A horizontal drag that starts on a page's button is taken from the button.
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = ev.getX();
				// A touch that lands during a snap is taken at once, so the user can catch the
				// moving page.
				mDragging = !mScroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				// Distance is measured from the down position, because mLastMotionX is not updated
				// here.
				if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
					mDragging = true;
				}
				break;
			default:
				mDragging = false;
				break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!mScroller.isFinished()) {
					mScroller.abortAnimation();
				}
				mLastMotionX = x;
				break;
			case MotionEvent.ACTION_MOVE:
				// 跟随手指滑动，不超出第一页和最后一页
				int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
				// mLastMotionX - x is positive when the finger moves left, which scrolls toward
				// later pages; with 3 pages of 480 px the result stays within 0..960.
				int scrollX = Math.max(0, Math.min(maxScroll, getScrollX() + (int) (mLastMotionX - x)));
				scrollTo(scrollX, 0);
				mLastMotionX = x;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mVelocityTracker.computeCurrentVelocity(1000);
				int velocityX = (int) mVelocityTracker.getXVelocity();
				// A positive velocity means the finger moved right, so the previous page is
				// chosen; snapToScreen clamps the index at either end.
				if (velocityX > SNAP_VELOCITY) {
					snapToScreen(mCurScreen - 1);
				} else if (velocityX < -SNAP_VELOCITY) {
					snapToScreen(mCurScreen + 1);
				} else if (getWidth() > 0) {
					// 超过半页翻到下一页，否则回到当前页
					int nearest = (getScrollX() + getWidth() / 2) / getWidth();
					// A slow drag never moves more than one page away from mCurScreen.
					snapToScreen(Math.max(mCurScreen - 1, Math.min(mCurScreen + 1, nearest)));
				}
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				mDragging = false;
				break;
		}
		return true;
	}

	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}
}
