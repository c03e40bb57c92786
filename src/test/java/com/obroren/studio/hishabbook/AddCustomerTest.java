/*
 * Drives the add-customer form, opened from the main screen's menu, through saving, IME
 * submission, field validation and the date picker. A successful save must write a customer row
 * and its first transaction, and then start the ledger screen for the new customer id. Each check
 * reads stored rows back through the content provider URIs as values joined with ';'. The boolean
 * passed last to fill selects the side: true gives a negative balance with account_state -1, and
 * false gives a positive balance with state 1.
 */
package com.obroren.studio.hishabbook;

import static com.obroren.studio.hishabbook.Ledger.column;
import static com.obroren.studio.hishabbook.Ledger.fill;
import static com.obroren.studio.hishabbook.Ledger.idle;
import static com.obroren.studio.hishabbook.Ledger.shownDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.obroren.studio.hishabbook.activities.AddCustomer;
import com.obroren.studio.hishabbook.activities.Transactions;
import com.obroren.studio.hishabbook.database.customer.CustomerContract.CustomerTable;
import com.obroren.studio.hishabbook.database.transaction.TransactionContract.TransactionTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddCustomerTest {

    @Before
    public void setUp() {
        Ledger.runLoadersInline();
    }

    /**
     * Clicks the add-customer menu item on a freshly set up main screen and asserts that the
     * captured intent targets AddCustomer. It then builds the form from that same intent, so the
     * form receives whatever the menu put on it.
     */
    private static AddCustomer openFromMenu() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_addcustomer);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AddCustomer.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AddCustomer.class, started).setup().get();
    }

    @Test
    public void savingInsertsCustomerAndDebitAndOpensTheLedger() {
        AddCustomer form = openFromMenu();
        // The month argument is zero-based, so 11 means December. This is why the stored
        // transaction date reads 2026-12-01 further down.
        fill(form, "Bina", "Khulna", "01800000000", shownDate(form, 2026, 11, 1), "250", true);
        shadowOf(form).clickMenuItem(R.id.action_save);
        idle();

        Intent ledger = shadowOf(form).getNextStartedActivity();
        assertEquals(Transactions.class.getName(), ledger.getComponent().getClassName());
        // The -1 default is used when the extra is absent. The URI then ends in -1, no row
        // matches, and the name check fails instead of throwing.
        long id = ledger.getLongExtra("customer_id", -1);
        Uri customer = Uri.withAppendedPath(CustomerTable.contentUri, String.valueOf(id));
        assertEquals("Bina;", column(customer, "name", null));
        // A debit of 250 is kept as a negative balance, and account_state -1 marks the debit side.
        assertEquals("-250;", column(customer, "balance", null));
        assertEquals("-1;", column(customer, "account_state", null));
        // The transactions table is read without a selection, so this relies on the save having
        // created exactly one transaction row.
        assertEquals("-250;", column(TransactionTable.contentUri, "transaction_amount", null));
        // The stored date is yyyy-MM-dd, whatever pattern the date field displays.
        assertEquals("2026-12-01;", column(TransactionTable.contentUri, "transaction_date", null));
    }

    @Test
    public void imeDoneSavesACredit() {
        AddCustomer form = openFromMenu();
        // Passes false, so 90 is saved as a credit: a positive balance and state 1. The save is
        // triggered by the Done action on the amount field, not by the menu.
        fill(form, "Amal", "Dhaka", "017", shownDate(form, 2026, 0, 2), "90", false);
        ((EditText) form.findViewById(R.id.input_amount)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();

        assertEquals("90;", column(CustomerTable.contentUri, "balance", null));
        assertEquals("1;", column(CustomerTable.contentUri, "account_state", null));
    }

    @Test
    public void checksMarkTheFirstFailingFieldAndInsertNothing() {
        AddCustomer form = openFromMenu();
        String date = shownDate(form, 2026, 0, 2);
        // Each row holds name, city, mobile, date and amount, then the field that should carry the
        // error and the expected message. Later inputs are often invalid too, so only the first
        // failing field may be flagged. For example, the city row also leaves mobile empty, yet
        // only city gets an error.
        Object[][] cases = {
                {"", "Dhaka", "017", date, "5", R.id.input_name, R.string.input_name_warning},
                {"A", "", "", date, "5", R.id.input_city, R.string.input_city_warning},
                {"A", "Dhaka", "", "", "5", R.id.input_mobile, R.string.input_mobile_warning},
                {"A", "Dhaka", "017", "", "", R.id.input_date, R.string.input_date_warning},
                {"A", "Dhaka", "017", date, "", R.id.input_amount, R.string.input_amount_warning},
                {"A", "Dhaka", "017", date, "ten", R.id.input_amount, R.string.input_amount_invalid_number},
                {"A", "Dhaka", "017", date, "-5", R.id.input_amount, R.string.input_amount_enter_positive_number},
        };
        int[] fields = {R.id.input_name, R.id.input_city, R.id.input_mobile, R.id.input_date, R.id.input_amount};
        for (Object[] c : cases) {
            // Errors are cleared before every case because setError persists on the reused form.
            // Without this, stale errors would break the assertNull checks for the other fields.
            for (int field : fields)
                ((EditText) form.findViewById(field)).setError(null);
            fill(form, (String) c[0], (String) c[1], (String) c[2], (String) c[3], (String) c[4], true);
            // Calls saveCustomer directly rather than clicking the menu item, which exercises the
            // same checks without needing the menu.
            form.saveCustomer();
            for (int field : fields) {
                CharSequence error = ((EditText) form.findViewById(field)).getError();
                if (field == (int) c[5])
                    assertEquals(form.getString((int) c[6]), String.valueOf(error));
                else
                    assertNull(error);
            }
        }
        // An empty result means no customer row exists after all seven rejected saves.
        assertEquals("", column(CustomerTable.contentUri, "name", null));
        // No ledger screen may start when validation fails.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void datePickerWritesTheDateInTheChosenPattern() {
        // Commits the pattern before the form opens, so the form reads dd/MM/yyyy when it formats
        // the date.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("date_format", "dd/MM/yyyy").commit();
        AddCustomer form = openFromMenu();
        // Month 1 is February, so day 3 is written as 03/02/2026 in the chosen pattern.
        Ledger.pickDate(form.findViewById(R.id.input_date), 2026, 1, 3);
        assertEquals("03/02/2026", ((EditText) form.findViewById(R.id.input_date)).getText().toString());
    }
}
