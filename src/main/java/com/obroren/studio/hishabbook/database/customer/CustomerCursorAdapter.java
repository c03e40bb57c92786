/*
 * Turns rows of a customers cursor into list items, inflating the customer layout in newView and
 * filling name, city and balance in bindView. The balance is shown as its absolute value with a
 * sign prefix chosen by account_state. It is formatted with the number pattern and currency symbol
 * from SettingsUtils. Because the adapter is Filterable, any FilterQueryProvider set on it
 * supplies the requery when it is filtered.
 */
package com.obroren.studio.hishabbook.database.customer;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.TextView;

import com.obroren.studio.hishabbook.R;
import com.obroren.studio.hishabbook.fragments.SettingsUtils;

import java.text.DecimalFormat;

public class CustomerCursorAdapter extends CursorAdapter implements Filterable {

    public CustomerCursorAdapter(Context context,Cursor cursor)
    {
        // Flags 0 turn off auto-requery and the adapter's own content observer, so a new cursor
        // must be supplied through swapCursor or changeCursor.
        super(context,cursor,0);
    }

    @Override
    public void setFilterQueryProvider(FilterQueryProvider provider) {
        super.setFilterQueryProvider(provider);
    }

    /**
     * Binds the values of a customer read from the provided cursor to the views of its
     * list item.
     *
     * @param view represents the list item view
     * @param context represents context of the caller
     * @param cursor represents the cursor containing data of a customer
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TextView name=view.findViewById(R.id.name);
        TextView city=view.findViewById(R.id.city);
        TextView balance=view.findViewById(R.id.balance);

        String customerName=cursor.getString(cursor.getColumnIndex("name"));
        String customerCity=cursor.getString(cursor.getColumnIndexOrThrow("city"));

        int state= cursor.getInt(cursor.getColumnIndexOrThrow("account_state"));

        Double mBalance=cursor.getDouble(cursor.getColumnIndexOrThrow("balance"));
        // The sign is dropped here and restored as a prefix below, so -250 and 250 both format as
        // 250.
        Double balanceAbs=mBalance<0?-mBalance:mBalance;

        DecimalFormat df=new DecimalFormat(SettingsUtils.getNumberPattern(context));
        String amtStr=df.format(balanceAbs);
        name.setText(customerName);
        city.setText(customerCity);
        String currencySymbol= SettingsUtils.getCurrencySymbol(context);
        // State -1 gives "- ", state 1 gives "+ " and any other value gives no prefix. With
        // balance -250 and state -1, the text is "- " plus the symbol plus 250 in the number
        // pattern.
        if(state==-1)
            balance.setText("- "+currencySymbol+amtStr);
        else if(state==1)
            balance.setText("+ "+currencySymbol+amtStr);
        else
            balance.setText(currencySymbol+amtStr);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

        return LayoutInflater.from(context).inflate(R.layout.customer,viewGroup,false);
    }

}
