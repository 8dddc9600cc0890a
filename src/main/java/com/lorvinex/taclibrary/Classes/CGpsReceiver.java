/*
 * Relays broadcasts to the listener given at construction: each receive ignores the intent, reads
 * CGpsService's last location and passes it on.
 */
package com.lorvinex.taclibrary.Classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CGpsReceiver extends BroadcastReceiver {

    private OnGPSReceveListener mGPSReceveListener = null;


    public CGpsReceiver(OnGPSReceveListener aGPSReceveListener) {
        mGPSReceveListener = aGPSReceveListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        CGpsService.GpsInfo lGpsInfo = CGpsService.getLastLocation();
        // A null listener makes each receive a no-op.
        if (mGPSReceveListener != null)
            mGPSReceveListener.OnGPSReceive(lGpsInfo);
    }

    public interface OnGPSReceveListener {
        void OnGPSReceive(CGpsService.GpsInfo aGpsInfo);
    }
}
