// Stand-in for the app store's billing service (the full-version purchase): it always answers unpaid.
package com.obdavik.tech.monetization;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class BillingServices {

	private static final String TAG = "BillingServices";

	private static BillingServices s_instance;

	private Context m_context;
	private boolean m_purchased;

	private BillingServices(Context applicationContext) {
		m_context = applicationContext;
	}

	/**
	 * One per application; made anew when the application is another one.
	 */
	public static BillingServices getInstance(Context context) {
		Context applicationContext = context.getApplicationContext();
		if (s_instance == null || s_instance.m_context != applicationContext) {
			s_instance = new BillingServices(applicationContext);
		}
		return s_instance;
	}

	public boolean isPurchased() {
		return m_purchased;
	}

	/**
	 * No store here: the purchase is not made and the app stays unpaid.
	 */
	public void purchase(Activity activity) {
		Log.i(TAG, "purchase not available");
	}

	/**
	 * Only tests call this, to try the full version; nothing in the app does.
	 */
	public void setPurchasedForTest(boolean purchased) {
		m_purchased = purchased;
	}
}
