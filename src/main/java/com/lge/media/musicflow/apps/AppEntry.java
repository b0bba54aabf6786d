package com.lge.media.musicflow.apps;

import android.content.pm.ApplicationInfo;

/**
 * One installed app in the app picker: its ApplicationInfo and label, and whether the user has
 * checked it and may change that.
 */
public class AppEntry {
    private final ApplicationInfo info;
    private final String label;
    private boolean checked = false;
    private boolean enabled = true;

    public AppEntry(ApplicationInfo info, String label) {
        this.info = info;
        this.label = label;
    }

    public ApplicationInfo getInfo() {
        return info;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return info.packageName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
