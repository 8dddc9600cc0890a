/*
 * Reads another installed app's version name through the PackageManager.
 */
package com.lorvinex.taclibrary.Helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Information about another installed app.
 */
public class PackageTools {

    public static class AppInfo {
        /** "" when the app is not installed */
        public String VersionName = "";
    }

    public static AppInfo GetApplicationInfo(Context aContext, String aPackageName) {
        AppInfo lInfo = new AppInfo();
        try {
            // If the app is not installed, NameNotFoundException is caught and the caller gets
            // VersionName "". A null versionName also leaves it as "".
            PackageInfo lPInfo = aContext.getPackageManager().getPackageInfo(aPackageName, 0);
            if (lPInfo.versionName != null)
                lInfo.VersionName = lPInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return lInfo;
    }
}
