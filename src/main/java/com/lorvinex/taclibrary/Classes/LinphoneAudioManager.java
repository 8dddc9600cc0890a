package com.lorvinex.taclibrary.Classes;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import org.linphone.core.Core;

/**
 * Audio mode and route of SIP calls, set on the device's AudioManager: the call's audio goes
 * wherever the device routes voice communication.
 */
public class LinphoneAudioManager {
    private final Context mContext;
    private AudioManager mAudioManager = null;

    public LinphoneAudioManager(Context aContext, Core aCore) {
        mContext = aContext;
    }

    public void start() {
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /** AudioManager.MODE_IN_COMMUNICATION while a call runs, MODE_NORMAL after it */
    public void SetMode(int aMode) {
        mAudioManager.setMode(aMode);
    }

    /**
     * Speaker off: a Bluetooth headset if one is connected, otherwise a wired headset or the
     * earpiece, as the device picks.
     */
    public void autoSelectAudioRoute() {
        mAudioManager.setSpeakerphoneOn(false);
        if (IsBluetoothHeadsetConnected()) {
            mAudioManager.startBluetoothSco();
            mAudioManager.setBluetoothScoOn(true);
        }
    }

    /** true when the call now plays on the loudspeaker */
    public boolean switchToSpeaker() {
        if (mAudioManager.isBluetoothScoOn()) {
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();
        }
        mAudioManager.setSpeakerphoneOn(true);
        return mAudioManager.isSpeakerphoneOn();
    }

    private boolean IsBluetoothHeadsetConnected() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        for (AudioDeviceInfo lDevice : mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (lDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                return true;
        }
        return false;
    }
}
