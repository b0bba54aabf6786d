/*
 * Backs a selectable media list with a database cursor. Row count, item ids and row binding are
 * read from the cursor, while loadItems and appendItems turn its rows into the inherited items
 * list through a converter the caller supplies. swapCursor moves both observers from the old
 * cursor to the new one and returns the old one without closing it. A content change calls
 * refreshCursor to requery, and the data-set observer then sets cursorValid and redraws the list;
 * while cursorValid is false, counts drop to zero and binding is skipped.
 */
package com.lge.media.musicflow;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.lge.media.musicflow.common.MediaItem;

import java.util.ArrayList;
import java.util.List;

public abstract class CursorMediaAdapter< MEDIA extends MediaItem, VH extends MediaListAdapter.ItemViewHolder > extends SelectableMediaAdapter< MEDIA, VH > {
    protected boolean cursorEnabled = true;
    private Cursor cursor;
    /**
     * False once the cursor is null or invalidated. Every read of the cursor checks it first, so a
     * dead cursor reports zero rows and id 0.
     */
    private boolean cursorValid;
    /**
     * Index of the MediaStore _ID column in the current cursor, or -1 when there is no cursor;
     * getItemId reads row ids from it.
     */
    private int idColumnIndex;

    private CursorContentObserver contentObserver;
    private DataSetObserver dataObserver;

    public CursorMediaAdapter(Context context, Cursor cursor, ItemViewHolder.ItemListener holderListener) {
        super(context, holderListener);
        this.cursor = cursor;
        cursorValid = cursor != null;
        // getColumnIndex returns -1 for a missing column, whereas swapCursor uses
        // getColumnIndexOrThrow and throws.
        idColumnIndex = cursorValid ? cursor.getColumnIndex(MediaStore.Audio.Media._ID) : -1;
        // The observers are created even without a cursor, so a later swapCursor can register
        // them.
        contentObserver = new CursorContentObserver();
        dataObserver = new CursorDataObserver();
        if (this.cursor != null) {
            this.cursor.registerContentObserver(contentObserver);
            this.cursor.registerDataSetObserver(dataObserver);
        }
    }

    @Override
    public int getContentCount() {
        // Overrides the items-based count, so the list length follows the cursor rows even before
        // loadItems fills items.
        if (cursorValid && cursor != null)
            return cursor.getCount();
        return 0;
    }

    /**
     * The cursor is already positioned on the row to bind; bindItemHolder moves it there first.
     */
    public abstract void bindCursorRow(VH holder, Cursor cursor);

    /**
     * Passing the current cursor again returns null, so null does not always mean there was no
     * previous cursor. Example: swapping A for B unregisters both observers from A, registers them
     * on B, reads B's _ID column, marks the cursor valid, redraws, and returns A still open.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor)
            return null;

        Cursor old = cursor;

        if (old != null) {
            if (contentObserver != null) {
                old.unregisterContentObserver(contentObserver);
            }
            if (dataObserver != null) {
                old.unregisterDataSetObserver(dataObserver);
            }
        }

        cursor = newCursor;

        if (newCursor != null) {
            if (contentObserver != null) {
                newCursor.registerContentObserver(contentObserver);
            }
            if (dataObserver != null) {
                cursor.registerDataSetObserver(dataObserver);
            }
            // Throws if the new cursor has no _ID column; by that point the field already points
            // at it and the observers are registered.
            idColumnIndex = newCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            cursorValid = true;
        } else {
            idColumnIndex = -1;
            cursorValid = false;
        }

        notifyDataSetChanged();

        return old;
    }

    @Override
    public abstract VH createHolder(ViewGroup parent);

    @Override
    public void bindItemHolder(int position, VH itemHolder) {
        // If the cursor is invalid or the position is out of range, the holder keeps whatever it
        // last showed.
        if (!cursorValid || !cursor.moveToPosition(position)) return;

        bindCursorRow(itemHolder, cursor);
    }

    /**
     * Rebuilds items from every row and carries selection flags over by position, but only when
     * the old and new lists have the same size. Example: 10 old items with item 3 selected and 10
     * new rows keep row 3 selected; 11 new rows drop every selection.
     */
    @SuppressWarnings("unchecked")
    public void loadItems(Converter<Cursor, MEDIA> converter) {
        final Cursor cursor = getCursor();

        List<MEDIA> selectedItems = null;

        if (items != null && !items.isEmpty()) {
            // Copy of the old list, taken before items is replaced, so its flags can be read
            // afterwards.
            selectedItems = new ArrayList<MEDIA>(items);
        }

        items = new ArrayList< MEDIA >(getContentCount());
        if (cursor != null && cursor.moveToFirst()) {
            do {
                items.add(converter.convert(cursor));
            } while (cursor.moveToNext());
        }

        if (selectedItems != null && !selectedItems.isEmpty() && selectedItems.size() == items.size()) {
            for (int i = 0; i < items.size(); i++) {
                MEDIA item = items.get(i);
                MEDIA selectedItem = selectedItems.get(i);
                item.setSelected(selectedItem.isSelected());
            }
        }
    }

    /**
     * Converts only the rows beyond the current list length. With 20 items held and 30 rows, rows
     * 20 to 29 are appended. With a null list, all rows are converted and no selections are
     * restored.
     */
    public synchronized void appendItems(Converter<Cursor, MEDIA> converter) {
        final Cursor cursor = getCursor();

        if (items != null) {
            if (cursor != null && cursor.moveToPosition(items.size())) {
                do {
                    items.add(converter.convert(cursor));
                } while (cursor.moveToNext());
            }
        } else {
            items = new ArrayList<MEDIA>(getContentCount());
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    items.add(converter.convert(cursor));
                } while (cursor.moveToNext());
            }
        }
    }



    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Returns the cursor itself after the move. The move's result is not checked, so an
     * out-of-range position still returns the cursor.
     */
    public Object getCursorAt(int position) {
        if (cursorValid && cursor != null) {
            cursor.moveToPosition(position);
            return cursor;
        }
        return null;
    }

    /**
     * The result of requery decides whether the cursor still counts as valid.
     */
    protected void refreshCursor() {
        if (cursor != null && !cursor.isClosed()) {
            cursorValid = cursor.requery();
        }
    }

    @Override
    public long getItemId(int position) {
        // A valid cursor whose move succeeds gives the _ID value; anything else gives 0.
        if (cursorValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumnIndex);
        } else {
            return 0;
        }
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // Ignores the argument and always enables stable ids, which come from getItemId's _ID
        // values.
        super.setHasStableIds(true);
    }

    private class CursorContentObserver extends ContentObserver {
        public CursorContentObserver() {
            // The Handler is bound to the looper of the thread that builds the adapter, so
            // onChange runs there.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning true means changes flagged as self changes are delivered as well.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            refreshCursor();
        }
    }

    private class CursorDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            // Runs after the cursor is refilled, for example by a successful requery; it marks the
            // data readable again and redraws every row.
            cursorValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            // The list then reports zero rows instead of reading from the cursor.
            cursorValid = false;
            notifyDataSetChanged();
        }
    }
}
