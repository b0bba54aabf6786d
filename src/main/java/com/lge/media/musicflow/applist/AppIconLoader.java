package com.lge.media.musicflow.applist;

import android.content.Context;

import com.e.a.s;
import com.e.a.x;

public class AppIconLoader {
    private static s picasso = null;

    /**
     * The shared instance is built once under the class lock. The context of the first call is the
     * one kept for all later calls.
     */
    public static x load(Context context, String uriString) {
        if (picasso == null) {
            synchronized (AppIconLoader.class) {
                if (picasso == null) {
                    s.a_2 builder = new s.a_2(context);
                    builder.a(new AppIconRequestHandler(context));
                    picasso = builder.a();
                }
            }
        }
        // The "app-icon:" prefix is the scheme that AppIconRequestHandler claims.
        return picasso.a("app-icon:" + uriString);
    }
}
