// Stand-in for the analytics service: it writes each event to the log.
package com.obdavik.tech.general.utils;

import android.content.Context;
import android.util.Log;

public class AnalyticsLogger {

	private static final String TAG = "AnalyticsLogger";

	public AnalyticsLogger(Context context) {
	}

	public void logEvent(String name) {
		Log.i(TAG, name);
	}

	public void logEvent(String category, String action, String label) {
		Log.i(TAG, category + " / " + action + " / " + label);
	}
}
