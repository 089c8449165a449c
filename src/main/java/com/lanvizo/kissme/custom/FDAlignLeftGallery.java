/*
 * Gallery subclass that shows the selected item at the left edge instead of the centre. It
 * measures itself twice as wide and scrolls so the centred selection lands at the left padding.
 * Because of that scroll, pointToPosition shifts touch coordinates and taps fire item clicks only.
 * Drags and flings toward later items stop once count items from the selection reach the end of
 * the adapter.
 */
package com.lanvizo.kissme.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

/**
 * 从左边排起的Gallery：Gallery把选中项放在中间，这里把宽度加倍再向右滚动，选中项就落在左边
 */
public class FDAlignLeftGallery extends Gallery {

	// 一屏显示的项数
	int count = 3;

	public FDAlignLeftGallery(Context context) {
		super(context);
	}

	public FDAlignLeftGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Adapts a listener that takes only a position onto the standard item click listener. The
	 * listener must not be null, because it is called without a check.
	 */
	public void setOnItemClickListener(final IOnItemClickListener listener) {
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(position);
			}
		});
	}

	// 宽度加倍，右边多出的一半用来排滚动后露出的项
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth() * 2, getMeasuredHeight());
	}

	// 滚到居中的选中项贴着左内边距
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		View selected = getSelectedView();
		if (selected != null) {
			// getWidth() is already the doubled width. For a 600px width, no padding and a 200px
			// item, Gallery centres the item at x 200, and scrolling by 300 - 100 = 200 moves it
			// to 0.
			scrollTo((getWidth() - getPaddingLeft() - getPaddingRight()) / 2 - selected.getWidth() / 2, 0);
		}
	}

	// 触点加上滚动距离才是子项的坐标
	@Override
	public int pointToPosition(int x, int y) {
		return super.pointToPosition(x + getScrollX(), y);
	}

	// 点击只回调，不把点中的项滚到左边
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int position = pointToPosition((int) e.getX(), (int) e.getY());
		// A negative position means the tap hit no item. The child index subtracts the first
		// visible position because Gallery holds only its visible children.
		return position >= 0 && performItemClick(getChildAt(position - getFirstVisiblePosition()), position, getItemIdAtPosition(position));
	}

	// 最后一屏排满后不再向左拖
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// A positive distanceX means a drag toward later items. With count 3 and 10 items, that
		// drag is zeroed once the selection reaches index 7, because 7 + 3 >= 10.
		return super.onScroll(e1, e2, distanceX > 0 && getSelectedItemPosition() + count >= getCount() ? 0 : distanceX, distanceY);
	}

	// 一次只滑一项，最后一屏排满后不再向左滑
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (velocityX > 0 || getSelectedItemPosition() + count < getCount()) {
			// Each fling becomes one D-pad key press, so the selection moves by exactly one item.
			// A positive velocity selects the previous item.
			onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		}
		// Returns true even when the fling is blocked, so it counts as handled.
		return true;
	}

	public interface IOnItemClickListener {
		void onItemClick(int position);
	}
}
