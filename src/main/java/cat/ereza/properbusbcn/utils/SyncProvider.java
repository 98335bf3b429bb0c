package cat.ereza.properbusbcn.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Empty provider for the sync authority cat.ereza.properbusbcn.syncadapter: the sync framework
 * needs one, but the SyncAdapter writes to the database directly.
 */
public class SyncProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Nothing to set up, so it always reports a successful load.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Null and zero answers throughout: nothing reads or writes data through this authority.
        return null;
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
