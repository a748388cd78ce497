/*
 * Stand-in for the device's contacts (the ContactsContract provider under the authority
 * com.android.contacts), which Robolectric does not have. It keeps the contacts that insert() puts
 * in and answers the queries that the app makes: Phone.CONTENT_URI (every number, or one
 * contact's numbers with the CONTACT_ID selection), PhoneLookup.CONTENT_FILTER_URI plus a number
 * (numbers match when their digits match), and a contact's photo (none). Register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {

    /** One phone number of one contact. */
    private static class Row {
        long id;
        long contactId;
        String name;
        String number;
        int type;
    }

    private final List<Row> rows = new ArrayList<Row>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Puts in one number (Phone.NUMBER, Phone.DISPLAY_NAME, Phone.TYPE); with Phone.CONTACT_ID it
     * is another number of that contact, else a new contact. Returns the contact's Uri.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Row row = new Row();
        row.id = rows.size() + 1;
        Long contactId = values.getAsLong(Phone.CONTACT_ID);
        row.contactId = contactId != null ? contactId : row.id;
        row.name = values.getAsString(Phone.DISPLAY_NAME);
        row.number = values.getAsString(Phone.NUMBER);
        Integer type = values.getAsInteger(Phone.TYPE);
        row.type = type != null ? type : Phone.TYPE_MOBILE;
        rows.add(row);
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, row.contactId);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (uri.toString().startsWith(PhoneLookup.CONTENT_FILTER_URI.toString())) {
            String[] columns = projection != null ? projection : new String[] {PhoneLookup._ID,
                    PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER, PhoneLookup.HAS_PHONE_NUMBER};
            MatrixCursor cursor = new MatrixCursor(columns);
            String digits = digits(uri.getLastPathSegment());
            for (Row row : rows) {
                if (!digits.equals("") && digits(row.number).equals(digits)) {
                    cursor.addRow(values(columns, row, true));
                }
            }
            return cursor;
        }
        if (uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
            String[] columns = projection != null ? projection : new String[] {Phone._ID,
                    Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE};
            MatrixCursor cursor = new MatrixCursor(columns);
            String onlyContact = selection != null && selection.startsWith(Phone.CONTACT_ID)
                    ? selectionArgs[0] : null;
            for (Row row : rows) {
                if (onlyContact == null || onlyContact.equals(String.valueOf(row.contactId))) {
                    cursor.addRow(values(columns, row, false));
                }
            }
            return cursor;
        }
        if (segments.size() == 3 && segments.get(0).equals("contacts")
                && segments.get(2).equals(Contacts.Photo.CONTENT_DIRECTORY)) {
            return new MatrixCursor(projection != null ? projection
                    : new String[] {Contacts.Photo.PHOTO});
        }
        throw new IllegalArgumentException("The contacts stand-in does not answer " + uri);
    }

    /** A row's values for the columns asked for; in a lookup, _ID is the contact's id. */
    private static Object[] values(String[] columns, Row row, boolean lookup) {
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            String column = columns[i];
            if (column.equals(Phone.CONTACT_ID)) {
                values[i] = row.contactId;
            } else if (column.equals(Phone._ID)) {
                values[i] = lookup ? row.contactId : row.id;
            } else if (column.equals(Phone.DISPLAY_NAME)) {
                values[i] = row.name;
            } else if (column.equals(Phone.NUMBER) || column.equals(PhoneLookup.NUMBER)) {
                values[i] = row.number;
            } else if (column.equals(Phone.TYPE)) {
                values[i] = row.type;
            } else if (column.equals(PhoneLookup.HAS_PHONE_NUMBER)) {
                values[i] = "1";
            }
        }
        return values;
    }

    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every Uri in this stub, whereas the real contacts provider returns the
        // MIME type of the Uris it serves.
        return null;
    }

    /**
     * Removes nothing and returns 0 here, as update does; the real provider changes the matching
     * rows and returns their count.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
