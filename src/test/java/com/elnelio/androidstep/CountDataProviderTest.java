/*
 * Runs one round trip through the application's ContentResolver against CountDataProvider's
 * content URI: it inserts two rows, updates one by its saved_date_time, reads it back by its new
 * value, deletes the other and counts what remains. current_count is given plain strings here, and
 * the query matches them exactly, so this layer stores the values as given. Robolectric registers
 * the manifest's provider, so the resolver reaches it without any setup.
 */
package com.elnelio.androidstep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountDataProviderTest {

    @Test
    public void rowsAreInsertedQueriedUpdatedAndDeletedThroughTheAppsResolver() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (String time : new String[] {"2026-01-01 10:00:00", "2026-01-02 10:00:00"}) {
            ContentValues values = new ContentValues();
            values.put(CountDataProvider.Table.Columns.SAVED_DATE_TIME, time);
            values.put(CountDataProvider.Table.Columns.CURRENT_COUNT, "a");
            // A null URI would mean the insert failed, so non-null is the success check.
            assertNotNull(resolver.insert(CountDataProvider.Table.contentUri, values));
        }

        ContentValues changed = new ContentValues();
        changed.put(CountDataProvider.Table.Columns.CURRENT_COUNT, "b");
        // Only the second row's time matches, so exactly 1 row changes from "a" to "b".
        assertEquals(1, resolver.update(CountDataProvider.Table.contentUri, changed,
                "saved_date_time = ?", new String[] {"2026-01-02 10:00:00"}));

        try (Cursor cursor = resolver.query(CountDataProvider.Table.contentUri, null,
                "current_count = ?", new String[] {"b"}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // The row found by its new value is the one the update selected.
            assertEquals("2026-01-02 10:00:00", cursor.getString(cursor.getColumnIndex("saved_date_time")));
        }

        // After the update, only the first row still holds "a", so exactly one row is deleted and
        // one remains.
        assertEquals(1, resolver.delete(CountDataProvider.Table.contentUri, "current_count = ?", new String[] {"a"}));
        try (Cursor cursor = resolver.query(CountDataProvider.Table.contentUri, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
    }
}
