package com.obdavik.tech.general.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

/**
 * Plays raw sounds, each on its own MediaPlayer that is released when it completes. Sounds play
 * only while they are on; that setting is one for the whole app.
 */
public class CExamAudioPlayer {

	private static final String PREFERENCES = "sound";
	private static final String SOUND_ON_KEY = "sound_on";

	private Context m_context;
	private LanguageService m_languageService;

	public CExamAudioPlayer(Context context, LanguageService languageService) {
		m_context = context;
		m_languageService = languageService;
	}

	public static boolean isSoundOn(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(SOUND_ON_KEY, true);
	}

	public static void setSoundOn(Context context, boolean soundOn) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(SOUND_ON_KEY, soundOn).apply();
	}

	public void playRawAudioFile(Integer id) {
		if (id == 0 || !isSoundOn(m_context)) {
			return;
		}
		MediaPlayer player = MediaPlayer.create(m_context, id);
		// null when the device cannot decode the file
		if (player == null) {
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}

	/**
	 * Plays the sounds one after another, each starting gapMs after the previous one ends.
	 */
	public void playRawAudioFiles(Integer[] ids, int gapMs) {
		long delay = 0;
		for (final Integer id : ids) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					playRawAudioFile(id);
				}
			}, delay);
			delay += getRawFileLength(id) + gapMs;
		}
	}

	/**
	 * The sound's length in ms, 0 when it cannot be had.
	 */
	public long getRawFileLength(Integer id) {
		if (id == 0) {
			return 0;
		}
		MediaPlayer player = MediaPlayer.create(m_context, id);
		if (player == null) {
			return 0;
		}
		long length = Math.max(0, player.getDuration());
		player.release();
		return length;
	}

	public void playClickExit() {
		playRawAudioFile(m_languageService.audio("click_exit"));
	}

	public void playClickSectionIcon() {
		playRawAudioFile(m_languageService.audio("click_section_icon"));
	}

	public void playSimpleClickSound() {
		playRawAudioFile(m_languageService.audio("simple_click"));
	}

	public void playBeep() {
		playRawAudioFile(m_languageService.audio("beep"));
	}

	public void playApplause() {
		playRawAudioFile(m_languageService.audio("applause"));
	}

	public void playCorrectAnswer() {
		playRawAudioFile(m_languageService.audio("correct_answer"));
	}

	public void playIncorrectPeeb() {
		playRawAudioFile(m_languageService.audio("incorrect_peeb"));
	}
}
