/*
 * Exposes the single step-count SQLite table through a ContentProvider, so the service and the
 * Unity-facing code read and write it by URI. query, update and delete treat the table URI as a
 * whole-table request filtered by the caller's selection, and any other last path segment as a row
 * id. insert returns the table URI with the new row id appended. CountService.saveCountData writes
 * the rows, and CountManager reads and purges them.
 */
package com.elnelio.androidstep;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CountDataProvider extends ContentProvider {

    private static final String AUTHORITY = "jp.valredex.chocottolife";

    private ProviderDBHelper dbHelper;

    public static class Table {
        public static class Columns {
            public static final String SAVED_DATE_TIME = "saved_date_time";
            public static final String CURRENT_COUNT = "current_count";
        }
        /**
         * The path segment equals TABLE_NAME, which is what query, update and delete test to
         * choose whole-table handling.
         */
        public static final Uri contentUri = Uri.parse("content://" + AUTHORITY + "/" + ProviderDBHelper.TABLE_NAME);
    }

    @Override
    public boolean onCreate() {
        // The helper opens the database lazily, on the first getReadableDatabase or
        // getWritableDatabase call.
        dbHelper = new ProviderDBHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The table URI applies the caller's selection; an item URI (the table URI plus a row id, as
        // insert returns) selects that row by _id.
        return ProviderDBHelper.TABLE_NAME.equals(uri.getLastPathSegment())
                ? db.query(ProviderDBHelper.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder)
                : db.query(ProviderDBHelper.TABLE_NAME, projection, ProviderDBHelper.UNIQUE_ID + " = ?",
                new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertedUri = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.insert(ProviderDBHelper.TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure, so a failed insert yields a null URI; id 42
        // gives the table URI followed by /42.
        if (id >= 0) {
            insertedUri = Uri.withAppendedPath(uri, String.valueOf(id));
        }
        return insertedUri;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updateRowCount;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Same routing as query: a row URI ignores selection and selectionArgs.
        if (ProviderDBHelper.TABLE_NAME.equals(uri.getLastPathSegment())) {
            updateRowCount = db.update(ProviderDBHelper.TABLE_NAME, values, selection, selectionArgs);
        } else {
            updateRowCount = db.update(ProviderDBHelper.TABLE_NAME, values, ProviderDBHelper.UNIQUE_ID
                    + " = ?", new String[] { uri.getLastPathSegment() });
        }
        return updateRowCount;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deletedRowCount;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // On the table URI, a null selection deletes every row, which
        // CountManager.clearAllLocalData relies on.
        if (ProviderDBHelper.TABLE_NAME.equals(uri.getLastPathSegment())) {
            deletedRowCount = db.delete(ProviderDBHelper.TABLE_NAME, selection, selectionArgs);
        } else {
            deletedRowCount = db.delete(ProviderDBHelper.TABLE_NAME, ProviderDBHelper.UNIQUE_ID
                    + " = ?", new String[] { uri.getLastPathSegment() });
        }
        return deletedRowCount;
    }

}
