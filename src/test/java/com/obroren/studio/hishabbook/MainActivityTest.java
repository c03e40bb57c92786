/*
 * Starts MainActivity with no customers and checks the home screen: exactly four tabs titled, in
 * order, from the summary, debits, credits and nil strings, the pager on its first page, and the
 * summary's total balance bound as "+ ₹0.00". The empty total carries a plus sign, unlike the
 * ledger's unsigned zero.
 */
package com.obroren.studio.hishabbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithFourTabsAndTheSummaryBound() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();

        TabLayout tabs = activity.findViewById(R.id.customer_list_tabs);
        int[] titles = {R.string.summary, R.string.debits_minus, R.string.credits_plus, R.string.nil};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(activity.getString(titles[i]), tabs.getTabAt(i).getText().toString());

        ViewPager pager = activity.findViewById(R.id.viewPager_container);
        assertEquals(0, pager.getCurrentItem());
        TextView balance = activity.findViewById(R.id.total_balance);
        assertNotNull(balance);
        assertEquals("+ ₹0.00", balance.getText().toString());
    }
}
