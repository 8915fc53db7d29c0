/*
 * Pairs an AppInfo with the checkbox flag that decides whether the overlay lists it.
 */
package com.welrovan.windowsxp.tentheme.classic.taskmanager;

public class AppsObjectEnabled {
    public AppInfo appInfo;
    public boolean Enabled;
}
