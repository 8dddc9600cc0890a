package com.lorvinex.homa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import backend.TestServer;

import com.google.android.material.navigation.NavigationView;
import com.lorvinex.taclibrary.Classes.CGpsService;
import com.lorvinex.taclibrary.Classes.CProgressDialog;
import com.lorvinex.taclibrary.Classes.CReadServerDataQueue;
import com.lorvinex.taclibrary.Classes.CSIPCalling;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.Classes.CTaskManager;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The app as a crew member starts it, against the back-end replacement, for tests of the app's
 * jobs. Use:
 * <pre>
 * &#64;Rule public AppHarness mApp = new AppHarness();      // server + settings + clean state
 * LoginActivity lLogin = mApp.Start();                       // launcher, permissions, data sync
 * TaskMonitoringActivity lMain = mApp.Login(lLogin, 0, "1234");  // real login form -> main screen
 * mApp.GoOnCall(lMain);                                      // GPS fix + drawer item nav_oncall_on
 * </pre>
 * The hardware id (Settings.Secure.ANDROID_ID) is TestServer.CONFIRMED_HW unless the test sets
 * mHardwareId before Start(). Each Robolectric test has its own external storage, so its own
 * LorvinexDB/tachoma.db; the teardown closes the static task manager, database and CStatus.
 */
public class AppHarness extends TestServer {
    public String mHardwareId = TestServer.CONFIRMED_HW;
    public final Application mApp = RuntimeEnvironment.getApplication();
    public ActivityController<LoginActivity> mLoginController;
    public ServiceController<CGpsService> mGpsService;

    @Override
    protected void before() throws Throwable {
        super.before();
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("LocalServerIP", "127.0.0.1").commit();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WAKE_LOCK,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                "android.permission.USE_SIP", Manifest.permission.READ_PHONE_STATE);
        // the storage volume Environment.isExternalStorageManager looks at (all-files access)
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        // Android gives a new receiver of this sticky broadcast the current state at once.
        mApp.sendStickyBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    protected void after() {
        CTaskManager.Close();
        CTaskManager.gpsTracer = null;
        CReadServerDataQueue.ReadServerDataQueue = null;
        DatabaseHelper.CloseDatabase();
        if (CSIPCalling.mSIPCalling != null)
            CSIPCalling.mSIPCalling.close();
        CSIPCalling.mSIPCalling = null;
        CStatus.OnCallId = 0;
        CStatus.TabletId = "";
        CStatus.AreaId = 0;
        CStatus.TabletUserId = -1;
        CStatus.AppHardwareID = "unknown";
        CStatus.mIsValidGPS = false;
        CStatus.mLastValidGPS = 0;
        // FileProvider keeps the roots it has read for the process; each test has its own external storage.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        super.after();
    }

