/*
 * Main screen with four pager tabs bound to a tab strip, a banner ad that is hidden while the soft
 * keyboard is up, and an interstitial ad shown before the add-customer screen. onCreate must
 * create the interstitialAd field and set its unit id before requestInterstitialAd loads into it.
 * The add-customer menu action then either shows the loaded interstitial and opens AddCustomer
 * once it is closed, or opens AddCustomer at once. The other menu actions open a backup dialog,
 * the settings screen or a share chooser.
 */
package com.obroren.studio.hishabbook;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;
import com.obroren.studio.hishabbook.activities.AddCustomer;
import com.obroren.studio.hishabbook.activities.Settings;
import com.obroren.studio.hishabbook.activities.dialogs.BackupOptionsDialog;

public class MainActivity extends AppCompatActivity
{

	/**
	 * Created once in onCreate and reused; each new load goes through requestInterstitialAd.
	 */
	private InterstitialAd interstitialAd;

	/**
	 * Loads a fresh ad into interstitialAd, so that field must already exist with its unit id set.
	 * It is called from onCreate and again after each shown ad closes, so the next add-customer
	 * tap can show one.
	 */
	private void requestInterstitialAd()
	{
		// Request a new interstitial ad.


		final AdRequest.Builder builder = new AdRequest.Builder();
		// Devices registered here are served test ads rather than live ones.
		builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
		builder.addTestDevice("B60DBFDD48CCECB64AF96461E38BD2A4");
		builder.addTestDevice("53B7186978960E36EB2835374C67A169");

		final AdRequest adRequest = builder.build();
		interstitialAd.loadAd(adRequest);

		// Every override only defers to the base listener, so this listener adds no behaviour of
		// its own.
		interstitialAd.setAdListener(new AdListener()
		{
			@Override
			public void onAdClosed()
			{
				super.onAdClosed();
			}

			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				super.onAdFailedToLoad(errorCode);
			}

			@Override
			public void onAdLeftApplication()
			{
				super.onAdLeftApplication();
			}

			@Override
			public void onAdOpened()
			{
				super.onAdOpened();
			}

			@Override
			public void onAdLoaded()
			{
				super.onAdLoaded();
			}

			@Override
			public void onAdClicked()
			{
				super.onAdClicked();
			}

			@Override
			public void onAdImpression()
			{
				super.onAdImpression();
			}
		});
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.interstitial_id));

		requestInterstitialAd();

		final ViewPager tabViewPager = findViewById(R.id.viewPager_container);
		// The adapter supplies the four tab fragments and their titles; passing this activity lets
		// it read string resources.
		final TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this);
		tabViewPager.setAdapter(tabPagerAdapter);

		final TabLayout tabLayout = findViewById(R.id.customer_list_tabs);
		// Ties the tab strip to the pager, so tab titles come from getPageTitle and tapping a tab
		// switches pages.
		tabLayout.setupWithViewPager(tabViewPager);

		/* Initialize the Mobile Ads SDK  */
		MobileAds.initialize(this.getApplicationContext(), getString(R.string.app_id));

		final AdView bannerAdView = findViewById(R.id.bannerAdView);

		AdHelper.loadBannerAd(bannerAdView);

		final View rootView = findViewById(R.id.rootView);

		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);

				int screenHeight = rootView.getRootView().getHeight();

				// r.bottom is the position above soft keypad or device button.
				// if keypad is shown, the r.bottom is smaller than that before.
				int keypadHeight = screenHeight - r.bottom;

				// Example: with a root height of 2000 and a visible frame ending at 1200,
				// keypadHeight is 800, which is above 300 (15%), so the banner is hidden. A frame
				// ending at 1950 gives 50, and the banner is shown.
				bannerAdView.setVisibility(keypadHeight > screenHeight * 0.15 ? View.GONE : View.VISIBLE);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.main_action_menu, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_addcustomer:
				// If no ad has loaded yet, the user goes straight to AddCustomer instead of
				// waiting.
				if (interstitialAd.isLoaded())
				{
					interstitialAd.show();

					// AddCustomer opens only when the shown ad is closed, and a new ad is
					// requested at that moment.
					interstitialAd.setAdListener(new AdListener()
					{
						@Override
						public void onAdClosed()
						{
							// Load the next ad.
							requestInterstitialAd();

							// Start the next activity.
							startActivity(new Intent(MainActivity.this, AddCustomer.class));
						}
					});
				}
				else
				{
					startActivity(new Intent(this, AddCustomer.class));
				}
				break;


			case R.id.action_backup:
				new BackupOptionsDialog().show(getSupportFragmentManager(), null);
				break;
			case R.id.action_settings:
				startActivity(new Intent(this, Settings.class));
				break;
			// Any exception from building or starting the chooser is printed and otherwise
			// ignored.
			case R.id.action_share:
				try
				{
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Hishab Book");
					String shareMessage = "\nLet me recommend you this application\n\n";
					shareMessage = shareMessage + "https://play.google.com/store/apps/details?id=com.obroren.studio.hishabbook \n\n";
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
					startActivity(Intent.createChooser(shareIntent, "choose one"));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
		}

		// Every item, handled or not, is still passed to the base class, and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}
}
