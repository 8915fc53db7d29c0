/*
 * Builds the user-facing app list by walking every installed package and keeping those that have a
 * launch intent and lack the system flag. Each kept package becomes an AppInfo holding its label,
 * package name and icon. The result is sorted by name through sort, which orders any list of
 * AppInfo objects in place.
 */
package com.welrovan.windowsxp.tentheme.classic.taskmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Manager {

    /**
     * Returns null when the package query is null or empty, but an empty list when packages exist
     * and none pass the filter, so callers must handle both.
     */
    public static ArrayList getListOfInstalledApps(Context context){
        PackageManager packageManager = context.getPackageManager();

        // Retorna informações sobre todos os pacotes instalados
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);

        // Se não houver nenhum app instalado, retorna null
        if(packages == null || packages.isEmpty()) return null;

        // Cria uma nova ArrayList
        ArrayList<AppInfo> rApps = new ArrayList<AppInfo>();

        // Adiciona todos os apps, exceto os pacotes de sistema
        for(int i = 0; i < packages.size(); i++){
            PackageInfo p = packages.get(i);
            try {
                ApplicationInfo a = packageManager.getApplicationInfo(p.packageName, 0);
                AppInfo app = new AppInfo();
                app.setName(p.applicationInfo.loadLabel(packageManager).toString());
                app.setPackageName(p.packageName);
                app.setIcon(p.applicationInfo.loadIcon(packageManager));
                Intent launchIntent = app.getLaunchIntent(context);
                // Both tests must pass, so an app with a launch intent that carries FLAG_SYSTEM is
                // still dropped.
                if(launchIntent != null && ((a.flags & ApplicationInfo.FLAG_SYSTEM)==0)){
                    rApps.add(app);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A package whose info lookup throws is logged and skipped, so one failure does
                // not abort the scan.
                e.printStackTrace();
            }

        }

        // Sorting is skipped for an empty list; sort hands back the same list object it was given.
        if(!rApps.isEmpty())
            rApps = sort(rApps);
        return rApps;

    }

    public static ArrayList sort(ArrayList a)
    {
        // Names are lower-cased with the default locale before comparing, so "apple" sorts before
        // "Banana"; a plain compareTo would put "Banana" first because uppercase letters have
        // smaller code points.
        Collections.sort(a, new Comparator() {
                public int compare(final Object o1, final Object o2) {
                    AppInfo a1 = ((AppInfo) o1);
                    AppInfo a2 = ((AppInfo) o2);
                    return a1
                            .getName().toLowerCase(Locale.getDefault())
                            .compareTo(
                                    a2.getName().toLowerCase(Locale.getDefault()));
                }
        });
        return a;
    }
}
