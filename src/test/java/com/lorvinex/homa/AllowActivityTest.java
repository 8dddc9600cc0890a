/*
 * Drives RequestAllowActivity and InvalidateAllowActivity under Robolectric against the back-end
 * replacement that AppHarness runs. Before each test it starts the app, logs in user 0 with 1234
 * and goes on call. Open builds each screen for job 1002 with a chosen starting AllowStatusId. The
 * tests check the info label, the local TblRequestAllow status and the server's Allow row, wait
 * for poll results with AppHarness.WaitFor, and expect a finished screen to return RESULT_OK.
 */
package com.lorvinex.homa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorvinex.homa.Classes.CAppEnums.AllowStatus;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.sql.SQLException;

/**
 * Work permit of a planned job (J15) and its invalidation before Done (J16) against the back-end
 * replacement, which grants either on its second poll. The screens are opened with the intents
 * TaskMonitoringActivity.OpenOutage and the MP/LP Done check build for planned job 1002 (MP).
 */
@RunWith(RobolectricTestRunner.class)
public class AllowActivityTest {
    /**
     * Each test gets its own AppHarness, so app and server state start fresh.
     */
    @Rule
    public AppHarness mApp = new AppHarness();

    @Before
    public void setUp() {
        mApp.GoOnCall(mApp.Login(mApp.Start(), 0, "1234"));
    }

    private <T extends Activity> T Open(Class<T> aClass, int aAllowStatusId) {
        // AllowStatusId is the screen's starting status. It is 0 for a fresh request, Accepted's
        // value for an invalidation, and New's to pick up polling of a pending request.
        Intent lIntent = new Intent(mApp.mApp, aClass).putExtra("AllowStatusId", aAllowStatusId).putExtra("JobId", 1002L)
                .putExtra("OutageTypeId", 5).putExtra("DisconnectGroupId", 1002).putExtra("DisconnectGroupSetId", 77);
        return Robolectric.buildActivity(aClass, lIntent).setup().get();
    }

    private static String Info(Activity aActivity) {
        return ((TextView) aActivity.findViewById(R.id.lblAllowInfo)).getText().toString();
    }

    private static int LocalStatus() {
        // Reads job 1002's status from the app's local table; try-with-resources closes the
        // cursor.
        try (Cursor lCr = DatabaseHelper.ExecSQl("SELECT AllowStatusId FROM TblRequestAllow WHERE JobId = 1002")) {
            return DatabaseHelper.GetInt(lCr, "AllowStatusId");
        }
    }

    private String ServerAllow() {
        try {
            // CONCAT gives status/info, such as 6/3001 after the grant. The info part may be
            // empty, as in 13/.
            return (String) mApp.GetStore().Value("SELECT CONCAT(AllowStatusId, '/', AllowInfo) FROM Allow WHERE JobId = 1002");
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private static void AssertClosedOK(Activity aActivity) {
        assertTrue(aActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(aActivity).getResultCode());
    }

    @Test
    public void permitRequestIsPolledUntilGranted() {
        RequestAllowActivity lActivity = Open(RequestAllowActivity.class, 0);
        assertEquals(AllowStatus.None.getMessage(), Info(lActivity));

        lActivity.findViewById(R.id.btnRequestAllow).performClick();
        assertEquals(AllowStatus.New.getMessage(), Info(lActivity));
        // the 10 s poller's first check follows at once; the replacement grants on it
        AppHarness.WaitFor(() -> Info(lActivity).startsWith(AllowStatus.Accepted.getMessage()));
        assertEquals(6, LocalStatus());
        assertEquals("6/3001", ServerAllow());

        // Once the permit is granted, a second click on the same button closes the screen.
        lActivity.findViewById(R.id.btnRequestAllow).performClick();
        AssertClosedOK(lActivity);
    }

    @Test
    public void manualPermitNumberIsQueued() {
        RequestAllowActivity lActivity = Open(RequestAllowActivity.class, 0);
        ((CheckBox) lActivity.findViewById(R.id.chkIsManualAllow)).setChecked(true);
        lActivity.findViewById(R.id.btnSaveManualAllow).performClick();
        // Saving a manual permit without a number shows a validation alert and keeps the screen
        // open.
        assertEquals("لطفا شماره اجازه کار را مشخص نمایید", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(lActivity.isFinishing());

        ((TextView) lActivity.findViewById(R.id.txtManualAllowNumber)).setText("4711");
        lActivity.findViewById(R.id.btnSaveManualAllow).performClick();
        AssertClosedOK(lActivity);
        assertEquals(AllowStatus.Manual.getValue(), LocalStatus());
        // The manual number reaches the server later, so the test waits until the Allow row reads
        // status 7 with info 4711.
        AppHarness.WaitFor(() -> "7/4711".equals(ServerAllow()));
    }

    @Test
    public void invalidationIsPolledUntilAcceptedAndNeedsManualReason() {
        InvalidateAllowActivity lActivity = Open(InvalidateAllowActivity.class, AllowStatus.Accepted.getValue());
        assertEquals(AllowStatus.Invalidation_None.getMessage(), Info(lActivity));
        CheckBox lManual = lActivity.findViewById(R.id.chkIsManualAllow);
        lManual.setChecked(true);
        // With manual checked and no reason entered, saving shows the reason alert. Unchecking the
        // box then returns to the request path.
        lActivity.findViewById(R.id.btnSaveManualAllow).performClick();
        assertEquals("لطفا توضیحات مربوط به علت ثبت دستی ابطال اجازه کار را مشخص نمایید",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        lManual.setChecked(false);

        lActivity.findViewById(R.id.btnRequestAllow).performClick();
        assertEquals(AllowStatus.Invalidation_New.getMessage(), Info(lActivity));
        AppHarness.WaitFor(() -> Info(lActivity).startsWith(AllowStatus.Invalidation_Accepted.getMessage()));
        // the status the MP/LP Done check reads: 13 lets Done go on
        assertEquals(13, LocalStatus());
        assertEquals("13/", ServerAllow());

        // As with the permit, a click after acceptance closes the screen.
        lActivity.findViewById(R.id.btnRequestAllow).performClick();
        AssertClosedOK(lActivity);
    }

    @Test
    public void pendingPermitIsPolledOffTheScreensThread() throws Exception {
        // the server answers nothing for 6 s; the poller's first check is due 10 ms after the screen opens
        mApp.HoldServer(6000);
        // lStart times how long opening the screen and its first poll hold the test's thread.
        long lStart = System.nanoTime();
        RequestAllowActivity lActivity = Open(RequestAllowActivity.class, AllowStatus.New.getValue());
        Thread.sleep(200);
        AppHarness.Idle();
        // The open takes under 3 s although the server stalls for 6 s, which shows the poll ran
        // off the main thread. The grant still arrives once the hold ends.
        assertTrue(System.nanoTime() - lStart < 3_000_000_000L);
        AppHarness.WaitFor(() -> Info(lActivity).startsWith(AllowStatus.Accepted.getMessage()));
    }
}
