/*
 * Calls the content provider straight through the ContentResolver, for both the customers and the
 * transactions tables. For item URIs, the id in the path decides which row is read, updated or
 * deleted, whatever selection the caller passes. Inserts, updates and deletes on the table URIs
 * are refused or affect nothing. Unknown or non-numeric paths throw IllegalArgumentException. A
 * version-1 database file left on disk is opened with its rows kept and gains the transaction_desc
 * column.
 */
package com.obroren.studio.hishabbook;

import static com.obroren.studio.hishabbook.Ledger.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.obroren.studio.hishabbook.database.customer.CustomerContract.CustomerTable;
import com.obroren.studio.hishabbook.database.transaction.TransactionContract.TransactionTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Inserts only a name. The other columns take the provider's defaults, for example city
     * CITY_NOT_ENTERED.
     */
    private Uri customer(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        return resolver.insert(CustomerTable.contentUri, values);
    }

    /**
     * Links the transaction to the customer by the id that ends the customer URI, and uses a fixed
     * date.
     */
    private Uri transaction(Uri customer, double amount) {
        ContentValues values = new ContentValues();
        values.put("customer_id", customer.getLastPathSegment());
        values.put("transaction_date", "2026-01-01");
        values.put("transaction_amount", amount);
        return resolver.insert(TransactionTable.contentUri, values);
    }

    private static Uri id(Uri table, long id) {
        return Uri.withAppendedPath(table, String.valueOf(id));
    }

    @Test
    public void providerAnswersTheCustomerUris() {
        Uri amal = customer("Amal");
        // The cursor is opened before the second insert and must still reach its first row, so an
        // open query survives a later insert.
        Cursor open = resolver.query(CustomerTable.contentUri, null, null, null, null);
        Uri bina = customer("Bina");
        assertTrue(open.moveToFirst());
        open.close();
        // Returned URIs carry the new row id. The second customer is id 2, so ids start at 1 in a
        // fresh database.
        assertEquals("customers/2", bina.getPath().substring(1));
        assertEquals("CITY_NOT_ENTERED;", column(amal, "city", null));
        assertEquals("Amal;Bina;", column(CustomerTable.contentUri, "name", null));
        // Querying Bina's item URI with a selection for Amal still returns Bina, so the id in the
        // path wins over the caller's selection.
        assertEquals("Bina;", column(bina, "name", "name=?", "Amal"));

        ContentValues values = new ContentValues();
        values.put("city", "Sylhet");
        // Update on the table URI changes nothing. On Bina's item URI, the _id=1 selection is
        // overridden and Bina becomes Sylhet, while Amal keeps the default city.
        assertEquals(0, resolver.update(CustomerTable.contentUri, values, null, null));
        assertEquals(1, resolver.update(bina, values, "_id=?", new String[]{"1"}));
        assertEquals("CITY_NOT_ENTERED;Sylhet;", column(CustomerTable.contentUri, "city", null));

        // Insert on an item URI returns null instead of a new row.
        assertNull(resolver.insert(amal, values));
        // Deleting through the table URI removes nothing; deleting through Amal's item URI removes
        // just Amal.
        resolver.delete(CustomerTable.contentUri, null, null);
        assertEquals("Amal;Bina;", column(CustomerTable.contentUri, "name", null));
        resolver.delete(amal, "_id=?", new String[]{"1"});
        assertEquals("Bina;", column(CustomerTable.contentUri, "name", null));
    }

    @Test
    public void providerAnswersTheTransactionUris() {
        Uri amal = customer("Amal");
        Uri first = transaction(amal, 100);
        Uri second = transaction(amal, -40);
        assertEquals("transactions/2", second.getPath().substring(1));

        Uri sum = id(TransactionTable.contentUri, 1);
        // Summed over customer 1, 100 + (-40) gives 60. Both rows are counted, so this query is
        // not narrowed to transaction 1 even though the URI ends in 1.
        Cursor total = resolver.query(sum, new String[]{"sum(transaction_amount)"}, "customer_id=?", new String[]{"1"}, null);
        total.moveToFirst();
        assertEquals(60.0, total.getDouble(0), 0);
        total.close();

        ContentValues values = new ContentValues();
        values.put("transaction_amount", -50);
        // An item-URI update changes -40 to -50, while the table URI updates nothing.
        assertEquals(1, resolver.update(second, values, null, null));
        assertEquals(0, resolver.update(TransactionTable.contentUri, values, null, null));
        assertEquals("100;-50;", column(TransactionTable.contentUri, "transaction_amount", null));

        resolver.delete(TransactionTable.contentUri, null, null);
        resolver.delete(first, "_id=?", new String[]{"1"});
        assertEquals("-50;", column(TransactionTable.contentUri, "transaction_amount", null));
    }

    @Test
    public void providerRefusesUnknownUris() {
        // The authority is valid but the path is unknown. The other URI puts a non-numeric segment
        // where an id belongs.
        Uri unknown = Uri.parse("content://com.obroren.studio.hishabbook/suppliers");
        Uri notNumeric = Uri.withAppendedPath(CustomerTable.contentUri, "abc");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(notNumeric, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, new ContentValues()));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, new ContentValues(), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
    }

    @Test
    public void upgradeFromVersionOneAddsTheDescriptionAndKeepsRows() {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("hishabbook.db");
        // The databases directory may not exist yet in a fresh run, and SQLite cannot create the
        // file without it.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Builds the older schema by hand, without transaction_desc, and stamps it version 1. The
        // provider opens this file afterwards.
        old.execSQL("CREATE TABLE customers(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,"
                + " city TEXT, mobile_no TEXT, balance REAL DEFAULT 0, account_state INTEGER DEFAULT 0)");
        old.execSQL("CREATE TABLE transactions(_id INTEGER PRIMARY KEY AUTOINCREMENT, customer_id INTEGER,"
                + " transaction_date TEXT NOT NULL, transaction_amount REAL, transaction_type INTEGER)");
        old.execSQL("INSERT INTO customers(name) VALUES ('Amal')");
        old.execSQL("INSERT INTO transactions(customer_id, transaction_date, transaction_amount) VALUES (1, '2025-05-05', 7)");
        old.setVersion(1);
        old.close();

        // The rows written under version 1 must survive the provider opening the file.
        assertEquals("Amal;", column(CustomerTable.contentUri, "name", null));
        assertEquals("7;", column(TransactionTable.contentUri, "transaction_amount", null));
        ContentValues values = new ContentValues();
        values.put("transaction_desc", "kept");
        // The update and read of transaction_desc only pass if the column now exists.
        resolver.update(id(TransactionTable.contentUri, 1), values, null, null);
        assertEquals("kept;", column(TransactionTable.contentUri, "transaction_desc", null));
    }
}
