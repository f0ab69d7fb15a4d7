/*
 * Shows a dressing screen in a full-screen dialog: a figure wearing every dress part earned so
 * far, plus a back button. Each part's earned level, 0 to 3, is kept in the princess_dress
 * preferences under the part's enum name and raised one step by increaseDressPartIndex. addFigure
 * draws the earned parts at fixed fractions of the figure, in s_drawOrder, and tapping a part
 * cycles it through its items 1 to its earned level. Both the back button and the system back key
 * dismiss the dialog, which calls the finish listener.
 */
package com.obdavik.tech.princess_activities.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdavik.tech.baby.buzzles.services.R;
import com.obdavik.tech.general.utils.DisplayService;
import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.general.utils.OnActivityFinishListener;
import com.obdavik.tech.general.utils.ViewService;

import java.util.Locale;

import obdavik.smart.tech.baby.puzzles.services.CApplicationController;

public class PrincessDressActivity {

	/**
	 * Each name is both a preference key as it stands and, lowercased with a number, an image name
	 * such as crown_2.
	 */
	public enum TDressPart {CROWN, GLASSES, TROSERS, HAIR_WRAP, SHIRT, SHOES}

	/**
	 * The highest item a part can earn; increaseDressPartIndex stops there.
	 */
	private static final int s_maxPartIndex = 3;
	private static final String s_preferencesName = "princess_dress";

	/**
	 * Drawn in this order, so the crown lies over the hair wrap and the shirt over the trosers.
	 */
	private static final TDressPart[] s_drawOrder = {TDressPart.TROSERS, TDressPart.SHOES,
		TDressPart.SHIRT, TDressPart.HAIR_WRAP, TDressPart.GLASSES, TDressPart.CROWN};

	/**
	 * The context for preferences, resources and the dialog; an Activity, since a Dialog needs
	 * one.
	 */
	private Activity m_context;
	private OnActivityFinishListener m_activityFinishListener;
	private int m_displayWidth;
	private int m_displayHeight;
	private Dialog m_dialog;
	/**
	 * The item each part wears on the figure, by the part's ordinal.
	 */
	private int[] m_wornIndexes = new int[TDressPart.values().length];

	public PrincessDressActivity(Activity context, OnActivityFinishListener listener) {
		m_context = context;
		m_activityFinishListener = listener;
		DisplayService displayService = new DisplayService(m_context);
		m_displayWidth = displayService.getWidth();
		m_displayHeight = displayService.getHeight();
	}

	private SharedPreferences getPreferences() {
		return m_context.getSharedPreferences(s_preferencesName, Context.MODE_PRIVATE);
	}

	/**
	 * 0 means the part has not been earned yet, and addFigure skips it.
	 */
	public int getDressPartLatestIndex(TDressPart part) {
		return getPreferences().getInt(part.name(), 0);
	}

	public void increaseDressPartIndex(TDressPart part) {
		// A stored 1 becomes 2; a stored 3 stays 3.
		int index = Math.min(getDressPartLatestIndex(part) + 1, s_maxPartIndex);
		getPreferences().edit().putInt(part.name(), index).apply();
	}

	public static Integer getPartImage(TDressPart part, int index, Context context) {
		// English rules, or a Turkish device would lower HAIR_WRAP's I to a dotless one.
		String name = part.name().toLowerCase(Locale.ENGLISH) + "_" + index;
		// SHIRT with index 2 looks up shirt_2 and gets 0 when there is none.
		return ImageService.getImageThumbId(context, name);
	}

	/**
	 * Where the part sits on the figure, as fractions of the figure: centre x, top y, width.
	 */
	private static float[] getPartPlace(TDressPart part) {
		// SHOES is the one part not listed, so it takes the default place near the feet.
		switch (part) {
		case CROWN:
			return new float[] {0.5f, 0.0f, 0.3f};
		case HAIR_WRAP:
			return new float[] {0.5f, 0.05f, 0.4f};
		case GLASSES:
			return new float[] {0.5f, 0.15f, 0.3f};
		case SHIRT:
			return new float[] {0.5f, 0.3f, 0.55f};
		case TROSERS:
			return new float[] {0.5f, 0.55f, 0.45f};
		default:
			return new float[] {0.5f, 0.85f, 0.5f};
		}
	}

