/*
 * Builds an ad request tagged with a request agent string and loads it into the given banner view.
 */
package com.obroren.studio.hishabbook;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdHelper
{
	public static void loadBannerAd(final AdView bannerAdView)
	{
		final AdRequest.Builder builder = new AdRequest.Builder();

		builder.setRequestAgent("android_studio:ad_template");

		bannerAdView.loadAd(builder.build());
	}
}
