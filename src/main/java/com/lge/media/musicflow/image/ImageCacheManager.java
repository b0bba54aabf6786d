package com.lge.media.musicflow.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.a.a.a.h;
import com.a.a.a.k;
import com.a.a.l;
import com.a.a.m;

/**
 * Only the application context is stored in the static field, so the singleton never holds on to
 * an activity passed as the argument.
 */
public class ImageCacheManager {
    private static ImageCacheManager instance;

    private m requestQueue;
    private h imageLoader;
    private static Context appContext;

    private ImageCacheManager(Context context) {
    	appContext = context.getApplicationContext();
        requestQueue = getRequestQueue();
        imageLoader = new h(requestQueue, new h.a_2() {
            // Holds at most 20 bitmaps. sizeOf is not overridden, so each bitmap counts as one
            // entry, and the 21st URL evicts the least recently used one.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }
    
    /**
     * Synchronized so that concurrent first calls create one instance. Later calls ignore the
     * context argument.
     */
    public static synchronized ImageCacheManager getInstance(Context context) {
        if(instance == null) {
            instance = new ImageCacheManager(context);
        }
        return instance;
    }
    
    public m getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = k.a(appContext.getApplicationContext());
        }

        return requestQueue;
    }
    
    public<T> void addRequest(String tag, l<T> request) {
    	getRequestQueue().d().b(tag);
        getRequestQueue().a(request);
    }
}
