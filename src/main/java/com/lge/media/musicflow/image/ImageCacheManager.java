/*
 * Holds one process-wide Volley request queue and an ImageLoader that keeps decoded bitmaps in
 * memory, keyed by URL. getInstance builds the single instance on its first call and stores the
 * application context, so the queue can outlive any activity; later calls ignore their context
 * argument. addRequest drops the queue's cache entry for the given tag before it queues the
 * request.
 */
package com.lge.media.musicflow.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class ImageCacheManager {
    private static ImageCacheManager instance;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private static Context appContext;

    private ImageCacheManager(Context context) {
    	appContext = context.getApplicationContext();
        // appContext must already be set here, because getRequestQueue builds the queue from it.
        requestQueue = getRequestQueue();
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // LruCache's default sizeOf counts each entry as one, so this holds 20 bitmaps and
            // evicts the least recently used one first.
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
    
    public static synchronized ImageCacheManager getInstance(Context context) {
        if(instance == null) {
            instance = new ImageCacheManager(context);
        }
        return instance;
    }
    
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }

        return requestQueue;
    }
    
    public<T> void addRequest(String tag, Request<T> request) {
    	getRequestQueue().getCache().remove(tag);
        getRequestQueue().add(request);
    }
}
