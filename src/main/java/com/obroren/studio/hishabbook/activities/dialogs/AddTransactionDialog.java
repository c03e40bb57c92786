/*
 * Collects a date, description, amount and credit or debit choice in a dialog, then stores a
 * transaction row and refreshes the owning customer's balance through the content resolver.
 * Tapping the date field opens a picker whose choice is written into the field in the pattern from
 * settings. The save button validates the fields before saveTransaction inserts the row and
 * updateBalance recomputes the total. The dialog must be hosted by Transactions, since the
 * customer id is read from that activity.
 */
package com.obroren.studio.hishabbook.activities.dialogs;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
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

import androidx.fragment.app.DialogFragment;

import com.obroren.studio.hishabbook.R;
import com.obroren.studio.hishabbook.activities.Transactions;
import com.obroren.studio.hishabbook.database.customer.CustomerContract.CustomerTable;
import com.obroren.studio.hishabbook.database.transaction.TransactionContract.TransactionTable;
import com.obroren.studio.hishabbook.fragments.SettingsUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AddTransactionDialog extends DialogFragment {

    /**
     * These view fields are null until onViewCreated assigns them, so the listeners and
     * saveTransaction depend on the view having been created.
     */
    EditText dateInput;

    EditText descriptionInput;

    EditText amountInput;

    RadioGroup radioGroup;

    TextView currencySymbolView;

    /**
     * Builds one row with the amount already carrying its sign, and returns the Uri the provider
     * hands back for the new row, which updateBalance then queries.
     */
    public Uri insertTransaction(long customerId, double amount, String date, String description, int transactionType) {
        ContentValues values = new ContentValues();
        values.put("customer_id", customerId);
        values.put("transaction_date", date);
        values.put("transaction_desc", description);
        values.put("transaction_amount", amount);
        values.put("transaction_type", transactionType);

        return getContext().getContentResolver().insert(TransactionTable.contentUri, values);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_add_transaction, container);
    }

    /**
     * Parses with the first pattern and formats with the second, so text in dd/MM/yyyy comes back
     * reordered as yyyy-MM-dd. Both formatters use the default locale and default leniency, so
     * out-of-range fields such as day 32 roll over instead of failing.
     */
    String reformatDate(String dateString, String currentPattern, String desiredPattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(currentPattern);
        Date date;
        String formattedDate = null;
        try {
            date = formatter.parse(dateString);

            SimpleDateFormat newFormat = new SimpleDateFormat(desiredPattern);
            formattedDate = newFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Stays null when parsing failed, which the save listener treats as an invalid date.
        return formattedDate;
    }

    /**
     * Dates are shown in the pattern from settings but stored as yyyy-MM-dd. The shown text is
     * parsed with the same pattern DateSetListener formatted it with; SaveClickListener asks for
     * the date again when that setting changed between picking and saving.
     */
    public void saveTransaction(Context context, long customerId) {
        // Assumes SaveClickListener already checked the text as a non-negative number; parseDouble
        // throws on empty or non-numeric text.
        Double amount = Double.parseDouble(amountInput.getText().toString());
        String date = dateInput.getText().toString();
        String description = descriptionInput.getText().toString();
        String dateInputPattern = SettingsUtils.getDatePattern(context);

        int transactionType;
        date = reformatDate(date, dateInputPattern, "yyyy-MM-dd");
        // Only the credit button gives type 1; any other state, including none checked, counts as
        // debit with type -1.
        if (radioGroup.getCheckedRadioButtonId() == R.id.add_transaction_radio_credit)
            transactionType = 1;
        else
            transactionType = -1;

        // Debits are stored as negative amounts: typing 25 with debit selected inserts -25 with
        // type -1, so the balance is a plain sum.
        if (transactionType == -1) amount = -amount;

        Uri transactionUri = insertTransaction(customerId, amount, date, description, transactionType);

        updateBalance(transactionUri, customerId);
    }

    /**
     * Sums transaction_amount over the customer's rows by querying the Uri returned from the
     * insert, then writes the total and a sign flag to that customer's row.
     */
    public void updateBalance(Uri insertedTransactionUri, long customerId) {
        // The raw SQL aggregate in the projection yields one row with one column, read below as
        // index 0.
        String[] projection = new String[]{" sum(transaction_amount) as totalBalance "};
        String selection = "customer_id=?";
        String[] argument = new String[]{String.valueOf(customerId)};
        Cursor c = getContext().getContentResolver().query(
                insertedTransactionUri,
                projection,
                selection,
                argument,
                null
        );
        c.moveToFirst();
        Double balance = c.getDouble(0);
        c.close();
        int accountState;
        // Maps the sign of the total to account_state: a credit of 50 and a debit of 80 sum to
        // -30, giving -1, and a total of exactly 0 gives 0.
        if (balance < 0)
            accountState = -1;
        else if (balance > 0)
            accountState = 1;
        else
            accountState = 0;

        ContentValues values = new ContentValues();
        values.put("balance", balance);
        values.put("account_state", accountState);
        // Appending the customer id to the table Uri makes the update target that single row
        // without a selection.
        Uri uri = Uri.withAppendedPath(CustomerTable.contentUri, String.valueOf(customerId));
        getContext().getContentResolver().update(uri, values, null, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dateInput = view.findViewById(R.id.input_transaction_date);
        descriptionInput = view.findViewById(R.id.input_transaction_description);
        amountInput = view.findViewById(R.id.transaction_input_amount);
        radioGroup = view.findViewById(R.id.add_transaction_radio_group);
        currencySymbolView = view.findViewById(R.id.currency_symbol_edit_transaction);
        currencySymbolView.setText(SettingsUtils.getCurrencySymbol(getContext()));

        getDialog().setTitle(R.string.add_transaction);

        Button saveButton = view.findViewById(R.id.save_transaction);
        Button cancelButton = view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new CancelClickListener());
        saveButton.setOnClickListener(new SaveClickListener());
        dateInput.setOnClickListener(new DateFieldClickListener());
    }

    void showDatePicker() {
        // The picker opens on today's date; Calendar months are zero-based, which is what
        // DatePickerDialog expects.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DateSetListener(), year, month, day);
        datePickerDialog.setTitle(R.string.date);
        datePickerDialog.show();
    }


    class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String amount = amountInput.getText().toString();

            // Checks run in order: date present and in the current pattern, amount present, amount
            // numeric, amount not negative. Only the first failing field gets an error. Zero is
            // accepted, and the sign comes from the radio button rather than the typed number.
            if (TextUtils.isEmpty(dateInput.getText().toString())) {
                dateInput.setError(getString(R.string.input_date_warning));
            } else if (reformatDate(dateInput.getText().toString(), SettingsUtils.getDatePattern(getContext()), "yyyy-MM-dd") == null) {
                dateInput.setError(getString(R.string.input_date_warning));
            } else if (TextUtils.isEmpty(amount)) {
                amountInput.setError(getString(R.string.input_amount_warning));
            } else {
                try {
                    Double amountNumber = Double.parseDouble(amount);
                    if (amountNumber < 0) {

                        amountInput.setError(getString(R.string.input_amount_enter_positive_number));
                    } else {
                        dismiss();
                        // The cast requires getActivity() to return a Transactions instance, whose
                        // customerId is used for the insert.
                        saveTransaction(getContext(), ((Transactions) getActivity()).customerId);
                    }
                } catch (NumberFormatException e) {
                    amountInput.setError(getString(R.string.input_amount_invalid_number));
                }
            }
        }
    }

    class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    }

    class DateFieldClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            showDatePicker();
        }
    }

    class DateSetListener implements DatePickerDialog.OnDateSetListener {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

            // Formats with the pattern from settings at the moment of picking, the same pattern
            // reformatDate later parses with.
            SimpleDateFormat dateFormat = new SimpleDateFormat(SettingsUtils.getDatePattern(getContext()));
            Calendar selectedDate = Calendar.getInstance();
            // The picker's month is zero-based and Calendar.set takes it zero-based too, so no
            // adjustment is needed; the time of day stays at the current time.
            selectedDate.set(year, month, dayOfMonth);
            dateInput.setText(dateFormat.format(selectedDate.getTime()));

        }
    }
}
