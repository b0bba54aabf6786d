/*
 * Hands out Picasso requests for app icons through one shared Picasso instance with
 * AppIconRequestHandler added; a package name such as "com.example" becomes
 * "app-icon:com.example", whose scheme that handler claims.
 */
package com.lge.media.musicflow.applist;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class AppIconLoader {
    private static Picasso picasso = null;

    public static RequestCreator load(Context context, String uriString) {
        // Built once, on the first call, from that caller's context; the recheck inside the lock
        // stops two threads from both building it.
        if (picasso == null) {
            synchronized (AppIconLoader.class) {
                if (picasso == null) {
                    Picasso.Builder builder = new Picasso.Builder(context);
                    builder.addRequestHandler(new AppIconRequestHandler(context));
                    picasso = builder.build();
                }
            }
        }
        return picasso.load("app-icon:" + uriString);
    }
}
