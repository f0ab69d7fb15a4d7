package com.obdavik.tech.general.utils;

import android.os.SystemClock;
import android.view.View;

import java.util.concurrent.Callable;

/**
 * Runs its action on a click, ignoring the taps that come within a second of the last one it ran,
 * as a child taps again and again.
 */
public class KidsFriendlyClickListener implements View.OnClickListener {

	private static final long MIN_DELAY_BETWEEN_CLICKS = 1000;

	private Callable<Void> m_action;
	private long m_lastClickTime = -MIN_DELAY_BETWEEN_CLICKS;

	public KidsFriendlyClickListener(Callable<Void> action) {
		m_action = action;
	}

	@Override
	public void onClick(View v) {
		if (SystemClock.elapsedRealtime() - m_lastClickTime < MIN_DELAY_BETWEEN_CLICKS) {
			return;
		}
		m_lastClickTime = SystemClock.elapsedRealtime();
		try {
			m_action.call();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
