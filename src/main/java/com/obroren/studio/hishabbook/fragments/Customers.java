package com.obroren.studio.hishabbook.fragments;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import androidx.core.view.MenuItemCompat;

import com.obroren.studio.hishabbook.R;
import com.obroren.studio.hishabbook.activities.Transactions;
import com.obroren.studio.hishabbook.activities.dialogs.DeleteCustomerDialog;
import com.obroren.studio.hishabbook.database.customer.CustomerContract;
import com.obroren.studio.hishabbook.database.customer.CustomerCursorAdapter;

/**
 * This {@link Fragment} is reused to display different lists (credits, debits,
 * NIL), so the argument listType is used to differentiate between the various
 * lists.
 * <p>
 * listType=1  lists customers with credit balance
 * listType=0  lists customers with NIL balance
 * listType=-1 customers with debit balance
 * <p>
 * A {@link SearchView} in the options menu aids
 * in searching for a specific customer. <p> {@link ListView} is used to
 * display the results returned by DB.
 */
public class Customers extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    // STATICS
    private static final int NILLoader = 10;
    /**
     * Loader ids are shared through the activity's LoaderManager, so each list type and each list's
     * search need distinct ids; reusing one would hand a loader the wrong query.
     */
    private static final int CreditLoader = 20;
    private static final int DebitLoader = 30;
    private static final int SearchLoader = 40;

    // MEMBERS
    ListView listView;

    String listType;

    /**
     * Kept as a field because inside QueryListener "this" is the listener, not these callbacks.
     */
    LoaderManager.LoaderCallbacks loaderCallbacks = this;

    CustomerCursorAdapter adapter;

    /**
     * The list type travels as a string argument ("1", "0" or "-1") because it is bound directly
     * as the account_state selection argument.
     */
    public static Customers newInstance(String listType) {
        Bundle listTypeBundle = new Bundle();
        listTypeBundle.putString("listType", listType);
        Customers customers = new Customers();
        customers.setArguments(listTypeBundle);
        return customers;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A listType outside "1", "0" and "-1" restarts nothing here, while the setup below falls
        // back to the NIL loader for it.
        switch (listType) {

            // restartLoader rather than initLoader so that returning to the screen re-runs the
            // query and also drops any search filter left from before.
            case "-1":
                getActivity().getLoaderManager().restartLoader(DebitLoader, null, this);
                break;
            case "1":
                getActivity().getLoaderManager().restartLoader(CreditLoader, null, this);
                break;
            case "0":
                getActivity().getLoaderManager().restartLoader(NILLoader, null, this);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate
                (R.layout.fragment_customers_list, container, false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter is set again after the swap so the list refreshes even if a search replaced
        // its contents.
        adapter.swapCursor(data);
        listView.setAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without this the options menu, and with it the search box, would not be built for this
        // fragment.
        setHasOptionsMenu(true);

        // listType must be read before any loader starts, because onCreateLoader binds it into the
        // query.
        listType = getArguments().getString("listType");

        listView = view.findViewById(R.id.customer_list_view);
        listView.setOnItemClickListener(new ItemClickListener());
        listView.setOnItemLongClickListener(new ItemLongClickListener());
        listView.setEmptyView(view.findViewById(R.id.empty_customers_view));

        // Starts with no cursor; rows arrive in onLoadFinished.
        adapter = new CustomerCursorAdapter(getActivity(), null);
        listView.setAdapter(adapter);

        switch (listType) {
            case "1":
                getActivity().getLoaderManager().initLoader(CreditLoader, null, this);
                break;
            case "0":
            // An unknown or missing list type shows the NIL list.
            default:
                getActivity().getLoaderManager().initLoader(NILLoader, null, this);
                break;
            case "-1":
                getActivity().getLoaderManager().initLoader(DebitLoader, null, this);
                break;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        // Lets the expanded search box take the full toolbar width instead of its default cap.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new QueryListener());
        searchView.clearFocus();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String[] projection = new String[]{
                "_id",
                "name",
                "city",
                "mobile_no",
                "balance",
                "account_state"
        };

        String selection = "account_state=?";
        String selectionArgs[] = new String[]{listType};

        // Search keeps the list type filter, so results only come from the current list. For query
        // "ra" the arguments are {listType, "%ra%"}.
        if (id == SearchLoader + Integer.parseInt(listType)) {
            // The filter text is passed as an argument rather than spliced into the SQL
            selection += " AND name LIKE ?";
            // Only the search loader is started with arguments; the other ids pass null and must
            // not reach this line.
            selectionArgs = new String[]{listType, "%" + args.getString("filterText") + "%"};
        }

        String sortOrder = "name ASC";

        return new CursorLoader(getActivity(),
                CustomerContract.CustomerTable.contentUri,
                projection,
                selection,
                selectionArgs,
                sortOrder);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    // CLASSES
    class ItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
            Intent transactionsIntent = new Intent(getActivity(), Transactions.class);
            transactionsIntent.putExtra("customer_id", id);
            startActivity(transactionsIntent);
        }
    }

    class ItemLongClickListener implements ListView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
            DeleteCustomerDialog deleteCustomerDialog = new DeleteCustomerDialog();
            Bundle bundle = new Bundle();
            bundle.putLong("id", id);
            deleteCustomerDialog.setArguments(bundle);
            deleteCustomerDialog.show(getActivity().getSupportFragmentManager(), null);
            // Consumed, so the release does not also fire a normal click over the dialog.
            return true;
        }
    }

    class QueryListener implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextSubmit(String query) {
            Bundle suppliedArgs = new Bundle();
            suppliedArgs.putString("filterText", query);
            // Each submit restarts this list's own search id (39, 40 or 41), replacing its previous
            // search instead of stacking loaders or taking over another list's search.
            getActivity().getLoaderManager().restartLoader(SearchLoader + Integer.parseInt(listType), suppliedArgs, loaderCallbacks);
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Filtering happens only on submit, not while typing.
            return false;
        }
    }
}