	public void StartActivity() {
		m_dialog = new Dialog(m_context, R.style.NoTitleDialog);
		ViewService.SetFullPage(m_dialog);
		// feedback_page becomes the content, and the layout built here is added over it.
		m_dialog.setContentView(R.layout.feedback_page);
		RelativeLayout layout = new RelativeLayout(m_context);
		// Sized to the display in pixels, the same size the coordinates below are worked out in.
		final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(m_displayWidth, m_displayHeight);
		m_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		m_dialog.addContentView(layout, params);

		// Back button and the system back key both end here, once per dialog.
		m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Called with no null check, so a listener must be passed.
				m_activityFinishListener.finishActivity();
			}
		});
		ViewService.SafeShow(m_dialog);

		layout.setBackgroundResource(R.drawable.background);
		addFigure(layout);
		addBackButton(layout);
	}

	private void addFigure(RelativeLayout layout) {
		// The figure is 85% of the display height, centred both ways, and its width comes from the
		// drawable's ratio.
		int figureHeight = m_displayHeight * 85 / 100;
		int figureWidth = ImageService.getScalledWidth(m_context, R.drawable.figure, figureHeight);
		int figureLeft = (m_displayWidth - figureWidth) / 2;
		int figureTop = (m_displayHeight - figureHeight) / 2;
		ImageService.addImageWithWidthToLayout(R.drawable.figure, figureWidth, layout, figureLeft, figureTop, 0, 0, -1, null);

		for (int i = 0; i < s_drawOrder.length; i++) {
			final TDressPart part = s_drawOrder[i];
			final int earned = getDressPartLatestIndex(part);
			if (earned == 0) {
				continue;
			}
			// Each part starts on its highest earned item.
			m_wornIndexes[part.ordinal()] = earned;

			float[] place = getPartPlace(part);
			// With the figure 400 px wide, SHIRT is 220 px wide and its left edge is figureLeft +
			// 200 - 110.
			int width = (int) (figureWidth * place[2]);
			int left = figureLeft + (int) (figureWidth * place[0]) - width / 2;
			int top = figureTop + (int) (figureHeight * place[1]);
			final ImageView partImage = ImageService.addImageWithWidthToLayout(getPartImage(part, earned, m_context),
					width, layout, left, top, 0, 0, -1, null);

			partImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cycles through 1..earned: with earned 3, item 3 goes to 1 and item 1 to 2.
					// earned is read when the screen is built, so an item earned later shows only
					// after the screen is opened again.
					int index = m_wornIndexes[part.ordinal()] % earned + 1;
					m_wornIndexes[part.ordinal()] = index;
					Integer image = getPartImage(part, index, m_context);
					CApplicationController.instance(m_context).m_examAudioPlayer.playSimpleClickSound();
					ImageService.setImage(partImage, image);
					// The items of a part need not share a shape.
					ViewGroup.LayoutParams partParams = partImage.getLayoutParams();
					// The width stays as placed; only the height follows the new image's ratio.
					partParams.height = ImageService.getScalledHeight(m_context, image, partParams.width);
					partImage.setLayoutParams(partParams);
				}
			});
		}
	}

	private void addBackButton(RelativeLayout layout) {
		// As in the tree screen: 100 px with a 25 px margin at a 768 px height.
		int buttonSize = m_displayHeight * 100 / 768;
		int margin = buttonSize / 4;
		ImageView backButton = ImageService.addImageWithWidthToLayout(R.drawable.back, buttonSize, layout, margin, margin, 0, 0, -1, null);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click sound starts first; dismissing then calls the finish listener.
				CApplicationController.instance(m_context).m_examAudioPlayer.playClickExit();
				ViewService.SafeDismiss(m_dialog);
			}
		});
	}
}
