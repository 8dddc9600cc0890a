/*
 * Runs the call screen for both outgoing and incoming SIP calls: onCreate reads the intent extras
 * to pick incoming, one-click outgoing or manual-dial outgoing mode, then wires the matching row
 * of controls. Status changes arrive through CallStatusListener, which rebuilds the status label,
 * starts or stops the looping ringback tone and returns the controls to the ready state when a
 * call ends or is busy. A one-second timer closes the screen once an incoming call no longer
 * exists. Manual dialing keeps the number in mOutgoingPhoneNumber, edited by onDigitClick and
 * placed by onCallClick through the dialpad fragment's buttons.
 */
package com.lorvinex.taclibrary;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorvinex.taclibrary.Classes.CEnums;
import com.lorvinex.taclibrary.Classes.CSIPCalling;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Helpers.tacHelpers;

import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.Call;

public class InCallScreenActivity extends AppCompatActivity
{
    private ImageView imgMute, imgSpeaker;
    private TextView lblUpperTitle, lblCallStatus, lblCancel;

    private ImageView imgStartOutgoingCall, imgDeclineAfterStartCall;
    private ImageView imgAnswer;
    private ImageView imgDecline;
    private FrameLayout frame_dialpad;

    private TableRow trowAnswerCall, trowEndOutgoingCall, trowStartOutgoingCall, trowCallControls;
    /**
     * Chosen once in onCreate from the "IncommingState" extra; with no extras at all it stays
     * false, so the screen opens as an outgoing call.
     */
    private boolean mIsIncomming = false;
    private boolean mIsSpeakerMode = false;

    private String mOutgoingPhoneNumber = "";
    /**
     * True only when an outgoing call arrives with an empty "PhoneNumber" extra; it selects the
     * dialpad buttons instead of the one-click table rows in ReadyToCall and WaitForDecline.
     */
    private boolean mIsManualNumber = false;
    private Button btnStartCall, btnEndCall;
    DialpadFragment mDialpadFragment = null;

    /**
     * Holds the status from the previous callback, so the listener can detect a change away from
     * RingingBack and silence the ringback tone.
     */
    CEnums.CallStatus mCallStatus = CEnums.CallStatus.None;
    private String mStatusMessage = "";

    /**
     * Non-null exactly while the ringback tone is meant to play; StartCallingSound uses it as its
     * already-playing guard and StopCallingSound as its is-playing test.
     */
    MediaPlayer mCallingSoundPlayer = null;

    CallStatusListener mCallStatusListener = null;

    /**
     * Set when this screen places a call and cleared on Waiting, CallEnded, CallBusy and Error;
     * RingingBack only plays the tone while it is true.
     */
    boolean mIsCalling = false;

