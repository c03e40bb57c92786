/*
 * Supplies the main pager with four pages: a Summary fragment at position 0 and three Customers
 * fragments built with the arguments -1, 1 and 0. These are the same three values AddCustomer
 * stores as a customer's account_state. Titles come from string resources through the stored
 * context.
 */
package com.obroren.studio.hishabbook;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.obroren.studio.hishabbook.fragments.Customers;
import com.obroren.studio.hishabbook.fragments.Summary;

public class TabPagerAdapter extends FragmentPagerAdapter
{
	Context context;
	
	public TabPagerAdapter(final FragmentManager fragmentManager, final Context c)
	{
		super(fragmentManager);
		context = c;
	}

	@Override
	public int getCount()
	{
		// Must match the cases in getItem and getPageTitle, which handle only positions 0 to 3.
		return 4;
	}

	@Override
	public Fragment getItem(final int position)
	{
		switch (position)
		{
			case 0:
				return new Summary();
			case 1:
				return Customers.newInstance("-1");
			case 2:
				return Customers.newInstance("1");
			case 3:
				return Customers.newInstance("0");
		}
		// Reached only for a position outside 0 to 3.
		return null;
	}

	@Override
	public CharSequence getPageTitle(final int position)
	{
		switch (position)
		{
			case 0:
				return context.getString(R.string.summary);
			case 1:
				return context.getString(R.string.debits_minus);
			case 2:
				return context.getString(R.string.credits_plus);
			case 3:
				return context.getString(R.string.nil);
			default:
				return null;
		}
	}
}
