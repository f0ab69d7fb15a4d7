package com.obdavik.tech.general.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class ViewService {

	public static void hideSystemUI(Activity activity) {
		activity.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/**
	 * The dialog covers the whole screen. Callers set it before setContentView, so the window's
	 * decor is installed here first: installing it sets a dialog-themed window back to wrap its
	 * content, and it is installed only once.
	 */
	public static void SetFullPage(Dialog dialog) {
		dialog.getWindow().getDecorView();
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Shows the dialog unless its activity is finishing.
	 */
	public static void SafeShow(Dialog dialog) {
		Activity owner = dialog.getOwnerActivity();
		if (owner != null && owner.isFinishing()) {
			return;
		}
		dialog.show();
	}

	/**
	 * Dismisses the dialog only while it shows.
	 */
	public static void SafeDismiss(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
