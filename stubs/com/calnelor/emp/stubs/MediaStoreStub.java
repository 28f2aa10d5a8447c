/*
 * Stand-in for the device's media store (authority "media"), which Robolectric lacks: it serves
 * what BlobDownloader asks of MediaStore.Downloads (insert a row, open it for writing, update
 * or delete it), keeping each row's file under its DISPLAY_NAME in the public Downloads folder.
 * Only the test runs register it; the app never does.
 */
package com.calnelor.emp.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreStub extends ContentProvider {

    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size() - 1);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    private File file(Uri uri) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // This stub ignores RELATIVE_PATH and reuses a name already taken, always writing to
        // public Downloads under DISPLAY_NAME. MediaStore honours RELATIVE_PATH and gives
        // duplicate names a numbered variant.
        return new File(dir, row(uri).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        row(uri).putAll(values);
        return 1;
    }

    private synchronized ContentValues row(Uri uri) {
        return rows.get((int) ContentUris.parseId(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        file(uri).delete();
        rows.set((int) ContentUris.parseId(uri), null);
        return 1;
    }
}
