/*
 * Called by SurprisePage and PrincessDressActivity once their dialog has been dismissed.
 */
package com.obdavik.tech.general.utils;

public interface OnActivityFinishListener {
	public void finishActivity();
}
