package com.obdavik.tech.general.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroll view of equal pages: when a touch ends it snaps to the nearest page (page p
 * starts at (p-1) * pageWidth) and tells the listener which page it went to.
 */
@SuppressLint("ViewConstructor")
public class HorizontalPageScrollView extends HorizontalScrollView {

	private IPageScrollListener m_listener;
	private int m_pages;
	private int m_pageWidth;

	public HorizontalPageScrollView(Context context, IPageScrollListener listener, int pages, int pageWidth) {
		super(context);
		m_listener = listener;
		m_pages = pages;
		m_pageWidth = pageWidth;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int page = (getScrollX() + m_pageWidth / 2) / m_pageWidth + 1;
			page = Math.max(1, Math.min(m_pages, page));
			smoothScrollTo((page - 1) * m_pageWidth, 0);
			m_listener.startScrollToPage(page);
			return true;
		}
		return handled;
	}
}
