/*
 * Tests the call-center agent client against CallCenterServer on a loopback port. Each test starts
 * a server with one agent and builds a client whose listener appends one text per event to a list.
 * The server is stopped in finally, so a failed assertion still frees the port. Events are awaited
 * by polling the list's size while the main looper is idled, so callbacks posted to it also run.
 */
package com.lorvinex.taclibrary.Classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import callcenter.CallCenterServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The call-center agent client against the call-center stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CCallCenterTest {

    /** The call-center stand-in with agent 501 / pw, started on a free port. */
    private static CallCenterServer Server() throws Exception {
        CallCenterServer lServer = new CallCenterServer(0);
        lServer.AddAgent("501", "pw");
        lServer.Start();
        return lServer;
    }

    /** A client of aServer whose listener writes each event into aEvents. */
    private static CCallCenter Client(CallCenterServer aServer, List<String> aEvents) {
        // The client takes an Activity context, so a bare Activity is built and set up. Each
        // listener method records the event name and at most its first argument, which tests
        // compare as the list's string form.
        return new CCallCenter(Robolectric.buildActivity(Activity.class).setup().get(), "127.0.0.1", aServer.GetPort(),
                new CCallCenter.CallCenterListener() {
                    public void OnRinging(String aExt) { aEvents.add("Ringing " + aExt); }
                    public void OnNewCall(String aParam1, String aParam2, String aParam3) { aEvents.add("NewCall " + aParam1); }
                    public void OnEndCall() { aEvents.add("EndCall"); }
                    public void OnError(String aMessage) { aEvents.add("Error " + aMessage); }
                    public void OnDisconnect() { aEvents.add("Disconnect"); }
                    public void OnEndRinging() { aEvents.add("EndRinging"); }
                });
    }

    /**
     * A wrong password is refused with the server's message, and the right one logs in. A ring for
     * the caller returns extension 201. After the answer, the events must read ringing,
     * end-ringing, new call, in that order, before transfer to IVR and log-off succeed.
     */
    @Test
    public void agentLogsInAndIsRung() throws Exception {
        CallCenterServer lServer = Server();
        final List<String> lEvents = new ArrayList<>();
        CCallCenter lClient = Client(lServer, lEvents);
        try {
            assertTrue(lClient.Connect());
            assertFalse(lClient.Login("201", "501", "wrong"));
            assertEquals("agent number or password is wrong", lClient.getMessage());
            assertTrue(lClient.Login("201", "501", "pw"));

            // The client takes one event per read, so the agent picks up once the ringing has come.
            assertEquals("201", lServer.Ring("09121234567"));
            WaitForEvents(lEvents, 1);
            assertTrue(lServer.Answer("201"));
            // WaitForEvents never fails on its own; the toString assertion below is what catches
            // missing or reordered events.
            WaitForEvents(lEvents, 3);
            assertEquals("[Ringing 201, EndRinging, NewCall 09121234567]", lEvents.toString());
            assertTrue(lClient.TransferToIVR("201", "7"));
            assertTrue(lClient.LogOff());
        } finally {
            lServer.Stop();
        }
    }

    /**
     * With a 1000 ms timeout, the 1700 ms sleep leaves the connection quiet long enough for a
     * keep-alive. The ring is sent 200 ms later from another thread, while that exchange may be
     * under way, and must still reach the listener as Ringing 201.
     */
    @Test
    public void ringDuringKeepAliveReachesTheAgent() throws Exception {
        CallCenterServer lServer = Server();
        final List<String> lEvents = new ArrayList<>();
        CCallCenter lClient = Client(lServer, lEvents);
        try {
            lClient.setTimeout(1000);
            assertTrue(lClient.Connect());
            assertTrue(lClient.Login("201", "501", "pw"));
            // a quiet second makes the client send its keep-alive; the caller rings meanwhile
            Thread.sleep(1700);
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                lServer.Ring("09121234567");
            }).start();
            WaitForEvents(lEvents, 1);
            assertEquals("[Ringing 201]", lEvents.toString());
            assertTrue(lClient.LogOff());
        } finally {
            lServer.Stop();
        }
    }

    /**
     * Built without a listener, the client must still connect and disconnect. Login and
     * TransferToIVR return false before Connect instead of throwing.
     */
    @Test
    public void clientWithoutListenerOrConnection() throws Exception {
        CallCenterServer lServer = Server();
        CCallCenter lClient = new CCallCenter(Robolectric.buildActivity(Activity.class).setup().get(), "127.0.0.1", lServer.GetPort());
        try {
            // nothing can be sent before Connect
            assertFalse(lClient.Login("201", "501", "pw"));
            assertFalse(lClient.TransferToIVR("201", "7"));
            assertTrue(lClient.Connect());
            assertTrue(lClient.Disconnect());
        } finally {
            lServer.Stop();
        }
    }

    /**
     * Polls every 50 ms for up to 10 s, idling the main looper each round, and returns quietly on
     * timeout.
     */
    private static void WaitForEvents(List<String> aEvents, int aCount) throws InterruptedException {
        long lEnd = System.currentTimeMillis() + 10000;
        while (aEvents.size() < aCount && System.currentTimeMillis() < lEnd) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
