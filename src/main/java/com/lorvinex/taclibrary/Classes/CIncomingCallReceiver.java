package com.lorvinex.taclibrary.Classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.lorvinex.taclibrary.InCallScreenActivity;
import com.lorvinex.taclibrary.Tools.FloatingWidgetService;

import org.linphone.core.Call;

/**
 * Receives CSIPCalling.SIP_FILTER, sent when a call comes in, keeps that call in incomingCall
 * and shows it: in the floating call widget when the app may draw over other apps, otherwise
 * in InCallScreenActivity.
 */
public class CIncomingCallReceiver extends BroadcastReceiver {

    /** The incoming call being shown; CSIPCalling clears it when that call ends. */
    public static Call incomingCall = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every InitSIP adds a core listener and a receiver, so one call may come here many times.
        Call lCall = CSIPCalling.GetCurrentCall();
        if (lCall == null || lCall == incomingCall)
            return;
        incomingCall = lCall;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
            context.startService(new Intent(context, FloatingWidgetService.class));
        } else {
            Intent lIntent = new Intent(context, InCallScreenActivity.class);
            lIntent.putExtra("IncommingState", "Incomming");
            lIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(lIntent);
        }
    }
}
