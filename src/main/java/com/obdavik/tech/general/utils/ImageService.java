package com.obdavik.tech.general.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ImageService {

	/**
	 * Adds an image whose background is the resource, width wide and as high as the resource's
	 * ratio gives, at the given margins. The rule is added when it is not -1, with the anchor's id
	 * as its subject when an anchor is given.
	 */
	public static ImageView addImageWithWidthToLayout(Integer resId, int width, RelativeLayout layout,
			int leftMargin, int topMargin, int rightMargin, int bottomMargin, int rule, View anchor) {
		Context context = layout.getContext();
		ImageView image = new ImageView(context);
		image.setBackgroundResource(resId);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, getScalledHeight(context, resId, width));
		params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		if (rule != -1) {
			if (anchor != null) {
				params.addRule(rule, anchor.getId());
			} else {
				params.addRule(rule);
			}
		}
		layout.addView(image, params);
		return image;
	}

	public static int getScalledHeight(Context context, Integer resId, int width) {
		Drawable drawable = context.getResources().getDrawable(resId, null);
		return width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
	}

	public static int getScalledWidth(Context context, Integer resId, int height) {
		Drawable drawable = context.getResources().getDrawable(resId, null);
		return height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
	}

	/**
	 * The width the image takes on a background drawn bgWidth wide, both kept in their own ratio.
	 */
	public static int getImageWidthOnBackground(Context context, Integer imageId, Integer bgId, int bgWidth) {
		int imageWidth = context.getResources().getDrawable(imageId, null).getIntrinsicWidth();
		int bgOriginalWidth = context.getResources().getDrawable(bgId, null).getIntrinsicWidth();
		return imageWidth * bgWidth / bgOriginalWidth;
	}

	/**
	 * The drawable's id by its name, 0 when there is none.
	 */
	public static Integer getImageThumbId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static void setImage(View view, Integer resId) {
		view.setBackgroundResource(resId);
	}
}
