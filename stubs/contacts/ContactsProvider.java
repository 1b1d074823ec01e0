/*
 * Stand-in for the device's contacts app, which Robolectric lacks: a ContentProvider for the
 * contacts authority that keeps contacts added by name and number and answers PhoneLookup
 * filter queries from them.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    private final List<String[]> contacts = new ArrayList<>();

    public void add(String name, String number) {
        contacts.add(new String[] { name, number });
    }

    /** The number is the URI's last segment, matched as a phone number; _ID counts from 1. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = 0; i < contacts.size(); i++) {
            String[] contact = contacts.get(i);
            // Every URI is read as a PhoneLookup filter, and selection and sortOrder are ignored,
            // unlike the contacts app.
            if (!PhoneNumberUtils.compare(uri.getLastPathSegment(), contact[1]))
                continue;
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(PhoneLookup._ID, i + 1);
            row.add(PhoneLookup.DISPLAY_NAME, contact[0]);
            row.add(PhoneLookup.NUMBER, contact[1]);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
