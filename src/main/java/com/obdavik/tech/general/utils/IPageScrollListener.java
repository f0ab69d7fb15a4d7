/*
 * Receives the 1-based page that HorizontalPageScrollView snaps to when a touch ends.
 */
package com.obdavik.tech.general.utils;

public interface IPageScrollListener {
	public void startScrollToPage(int page);
}
