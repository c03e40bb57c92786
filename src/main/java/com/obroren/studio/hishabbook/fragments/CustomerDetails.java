/*
 * Shows one customer's details and transactions and lets the user call or message the customer,
 * manage transactions and open the customer editor. The customer id comes from the host activity's
 * intent. Loader 25 reads the customer row into the header views and into the mobileNo, balance,
 * accountState and currencySymbol fields that the call, SMS and copy listeners use, while loader
 * 15 feeds transactions to TransactionCursorAdapter. Deleting a transaction goes through the
 * provider, then recalculateBalance rewrites the customer's balance, and that update's
 * notification reloads loader 25. Calling requests CALL_PHONE with code 320, and
 * onRequestPermissionsResult completes the call.
 */
package com.obroren.studio.hishabbook.fragments;

import android.Manifest;
import android.app.LoaderManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obroren.studio.hishabbook.R;
import com.obroren.studio.hishabbook.activities.EditCustomer;
import com.obroren.studio.hishabbook.activities.dialogs.AddTransactionDialog;
import com.obroren.studio.hishabbook.activities.dialogs.EditTransactionDialog;
import com.obroren.studio.hishabbook.database.customer.CustomerContract;
import com.obroren.studio.hishabbook.database.customer.CustomerContract.CustomerTable;
import com.obroren.studio.hishabbook.database.transaction.TransactionContract.TransactionTable;
import com.obroren.studio.hishabbook.database.transaction.TransactionCursorAdapter;

import java.text.DecimalFormat;

