/*
 * Two callbacks, onOpen and onClose, taking nothing and returning nothing.
 */
package com.obdavik.tech.general.utils;

public interface FullPageAdListener {
	public void onOpen();
	public void onClose();
}
