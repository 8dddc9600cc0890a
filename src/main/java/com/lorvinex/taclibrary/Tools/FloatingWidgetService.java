/*
 * Shows an incoming-call panel as a draggable overlay above other apps and the lock screen, and
 * controls the SIP call from it. onCreate inflates and adds the view, wires the answer, decline,
 * end, mute and speaker buttons, registers a call-status listener with CSIPCalling, and starts a
 * one-second timer. The call is read from the static CIncomingCallReceiver.incomingCall, and from
 * CSIPCalling.mSIPCalling.getCurrentCall when answering; once that static field is null, the timer
 * closes the overlay on the main thread. The end buttons, the CallEnded status and the timer all
 * end in Close, which mIsClosed limits to one removal.
 */
package com.lorvinex.taclibrary.Tools;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lorvinex.taclibrary.Classes.CEnums;
import com.lorvinex.taclibrary.Classes.CIncomingCallReceiver;
import com.lorvinex.taclibrary.Classes.CSIPCalling;
import com.lorvinex.taclibrary.R;

import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.Call;

public class FloatingWidgetService extends Service {

    private WindowManager mWindowManager;
    /**
     * The inflated overlay root; added to the window manager in onCreate and removed by Close or
     * onDestroy.
     */
    private View mFloatingWidget;
    private TableLayout lytCallControl;
    private ImageView imgAnswer;
    private ImageView imgDecline;
    private ImageView imgEndCall;
    private ImageView imgMute;
    private ImageView imgSpeaker;
    /**
     * Calls TimerMethod every second on its own background thread until Close or onDestroy cancels
     * it.
     */
    private Timer SIPTimer;
    private TextView lblCallStatus;
    private TextView lblUpperTitle;
    private TableLayout trowEndCall;
    private TableLayout trowMute;
    private TableLayout trowSpeaker;

