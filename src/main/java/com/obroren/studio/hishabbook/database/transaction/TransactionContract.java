package com.obroren.studio.hishabbook.database.transaction;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * TransactionContract defines the content URIs used to access the transactions of
 * every customer.
 */
public class TransactionContract {

    /**
     * Same authority as CustomerContract and KhataProvider. TransactionTable.contentUri is
     * .../transactions, and appending a numeric id gives the TRANSACTIONS_WITH_ID form.
     */
    public static final Uri contentUri =
            Uri.parse("content://com.obroren.studio.hishabbook");

    public static final class TransactionTable implements BaseColumns {

        public static final Uri contentUri=
                Uri.withAppendedPath(TransactionContract.contentUri,"transactions");
    }
}
