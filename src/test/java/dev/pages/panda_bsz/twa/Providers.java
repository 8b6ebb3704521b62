/*
 * Two in-memory content providers that tests register in place of the system's contacts and media
 * store. Contacts answers queries from a static row list that a test fills. Media keeps inserted
 * rows in an insertion-ordered static map and backs each with a file under the static dir, which
 * must be set before openFile or delete run. Both hold static state that outlives one test, so a
 * test that relies on it clears or sets it first.
 */
package dev.pages.panda_bsz.twa;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The phone's contacts and media store, as the system's providers hold them. */
final class Providers {
    private Providers() {}

    /** Phone rows: contact id, name, number. */
    static final class Contacts extends ContentProvider {
        /**
         * Each row is {contact id, display name, number}; static, so the test that fills it clears
         * it first.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] r : rows) {
                // A URI whose last segment is all digits selects one contact, e.g. .../contacts/9
                // keeps only the row with id 9; any other last segment returns every row.
                if (uri.getLastPathSegment().matches("\\d+") && !uri.getLastPathSegment().equals(String.valueOf(r[0]))) continue;
                Object[] out = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Any requested column other than contact_id and display_name is answered with
                    // the number, so the projection order decides where each value lands.
                    out[i] = projection[i].equals("contact_id") ? r[0] : projection[i].equals("display_name") ? r[1] : r[2];
                }
                c.addRow(out);
            }
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Rows of the media store, each backed by a file. */
    static final class Media extends ContentProvider {
        static final Map<Uri, ContentValues> items = new LinkedHashMap<>();
        static File dir;

        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // The id is the current count plus one, so the first insert into an empty map yields
            // .../1 and the second .../2.
            Uri item = ContentUris.withAppendedId(uri, items.size() + 1);
            // A copy is stored, so later changes the caller makes to its ContentValues leave the
            // row as inserted.
            items.put(item, new ContentValues(values));
            return item;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * Flattens the whole URI path into one file name inside dir, e.g. /images/1 becomes
         * _images_1.
         */
        static File file(Uri uri) { return new File(dir, uri.getPath().replace('/', '_')); }

        @Override public int update(Uri uri, ContentValues values, String s, String[] a) {
            // The URI must be one that insert returned; for any other, get returns null and putAll
            // throws.
            items.get(uri).putAll(values);
            return 1;
        }

        @Override public int delete(Uri uri, String s, String[] a) {
            file(uri).delete();
            // The file is deleted either way; the count is 1 only when a row was actually removed.
            return items.remove(uri) == null ? 0 : 1;
        }

        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
    }
}
