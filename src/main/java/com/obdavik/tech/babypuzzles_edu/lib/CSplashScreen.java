/*
 * Landscape splash screen that, once loading completes, records this launch, picks an ad delay
 * from the launch count, turns ads off for the full version and requests a full-page ad. Closing
 * that ad opens the BabyPuzzles activity and finishes the splash.
 */
package com.obdavik.tech.babypuzzles_edu.lib;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.obdavik.tech.general.utils.FullPageAdListener;
import com.obdavik.tech.general.utils.SplashScreenAbs;

import obdavik.smart.tech.baby.puzzles.services.CApplicationController;

public class CSplashScreen extends SplashScreenAbs{

	@Override
	public int GetOrientation() {
		return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}

	@Override
	public void OnLoadComplete() {
		CApplicationController controller = CApplicationController.instance(this);
		int launchesSinceInstall = controller.registerLaunch();
		
		// The delay depends on the launch count: the first launch gets 0, launches 2 and 3 get 60,
		// and later launches keep 80.
		int delay = 80;
		if(launchesSinceInstall == 1){
			delay = 0;
		}else if (launchesSinceInstall < 4){
			delay = 60;
		}
		
		if(controller.isFullVersion())
			m_adsMediator.disableAds();
		
		m_adsMediator.randomlyLoadFullPageAd(new SplashScreenAdListener(), delay);
	}

	@Override
	public int GetLoadingDelay() {
		return 5000;
	}
	
	
	class SplashScreenAdListener implements FullPageAdListener {

		@Override
		public void onClose() {
			// The next screen starts only when the ad listener reports a close.
			startActivity(new Intent(CSplashScreen.this, BabyPuzzles.class));
			CSplashScreen.this.finish();		
		}

		@Override
		public void onOpen() {}
		
	}

}
