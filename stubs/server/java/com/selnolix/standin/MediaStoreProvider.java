/*
 * Stands in for Android's media provider (authority "media", the MediaStore tables) on a test
 * device: it answers image queries with the picture files found on the device's external storage,
 * as the media scanner would have indexed them. Register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
 */
package com.selnolix.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

    private static final String[] PICTURES = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Image rows (display name and path) of the pictures on external storage, ordered by name. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<File> found = new ArrayList<>();
        if (uri.getPathSegments().contains("images")) {
            collect(Environment.getExternalStorageDirectory(), found);
        }
        found.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File file : found) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = projection[i].equals(MediaStore.MediaColumns.DISPLAY_NAME) ? file.getName()
                        : projection[i].equals(MediaStore.MediaColumns.DATA) ? file.getAbsolutePath() : null;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static void collect(File dir, List<File> found) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, found);
            } else {
                for (String ending : PICTURES) {
                    if (file.getName().toLowerCase(Locale.ROOT).endsWith(ending)) {
                        found.add(file);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the media index is read-only here");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the media index is read-only here");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the media index is read-only here");
    }
}
