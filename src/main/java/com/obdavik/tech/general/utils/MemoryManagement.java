package com.obdavik.tech.general.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class MemoryManagement {

	/**
	 * Lets the backgrounds of every view below root go (their callbacks cleared, the views keep
	 * them) and removes root's children. Root's own background is let go only when includingRoot.
	 */
	public static void unbindDrawables(View root, boolean includingRoot) {
		if (root == null) {
			return;
		}
		if (includingRoot && root.getBackground() != null) {
			root.getBackground().setCallback(null);
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i), true);
			}
			group.removeAllViews();
		}
	}

	public static void removeView(View view) {
		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(view);
		}
	}
}
