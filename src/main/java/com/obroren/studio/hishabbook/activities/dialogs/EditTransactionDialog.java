/*
 * Edits one stored transaction. onViewCreated loads the row named by the "transactionId" argument
 * and fills the form: a debit is shown as a positive amount, and the stored yyyy-MM-dd date is
 * converted to the user's date pattern. Save validates the input, restores the sign and the
 * storage date format, writes the row, and then recomputes the customer's balance and
 * account_state from the sum of their transaction amounts. Amounts are stored signed: type -1
 * (debit) is negative and type 1 (credit) is positive. The date picker writes into the field in
 * the same user pattern that save parses.
 */
package com.obroren.studio.hishabbook.activities.dialogs;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.obroren.studio.hishabbook.R;
import com.obroren.studio.hishabbook.database.customer.CustomerContract.CustomerTable;
import com.obroren.studio.hishabbook.database.transaction.TransactionContract.TransactionTable;
import com.obroren.studio.hishabbook.fragments.SettingsUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EditTransactionDialog extends DialogFragment {

    /**
     * Bound in onViewCreated and read by the save, date and cancel listeners.
     */
    TextView currencySymbolView;
    EditText dateInput, descriptionInput, amountInput;
    RadioGroup typeRadioGroup;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; the input
     * comes through getArguments().
     */
    public EditTransactionDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.activity_add_transaction, container);
    }

    /**
     * Parses with one pattern and formats with another, returning null when parsing fails; the
     * save handler uses that null as its date check. SimpleDateFormat is lenient by default, so an
     * out-of-range field such as month 13 rolls over instead of failing.
     */
    String convertDateFormat(String date, String currentFormat, String newFormat) {
        SimpleDateFormat sdfCurrent = new SimpleDateFormat(currentFormat);
        Date dateObj;
        String dateStr;
        try {
            dateObj = sdfCurrent.parse(date);
            SimpleDateFormat sdfNew = new SimpleDateFormat(newFormat);
            dateStr = sdfNew.format(dateObj);
        } catch (ParseException e) {
            dateStr = null;
            e.printStackTrace();
        }
        return dateStr;
    }

    /**
     * Expects an amount that already carries its sign and a date already in yyyy-MM-dd. The row is
     * chosen by the id on the URI, with no selection, and the toast depends on the number of rows
     * changed.
     */
    public void updateTransaction(long transactionId, double amount, int type, String date,
                                   String description) {
        ContentValues values = new ContentValues();
        values.put("transaction_amount", amount);
        values.put("transaction_type", type);
        values.put("transaction_date", date);
        values.put("transaction_desc", description);
        int returned;
        Uri transactionUri = Uri.withAppendedPath(TransactionTable.contentUri,
                String.valueOf(transactionId));
        returned = getContext().getContentResolver().update(transactionUri, values, null, null);
        if (returned <= 0) {
            Toast.makeText(getContext(), getString(R.string.unable_to_update),
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.transaction_updated),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The projection is an SQL expression that sums the amounts of the rows matching customer_id
     * and exposes the total as the single column read at index 0. For example, amounts 500, -200
     * and -450 sum to -150, which gives account_state -1 and balance -150.
     */
    public void updateCustomerBalance(Uri transactionUri, long customerId) {
        String[] projection = {" sum(transaction_amount) as totalBalance "};
        String selection = "customer_id=?";
        String[] selectionArgs = {String.valueOf(customerId)};
        // Throws if the provider returns a null cursor.
        Cursor cursor = getContext().getContentResolver().query(transactionUri, projection,
                selection, selectionArgs, null);
        cursor.moveToFirst();
        Double totalBalance = cursor.getDouble(0);
        cursor.close();
        int account_state = 0;
        // account_state follows the sign of the total: -1 for negative, 1 for positive, and 0 for
        // exactly zero.
        if (totalBalance < 0) {
            account_state = -1;
        } else if (totalBalance > 0) {
            account_state = 1;
        }
        ContentValues values = new ContentValues();
        values.put("account_state", account_state);
        values.put("balance", totalBalance);
        String updateSelection = "_id=?";
        String[] updateSelectionArgs = {String.valueOf(customerId)};
        Uri customerUri = Uri.withAppendedPath(CustomerTable.contentUri,
                String.valueOf(customerId));
        getContext().getContentResolver().update(customerUri, values, updateSelection,
                updateSelectionArgs);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bundle.getLong returns 0 if the argument is missing.
        final long transactionId = getArguments().getLong("transactionId");

        dateInput = view.findViewById(R.id.input_transaction_date);
        descriptionInput = view.findViewById(R.id.input_transaction_description);
        currencySymbolView = view.findViewById(R.id.currency_symbol_edit_transaction);
        amountInput = view.findViewById(R.id.transaction_input_amount);
        typeRadioGroup = view.findViewById(R.id.add_transaction_radio_group);
        currencySymbolView.setText(SettingsUtils.getCurrencySymbol(getContext()));

        getDialog().setTitle(R.string.edit_transaction);

        Button saveButton = view.findViewById(R.id.save_transaction);
        Button cancelButton = view.findViewById(R.id.cancel);

        String[] projection = {
                "_id",
                "customer_id",
                "transaction_amount",
                "transaction_date",
                "transaction_desc",
                "transaction_type"
        };

        String selection = "_id=?";
        String[] args = {String.valueOf(transactionId)};

        // The query filters on _id, so at most one row is expected.
        Cursor returnedCursor = getContext().getContentResolver().query(TransactionTable.contentUri,
                projection, selection, args, null);

        try {
            returnedCursor.moveToFirst();

            Double amount = returnedCursor.getDouble(
                    returnedCursor.getColumnIndexOrThrow("transaction_amount"));

            String date = returnedCursor.getString(
                    returnedCursor.getColumnIndexOrThrow("transaction_date"));

            String description = returnedCursor.getString(
                    returnedCursor.getColumnIndexOrThrow("transaction_desc"));

            final int type = returnedCursor.getInt(
                    returnedCursor.getColumnIndexOrThrow("transaction_type"));

            final long customerId = returnedCursor.getLong(
                    returnedCursor.getColumnIndexOrThrow("customer_id"));


            // -1 marks a debit, stored as a negative amount
            if (type == -1) {
                typeRadioGroup.check(R.id.add_transaction_radio_debit);
                // The stored debit is negative but the form always shows a non-negative amount;
                // for example, a stored -300.0 is shown as 300.0.
                amount *= -1;
            } else {
                typeRadioGroup.check(R.id.add_transaction_radio_credit);
            }

            // The stored date is always yyyy-MM-dd; the form shows it in the user's chosen
            // pattern.
            dateInput.setText(convertDateFormat(date, "yyyy-MM-dd",
                    SettingsUtils.getDatePattern(getContext())));

            descriptionInput.setText(description);

            amountInput.setText(String.valueOf(amount));

            cancelButton.setOnClickListener(new CancelClickListener());

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The field must be non-empty and must parse in the current user pattern, the
                    // same one the picker and loader write.
                    if (TextUtils.isEmpty(dateInput.getText().toString()) || convertDateFormat(dateInput.getText().toString(),
                            SettingsUtils.getDatePattern(getContext()), "yyyy-MM-dd") == null) {
                        dateInput.setError(getString(R.string.input_date_warning));
                        return;
                    }
                    String amount = amountInput.getText().toString();

                    if (TextUtils.isEmpty(amount)) {
                        amountInput.setError(getString(R.string.input_amount_warning));
                        return;
                    }

                    try {
                        Double amountInDouble = Double.parseDouble(amount);
                        // Negative input is rejected because the sign comes only from the radio
                        // group.
                        if (amountInDouble < 0) {
                            amountInput.setError(getString(R.string.input_amount_enter_positive_number));
                            return;
                        }

                        // The dialog is dismissed before the writes; the later calls still use
                        // getContext().
                        EditTransactionDialog.this.dismiss();
                        Double transactionAmount = Double.parseDouble(amountInput.getText().toString());
                        int transactionType = typeRadioGroup.getCheckedRadioButtonId() ==
                                R.id.add_transaction_radio_debit ? -1 : 1;
                        String transactionDate = dateInput.getText().toString();
                        String transactionDescription = descriptionInput.getText().toString();

                        // For example, a debit of 300 is stored as -300 with type -1, and a credit
                        // of 300 is stored as 300 with type 1.
                        transactionAmount = (transactionType == -1) ? -transactionAmount
                                : transactionAmount;
                        updateTransaction(transactionId, transactionAmount,
                                transactionType, convertDateFormat(transactionDate,
                                        SettingsUtils.getDatePattern(getContext()), "yyyy-MM-dd"),
                                transactionDescription);
                        // Runs after the row is written, so the sum includes the new amount.
                        updateCustomerBalance(Uri.withAppendedPath(TransactionTable.contentUri,
                                String.valueOf(transactionId)), customerId);
                    } catch (NumberFormatException e) {
                        // Thrown by parseDouble for text such as "12.3.4".
                        amountInput.setError(getString(R.string.input_amount_invalid_number));
                    }
                }
            });

            dateInput.setOnClickListener(new DatePickerClickListener());
        } catch (NullPointerException e) {
            // no cursor returned; leave the dialog unpopulated
        } finally {
            if (returnedCursor != null)
                returnedCursor.close();
        }

    }

    class DatePickerClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            showDatePicker();
        }
    }

    /**
     * The picker always starts at today's date, not at the date already in the field.
     */
    void showDatePicker() {

        DatePickerDialog datePickerDialog;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener listener = new EditTransactionDialog.DateSetListener();
        datePickerDialog = new DatePickerDialog(getContext(), listener, year, month, day);
        datePickerDialog.setTitle(getString(R.string.select_date));
        datePickerDialog.show();
    }

    class DateSetListener implements DatePickerDialog.OnDateSetListener {

        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // Formats in the user's pattern, so the save handler can parse the text back to
            // yyyy-MM-dd.
            SimpleDateFormat sdf = new SimpleDateFormat(SettingsUtils.getDatePattern(getContext()));
            Calendar cal = Calendar.getInstance();
            // DatePicker months are zero-based, the same as Calendar, so the value is passed
            // through unchanged.
            cal.set(year, month, day);
            dateInput.setText(sdf.format(cal.getTime()));
        }
    }

    class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            EditTransactionDialog.this.dismiss();
        }
    }
}
