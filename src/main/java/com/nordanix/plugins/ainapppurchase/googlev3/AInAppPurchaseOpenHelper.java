/*
 * Opens ainapppurchase.db at version 1 and, on first use, creates one table of purchase tokens.
 * The tokens must be non-null and unique.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of purchase tokens that are not yet consumed at the store (table "unconsumed").
 */
public class AInAppPurchaseOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "ainapppurchase.db";
    private static final int DATABASE_VERSION = 1;

    public AInAppPurchaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint makes a second insert of the same token a constraint conflict.
        db.execSQL("CREATE TABLE unconsumed (id INTEGER PRIMARY KEY AUTOINCREMENT, token TEXT NOT NULL UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
