/*
 * Exercises the login screen through AppHarness: launching it, syncing with the test server's
 * store, and logging in with a user index and a password. Tests that change server data do it
 * through GetStore before or after Start and Launch, then trigger a sync with the reload item or a
 * fresh launch. They wait with WaitFor, since sync and login answers come back off the main
 * thread. Refused tablets are checked by the shared AssertRefused helpers, which expect the status
 * dialog first and the same message again on a login attempt.
 */
package com.lorvinex.homa;

import static com.lorvinex.homa.AppHarness.Count;
import static com.lorvinex.homa.AppHarness.Message;
import static com.lorvinex.homa.AppHarness.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import backend.TestServer;

import com.google.android.material.navigation.NavigationView;
import com.lorvinex.taclibrary.Classes.CEnums;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Start-up, tablet gate, data sync and login (J1-J4, J6) against the back-end replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public AppHarness mApp = new AppHarness();

    @Test
    public void startUpOpensDatabaseStartsGpsAndSyncs() {
        LoginActivity lLogin = mApp.Launch();
        // The local database file is created on external storage at start-up.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "LorvinexDB/tachoma.db").exists());
        assertTrue(((TextView) lLogin.findViewById(R.id.lblVersionName)).getText().toString().startsWith("نگارش"));
        assertTrue(lLogin.findViewById(R.id.btnLogin).isEnabled());

        mApp.FeedGps();
        assertTrue(CStatus.IsValidGPS());

        // network detection starts the sync, which finds this tablet confirmed
        WaitFor(() -> "3".equals(CStatus.TabletId));
    }

    @Test
    public void loginOpensMainScreenWithServerOnCall() throws Exception {
        LoginActivity lLogin = mApp.Start();
        // An on-call row for user 12 on tablet 3 already exists on the server, so login must
        // report its generated id as CStatus.OnCallId.
        long lOnCallId = mApp.GetStore().Insert("INSERT INTO OnCall (TabletUserId, TabletId, AreaId, StartDT) VALUES (12, 3, 1, LOCALTIMESTAMP(3))");
        TaskMonitoringActivity lMain = mApp.Login(lLogin, 0, "1234");
        assertEquals(12, CStatus.TabletUserId);
        assertEquals(lOnCallId, CStatus.OnCallId);
        NavigationView lNav = lMain.findViewById(R.id.nav_view);
        assertTrue(lNav.getMenu().findItem(R.id.nav_oncall_on).isChecked());
    }

    @Test
    public void emptyOrWrongPasswordIsRefused() {
        LoginActivity lLogin = mApp.Start();
        EditText lPassword = lLogin.findViewById(R.id.password);
        AppHarness.TypeLogin(lLogin, 1, "");
        // An empty password is refused locally and at once; the wrong password needs the server's
        // answer, hence the WaitFor below.
        assertEquals(lLogin.getString(R.string.error_field_required), String.valueOf(lPassword.getError()));

        AppHarness.TypeLogin(lLogin, 1, "1234");
        WaitFor(() -> lPassword.getError() != null && lPassword.getError().toString().equals(lLogin.getString(R.string.error_invalid_login)));
        assertNull(shadowOf(lLogin).getNextStartedActivity());
    }

    /** aLogin shows the tablet-status message aMessage and refuses the login with it. */
    private static void AssertRefused(LoginActivity aLogin, String aMessage) {
        // The expected text is the tablet-status clause and the status message, on two lines.
        String lExpected = aLogin.getString(R.string.clause_tablet_status) + "\n" + aMessage;
        WaitFor(() -> Message().equals(lExpected));
        // The dialog is dismissed first, so the second Message() read shows that the login attempt
        // raised the same message again.
        AppHarness.Press(android.content.DialogInterface.BUTTON_POSITIVE);

        AppHarness.TypeLogin(aLogin, 0, "1234");
        assertEquals(lExpected, Message());
        assertNull(shadowOf(aLogin).getNextStartedActivity());
    }

    private void AssertRefused(String aMessage) {
        AssertRefused(mApp.Launch(), aMessage);
        // A refused tablet never receives user data, so the Tbl_TabletUser table is never created
        // locally.
        assertEquals(0, Count("SELECT * FROM sqlite_master WHERE name = 'Tbl_TabletUser'"));
    }

    @Test
    public void tabletUnderReviewIsRefused() {
        mApp.mHardwareId = TestServer.UNCONFIRMED_HW;
        AssertRefused(CEnums.TabletStatus.Checking.getMessage());
    }

    @Test
    public void revokedTabletIsRefusedAfterSync() throws Exception {
        LoginActivity lLogin = mApp.Start();
        // Status 3 is set on the server after a normal start, so only the next sync through the
        // reload item can bring the refusal.
        mApp.GetStore().Exec("UPDATE Tbl_Tablet SET TabletStatusId = 3 WHERE HardwareId = ?", AppHarness.CONFIRMED_HW);
        lLogin.getWindow().getDecorView().findViewById(R.id.action_reload).performClick();
        AssertRefused(lLogin, CEnums.TabletStatus.NotConfirm.getMessage());
    }

    @Test
    public void unknownTabletIsRefused() {
        mApp.mHardwareId = "TAB-9999";
        AssertRefused(mApp.mApp.getString(R.string.clause_tablet_not_found));
    }

    @Test
    public void syncIconFetchesChangesAndRunsServerScripts() throws Exception {
        LoginActivity lLogin = mApp.Start();
        // Counts after the initial sync, as given by the server's fixture data.
        assertEquals(2, Count("SELECT * FROM Tbl_TabletUser"));
        assertEquals(16, Count("SELECT * FROM Tbl_TabletUserAbility"));
        assertEquals(1, Count("SELECT * FROM Tbl_Config WHERE ConfigName = 'HomaSipPrefix'"));
        assertEquals(1, Count("SELECT * FROM Tbl_Tablet WHERE TabletStatusId = '4'"));

        mApp.GetStore().Exec("UPDATE Tbl_TabletUser SET UserName = 'user2b', UpdateDT = LOCALTIMESTAMP(3) WHERE TabletUserId = 13");
        mApp.GetStore().Exec("INSERT INTO Tbl_SQLScript (SQLScriptId, IsBefore, SQLScript) VALUES (1, 0, ?)", "CREATE TABLE TblPushed (Id INTEGER)");
        // unchanged on the server, so the incremental sync does not bring it back
        DatabaseHelper.ExecNoneQuery("DELETE FROM Tbl_Area WHERE AreaId = 2");

        lLogin.getWindow().getDecorView().findViewById(R.id.action_reload).performClick();
        // The wait covers the changed user name, the sync dialog closing and the table created by
        // the pushed script, since these complete at different moments.
        WaitFor(() -> Count("SELECT * FROM Tbl_TabletUser WHERE UserName = 'user2b'") == 1 && !AppHarness.IsSyncShowing()
                && Count("SELECT * FROM sqlite_master WHERE name = 'TblPushed'") == 1);
        assertEquals(0, Count("SELECT * FROM Tbl_Area WHERE AreaId = 2"));
        assertFalse(AppHarness.IsSyncShowing());
    }

    @Test
    public void loginWithNoUsersInTheAreaIsRefused() throws Exception {
        // Every server user is moved to area 2, leaving no user in the tablet's area.
        mApp.GetStore().Exec("UPDATE Tbl_TabletUser SET BaseAreaId = 2");
        LoginActivity lLogin = mApp.Launch();
        // Login is tried only after the sync is done and the MP feeder key table exists, so the
        // refusal cannot come from an incomplete sync.
        WaitFor(() -> "3".equals(CStatus.TabletId) && Count("SELECT * FROM sqlite_master WHERE name='Tbl_MPFeederKey'") > 0
                && AppHarness.IsSyncDone(lLogin));
        AppHarness.TypeLogin(lLogin, 0, "1234");
        assertNull(shadowOf(lLogin).getNextStartedActivity());
    }

    @Test
    public void loginAsksForTheOnCallOffTheScreensThread() throws Exception {
        LoginActivity lLogin = mApp.Start();
        // the server answers nothing for 6 s
        mApp.HoldServer(6000);
        long lStart = System.nanoTime();
        AppHarness.TypeLogin(lLogin, 0, "1234");
        // About half a second of looper work while the server is held; if the on-call request
        // blocked the main thread, these idles would wait out the 6 s delay and the 3 s bound
        // below would fail.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            AppHarness.Idle();
        }
        assertTrue(System.nanoTime() - lStart < 3_000_000_000L);
        // The main screen starts once the held answer arrives.
        WaitFor(() -> shadowOf(lLogin).getNextStartedActivity() != null);
    }
}
