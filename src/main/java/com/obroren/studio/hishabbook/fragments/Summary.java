package com.obroren.studio.hishabbook.fragments;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obroren.studio.hishabbook.R;
import com.obroren.studio.hishabbook.database.customer.CustomerContract;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Fills a dashboard of customer totals from six queries on the customer table, each under its own
 * loader id in the activity's LoaderManager. onCreateLoader picks the query by id: two sum the
 * balances of credit and debit accounts, and four fetch ids whose row counts give customer
 * numbers. As each query finishes, onLoadFinished writes its value and recomputes the net balance
 * from the credit and debit totals kept in fields, so the balance is complete only once both sums
 * have arrived.
 */
public class Summary extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    TextView debitsView,
            creditsView,
            balanceView,
            customersCountView,
            creditCustomersView,
            debitCustomersView,
            nilCustomersView;
    /**
     * Kept across loader callbacks because each sum arrives in a separate call; a total not yet
     * loaded keeps its previous value, starting at 0.0.
     */
    Double balance = 0.0,
            totalCredits = 0.0,
            totalDebits = 0.0;
    String currency;

    @Override
    public void onResume() {
        super.onResume();

        // Reruns every query on each resume so the totals reflect customers changed on other
        // screens; these ids must match the cases in onCreateLoader and onLoadFinished.
        getActivity().getLoaderManager().restartLoader(816, null, this);
        getActivity().getLoaderManager().restartLoader(814, null, this);
        getActivity().getLoaderManager().restartLoader(650, null, this);
        getActivity().getLoaderManager().restartLoader(670, null, this);
        getActivity().getLoaderManager().restartLoader(675, null, this);
        getActivity().getLoaderManager().restartLoader(671, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_summary, container, false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty result, for example no customers at all, shows a count of zero.
        if (cursor == null) {
            return;
        }

        // Aggregate queries return their sum in the first row, so the cursor is positioned there
        // before column 0 is read; the count cases only use getCount.
        cursor.moveToFirst();

        TextView viewToDisplay;
        String valueToDisplay;

        switch (loader.getId()) {
            case 670:
                viewToDisplay = creditCustomersView;
                valueToDisplay = String.valueOf(cursor.getCount());
                break;
            case 671:
                viewToDisplay = nilCustomersView;
                valueToDisplay = String.valueOf(cursor.getCount());
                break;
            case 675:
                viewToDisplay = debitCustomersView;
                valueToDisplay = String.valueOf(cursor.getCount());
                break;
            case 650:
                viewToDisplay = customersCountView;
                valueToDisplay = String.valueOf(cursor.getCount());
                break;

            case 814:
                // The debit sum is negated, so if debit balances sum to -250, totalDebits becomes
                // 250 and can be compared directly with credits.
                totalDebits = -(cursor.getDouble(0));
                viewToDisplay = debitsView;
                valueToDisplay = NumberFormat.getCurrencyInstance().format(totalDebits);
                break;

            case 816:
                totalCredits = cursor.getDouble(0);
                viewToDisplay = creditsView;
                valueToDisplay = NumberFormat.getCurrencyInstance().format(totalCredits);
                break;

            default:
                // An id without a case here throws, so a new query needs a case both in
                // onCreateLoader and here.
                throw new IllegalArgumentException();
        }

        viewToDisplay.setText(valueToDisplay);
        // The number pattern and currency symbol are read from settings on every load, so a
        // changed setting shows after the next finished query.
        DecimalFormat decimalFormat = new DecimalFormat(SettingsUtils.getNumberPattern(getActivity()));
        currency = SettingsUtils.getCurrencySymbol(getActivity());

        //Display Balance
        if (totalCredits >= totalDebits) {
            balance = totalCredits - totalDebits;
            balanceView.setText("+ " + currency + decimalFormat.format(balance));
            balanceView.setTextColor(Color.GRAY);
        } else {
            balance = totalDebits - totalCredits;
            balanceView.setText("- " + currency + decimalFormat.format(Math.abs(balance)));
            balanceView.setTextColor(Color.RED);
        }

        // These lines replace the text set in the switch. A zero total skips the decimal pattern
        // and prints the double directly, as the symbol followed by 0.0.
        if (totalDebits == 0.0) {
            debitsView.setText(currency + Math.abs(totalDebits));
        } else {
            debitsView.setText("- " + currency + decimalFormat.format(totalDebits));
        }

        if (totalCredits == 0.0) {
            creditsView.setText(currency + Math.abs(totalCredits));
        } else {
            creditsView.setText("+ " + currency + decimalFormat.format(totalCredits));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        debitsView = view.findViewById(R.id.total_debits);
        creditsView = view.findViewById(R.id.total_credits);
        balanceView = view.findViewById(R.id.total_balance);

        customersCountView = view.findViewById(R.id.noOfCustomers);
        creditCustomersView = view.findViewById(R.id.noOfCustomersInCredit);
        debitCustomersView = view.findViewById(R.id.noOfCustomersInDebit);
        nilCustomersView = view.findViewById(R.id.noOfCustomersInNIL);

        // initLoader reuses a loader the activity already holds under the same id; otherwise it
        // creates one through onCreateLoader.
        getActivity().getLoaderManager().initLoader(816, null, this);
        getActivity().getLoaderManager().initLoader(814, null, this);
        getActivity().getLoaderManager().initLoader(650, null, this);
        getActivity().getLoaderManager().initLoader(670, null, this);
        getActivity().getLoaderManager().initLoader(675, null, this);
        getActivity().getLoaderManager().initLoader(671, null, this);

        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        // Hides the search action from the options menu while this fragment's menu is prepared.
        searchMenuItem.setVisible(false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        switch (id) {
            case 816://Cursor For total credits
                // Sums the balance of every account in state 1 into a single row and column.
                projection = new String[]{" sum(balance) "};
                selection = "account_state=?";
                selectionArgs = new String[]{Integer.toString(1)};
                break;
            case 814://Cursor for total debits
                projection = new String[]{" sum(balance) "};
                selection = "account_state=?";
                selectionArgs = new String[]{Integer.toString(-1)};
                break;
            case 650://Cursor for no. of customers(all)
                // Only the id is fetched because the count comes from the number of rows, not
                // their content.
                projection = new String[]{"_id"};
                break;
            case 670://Cursor for no. of customers(in credit)
                projection = new String[]{"_id"};
                selection = "account_state=?";
                selectionArgs = new String[]{Integer.toString(1)};
                break;
            case 675://Cursor for no. of customers(in debit)
                projection = new String[]{"_id"};
                selection = "account_state=?";
                selectionArgs = new String[]{Integer.toString(-1)};
                break;
            case 671://Cursor  for no. of customers(in NIL)
                projection = new String[]{"_id"};
                selection = "account_state=?";
                selectionArgs = new String[]{Integer.toString(0)};
                //Select where zero balance
                break;
            default:
                projection = new String[]{" sum(balance) "};
                selection = "account_state=?";
                break;
        }
        return new CursorLoader(getActivity(),
                CustomerContract.CustomerTable.contentUri,
                projection,
                selection,
                selectionArgs,
                null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Every case is empty, so a reset leaves the displayed values as they were.
        switch (loader.getId()) {
            case 650:
                break;
            case 670:
                break;
            case 675:
                break;
            case 671:
                break;
            case 816:
                break;
            case 814:
                break;
        }
    }
}
