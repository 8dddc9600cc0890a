/*
 * Drives the crew's SIP phone end to end through AppHarness: setUp gives user1 SIP credentials and
 * stubs media playback, and each test logs in with a server address and waits for a SIP state. It
 * then works the phone through the menu item, InCallScreenActivity or FloatingWidgetService.
 * Activities and services the app starts are taken from Robolectric's started queues and built by
 * the test, while Core.simulateIncomingCall and Core.RING_TIME_MS drive the far end.
 */
package com.lorvinex.taclibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;

import com.lorvinex.homa.AppHarness;
import com.lorvinex.homa.TaskMonitoringActivity;
import com.lorvinex.taclibrary.Classes.CEnums;
import com.lorvinex.taclibrary.Classes.CSIPCalling;
import com.lorvinex.taclibrary.Classes.CTaskManager;
import com.lorvinex.taclibrary.Tools.FloatingWidgetService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** SIP phone of the logged-in crew: registration, an outgoing call, incoming calls. */
@RunWith(RobolectricTestRunner.class)
public class SipCallTest {
    /**
     * Gives each test the started application, its data store and the Start and Login calls used
     * below.
     */
    @Rule
    public AppHarness mApp = new AppHarness();

    /**
     * The activity left by LogIn; the phone menu item starts the in-call screen from it.
     */
    private TaskMonitoringActivity mMain;

    @Before
    public void setUp() throws Exception {
        // user1 gets SIP number 2001 and password pw so that logging in registers a SIP account.
        mApp.GetStore().Exec("UPDATE Tbl_TabletUser SET SipNumber = ?, SipPassword = ? WHERE UserName = 'user1'", "2001", "pw");
        // Every media source reports a 2090 ms duration and no preparation delay, so the ringback
        // player can prepare and start under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(aSource -> new ShadowMediaPlayer.MediaInfo(2090, 0));
    }

    /** Logs user1 in with HomaSipAddress aSipAddress and waits for the SIP state aState. */
    private void LogIn(String aSipAddress, CEnums.SipState aState) throws Exception {
        // Written before Login so the registration that follows login uses this address.
        mApp.GetStore().Exec("UPDATE Tbl_Config SET ConfigValue = ? WHERE ConfigName = 'HomaSipAddress'", aSipAddress);
        mMain = mApp.Login(mApp.Start(), 0, "1234");
        AppHarness.WaitFor(() -> CSIPCalling.sipState == aState);
    }

    private void LogIn() throws Exception {
        LogIn("sip.homa.local", CEnums.SipState.READY_TO_CALL);
    }

    private static String Status(InCallScreenActivity aScreen) {
        return ((TextView) aScreen.findViewById(R.id.lblCallStatus)).getText().toString();
    }

    /**
     * Clicks every Button in the tree whose text equals aText, searching depth first; a Button is
     * not a ViewGroup, so the loop only descends through containers.
     */
    private static void Press(View aView, String aText) {
        if (aView instanceof Button && ((Button) aView).getText().toString().equals(aText))
            aView.performClick();
        for (int i = 0; aView instanceof ViewGroup && i < ((ViewGroup) aView).getChildCount(); i++)
            Press(((ViewGroup) aView).getChildAt(i), aText);
    }

    @Test
    public void registersAndCallsThroughDialpad() throws Exception {
        LogIn();
        MenuItemImpl lPhone = (MenuItemImpl) CTaskManager.SipPhoneProgressHandler.menuProgressBar;
        // Lets 200 ms of posted main-looper work run so the menu icon reflects the new SIP state.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(R.drawable.ic_phone_online, shadowOf(lPhone.getIcon()).getCreatedFromResId());

        // The phone item starts InCallScreenActivity from mMain; the test builds that activity
        // from the started intent because Robolectric does not launch it.
        lPhone.invoke();
        InCallScreenActivity lScreen = Robolectric.buildActivity(InCallScreenActivity.class,
                shadowOf(mMain).getNextStartedActivity()).setup().get();
        View lPad = lScreen.findViewById(R.id.frame_dialpad);
        assertEquals(View.VISIBLE, lPad.getVisibility());
        // the dialpad's own buttons drive this call; the table-row ones wait for a call
        for (int lRow : new int[] {R.id.trowStartOutgoingCall, R.id.trowEndOutgoingCall, R.id.trowCallControls})
            assertEquals(View.INVISIBLE, lScreen.findViewById(lRow).getVisibility());
        // a city line (HomaSipPrefix first) is refused
        Press(lPad, "9");
        Press(lPad, "1");
        Press(lPad, "تماس");
        // The refusal is shown in an alert dialog and no call is created.
        assertEquals("شما اجازه تماس با خطوط شهری را ندارید", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(CSIPCalling.GetCurrentCall());

        // clear empties the typed digits, so the number dialled next is 2002 rather than 912002.
        Press(lPad, "clear");
        for (String lDigit : new String[] {"2", "0", "0", "2"})
            Press(lPad, lDigit);
        Press(lPad, "تماس");
        // Idling runs the call callbacks, which set the ringing-back status and start
        // mCallingSoundPlayer.
        ShadowLooper.idleMainLooper();
        Call lCall = CSIPCalling.GetCurrentCall();
        assertEquals("2002", lCall.getRemoteAddress().getUsername());
        assertEquals(CEnums.CallStatus.RingingBack.getMessage(), Status(lScreen));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(lScreen.mCallingSoundPlayer).getState());

        lScreen.findViewById(R.id.imgMute).performClick();
        lScreen.findViewById(R.id.imgSpeaker).performClick();
        assertTrue(lCall.getMicrophoneMuted());
        // After one click of each button, the call's microphone is muted and the phone's
        // speakerphone is off.
        AudioManager lAudio = (AudioManager) lScreen.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(lAudio.isSpeakerphoneOn());

        // Advancing the looper clock by Core.RING_TIME_MS lets the called side answer; once
        // streams run, the status turns to established and the ringback player is set to null.
        ShadowLooper.idleMainLooper(Core.RING_TIME_MS, TimeUnit.MILLISECONDS);
        assertEquals(Call.State.StreamsRunning, lCall.getState());
        assertEquals(CEnums.CallStatus.CallEstablished.getMessage(), Status(lScreen));
        assertNull(lScreen.mCallingSoundPlayer);

        // The dialpad's hang-up button ends the call; after idling, the call is Released and
        // CSIPCalling no longer holds a current call.
        Press(lPad, "قطع تماس");
        ShadowLooper.idleMainLooper();
        assertEquals(Call.State.Released, lCall.getState());
        assertEquals(CEnums.CallStatus.CallEnded.getMessage(), Status(lScreen));
        assertNull(CSIPCalling.GetCurrentCall());
    }

