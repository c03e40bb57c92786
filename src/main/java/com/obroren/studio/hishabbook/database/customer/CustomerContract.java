/*
 * Holds the provider's base content URI and the customers table URI built from it; callers append
 * a row id to the table URI.
 */
package com.obroren.studio.hishabbook.database.customer;

import android.net.Uri;
import android.provider.BaseColumns;

public final class
CustomerContract {

    public static final Uri contentUri = Uri.parse("content://com.obroren.studio.hishabbook");

    public static final class CustomerTable implements BaseColumns {

        public static final Uri contentUri =
                Uri.withAppendedPath(CustomerContract.contentUri, "customers");

    }

}
