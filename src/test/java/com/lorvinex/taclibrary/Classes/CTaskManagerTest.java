package com.lorvinex.taclibrary.Classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;

import backend.TestServer;

import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/**
 * The task manager, its server commands and the connection test against the back-end
 * replacement, reached through the LocalServerIP setting.
 */
@RunWith(RobolectricTestRunner.class)
public class CTaskManagerTest {
    @Rule
    public TestServer mServer = new TestServer();

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The test requires an empty string from LoadDatabse; any other text fails setUp.
        assertEquals("", DatabaseHelper.LoadDatabse("LorvinexDB", "tachoma.db"));
        // commit writes synchronously, so the address is stored before anything reads it.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("LocalServerIP", "127.0.0.1").commit();
        CStatus.AppHardwareID = TestServer.CONFIRMED_HW;
    }

    @After
    public void tearDown() {
        CTaskManager.Close();
        DatabaseHelper.CloseDatabase();
    }

    /**
     * Polls every 20 ms for up to 20 s, idling the main looper each round, then asserts, so a
     * timeout fails the test here.
     */
    private static void WaitFor(BooleanSupplier aCondition) throws InterruptedException {
        long lEnd = System.currentTimeMillis() + 20000;
        while (!aCondition.getAsBoolean() && System.currentTimeMillis() < lEnd) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(aCondition.getAsBoolean());
    }

    /**
     * The flag sits in an array so the lambda can set it. The wait needs both the callback and
     * isInitialized.
     */
    private void Initialize() throws InterruptedException {
        final boolean[] lIsCalled = {false};
        CTaskManager.Initialize(mContext, () -> lIsCalled[0] = true);
        WaitFor(() -> lIsCalled[0] && CTaskManager.isInitialized());
    }

    /**
     * Counts TblQueue rows with Status 0. AddTask leaves one there, and it is gone once sent. The
     * try closes the cursor.
     */
    private static int PendingTasks() {
        try (Cursor lCr = DatabaseHelper.ExecSQl("SELECT count(*) AS Cnt FROM TblQueue WHERE Status = 0")) {
            return DatabaseHelper.GetInt(lCr, "Cnt");
        }
    }

    /**
     * AddTask only queues: the count is 1 right after. Once the manager sends it, the server holds
     * the trace date exactly as written in the command.
     */
    @Test
    public void queuedCommandReachesServer() throws Exception {
        Initialize();
        CTaskManager.AddTask("exec Homa.spAddTrace @TraceDateTime = '2024/03/07 09:05:11',@OnCallId = 57,@JobId = 0,@gpsX = 51.4,@gpsY = 35.7,@IsValid = 1");
        assertEquals(1, PendingTasks());

        WaitFor(() -> PendingTasks() == 0);
        assertEquals("2024/03/07 09:05:11", mServer.GetStore().Value("SELECT TraceDateTime FROM Trace WHERE OnCallId = 57"));
    }

    /**
     * runCommand returns a JSON object whose IsOK is 1 and whose OnCallId matches the open server
     * row. runQuery returns an array, here one row, with the same id.
     */
    @Test
    public void commandReturnsStoredRowOrError() throws Exception {
        Initialize();
        CCommandResult lCR = new CCommandResult();
        JSONObject lJO = lCR.runCommand("exec Homa.spStartOnCall @aTabletUserId = 12,@aTabletId = 3,@aGpsX = 35.7,@aGpsY = 51.4");
        assertEquals("1", lJO.optString("IsOK"));
        assertEquals(String.valueOf(mServer.GetStore().Value("SELECT OnCallId FROM OnCall WHERE TabletUserId = 12 AND EndDT IS NULL")),
                lJO.optString("OnCallId"));

        JSONArray lRows = lCR.runQuery("exec Homa.spLastOnCall @aTabletUserId = 12,@aTabletId = 3");
        assertEquals(1, lRows.length());
        assertEquals(lJO.optString("OnCallId"), lRows.getJSONObject(0).optString("OnCallId"));

        // Tablet 4 is not confirmed, so the server refuses it.
        lJO = lCR.runCommand("exec Homa.spStartOnCall @aTabletUserId = 13,@aTabletId = 4,@aGpsX = 35.7,@aGpsY = 51.4");
        assertEquals("-1", lJO.optString("IsOK"));
        assertEquals("tablet 4 is not confirmed", lJO.optString("ErrorDesc"));
    }

    @Test
    public void cancelStopsOnlyItsOwnLoad() throws Exception {
        Initialize();
        CReadServerDataQueue lQueue = new CReadServerDataQueue(mContext);
        lQueue.AddTable("Tbl_Version", "exec [Homa].[spGetAppVersion]", "AppId");
        // Cancelling before a load makes that load end with the user-cancel message. The second
        // load, with two tables, must finish with no error and fill Tbl_Config, so the cancel
        // applies to one load only.
        lQueue.CancelOperation();
        lQueue.LoadServerDataFromList();
        assertEquals("لغو عملیات توسط کاربر", lQueue.ErrorMessage);

        // the next load runs whole, and a sync icon that doesn't animate is no fault
        lQueue.AddTable("Tbl_Version", "exec [Homa].[spGetAppVersion]", "AppId");
        lQueue.AddTable("Tbl_Config", "exec [Homa].[spGetConfig] ", "ConfigId");
        lQueue.LoadServerDataFromList(new ColorDrawable());
        assertEquals("", lQueue.ErrorMessage);
        try (Cursor lCr = DatabaseHelper.ExecSQl("SELECT count(*) AS Cnt FROM Tbl_Config")) {
            assertTrue(DatabaseHelper.GetInt(lCr, "Cnt") > 0);
        }
    }

    /**
     * Runs CTestConnection and waits for its finish callback. The Boolean box starts null, so a
     * false result can be told from no result yet.
     */
    private Boolean TestConnection() throws InterruptedException {
        final Boolean[] lResult = {null};
        CTestConnection lTest = new CTestConnection(mContext);
        lTest.setOnFinishTestLitener((isOK, ipMessage) -> lResult[0] = isOK);
        lTest.execute();
        WaitFor(() -> lResult[0] != null);
        return lResult[0];
    }

    /**
     * Binding port 0 and closing the socket gives a port nothing listens on, so the first test
     * must fail. The real port is restored in finally, and the second test against the running
     * server must pass.
     */
    @Test
    public void connectionTestNeedsListeningServer() throws Exception {
        int lServerPort = CConfig.TCPPort;
        try (ServerSocket lSocket = new ServerSocket(0)) {
            CConfig.TCPPort = lSocket.getLocalPort();
        }
        try {
            assertFalse(TestConnection());
        } finally {
            CConfig.TCPPort = lServerPort;
        }
        assertTrue(TestConnection());
    }
}
