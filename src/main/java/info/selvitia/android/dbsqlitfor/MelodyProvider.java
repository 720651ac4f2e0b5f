/*
 * Serves two SQLite tables, accounts and msg, through the content-provider calls. Each call maps
 * the URI to a table with table(), passes projection, selection and sort order straight to
 * SQLiteDatabase, then notifies the same URI. Cursors returned by query() watch that URI, so an
 * insert, update or delete on a table reaches every open cursor of that table. The helper opens
 * the database file lazily on the first read or write, not in onCreate.
 */
package info.selvitia.android.dbsqlitfor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's database: table accounts (the signed-in XMPP accounts) and table msg (every stored
 * message). Selections and sort orders go to SQLite as given.
 */
public class MelodyProvider extends ContentProvider {
    public static final Uri ACCOUNTS_URI = Uri.parse("content://info.selvitia.provider/accounts");
    public static final Uri MESSAGES_URI = Uri.parse("content://info.selvitia.provider/msg");

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Version 1 with an empty onUpgrade: the tables are created only when the database file
        // does not exist yet.
        helper = new SQLiteOpenHelper(getContext(), "melody.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY, jid TEXT, password TEXT,"
                        + " host TEXT, port INTEGER, enabled TEXT)");
                // received: a ChatInfo.MessageState name; me, ismuc: "true"/"false";
                // cot: the chat's unread count when the row was written
                db.execSQL("CREATE TABLE msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, jid TEXT,"
                        + " type TEXT, body TEXT, stamp TEXT, received TEXT, me TEXT, ismuc TEXT,"
                        + " progres INTEGER, uri TEXT, cot INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table a URI names; only the two table URIs above are served. */
    private static String table(Uri uri) {
        // Only the last path segment counts, so .../msg/42 gives "42" and is refused, while any
        // path ending in accounts or msg is accepted.
        String table = uri.getLastPathSegment();
        if ("accounts".equals(table) || "msg".equals(table))
            return table;
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
        // Registered on the caller's URI, which is the URI insert, update and delete notify, so
        // both sides must use the same table URI for the cursor to refresh.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // SQLite deletes every row of the table when selection is null.
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
