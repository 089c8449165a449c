/*
 * Page callbacks for the selected index, scroll offsets in fraction and pixels, and scroll-state
 * changes.
 */
package com.briveto.net.fastdevelop.listener;

/**
 * 翻页监听
 */
public interface FDOnPageChangeListener {
	void onPageSelected(int index);

	void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

	void onPageScrollStateChanged(int state);
}
