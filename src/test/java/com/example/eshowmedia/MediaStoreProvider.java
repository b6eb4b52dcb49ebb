/*
 * Backs the tests' media store with SQLite: inserts and queries are routed to one of three tables
 * by the end of the URI path and passed to the database unchanged.
 */
package com.example.eshowmedia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The host's media store for the tests: video, video thumbnail and audio tables in an in-memory
 * database, answering the app's queries with their projection, selection and sort order.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path creates an in-memory database, so each provider instance starts empty.
        db = SQLiteDatabase.create(null);
        // Column names must match the MediaStore constants the app and the tests use, such as
        // _data and _size; a projected column missing here makes the query fail.
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, duration INTEGER,"
                + " _size INTEGER, _display_name TEXT, width INTEGER, height INTEGER)");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, video_id INTEGER)");
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, title_key TEXT, artist TEXT,"
                + " album TEXT, album_id INTEGER, duration INTEGER, _size INTEGER, _data TEXT, is_music INTEGER)");
        return true;
    }

    private static String table(Uri uri) {
        String path = uri.getPath();
        if (path.endsWith("/video/media")) {
            return "video";
        }
        // Any path that ends in neither video/media nor video/thumbnails lands in the audio table,
        // the audio URI included.
        return path.endsWith("/video/thumbnails") ? "thumbnails" : "audio";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the URI; SQLiteDatabase.insert returns -1 on failure,
        // which then becomes the URI's last segment.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
    }

    @Override
    public String getType(Uri uri) {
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
