/*
 * Drives the app through AppHarness against the back-end replacement to check its background work.
 * Each test logs in or only launches the login screen, triggers a job (queued SQL commands, GPS
 * fixes, drawer or toolbar taps, published app versions), then uses WaitFor until local tables,
 * menu icons, dialogs or started intents show the outcome. It then reads the server store to
 * confirm what arrived. The private helpers wrap the repeated steps: menu taps followed by a
 * main-looper idle, polling for a dialog or a started activity, and counts of local queue rows,
 * server traces and uploads. The rule resets the server and the library's statics around every
 * test.
 */
package com.lorvinex.homa;

import static com.lorvinex.homa.AppHarness.WaitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lorvinex.taclibrary.Classes.CEncrypt;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.Classes.CTaskManager;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.OutageListActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.sql.Blob;
import java.util.Arrays;
import java.util.Random;

/** Send queue, GPS trace, planned-outage list, map and app update (J31, J30, J26, J27, J5). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    @Rule
    public AppHarness mApp = new AppHarness();

    /**
     * The progress action shows this exact message when the send queue has no error; the tests
     * compare the whole string.
     */
    private static final String NO_ERROR = "خطایی وجود ندارد";

    /**
     * Waits for the full data sync, then logs in as the spinner's first user with password 1234
     * and returns the main screen.
     */
    private TaskMonitoringActivity LogIn() {
        return mApp.Login(mApp.Start(), 0, "1234");
    }

    /**
     * Only the seconds differ between calls, so aNo 1 gives 09:05:01; a value above 9 would make a
     * three-digit seconds field.
     */
    private static String Trace(int aNo) {
        return "exec Homa.spAddTrace @TraceDateTime = '2024/03/07 09:05:0" + aNo + "',@OnCallId = 9,@JobId = 0,@gpsX = 51.4,@gpsY = 35.7,@IsValid = 1";
    }

    /**
     * Rows with Status 0 are those the server has not yet taken.
     */
    private static int Pending() {
        return AppHarness.Count("SELECT * FROM TblQueue WHERE Status = 0");
    }

    /**
     * Gives 0 for an item without an icon, so WaitFor can compare the result with R.drawable ids
     * before the first icon is set.
     */
    private static int IconOf(MenuItem aItem) {
        return aItem.getIcon() == null ? 0 : shadowOf(aItem.getIcon()).getCreatedFromResId();
    }

    /**
     * The tapped action must have shown an alert dialog, because its message is read from the
     * newest one.
     */
    private static String Tap(Activity aActivity, int aItemId) {
        ((Toolbar) aActivity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(aItemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * No dialog is read here, because drawer items may start an activity instead.
     */
    private static void Drawer(Activity aActivity, int aItemId) {
        ((NavigationView) aActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(aItemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A dialog that is up but has another message does not end the wait, so dialogs that
     * background work shows later are still caught; String.valueOf keeps a null message from
     * failing the startsWith test.
     */
    private static AlertDialog Dialog(String aMessageStart) {
        AlertDialog[] lDialog = {null};
        WaitFor(() -> (lDialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && lDialog[0].isShowing()
                && String.valueOf(shadowOf(lDialog[0]).getMessage()).startsWith(aMessageStart));
        return lDialog[0];
    }

    /**
     * Each getNextStartedActivity call takes one intent off the queue, so a second call returns
     * the next start.
     */
    private static Intent Started(Activity aActivity) {
        Intent[] lIntent = {null};
        WaitFor(() -> (lIntent[0] = shadowOf(aActivity).getNextStartedActivity()) != null);
        return lIntent[0];
    }

    @Test
    public void sendQueueIconsAndMessages() {
        TaskMonitoringActivity lMain = LogIn();
        // The task manager shows the queue state as the icon of this toolbar item.
        MenuItem lProgress = CTaskManager.ProgressHandler.menuProgressBar;
        CTaskManager.AddTask(Trace(1));
        // A single trace must leave the queue and turn the icon to the online state.
        WaitFor(() -> Pending() == 0 && IconOf(lProgress) == R.drawable.ic_queue_online);
        assertEquals(NO_ERROR, Tap(lMain, R.id.action_progress));

        // The server refuses a row: the queue stops at it, and the row after it waits.
        CTaskManager.AddTask("exec Homa.spNoSuch @a = 1");
        // A refused command is followed by a valid one, to show the queue does not skip past the
        // refused row.
        CTaskManager.AddTask(Trace(2));
        WaitFor(() -> IconOf(lProgress) == R.drawable.ic_queue_online_error);
        // Both rows stay pending: the refused one and the trace behind it.
        assertEquals(2, Pending());
        // The message is "<SQL>", the refused command, a newline, then the server's error text.
        assertEquals("<SQL>exec Homa.spNoSuch @a = 1\nunknown procedure homa.spnosuch", Tap(lMain, R.id.action_progress));
    }

    @Test
    public void queueHoldsRowsWhileServerIsDown() throws Exception {
        // The server is stopped before anything is queued, so every send fails.
        mApp.Stop();
        // Opens the local database without any activity; an empty result means it opened.
        assertEquals("", DatabaseHelper.LoadDatabse("LorvinexDB", "tachoma.db"));
        CStatus.AppHardwareID = AppHarness.CONFIRMED_HW;
        // With no activity running, a standalone menu item receives the icon changes.
        MenuItem lProgress = CTaskManager.ProgressHandler.menuProgressBar = new RoboMenuItem(mApp.mApp);
        CTaskManager.Initialize(mApp.mApp, null);
        CTaskManager.AddTask(Trace(1));
        CTaskManager.AddTask(Trace(2));
        WaitFor(() -> IconOf(lProgress) == R.drawable.ic_queue_offline);
        // Two seconds of real time with the server down must still leave both rows queued.
        Thread.sleep(2000);
        assertEquals(2, Pending());

        // After the restart, the queue sends the held rows without a new AddTask.
        mApp.Restart();
        WaitFor(() -> Pending() == 0 && IconOf(lProgress) == R.drawable.ic_queue_online);
        // Trace 01 comes before 02 in TraceId order, so the rows arrived in the order they were
        // queued.
        assertEquals("2\t1\tTraceDateTime\t2024/03/07 09:05:01\t2024/03/07 09:05:02",
                mApp.GetStore().Query("SELECT TraceDateTime FROM Trace ORDER BY TraceId").Encode());
    }

    /** Taps the login screen's sync icon and waits until that sync has ended and its tablet row has aCondition. */
    private static void Sync(LoginActivity aLogin, String aCondition) {
        // The sync icon is a toolbar action view, so it is looked up through the window's decor
        // view.
        aLogin.getWindow().getDecorView().findViewById(R.id.action_reload).performClick();
        // Both conditions are needed: the tablet flag shows that this sync's data arrived, and
        // IsSyncDone shows that the loading task has ended.
        WaitFor(() -> AppHarness.Count("SELECT * FROM Tbl_Tablet WHERE " + aCondition) == 1 && AppHarness.IsSyncDone(aLogin));
    }

    @Test
    public void tabletDatabaseGoesUpOnceWhenServerAsks() throws Exception {
        LoginActivity lLogin = mApp.Start();
        // The server asks this tablet for its database by setting GetDBStatusId to 1.
        mApp.GetStore().Exec("UPDATE Tbl_Tablet SET GetDBStatusId = 1 WHERE HardwareId = ?", AppHarness.CONFIRMED_HW);
        Sync(lLogin, "GetDBStatusId = '1'");
        // A confirmed <SENDFILE> takes the file's rows out of the upload queue.
        WaitFor(() -> AppHarness.Count("SELECT * FROM TblImageQueue") == 0 && Uploaded() != null);
        // The first 15 bytes are the SQLite header text, so the upload is the database file.
        assertEquals("SQLite format 3", new String(Uploaded(), 0, 15));

        // The server has it now: the next sync clears the flag and sends nothing.
        Sync(lLogin, "GetDBStatusId = '0'");
        // Two more seconds of looper time give a second upload the chance to be queued, if the app
        // made one.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(0, AppHarness.Count("SELECT * FROM TblImageQueue"));
        // Exactly one database upload reached the server.
        assertEquals(1L, mApp.GetStore().Value("SELECT COUNT(*) FROM UploadFile WHERE FileTypeId = 4"));
        assertEquals(NO_ERROR, Tap(mApp.Login(lLogin, 0, "1234"), R.id.action_upoad));
    }

    /**
     * Returns null until the server holds an uploaded tachoma.db; JDBC Blob positions start at 1.
     */
    private byte[] Uploaded() {
        try {
            Blob lData = (Blob) mApp.GetStore().Value("SELECT Data FROM UploadFile WHERE FileTypeId = 4 AND FileName = 'tachoma.db' LIMIT 1");
            return lData == null ? null : lData.getBytes(1, (int) lData.length());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts server traces for the current on-call id plus aWhere; "1 = 1" counts all of them.
     */
    private long TraceCount(String aWhere) {
        try {
            return ((Number) mApp.GetStore().Value("SELECT COUNT(*) FROM Trace WHERE OnCallId = ? AND " + aWhere, CStatus.OnCallId)).longValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void gpsTraceEveryTenSecondsWithCurrentJob() throws Exception {
        TaskMonitoringActivity lMain = LogIn();
        mApp.GoOnCall(lMain);
        // The first trace carries job 0 and the fed coordinates and is marked valid.
        WaitFor(() -> CStatus.OnCallId > 0 && TraceCount("JobId = 0 AND GpsX = 51.4 AND GpsY = 35.7 AND IsValid = 1") == 1);
        // Three seconds of real time must add no second trace.
        Thread.sleep(3000);
        assertEquals(1, TraceCount("1 = 1"));

        // After the current job is set to 1001, the next trace carries that job id.
        CTaskManager.gpsTracer.SetTraceInfo("1001");
        WaitFor(() -> TraceCount("JobId = 1001") == 1);
    }

    @Test
    public void plannedOutageListShownAndFiltered() {
        TaskMonitoringActivity lMain = LogIn();
        Drawer(lMain, R.id.nav_tamir_outage_list);
        // The drawer only asks for the list activity, so the test builds it from the started
        // intent.
        OutageListActivity lList = Robolectric.buildActivity(OutageListActivity.class, Started(lMain)).setup().get();
        RecyclerView lRows = lList.findViewById(R.id.lstOutages);
        // The adapter is set only once the list has loaded.
        WaitFor(() -> lRows.getAdapter() != null);
        assertEquals(1, lRows.getAdapter().getItemCount());

        ((EditText) lList.findViewById(R.id.txtRequestInfo)).setText("بهار");
        ((RadioButton) lList.findViewById(R.id.rbNotTamir)).setChecked(true);
        // A request text plus the other radio choice match no outage, so the search shows the
        // no-record label.
        lList.findViewById(R.id.btnSearch).performClick();
        assertEquals(View.VISIBLE, lList.findViewById(R.id.lblNoRecord).getVisibility());
    }

    @Test
    public void mapAppGetsOutagesOrIsMissing() throws Exception {
        // Each outage of area 1 gets a duplicate in area 2.
        mApp.GetStore().Exec("INSERT INTO Job (AreaId, RequestId, DuplicatedRequestId) SELECT 2, RequestId + 100, RequestId FROM Job WHERE AreaId = 1");
        TaskMonitoringActivity lMain = LogIn();
        mApp.GoOnCall(lMain);
        // checkActivities(true) makes startActivity fail when no installed activity resolves the
        // intent, which yields the not-found message.
        shadowOf(mApp.mApp).checkActivities(true);
        Drawer(lMain, R.id.nav_gis);
        assertEquals(lMain.getString(R.string.clause_map_service_not_found), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        // Once the map service's activity is registered, the same drawer tap starts it.
        shadowOf(mApp.mApp.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.lorvinex.gis", "com.lorvinex.gis.MainActivity"));
        Drawer(lMain, R.id.nav_gis);
        Intent lMap = Started(lMain);
        assertEquals("com.lorvinex.gis.MainActivity", lMap.getComponent().getClassName());
        assertEquals("ShowAreaOutages", lMap.getStringExtra("Action"));
        // The Data extra is JSON, and its Outages array holds three entries.
        assertEquals(3, new JSONObject(lMap.getStringExtra("Data")).getJSONArray("Outages").length());

        RecyclerView lJobs = lMain.findViewById(R.id.lstJobs);
        WaitFor(() -> lJobs.getAdapter() != null && lJobs.getAdapter().getItemCount() > 0);
        // Without measure and layout the RecyclerView binds no view holders, and the position-0
        // lookup finds none.
        lJobs.measure(0, 0);
        lJobs.layout(0, 0, 1000, 3000);
        lJobs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnMap).performClick();
        lMap = Started(lMain);
        assertEquals("ShowOutage", lMap.getStringExtra("Action"));
        JSONObject lData = new JSONObject(lMap.getStringExtra("Data"));
        // The JobId extra and the JobId inside Data must be the same job.
        assertEquals(String.valueOf(lMap.getLongExtra("JobId", 0)), lData.getString("JobId"));
        assertEquals(1, lData.getJSONArray("Duplicates").length());
        // The duplicate is the row inserted at the top, whose RequestId is the original's plus
        // 100.
        assertEquals(lData.getLong("RequestId") + 100, lData.getJSONArray("Duplicates").getJSONObject(0).getLong("RequestId"));
    }

    /**
     * Seeding Random with aAppNo makes the content repeatable: for example, 3 chunks give 2100
     * bytes. It stores the version row, then one hex chunk of 700 bytes per ChunkNo starting at 1,
     * and returns the bytes the installed file must match.
     */
    private byte[] PublishApp(int aAppNo, String aVersion, int aChunks) throws Exception {
        byte[] lApp = new byte[aChunks * 700];
        new Random(aAppNo).nextBytes(lApp);
        mApp.GetStore().Exec("MERGE INTO Tbl_Version KEY (AppId) VALUES (?, ?, ?)", String.valueOf(aAppNo), aVersion, aChunks);
        for (int i = 0; i < aChunks; i++)
            mApp.GetStore().Exec("MERGE INTO AppChunk KEY (AppNo, ChunkNo) VALUES (?, ?, ?, ?)", aAppNo, i + 1, aVersion,
                    CEncrypt.bytesToHex(Arrays.copyOfRange(lApp, i * 700, (i + 1) * 700)));
        return lApp;
    }

    /**
     * The install intent must be a VIEW of the package-archive type through the app's file
     * provider, and the file under LorvinexDB on external storage must equal the published bytes.
     */
    private static void AssertInstalls(Activity aActivity, String aApk, byte[] aContent) throws Exception {
        Intent lInstall = Started(aActivity);
        assertEquals(Intent.ACTION_VIEW, lInstall.getAction());
        assertEquals("application/vnd.android.package-archive", lInstall.getType());
        assertTrue(lInstall.getData().toString().startsWith("content://com.lorvinex.homa.fileprovider/"));
        assertTrue(lInstall.getData().toString().endsWith("/LorvinexDB/" + aApk));
        assertArrayEquals(aContent, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "LorvinexDB/" + aApk).toPath()));
    }

    @Test
    public void newVersionsDownloadedAndHandedToInstaller() throws Exception {
        byte[] lHoma = PublishApp(20, "9.0.0.0", 3);
        byte[] lGis = PublishApp(21, "1.0.0.0", 2);
        // Only Launch is called: the update check runs without waiting for the data sync.
        LoginActivity lLogin = mApp.Launch();
        String lNew = lLogin.getString(R.string.NewVersionMessage);
        Dialog(String.format(lNew, lLogin.getString(R.string.software_name))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AssertInstalls(lLogin, "TacHoma.apk", lHoma);
        // One patch row is stored for each of the three chunks.
        assertEquals(3, AppHarness.Count("SELECT * FROM Tbl_Patch WHERE AppNo = '20' AND Version = '9.0.0.0'"));

        // The map service's update is optional: the user is asked first.
        Dialog(String.format(lNew, "سرویس نقشه")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AssertInstalls(lLogin, "TacHomaGIS.apk", lGis);
    }

    @Test
    public void versionsComparedPartByPartAsNumbers() throws Exception {
        // installed: this app 1.10, the map service 1.9; the server has 1.9 and 1.10
        shadowOf(mApp.mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.mApp.getPackageName()).versionName = "1.10";
        PackageInfo lGis = new PackageInfo();
        lGis.packageName = "com.lorvinex.gis";
        lGis.versionName = "1.9";
        lGis.applicationInfo = new ApplicationInfo();
        lGis.applicationInfo.packageName = lGis.packageName;
        shadowOf(mApp.mApp.getPackageManager()).installPackage(lGis);
        // The server's 1.9 is older than the installed 1.10, so this app is not offered, while the
        // map service's 1.10 is newer than its installed 1.9.
        PublishApp(20, "1.9", 1);
        PublishApp(21, "1.10", 1);
        LoginActivity lLogin = mApp.Launch();
        // no update of this app is offered, only the map service's
        Dialog(String.format(lLogin.getString(R.string.NewVersionMessage), "سرویس نقشه"));
    }
}
