/*
 * Robolectric tests of the customer ledger screen. Each test adds a debit customer through the
 * AddCustomer form, opens the Debits tab of MainActivity, taps that customer and builds the
 * Transactions activity from the intent the tap started. It then drives the ledger's dialogs,
 * menus and buttons and checks what the views and the provider show. Balances read as a sign and
 * an amount: "-" when the customer owes, "+" when in credit, no sign at zero. setUp makes loaders
 * run on the test thread, so each idle call leaves the views showing current data.
 */
package com.obroren.studio.hishabbook;

import static com.obroren.studio.hishabbook.Ledger.addCustomer;
import static com.obroren.studio.hishabbook.Ledger.idle;
import static com.obroren.studio.hishabbook.Ledger.shownDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obroren.studio.hishabbook.activities.EditCustomer;
import com.obroren.studio.hishabbook.activities.Transactions;
import com.obroren.studio.hishabbook.database.transaction.TransactionContract.TransactionTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LedgerScreenTest {

    @Before
    public void setUp() {
        // Must come before any activity starts in the test, since loaders begin when an activity
        // is created.
        Ledger.runLoadersInline();
    }

    /** Taps the first customer of the Debits tab, as a user reaches the ledger. */
    private static Transactions openLedgerFromDebitsTab() {
        // Index 1 is the Debits tab; customers added with debit true appear there, and the tests
        // take the newly added one to be the list's first row.
        MainActivity main = Ledger.openTab(1);
        ListView list = Ledger.shownList(main);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        // The click only records the intent; the ledger is built from it here so that it receives
        // the same extras, including the customer id.
        Transactions ledger = Robolectric.buildActivity(Transactions.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return ledger;
    }

    private static String text(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ListView transactionList(Transactions ledger) {
        return ledger.findViewById(R.id.transaction_listView);
    }

    /** Rows as "date debit credit comment;". */
    private static String rows(Transactions ledger) {
        ListView list = transactionList(ledger);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convert view makes the adapter inflate a fresh row for every position, so
            // rows not laid out on screen are read too.
            View row = list.getAdapter().getView(i, null, list);
            for (int id : new int[]{R.id.transaction_date_view, R.id.transaction_debit_amount_view,
                    R.id.transaction_credit_amount_view, R.id.transaction_comment_view})
                out.append(((TextView) row.findViewById(id)).getText()).append(id == R.id.transaction_comment_view ? ";" : " ");
        }
        return out.toString();
    }

    private static Dialog openAddTransaction(Transactions ledger) {
        ledger.findViewById(R.id.fab_add_transaction).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void fillTransaction(Dialog dialog, String date, String amount, boolean debit, String comment) {
        ((EditText) dialog.findViewById(R.id.input_transaction_date)).setText(date);
        ((EditText) dialog.findViewById(R.id.transaction_input_amount)).setText(amount);
        ((EditText) dialog.findViewById(R.id.input_transaction_description)).setText(comment);
        ((RadioGroup) dialog.findViewById(R.id.add_transaction_radio_group))
                .check(debit ? R.id.add_transaction_radio_debit : R.id.add_transaction_radio_credit);
    }

    private static void addTransaction(Transactions ledger, int month, int day, String amount, boolean debit, String comment) {
        Dialog dialog = openAddTransaction(ledger);
        // The year is fixed at 2026 and month is zero-based, so month 2, day 10 is 10 March 2026.
        fillTransaction(dialog, shownDate(ledger, 2026, month, day), amount, debit, comment);
        dialog.findViewById(R.id.save_transaction).performClick();
        idle();
    }

    /** Long-presses a transaction row and picks an item of the context menu that opens. */
    private static void contextMenu(Transactions ledger, int row, int item) {
        ListView list = transactionList(ledger);
        list.showContextMenuForChild(list.getChildAt(row));
        idle();
        // The code expects the context menu to be the latest dialog, an AlertDialog whose list
        // holds the menu items.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // Edit is taken as the first item and every other id as the second, so
        // action_delete_transaction maps to position 1.
        int position = item == R.id.action_edit_transaction ? 0 : 1;
        items.performItemClick(null, position, items.getAdapter().getItemId(position));
        idle();
    }

    /**
     * Gives three rows: the opening debit of 100 on 15 January, a debit of 15 on 1 February and a
     * credit of 40 on 10 March, for a balance of 100 + 15 − 40 = 75 owed.
     */
    private static Transactions ledgerWithThreeTransactions() {
        addCustomer("Bina", "100", true);
        Transactions ledger = openLedgerFromDebitsTab();
        addTransaction(ledger, 2, 10, "40", false, "cash");
        addTransaction(ledger, 1, 1, "15", true, "rice");
        return ledger;
    }

    @Test
    public void ledgerShowsCustomerAndTransactionsNewestFirst() {
        Transactions ledger = ledgerWithThreeTransactions();

        assertEquals("Bina", text(ledger, R.id.detailed_name_view));
        assertEquals("Dhaka", text(ledger, R.id.detailed_city_view));
        assertEquals("01711000000", text(ledger, R.id.detailed_mobile_view));
        assertEquals("- ₹75.00", text(ledger, R.id.detailed_balance_view));
        // Rows are ordered by date, newest first, not by the order they were added: March, then
        // February, then the opening January row.
        assertEquals(shownDate(ledger, 2026, 2, 10) + " - ₹40.00 cash;"
                + shownDate(ledger, 2026, 1, 1) + " ₹15.00 - rice;"
                + shownDate(ledger, 2026, 0, 15) + " ₹100.00 - ;", rows(ledger));

        ListView list = transactionList(ledger);
        // Taken before the clicks; tapping a row toggles its comment, first shown, then hidden
        // again.
        View comment = list.getChildAt(0).findViewById(R.id.transaction_comment_view);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        assertEquals(View.VISIBLE, comment.getVisibility());
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        assertEquals(View.GONE, comment.getVisibility());
    }

    @Test
    public void addTransactionChecksItsFieldsAndInsertsNothingOnError() {
        addCustomer("Bina", "100", true);
        Transactions ledger = openLedgerFromDebitsTab();
        Dialog dialog = openAddTransaction(ledger);
        String date = shownDate(ledger, 2026, 3, 1);
        // Each case breaks one field: empty date, empty amount, non-numeric amount, negative
        // amount, paired by index with the expected error string.
        String[][] cases = {{"", "5"}, {date, ""}, {date, "five"}, {date, "-5"}};
        int[] errors = {R.string.input_date_warning, R.string.input_amount_warning,
                R.string.input_amount_invalid_number, R.string.input_amount_enter_positive_number};
        for (int i = 0; i < cases.length; i++) {
            EditText dateInput = dialog.findViewById(R.id.input_transaction_date);
            EditText amountInput = dialog.findViewById(R.id.transaction_input_amount);
            // Errors are cleared first so that an error left from the previous case cannot pass
            // the check.
            dateInput.setError(null);
            amountInput.setError(null);
            fillTransaction(dialog, cases[i][0], cases[i][1], false, "");
            dialog.findViewById(R.id.save_transaction).performClick();
            idle();
            // Only the first case fails on the date field; the others fail on the amount.
            EditText failed = i == 0 ? dateInput : amountInput;
            assertEquals(ledger.getString(errors[i]), String.valueOf(failed.getError()));
            // Still only the opening transaction, so no failed save inserted a row.
            assertEquals(1, transactionList(ledger).getAdapter().getCount());
        }
        assertEquals("- ₹100.00", text(ledger, R.id.detailed_balance_view));
    }

    @Test
    public void addingACreditRecomputesBalanceAndState() {
        addCustomer("Bina", "100", true);
        Transactions ledger = openLedgerFromDebitsTab();
        // A credit of 100 cancels the opening debit of 100, shown as "₹0.00" with no sign; a
        // further credit of 30.5 leaves the customer 30.50 in credit.
        addTransaction(ledger, 3, 1, "100", false, "");
        assertEquals("₹0.00", text(ledger, R.id.detailed_balance_view));
        addTransaction(ledger, 3, 2, "30.5", false, "");
        assertEquals("+ ₹30.50", text(ledger, R.id.detailed_balance_view));
        assertEquals(3, transactionList(ledger).getAdapter().getCount());
    }

    @Test
    public void editTransactionIsFilledFromTheRowAndUpdatesTheBalance() {
        Transactions ledger = ledgerWithThreeTransactions();
        // Row 1, newest first, is the debit of 15 on 1 February.
        contextMenu(ledger, 1, R.id.action_edit_transaction);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText amount = dialog.findViewById(R.id.transaction_input_amount);
        // The amount is filled in as "15.0", not in the list's currency format.
        assertEquals("15.0", amount.getText().toString());
        assertEquals(shownDate(ledger, 2026, 1, 1), ((EditText) dialog.findViewById(R.id.input_transaction_date)).getText().toString());
        assertEquals(R.id.add_transaction_radio_debit,
                ((RadioGroup) dialog.findViewById(R.id.add_transaction_radio_group)).getCheckedRadioButtonId());

        // A negative amount is rejected while the dialog stays open, so the same dialog is filled
        // again below.
        amount.setText("-1");
        dialog.findViewById(R.id.save_transaction).performClick();
        assertEquals(ledger.getString(R.string.input_amount_enter_positive_number), String.valueOf(amount.getError()));

        // Turning the row into a credit of 160 on 2 February gives 100 − 40 − 160 = −100, which
        // shows as 100 in credit.
        fillTransaction(dialog, shownDate(ledger, 2026, 1, 2), "160", false, "returned");
        dialog.findViewById(R.id.save_transaction).performClick();
        idle();
        assertEquals("+ ₹100.00", text(ledger, R.id.detailed_balance_view));
        assertEquals(shownDate(ledger, 2026, 2, 10) + " - ₹40.00 cash;"
                + shownDate(ledger, 2026, 1, 2) + " - ₹160.00 returned;"
                + shownDate(ledger, 2026, 0, 15) + " ₹100.00 - ;", rows(ledger));
    }

    @Test
    public void deleteTransactionRemovesTheRowAndRecomputesTheBalance() {
        Transactions ledger = ledgerWithThreeTransactions();
        // Deleting the newest row, the credit of 40, leaves 100 + 15 = 115 owed and two rows.
        contextMenu(ledger, 0, R.id.action_delete_transaction);
        assertEquals(ledger.getString(R.string.transaction_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("- ₹115.00", text(ledger, R.id.detailed_balance_view));
        assertEquals(2, transactionList(ledger).getAdapter().getCount());

        // Two more deletes of the top row remove the February debit and then the opening one,
        // leaving no rows, a zero balance and the empty view.
        contextMenu(ledger, 0, R.id.action_delete_transaction);
        contextMenu(ledger, 0, R.id.action_delete_transaction);
        assertEquals("₹0.00", text(ledger, R.id.detailed_balance_view));
        assertEquals(View.VISIBLE, ledger.findViewById(R.id.empty_transactions).getVisibility());
    }

    @Test
    public void editCustomerSavesNameCityMobileAndReturnsToTheLedger() {
        addCustomer("Bina", "100", true);
        Transactions ledger = openLedgerFromDebitsTab();
        // The edit screen is built from the intent that the menu item started, as with the ledger
        // above.
        shadowOf(ledger).clickMenuItem(R.id.action_edit_customer);
        EditCustomer edit = Robolectric.buildActivity(EditCustomer.class,
                shadowOf(ledger).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("Bina", text(edit, R.id.input_name));
        assertEquals("Dhaka", text(edit, R.id.input_city));
        // Name and city come prefilled from the customer, while the amount field is present but
        // hidden when editing.
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.input_amount).getVisibility());

        ((EditText) edit.findViewById(R.id.input_name)).setText("Bina Das");
        ((EditText) edit.findViewById(R.id.input_city)).setText("Sylhet");
        ((EditText) edit.findViewById(R.id.input_mobile)).setText("01999");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        Intent back = shadowOf(edit).getNextStartedActivity();
        // Saving starts Transactions again, but the checks below read the ledger opened earlier,
        // which after idle shows the new details and an unchanged balance.
        assertEquals(Transactions.class.getName(), back.getComponent().getClassName());
        idle();
        assertEquals("Bina Das", text(ledger, R.id.detailed_name_view));
        assertEquals("Sylhet", text(ledger, R.id.detailed_city_view));
        assertEquals("01999", text(ledger, R.id.detailed_mobile_view));
        assertEquals("- ₹100.00", text(ledger, R.id.detailed_balance_view));
    }

    private static void answerPermission(AppCompatActivity activity, boolean grant) {
        // Answers the most recent permission request as the system dialog would; granting also
        // records the permission with the application, so later permission checks pass.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void callAsksForThePermissionThenDials() {
        addCustomer("Bina", "100", true);
        Transactions ledger = openLedgerFromDebitsTab();
        ledger.findViewById(R.id.call).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(ledger).getLastRequestedPermission().requestedPermissions[0]);
        // Takes whatever intent is next in the queue, so the null check below looks only at what
        // starts after the answer.
        shadowOf(ledger).getNextStartedActivity();
        answerPermission(ledger, false);
        assertEquals(ledger.getString(R.string.call_permission_denied_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(ledger).getNextStartedActivity());

        // The second ledger asks again, since the denial granted nothing.
        ledger = openLedgerFromDebitsTab();
        ledger.findViewById(R.id.call).performClick();
        shadowOf(ledger).getNextStartedActivity();
        answerPermission(ledger, true);
        Intent call = shadowOf(ledger).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01711000000", call.getDataString());
        // Once the permission is granted, a click dials straight away without asking.
        ledger.findViewById(R.id.call).performClick();
        assertEquals("tel:01711000000", shadowOf(ledger).getNextStartedActivity().getDataString());
    }

    @Test
    public void reminderCarriesThePendingTextOnlyInDebit() {
        addCustomer("Bina", "250", true);
        Transactions ledger = openLedgerFromDebitsTab();
        // The amount here is the raw opening value, "250.0", not the currency format used on
        // screen.
        String text = "Your payment of ₹250.0 is still pending. Please make payment as soon as possible.";
        ledger.findViewById(R.id.message).performClick();
        Intent sms = shadowOf(ledger).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:01711000000", sms.getDataString());
        assertEquals(text, sms.getStringExtra("sms_body"));
        // A long press copies the same text to the clipboard instead of starting an SMS.
        ledger.findViewById(R.id.message).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) ledger.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(ledger.getString(R.string.message_to_send_copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        // A credit of 300 against 250 owed puts the customer 50 in credit; the SMS still starts,
        // but with no body.
        addTransaction(ledger, 3, 1, "300", false, "");
        ledger.findViewById(R.id.message).performClick();
        assertNull(shadowOf(ledger).getNextStartedActivity().getStringExtra("sms_body"));
    }

    @Test
    public void datePickerWritesTheUsersPatternAndSavesIsoDate() {
        addCustomer("Bina", "100", true);
        Transactions ledger = openLedgerFromDebitsTab();
        Dialog dialog = openAddTransaction(ledger);
        // 4 July 2025, with month zero-based.
        Ledger.pickDate(dialog.findViewById(R.id.input_transaction_date), 2025, 6, 4);
        EditText date = dialog.findViewById(R.id.input_transaction_date);
        assertEquals(shownDate(ledger, 2025, 6, 4), date.getText().toString());
        ((EditText) dialog.findViewById(R.id.transaction_input_amount)).setText("5");
        dialog.findViewById(R.id.save_transaction).performClick();
        idle();
        // The picked date is older than the opening row, so it lists second; no debit-or-credit
        // choice is made, and the row shows as a debit.
        assertEquals(shownDate(ledger, 2026, 0, 15) + " ₹100.00 - ;" + shownDate(ledger, 2025, 6, 4) + " ₹5.00 - ;", rows(ledger));
        Cursor stored = ledger.getContentResolver().query(TransactionTable.contentUri,
                new String[]{"transaction_date"}, "transaction_amount=-5", null, null);
        stored.moveToFirst();
        assertEquals("2025-07-04", stored.getString(0));
    }
}
