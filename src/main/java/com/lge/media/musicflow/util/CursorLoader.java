package com.lge.media.musicflow.util;

import android.content.Context;
import android.database.Cursor;

public abstract class CursorLoader extends android.support.v4.a.a_2 {
    private Cursor cursor;

    public abstract Cursor queryCursor();

    public CursorLoader(Context context) {
        super(context);
    }

    @Override
    public void a(Object data) {
        closeCursor((Cursor) data);
    }

    @Override
    public void b(Object data) {
        swapCursor((Cursor) data);
    }

    @Override
    public Object d() {
        return queryCursor();
    }

    /**
     * A held cursor is delivered again first. u() runs when z() holds or nothing is held yet.
     */
    @Override
    protected void i() {
        Cursor cursor = this.cursor;
        if (cursor != null) {
            swapCursor(cursor);
        }
        if (z() || this.cursor == null) {
            u();
        }
    }

    @Override
    protected void j() {
        t();
    }

    /**
     * After j(), the held cursor is closed and dropped, so the next i() always reaches u().
     */
    @Override
    protected void k() {
        super.k();
        j();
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
     * When r() is true, the incoming cursor is closed and nothing is kept. Otherwise it replaces
     * the held cursor and goes to super.b only if p() is true. The previous cursor is closed
     * unless it is the same object, so delivering the same cursor again leaves it open.
     */
    public void swapCursor(Cursor c) {
        if (r()) {
            if (c != null) {
                c.close();
                return;
            }
            return;
        }
        Cursor oldCursor = this.cursor;
        this.cursor = c;
        if (p()) {
            super.b(c);
        }
        if (oldCursor != null && oldCursor != c && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }
}
