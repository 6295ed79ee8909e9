package com.valterio.pext;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * A device's address book for the tests: phone rows added with addContact.
 */
public class AddressBookProvider extends ContentProvider {
    private static final List<Object[]> rows = new ArrayList<>();
    /** When a test sets it, the next query reads the rows and then waits for it, as a slow scan does. */
    static volatile CountDownLatch slowQuery;
    /** True while that query waits. */
    static volatile boolean waiting;

    /** Adds a mobile number and tells the app's observer, as the contacts app does. */
    public static void addContact(String name, String number) {
        rows.add(new Object[] {rows.size() + 1, "lookup" + rows.size(), name, number, Phone.TYPE_MOBILE});
        ApplicationUtil.getApplicationContext().getContentResolver().notifyChange(Phone.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {Phone._ID, Phone.LOOKUP_KEY, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE});
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        CountDownLatch latch = slowQuery;
        if (latch != null) {
            slowQuery = null;
            waiting = true;
            try {
                latch.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            waiting = false;
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
