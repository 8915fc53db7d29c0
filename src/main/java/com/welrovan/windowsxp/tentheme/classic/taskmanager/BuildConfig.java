package com.welrovan.windowsxp.tentheme.classic.taskmanager;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
