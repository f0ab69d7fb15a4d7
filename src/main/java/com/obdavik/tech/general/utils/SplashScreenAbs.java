/*
 * A base activity that each subclass completes with an orientation, a delay in ms and a completion
 * step. onCreate drops the title, makes the window full screen, applies the orientation, stores
 * the ads mediator, shows the splash drawable over the whole window and posts OnLoadComplete on a
 * Handler.
 */
package com.obdavik.tech.general.utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obdavik.tech.monetization.AdsMediator;

/**
 * Shows the drawable "splash" full screen and calls OnLoadComplete() GetLoadingDelay() ms after
 * it is created.
 */
public abstract class SplashScreenAbs extends Activity {

	/**
	 * Set in onCreate before the splash is shown, so subclasses can use it from OnLoadComplete;
	 * null until then.
	 */
	protected AdsMediator m_adsMediator;

	public abstract int GetOrientation();

	public abstract void OnLoadComplete();

	public abstract int GetLoadingDelay();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(GetOrientation());

		m_adsMediator = AdsMediator.getInstance(this);

		ImageView splash = new ImageView(this);
		// getImageThumbId gives 0 when there is no drawable named splash, and the view then has no
		// background.
		splash.setBackgroundResource(ImageService.getImageThumbId(this, "splash"));
		setContentView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// onCreate runs on the main thread, so this Handler posts to its looper and OnLoadComplete
		// runs there too.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				OnLoadComplete();
			}
		}, GetLoadingDelay());
	}
}