public class CustomerDetails extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Read from the "customer_id" intent extra in onViewCreated. Every query and update here uses
     * it, and it is also passed on as the edit-customer extra.
     */
    public long customerId;
    TextView nameView,cityView,mobileView,balanceView;
    /**
     * Holds the absolute balance copied by loader 25. It is null until that load finishes, and it
     * is used in the reminder text.
     */
    Double balance;
    /**
     * Holds -1, 0 or 1 from the customer row; only -1 makes the listeners add the payment
     * reminder.
     */
    int accountState;
    /**
     * Set by loader 25 and read by the call and SMS listeners when clicked, so those listeners
     * depend on that load having finished.
     */
    String mobileNo;
    String currencySymbol;
    TransactionCursorAdapter transactionAdapter;

    public CustomerDetails() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_customer_details,container,false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 320 matches the request code used by CallClickListener; results with other codes are
        // ignored.
        if (requestCode == 320) {
            // Before Android M the check is skipped and the call goes ahead, because permissions
            // were granted at install.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CALL_PHONE)!=PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(getActivity(),
                        getString(R.string.call_permission_denied_message),Toast.LENGTH_LONG).show();
            }else
            {
                Intent callIntent=new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:"+mobileNo));
                startActivity(callIntent);
            }
        }
    }
    /**
     * Id 15 builds the transaction list loader and id 25 the single-customer loader; any other id
     * gets null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

        String[] projection;
        String selectionClause;
        String[] selectionArgs;
        String sortOrder;

        switch (i)
        {
            // The _id column is needed by CursorAdapter, and it is the value the context menu
            // later receives as the row id.
            case 15:
                projection=new String[]{
                    CustomerTable._ID,
                    "customer_id",
                    "transaction_date",
                    "transaction_amount",
                    "transaction_type",
                    "transaction_desc"
                };

                selectionClause="customer_id=?";
                selectionArgs=new String[]{
                        String.valueOf(customerId)
                };

                // Sorts newest first. A date text that datetime() cannot read yields NULL, which
                // SQLite places last in descending order.
                sortOrder="datetime(transaction_date) desc";
                return new CursorLoader(getActivity(),
                        TransactionTable.contentUri,
                        projection,
                        selectionClause,
                        selectionArgs,
                        sortOrder);
            case 25:
                projection=new String[]{
                        CustomerTable._ID,
                        "name",
                        "city",
                        "mobile_no",
                        "balance",
                        "account_state"
                };

                Uri contentUri;

                // customers/{id} makes the provider use the id as the selection, so no selection
                // is passed.
                contentUri=Uri.withAppendedPath(CustomerContract.CustomerTable.contentUri
                        ,String.valueOf(customerId));

                return new CursorLoader(getActivity(),
                        contentUri,
                        projection,
                        null,
                        null,
                        null);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        switch (loader.getId())
        {
            case 15:
                // swapCursor leaves the old cursor open because the loader owns it and closes it.
                transactionAdapter.swapCursor(cursor);
                break;
            case 25:
                // A missing customer, such as one deleted elsewhere, leaves the views and fields
                // unchanged.
                if(cursor!=null && cursor.getCount()>0)
                {
                    cursor.moveToFirst();

                    String name=cursor.getString(cursor.getColumnIndex("name")),
                        city=cursor.getString(cursor.getColumnIndexOrThrow("city")),
                        mobileNo=cursor.getString(cursor.getColumnIndexOrThrow("mobile_no"));

                    Double balance=cursor.
                            getDouble(cursor.getColumnIndexOrThrow("balance"));

                    int accountState=cursor.
                            getInt(cursor.getColumnIndexOrThrow("account_state"));

                    // The header shows the magnitude and takes the sign from the state prefix
                    // below. A balance of -250 with state -1 reads "- " plus the symbol plus 250
                    // in the number pattern.
                    balance=balance<0?-balance:balance;

                    // The locals shadow the fields of the same names, so the values are copied
                    // over explicitly for the listeners.
                    this.mobileNo=mobileNo;
                    this.balance=balance;
                    this.accountState=accountState;

                    DecimalFormat df = new DecimalFormat(SettingsUtils.getNumberPattern(getContext()));
                    String amtStr=df.format(balance);
                    nameView.setText(name);

                    cityView.setText(city);
                    mobileView.setText(mobileNo);

                    currencySymbol=SettingsUtils.getCurrencySymbol(getContext());

                    if(accountState==1)
                        balanceView.setText("+ "+currencySymbol+amtStr);
                    else if(accountState==-1)
                        balanceView.setText("- "+currencySymbol+amtStr);
                    else
                        balanceView.setText(currencySymbol+amtStr);
                }
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the transaction loader is released here; the customer loader's cursor is not kept
        // beyond onLoadFinished.
        int id=loader.getId();
        switch (id)
        {
            case 15:
                transactionAdapter.swapCursor(null);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
            case R.id.action_edit_customer:

                    Intent intent=new Intent(getActivity(), EditCustomer.class);
                    Bundle bundle=new Bundle();
                    // EditCustomer is started with the same "customer_id" key that this fragment
                    // reads from its own intent.
                    bundle.putLong("customer_id",customerId);
                    intent.putExtras(bundle);
                    startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.transaction_context_menu,menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // CursorAdapter reports the row's _id column as the item id, so this is the transaction's
        // database id.
        long _id=info.id;

            switch (item.getItemId()) {
                case R.id.action_edit_transaction:
                    EditTransactionDialog editTransactionDialog=new EditTransactionDialog();
                    Bundle editBundle=new Bundle();
                    editBundle.putLong("transactionId",_id);
                    editTransactionDialog.setArguments(editBundle);
                    editTransactionDialog.show(getActivity().getSupportFragmentManager(),null);
                    break;
                // The row is removed first and only then are the remaining transactions summed, so
                // the deleted amount is left out of the new balance.
                case R.id.action_delete_transaction:

                    // The provider deletes rows on a transaction-id URI by the caller's selection,
                    // so the id is also passed as "_id=?".
                    String selection ="_id=?";
                    String[] selectionArgs={String.valueOf(_id)};
                    Uri contentUri=
                            Uri.withAppendedPath
                                    (TransactionTable.contentUri,String.valueOf(_id));

                    ContentResolver deleteResolver=getActivity().getContentResolver();
                    deleteResolver.delete(contentUri,selection,selectionArgs);

                    // Passing the transaction URI still sums every transaction of the customer,
                    // because the provider queries that URI with the customer_id selection set in
                    // recalculateBalance.
                    recalculateBalance(Uri.withAppendedPath(TransactionTable.contentUri,
                            String.valueOf(_id)),customerId);
                    break;
            }

            return super.onContextItemSelected(item);

    }

    /**
     * Sums the customer's transactions and stores the result as the customer's balance
     * and account state.
     */
    public void recalculateBalance(Uri contentUri,long customerId)
    {
        // The single column is the SQL sum of the customer's amounts, aliased so the cursor holds
        // one row with one value.
        String[] projections={
            " sum(transaction_amount) as totalBalance "
        };
        String selectionClause="customer_id=?";
        String[] selectionArgs={
            String.valueOf(customerId)
        };

        ContentResolver transactionResolver=getActivity().getContentResolver();
        // Runs on the calling thread, which here is the UI thread that handles the context menu.
        Cursor balanceCursor=transactionResolver.query(contentUri,projections,selectionClause,
                selectionArgs,null);

        balanceCursor.moveToFirst();
        Double balanceToPut=balanceCursor.getDouble(0);
        balanceCursor.close();
        // A negative sum gives state -1, a positive sum 1 and zero 0. For amounts 100 and -250,
        // the sum -150 is stored with state -1.
        int accountStateToPut=balanceToPut<0?-1:balanceToPut>0?1:0;
        ContentValues contentValuesForCustomer=new ContentValues();
        contentValuesForCustomer.put("balance",balanceToPut);
        contentValuesForCustomer.put("account_state",accountStateToPut);

        ContentResolver customerResolver=getActivity().getContentResolver();
        String customerSelection="_id=?";
        String[] customerSelectionArgs={String.valueOf(customerId)};

        Uri customerContentUri=Uri.withAppendedPath(CustomerTable.contentUri,
                String.valueOf(customerId));

        // The provider updates customers/{id} by the URI's id and ignores the selection passed
        // here. Any count other than 1 shows the failure toast.
        int updatedRow=customerResolver.update(customerContentUri,
                contentValuesForCustomer,customerSelection,customerSelectionArgs);

        if(updatedRow!=1)
            Toast.makeText(getActivity(),getString(R.string.unable_to_update),Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(getActivity(),getString(R.string.transaction_deleted),Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host activity's intent must carry extras holding "customer_id"; getLong returns 0 if
        // only that key is missing.
        Intent intent=getActivity().getIntent();
        Bundle bundle=intent.getExtras();

        customerId=bundle.getLong("customer_id");

        nameView=view.findViewById(R.id.detailed_name_view);
        cityView=view.findViewById(R.id.detailed_city_view);
        mobileView=view.findViewById(R.id.detailed_mobile_view);
        balanceView=view.findViewById(R.id.detailed_balance_view);


        ImageView callBtn=view.findViewById(R.id.call);
        ImageView messageBtn=view.findViewById(R.id.message);

        FloatingActionButton transactionAddFloatingActionButton=
                view.findViewById(R.id.fab_add_transaction);

        transactionAddFloatingActionButton.show();
        transactionAddFloatingActionButton.setOnClickListener
                (new CustomerDetails.AddTransactionClickListener());

            String[] projections = {
                    CustomerTable._ID,
                    "name",
                    "city",
                    "mobile_no",
                    "balance",
                    "account_state"
            };

            Uri contentUri;
            contentUri=Uri.withAppendedPath(CustomerContract.CustomerTable.contentUri
                    ,String.valueOf(customerId));

            // This direct query only checks that the customer row exists, which decides whether
            // the call and message buttons get listeners. The header itself is filled by loader
            // 25.
            Cursor cursor=getActivity().getContentResolver().query(contentUri,projections,null,null,null);

            // Uses the activity's framework LoaderManager, so these loader ids are shared at
            // activity level rather than scoped to this fragment.
            getActivity().getLoaderManager().initLoader(25,null,this);


            if(cursor==null || cursor.getCount()<1)
            {
            }else
            {
                cursor.moveToFirst();

                // When the row is missing, the call and message buttons get no listeners and do
                // nothing.
                callBtn.setOnClickListener(new CustomerDetails.CallClickListener());

                messageBtn.setOnClickListener(new CustomerDetails.SendSmsClickListener());

                // A long press copies the reminder text instead of opening the messaging app.
                messageBtn.setOnLongClickListener
                        (new CustomerDetails.CopyMessageLongClickListener());
            }
            if(cursor!=null)
                cursor.close();

        ListView transactionListView=view.findViewById(R.id.transaction_listView);
        View emptyView=view.findViewById(R.id.empty_transactions);
        // The empty view shows while the adapter has no rows, including before loader 15 delivers
        // its first cursor.
        transactionListView.setEmptyView(emptyView);

        // Long-pressing a row opens transaction_context_menu, which is handled in
        // onContextItemSelected.
        registerForContextMenu(transactionListView);
        transactionListView.setOnItemClickListener(new CustomerDetails.TransactionItemClickListener());
        // The adapter starts with no cursor; loader 15 supplies one through onLoadFinished.
        transactionListView.setAdapter(transactionAdapter=new TransactionCursorAdapter(getActivity(),null));
        getActivity().getLoaderManager().initLoader(15,null,this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_customer_action_menu,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    class AddTransactionClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {

            AddTransactionDialog dialog=new AddTransactionDialog();
            dialog.show(getActivity().getSupportFragmentManager(),null);
        }
    }

    class TransactionItemClickListener implements AdapterView.OnItemClickListener
    {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            // Tapping a row toggles its comment between shown and gone without touching the data.
            TextView commentView=view.findViewById(R.id.transaction_comment_view);
            if(commentView.getVisibility()==View.GONE)
                commentView.setVisibility(View.VISIBLE);
            else
                commentView.setVisibility(View.GONE);
        }
    }

    class CallClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            {
                // If the permission is already held, the call starts at once. Otherwise the result
                // of the request arrives in onRequestPermissionsResult under code 320.
                if(getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE)==PackageManager.PERMISSION_GRANTED)
                {
                    Intent callIntent=new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:"+mobileNo));
                    startActivity(callIntent);
                }else
                {
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE},320);
                }
            }else
            {
                Intent callIntent=new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:"+mobileNo));
                startActivity(callIntent);
            }
        }
    }
    class SendSmsClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {

            Intent sendMessageIntent=new Intent(Intent.ACTION_SENDTO);
            sendMessageIntent.setData(Uri.parse("smsto:"+ mobileNo));
            // The balance is printed with Double's toString rather than the number pattern, so
            // 1500 reads "1500.0" after the currency symbol.
            String message="Your payment of "+currencySymbol+balance+" is still pending. Please make payment as soon as possible.";
            // The reminder is attached only when accountState is -1; otherwise the messaging app
            // opens with an empty body.
            if(accountState==-1)
                sendMessageIntent.putExtra("sms_body",message);

            startActivity(sendMessageIntent);
        }
    }

    class CopyMessageLongClickListener implements View.OnLongClickListener
    {

        @Override
        public boolean onLongClick(View view) {

            ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Service.CLIPBOARD_SERVICE);

            String message="Your payment of "+currencySymbol+balance+" is still pending. Please make payment as soon as possible.";

            ClipData clip = ClipData.newPlainText("messageTSend", message);
            // Nothing is copied unless accountState is -1, but the long press is still consumed.
            if(accountState==-1) {
                clipboard.setPrimaryClip(clip);

                Toast t=Toast.makeText(getContext(), getString(R.string.message_to_send_copied_to_clipboard), Toast.LENGTH_SHORT);
                t.show();
            }
            // Returning true stops the click listener from also firing after the long press.
            return true;
        }
    }

}
