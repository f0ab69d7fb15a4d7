// Stand-in for the ad network mediation service (full-page ads and banners): it shows no ad.
package com.obdavik.tech.monetization;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RelativeLayout;

import com.obdavik.tech.general.utils.FullPageAdListener;

public class AdsMediator {

	private static final String TAG = "AdsMediator";

	private static AdsMediator s_instance;

	private Context m_context;

	private AdsMediator(Context applicationContext) {
		m_context = applicationContext;
	}

	/**
	 * One per application; made anew when the application is another one.
	 */
	public static AdsMediator getInstance(Context context) {
		Context applicationContext = context.getApplicationContext();
		if (s_instance == null || s_instance.m_context != applicationContext) {
			s_instance = new AdsMediator(applicationContext);
		}
		return s_instance;
	}

	/**
	 * Shows no ad: the listener hears the ad closed, on the main thread, as after a real one.
	 */
	public void randomlyLoadFullPageAd(final FullPageAdListener listener, int percent) {
		Log.i(TAG, "full-page ad at " + percent + "%: none shown");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onClose();
			}
		});
	}

	public void disableAds() {
		Log.i(TAG, "ads disabled");
	}

	public void requestNewFullPageAd(boolean value) {
		Log.i(TAG, "new full-page ad requested (" + value + ")");
	}

	public void createBanner(RelativeLayout layout, boolean value) {
		Log.i(TAG, "banner requested: none shown");
	}

	public int getBannerHeight() {
		return 0;
	}
}
