/*
 * Keeps one horizontal offset, mScrollX, and lays every item out from left to right, shifted left
 * by that offset. Drags reach onScroll through the GestureDetector, which keeps the offset between
 * 0 and mMaxScrollX and asks for a new layout. onLayout makes the item views only when there are
 * none, places them, and works out mMaxScrollX again from the total item width. Taps are matched
 * against where the children were last laid out.
 */
package tv.calriza.kyawasta.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Lays the adapter's items out in one horizontal row that scrolls with a drag. A tap on an item
 * goes to the OnItemClickListener with its position and id.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * Pixels by which the row is shifted left; always between 0 and mMaxScrollX.
	 */
	private int mScrollX = 0;
	private int mMaxScrollX = 0;
	private GestureDetector mGesture;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGesture = new GestureDetector(context, mOnGesture);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * A new adapter starts the row again from its first item.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		mScrollX = 0;
		// Removing the children makes the next onLayout build fresh views from the new adapter.
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		// The items are made once per adapter; a scroll only moves them.
		if (getChildCount() == 0) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
			}
		}
		int height = bottom - top;
		int x = -mScrollX;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Each item takes its own width and exactly the row's height.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			child.layout(x, 0, x + child.getMeasuredWidth(), height);
			x += child.getMeasuredWidth();
		}
		// The total item width minus the view's width, never below 0: e.g. three items 200 pixels
		// wide in a view 500 wide give 600 - 500 = 100, whatever the current offset.
		mMaxScrollX = Math.max(0, x + mScrollX - (right - left));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGesture.onTouchEvent(event);
	}

	private GestureDetector.SimpleOnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// Claiming the down event is what lets the GestureDetector receive the rest of the
			// gesture.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// distanceX is the previous x minus the current x, so a drag to the left grows the
			// offset and moves the items left.
			mScrollX = Math.max(0, Math.min(mMaxScrollX, mScrollX + (int) distanceX));
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				// A child's left and right already include the scroll offset, so the touch x
				// compares directly with them; child index i is also the adapter position.
				if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
					performItemClick(child, i, mAdapter.getItemId(i));
					return true;
				}
			}
			return false;
		}
	};
}
