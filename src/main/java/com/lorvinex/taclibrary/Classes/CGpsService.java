package com.lorvinex.taclibrary.Classes;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.lorvinex.taclibrary.Helpers.tacDate;

import java.util.Calendar;

/**
 * Started with action "START": takes GPS fixes from the LocationManager until stopped. Each fix
 * becomes the last location, tells the status listener the GPS is valid and is announced with
 * the broadcast GPS_LOCATION_ACTION (receivers read it with getLastLocation()).
 */
public class CGpsService extends Service implements LocationListener {
    private static final String TAG = "CGpsService";
    private static final String GPS_LOCATION_ACTION = "com.lorvinex.homa.GPS_LOCATION";
    private static final long MIN_TIME_MS = 1000;

    public static class GpsInfo {
        public tacDate GPSDateTime = new tacDate();
        public double Latitude = 0;
        public double Longitude = 0;
        public String Provider = "";
    }

    public interface OnGPSStatusChangedListener {
        void OnGPSStatusChanged(boolean isValidGPS);
    }

    // Replaced as a whole on each fix, so readers on other threads see one fix's values
    private static volatile GpsInfo mLastLocation = null;
    private static OnGPSStatusChangedListener mOnGPSStatusChangedListener = null;
    private LocationManager mLocationManager = null;

    /** Never null: before the first fix it holds 0,0 and the time of the call. */
    public static GpsInfo getLastLocation() {
        if (mLastLocation == null)
            mLastLocation = new GpsInfo();
        return mLastLocation;
    }

    public static void setOnGPSStatusChangedListener(OnGPSStatusChangedListener aListener) {
        mOnGPSStatusChangedListener = aListener;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "START".equals(intent.getAction()) && mLocationManager == null) {
            try {
                mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, 0, this);
            } catch (Exception ex) {
                // no location permission or no GPS on this device
                Log.e(TAG, "onStartCommand: " + ex);
                mLocationManager = null;
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mLocationManager != null)
            mLocationManager.removeUpdates(this);
        mLocationManager = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location aLocation) {
        Calendar lCLD = Calendar.getInstance();
        if (aLocation.getTime() > 0)
            lCLD.setTimeInMillis(aLocation.getTime());
        GpsInfo lInfo = new GpsInfo();
        lInfo.GPSDateTime = new tacDate(lCLD.get(Calendar.YEAR), lCLD.get(Calendar.MONTH) + 1, lCLD.get(Calendar.DAY_OF_MONTH),
                lCLD.get(Calendar.HOUR_OF_DAY), lCLD.get(Calendar.MINUTE), lCLD.get(Calendar.SECOND));
        lInfo.Latitude = aLocation.getLatitude();
        lInfo.Longitude = aLocation.getLongitude();
        lInfo.Provider = aLocation.getProvider();
        mLastLocation = lInfo;

        SetGPSStatus(true);
        sendBroadcast(new Intent(GPS_LOCATION_ACTION).setPackage(getPackageName()));
    }

    @Override
    public void onProviderDisabled(String aProvider) {
        SetGPSStatus(false);
    }

    @Override
    public void onProviderEnabled(String aProvider) {
    }

    @Override
    public void onStatusChanged(String aProvider, int aStatus, Bundle aExtras) {
    }

    private static void SetGPSStatus(boolean aIsValid) {
        OnGPSStatusChangedListener lListener = mOnGPSStatusChangedListener;
        if (lListener != null)
            lListener.OnGPSStatusChanged(aIsValid);
    }
}
