package com.obdavik.tech.gifts;

/**
 * What a gift page shows: its background, the pop-up behind a new gift, the image shown when all
 * gifts are earned, and the gifts by name (prefix + number, shadowPrefix + number, 1..count).
 */
public class SurprisePageData {
	public Integer m_bg;
	public Integer m_popUp;
	public Integer m_example;
	public String m_prefix;
	public String m_shadowPrefix;
	public int m_count;

	/**
	 * The three images and the two flags are not used by this page (its callers pass 0 and false).
	 */
	public SurprisePageData(Integer bg, Integer popUp, Integer example, Integer img1, Integer img2, Integer img3,
			String prefix, String shadowPrefix, int count, boolean flag1, boolean flag2) {
		m_bg = bg;
		m_popUp = popUp;
		m_example = example;
		m_prefix = prefix;
		m_shadowPrefix = shadowPrefix;
		m_count = count;
	}
}