    /**
     * Checks every second for a vanished incoming call.
     */
    private Timer SIPTimer;
    /**
     * Replays the ringback tone every two seconds; it exists only between StartCallingSound and
     * StopCallingSound.
     */
    private Timer CSTimer;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_card);

        // get views
        lblCallStatus = (TextView) findViewById(R.id.lblCallStatus);
        lblUpperTitle = (TextView) findViewById(R.id.lblUpperTitle);

        trowAnswerCall = (TableRow) findViewById(R.id.trowAnswerCall);
        trowEndOutgoingCall = (TableRow) findViewById(R.id.trowEndOutgoingCall);
        trowStartOutgoingCall = (TableRow) findViewById(R.id.trowStartOutgoingCall);
        trowCallControls = (TableRow) findViewById(R.id.trowCallControls);

        lblCancel = (TextView) findViewById(R.id.lblCancel);

        imgStartOutgoingCall = (ImageView) findViewById(R.id.imgStartOutgoingCall);
        imgDeclineAfterStartCall = (ImageView) findViewById(R.id.imgDeclineAfterStartCall);

        imgAnswer = (ImageView) findViewById(R.id.imgAnswer);
        imgDecline = (ImageView) findViewById(R.id.imgDecline);

        frame_dialpad = (FrameLayout) findViewById(R.id.frame_dialpad);

        imgMute = (ImageView) findViewById(R.id.imgMute);
        imgSpeaker = (ImageView) findViewById(R.id.imgSpeaker);

        // Both handlers act on the current call at click time, so they do nothing useful before a
        // call exists.
        imgMute.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MuteCall();
            }
        });
        imgSpeaker.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SpeakerSwitchCall();
            }
        });

        // create dialpad fragment
        try
        {
            // The dialpad is always added, even for incoming or one-click calls; its frame is only
            // made visible in manual mode below.
            mDialpadFragment = new DialpadFragment();
            FragmentManager lFragManager = getSupportFragmentManager();
            FragmentTransaction lFTrans = lFragManager.beginTransaction();
            lFTrans.add(R.id.frame_dialpad, mDialpadFragment);
            // The commit is asynchronous, which is why the dialpad buttons are looked up later in
            // onResume rather than here.
            lFTrans.commit();
        } catch(Exception ex) {
            String s = ex.getMessage();
        }

        // register status observer
        mCallStatusListener = new CallStatusListener();
        // The listener is registered before the call mode is set up, so status events from the
        // moment the screen opens update this instance.
        CSIPCalling.mSIPCalling.setOnSipStatusListener(mCallStatusListener);


        Intent lIntent = getIntent();
        Bundle lBundle = lIntent.getExtras();
        if (lBundle != null)
        {
            String lIncommingStatus = lBundle.getString("IncommingState");
            // Any value other than "Incomming" counts as outgoing.
            if (!lIncommingStatus.equals("Incomming")) //outgoing call
            {
                mIsIncomming = false;
                mOutgoingPhoneNumber = lBundle.getString("PhoneNumber");
                // An empty number means the user dials it, so the dialpad is shown and the
                // one-click start row is never wired.
                if (mOutgoingPhoneNumber.isEmpty())
                {
                    mIsManualNumber = true;
                    frame_dialpad.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                mIsIncomming = true;
            }
        }

        if (mIsIncomming)
        {
            InitIncommingCall();
        }
        else
        {
            InitOutgoingCall();
        }

        // timer to check call status and dispose call screen when needed
        SIPTimer = new Timer();
        // Starts immediately and repeats every 1000 ms on a background timer thread; TimerMethod
        // ignores outgoing calls.
        SIPTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                TimerMethod();
            }
        }, 0, 1000);



        // to show call screen on sleep
        Window lWindow = getWindow();
        // These flags let the call screen appear over the lock screen and wake the display when a
        // call arrives while the device sleeps.
        lWindow.addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        lWindow.addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        lWindow.addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // From API 27 the activity method setTurnScreenOn is also used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
        {
            setTurnScreenOn(true);
            // acquire a wakelock (the WAKE_LOCK permission is needed)
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MyApp::MyWakelockTag");
            wakeLock.acquire(600000); //10 min

            wakeLock.release();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancelling the timer stops TimerMethod from running against a destroyed activity; the
        // ringback tone is stopped too.
        SIPTimer.cancel();
        StopCallingSound();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
            // Reads the buttons from the fragment's stored view; if that view is not ready the
            // exception is swallowed and both fields stay null.
            btnStartCall = (Button) mDialpadFragment.mView.findViewById(R.id.btnStartCall);
            btnEndCall = (Button) mDialpadFragment.mView.findViewById(R.id.btnEndCall);
        } catch(Exception ex)
        {
            String s = ex.getMessage();
        }
    }

    private class CallStatusListener implements CSIPCalling.OnSipStatusListener
    {

        @Override
        public void onCallStatusChange(final CEnums.CallStatus aCallStatus, final String aMessage)
        {
            // RingingBack leaves the message alone here so that it only replaces the label when
            // this screen has actually placed a call.
            if (aCallStatus != CEnums.CallStatus.RingingBack)
            {
                mStatusMessage = aCallStatus.getMessage();
            }

            // Callbacks may come from the SIP library's thread, so every view and sound change is
            // posted to the UI thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        switch (aCallStatus)
                        {
                            case Waiting: //yet to call
                                mIsCalling = false;
                                break;
                            case Ringing:
                                // Ringing and Error append the library's message to the status
                                // text, for example the status message followed by " - " and the
                                // detail string.
                                mStatusMessage += " - " + aMessage;
                                break;
                            case CallEnded:
                                StopCallingSound();
                                // Ended and busy calls return the controls to the start state for
                                // the current mode, so the user can dial again without leaving the
                                // screen.
                                ReadyToCall();
                                mIsCalling = false;
                                break;
                            case RingingBack:
                                if (mIsCalling)
                                {
                                    mStatusMessage = aCallStatus.getMessage();
                                    StartCallingSound();
                                }
                                break;
                            case CallBusy:
                            {
                                StopCallingSound();
                                //play busy sound
                                tacHelpers.PlaySoundFromAsset(InCallScreenActivity.this, "busy.mp3");
                                ReadyToCall();
                                mIsCalling = false;
                                break;
                            }
                            case CallEstablished:
                                StopCallingSound();
                                break;
                            case Error:
                                StopCallingSound();

                                mStatusMessage += " - " + aMessage;
                                mIsCalling = false;
                                break;
                            default:
                                break;
                        }

                        // Covers a call cancelled while ringing back: any new status other than
                        // RingingBack stops the tone, even one the switch ignores.
                        if (mCallStatus == CEnums.CallStatus.RingingBack && aCallStatus != CEnums.CallStatus.RingingBack)
                        {
                            // for canceling call before busy or established (MUST be done after other sets due above)
                            StopCallingSound();
                        }
                    } catch (Exception ex)
                    {
                        DialogBox.ShowError(InCallScreenActivity.this, ex.getMessage(), getString(R.string.word_error));
                    }

                    // apply last status
                    lblCallStatus.setText(mStatusMessage);
                }
            });
            mCallStatus = aCallStatus;
        }
    }

    /**
     * For incoming calls only, a missing current call means the caller hung up or the call was
     * terminated, so the screen closes itself.
     */
    private void TimerMethod()
    {
        if (mIsIncomming) // check for connected call / closed
        {
            Call incomingCall = CSIPCalling.GetCurrentCall();
            if (incomingCall == null)
            {
                StopRingTone();
                finish();
            }
        }
    }

    /**
     * Each tick posts to the UI thread and starts a fresh playback of the ringback asset,
     * replacing the player reference that StopCallingSound will stop.
     */
    private class CallingSoundTimer extends TimerTask
    {
        private boolean mIsCallingSound = false;

        @Override
        public void run()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The flag is set and cleared within one UI-thread run, so it only blocks
                    // re-entry during that same run.
                    if (mIsCallingSound)
                    {
                        return;
                    }
                    try
                    {
                        mIsCallingSound = true;
                        //play calling sound
                        mCallingSoundPlayer = tacHelpers.PlaySoundFromAsset(InCallScreenActivity.this, "ringbacktone.mp3");
                    } catch(Exception ex)
                    {
                        String s = ex.getMessage();
                    } finally
                    {
                        mIsCallingSound = false;
                    }
                }
            });
        }

    }

    ///// OOO OUTGOING START OOO /////
    private void InitOutgoingCall()
    {
        // Cancel is visible until a call is placed, letting the user leave the screen without
        // calling.
        lblCancel.setVisibility(View.VISIBLE);
        lblUpperTitle.setText(mOutgoingPhoneNumber);
        trowAnswerCall.setVisibility(TableRow.INVISIBLE);

        // reset speaker state, then switch it on
        mIsSpeakerMode = false;
        SpeakerSwitchCall();

        // Only the one-click mode uses these rows and listeners; manual mode relies on onCallClick
        // and onDeclineClick from the dialpad buttons instead.
        if (!mIsManualNumber)
        {
            trowEndOutgoingCall.setVisibility(TableRow.INVISIBLE);
            trowStartOutgoingCall.setVisibility(TableRow.VISIBLE);
            trowCallControls.setVisibility(TableRow.INVISIBLE);

            imgStartOutgoingCall.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // validate phone number
                        if (mOutgoingPhoneNumber.isEmpty())
                        {
                            // The message text is shown to the user in the error dialog by the
                            // NumberFormatException handler below.
                            throw new NumberFormatException("شماره تماس مشخص نیست");
                        }

                        String lTelNo = mOutgoingPhoneNumber;
                        if (mIsManualNumber)
                        {
                            // validate homa prefix
                            String lHomaSipPrefix = tacHelpers.getConfig("HomaSipPrefix");
                            String lPrefix = "";
                            // The prefix is compared only when the number is longer than it: with
                            // a configured prefix "90", "901234" is rejected, while "90" itself
                            // leaves lPrefix empty and passes.
                            if (lTelNo.length() > lHomaSipPrefix.length())
                            {
                                lPrefix = lTelNo.substring(0, lHomaSipPrefix.length());
                            }
                            if (lPrefix.equals(lHomaSipPrefix))
                            {
                                throw new NumberFormatException("شما اجازه تماس با خطوط شهری را ندارید");
                            }
                        }

                        //make call
                        CSIPCalling.mSIPCalling.makeAudioCall(mOutgoingPhoneNumber);

                        // Once the call is placed Cancel is hidden and the end-call row and
                        // in-call controls replace the start row.
                        lblCancel.setVisibility(View.INVISIBLE );

                        //update UI
                        trowStartOutgoingCall.setVisibility(TableRow.GONE);
                        trowEndOutgoingCall.setVisibility(TableRow.VISIBLE);
                        trowCallControls.setVisibility(TableRow.VISIBLE);

                        mIsCalling= true;
                    }
                    catch (NumberFormatException ex)
                    {
                        DialogBox.ShowError(InCallScreenActivity.this, ex.getMessage(), getString(R.string.word_error));
                    }
                    catch (Exception ex)
                    {
                        String s = ex.getMessage();
                    }
                }
            });

            imgDeclineAfterStartCall.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The tone is stopped before hanging up so it does not keep looping while the
                    // end-call status is awaited.
                    StopCallingSound();

                    // Only the end control is hidden here; the start controls come back when the
                    // CallEnded status reaches the listener and calls ReadyToCall.
                    WaitForDecline();

                    //decline call
                    CSIPCalling.mSIPCalling.endAudioCall();
                }
            });
        }


        // Cancel only closes the screen; it does not end a call.
        lblCancel.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    //close page
                    finish();
                }
                catch (Exception e)
                {
                }
            }
        });

    }

    /**
     * Hides the control that ends the call, picking the dialpad button or the table row according
     * to mIsManualNumber.
     */
    private void WaitForDecline()
    {
        //update UI
        if (mIsManualNumber)
        {
            // manual
            btnEndCall.setVisibility(Button.GONE);
        }
        else
        {
            // 1-click call
            trowEndOutgoingCall.setVisibility(TableRow.INVISIBLE);
        }
    }

    ///// OOO OUTGOING END OOO /////

    ///// INCOMMING START INCOMMING START INCOMMING START /////

    private void InitIncommingCall()
    {
        // Only the answer row is shown at first; end and in-call controls appear once the call is
        // accepted.
        trowAnswerCall.setVisibility(TableRow.VISIBLE);
        trowEndOutgoingCall.setVisibility(TableRow.INVISIBLE);
        trowStartOutgoingCall.setVisibility(TableRow.GONE);
        trowCallControls.setVisibility(TableRow.INVISIBLE);

        lblCancel.setVisibility(View.INVISIBLE);

        mIsSpeakerMode = false;
        SpeakerSwitchCall();

        // The caller's username is shown as the title when a call is already present; otherwise
        // the title keeps its layout text.
        Call incomingCall = CSIPCalling.GetCurrentCall();
        if (incomingCall != null)
        {
            String lPeerProfile = incomingCall.getRemoteAddress().getUsername();
            lblUpperTitle.setText(lPeerProfile);
        }

        // Answering accepts the call, unmutes speaker and microphone, swaps the answer row for the
        // end row and turns the speaker on.
        imgAnswer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Call incomingCall = CSIPCalling.GetCurrentCall();
                if (incomingCall != null)
                {
                    try
                    {
                        incomingCall.accept();

                        // unmute call
                        incomingCall.setSpeakerMuted(false);
                        incomingCall.setMicrophoneMuted(false);
                        incomingCall.setMicrophoneVolumeGain((float) 100.0);

                        // hide answer button and show decline button
                        trowEndOutgoingCall.setVisibility(TableRow.VISIBLE);
                        trowAnswerCall.setVisibility(TableRow.INVISIBLE);

                        // show call controls
                        trowCallControls.setVisibility(TableRow.VISIBLE);

                        CSIPCalling.SetSpeakerOn();
                    }
                    catch (Exception ex)
                    {
                        String s = ex.getMessage();
                    }
                }
            }
        });

        // Declining terminates the current call and closes the screen; with no call left it just
        // closes.
        imgDecline.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Call incomingCall = CSIPCalling.GetCurrentCall();
                if (incomingCall != null)
                {
                    try
                    {
                        StopRingTone();
                        incomingCall.terminate();

                        // close screen
                        finish();

                        trowCallControls.setVisibility(TableRow.VISIBLE);
                    }
                    catch (Exception ex)
                    {
                        String s = ex.getMessage();
                    }
                }
                else
                {
                    finish();
                }
            }
        });

        // For incoming calls this end button hangs up directly through the call object, unlike the
        // outgoing handler which goes through endAudioCall.
        imgDeclineAfterStartCall.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Call incomingCall = CSIPCalling.GetCurrentCall();
                if (incomingCall != null)
                {
                    try
                    {
                        StopRingTone();
                        incomingCall.terminate();

                        // close screen
                        finish();

                        trowCallControls.setVisibility(TableRow.VISIBLE);
                    }
                    catch (Exception ex)
                    {
                        String s = ex.getMessage();
                    }
                }
                else
                {
                    finish();
                }
            }
        });


    }

    private void StopRingTone()
    {

    }

    ///// INCOMMING END INCOMMING END INCOMMING END /////

    private void StartCallingSound()
    {
        if (mCallingSoundPlayer != null)
        {
            return;
        }
        mCallingSoundPlayer = tacHelpers.PlaySoundFromAsset(this, "ringbacktone.mp3");
        // the tone is one 2 s cycle; the timer plays it again until StopCallingSound
        CSTimer = new Timer();
        CSTimer.schedule(new CallingSoundTimer(), 2000, 2000);
    }

    /**
     * Does nothing unless a tone player exists; otherwise it stops the current playback, clears
     * the reference so the tone can start again, and cancels the replay timer.
     */
    private void StopCallingSound()
    {
        try
        {
            if (mCallingSoundPlayer != null)
            {
                mCallingSoundPlayer.stop();
                mCallingSoundPlayer = null;

                CSTimer.cancel();
                CSTimer.purge();
            }
        } catch(Exception ex)
        {
        }
    }

    /**
     * Returns the controls to the before-call state: Cancel shown, start control shown and end
     * control hidden in the current mode, and in-call controls hidden.
     */
    private void ReadyToCall()
    {
        lblCancel.setVisibility(View.VISIBLE);
        if (mIsManualNumber)
        {
            btnStartCall.setVisibility(Button.VISIBLE);
            btnEndCall.setVisibility(Button.GONE);
        }
        else
        {
            trowStartOutgoingCall.setVisibility(TableRow.VISIBLE);
            trowEndOutgoingCall.setVisibility(TableRow.INVISIBLE);
        }
        trowCallControls.setVisibility(TableRow.INVISIBLE);
    }

    /**
     * Edits the manual number from the pressed button's text, lower-cased so "DEL" and "del"
     * match: "123" with del gives "12", clear gives "", and any other text is appended.
     */
    public void onDigitClick(View v)
    {
        // Perform action on click
        try
        {
            Button lDialButton = (Button) v;
            String lDigit = lDialButton.getText().toString().toLowerCase();
            int lLen = mOutgoingPhoneNumber.length();
            int lLastIndex = lLen- 1;

            if (lDigit.equals("del"))
            {
                // Deleting from an empty number is ignored, which keeps substring from getting an
                // end index of -1.
                if (lLen > 0)
                {
                    mOutgoingPhoneNumber = mOutgoingPhoneNumber.substring(0, lLastIndex);
                }
            }
            else if (lDigit.equals("clear"))
            {
                mOutgoingPhoneNumber = "";
            }
            else if (!lDigit.isEmpty())
            {
                mOutgoingPhoneNumber += lDigit;
            }

            lblUpperTitle.setText(mOutgoingPhoneNumber);
        } catch(Exception ex)
        {
            String s = ex.getMessage();
        }

    }

    /**
     * Manual-mode counterpart of the one-click start handler: the same empty-number and prefix
     * checks, then the call is placed and the dialpad buttons swap start for end.
     */
    public void onCallClick(View v)
    {
        // Perform action on click
        try
        {
            // validate phone number
            if (mOutgoingPhoneNumber.isEmpty())
            {
                throw new NumberFormatException("شماره تماس مشخص نیست");
            }

            String lTelNo = mOutgoingPhoneNumber;
            if (mIsManualNumber)
            {
                // validate homa prefix
                String lHomaSipPrefix = tacHelpers.getConfig("HomaSipPrefix");
                String lPrefix = "";
                if (lTelNo.length() > lHomaSipPrefix.length())
                {
                    lPrefix = lTelNo.substring(0, lHomaSipPrefix.length());
                }
                if (lPrefix.equals(lHomaSipPrefix))
                {
                    throw new NumberFormatException("شما اجازه تماس با خطوط شهری را ندارید");
                }
            }

            //make call
            CSIPCalling.mSIPCalling.makeAudioCall(mOutgoingPhoneNumber);

            lblCancel.setVisibility(View.INVISIBLE );

            //update UI
            btnStartCall.setVisibility(Button.GONE);
            btnEndCall.setVisibility(Button.VISIBLE);
            trowCallControls.setVisibility(TableRow.VISIBLE);

            mIsCalling= true;
        }
        catch (NumberFormatException ex)
        {
            DialogBox.ShowError(InCallScreenActivity.this, ex.getMessage(), getString(R.string.word_error));
        }
        catch (Exception ex)
        {
            String s = ex.getMessage();
        }
    }

    /**
     * Manual-mode end handler; like the one-click version it stops the tone, hides the end button
     * and leaves restoring the start button to the CallEnded status.
     */
    public void onDeclineClick(View v)
    {
        // Perform action on click
        try
        {
            StopCallingSound();

            WaitForDecline();

            //decline call
            CSIPCalling.mSIPCalling.endAudioCall();
        }
        catch (Exception ex)
        {
            String s = ex.getMessage();
        }
    }

    /**
     * Toggles the speaker; when turning on, the flag takes SetSpeakerOn's result, so a switch that
     * fails leaves the flag off and the icon shows speaker off.
     */
    private void SpeakerSwitchCall()
    {
        //switch speaker on/off
        try
        {
            mIsSpeakerMode = !mIsSpeakerMode;

            if (!mIsSpeakerMode)
            {
                // force set to false
                CSIPCalling.SetSpeakerOff();
            }
            else
            {
                // on/off as in user set
                mIsSpeakerMode = CSIPCalling.SetSpeakerOn();
            }

            if (mIsSpeakerMode)
            {
                imgSpeaker.setImageResource(R.mipmap.speaker_on);
            }
            else
            {
                imgSpeaker.setImageResource(R.mipmap.speaker_off);
            }
        }
        catch (Exception ex)
        {
            String s = ex.getMessage();
        }
    }

    /**
     * Flips the current call's microphone mute and shows the red icon while muted; with no current
     * call the exception is swallowed and nothing changes.
     */
    private void MuteCall()
    {
        try
        {
            Call incomingCall = CSIPCalling.GetCurrentCall();

            boolean lIsMuted = incomingCall.getMicrophoneMuted();
            if (!lIsMuted)
            {
                incomingCall.setMicrophoneMuted(true);
                imgMute.setImageResource(R.mipmap.mute_red);
            }
            else
            {
                incomingCall.setMicrophoneMuted(false);
                imgMute.setImageResource(R.mipmap.mute_black);
            }
        }
        catch (Exception ex)
        {
            String s = ex.getMessage();
        }
    }

}
