/*
 * Picasso request handler that turns an "app-icon:" URI into the installed app's icon bitmap, read
 * from PackageManager; AppIconLoader registers it and builds the URIs it accepts.
 */
package com.lge.media.musicflow.applist;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

public class AppIconRequestHandler extends RequestHandler {
    private PackageManager packageManager;

    public AppIconRequestHandler(Context context) {
        this.packageManager = context.getApplicationContext().getPackageManager();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return "app-icon".equals(data.uri.getScheme());
    }

    @Override
    public RequestHandler.Result load(Request data) {
        Drawable drawable = null;
        try {
            // Stripping the prefix leaves the package name; a package that isn't installed throws
            // NameNotFoundException, which is swallowed so the default activity icon below is used
            // instead.
            drawable = this.packageManager.getApplicationIcon(data.uri.toString().replace("app-icon:", ""));
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (drawable == null) {
            drawable = this.packageManager.getDefaultActivityIcon();
        }
        return new RequestHandler.Result(toBitmap(drawable), Picasso.LoadedFrom.DISK);
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size reports -1, so clamping to 1 still gives createBitmap
        // a valid 1x1 size.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
