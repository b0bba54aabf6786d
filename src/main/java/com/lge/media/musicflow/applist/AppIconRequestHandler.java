package com.lge.media.musicflow.applist;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.e.a.s;
import com.e.a.w;
import com.e.a.y;

public class AppIconRequestHandler extends y {
    private PackageManager packageManager;

    public AppIconRequestHandler(Context context) {
        // The application context's PackageManager is kept so the handler holds no activity.
        this.packageManager = context.getApplicationContext().getPackageManager();
    }

    @Override
    public boolean a(w data) {
        // Only URIs whose scheme is "app-icon" are handled here.
        return "app-icon".equals(data.d.getScheme());
    }

    @Override
    public y.a_2 b(w data) {
        Drawable drawable = null;
        try {
            // Stripping the prefix leaves the package name, e.g. "app-icon:com.example.app"
            // becomes "com.example.app".
            drawable = this.packageManager.getApplicationIcon(data.d.toString().replace("app-icon:", ""));
        } catch (PackageManager.NameNotFoundException e) {
        }
        // A package that is not installed falls back to the default activity icon.
        if (drawable == null) {
            drawable = this.packageManager.getDefaultActivityIcon();
        }
        return new y.a_2(((BitmapDrawable) drawable).getBitmap(), s.d.DISK);
    }
}
