/*
 * Stand-in for the device's SMS store (content://sms), which Robolectric has none of. A test
 * registers it as the store with Robolectric.setupContentProvider(SmsStoreStub.class, "sms").
 * Rows live in memory with the columns the app reads: _id, thread_id, address, person, date, body.
 * It answers a query of every row, an insert, and a delete of content://sms/<id>.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmsStoreStub extends ContentProvider {

    private static final List<String> COLUMNS = Arrays.asList("_id", "thread_id", "address", "person", "date", "body");
    private final List<Object[]> rows = new ArrayList<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS.toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row[COLUMNS.indexOf(columns[i])];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Object[] row = new Object[COLUMNS.size()];
        row[0] = ++lastId;
        for (int i = 1; i < row.length; i++) {
            row[i] = values.get(COLUMNS.get(i));
        }
        rows.add(row);
        return ContentUris.withAppendedId(Uri.parse("content://sms"), lastId);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        int before = rows.size();
        rows.removeIf(row -> (Long) row[0] == id);
        return before - rows.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
