/*
 * Each broadcast builds a fresh ConnectionInfo from the ConnectivityManager passed in, so the
 * listener gets the state at that moment, not the change itself.
 */
package com.lorvinex.taclibrary.Classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered for android.net.conn.CONNECTIVITY_CHANGE; tells its listener whether the device has
 * a connected network after each change.
 */
public class CNetworkConnectionDetector extends BroadcastReceiver {
    private ConnectivityManager mConnectivityManager = null;
    private OnNetworkConnectionListener mOnNetworkConnectionListener = null;

    public static class ConnectionInfo {
        public boolean isConnected = false;
    }

    public interface OnNetworkConnectionListener {
        void OnNetworkConnection(ConnectionInfo aConectionInfo);
    }

    /**
     * Both are kept as passed; the manager may not be null, since onReceive calls it on every
     * broadcast.
     */
    public CNetworkConnectionDetector(ConnectivityManager aConnectivityManager, OnNetworkConnectionListener aOnNetworkConnectionListener) {
        mConnectivityManager = aConnectivityManager;
        mOnNetworkConnectionListener = aOnNetworkConnectionListener;
    }

    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        ConnectionInfo lInfo = new ConnectionInfo();
        // A null result means no active network and counts as not connected; a network that is
        // still connecting also gives false.
        NetworkInfo lNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        lInfo.isConnected = lNetworkInfo != null && lNetworkInfo.isConnected();
        if (mOnNetworkConnectionListener != null)
            mOnNetworkConnectionListener.OnNetworkConnection(lInfo);
    }
}