    @Test
    public void failedRegistrationShowsItsMessageInsteadOfDialpad() throws Exception {
        // With this address registration ends in REGISTERING_FAILED, which the menu icon shows
        // after 200 ms.
        LogIn("pbx grid", CEnums.SipState.REGISTERING_FAILED);
        MenuItemImpl lPhone = (MenuItemImpl) CTaskManager.SipPhoneProgressHandler.menuProgressBar;
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(R.drawable.ic_phone_failed, shadowOf(lPhone.getIcon()).getCreatedFromResId());

        // Pressing the phone then opens no screen and shows the failure message instead.
        lPhone.invoke();
        assertNull(shadowOf(mMain).getNextStartedActivity());
        assertEquals("No server address", AppHarness.MessageText());
    }

    @Test
    public void incomingCallAnsweredThenEndedByCaller() throws Exception {
        LogIn();
        // Idling lets the incoming call reach the app, which starts the call screen from the
        // application context with IncommingState set to Incomming.
        Call lCall = Core.simulateIncomingCall("3003");
        shadowOf(Looper.getMainLooper()).idle();
        Intent lIntent = shadowOf(mApp.mApp).getNextStartedActivity();
        assertEquals("Incomming", lIntent.getStringExtra("IncommingState"));
        // Exactly one activity is started for the call.
        assertNull(shadowOf(mApp.mApp).getNextStartedActivity());
        InCallScreenActivity lScreen = Robolectric.buildActivity(InCallScreenActivity.class, lIntent).setup().get();
        assertEquals("3003", ((TextView) lScreen.findViewById(R.id.lblUpperTitle)).getText().toString());

        // Answering from the screen moves the call to StreamsRunning once the looper is idle.
        lScreen.findViewById(R.id.imgAnswer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Call.State.StreamsRunning, lCall.getState());
        lScreen.findViewById(R.id.imgMute).performClick();
        assertTrue(lCall.getMicrophoneMuted());

        // When the caller hangs up, the screen finishes by itself; WaitFor polls until it does.
        lCall.terminate();
        AppHarness.WaitFor(lScreen::isFinishing);
    }

    @Test
    public void incomingCallInFloatingWidget() throws Exception {
        LogIn();
        // With overlay permission granted, the incoming call starts FloatingWidgetService rather
        // than an activity; the test creates the service from that intent and runs onStartCommand
        // with flags 0 and startId 1.
        ShadowSettings.setCanDrawOverlays(true);
        Call lCall = Core.simulateIncomingCall("3004");
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<FloatingWidgetService> lService = Robolectric.buildService(FloatingWidgetService.class,
                shadowOf(mApp.mApp).getNextStartedService()).create().startCommand(0, 1);
        List<View> lViews = Windows();
        // The widget is the last view added to the window manager.
        View lWidget = lViews.get(lViews.size() - 1);
        assertEquals("3004", ((TextView) lWidget.findViewById(R.id.lblUpperTitle)).getText().toString());

        lWidget.findViewById(R.id.imgAnswer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Call.State.StreamsRunning, lCall.getState());
        lWidget.findViewById(R.id.imgMute).performClick();
        assertTrue(lCall.getMicrophoneMuted());
        // speaker on and off again: the caller is still heard
        lWidget.findViewById(R.id.imgSpeaker).performClick();
        lWidget.findViewById(R.id.imgSpeaker).performClick();
        assertFalse(lCall.getSpeakerMuted());

        // Ending the call from the widget releases it, makes the service stop itself and removes
        // the widget window.
        lWidget.findViewById(R.id.imgEndCall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Call.State.Released, lCall.getState());
        assertTrue(shadowOf(lService.get()).isStoppedBySelf());
        assertFalse(Windows().contains(lWidget));
    }

    /**
     * Views currently added through the application's WindowManager, read from Robolectric's
     * shadow.
     */
    private List<View> Windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(mApp.mApp.getSystemService(WindowManager.class))).getViews();
    }
}
