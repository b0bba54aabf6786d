/*
 * Works out where album art for a track lives and shows it in image views through Picasso, falling
 * back to a default drawable when no art is found. Content URIs are turned into file URIs through
 * the MediaStore DATA column, but only on API 28 and below and only with storage permission.
 * Per-album art is also kept on disk as 400x400 JPEG files in an app-private folder. uriCache is
 * shared state: loadAlbumArt fills it with requested-to-file URI pairs, and clearCache empties it.
 */
package com.lge.media.musicflow.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.widget.transform.BlurTransform;
import com.lge.media.musicflow.widget.transform.OverlayTransform;
import com.lge.media.musicflow.widget.transform.PaddingCropTransform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AlbumArtUtils {
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    /**
     * Maps a requested art URI to its resolved file URI so loadAlbumArt skips the MediaStore query
     * on repeat requests; being concurrent, it can be touched from several threads.
     */
    private static Map<Uri, Uri> uriCache = new ConcurrentHashMap<>();

    public static Uri resolveArtUri(long albumId, String filePath) {
        if (filePath == null || filePath.isEmpty() || Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return AudioItem.albumArtUri(albumId);
        }
        if (albumId == -1 || albumId == -2) {
            if (filePath.startsWith("http:")) {
                return Uri.parse(filePath);
            }
        }
        if (filePath.startsWith("file:")) {
            return Uri.parse(filePath);
        }
        return Uri.parse("file:" + filePath);
    }

    public static Uri toFileUri(Context context, Uri uri) {
        Uri resultUri = uri;
        if (context == null || uri == null) {
            return resultUri;
        }
        // Returns the input unchanged unless it is a content URI, storage permission is granted
        // and the API is 28 or lower.
        if (uri.toString().startsWith("content") && PermissionUtils.hasStoragePermission(context) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // Cleared before the query, so a null cursor or an empty result returns null, not the
            // original URI.
            resultUri = null;
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    resultUri = Uri.parse("file:" + cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA)));
                }
                cursor.close();
            }
        }
        return resultUri;
    }

    public static File getCachedArtFile(Context context, long albumId) {
        File albumArtDir = context.getDir("album_art", Context.MODE_PRIVATE);
        if (!albumArtDir.exists() && !albumArtDir.mkdirs()) {
            return null;
        }
        // One cache file per album id, for example "album_art_cache_42.jpg".
        File albumArtFile = new File(albumArtDir, "album_art_cache_" + albumId + ".jpg");
        try {
            if (albumArtFile.exists()) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(albumArtFile.getPath(), opt);
                // A cached copy under 400 pixels on either side leads to a check of the source
                // size.
                if (opt.outWidth < 400 || opt.outHeight < 400) {
                    Uri albumArtUri = toFileUri(context, ContentUris.withAppendedId(ALBUM_ART_URI, albumId));
                    if (albumArtUri != null && albumArtUri.getPath() != null) {
                        try {
                            ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(albumArtUri, "r");
                            if (fd != null) {
                                // opt still has inJustDecodeBounds set, so this only reads the
                                // source size into outWidth and outHeight. For example, a 300x300
                                // cached copy with a 600x600 source leads to a rewrite.
                                BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, opt);
                                fd.close();
                                // The source is larger than the cached copy, so the cache is rewritten
                                if ((opt.outWidth >= 400 || opt.outHeight >= 400) && !downloadAlbumArt(context, albumArtFile, albumId)) {
                                    return null;
                                }
                            }
                        } catch (FileNotFoundException e) {
                            return null;
                        }
                    }
                }
            } else if (albumArtFile.length() == 0 && !downloadAlbumArt(context, albumArtFile, albumId)) {
                return null;
            }
            return albumArtFile;
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }
    }

    public static void clearCache() {
        if (uriCache != null) {
            uriCache.clear();
        }
    }

    public static void loadAlbumArt(Context context, ImageView imageView, Uri albumArtUri, String tag) {
        Uri cachedUri = null;
        if (albumArtUri != null && !albumArtUri.toString().isEmpty() && uriCache.get(albumArtUri) != null) {
            cachedUri = uriCache.get(albumArtUri);
        } else if (!(albumArtUri == null || albumArtUri.toString().isEmpty())) {
            cachedUri = toFileUri(context, albumArtUri);
            if (!(cachedUri == null || cachedUri.toString().isEmpty())) {
                uriCache.put(albumArtUri, cachedUri);
            }
        }
        RequestCreator imageRequestBuilder;
        if (cachedUri == null || cachedUri.toString().isEmpty()) {
            imageRequestBuilder = Picasso.with(context).load(R.drawable.ic_album_art_default).fit();
        } else {
            // The tag lets callers pause or cancel groups of Picasso requests. The placeholder and
            // error drawables keep the view from showing stale art.
            imageRequestBuilder = Picasso.with(context).load(cachedUri).tag(tag).placeholder(R.drawable.ic_album_art_default).error(R.drawable.ic_album_art_default).resizeDimen(R.dimen.minimum_album_art_load_size, R.dimen.minimum_album_art_load_size);
        }
        imageRequestBuilder.into(imageView);
    }

    /**
     * Loads one image twice: plainly into foreground, and padded, overlaid, blurred and
     * center-cropped into background. Only the foreground request reports to listener. uriCache is
     * not used here.
     */
    public static void loadAlbumArtPair(Context context, ImageView foreground, ImageView background, Uri albumArtUri, Callback listener) {
        Uri fileUri = toFileUri(context, albumArtUri);
        if (fileUri == null || fileUri.toString().isEmpty()) {
            Picasso.with(context).load(R.drawable.ic_album_art_default).fit().into(foreground, listener);
            Picasso.with(context).load(R.drawable.ic_album_art_default).transform(new PaddingCropTransform(10)).transform(new OverlayTransform()).transform(new BlurTransform(10)).fit().centerCrop().into(background);
            return;
        }
        Picasso.with(context).load(fileUri).placeholder(R.drawable.ic_album_art_default).error(R.drawable.ic_album_art_default).resizeDimen(R.dimen.minimum_album_art_load_size, R.dimen.minimum_album_art_load_size).into(foreground, listener);
        Picasso.with(context).load(fileUri).transform(new PaddingCropTransform(10)).transform(new OverlayTransform()).transform(new BlurTransform(10)).fit().centerCrop().into(background);
    }

    private static boolean downloadAlbumArt(Context context, File albumArtFile, long albumId) {
        FileOutputStream out = null;
        Bitmap downloadedAlbumArt = null;
        try {
            // Opening the stream truncates any existing file, so a low-resolution copy is
            // replaced, not appended to.
            albumArtFile.createNewFile();
            out = new FileOutputStream(albumArtFile);
            Uri albumArtUri = toFileUri(context, ContentUris.withAppendedId(ALBUM_ART_URI, albumId));
            if (albumArtUri != null) {
                try {
                    // Picasso's get() blocks until the bitmap is decoded, so this path must run
                    // off the main thread.
                    downloadedAlbumArt = Picasso.with(context).load(albumArtUri).resize(400, 400).get();
                    if (downloadedAlbumArt != null) {
                        // Re-encodes at JPEG quality 60; the bitmap is recycled in the finally
                        // block once written.
                        downloadedAlbumArt.compress(Bitmap.CompressFormat.JPEG, 60, out);
                    }
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (downloadedAlbumArt != null) {
                        downloadedAlbumArt.recycle();
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                }
            }
        }
        return true;
    }
}
