// Stand-in for the phone's media store (authority "media"): image and video rows in SQLite, which
// runs each query's own selection, arguments and order, and each item's bytes from its _data file.
package kr.selranor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT, _display_name TEXT,"
            + " mime_type TEXT, _size INTEGER, date_added INTEGER, relative_path TEXT,"
            + " is_pending INTEGER DEFAULT 0, _data TEXT)");
        return true;
    }

    /** content://media/external/images/media[/id] is in "images", .../video/media[/id] in "video". */
    private static String collection(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String where = "collection = ?" + (selection == null ? "" : " AND (" + selection + ")");
        String[] all = new String[(args == null ? 0 : args.length) + 1];
        all[0] = collection(uri);
        if (args != null) System.arraycopy(args, 0, all, 1, args.length);
        return db.query("files", projection, where, all, null, null, order);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("collection", collection(uri));
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = db.query("files", new String[] {"_data"}, "_id = ? AND collection = ?",
                new String[] {String.valueOf(ContentUris.parseId(uri)), collection(uri)}, null, null, null)) {
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /**
     * Gives null here, while the platform media store reports a MIME type for its items.
     */
    @Override public String getType(Uri uri) {
        return null;
    }

    /**
     * Changes nothing and returns 0 here, unlike the platform media store, which updates matching
     * rows; delete below likewise removes nothing.
     */
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
