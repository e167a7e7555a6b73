/*
 * Creates and opens the SQLite database behind CountDataProvider. It holds one table keyed by an
 * autoincrementing _id, where saved_date_time holds the formatted timestamp text and current_count
 * holds the encrypted Base64 delta produced by Encryptor.
 */
package com.elnelio.androidstep;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ProviderDBHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;

    private static final String DB_NAME = "step_count_db";

    public static final String TABLE_NAME = "step_count_table";

    public static final String UNIQUE_ID = "_id";

    public static final String SAVED_DATE_TIME = "saved_date_time";

    public static final String CURRENT_COUNT = "current_count";

    public static final String PREVIOUS_COUNT = "previous_count";

    public ProviderDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS leaves an existing table untouched.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                        + "    " + UNIQUE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "    " + SAVED_DATE_TIME + " DATETIME, "
                        + "    " + CURRENT_COUNT + " TEXT, "
                        + "    " + PREVIOUS_COUNT + " TEXT);"
        );
    }

    /**
     * Nothing is migrated here, so a higher DB_VERSION opens the existing table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // バージョンが変更された時に呼び出される
    }
}
