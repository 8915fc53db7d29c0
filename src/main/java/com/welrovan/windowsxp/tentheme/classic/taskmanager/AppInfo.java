package com.welrovan.windowsxp.tentheme.classic.taskmanager;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * An installed app as the lists show it: name, package and icon.
 */
public class AppInfo {
    /**
     * Every field starts null and changes only through its setter. getLaunchIntent uses the
     * package name as it stands at call time, so set it before asking.
     */
    private String name;
    private String packageName;
    private Drawable icon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    /**
     * The app's launch intent from the package manager, or null when it has none.
     */
    public Intent getLaunchIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }
}
