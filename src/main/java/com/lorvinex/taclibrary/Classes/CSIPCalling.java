/*
 * Wraps a Linphone Core to register one SIP account, place and end audio calls, and route call
 * audio, reporting progress back to the app. The constructor creates the core, starts the audio
 * manager and publishes the instance for the static helpers. InitSIP then builds the account from
 * CStatus credentials and config values, attaches AudioListener, starts the core and registers a
 * broadcast receiver. AudioListener turns registration changes into the shared static sipState and
 * a phone icon, and turns call-state changes into OnSipStatusListener callbacks or, for an
 * incoming call, a SIP_FILTER broadcast. close disables registration of the default account.
 */
package com.lorvinex.taclibrary.Classes;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvinex.taclibrary.Helpers.Strings;
import com.lorvinex.taclibrary.Helpers.tacHelpers;
import com.lorvinex.taclibrary.InCallScreenActivity;
import com.lorvinex.taclibrary.R;

import java.util.Calendar;
import java.util.Date;

import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.MediaEncryption;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;

public class CSIPCalling {

    /**
     * Receives each call status change plus a text: the remote username for RingingBack, the
     * core's message for Error, and an empty string otherwise.
     */
    public interface OnSipStatusListener{
        void onCallStatusChange(CEnums.CallStatus aStatus, String aMessage);
    }

    private static final String TAG = "CSIPCalling";
    /**
     * The same action is used for the broadcast sent on an incoming call and for the filter
     * InitSIP registers the receiver with, so both must stay identical.
     */
    public static final String SIP_FILTER = "com.lorvinex.homa.INCOMING_CALL";

    /**
     * Set by the constructor; GetCurrentCall, SetSpeakerOn and SetSpeakerOff act on it and return
     * null, false or nothing while it is unset.
     */
    public static CSIPCalling mSIPCalling = null;

    /**
     * Static so other code can read the registration state; only updateStatus writes it, and it is
     * stored at once while the icon update is delayed.
     */
    public static CEnums.SipState sipState = CEnums.SipState.NONE;
    public static String sipStateMassage = "";


    public Factory mSipManager = null;

    private Core mLineCore = null;
    private Context mContext;

    private LinphoneAudioManager mAudioManager;
    private AudioDevice[] mAudioDevices = null;
    private boolean mIsSIPRegistered = false;

    CIncomingCallReceiver receiver = null;

    String mlocalProfileUri = "";
    OnSipStatusListener mOnSipStatusListener = null;
    CEnums.CallStatus mCallStatus = CEnums.CallStatus.None;
    String mCallerId = "";

    Date mStartCallDT;

    /**
     * Milliseconds; InitSIP replaces the 10000 default when the Homa_DelayForDecline config is
     * numeric.
     */
    int mDelayForDecline = 10000;

    /**
     * Builds the Linphone core and starts the audio manager bound to it; the core itself is not
     * started and no account exists until InitSIP runs.
     */
    public CSIPCalling(Context aContext) {
        mContext = aContext;
        if (mSipManager == null) {
            mSipManager = Factory.instance();
            mLineCore = mSipManager.createCore(null, null, mContext);
            mAudioManager = new LinphoneAudioManager(mContext, mLineCore);

            mAudioManager.start();
        }

        mSIPCalling = this;
    }

    /**
     * Returns true only when the permission is already granted; otherwise it asks the current
     * activity to request it under aPermissionCode and returns false, so a later grant is seen
     * only through that activity's permission result.
     */
    private boolean CheckPermission(String aPermision, int aPermissionCode) {
        boolean lResult = false;

        if (CStatus.CurrentContext.checkSelfPermission(aPermision) != PackageManager.PERMISSION_GRANTED) {
            String[] lPermissions = {aPermision};
            ((AppCompatActivity) CStatus.CurrentContext).requestPermissions(lPermissions, aPermissionCode);

        } else {
            lResult = true;
        } return lResult;
    }

