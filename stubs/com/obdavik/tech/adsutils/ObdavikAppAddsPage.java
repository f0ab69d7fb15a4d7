// Stand-in for the cross-promotion service: a plain more-apps page.
package com.obdavik.tech.adsutils;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.general.utils.ViewService;

public class ObdavikAppAddsPage {

	// Kept as given; this stand-in has no use for it.
	private boolean m_option;

	public ObdavikAppAddsPage(Activity activity, boolean option) {
		m_option = option;
	}

	/**
	 * A dialog over the layout showing the drawable "more_apps_page" full screen; a touch closes
	 * it.
	 */
	public void Load(Integer layoutRes, Activity activity) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layoutRes);
		ViewService.SetFullPage(dialog);

		ImageView page = new ImageView(activity);
		page.setBackgroundResource(ImageService.getImageThumbId(activity, "more_apps_page"));
		dialog.addContentView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		page.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dialog.dismiss();
				return true;
			}
		});

		ViewService.SafeShow(dialog);
	}
}
