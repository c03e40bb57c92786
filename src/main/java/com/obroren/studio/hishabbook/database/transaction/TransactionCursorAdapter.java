/*
 * Renders transaction rows in list items, placing each amount in either the debit or the credit
 * column according to transaction_type and showing its date in the user's chosen pattern. Patterns
 * and the currency symbol are read from SettingsUtils on every bind, so a settings change appears
 * once rows are bound again.
 */
package com.obroren.studio.hishabbook.database.transaction;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.obroren.studio.hishabbook.R;
import com.obroren.studio.hishabbook.fragments.SettingsUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TransactionCursorAdapter extends CursorAdapter {

    public TransactionCursorAdapter(Context context,Cursor cursor)
    {
        super(context,cursor,0);
    }

    /**
     * Reparses sourceDate with sourceFormat and prints it with targetFormat. On a ParseException
     * it logs the trace and returns null, which leaves the date view empty.
     */
    String formatDate(String sourceDate,String sourceFormat, String targetFormat)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(sourceFormat);
        String targetFormattedDate = null;
        try {

            // parse reads from the start of the string and ignores text after the match, so a
            // stored value with extra text after the date still parses.
            Date date = sdf.parse(sourceDate);
            SimpleDateFormat targetSdf = new SimpleDateFormat(targetFormat);
            targetFormattedDate = targetSdf.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return targetFormattedDate;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TextView date=view.findViewById(R.id.transaction_date_view);
        TextView debitAmount=view.findViewById(R.id.transaction_debit_amount_view);
        TextView creditAmount=view.findViewById(R.id.transaction_credit_amount_view);
        TextView comment=view.findViewById(R.id.transaction_comment_view);

        Double amt=cursor.getDouble(cursor.getColumnIndexOrThrow("transaction_amount"));
        String dateVal=cursor.getString(cursor.getColumnIndexOrThrow("transaction_date"));
        String commentVal=cursor.getString(cursor.getColumnIndexOrThrow("transaction_desc"));
        int transType=cursor.getInt(cursor.getColumnIndexOrThrow("transaction_type"));

        // Rows of type -1 have their stored sign flipped before formatting; rows of other types
        // keep the sign they were stored with.
        if(transType==-1)
            amt=-amt;

        DecimalFormat df=new DecimalFormat(SettingsUtils.getNumberPattern(context));
        String amountFormat=df.format(amt);
        String currencySymbol=SettingsUtils.getCurrencySymbol(context);
        // Type -1 fills the debit column and puts "-" in the credit column; every other type does
        // the reverse.
        if(transType==-1)
        {
            creditAmount.setText("-");
            debitAmount.setText(currencySymbol+amountFormat);
        }
        else
        {
            creditAmount.setText(currencySymbol+amountFormat);
            debitAmount.setText("-");
        }
        date.setText(formatDate(dateVal,"yyyy-MM-dd",
                SettingsUtils.getDatePattern(context)));
        comment.setText(commentVal);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

        return LayoutInflater.from(context).inflate(R.layout.transaction,viewGroup,false);
    }
}