    /**
     * Needs CStatus.SipNumber, SipPassword and CurrentContext set first. An empty SipNumber sets
     * state NONE and returns, while an empty HomaSipAddress returns without changing the state or
     * registering the receiver.
     */
    public void InitSIP() {
        if (CStatus.SipNumber.equals("")) {
            updateStatus(CEnums.SipState.NONE.getValue());
            return;
        }

        final String username = CStatus.SipNumber;
        final String domain = tacHelpers.getConfig("HomaSipAddress");
        final String password = CStatus.SipPassword;

        if (domain.isEmpty()) {
            return;
        }
        String lDelayForDecline = tacHelpers.getConfig("Homa_DelayForDecline");
        // For example "15000" gives a 15000 ms delay; an empty or non-numeric value keeps the
        // current one.
        if(!lDelayForDecline.isEmpty() && Strings.isNumeric(lDelayForDecline)) {
            mDelayForDecline = Integer.parseInt(lDelayForDecline);
        }

        // Recreates the core and audio manager only when no factory is held, matching the
        // constructor's setup.
        if (mSipManager == null) {
            mSipManager = Factory.instance();
            mLineCore = mSipManager.createCore(null, null, mContext);
            mAudioManager = new LinphoneAudioManager(mContext, mLineCore);

            mAudioManager.start();
        }

        try {
            // Create account !
            final TransportType lTransportType;

            // Only the exact string "True" selects UDP; any other value, including "true" or an
            // empty string, selects TCP.
            if (tacHelpers.getConfig("HomaSipIsUDP").equals("True")) {
                lTransportType = TransportType.Udp;
            } else {
                lTransportType = TransportType.Tcp;
            }

            AuthInfo lAuthInfo = mSipManager.createAuthInfo(
                    username, null, password, null, null, domain);
            AccountParams lAccountParams = mLineCore.createAccountParams();

            // With username 1001 the identity becomes sip:1001@ followed by the configured domain,
            // while the server address below carries only the domain plus the chosen transport.
            Address lIdentityAddress = mSipManager.createAddress("sip:" + username + "@" + domain);
            lAccountParams.setIdentityAddress(lIdentityAddress);

            Address lAddress = mSipManager.createAddress("sip:" + domain);
            if (lAddress != null) {
                lAddress.setTransport(lTransportType);
            } lAccountParams.setServerAddress(lAddress);
            // With registration enabled, starting the core sends the REGISTER whose outcome
            // reaches AudioListener.
            lAccountParams.setRegisterEnabled(true);

            Account lAccount = mLineCore.createAccount(lAccountParams);

            // Credentials are added before the core starts so the server's authentication
            // challenge can be answered, and the account is made default so close can find it
            // through getDefaultAccount.
            mLineCore.addAuthInfo(lAuthInfo);
            mLineCore.addAccount(lAccount);
            mLineCore.setDefaultAccount(lAccount);

            // The listener is attached before start so the first registration states are not
            // missed.
            mLineCore.addListener(new AudioListener());

            mLineCore.start();
        } catch (Exception e) {
            // A failure while building the account is only logged; the broadcast receiver below is
            // still registered.
            Log.d(TAG, "sipProfile: " + e.getMessage());
        } Intent intent = new Intent();
        intent.setAction(SIP_FILTER);
        // A broadcast PendingIntent for SIP_FILTER is requested here; its result is not kept and
        // any exception is ignored.
        try {
            PendingIntent.getBroadcast(CStatus.CurrentContext, 0, intent, 33554434);
        } catch (Exception ex) {
            ex.getMessage();
        }
        IntentFilter lFilter = new IntentFilter();
        lFilter.addAction(SIP_FILTER);
        receiver = new CIncomingCallReceiver();
        // The receiver is registered on CStatus.CurrentContext, and close unregisters it through
        // that same context.
        CStatus.CurrentContext.registerReceiver(receiver, lFilter);
    }

    void updateStatus(int SipStatusEnumId) {
        updateStatus(SipStatusEnumId, "");
    }

