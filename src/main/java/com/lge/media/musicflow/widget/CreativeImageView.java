/*
 * Image view that fills itself either with a bitmap built off the UI thread at its own measured
 * size, or with a URL loaded through Picasso. loadBitmap waits for layout with post, runs a
 * BitmapCreator on an AsyncTask, and sets the result on the UI thread. CachedBitmapCreator keeps
 * its transformed output as a JPEG in the external cache dir and reads that file back on later
 * calls. Subclasses supply the source image and the cache key, and can use loadWithTransforms to
 * fetch a URL with a placeholder fallback.
 */
package com.lge.media.musicflow.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;
import com.lge.media.musicflow.widget.transform.MusicCoverBottomTransform;
import com.lge.media.musicflow.widget.transform.MusicCoverTopTransform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class CreativeImageView extends ImageView {
    public interface BitmapCreator {
        Bitmap create(Context context, int width, int height);
    }

    public CreativeImageView(Context context) {
        super(context);
    }

    public CreativeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadBitmap(final BitmapCreator creator) {
        // Posting defers the size read until after a layout pass; if the view is still 0 wide or
        // tall by then, nothing is loaded and there is no retry.
        post(new Runnable() {
            @Override
            public void run() {
                int width = getMeasuredWidth();
                int height = getMeasuredHeight();

                if (width > 0 && height > 0) {
                    BitmapTask bitmapThread = new BitmapTask(creator);
                    bitmapThread.execute(width, height);
                }
            }
        });
    }

    public void setImage(String url) {
        Picasso.with(getContext()).load(url).fit().into(this);
    }

    private class BitmapTask extends AsyncTask<Integer, Void, Bitmap> {
        private BitmapCreator creator = null;

        public BitmapTask(BitmapCreator creator) {
            this.creator = creator;
        }

        @Override
        protected Bitmap doInBackground(Integer... sizes) {
            // Runs on a background thread, so creators may block on disk or network.
            return creator.create(getContext(), sizes[0], sizes[1]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result leaves the current image untouched.
            if (bitmap != null) {
                WeakReference<Bitmap> b = new WeakReference<Bitmap>(bitmap);
                setImageBitmap(b.get());
            }
        }
    }

    public static abstract class CachedBitmapCreator implements BitmapCreator {

        protected abstract Bitmap loadSource(Context context, int bitmapId);

        protected abstract String getCacheKey();

        @Override
        public final Bitmap create(Context context, int width, int height) {
            Log.d("ImageCacheCreator", "create(context)");
            Bitmap source = null;
            // One file per cache key: a key "42" maps to MusicCover42.jpg, so a subclass that
            // returns the same key for different images gets the first image back.
            File cacheFile = new File(context.getExternalCacheDir(), "MusicCover" + getCacheKey() + ".jpg");
            Log.d("ImageCacheCreator", "[cacheFile.getName()=" + cacheFile.getName() + "]");
            FileOutputStream output = null;
            Bitmap dest = null;
            try {
                if (cacheFile.exists()) {
                    Log.d("ImageCacheCreator", "[cacheFile.exists()=true] : Cache hit");
                    // A cache hit is resized and center-cropped to the requested size, while a
                    // freshly built bitmap below is returned at whatever size the transforms
                    // produce.
                    return Picasso.with(context).load(cacheFile).resize(width, height).centerCrop().get();
                } else {
                    Log.d("ImageCacheCreator", "[cacheFile.exists()=false] : Cache missed");
                    // loadSource receives the width as its second argument.
                    source = loadSource(context, width);
                    if (source == null) {
                        return null;
                    }
                }
                Transformation topTransform = new MusicCoverTopTransform();
                Transformation bottomTransform = new MusicCoverBottomTransform();

                // The top transform runs first and the bottom one on its output; the cache file
                // stores the combined result.
                dest = topTransform.transform(source);
                dest = bottomTransform.transform(dest);

                // createNewFile returns false if the file already exists, so an existing entry is
                // never overwritten; JPEG quality is 80.
                if (cacheFile.createNewFile() && dest != null) {
                    output = new FileOutputStream(cacheFile);
                    dest.compress(Bitmap.CompressFormat.JPEG, 80, output);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return dest;
        }

        /**
         * A rotation of 0 skips the rotate call, and a null transforms array skips the transforms.
         */
        protected Bitmap loadWithTransforms(Context context, String url, int width, int height, Transformation[] transforms, float degrees, int placeholder) {
            RequestCreator request = Picasso.with(context).load(url).error(placeholder).resize(width, height);
            if (degrees != 0) {
                request.rotate(degrees);
            }

            if (transforms != null) {
                for (Transformation transform : transforms) {
                    request.transform(transform);
                }
            }

            Bitmap bitmap = null;
            try {
                // get() blocks until the image is ready, so this method belongs on a background
                // thread such as BitmapTask's.
                bitmap = request.get();
            } catch (Exception e) {
                // Fall back to the placeholder image with the same size and transforms
                RequestCreator failedRequest = Picasso.with(context).load(placeholder).resize(width, height);
                if (degrees != 0) {
                    failedRequest.rotate(degrees);
                }

                if (transforms != null) {
                    for (Transformation transform : transforms) {
                        failedRequest.transform(transform);
                    }
                }
                try {
                    // If the placeholder load also fails, the error is printed and null is
                    // returned.
                    bitmap = failedRequest.get();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            return bitmap;
        }
    }
}
