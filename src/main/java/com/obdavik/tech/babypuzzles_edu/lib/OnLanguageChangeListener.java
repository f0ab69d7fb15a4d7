/*
 * Callback that FlagDialog invokes after a click has set the new language.
 */
package com.obdavik.tech.babypuzzles_edu.lib;

public interface OnLanguageChangeListener {
	public void changeLanguage();
}