    /**
     * Maps the integer to a SipState and stores it immediately, then posts the icon change to the
     * main looper 100 ms later so it runs on the UI thread even when called from core callbacks.
     */
    void updateStatus(int SipStatusEnumId, String aMessage) {
        try {
            sipState = CEnums.SipState.fromInt(SipStatusEnumId);

            final android.os.Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The runnable reads sipState when it runs, so two updates within 100 ms
                        // both show the later state. NONE shows offline, REGISTERING_FAILED shows
                        // failed, and every other state, including REGISTERING and DEREGISTERING,
                        // shows online.
                        if (sipState == CEnums.SipState.NONE) {
                            CTaskManager.SetSipPhoneProgressIcon(R.drawable.ic_phone_offline);
                        } else if (sipState == CEnums.SipState.REGISTERING_FAILED) {
                            CTaskManager.SetSipPhoneProgressIcon(R.drawable.ic_phone_failed);
                        } else {
                            CTaskManager.SetSipPhoneProgressIcon(R.drawable.ic_phone_online);
                        }
                    } catch (Exception ex) {
                    }
                }
            }, 100);
            sipStateMassage = aMessage;
        } catch (Exception e) {
        } Log.d(TAG, "updateStatus: " + sipState.name());
    }

    /**
     * Does nothing without a factory. The receiver is unregistered first; with no default account
     * the method stops there, and any exception is swallowed.
     */
    public void close() {
        if (mSipManager == null) {
            return;
        }
        try {
            ((AppCompatActivity) CStatus.CurrentContext).unregisterReceiver(receiver);
            Account lAccount = mLineCore.getDefaultAccount();
            if (lAccount == null) {
                return;
            } AccountParams lParams = lAccount.getParams().clone();
            lParams.setRegisterEnabled(false);
            lAccount.setParams(lParams);
        } catch (Exception e) {
        }
    }

    /**
     * Does not dial; it opens InCallScreenActivity with the number and an "Outgoing" marker in its
     * extras.
     */
    public void AudioCall(String PhoneNumber) {
        Intent inCallIntent = new Intent(CStatus.CurrentContext, InCallScreenActivity.class);
        inCallIntent.putExtra("IncommingState", "Outgoing");
        inCallIntent.putExtra("PhoneNumber", PhoneNumber);
        ((AppCompatActivity) CStatus.CurrentContext).startActivity(inCallIntent);
    }

    public void makeAudioCall(String aPhoneNumber) {
        this.makeAudioCall(aPhoneNumber,false, false);
    }

    public void makeAudioCall(String aPhoneNumber, boolean aIsAddPrefix, boolean aIsForceAddPrefix) {
        try {
            // With prefix "9", "9123" already starts with it and stays unchanged unless forced,
            // while "123" becomes "9123". A number no longer than the prefix leaves lPrefix empty,
            // so the prefix is added.
            if (aIsAddPrefix) {
                String lHomaSipPrefix = tacHelpers.getConfig("HomaSipPrefix");
                String lPrefix = "";
                if (aPhoneNumber.length() > lHomaSipPrefix.length()) {
                    lPrefix = aPhoneNumber.substring(0, lHomaSipPrefix.length());
                } if (aIsForceAddPrefix || !(lPrefix.equals(lHomaSipPrefix))) {
                    aPhoneNumber = lHomaSipPrefix + aPhoneNumber;
                }
            } String peerProfileUri = "sip:" + aPhoneNumber + "@" + tacHelpers.getConfig("HomaSipAddress");
            Address lAddress = Factory.instance().createAddress(peerProfileUri);
            if (lAddress != null) {
                // The call is placed without media encryption, and the speaker is switched on
                // right after the invite. mStartCallDT is recorded even when the address could not
                // be created.
                CallParams lParams = mLineCore.createCallParams(null);
                if (lParams != null) {
                    lParams.setMediaEncryption(MediaEncryption.None);
                    mLineCore.inviteAddressWithParams(lAddress, lParams);
                    setSpeakerOn();
                }
            } mStartCallDT = Calendar.getInstance().getTime();
        } catch (Exception e) {
            // Any exception is reported to the listener as an Error status carrying the exception
            // message.
            e.printStackTrace();
            if (mOnSipStatusListener != null) {
                mOnSipStatusListener.onCallStatusChange(CEnums.CallStatus.Error, e.getMessage());
            }
        }
    }

    public void endAudioCall() {
        try {
            // Returns when the core has no calls. Otherwise it prefers the current call, and when
            // there is none it falls back to the first entry of getCalls.
            if (mLineCore.getCallsNb() == 0) return;
            Call lCall = mLineCore.getCurrentCall();
            if (lCall == null) {
                // No current call: fall back to the first active call
                lCall = mLineCore.getCalls()[0];
            } if (lCall != null) {
                lCall.terminate();
            }
        } catch (Exception ex) {
            if (mOnSipStatusListener != null) {
                mOnSipStatusListener.onCallStatusChange(CEnums.CallStatus.Error, ex.getMessage());
            }
        }
    }

    public Call getCurrentCall() {
        return mLineCore.getCurrentCall();
    }

    public static Call GetCurrentCall() {
        if (mSIPCalling != null) {
            return mSIPCalling.getCurrentCall();
        } else {
            return null;
        }
    }

    /**
     * Lets the audio manager pick the route itself instead of forcing a particular output.
     */
    public void setSpeakerOff() {
        mAudioManager.autoSelectAudioRoute();
    }

    public boolean setSpeakerOn() {
       return mAudioManager.switchToSpeaker();
    }

    public static void SetSpeakerOff() {
       if (mSIPCalling != null) {
           mSIPCalling.setSpeakerOff();
       }
    }

    public static boolean SetSpeakerOn() {
        boolean lResult = false;
        if (mSIPCalling != null) {
            lResult = mSIPCalling.setSpeakerOn();
        } return lResult;
    }

    public void setOnSipStatusListener(OnSipStatusListener aOnSipStatusListener) {
        mOnSipStatusListener = aOnSipStatusListener;
    }

    private class AudioListener extends CoreListenerStub {
        @Override
        public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {
            super.onAccountRegistrationStateChanged(core, account, state, message);
            // Progress and Ok both mark the account registered; Cleared and Failed clear the flag
            // and pass the core's message on to updateStatus.
            switch (state) {
                case Ok:
                    mIsSIPRegistered = true;
                    updateStatus(CEnums.SipState.READY_TO_CALL.getValue());
                    break;
                case Progress:
                    mIsSIPRegistered = true;
                    updateStatus(CEnums.SipState.REGISTERING.getValue());
                    break;
                case Cleared:
                    mIsSIPRegistered = false;
                    updateStatus(CEnums.SipState.DEREGISTERING.getValue(), message);
                    break;
                case Failed:
                    mIsSIPRegistered = false;
                    updateStatus(CEnums.SipState.REGISTERING_FAILED.getValue(), message);
                    break;
                default: break;
            }
        }

        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            super.onCallStateChanged(core, call, state, message);
            switch (state) {
                case IncomingReceived:
                    // Incoming calls are not answered here; the broadcast hands them to the
                    // receiver registered in InitSIP.
                    Intent lSIPIntent = new Intent(SIP_FILTER);
                    mContext.sendBroadcast(lSIPIntent);
                    break;
                case Updating:
                    updateStatus(call.getState().toInt());
                    break;
                case Released:
                case End:
                    // Clears the receiver's static incomingCall when it refers to this call. Both
                    // Released and End run this branch, so a listener can receive CallEnded more
                    // than once for one call.
                    if (call == CIncomingCallReceiver.incomingCall) CIncomingCallReceiver.incomingCall = null;
                    mAudioManager.SetMode(AudioManager.MODE_NORMAL);
                    mCallStatus = CEnums.CallStatus.CallEnded;
                    if (mOnSipStatusListener != null) {
                        mOnSipStatusListener.onCallStatusChange(mCallStatus, "");
                    } break;
                case StreamsRunning:
                case Connected:
                    // Connected and StreamsRunning both unmute the call and switch audio to
                    // communication mode, so CallEstablished may also be reported more than once.
                    call.setSpeakerMuted(false);
                    call.setMicrophoneMuted(false);
                    mAudioManager.SetMode(AudioManager.MODE_IN_COMMUNICATION);
                    mCallStatus = CEnums.CallStatus.CallEstablished;
                    if (mOnSipStatusListener != null) {
                        mOnSipStatusListener.onCallStatusChange(mCallStatus, "");
                    } break;
                case OutgoingProgress:
                    Log.d("initCall", "Initiating session! ");
                    mCallStatus = CEnums.CallStatus.Calling;
                    if (mOnSipStatusListener != null) {
                        mOnSipStatusListener.onCallStatusChange(mCallStatus, "");
                    } break;
                case OutgoingRinging: {
                    Log.d("initCall", "Ringing ");
                    // Fallback caller id that is kept when the remote username cannot be read; the
                    // id is sent as the message with RingingBack.
                    String lCallerId = "ناشناس";
                    call.setSpeakerMuted(false);
                    call.setMicrophoneMuted(false);
                    try {
                        lCallerId = call.getRemoteAddress().getUsername();
                    }catch (Exception ex) { ex.getMessage();  }
                    mCallStatus = CEnums.CallStatus.RingingBack;
                    if (mOnSipStatusListener != null) {
                        mOnSipStatusListener.onCallStatusChange(mCallStatus, lCallerId);
                    } break;
                } case Error:
                    Log.d("initCall", "Error! " + message);
                    // Error passes the core's own message to the listener.
                    mCallStatus = CEnums.CallStatus.Error;
                    if (mOnSipStatusListener != null) {
                        mOnSipStatusListener.onCallStatusChange(mCallStatus, message);
                    } break; default: break;
            }
        }
    }
}
