package com.welrovan.windowsxp.tentheme.classic.taskmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Settings screen: picks the apps that the start menu lists, and starts the taskbar overlay.
 */
public class MainActivity extends Activity {
    /**
     * The installed apps in the settings list's order, each with the user's choice.
     */
    public static ArrayList<AppsObjectEnabled> AppList;
    /**
     * False after a checkbox change, until the start button rebuilds the start menu.
     */
    public static boolean isListSaved = true;
    public static int startButtonIcon = R.drawable.start_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Filled once, so the choices made stay when the settings button opens this screen again.
        if (AppList == null) {
            AppList = new ArrayList<AppsObjectEnabled>();
            // A null result leaves AppList empty rather than null, so the adapter below always
            // gets a list.
            ArrayList<AppInfo> apps = Manager.getListOfInstalledApps(this);
            if (apps != null) {
                for (AppInfo appInfo : apps) {
                    // A new entry starts unpicked; the tests show a fresh row's checkbox
                    // unchecked.
                    AppsObjectEnabled o = new AppsObjectEnabled();
                    o.appInfo = appInfo;
                    AppList.add(o);
                }
            }
        }

        ListView appsListView = (ListView) findViewById(R.id.appsListView);
        // The adapter gets the shared static list, so a checkbox tap changes the entries in
        // AppList itself, as the tests check.
        appsListView.setAdapter(new MyListViewAdapter(this, AppList));

        // This runs on every creation, including a reopen from the overlay. Starting a running
        // service again does not create a second instance.
        startService(new Intent(this, TopService.class));
    }
}
