/*
 * Holds process-wide static state for the library: app and GIS version info, session identifiers,
 * SIP credentials, GPS validity tracking, contexts and permission request codes. GetCurrentAppInfo
 * and GetGISAppInfo fill the version fields from the package manager. IsValidGPS and
 * IsValidGPSTime judge GPS freshness from mLastValidGPS, mIsValidGPS and the last location
 * CGpsService reports, so mLastValidGPS must be set before either returns true, unless
 * mIsNotNeedGPS is set.
 */
package com.lorvinex.taclibrary.Classes;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lorvinex.taclibrary.DataHelpers.DataSet;
import com.lorvinex.taclibrary.Helpers.PackageTools;
import com.lorvinex.taclibrary.Helpers.tacDate;
import com.lorvinex.taclibrary.R;

public class CStatus {

    public static DataSet MainDataset = new DataSet();
    public static String AppVersionName = "0.0.0.0";
    public static String GISVersionName = "0.0.0.0";
    public static String AppPackageName = "";
    public static String AppHardwareID = "unknown";

    public static long TabletUserId = -1;
    public static String SipNumber = "";
    public static String SipPassword = "";

    public static String TabletId = "";
    public static int TabletGetDBStatusId = 0;
    public static int AreaId = 0;
    public static int Server121Id = 0;
    public static long OnCallId = 0;
    public static int MasterId = -1;
    public static String LoginPassword = "";
    public static int AreaUserId = -1;

    public static tacDate ServerDate = null;
    public static long BaseTickCount = 0;

    public static ComponentName GPSService = null;
    public static Intent GpsIntent = null;
    /**
     * mLastValidGPS is compared with System.currentTimeMillis(), so it holds a millisecond
     * timestamp; 0 makes both validity checks return false.
     */
    public static boolean mIsValidGPS = false;
    public static long mLastValidGPS = 0;
    public static boolean mIsNotNeedGPS = false;
    public static int MaxSendQueueCount = 0;

    public static String WorkingUsername = "";
    public static String WorkingMasterName = "";

    public static Context CurrentContext;
    public static Context AppContext = null;

    public static int OPRMonitoringRowNumber = 0;

    /**
     * Fixed codes 1 to 11, one per permission kind.
     */
    public static final int Permission_Storage = 1;
    public static final int Permission_Network = 2;
    public static final int Permission_GPS = 3;
    public static final int Permission_USE_SIP = 4;
    public static final int Permission_RECORD_AUDIO = 5;
    public static final int Permission_ACCESS_WIFI_STATE = 6;
    public static final int Permission_READ_PHONE_STATE = 7;
    public static final int Permission_WAKE_LOCK = 8;
    public static final int Permission_MODIFY_AUDIO_SETTINGS = 9;
    public static final int Permission_MANAGE_EXTERNAL_STORAGE = 10;
    public static final int Permission_CAMERA = 11;

    public static void GetCurrentAppInfo(Context aContext) {
        // Get version name and package name of the current app
        try {
            // On NameNotFoundException the fields keep their previous values.
            PackageInfo lPInfo = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0);
            if (lPInfo != null) {
                AppVersionName = lPInfo.versionName;
                AppPackageName = lPInfo.packageName;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    public static void GetGISAppInfo(Context aContext) {
        // Get version name of the GIS app
        PackageTools.AppInfo lGISInfo = PackageTools.GetApplicationInfo(aContext, "com.lorvinex.gis");
        CStatus.GISVersionName = lGISInfo.VersionName;
        // An empty version name is taken to mean the GIS app is absent, and a localized
        // not-installed text is stored instead.
        if (lGISInfo.VersionName.isEmpty()) {
            CStatus.GISVersionName = aContext.getString(R.string.clause_not_installed);
        }
    }

    public static boolean IsValidGPS() {
        if (mIsNotNeedGPS) return true;
        if (mLastValidGPS == 0) return false;
        // A location outside latitude 20–40 or longitude 33–65 keeps the previous flag only while
        // the last valid fix is under 60 s old; for example, latitude 45 with a fix 30 s old
        // returns the earlier mIsValidGPS, and 90 s old returns false.
        if (CGpsService.getLastLocation().Latitude < 20.0 || CGpsService.getLastLocation().Latitude > 40.0 || CGpsService.getLastLocation().Longitude < 33.0 || CGpsService.getLastLocation().Longitude > 65.0) {
            if (System.currentTimeMillis() - mLastValidGPS < 60000)
                return mIsValidGPS;
            else
                return false;
        }
        // An in-range location marks GPS valid, but mLastValidGPS is not refreshed here.
        mIsValidGPS = true;
        return true;
    }

    public static boolean IsValidGPSTime() {
        if (mIsNotNeedGPS) return true;
        if (mLastValidGPS == 0) return false;
        // Unlike IsValidGPS, this ignores position and only checks the age of the last valid fix.
        if (System.currentTimeMillis() - mLastValidGPS < 60000)
            return mIsValidGPS;
        else
            return false;
    }

    public static boolean IsDebugMode() {
        // Debug mode depends on the presence of the file isdebugmode.tac and is checked through
        // CFileManager on each call.
        return CFileManager.isFileExists("", "isdebugmode.tac");
    }
}