    /** Runs the main looper until aCondition holds; fails after 60 s of real time (Instant, not Robolectric's clock). */
    public static void WaitFor(BooleanSupplier aCondition) {
        java.time.Instant lEnd = java.time.Instant.now().plusSeconds(60);
        boolean lIsOK;
        while (!(lIsOK = aCondition.getAsBoolean()) && java.time.Instant.now().isBefore(lEnd)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(lIsOK);
    }

    public static int Count(String aSQL) {
        try (Cursor lCr = DatabaseHelper.ExecSQl(aSQL)) {
            return lCr.getCount();
        }
    }

    /** Runs what the main looper has due now, without moving its clock. */
    public static void Idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until every queued command reached the server. */
    public static void WaitSent() {
        WaitFor(() -> Count("SELECT * FROM TblQueue WHERE Status = 0") == 0);
    }

    /** Selects the item with id aId in spinner aSpinnerId of aActivity. */
    public static void Pick(Activity aActivity, int aSpinnerId, long aId) {
        DatabaseHelper.setSpinnerItemById((Spinner) aActivity.findViewById(aSpinnerId), aId);
        Idle();
    }

    /** Taps view aViewId of aActivity. */
    public static void Click(Activity aActivity, int aViewId) {
        aActivity.findViewById(aViewId).performClick();
        Idle();
    }

    /** Launches LoginActivity and starts the GPS service it asks for, without waiting for the sync. */
    public LoginActivity Launch() {
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, mHardwareId);
        mLoginController = Robolectric.buildActivity(LoginActivity.class,
                mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName())).setup();
        Intent lGps = shadowOf(mApp).getNextStartedService();
        if (lGps != null)
            mGpsService = Robolectric.buildService(CGpsService.class, lGps).create().startCommand(0, 1);
        return mLoginController.get();
    }

    /** Launches LoginActivity and waits until the full data sync has filled the local tables. */
    public LoginActivity Start() {
        LoginActivity lLogin = Launch();
        WaitFor(() -> Count("SELECT * FROM sqlite_master WHERE name='Tbl_MPFeederKey'") > 0 && IsSyncDone(lLogin)
                && ((Spinner) lLogin.findViewById(R.id.spnUsername)).getCount() > 0);
        return lLogin;
    }

    /** True once aLogin's sync has ended. The dialog closes before the load's task ends; until then a sync click is ignored. */
    public static boolean IsSyncDone(LoginActivity aLogin) {
        return !IsSyncShowing() && !ReflectionHelpers.<Boolean>getField(aLogin, "mIsLoadingAllData");
    }

    /** True while the sync's progress dialog is up. */
    public static boolean IsSyncShowing() {
        Dialog lDialog = ShadowDialog.getLatestDialog();
        return lDialog instanceof CProgressDialog && lDialog.isShowing();
    }

    /** Title and message of the newest dialog the app showed (DialogBox), or "" when none. */
    public static String Message() {
        AlertDialog lDialog = ShadowAlertDialog.getLatestAlertDialog();
        return lDialog == null ? "" : shadowOf(lDialog).getTitle() + "\n" + shadowOf(lDialog).getMessage();
    }

    /** Message (no title) of the newest dialog; there must be one. */
    public static String MessageText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Taps button aWhich (DialogInterface.BUTTON_POSITIVE, ...) of the newest dialog. */
    public static void Press(int aWhich) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(aWhich).performClick();
        Idle();
    }

    /** Picks user aPosition on the login form, types aPassword and taps btnLogin. */
    public static void TypeLogin(LoginActivity aLogin, int aPosition, String aPassword) {
        ((Spinner) aLogin.findViewById(R.id.spnUsername)).setSelection(aPosition);
        Idle();
        ((EditText) aLogin.findViewById(R.id.password)).setText(aPassword);
        aLogin.findViewById(R.id.btnLogin).performClick();
        Idle();
    }

    /** Logs in by the login form and builds the TaskMonitoringActivity it starts. */
    public TaskMonitoringActivity Login(LoginActivity aLogin, int aPosition, String aPassword) {
        TypeLogin(aLogin, aPosition, aPassword);
        Intent[] lNext = {null};
        WaitFor(() -> (lNext[0] = shadowOf(aLogin).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(TaskMonitoringActivity.class, lNext[0]).setup().get();
    }

    /** A GPS fix (inside Iran) from the location manager to the app's GPS service. */
    public void FeedGps() {
        Location lLocation = new Location(LocationManager.GPS_PROVIDER);
        lLocation.setLatitude(35.7);
        lLocation.setLongitude(51.4);
        lLocation.setTime(System.currentTimeMillis());
        shadowOf(mGpsService.get().getSystemService(LocationManager.class)).simulateLocation(lLocation);
        Idle();
    }

    /** Feeds a GPS fix and taps the drawer's on-call item (on or off). */
    public void GoOnCall(Activity aActivity) {
        FeedGps();
        NavigationView lNav = aActivity.findViewById(R.id.nav_view);
        lNav.getMenu().performIdentifierAction(R.id.nav_oncall_on, 0);
        Idle();
    }

    /** Holds the back-end replacement's store for aMillis from another thread: the server answers nothing meanwhile. */
    public void HoldServer(long aMillis) throws InterruptedException {
        java.util.concurrent.CountDownLatch lHeld = new java.util.concurrent.CountDownLatch(1);
        new Thread(() -> {
            synchronized (GetStore()) {
                lHeld.countDown();
                try {
                    Thread.sleep(aMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
        lHeld.await();
    }
}
