package devicestub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * A stand-in for the device's media provider (authority "media"), as far as starting the camera
 * needs it: Android turns a file:// EXTRA_OUTPUT of an image capture into a media store Uri by
 * asking this provider to scan the file; here the file keeps its own Uri. Register it in a test
 * with Robolectric.setupContentProvider(MediaScanProvider.class, MediaStore.AUTHORITY).
 */
public final class MediaScanProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    /** "scan_file" of the path arg answers the file's own Uri (Intent.EXTRA_STREAM). */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return out;
    }

    /**
     * Queries and inserts give null here, unlike the device's media provider, which answers a
     * query with a Cursor and an insert with the new row's Uri.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
