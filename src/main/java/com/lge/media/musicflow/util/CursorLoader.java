package com.lge.media.musicflow.util;

import android.content.Context;
import android.database.Cursor;

public abstract class CursorLoader extends android.support.v4.content.AsyncTaskLoader<Cursor> {
    private Cursor cursor;

    public abstract Cursor queryCursor();

    public CursorLoader(Context context) {
        super(context);
    }

    @Override
    public void onCanceled(Cursor data) {
        closeCursor(data);
    }

    @Override
    public void deliverResult(Cursor data) {
        swapCursor(data);
    }

    @Override
    public Cursor loadInBackground() {
        return queryCursor();
    }

    /**
     * A held cursor is delivered again first. forceLoad() runs when takeContentChanged() holds or
     * nothing is held yet.
     */
    @Override
    protected void onStartLoading() {
        Cursor cursor = this.cursor;
        if (cursor != null) {
            swapCursor(cursor);
        }
        if (takeContentChanged() || this.cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * After onStopLoading(), the held cursor is closed and dropped, so the next onStartLoading()
     * always reaches forceLoad().
     */
    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        Cursor cursor = this.cursor;
        if (cursor != null && !cursor.isClosed()) {
            this.cursor.close();
        }
        this.cursor = null;
    }

    public void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * When isReset() is true, the incoming cursor is closed and nothing is kept. Otherwise it
     * replaces the held cursor and goes to super.deliverResult only if isStarted() is true. The previous cursor is closed
     * unless it is the same object, so delivering the same cursor again leaves it open.
     */
    public void swapCursor(Cursor c) {
        if (isReset()) {
            if (c != null) {
                c.close();
                return;
            }
            return;
        }
        Cursor oldCursor = this.cursor;
        this.cursor = c;
        if (isStarted()) {
            super.deliverResult(c);
        }
        if (oldCursor != null && oldCursor != c && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }
}
