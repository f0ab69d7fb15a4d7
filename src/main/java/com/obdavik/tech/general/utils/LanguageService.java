package com.obdavik.tech.general.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdavik.tech.baby.buzzles.services.R;

import java.util.Arrays;

/**
 * The app's language, en (the default), ru, pl, tr, pt or ar, each shown by its flag. The chosen
 * one is kept; until a choice is made the device's language is taken when it is one of these.
 */
public class LanguageService {

	private static final String PREFERENCES = "language";
	private static final String LANGUAGE_KEY = "language_code";

	private static final String[] s_codes = {"en", "ru", "pl", "tr", "pt", "ar"};
	private static final Integer[] s_flags = {R.drawable.flag_en, R.drawable.flag_ru, R.drawable.flag_pl,
			R.drawable.flag_tr, R.drawable.flag_pt, R.drawable.flag_ar};

	private Context m_context;
	private SharedPreferences m_preferences;
	private int m_currentIndex;

	public LanguageService(Context context) {
		m_context = context;
		m_preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String deviceLanguage = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
		// A language that is not one of ours gives -1, which means en.
		m_currentIndex = Math.max(0, Arrays.asList(s_codes).indexOf(m_preferences.getString(LANGUAGE_KEY, deviceLanguage)));
	}

	/**
	 * A new array each call, in the order en, ru, pl, tr, pt, ar, so callers may reorder it.
	 */
	public Integer[] getFlags() {
		return s_flags.clone();
	}

	public int getCurrentflagIndex() {
		return m_currentIndex;
	}

	public void setCurrentflag(Integer flagId) {
		m_currentIndex = Arrays.asList(s_flags).indexOf(flagId);
		m_preferences.edit().putString(LANGUAGE_KEY, s_codes[m_currentIndex]).apply();
	}

	public Integer getCurrentLanguageFlagIcon() {
		return s_flags[m_currentIndex];
	}

	public boolean isRussian() {
		return getCode().equals("ru");
	}

	public boolean isPolish() {
		return getCode().equals("pl");
	}

	public boolean isTurkish() {
		return getCode().equals("tr");
	}

	public boolean isPortuguese() {
		return getCode().equals("pt");
	}

	public boolean isArabic() {
		return getCode().equals("ar");
	}

	/**
	 * The drawable <name>_<language code> when there is one, else <name>, else 0.
	 */
	public Integer image(String name) {
		return getResource(name, "drawable");
	}

	/**
	 * The raw sound <name>_<language code> when there is one, else <name>, else 0.
	 */
	public Integer audio(String name) {
		return getResource(name, "raw");
	}

	public Integer[] audio(String[] names) {
		Integer[] ids = new Integer[names.length];
		for (int i = 0; i < names.length; i++) {
			ids[i] = audio(names[i]);
		}
		return ids;
	}

	private String getCode() {
		return s_codes[m_currentIndex];
	}

	private Integer getResource(String name, String type) {
		String packageName = m_context.getPackageName();
		int id = m_context.getResources().getIdentifier(name + "_" + getCode(), type, packageName);
		if (id == 0) {
			id = m_context.getResources().getIdentifier(name, type, packageName);
		}
		return id;
	}
}
