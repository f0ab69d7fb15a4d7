// Stand-in for the cross-promotion service: one app it advertises.
package com.obdavik.tech.adsutils;

import android.content.Context;

public class AppAd {

	public String m_name;
	public Integer m_icon;
	public String m_packageName;

	public AppAd(String name, Integer icon, String packageName, Context context) {
		m_name = name;
		m_icon = icon;
		m_packageName = packageName;
	}
}
