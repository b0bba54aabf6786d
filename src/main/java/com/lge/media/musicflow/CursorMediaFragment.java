/*
 * Connects a cursor-backed list fragment to the support LoaderManager. Loaders start when the
 * activity is created or when loadData is called, and each finished cursor is given to the
 * adapter. Nothing loads without storage permission; the fragment shows its permission state
 * instead. Subclasses that also implement Converter get their item list rebuilt from each new
 * cursor, and those that implement ItemsProvider get the playing row highlighted again.
 */
package com.lge.media.musicflow;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.lge.media.musicflow.common.MediaItem;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.util.PermissionUtils;
import com.lge.media.musicflow.widget.cursor.MediaCursorLoader;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class CursorMediaFragment< MEDIA extends MediaItem, ADAPTER extends CursorMediaAdapter<MEDIA, ?> > extends SelectableMediaFragment implements LoaderManager.LoaderCallbacks< Cursor > {
    /**
     * Marks a subclass whose loaders are not started in onActivityCreated, leaving loadData to
     * start them. Runtime retention lets isAnnotationPresent see it.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface NoAutoLoad { }

    protected abstract ADAPTER newAdapter();

    /**
     * Drops the adapter's cursor when the loader releases its data.
     */
    @Override
    public void onLoaderReset(Loader< Cursor > loader) {
        ((ADAPTER)adapter).swapCursor(null);
    }

    /**
     * The cursor is swapped first because loadItems reads getCursor(), and the items must exist
     * before the playing index is matched against them.
     */
    @Override
    public void onLoadFinished(Loader< Cursor > loader, Cursor cursor) {
        ((ADAPTER)adapter).swapCursor(cursor);
        setEmptyView();

        if(this instanceof Converter) {
            ((ADAPTER)adapter).loadItems((Converter)this);
        }

        if(this instanceof ItemsProvider) {
            onPlaybackTrackChanged(PlaybackService2.getCurrentIndex());
        }

        if(loader instanceof MediaCursorLoader) {
            ((MediaCursorLoader)loader).watchCursor(cursor);
        }
    }

    @Override
    protected MediaListAdapter<?> createAdapter() {
        return newAdapter();
    }

    /**
     * By default there is a single loader with id 0. Each id returned starts a loader with these
     * same callbacks.
     */
    protected int[] getLoaderIds() {
        return new int[] { 0 };
    }

    /**
     * restartLoader makes any existing loader discard its data and query again. Nothing happens
     * while the fragment is not added.
     */
    synchronized protected void loadData() {
        if(!isAdded()) {
            return;
        }

        if (PermissionUtils.hasStoragePermission(getContext())) {
            final LoaderManager loaderManager = getLoaderManager();
            final int[] loaderId = getLoaderIds();
            for (int id : loaderId) {
                loaderManager.restartLoader(id, null, this);
            }
        } else {
            showPermissionState();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Class<?> clazz = this.getClass();
        // With no saved state, initLoader reuses a loader that is already running; after
        // recreation, restartLoader forces a fresh query.
        if(!clazz.isAnnotationPresent(NoAutoLoad.class)) {

            if (PermissionUtils.hasStoragePermission(getContext())) {
                final int[] loaderId = getLoaderIds();
                for (int id : loaderId) {
                    final LoaderManager loaderManager = getLoaderManager();
                    if (savedInstanceState == null) {
                        loaderManager.initLoader(id, null, this);
                    } else {
                        loaderManager.restartLoader(id, null, this);
                    }
                }
            } else {
                showPermissionState();
            }
        }
    }
}
