/*
 * Exercises the main screen: the summary tab's totals and counts, the debit, credit and nil list
 * tabs with their search, long-press deletion, the settings reached from the menu, and the share
 * action. A customer added with true counts as a debit and with false as a credit, and a zero
 * amount lands in nil. Amounts are shown with a sign and a currency symbol in the selected number
 * pattern, with rupee and Indian grouping as the fallback. Choices made in settings change both
 * the summaries and how the lists and totals are formatted.
 */
package com.obroren.studio.hishabbook;

import static com.obroren.studio.hishabbook.Ledger.addCustomer;
import static com.obroren.studio.hishabbook.Ledger.idle;
import static com.obroren.studio.hishabbook.Ledger.openTab;
import static com.obroren.studio.hishabbook.Ledger.showTab;
import static com.obroren.studio.hishabbook.Ledger.shownList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.graphics.Color;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.obroren.studio.hishabbook.activities.Settings;
import com.obroren.studio.hishabbook.fragments.SettingsUtils;

import org.robolectric.shadows.ShadowDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import java.text.SimpleDateFormat;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Before
    public void setUp() {
        Ledger.runLoadersInline();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void summaryShowsTotalsBalanceAndCounts() {
        // Amal is a credit of 500, Bina a debit of 200, and Chand zero. So credits are 500, debits
        // 200, and the balance is 500 − 200 = +300, shown gray. Each of the three states holds one
        // customer.
        addCustomer("Amal", "500", false);
        addCustomer("Bina", "200", true);
        addCustomer("Chand", "0", false);

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        assertEquals("+ ₹500.00", text(activity, R.id.total_credits));
        assertEquals("- ₹200.00", text(activity, R.id.total_debits));
        assertEquals("+ ₹300.00", text(activity, R.id.total_balance));
        assertEquals(Color.GRAY, ((TextView) activity.findViewById(R.id.total_balance)).getCurrentTextColor());
        assertEquals("3", text(activity, R.id.noOfCustomers));
        assertEquals("1", text(activity, R.id.noOfCustomersInCredit));
        assertEquals("1", text(activity, R.id.noOfCustomersInDebit));
        assertEquals("1", text(activity, R.id.noOfCustomersInNIL));

        // Adding a 1000 debit makes debits 1,200 and the balance 500 − 1200 = −700, now red. A new
        // activity is set up so the totals are loaded again.
        addCustomer("Dipu", "1000", true);
        activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        assertEquals("- ₹1,200.00", text(activity, R.id.total_debits));
        assertEquals("- ₹700.00", text(activity, R.id.total_balance));
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.total_balance)).getCurrentTextColor());

        activity = openTab(3);
        // Tab 3 lists nil customers, so its first row is Chand. Answering yes removes him, and the
        // nil count on tab 0 drops to 0.
        longPressAndAnswer(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", text(showTab(activity, 0), R.id.noOfCustomersInNIL));
    }

    @Test
    public void settingsFallBackToRupeeIndianPatternAndTheSystemDate() {
        Context context = RuntimeEnvironment.getApplication();
        // The system pattern is read from the platform's date format so the test does not depend
        // on the device locale.
        String system = ((SimpleDateFormat) DateFormat.getDateFormat(context)).toPattern();
        assertEquals("₹", SettingsUtils.getCurrencySymbol(context));
        assertEquals("##,##,##0.00", SettingsUtils.getNumberPattern(context));
        assertEquals(system, SettingsUtils.getDatePattern(context));

        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Choosing the system-format value yields the same system pattern; any other stored value
        // is used as the pattern itself.
        prefs.putString(context.getString(R.string.pref_key_date_format), context.getString(R.string.system_date_format_value)).commit();
        assertEquals(system, SettingsUtils.getDatePattern(context));
        prefs.putString(context.getString(R.string.pref_key_date_format), "dd MMM yyyy").commit();
        assertEquals("dd MMM yyyy", SettingsUtils.getDatePattern(context));
    }

    /**
     * Builds every row through the adapter rather than reading visible children, so rows off
     * screen are included. Each entry is "name balance;".
     */
    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.append(((TextView) row.findViewById(R.id.name)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.balance)).getText()).append(';');
        }
        return out.toString();
    }

    @Test
    public void eachListTabShowsItsStateSortedByName() {
        addCustomer("Zara", "40", false);
        addCustomer("Amal", "1500", false);
        addCustomer("Bina", "200", true);

        // Tab 1 holds only debits and tab 2 only credits. Amal sorts before Zara though added
        // later, and 1500 prints as 1,500.00 under the Indian pattern.
        assertEquals("Bina - ₹200.00;", rows(shownList(openTab(1))));
        assertEquals("Amal + ₹1,500.00;Zara + ₹40.00;", rows(shownList(openTab(2))));
        ListView nil = shownList(openTab(3));
        assertEquals("", rows(nil));
        // With no nil customers, the empty view, a sibling of the list, is visible.
        assertEquals(View.VISIBLE, ((View) nil.getParent()).findViewById(R.id.empty_customers_view).getVisibility());
    }

    @Test
    public void searchNarrowsTheShownTabByName() {
        addCustomer("Amal", "10", false);
        addCustomer("Kamal", "20", false);
        addCustomer("Rina", "30", false);
        // Jamal matches "mal" but is a debit, so he appears only in the debit tab's results.
        addCustomer("Jamal", "5", true);
        MainActivity activity = openTab(2);
        search(activity, "mal");
        assertEquals("Amal + ₹10.00;Kamal + ₹20.00;", rows(shownList(activity)));

        search(showTab(activity, 1), "mal");
        assertEquals("Jamal - ₹5.00;", rows(shownList(activity)));
        // Rina stays out after switching back to tab 2, so that tab keeps its own earlier filter.
        assertEquals("Amal + ₹10.00;Kamal + ₹20.00;", rows(shownList(showTab(activity, 2))));
    }

    private static void search(MainActivity activity, String query) {
        // The options menu is built and prepared by hand so the search item has its SearchView
        // action view. The query is then submitted with true.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem search = menu.findItem(R.id.action_search);
        ((SearchView) MenuItemCompat.getActionView(search)).setQuery(query, true);
        idle();
    }

    private static void longPressAndAnswer(MainActivity activity, int button) {
        ListView list = shownList(activity);
        View row = list.getChildAt(0);
        // Presses the center of the first row, advances the looper a second past the long-press
        // delay, then lifts.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // A long press must not also open the customer's transactions the way a click would.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void longPressDeletesTheCustomerOnlyOnYes() {
        addCustomer("Amal", "10", false);
        addCustomer("Kamal", "20", false);
        MainActivity activity = openTab(2);

        longPressAndAnswer(activity, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Amal + ₹10.00;Kamal + ₹20.00;", rows(shownList(activity)));

        longPressAndAnswer(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Kamal + ₹20.00;", rows(shownList(activity)));
    }

    /**
     * Mirrors a user choice: the value is stored only if the change listener accepts it, and then
     * the shown summary is checked.
     */
    private static void choose(PreferenceFragmentCompat screen, int key, String value, String summary) {
        ListPreference preference = screen.findPreference(screen.getString(key));
        if (preference.callChangeListener(value))
            preference.setValue(value);
        assertEquals(summary, String.valueOf(preference.getSummary()));
    }

    @Test
    public void settingsFromTheMenuChangeSummariesAndWhatTheListsShow() {
        addCustomer("Amal", "1234567", false);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent started = shadowOf(main).getNextStartedActivity();
        Settings settings = Robolectric.buildActivity(Settings.class, started).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings_fragment);

        assertEquals("Rupee (₹)", String.valueOf(screen.findPreference(settings.getString(R.string.pref_key_currency)).getSummary()));
        choose(screen, R.string.pref_key_currency, "$", "Dollar ($)");
        choose(screen, R.string.pref_key_number_system, "#,##0.00", "International (1,234,567.00)");
        // The date-format summary shows a sample date written in the chosen pattern.
        choose(screen, R.string.pref_key_date_format, "yyyy-MM-dd", "2026-12-31");

        // With the dollar and international choices, 1234567 becomes +$1,234,567.00 in both the
        // credit list and the total balance.
        assertEquals("Amal + $1,234,567.00;", rows(shownList(openTab(2))));
        assertEquals("+ $1,234,567.00", text(openTab(0), R.id.total_balance));
        // Month 0 is January, so the 15th is written 2026-01-15 in the chosen yyyy-MM-dd pattern.
        assertEquals("2026-01-15", Ledger.shownDate(main, 2026, 0, 15));
    }

    @Test
    public void shareStartsAChooserForTheRecommendation() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a plain-text SEND intent whose text contains the app's package id.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(true, send.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.obroren.studio.hishabbook"));
    }
}
