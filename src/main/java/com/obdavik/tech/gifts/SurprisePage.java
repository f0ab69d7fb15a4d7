/*
 * Shows the gift album as a full-screen dialog with a transparent window. StartActivity first
 * reads the earned count kept for this app and gift prefix and, while it is below m_data.m_count,
 * raises it by one and stores it. It then builds and shows the dialog, lays out the album grid
 * with addAlbum and places a pop-up over it with addPopUp: the new gift, grown from the centre
 * with applause, or the example image when every gift was already earned. A tap anywhere on the
 * layout dismisses the dialog, and dismissing calls the finish listener when one was given.
 */
package com.obdavik.tech.gifts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdavik.tech.baby.buzzles.services.R;
import com.obdavik.tech.general.utils.DisplayService;
import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.general.utils.LanguageService;
import com.obdavik.tech.general.utils.OnActivityFinishListener;
import com.obdavik.tech.general.utils.ViewService;

import obdavik.smart.tech.baby.puzzles.services.CApplicationController;

/**
 * The gift album: each opening earns the next gift while any remain and shows it over the album.
 */
public class SurprisePage {

	/**
	 * Gifts per album row; the number of rows follows from m_data.m_count.
	 */
	private static final int s_columns = 5;

	private String m_appName;
	private Activity m_activity;
	private LanguageService m_languageService;
	/**
	 * The id of the RelativeLayout inside m_layoutRes, looked up once the dialog's content is set.
	 */
	private Integer m_layoutId;
	private Integer m_layoutRes;
	private SurprisePageData m_data;
	private OnActivityFinishListener m_activityFinishListener;
	private int m_displayWidth;
	private int m_displayHeight;
	/**
	 * Kept as a field so the layout's tap listener can dismiss it.
	 */
	private Dialog m_dialog;

	public SurprisePage(String appName, Activity activity, LanguageService languageService, Integer layoutId,
			Integer layoutRes, SurprisePageData data, OnActivityFinishListener listener) {
		m_appName = appName;
		m_activity = activity;
		m_languageService = languageService;
		m_layoutId = layoutId;
		m_layoutRes = layoutRes;
		m_data = data;
		m_activityFinishListener = listener;
		DisplayService displayService = new DisplayService(m_activity);
		m_displayWidth = displayService.getWidth();
		m_displayHeight = displayService.getHeight();
	}

	public void StartActivity() {
		// The earned count is kept per app and gift prefix.
		SharedPreferences preferences = m_activity.getSharedPreferences(m_appName + "_gifts", Context.MODE_PRIVATE);
		int earned = preferences.getInt(m_data.m_prefix, 0);
		// With m_count 10 and 10 already stored, nothing more is counted and the example is shown
		// instead.
		boolean isNewGift = earned < m_data.m_count;
		if (isNewGift) {
			earned++;
			preferences.edit().putInt(m_data.m_prefix, earned).apply();
		}

		m_dialog = new Dialog(m_activity, R.style.NoTitleDialog);
		ViewService.SetFullPage(m_dialog);
		m_dialog.setContentView(m_layoutRes);
		m_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Must come after setContentView, since the view is found in the content inflated from
		// m_layoutRes.
		RelativeLayout layout = m_dialog.findViewById(m_layoutId);
		layout.setBackgroundResource(m_data.m_bg);

		m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (m_activityFinishListener != null) {
					m_activityFinishListener.finishActivity();
				}
			}
		});
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewService.SafeDismiss(m_dialog);
			}
		});
		ViewService.SafeShow(m_dialog);

		// Gets earned after the increment, so the gift just won already appears in the grid behind
		// the pop-up.
		addAlbum(layout, earned);

		if (isNewGift) {
			// The name is prefix plus number: prefix gift and earned 3 give gift3, or gift3_ plus
			// the language code when LanguageService finds that drawable.
			ImageView gift = addPopUp(layout, m_languageService.image(m_data.m_prefix + earned));
			gift.startAnimation(AnimationUtils.loadAnimation(m_activity, R.anim.grow_from_center));
			CApplicationController.instance(m_activity).m_examAudioPlayer.playApplause();
		} else {
			addPopUp(layout, m_data.m_example);
		}
	}

	/**
	 * All gifts in a grid on 90% of the screen: the first earned ones, shadows for the rest.
	 */
	private void addAlbum(RelativeLayout layout, int earned) {
		// Rounds up: 12 gifts in 5 columns give 3 rows. m_count must be above 0, or the next lines
		// divide by zero rows.
		int rows = (m_data.m_count + s_columns - 1) / s_columns;
		// The grid uses 90% of each side, leaving the 5% margins added below; at 1280 px wide each
		// cell is 1152 / 5 = 230 px.
		int cellWidth = m_displayWidth * 90 / 100 / s_columns;
		int cellHeight = m_displayHeight * 90 / 100 / rows;
		for (int i = 1; i <= m_data.m_count; i++) {
			String name = (i <= earned ? m_data.m_prefix : m_data.m_shadowPrefix) + i;
			Integer image = m_languageService.image(name);
			// The image fits in 80% of its cell both ways: the width its ratio gives at 80% of the
			// cell height, capped at 80% of the cell width.
			int width = Math.min(ImageService.getScalledWidth(m_activity, image, cellHeight * 80 / 100), cellWidth * 80 / 100);
			int height = ImageService.getScalledHeight(m_activity, image, width);
			int column = (i - 1) % s_columns;
			int row = (i - 1) / s_columns;
			// Centred in its cell: in column 2 on a 1280 px screen, left is 64 + 2 * 230 + (230 -
			// width) / 2.
			int left = m_displayWidth * 5 / 100 + column * cellWidth + (cellWidth - width) / 2;
			int top = m_displayHeight * 5 / 100 + row * cellHeight + (cellHeight - height) / 2;
			ImageService.addImageWithWidthToLayout(image, width, layout, left, top, 0, 0, -1, null);
		}
	}

	/**
	 * The pop-up in the middle of the screen with the image on it, half its width; returns the
	 * image.
	 */
	private ImageView addPopUp(RelativeLayout layout, Integer image) {
		// The pop-up is 70% of the screen height tall by its own ratio, unless that makes it wider
		// than 90% of the screen width; then the width is capped there and the height follows from
		// it.
		int popUpWidth = Math.min(ImageService.getScalledWidth(m_activity, m_data.m_popUp, m_displayHeight * 70 / 100),
				m_displayWidth * 90 / 100);
		int popUpHeight = ImageService.getScalledHeight(m_activity, m_data.m_popUp, popUpWidth);
		ImageService.addImageWithWidthToLayout(m_data.m_popUp, popUpWidth, layout,
				(m_displayWidth - popUpWidth) / 2, (m_displayHeight - popUpHeight) / 2, 0, 0, -1, null);

		// Half the pop-up's width, centred on the same screen centre so it sits on the pop-up.
		int width = popUpWidth / 2;
		int height = ImageService.getScalledHeight(m_activity, image, width);
		return ImageService.addImageWithWidthToLayout(image, width, layout,
				(m_displayWidth - width) / 2, (m_displayHeight - height) / 2, 0, 0, -1, null);
	}
}
