package com.obdavik.tech.general.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class MemoryManagement {

	/**
	 * Drops the backgrounds of every view below root and removes root's children. Root's own
	 * background is dropped only when includingRoot.
	 */
	public static void unbindDrawables(View root, boolean includingRoot) {
		if (root == null) {
			return;
		}
		if (includingRoot && root.getBackground() != null) {
			root.getBackground().setCallback(null);
			root.setBackground(null);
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
