/*
 * Creates and upgrades the SQLite file behind the customer and transaction records.
 * SQLiteOpenHelper calls onConfigure on every open, then onCreate for a new file or onUpgrade when
 * the stored version is below DATABASE_VERSION. Each transactions row points at a customers row
 * through customer_id.
 */
package com.obroren.studio.hishabbook.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME="hishabbook.db";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing files, and each new
     * step needs its own oldVersion check there.
     */
    private static final int DATABASE_VERSION=2;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Lets the transactions' ON DELETE CASCADE remove a deleted customer's rows.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

       // Columns left out of an insert get these defaults, so a customer saved with only a name
       // reads back with balance 0 and account_state 0.
       final String CREATE_CUSTOMER_TABLE_QUERY="CREATE TABLE customers( "
               +"_id INTEGER PRIMARY KEY AUTOINCREMENT  , "
               +"name TEXT NOT NULL , "
               +"city TEXT DEFAULT 'CITY_NOT_ENTERED' "+" , "
               +"mobile_no TEXT "
               + " DEFAULT 'MOBILE_NOT_ENTERED' "
               +" , "
               +"balance REAL DEFAULT 0 , "
               +"account_state INTEGER DEFAULT 0 "+" "
               +" ); ";

        final String CREATE_TRANSACTION_TABLE_QUERY="CREATE TABLE transactions( "
        +"_id INTEGER PRIMARY KEY AUTOINCREMENT , "
                +"customer_id INTEGER  , "
                +"transaction_date TEXT NOT NULL  , "
                +"transaction_desc TEXT  , "
                +"transaction_amount REAL DEFAULT 0  , "
                +"transaction_type INTEGER DEFAULT 0  , "
                +" FOREIGN KEY ( customer_id)"
                +" REFERENCES customers"
                +"(_id)"
                +" ON UPDATE CASCADE ON DELETE CASCADE "
                +" ); ";

        sqLiteDatabase.execSQL(CREATE_CUSTOMER_TABLE_QUERY);
        sqLiteDatabase.execSQL(CREATE_TRANSACTION_TABLE_QUERY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Files created at version 1 lack transaction_desc. New files already get it from
        // onCreate, so this step runs only for old files.
        if(oldVersion < 2)
        {
            db.execSQL("ALTER TABLE transactions"+
                    " ADD COLUMN transaction_desc"+
                    " TEXT;");
        }
    }
}
