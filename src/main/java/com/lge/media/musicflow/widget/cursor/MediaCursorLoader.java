package com.lge.media.musicflow.widget.cursor;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

public class MediaCursorLoader extends CursorLoader {

    /**
     * Observer registered on the cursors handed out by this loader
     */
    final Loader<Cursor>.ForceLoadContentObserver contentObserver = new ForceLoadContentObserver();

    /**
     * MediaCursorLoader
     * @param context : Context
     * @param uri : Uri
     * @param projection : columns
     * @param selection : query
     * @param selectionArgs : arguments of query
     * @param sortOrder : query
     */
    public MediaCursorLoader(Context context, Uri uri, String[] projection, String selection
            , String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Registers the observer on the cursor and sets its notification uri to external audio media
     * @param cursor : Cursor
     */
    public void watchCursor(Cursor cursor) {
        // Unregister first so a cursor watched twice holds the observer only once. On a cursor not
        // yet watched this throws, and the exception is caught and logged.
        try {
            cursor.unregisterContentObserver(contentObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.registerContentObserver(contentObserver);
        // Any change under external audio media then notifies this cursor, whichever uri produced
        // it.
        cursor.setNotificationUri(getContext().getContentResolver()
                , MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    }
}
