/*
 * Reads the context's display metrics once, at construction; the two getters return that object's
 * pixel width and height, which the gift and dress screens use to place their images.
 */
package com.obdavik.tech.general.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen size in pixels.
 */
public class DisplayService {

	private DisplayMetrics m_metrics;

	public DisplayService(Context context) {
		m_metrics = context.getResources().getDisplayMetrics();
	}

	public int getWidth() {
		return m_metrics.widthPixels;
	}

	public int getHeight() {
		return m_metrics.heightPixels;
	}
}
