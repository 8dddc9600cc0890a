/*
 * Walks the exit item of the main screen's drawer through both of its outcomes with the AppHarness
 * rule. While logged in and on call, the item only shows a message and the main screen stays open.
 * Once GoOnCall is called a second time and OnCallId reads 0, the item finishes the main screen
 * with RESULT_OK. That result is then handed to the login screen, which finishes too, and
 * destroying the login controller leaves the process marked as killed.
 */
package com.lorvinex.homa;

import static com.lorvinex.homa.AppHarness.Message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Process;

import com.google.android.material.navigation.NavigationView;
import com.lorvinex.taclibrary.Classes.CStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** Exit (J29) from the main screen's drawer: refused while on call, else the app closes. */
@RunWith(RobolectricTestRunner.class)
public class ExitAppTest {
    @Rule
    public AppHarness mApp = new AppHarness();

    @Test
    public void exitIsRefusedOnCallElseTheAppCloses() {
        LoginActivity lLogin = mApp.Start();
        TaskMonitoringActivity lMain = mApp.Login(lLogin, 0, "1234");
        NavigationView lNav = lMain.findViewById(R.id.nav_view);
        mApp.GoOnCall(lMain);
        assertTrue(CStatus.OnCallId > 0);

        lNav.getMenu().performIdentifierAction(R.id.nav_exit, 0);
        assertTrue(Message().endsWith("ابتدا از حالت آماده به کار خارج شوید"));
        assertFalse(lMain.isFinishing());

        mApp.GoOnCall(lMain); // off call
        assertEquals(0, CStatus.OnCallId);
        lNav.getMenu().performIdentifierAction(R.id.nav_exit, 0);
        assertTrue(lMain.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lMain).getResultCode());

        // Robolectric does not pass results between activities, so the main screen's intent and
        // result are fed to the login screen here and the main looper is idled to run its handler.
        shadowOf(lLogin).receiveResult(lMain.getIntent(), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lLogin.isFinishing());
        mApp.mLoginController.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
