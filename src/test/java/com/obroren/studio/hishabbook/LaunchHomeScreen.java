/*
 * Launches MainActivity, drains its main looper, then reads back what the home screen shows and
 * prints it as text without asserting anything: the visible options-menu titles, the tab labels,
 * and seven summary figures, each as a label and value pair.
 */
package com.obroren.studio.hishabbook;

import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app: launches MainActivity under Robolectric and prints what the home screen shows.
 * Surefire skips it unless it is named: mvn -B test -Dtest=LaunchHomeScreen
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchHomeScreen {

    @Test
    public void launch() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Runs work posted during startup, so the summary views hold their bound values rather
        // than the layout's initial text.
        ShadowLooper.idleMainLooper();

        MenuBuilder menu = new MenuBuilder(activity);
        // The menu is built by hand into a MenuBuilder: create inflates the items, then prepare
        // may hide some, so reading before prepare could list items the user never sees.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        StringBuilder out = new StringBuilder("Action bar menu:");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible())
                out.append(" [").append(item.getTitle()).append(']');
        }

        TabLayout tabs = activity.findViewById(R.id.customer_list_tabs);
        out.append("\nTabs:");
        for (int i = 0; i < tabs.getTabCount(); i++)
            out.append(" [").append(tabs.getTabAt(i).getText()).append(']');

        out.append("\nSummary:");
        // Paired with labels by index, and the loop runs over labels.length, so both arrays must
        // stay the same length (seven each now).
        int[] figures = {R.id.total_credits, R.id.total_debits, R.id.total_balance,
                R.id.noOfCustomers, R.id.noOfCustomersInCredit, R.id.noOfCustomersInDebit,
                R.id.noOfCustomersInNIL};
        String[] labels = {"total credits", "total debits", "balance", "customers", "in credit",
                "in debit", "nil"};
        for (int i = 0; i < labels.length; i++) {
            TextView view = activity.findViewById(figures[i]);
            out.append("\n  ").append(labels[i]).append(": ").append(view.getText());
        }
        System.out.println(out);
    }
}
