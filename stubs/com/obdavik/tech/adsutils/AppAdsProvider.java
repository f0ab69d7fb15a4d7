// Stand-in for the cross-promotion service: picks which app to advertise.
package com.obdavik.tech.adsutils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdavik.tech.general.utils.RandomService;

import java.util.ArrayList;

public class AppAdsProvider {

	private ArrayList<Pair<AppAd, Integer>> m_ads;
	private int m_width;
	private int m_height;
	private Context m_context;

	public AppAdsProvider(ArrayList<Pair<AppAd, Integer>> ads, int width, int height, Integer badge, Context context, boolean isFullVersion) {
		m_ads = ads;
		m_width = width;
		m_height = height;
		m_context = context;
	}

	/**
	 * A new view of one ad's icon, picked at random by the ads' weights; a click opens that app's
	 * store page.
	 */
	public View getAppAd() {
		int totalWeight = 0;
		for (Pair<AppAd, Integer> ad : m_ads) {
			totalWeight += ad.second;
		}
		int pick = RandomService.rand(1, totalWeight);
		int index = 0;
		while (pick > m_ads.get(index).second) {
			pick -= m_ads.get(index).second;
			index++;
		}
		final AppAd ad = m_ads.get(index).first;

		ImageView icon = new ImageView(m_context);
		icon.setBackgroundResource(ad.m_icon);
		icon.setLayoutParams(new ViewGroup.LayoutParams(m_width, m_height));
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ad.m_packageName)));
			}
		});
		return icon;
	}
}
