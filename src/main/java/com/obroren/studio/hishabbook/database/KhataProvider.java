/*
 * Serves the customers and transactions tables through content URIs under one authority, mapping
 * each URI to a table and, for the "/#" forms, to a row id. Every operation opens the database
 * through the DatabaseHelper built in onCreate, matches the URI with uriMatcher and runs the
 * matching SQLiteDatabase call. Writes call notifyChange on the URI they received, and query
 * registers its cursor for that URI, so loaders watching a table reload after inserts, updates and
 * deletes. URIs that match nothing throw IllegalArgumentException.
 */
package com.obroren.studio.hishabbook.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Content provider that is responsible to manage Customer and Transaction information
 */
public class KhataProvider extends ContentProvider {

    // Create UriMatcher constants
    private static final int CUSTOMERS=100;
    /**
     * The "/#" forms match only a numeric last segment, such as customers/7. A URI like
     * customers/abc matches nothing and throws.
     */
    private static final int CUSTOMERS_WITH_ID=101;

    private static final int TRANSACTIONS=200;
    private static final int TRANSACTIONS_WITH_ID=201;

    //Create Table name constants
    private static final String TABLE_CUSTOMER_NAME="customers";
    private static final String TABLE_TRANSACTION_NAME="transactions";

    //create UriMatcher
    public static final UriMatcher uriMatcher;
    static {
        // Static blocks run in textual order, so the matcher exists before the next block adds
        // URIs. An unknown URI yields NO_MATCH (-1) and reaches each switch's default branch.
        uriMatcher=new UriMatcher(UriMatcher.NO_MATCH);
    }

    static {
        // This authority must equal the one in the contract classes' content URIs, or their URIs
        // fall to the default branches.
        uriMatcher.addURI("com.obroren.studio.hishabbook",TABLE_CUSTOMER_NAME,CUSTOMERS);
        uriMatcher.addURI("com.obroren.studio.hishabbook",TABLE_CUSTOMER_NAME+"/#",CUSTOMERS_WITH_ID);

        uriMatcher.addURI("com.obroren.studio.hishabbook",TABLE_TRANSACTION_NAME,TRANSACTIONS);
        uriMatcher.addURI("com.obroren.studio.hishabbook",TABLE_TRANSACTION_NAME+"/#",TRANSACTIONS_WITH_ID);
    }

    //create DatabaseHelper
    DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper; the file is opened by the first getReadableDatabase or
        // getWritableDatabase call.
        dbHelper=new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;

        SQLiteDatabase db=dbHelper.getReadableDatabase();

        int match=uriMatcher.match(uri);
        switch (match)
        {
            case CUSTOMERS:
                cursor=db.query(TABLE_CUSTOMER_NAME,projection,selection,selectionArgs,null,null,sortOrder);
                break;
            case CUSTOMERS_WITH_ID:
                // The id in the URI replaces any selection the caller passed. The caller's sort
                // order is dropped because at most one row can match.
                selection="_id=?";
                selectionArgs=new String[]{String.valueOf(ContentUris.parseId(uri))};
                cursor=db.query(TABLE_CUSTOMER_NAME,projection,selection,selectionArgs,null,null,null);
                break;
            case TRANSACTIONS:
                cursor=db.query(TABLE_TRANSACTION_NAME,projection,selection,selectionArgs,null,null,sortOrder);
                break;
            // Rows here are picked by the caller's selection, not by the id in the URI. This is
            // what lets recalculateBalance pass a transaction URI with a customer_id selection.
            case TRANSACTIONS_WITH_ID:
                cursor=db.query(TABLE_TRANSACTION_NAME,projection,selection,selectionArgs,null,null,null);
                break;
            default:throw new IllegalArgumentException("Cannot query unknown URI : "+uri);
        }

        // Loaders holding this cursor reload when notifyChange fires for this URI or for one
        // beneath it, such as transactions/5 under transactions.
        cursor.setNotificationUri(getContext().getContentResolver(),uri);
      return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        SQLiteDatabase db=dbHelper.getWritableDatabase();

        int match=uriMatcher.match(uri);
        switch (match)
        {
            case CUSTOMERS:
                return insertCustomer(uri,contentValues);
            // An insert aimed at a single customer's URI leaves the switch and returns null.
            case CUSTOMERS_WITH_ID:
                break;
            case TRANSACTIONS:
                return insertTransaction(uri,contentValues);
            case TRANSACTIONS_WITH_ID:
                return insertTransaction(uri,contentValues);
            default:throw new IllegalArgumentException(String.valueOf(match));
        }

      return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {

        int match =uriMatcher.match(uri);
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        int deleted=0;

        // Only URIs with an id delete rows
        switch (match)
        {
            case CUSTOMERS:
                break;
            case CUSTOMERS_WITH_ID:
                // Rows are chosen by the caller's selection, not by the URI's id. A null selection
                // makes SQLiteDatabase.delete remove every row of the table.
                deleted=db.delete(TABLE_CUSTOMER_NAME,s,strings);
                break;
            case TRANSACTIONS:
                break;
            case TRANSACTIONS_WITH_ID:
                deleted=db.delete(TABLE_TRANSACTION_NAME,s,strings);
                break;
            default:throw new IllegalArgumentException(String.valueOf(match));
        }

        // Observers are notified even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri,null);

        // The number of rows that db.delete removed, 0 for the list URIs.
        return deleted;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        int update=0;

        int match=uriMatcher.match(uri);
        switch (match)
        {
            case CUSTOMERS:
                break;
            case CUSTOMERS_WITH_ID:
                // Here the URI's id picks the row and the caller's selection is ignored, so the
                // result is 0 or 1.
                update=db.update(TABLE_CUSTOMER_NAME,contentValues,"_id=?",
                        new String[]{String.valueOf(ContentUris.parseId(uri))});
                break;
            case TRANSACTIONS:
                break;
            case TRANSACTIONS_WITH_ID:
                update=db.update(TABLE_TRANSACTION_NAME,contentValues,"_id=?",
                        new String[]{String.valueOf(ContentUris.parseId(uri))});
                break;
            default:throw new IllegalArgumentException(String.valueOf(match));
        }
        getContext().getContentResolver().notifyChange(uri,null);
        return update;
    }

    /**
     * Inserts a new Customer data to the Customer table.
     *
     * @param contentValues contains the list of values to be inserted as new customer record
     * @return Returns the uri needed to access the particular customer data.
     */
    private Uri insertCustomer(Uri uri,ContentValues contentValues)
    {
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        long id=db.insert(TABLE_CUSTOMER_NAME,null,contentValues);

        // SQLiteDatabase.insert returns -1 on failure, for example when a missing name breaks its
        // NOT NULL rule. The caller then gets null, and no notification is sent.
        if(id==-1)
            return null;
        getContext().getContentResolver().notifyChange(uri,null);

        // The new id is appended to the request URI, so an insert on customers that gets id 7
        // returns customers/7.
        return ContentUris.withAppendedId(uri,id);
    }

    private Uri insertTransaction(Uri uri,ContentValues contentValues)
    {
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        long id=db.insert(TABLE_TRANSACTION_NAME,null,contentValues);
        if(id==-1)
            return null;
        getContext().getContentResolver().notifyChange(uri,null);
        return ContentUris.withAppendedId(uri,id);
    }
}