    /**
     * Shared by the decline and end buttons, and called directly with a null view when the SIP
     * status reports CallEnded.
     */
    private OnEndCallListener mOnEndCallListener = null;
    /**
     * False only while the overlay is shown, so repeated Close calls after the first do nothing.
     */
    private boolean mIsClosed = true;
    /**
     * Speaker toggle state; starts off and is flipped by each speaker tap.
     */
    private boolean mIsSpeakerMode = false;
    private Ringtone mPlayer;

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Inflated with no parent because the WindowManager places the view directly in its own
        // window.
        mFloatingWidget = LayoutInflater.from(this).inflate(R.layout.floating_incomming_call_widget, null);
        // TYPE_PHONE is used below Android O and TYPE_APPLICATION_OVERLAY from O on. Either type
        // needs the draw-over-other-apps permission.
        int lWindowType = WindowManager.LayoutParams.TYPE_PHONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            lWindowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        // WRAP_CONTENT sizes the window to the panel; FLAG_NOT_FOCUSABLE leaves key input to the
        // app underneath, the lock-screen flags let the panel show and turn the screen on over the
        // keyguard, and TRANSLUCENT allows transparent areas in the layout.
        WindowManager.LayoutParams lParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                lWindowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.TRANSLUCENT);

        // Anchored at top centre; x and y are offsets from that anchor and are what the drag
        // handler changes.
        lParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mWindowManager.addView(mFloatingWidget, lParams);
        mIsClosed = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            PowerManager pm = (PowerManager) getSystemService(this.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MyApp::MyWakelockTag");
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
            wakeLock.release();
        }

        View lRootView = mFloatingWidget.findViewById(R.id.root_container);
        // Drag handling: ACTION_DOWN records the window offset and the finger position, and
        // ACTION_MOVE sets the offset to the start plus the finger's travel, so starting at x=0
        // and moving 40px right sets x=40. Returning true keeps the gesture's later events coming
        // to this view.
        lRootView.setOnTouchListener(new View.OnTouchListener() {

            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        initialX = lParams.x;
                        initialY = lParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        int deltaX = (int) (event.getRawX() - initialTouchX);
                        int deltaY = (int) (event.getRawY() - initialTouchY);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        lParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                        lParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                        mWindowManager.updateViewLayout(mFloatingWidget, lParams);
                        return true;
                    default:
                        // Other actions are not consumed, so they reach the view's normal
                        // handling.
                        return false;
                }
            }
        });

        lytCallControl = (TableLayout) mFloatingWidget.findViewById(R.id.lytCallControl);
        lblCallStatus = (TextView) mFloatingWidget.findViewById(R.id.lblCallStatus);
        lblUpperTitle = (TextView) mFloatingWidget.findViewById(R.id.lblUpperTitle);
        trowEndCall = (TableLayout) mFloatingWidget.findViewById(R.id.trowEndCall);
        trowMute = (TableLayout) mFloatingWidget.findViewById(R.id.trowMute);
        trowSpeaker = (TableLayout) mFloatingWidget.findViewById(R.id.trowSpeaker);

        imgEndCall = (ImageView) mFloatingWidget.findViewById(R.id.imgEndCall);
        imgAnswer = (ImageView) mFloatingWidget.findViewById(R.id.imgAnswer);
        imgDecline = (ImageView) mFloatingWidget.findViewById(R.id.imgDecline);
        imgMute = (ImageView) mFloatingWidget.findViewById(R.id.imgMute);
        imgSpeaker = (ImageView) mFloatingWidget.findViewById(R.id.imgSpeaker);

        // Buttons and the status listener are wired before the timer starts, since its first tick
        // runs with no delay.
        InitIncommingCall();
        SIPTimer = new Timer();
        // The timer thread cannot touch views, which is why TimerMethod posts its UI work to the
        // main looper.
        SIPTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                TimerMethod();
            }
        }, 0, 1000);
    }

    @Override
    public void onDestroy() {

        // Removes the view if present and stops the timer; exceptions, such as removing a view
        // Close already removed, are swallowed.
        super.onDestroy();
        try {
            if (mFloatingWidget != null)
                mWindowManager.removeView(mFloatingWidget);
            SIPTimer.cancel();
            SIPTimer.purge();
            stopSelf();
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Only the first call while shown removes the window, cancels the timer and stops the service.
     * It changes the window, so it must run on the main thread, as TimerMethod arranges by
     * posting.
     */
    public void Close() {

        try {
            if (mIsClosed == false) {
                if (mFloatingWidget != null) {
                    mWindowManager.removeView(mFloatingWidget);
                    SIPTimer.cancel();
                    SIPTimer.purge();
                    stopSelf();
                }
            }
            mIsClosed = true;
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    private void InitIncommingCall() {

        // Puts the panel in its ringing state: answer and decline controls and the status label
        // shown, in-call rows hidden.
        lytCallControl.setVisibility(View.VISIBLE);
        trowEndCall.setVisibility(View.GONE);
        trowMute.setVisibility(View.GONE);
        trowSpeaker.setVisibility(View.GONE);
        lblCallStatus.setVisibility(View.VISIBLE);

        Call incomingCall = CIncomingCallReceiver.incomingCall;
        if (incomingCall != null) {
            String lPeerProfile = incomingCall.getRemoteAddress().getUsername();
            lblUpperTitle.setText(lPeerProfile);
        }

        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        mOnEndCallListener = new OnEndCallListener();
        CallStatusListener lCallStatusListener = new CallStatusListener();
        // Installs this service's listener on CSIPCalling so a CallEnded status closes the
        // overlay.
        CSIPCalling.mSIPCalling.setOnSipStatusListener(lCallStatusListener);

        imgAnswer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnswerCall();
            }
        });
        imgDecline.setOnClickListener(mOnEndCallListener);
        imgEndCall.setOnClickListener(mOnEndCallListener);
        imgMute.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MuteCall();
            }
        });
        imgSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpeakerSwitchCall();
            }
        });
    }

    /**
     * Accepts the call CSIPCalling reports as current, starts with the speaker off, and switches
     * the panel to its in-call state with end, mute and speaker rows shown and the answer controls
     * hidden. Does nothing when there is no current call.
     */
    private void AnswerCall() {

        Call incomingCall = CSIPCalling.mSIPCalling.getCurrentCall();
        if (incomingCall != null) {
            try {
                incomingCall.accept();
                CSIPCalling.mSIPCalling.setSpeakerOff();

                trowEndCall.setVisibility(View.VISIBLE);
                trowMute.setVisibility(View.VISIBLE);
                trowSpeaker.setVisibility(View.VISIBLE);
                lytCallControl.setVisibility(View.GONE);
                lblCallStatus.setVisibility(View.GONE);
                imgMute.setImageResource(R.mipmap.mute_black);
                if (mPlayer != null) {
                    mPlayer.stop();
                }
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
    }

    /**
     * Toggles microphone mute on the receiver's call, showing the red icon while muted and the
     * black one otherwise; with no call the access throws inside the try and nothing changes.
     */
    private void MuteCall() {

        try {
            Call incomingCall = CIncomingCallReceiver.incomingCall;
            boolean lIsMuted = incomingCall.getMicrophoneMuted();
            if (lIsMuted == false) {
                incomingCall.setMicrophoneMuted(true);
                imgMute.setImageResource(R.mipmap.mute_red);
            } else {
                incomingCall.setMicrophoneMuted(false);
                imgMute.setImageResource(R.mipmap.mute_black);
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Flips mIsSpeakerMode, keeps the call's speaker unmuted, and through CSIPCalling routes audio
     * to the loudspeaker when the mode is on and away from it when off, updating the icon to
     * match.
     */
    private void SpeakerSwitchCall() {

        try {
            Call incomingCall = CIncomingCallReceiver.incomingCall;
            mIsSpeakerMode = !mIsSpeakerMode ? true : false;
            incomingCall.setSpeakerMuted(false);

            if (mIsSpeakerMode == true) {
                imgSpeaker.setImageResource(R.mipmap.speaker_on);
                CSIPCalling.mSIPCalling.setSpeakerOn();
            } else {
                imgSpeaker.setImageResource(R.mipmap.speaker_off);
                CSIPCalling.mSIPCalling.setSpeakerOff();
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    private void StopRingTone() {

        // Does nothing when no ringtone is held.
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    /**
     * Polls once a second. When the receiver has cleared the call, it stops the ring and closes
     * the overlay on the UI thread.
     */
    private void TimerMethod() {

        Call incomingCall = CIncomingCallReceiver.incomingCall;
        if (incomingCall == null) {
            // Once the call is gone, each tick until the timer is cancelled posts another Close,
            // which mIsClosed makes a no-op after the first.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    StopRingTone();
                    Close();
                }
            });
        }
    }

    /**
     * Stops any ring, terminates the receiver's call and closes the overlay; with no call it only
     * closes. Exceptions are ignored.
     */
    private class OnEndCallListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            try {
                Call incomingCall = CIncomingCallReceiver.incomingCall;
                if (incomingCall != null) {
                    FloatingWidgetService.this.StopRingTone();
                    incomingCall.terminate();
                    FloatingWidgetService.this.Close();
                } else
                    FloatingWidgetService.this.Close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reacts only to CallEnded, by running the end-call handler with a null view; other statuses
     * are ignored.
     */
    private class CallStatusListener implements CSIPCalling.OnSipStatusListener {

        @Override
        public void onCallStatusChange(CEnums.CallStatus aCallStatus, String aMessage) {

            try {
                switch (aCallStatus) {
                    case CallEnded:
                        if (mOnEndCallListener != null)
                            mOnEndCallListener.onClick(null);
                        break;
                }
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
    }
}
