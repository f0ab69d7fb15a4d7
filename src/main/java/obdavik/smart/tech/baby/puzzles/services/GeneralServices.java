/*
 * Adds image buttons to a given RelativeLayout through ImageService and hands each click to a
 * KidsFriendlyClickListener whose callable plays the click sound and then acts through the
 * CApplicationController fetched once in the constructor. The sound and music buttons take their
 * first icon from the current setting, and on each click they read that setting again, flip it and
 * swap the icon to match. The rate-us, remove-ads and more-apps buttons open the store page, the
 * purchase flow and the more-apps page, and the surprise button builds a new SurprisePageData on
 * every click. The more-apps button is added only outside the full version.
 */
package obdavik.smart.tech.baby.puzzles.services;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdavik.tech.adsutils.ObdavikAppAddsPage;
import com.obdavik.tech.baby.buzzles.services.R;
import com.obdavik.tech.general.utils.AnimationService;
import com.obdavik.tech.general.utils.CExamAudioPlayer;
import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.general.utils.KidsFriendlyClickListener;
import com.obdavik.tech.gifts.SurprisePage;
import com.obdavik.tech.gifts.SurprisePageData;

import java.util.concurrent.Callable;

/**
 * The menu buttons an activity shares: sound, music, rate us, remove ads, more apps and the
 * surprise (gifts) page. Each click plays the simple click sound.
 */
public class GeneralServices {

	private Activity m_activity;
	/**
	 * Fetched once here, so every handler below works through the same controller and its audio
	 * player.
	 */
	private CApplicationController m_applicationController;

	public GeneralServices(Activity activity) {
		m_activity = activity;
		m_applicationController = CApplicationController.instance(activity);
	}

	public void AddSoundButton(RelativeLayout layout, final Integer onRes, final Integer offRes, int width, int left, int top) {
		// The icon reflects the setting only when the button is made; from then on the click
		// handler keeps it in step.
		Integer res = CExamAudioPlayer.isSoundOn(m_activity) ? onRes : offRes;
		final ImageView button = ImageService.addImageWithWidthToLayout(res, width, layout, left, top, 0, 0, -1, null);

		button.setOnClickListener(new KidsFriendlyClickListener(new Callable<Void>() {
			public Void call() {
				// Reads the stored setting again instead of trusting the icon, so the toggle
				// always flips the real value.
				boolean soundOn = !CExamAudioPlayer.isSoundOn(m_activity);
				CExamAudioPlayer.setSoundOn(m_activity, soundOn);
				// Played after the switch, so it is heard only when the sound comes on.
				m_applicationController.m_examAudioPlayer.playSimpleClickSound();
				button.setBackgroundResource(soundOn ? onRes : offRes);
				return null;
			}
		}));
	}

	public void AddMusicButton(RelativeLayout layout, final Integer onRes, final Integer offRes, int width, int left, int top) {
		// Same pattern as the sound button, but the music state lives in the controller.
		Integer res = m_applicationController.isMusicEnabled() ? onRes : offRes;
		final ImageView button = ImageService.addImageWithWidthToLayout(res, width, layout, left, top, 0, 0, -1, null);

		button.setOnClickListener(new KidsFriendlyClickListener(new Callable<Void>() {
			public Void call() {
				m_applicationController.m_examAudioPlayer.playSimpleClickSound();
				// Reads the state again on each click, so the icon is chosen from the state before
				// the toggle: on becomes off_res, off becomes on_res.
				if (m_applicationController.isMusicEnabled()) {
					m_applicationController.turnMusicOff();
					button.setBackgroundResource(offRes);
				} else {
					m_applicationController.turnMusicOn(false);
					button.setBackgroundResource(onRes);
				}
				return null;
			}
		}));
	}

	/**
	 * Opens this app's page in the store.
	 */
	public void AddRateUsButton(RelativeLayout layout, Integer res, int width, int left, int top) {
		ImageView button = ImageService.addImageWithWidthToLayout(res, width, layout, left, top, 0, 0, -1, null);

		button.setOnClickListener(new KidsFriendlyClickListener(new Callable<Void>() {
			public Void call() {
				m_applicationController.m_examAudioPlayer.playSimpleClickSound();
				// The URI carries this app's package name as its id parameter, so the same code
				// serves whichever package it is built into.
				m_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + m_activity.getPackageName())));
				return null;
			}
		}));
	}

	/**
	 * Starts the full version's purchase.
	 */
	public void AddRemoveAdsButton(RelativeLayout layout, Integer res, int width, int left, int top, int right, int bottom, int rule, View anchor) {
		// Unlike the other buttons this one passes right, bottom, rule and anchor through, so it
		// can be placed relative to another view; the others pass 0, 0, -1 and null.
		ImageView button = ImageService.addImageWithWidthToLayout(res, width, layout, left, top, right, bottom, rule, anchor);

		button.setOnClickListener(new KidsFriendlyClickListener(new Callable<Void>() {
			public Void call() {
				m_applicationController.m_examAudioPlayer.playSimpleClickSound();
				m_applicationController.purchaseFullVersion(m_activity);
				return null;
			}
		}));
	}

	public boolean shallShowMoreAppsButton() {
		// Full version means no more-apps button; AddMoreAppsButton relies on this check.
		return !m_applicationController.isFullVersion();
	}

	/**
	 * A button pulsing for ever that opens the more-apps page; null when it is not shown.
	 */
	public ImageView AddMoreAppsButton(RelativeLayout layout, final Integer layoutRes, int width, int left, int top) {
		// Callers get null rather than a hidden view, so they must check before using the result.
		if (!shallShowMoreAppsButton()) {
			return null;
		}
		ImageView button = ImageService.addImageWithWidthToLayout(R.drawable.more_apps, width, layout, left, top, 0, 0, -1, null);
		AnimationService.pump(button, 1000, -1);

		button.setOnClickListener(new KidsFriendlyClickListener(new Callable<Void>() {
			public Void call() {
				m_applicationController.m_examAudioPlayer.playSimpleClickSound();
				LoadMoreAppsPage(layoutRes);
				return null;
			}
		}));
		return button;
	}

	public void LoadMoreAppsPage(Integer layoutRes) {
		// A new page object is made on every call.
		new ObdavikAppAddsPage(m_activity, false).Load(layoutRes, m_activity);
	}

	/**
	 * A button that opens the gifts page of 15 gifts built from these arguments.
	 */
	public void AddSurpriseButton(RelativeLayout layout, Integer res, int width, int left, int top, int right, int bottom, int rule, View anchor,
			final Integer bg, final Integer popUp, final Integer example, final String prefix, final String shadowPrefix,
			final Integer layoutId, final Integer layoutRes) {
		ImageView button = ImageService.addImageWithWidthToLayout(res, width, layout, left, top, right, bottom, rule, anchor);

		button.setOnClickListener(new KidsFriendlyClickListener(new Callable<Void>() {
			public Void call() {
				m_applicationController.m_examAudioPlayer.playSimpleClickSound();
				// The three image slots are unused here.
				SurprisePageData surprisePageData = new SurprisePageData(bg, popUp, example, 0, 0, 0,
						prefix, shadowPrefix, 15, false, false);
				// The page is built on each click from the values captured when the button was
				// added, with the shared language service.
				new SurprisePage("baby_puzzles", m_activity, m_applicationController.m_languageService,
						layoutId, layoutRes, surprisePageData, null).StartActivity();
				return null;
			}
		}));
	}
}
