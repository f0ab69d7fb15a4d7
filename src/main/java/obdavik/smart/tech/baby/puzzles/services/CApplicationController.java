package obdavik.smart.tech.baby.puzzles.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import com.obdavik.tech.baby.buzzles.services.R;
import com.obdavik.tech.general.utils.CExamAudioPlayer;
import com.obdavik.tech.general.utils.LanguageService;
import com.obdavik.tech.monetization.BillingServices;

/**
 * The app-wide state: one per application, holding the language service, the audio player, the
 * kept counters and settings, and the background music.
 */
public class CApplicationController {

	private static final String PREFERENCES = "application";
	private static final String LAUNCHES_KEY = "launches";
	private static final String INSTALLATION_TIME_KEY = "installation_time";
	private static final String CORRECT_IMAGE_MATCHES_KEY = "correct_image_matches";
	private static final String MUSIC_ENABLED_KEY = "music_enabled";

	public static int s_questionsToLoadBeforeAd;

	private static CApplicationController s_instance;

	public LanguageService m_languageService;
	public CExamAudioPlayer m_examAudioPlayer;

	private Context m_context;
	private SharedPreferences m_preferences;
	private MediaPlayer m_musicPlayer;
	private boolean m_obdavikAdWasShownOnBack;

	private CApplicationController(Context applicationContext) {
		m_context = applicationContext;
		m_preferences = applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		m_languageService = new LanguageService(applicationContext);
		m_examAudioPlayer = new CExamAudioPlayer(applicationContext, m_languageService);
	}

	/**
	 * The one controller of this application; made anew when the application is another one.
	 */
	public static CApplicationController instance(Context context) {
		Context applicationContext = context.getApplicationContext();
		if (s_instance == null || s_instance.m_context != applicationContext) {
			s_instance = new CApplicationController(applicationContext);
		}
		return s_instance;
	}

	/**
	 * Counts this launch and returns the count, 1 on the first, when the installation time is
	 * kept too.
	 */
	public int registerLaunch() {
		int launches = m_preferences.getInt(LAUNCHES_KEY, 0) + 1;
		SharedPreferences.Editor editor = m_preferences.edit();
		editor.putInt(LAUNCHES_KEY, launches);
		if (launches == 1) {
			editor.putLong(INSTALLATION_TIME_KEY, System.currentTimeMillis());
		}
		editor.apply();
		return launches;
	}

	/**
	 * 0 before the first launch has been registered.
	 */
	public long GetMinutesSinceInstallation() {
		long installationTime = m_preferences.getLong(INSTALLATION_TIME_KEY, System.currentTimeMillis());
		return (System.currentTimeMillis() - installationTime) / 60000;
	}

	public void onAppStart() {
		m_obdavikAdWasShownOnBack = false;
	}

	/**
	 * The more-apps page is shown on back at most once per app start.
	 */
	public boolean shallShowObdavikAdOnBack() {
		return !m_obdavikAdWasShownOnBack;
	}

	public void obdavikAdWasShownOnBack() {
		m_obdavikAdWasShownOnBack = true;
	}

	public boolean isFullVersion() {
		return BillingServices.getInstance(m_context).isPurchased();
	}

	public void purchaseFullVersion(Activity activity) {
		BillingServices.getInstance(m_context).purchase(activity);
	}

	/**
	 * In the free version the sections after the ad slot are locked.
	 */
	public boolean isSectionForPurchase(ILesson.TSectionType sectionType) {
		if (isFullVersion()) {
			return false;
		}
		switch (sectionType) {
			case FRUITS:
			case NUMBERS:
			case SHAPES:
			case VEGETABLES:
				return true;
			default:
				return false;
		}
	}

	public int getCorrectImageMatches() {
		return m_preferences.getInt(CORRECT_IMAGE_MATCHES_KEY, 0);
	}

	public void increaseCorrectImageMatches() {
		m_preferences.edit().putInt(CORRECT_IMAGE_MATCHES_KEY, getCorrectImageMatches() + 1).apply();
	}

	/**
	 * The tree is earned with the first correct match.
	 */
	public boolean hasTreeGift() {
		return getCorrectImageMatches() > 0;
	}

	public boolean isMusicEnabled() {
		return m_preferences.getBoolean(MUSIC_ENABLED_KEY, true);
	}

	/**
	 * Keeps the music enabled and plays it; a paused track goes on where it stopped, whether
	 * resuming or not.
	 */
	public void turnMusicOn(boolean resume) {
		m_preferences.edit().putBoolean(MUSIC_ENABLED_KEY, true).apply();
		if (m_musicPlayer == null) {
			m_musicPlayer = MediaPlayer.create(m_context, R.raw.background_music);
			// null when the device cannot decode the track
			if (m_musicPlayer == null) {
				return;
			}
			m_musicPlayer.setLooping(true);
		}
		if (!m_musicPlayer.isPlaying()) {
			m_musicPlayer.start();
		}
	}

	public void turnMusicOff() {
		m_preferences.edit().putBoolean(MUSIC_ENABLED_KEY, false).apply();
		stopMusic();
	}

	public void pauseMusic() {
		if (m_musicPlayer != null && m_musicPlayer.isPlaying()) {
			m_musicPlayer.pause();
		}
	}

	public void stopMusic() {
		if (m_musicPlayer != null) {
			m_musicPlayer.stop();
			m_musicPlayer.release();
			m_musicPlayer = null;
		}
	}
}
