/*
 * Base activity for the app's screens. It forces a right-to-left layout and, for every screen
 * except the login screen, sets up the toolbar, the navigation drawer and a timer that polls the
 * local database for new jobs. Several action bar items showing queue, upload, phone and sync
 * state are attached to static progress handlers in CTaskManager, so only the most recently bound
 * activity's items receive updates. onCreateOptionsMenu binds them, and onResume binds them again.
 * The on-call state lives in the static CStatus.OnCallId and is toggled through server stored
 * procedures. Job status changes are queued to the server through CTaskManager.AddTask and are
 * also written to the local tables, which the timer then reads.
 */
package com.lorvinex.homa;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.lorvinex.homa.Classes.CAppEnums;
import com.lorvinex.taclibrary.Classes.CCommandResult;
import com.lorvinex.taclibrary.Classes.CEnums;
import com.lorvinex.taclibrary.Classes.CFileManager;
import com.lorvinex.taclibrary.Classes.CGpsService;
import com.lorvinex.taclibrary.Classes.CProgressHandler;
import com.lorvinex.taclibrary.Classes.CSIPCalling;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.Classes.CTablet;
import com.lorvinex.taclibrary.Classes.CTaskManager;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Helpers.FontHelper;
import com.lorvinex.taclibrary.Helpers.FontsOverride;
import com.lorvinex.taclibrary.Helpers.FormStyler;
import com.lorvinex.taclibrary.Helpers.tacHelpers;
import com.lorvinex.taclibrary.OutageListActivity;
import com.lorvinex.taclibrary.SettingsActivity;
import com.lorvinex.taclibrary.TACFragment;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomaActivity extends AppCompatActivity
                          implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Context used for dialogs and helpers. onCreate sets it to this activity and falls back to
     * the base context only if that assignment block throws.
     */
    protected Context mContext;
    /**
     * Request codes for startActivityForResult. This chain counts up by one from 100, so
     * Activity_MultiStep_Key is 114. Within this class only Activity_Outage_List and
     * Activity_Settings are passed, and only Activity_Settings is checked in onActivityResult.
     */
    protected final int Activity_Login = 100;
    protected final int Activity_StartMove = Activity_Login + 1;
    protected final int Activity_ArriveToDestination = Activity_StartMove + 1;
    protected final int Activity_Camera_Pic = Activity_ArriveToDestination + 1;
    protected final int Activity_Camera_Video = Activity_Camera_Pic + 1;
    protected final int Activity_WorkUndone = Activity_Camera_Video + 1;
    protected final int Activity_RequestAllow = Activity_WorkUndone + 1;
    protected final int Activity_MPRequest = Activity_RequestAllow + 1;
    protected final int Activity_LPRequest = Activity_MPRequest + 1;
    protected final int Activity_LightRequest = Activity_LPRequest + 1;
    protected final int Activity_ErjaRequest = Activity_LightRequest + 1;
    protected final int Activity_MPMultiStep = Activity_ErjaRequest + 1;
    protected final int Activity_Part = Activity_MPMultiStep + 1;
    protected final int Activity_Key = Activity_Part + 1;
    protected final int Activity_MultiStep_Key = Activity_Key + 1;
    /**
     * Fixed values from 116 upward. No constant here takes 115, so these do not collide with the
     * chained values above.
     */
    protected final int Activity_Outage_List = 116;
    protected final int Activity_Erja_Form = 117;
    protected final int Activity_GIS = 118;
    protected final int Activity_PostSearch = 119;
    protected final int Activity_Settings = 120;
    protected final int Activity_Operation = 121;
    protected final int Activity_ErjaContinue = 122;
    protected final int Activity_WaitForDC = 123;
    protected final int Activity_DocProvider = 124;

    /**
     * Static, so it is shared by every instance of this class. ProduceNewJobAlarm writes the
     * latest polled count, and ShowNewJobDialog reads it. The dialog therefore shows whatever
     * count the last poll of any instance produced.
     */
    static private int mNewJobCount = 0;
    /**
     * Each non-login activity's own new-job timer, started in onCreate and cancelled in its
     * onDestroy.
     */
    private Timer HomaTimer = null;

    /**
     * Set by SetContentFrgagmet. onResume styles the fragment's parent container, and if this is
     * still null the resulting exception is swallowed there.
     */
    protected TACFragment mFragment = null;
    /**
     * These four fields keep the menu items last bound to the shared progress handlers, so that
     * onResume can bind the same items again after another activity has taken the handlers.
     */
    protected MenuItem mCurrentProgressBar = null;
    protected MenuItem mCurrentUploadProgressBar = null;
    protected MenuItem mCurrentSipPhoneProgressBar = null;
    protected MenuItem mCurrentSyncProgressBar = null;
    /**
     * Action bar item whose custom action view shows the new-job count. It stays null until
     * onCreateOptionsMenu has run.
     */
    protected MenuItem mNewJobReminder = null;
    /**
     * Icon of the reload action, captured when the menu is inflated.
     */
    protected Drawable mSynchMenuIcon = null;

    /**
     * Both flags are derived from the runtime class name in onCreate. They decide whether the
     * drawer, the timer and the exit item are set up.
     */
    private boolean mIsLoginActivity = false;
    private boolean mIsMonitoringActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // CStatus.CurrentContext is a global that the library code uses as its current context.
        // onResume sets it again, so it follows whichever activity is in the foreground.
        try
        {
            mContext = this;
            CStatus.CurrentContext = this;
        }
        catch (Throwable tr)
        {
            mContext = this.getBaseContext();
        }

        // The direction is set on the window decor view before any layout, so the whole window
        // lays out right-to-left whatever the device locale.
        forceRTLIfSupported();
        try
        {
            // Subclasses are recognised by fully qualified class name. Moving or renaming
            // LoginActivity or TaskMonitoringActivity silently changes which setup they receive.
            String lActivityClass = this.getClass().getName();
            mIsLoginActivity = lActivityClass.equals("com.lorvinex.homa.LoginActivity");
            mIsMonitoringActivity = lActivityClass.equals("com.lorvinex.homa.TaskMonitoringActivity");
            // The login screen sets its own layout, so here it gets no toolbar, drawer or timer,
            // and its HomaTimer stays null.
            if (!mIsLoginActivity)
            {
                setContentView(R.layout.activity_homa);

                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);

                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                drawer.addDrawerListener(toggle);
                toggle.syncState();
                // Periodically checks the local database for new jobs
                HomaTimer = new Timer("HomaTimer");
                // The first check runs 2000 ms after creation and then repeats every 10000 ms, for
                // example at 2 s, 12 s and 22 s. Each check runs on the timer's own thread until
                // it posts its work to the UI thread.
                HomaTimer.schedule(new CheckNewJobTimer(), 2000, 10000);

            }
            // The view may be absent, for example in a layout without a drawer, so the header and
            // menu setup only runs when it is found.
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            if (navigationView != null)
            {
                navigationView.setNavigationItemSelectedListener(this);

                // These calls fill CStatus.AppVersionName and CStatus.GISVersionName, which the
                // header labels below read. They must run before the labels are formatted.
                CStatus.GetCurrentAppInfo(mContext);
                CStatus.GetGISAppInfo(mContext);
                View lNavHeader = navigationView.getHeaderView(0);
                TextView lblVersionName = (TextView)lNavHeader.findViewById(R.id.lblVersionName);
                lblVersionName.setText(String.format("نگارش %s", CStatus.AppVersionName));
                TextView lblGISVersion = (TextView)lNavHeader.findViewById(R.id.lblGISVersion);
                lblGISVersion.setText(String.format("سرویس نقشه: %s", CStatus.GISVersionName));
                TextView lblUsername = (TextView)lNavHeader.findViewById(R.id.lblUsername);
                String lUserInfo = String.format("کاربر جاری: %s", CStatus.WorkingUsername);
                lblUsername.setText(lUserInfo);

                // The exit item stays visible only in TaskMonitoringActivity and is hidden in
                // every other screen that has the drawer.
                if (!mIsMonitoringActivity)
                {
                    navigationView.getMenu().findItem(R.id.nav_exit).setVisible(false);
                }
            }
        }
        catch(Exception ex)
        {
            // Any failure during setup is swallowed, so the activity can continue with a partly
            // built UI.
            String lErr = ex.getMessage();
        }

        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onDestroy()
    {
        // Cancelling stops future ticks, and purge drops the cancelled task. Setting the field to
        // null makes a repeated call do nothing.
        super.onDestroy();
        // Cancels this activity's own timer.
        if (HomaTimer != null)
        {
            HomaTimer.cancel();
            HomaTimer.purge();
            HomaTimer = null;
        }
    }

    private void forceRTLIfSupported()
    {
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }

    /**
     * Returning to the foreground points the shared CStatus context and the shared progress
     * handlers back at this activity. Without this, CTaskManager updates would go to the menu
     * items of whichever activity bound them last.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        CStatus.CurrentContext = mContext;

        SetMenuProgress(mCurrentProgressBar);
        SetMenuUploadProgress(mCurrentUploadProgressBar);
        SetMenuSipPhoneProgress(mCurrentSipPhoneProgressBar);
        SetMenuSyncProgress(mCurrentSyncProgressBar);

        // Only the login screen re-initialises SIP on resume, and only when a SIP instance already
        // exists.
        if (mIsLoginActivity && CSIPCalling.mSIPCalling != null)
        {
            CSIPCalling.mSIPCalling.InitSIP();
        }

        SetMenuItemsStatus();

        // Styles are applied to the fragment's parent container. If mFragment or its view is null,
        // the exception is caught and no styling happens.
        try
        {
            View lV = mFragment.getView();
            ViewGroup lVG = (ViewGroup) lV.getParent();
            SetFormStyles(lVG);
        }
        catch (Throwable tr)
        {
            String lErr = tr.getMessage();
        }
    }

    /**
     * Every screen inflates the same menu resource. Each status item is then bound to its shared
     * handler, and the new-job badge gets a click handler.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actionbar_login, menu);

        mSynchMenuIcon = menu.findItem(R.id.action_reload).getIcon();

        MenuItem lReloadMItem = menu.findItem(R.id.action_reload);
        SetMenuSyncProgress(lReloadMItem);

        MenuItem lMItem = menu.findItem(R.id.action_progress);
        SetMenuProgress(lMItem);
        // Called right after binding, so any refresh it makes reaches the newly bound item rather
        // than an earlier activity's item.
        CTaskManager.UpdateSendQueueProgress();

        MenuItem lMUpItem = menu.findItem(R.id.action_upoad);
        SetMenuUploadProgress(lMUpItem);
        CTaskManager.UpdateUploadSendQueueProgress();

        MenuItem lMPhoneItem = menu.findItem(R.id.action_phone);
        SetMenuSipPhoneProgress(lMPhoneItem);

        // The click is set on the action view rather than through a menu item listener, because a
        // custom action view takes the clicks itself.
        mNewJobReminder = menu.findItem(R.id.action_new_job);
        View lActionView = mNewJobReminder.getActionView();
        lActionView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShowNewJobDialog();
            }
        });

        // Settings and reload stay visible only in LoginActivity. This check uses the simple class
        // name, while onCreate compares the fully qualified name.
        if (!this.getClass().getSimpleName().equals("LoginActivity"))
        {
            menu.findItem(R.id.action_settings).setVisible(false);
            menu.findItem(R.id.action_reload).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item selection
        int id = item.getItemId();

        if (id == R.id.action_settings)
        {
            Intent lIntent = new Intent(this, SettingsActivity.class);
            // Settings is started for a result, and onActivityResult finishes this activity when
            // it returns RESULT_OK.
            startActivityForResult(lIntent, Activity_Settings);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning false at the end means the navigation view does not mark the tapped item as
     * selected. The on-call item's checked state is instead set explicitly by SwitchOnCallStatus
     * and SetMenuItemsStatus.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Handle navigation view item clicks here.
        int id = item.getItemId();


        if (id == R.id.nav_oncall_on)
        {
            SwitchOnCallStatus();
        }
        else if (id == R.id.nav_tamir_outage_list)
        {
            // The drawer is closed before the new screen starts, so it is not left open when the
            // user comes back.
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START))
            {
                drawer.closeDrawer(GravityCompat.START);
            }

            Intent lIntent = new Intent(this, OutageListActivity.class);
            lIntent.putExtra("OutageListType", CEnums.OutageListTypes.TamirOutages.getValue());
            startActivityForResult(lIntent, Activity_Outage_List);
        }
        else if (id == R.id.nav_gis)
        {
            ShowOutagesOnMap();
        }
        else if (id == R.id.nav_change_password)
        {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START))
            {
                drawer.closeDrawer(GravityCompat.START);
            }

            Intent lIntent = new Intent(this, ChangePasswordActivity.class);
            startActivity(lIntent);
        }
        else if (id == R.id.nav_exit)
        {
            // A marker file named canexitoncall.tac, looked up with an empty folder argument, lets
            // the user exit while on call. Without it, exit is refused whenever CStatus.OnCallId
            // is positive.
            boolean lCanExitOnCall = CFileManager.isFileExists("", "canexitoncall.tac");
            if ((!lCanExitOnCall) && (CStatus.OnCallId > 0))
            {
                ShowError("ابتدا از حالت آماده به کار خارج شوید");
            }
            else
            {
                // Tells the calling activity that the user chose exit before this screen closes.
                setResult(RESULT_OK);
                finish();
            }
        }

        return false;
    }

    /**
     * Fetches the outages for CStatus.AreaId from the server and wraps the returned array as
     * {"Outages": [...]}. It then sends that JSON text, with Action set to ShowAreaOutages, to an
     * explicit activity in a separate GIS package. If that package is not installed, startActivity
     * throws ActivityNotFoundException and a dedicated message is shown.
     */
    private void ShowOutagesOnMap()
    {
        try
        {
            String lSQL = "exec Homa.spGetAreaOutagesMapInfo @aAreaId = " + CStatus.AreaId;
            CCommandResult lCR = new CCommandResult();
            JSONArray lJA = lCR.runQuery(lSQL);
            JSONObject lJO = new JSONObject();
            lJO.put("Outages", lJA);
            String lOutageInfo = lJO.toString();
            Intent lIntent = new Intent();

            ComponentName lCN = new ComponentName("com.lorvinex.gis", "com.lorvinex.gis.MainActivity");
            lIntent.setComponent(lCN);
            lIntent.putExtra("Action", "ShowAreaOutages");
            lIntent.putExtra("Data", lOutageInfo);
            startActivity(lIntent);
        }
        catch (ActivityNotFoundException ex)
        {
            DialogBox.ShowError(mContext, getString(R.string.clause_map_service_not_found), getString(R.string.word_error));
        }
        catch(Exception ex)
        {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    /**
     * Toggles on-call state based on CStatus.OnCallId: a positive value means on call, so the call
     * ends it, and zero or less starts it. Any exception, including the guard failures thrown
     * below, ends up in the catch as an error dialog, and CStatus is then left unchanged.
     */
    private void SwitchOnCallStatus()
    {
        try
        {
            // Ending on-call is refused while any local job is in one of the listed working
            // statuses, or while the send queue still has pending items, so that nothing unsent is
            // left behind.
            if (CStatus.OnCallId > 0)
            {
                int lWorkingJobCount = GetWorkingJobs();
                if (lWorkingJobCount > 0)
                {
                    ShowError("لطفا قبل از خاموش نمودن حالت آماده به کار، کارهای جاری خود را تعیین تکلیف نمایید.");
                    return;
                }
                int lQCount = GetQueueItemsCount();
                if (lQCount > 0)
                {
                    ShowError("لطفا منتظر بمانید تا تمامی اطلاعات به سمت سرور ارسال شده و صف ارسال اطلاعات (فلش سبز رنگ) خالی و صفر گردد.");
                    return;
                }
            }

            // Starting on-call requires a valid GPS fix, because the start command carries the
            // position.
            if ((CStatus.OnCallId <= 0) && !CStatus.IsValidGPS())
            {
                throw new Exception(getString(R.string.clause_gps_not_valid));
            }


            String lSQL = "";
            // The location is read in both directions but used only when starting. Latitude goes
            // into @aGpsX and Longitude into @aGpsY.
            CGpsService.GpsInfo lGPSInfo = CGpsService.getLastLocation();
            if (CStatus.OnCallId <= 0)
            {
                // Throws if the server reports this user already on call elsewhere, which aborts
                // the start before any command is sent.
                CheckDuplicateOnCall();


                lSQL = "exec Homa.spStartOnCall @aTabletUserId = " + CStatus.TabletUserId +
                        ",@aTabletId = " + CStatus.TabletId +
                        ",@aGpsX = " + String.valueOf(lGPSInfo.Latitude) +
                        ",@aGpsY = " + String.valueOf(lGPSInfo.Longitude);
            }
            else
            {
                lSQL = "exec Homa.spEndOnCall @aTabletUserId = " + CStatus.TabletUserId +
                        ",@aTabletId = " + CStatus.TabletId;
            }

            CCommandResult lCR = new CCommandResult();
            JSONObject lJO = lCR.runCommand(lSQL);
            // A null or empty reply is treated as no answer from the server. An IsOK value of "-1"
            // becomes an exception carrying ErrorDesc, or a generic message if ErrorDesc is empty.
            if ((lJO != null) && (lJO.length() != 0))
            {
                String lIsOK = lJO.optString("IsOK") ;
                if (lIsOK.equals("-1"))
                {
                    String lErr = lJO.optString("ErrorDesc");
                    if (lErr.length() > 0) throw new Exception(lErr);
                    else throw new Exception(getString(R.string.clause_command_not_success));
                }
                else
                {
                    // OnCallId is still positive at this point only when ending. The local
                    // monitoring table is dropped and listeners are notified, and any failure in
                    // that cleanup is ignored so the state change still completes.
                    if (CStatus.OnCallId > 0)
                    {
                        try
                        {
                            String lDropSql = "DROP TABLE TblJobMonitoring";
                            DatabaseHelper.ExecNoneQuery(lDropSql);
                            CTaskManager.sendJobUpadteEvent();
                        }
                        catch (Exception ex)
                        {
                            String lErr = ex.getMessage();
                        }
                    }
                    if (CStatus.OnCallId <= 0)
                    {
                        // If OnCallId is missing or not numeric, parsing throws and OnCallId stays
                        // at its old value. The server time and the local millisecond clock are
                        // captured together so that both refer to the same moment.
                        CStatus.OnCallId = Long.parseLong(lJO.optString("OnCallId"));
                        CStatus.ServerDate = CTablet.GetServerDateTime();
                        CStatus.BaseTickCount = System.currentTimeMillis();
                    }
                    else
                    {
                        CStatus.OnCallId = 0;
                    }
                }
            }
            else
                throw new Exception("پاسخی از سرور دریافت نشد");

            // The drawer item and the confirmation dialog reflect the state that has just been
            // set.
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            Menu menu = navigationView.getMenu();
            if (CStatus.OnCallId > 0)
            {
                MenuItem lMenuOnCall = menu.findItem(R.id.nav_oncall_on);
                lMenuOnCall.setIcon(R.drawable.ic_menu_oncall_on);
                lMenuOnCall.setChecked(true);
                DialogBox.ShowOK(mContext, getString(R.string.clause_oncall_on), getString(R.string.word_oncall));
            }
            else
            {
                MenuItem lMenuOnCall = menu.findItem(R.id.nav_oncall_on);
                lMenuOnCall.setIcon(R.drawable.ic_menu_oncall_off);
                lMenuOnCall.setChecked(false);
                DialogBox.ShowInfo(mContext, getString(R.string.clause_oncall_off), getString(R.string.word_offcall));
            }
        }
        catch (Exception ex)
        {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
        catch (Throwable tr)
        {

        }
    }

    /**
     * Asks the server whether this user is already on call. It throws when IsFindOnCall is "1",
     * using the server's Message if that is not blank and a default text otherwise. It also throws
     * when the reply is null or empty.
     */
    private void CheckDuplicateOnCall() throws Exception
    {
        String lSQL = "exec Homa.spFindOncallUser @aTabletUserId = " + CStatus.TabletUserId + ",@aTabletId = " + CStatus.TabletId;

        CCommandResult lCR = new CCommandResult();
        JSONObject lJO = lCR.runCommand(lSQL);
        if ((lJO != null) && (lJO.length() != 0))
        {
            String lIsFindOnCall = lJO.optString("IsFindOnCall");
            if (lIsFindOnCall.equals("1"))
            {
                String lErrMsg = lJO.optString("Message");
                if (!lErrMsg.trim().isEmpty()) throw new Exception(lErrMsg);
                else
                    throw new Exception("شما هم اکنون در تبلت دیگری آنکال می\u200cباشید");
            }
        }
        else
            throw new Exception("پاسخی از سرور دریافت نشد");
    }

    /**
     * CTaskManager.ProgressHandler is static, and its menuProgressBar points at one menu item at a
     * time. Binding a new item first copies the title and icon of the old one, so the display
     * carries over. For example, when activity B binds after A, B's item takes A's current title
     * and icon, and later updates go only to B's item.
     */
    protected void SetMenuProgress(MenuItem aMenuItem)
    {
        if (aMenuItem == null)
        {
            return;
        }

        CProgressHandler lProgressHandler = CTaskManager.ProgressHandler;
        if (lProgressHandler == null)
        {
            return;
        }

        try
        {
            if (lProgressHandler.menuProgressBar != null)
            {
                // Copy title and icon of the previous MenuItem
                String lValue = lProgressHandler.menuProgressBar.getTitle().toString();
                aMenuItem.setTitle(lValue);
                Drawable lIcon = lProgressHandler.menuProgressBar.getIcon();
                aMenuItem.setIcon(lIcon);
            }
        } catch (Throwable tr)
        {

        }

        lProgressHandler.menuProgressBar = aMenuItem;
        mCurrentProgressBar = lProgressHandler.menuProgressBar;

        // A tap shows the task manager's last error message, or a fixed text when that message is
        // empty.
        lProgressHandler.menuProgressBar.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                String lMsg = CTaskManager.GetLastErrorMessage();
                if (lMsg.isEmpty())
                {
                    lMsg = "خطایی وجود ندارد";
                }
                DialogBox.ShowError(mContext, lMsg, "پیام");
                return true;
            }
        });
    }

    /**
     * Same binding scheme as SetMenuProgress, using CTaskManager.SyncProgressHandler. A tap only
     * triggers a reload in LoginActivity. LoadAllDataFromServer has an empty body in this class,
     * so the tap has an effect only where a subclass overrides it.
     */
    protected void SetMenuSyncProgress(MenuItem aMenuItem)
    {
        if (aMenuItem == null)
        {
            return;
        }

        CProgressHandler lProgressHandler = CTaskManager.SyncProgressHandler;
        if (lProgressHandler == null)
        {
            return;
        }

        try
        {
            if (lProgressHandler.menuProgressBar != null)
            {
                // Copy title and icon of the previous MenuItem
                String lValue = lProgressHandler.menuProgressBar.getTitle().toString();
                aMenuItem.setTitle(lValue);
                Drawable lIcon = lProgressHandler.menuProgressBar.getIcon();
                aMenuItem.setIcon(lIcon);
            }
        }
        catch (Throwable tr)
        {

        }

        lProgressHandler.menuProgressBar = aMenuItem;
        mCurrentSyncProgressBar = lProgressHandler.menuProgressBar;

        lProgressHandler.menuProgressBar.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                boolean lIsLoginActivity = HomaActivity.this.getClass().getName().equals("com.lorvinex.homa.LoginActivity");
                if (lIsLoginActivity)
                {
                    LoadAllDataFromServer(true, true);
                }
                return true;
            }
        });
    }

    public void LoadAllDataFromServer(boolean aIsForceLoad, boolean aIsAllItems)
    {

    }

    /**
     * Same binding scheme as SetMenuProgress, using CTaskManager.UploadProgressHandler. A tap
     * shows the last upload error, or a fixed text when it is empty.
     */
    protected void SetMenuUploadProgress(MenuItem aMenuItem)
    {
        if (aMenuItem == null)
        {
            return;
        }

        CProgressHandler lProgressHandler = CTaskManager.UploadProgressHandler;
        if (lProgressHandler == null)
        {
            return;
        }

        try
        {
            if (lProgressHandler.menuProgressBar != null)
            {
                // Copy title and icon of the previous MenuItem
                String lValue = lProgressHandler.menuProgressBar.getTitle().toString();
                aMenuItem.setTitle(lValue);
                Drawable lIcon = lProgressHandler.menuProgressBar.getIcon();
                aMenuItem.setIcon(lIcon);
            }
        } catch (Throwable tr)
        {

        }

        lProgressHandler.menuProgressBar = aMenuItem;
        mCurrentUploadProgressBar = lProgressHandler.menuProgressBar;

        lProgressHandler.menuProgressBar.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                String lMsg = CTaskManager.GetUploadLastErrorMessage();
                if (lMsg.isEmpty())
                {
                    lMsg = "خطایی وجود ندارد";
                }
                DialogBox.ShowError(mContext, lMsg, "پیام");
                return true;
            }
        });
    }

    /**
     * Same binding scheme as SetMenuProgress, using CTaskManager.SipPhoneProgressHandler. A tap in
     * LoginActivity re-initialises SIP. Elsewhere the action depends on CSIPCalling.sipState: a
     * failed registration shows the stored message or a network hint, NONE re-initialises SIP, and
     * any other state places an audio call with an empty argument.
     */
    protected void SetMenuSipPhoneProgress(MenuItem aMenuItem)
    {
        if (aMenuItem == null)
        {
            return;
        }

        CProgressHandler lProgressHandler = CTaskManager.SipPhoneProgressHandler;
        if (lProgressHandler == null)
        {
            return;
        }

        try
        {
            if (lProgressHandler.menuProgressBar != null)
            {
                // Copy title and icon of the previous MenuItem
                String lValue = lProgressHandler.menuProgressBar.getTitle().toString();
                aMenuItem.setTitle(lValue);
                Drawable lIcon = lProgressHandler.menuProgressBar.getIcon();
                aMenuItem.setIcon(lIcon);
            }
        } catch (Throwable tr)
        {

        }

        lProgressHandler.menuProgressBar = aMenuItem;
        mCurrentSipPhoneProgressBar = lProgressHandler.menuProgressBar;

        lProgressHandler.menuProgressBar.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                boolean lIsLoginActivity = HomaActivity.this.getClass().getName().equals("com.lorvinex.homa.LoginActivity");
                if (lIsLoginActivity)
                {
                    CSIPCalling.mSIPCalling.InitSIP();
                }
                else
                {
                    if (CSIPCalling.sipState == CEnums.SipState.REGISTERING_FAILED)
                    {
                        String lMsg = CSIPCalling.sipStateMassage;
                        if (lMsg.isEmpty()) lMsg = "امکان برقراری تماس وجود ندارد. لطفا تنظیمات شبکه را بررسی نمایید.";
                        DialogBox.ShowError(mContext, lMsg, getString(R.string.clause_call_center));
                    }
                    else if (CSIPCalling.sipState == CEnums.SipState.NONE)
                    {
                        CSIPCalling.mSIPCalling.InitSIP();
                    }
                    else
                    {
                        CSIPCalling.mSIPCalling.AudioCall("");
                    }
                }
                return true;
            }
        });
    }

    /**
     * Applies the caption font to TextViews and CheckBoxes and the button font to Buttons, all in
     * black, within the given container.
     */
    protected void SetFormStyles(ViewGroup aViewGroup)
    {
        FormStyler.SetAllStyles(aViewGroup, "TextView", FontHelper.CaptionFont, "black");
        FormStyler.SetAllStyles(aViewGroup, "Button", FontHelper.ButtonFont, "black");
        FormStyler.SetAllStyles(aViewGroup, "CheckBox", FontHelper.CaptionFont, "black");
    }

    protected void SetDefaultFonts()
    {
        FontsOverride.setDefaultFont(mContext, "MONOSPACE", FontHelper.AppFont);
    }

    /**
     * Adds a new fragment to the homa_page container and replaces the mFragment reference. Each
     * call adds another fragment rather than replacing one. The commit runs asynchronously, so the
     * fragment's view may not exist right after this returns.
     */
    protected void SetContentFrgagmet(int aResource)
    {
        mFragment = TACFragment.newInstance(aResource);

        FragmentManager lFragManager = getSupportFragmentManager();
        FragmentTransaction lFTrans = lFragManager.beginTransaction();
        lFTrans.add(R.id.homa_page, mFragment);
        lFTrans.commit();
    }

    /**
     * Mirrors CStatus.OnCallId onto the on-call item's icon and checked state without showing a
     * dialog. onResume uses it to show state changed in another screen.
     */
    protected void SetMenuItemsStatus()
    {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null)
        {
            Menu menu = navigationView.getMenu();
            if (CStatus.OnCallId > 0)
            {
                MenuItem lMenuOnCall = menu.findItem(R.id.nav_oncall_on);
                lMenuOnCall.setIcon(R.drawable.ic_menu_oncall_on);
                lMenuOnCall.setChecked(true);
            }
            else
            {
                MenuItem lMenuOnCall = menu.findItem(R.id.nav_oncall_on);
                lMenuOnCall.setIcon(R.drawable.ic_menu_oncall_off);
                lMenuOnCall.setChecked(false);
            }
        }
    }

    protected void ShowError(String aErrorMessage)
    {
        DialogBox.ShowError(mContext, aErrorMessage, getString(R.string.word_error));
    }

    /**
     * Counts the joined rows for jobs that are not removed and are in the listed status ids. On an
     * error it shows the message and returns 0, which SwitchOnCallStatus then reads as having no
     * working jobs.
     */
    protected int GetWorkingJobs()
    {
        int lCount = 0;

        try
        {
            String lSQL = " SELECT t1.JobId, t2.JobStatusId, t2.JobStatus " +
                    " FROM Tbl_MyJobs t1 INNER JOIN Tbl_MyJobStatus t2 ON t1.JobId = t2.JobId " +
                    " WHERE t2.JobStatusId IN (4, 6, 7, 9) AND t1.IsRemoved = 0";
            Cursor lCr = DatabaseHelper.ExecSQl(lSQL);
            lCount = lCr.getCount();

            lCr.close();
        }
        catch (Exception ex)
        {
            ShowError(ex.getMessage());
        }
        return lCount;
    }

    /**
     * Counts queue rows with STATUS 0, leaving out commands that contain spAddTrace, so those
     * trace entries never block ending on-call. On an error it returns 0 after showing the
     * message.
     */
    protected int GetQueueItemsCount()
    {
        int lCount = 0;

        try
        {
            String lSQL = "SELECT Count(*) AS Cnt FROM TblQueue WHERE STATUS = 0 AND NOT SQLCommand LIKE '%spAddTrace%'";
            Cursor lCr = DatabaseHelper.ExecSQl(lSQL);
            lCount = DatabaseHelper.GetInt(lCr, "Cnt");

            lCr.close();
        }
        catch (Exception ex)
        {
            ShowError(ex.getMessage());
        }
        return lCount;
    }

    /**
     * Sends to the server and requires on-call, but shows no confirmation dialog.
     * ConfirmSeenNewJobs uses it so that marking many jobs does not open a dialog for each one.
     */
    public boolean ChangeJobStatusWithoutMessage(long aJobId, CAppEnums.JobStatus aJobStatus)
    {
        return ChangeJobStatus(aJobId, aJobStatus, true, true, false);
    }

    /**
     * Sends to the server, requires on-call and shows the confirmation dialog.
     */
    public boolean ChangeJobStatus (long aJobId, CAppEnums.JobStatus aJobStatus)
    {
        return ChangeJobStatus(aJobId, aJobStatus, true, true, true);
    }

    /**
     * The caller decides whether the change is sent to the server. On-call is still required, and
     * the dialog appears only when the change is sent.
     */
    public boolean ChangeJobStatus (long aJobId, CAppEnums.JobStatus aJobStatus, Boolean aIsSendToServer)
    {
        return ChangeJobStatus(aJobId, aJobStatus, aIsSendToServer, true, true);
    }

    /**
     * The on-call check comes first and returns false with an error dialog. The server command is
     * only queued through CTaskManager.AddTask, and then both local tables receive the same SET
     * clause. For job 42, for example, the clause is "SET JobStatusId = <value>, JobStatus =
     * '<message>' WHERE JobId = 42". Exceptions are swallowed and return false, even if the task
     * was already queued.
     */
    public boolean ChangeJobStatus (long aJobId, CAppEnums.JobStatus aJobStatus, Boolean aIsSendToServer, Boolean aIsMustOnCall, Boolean aIsShowSendToServerMessage)
    {
        if (aIsMustOnCall && (CStatus.OnCallId <= 0))
        {
            DialogBox.ShowError(mContext, getString(R.string.clause_must_oncall), getString(R.string.word_error));
            return false;
        }

        boolean lIsOK = false;

        try
        {
            if (aIsSendToServer)
            {
                String lSQL = "exec Homa.spChangeJobStatus @aOnCallId = " + CStatus.OnCallId + ",@aJobId = " + aJobId + ",@aJobStatusId = " + aJobStatus.getValue();

                CTaskManager.AddTask(lSQL);
            }

            String lSetQuery = String.format("SET JobStatusId = %s, JobStatus = '%s' WHERE JobId = %s", aJobStatus.getValue(), aJobStatus.getMessage(), aJobId);

            DatabaseHelper.ExecNoneQuery("UPDATE Tbl_MyJobs " + lSetQuery);
            DatabaseHelper.ExecNoneQuery("UPDATE Tbl_MyJobStatus " + lSetQuery);
            if (aIsSendToServer && aIsShowSendToServerMessage)
            {
                DialogBox.ShowOK(mContext, "وضعیت رکورد ثبت گردید: " +aJobStatus.getMessage(), "عملیات انجام شد");
            }
            // Listeners are notified after the local tables change, so they read the new status.
            CTaskManager.sendJobUpadteEvent();
            lIsOK = true;
        }
        catch (Exception ex)
        {
            String lErr = ex.getMessage();
        }

        return lIsOK;
    }

    /**
     * Timer task that hops to the UI thread before touching the database and the menu. The flag
     * skips a tick whose posted work finds an earlier check still marked as running.
     */
    private class CheckNewJobTimer extends  TimerTask
    {
        private boolean mIsRunning = false;
        @Override
        public void run()
        {
            HomaActivity.this.runOnUiThread(() -> {
                if (mIsRunning) return;

                try {
                    mIsRunning = true;

                    // The poll counts status rows in the listed ids whose job is not removed. The
                    // count drives the badge in ProduceNewJobAlarm.
                    String lSQL = "SELECT t1.* FROM Tbl_MyJobStatus t1 INNER JOIN Tbl_MyJobs t2 ON t1.JobId = t2.JobId WHERE t1.JobStatusId IN (1, 2) AND t2.IsRemoved = 0";
                    Cursor lCr = DatabaseHelper.ExecSQl(lSQL);
                    ProduceNewJobAlarm(lCr);
                    lCr.close();
                } catch (Throwable tr) {
                }

                // The flag is cleared even when the query or the alarm throws, so a single failure
                // does not stop later checks.
                mIsRunning = false;
            });
        }
    }

    /**
     * When the count is positive, the badge is shown with the count capped at 99 (150 jobs display
     * as "99"), and the sound plays on every tick, which is every 10 s while new jobs remain. A
     * zero count hides the badge. If the menu does not exist yet, mNewJobReminder is null and the
     * exception is swallowed before mNewJobCount is updated.
     */
    private void ProduceNewJobAlarm(Cursor aNewJobCursor)
    {
        try
        {
            int lNewJobCount = aNewJobCursor.getCount();
            if (lNewJobCount > 0)
            {
                mNewJobReminder.setVisible(true);
                TextView lblNewItemCount = (TextView) mNewJobReminder.getActionView().findViewById(R.id.lblNewItemCount);
                lblNewItemCount.setText(String.valueOf(Math.min(lNewJobCount, 99)));

                tacHelpers.PlaySoundFromAsset(mContext, "newjob.mp3");
            }
            else
            {
                mNewJobReminder.setVisible(false);
            }
            mNewJobCount = lNewJobCount;
        }
        catch (Exception tr)
        {

        }
    }

    /**
     * Uses the count from the most recent poll. Any result of the dialog marks the new jobs as
     * seen.
     */
    private void ShowNewJobDialog()
    {
        String lMsg = String.format("برای شما تعداد %s مأموریت جدید آمده است\nلطفا در اسرع وقت به آنها رسیدگی نمایید.", mNewJobCount);

        DialogBox.Wait(mContext, lMsg, getString(R.string.clause_new_action), new DialogBox.OnDialogActionListener() {
            @Override
            public void onAction(DialogBox.DialogResults result)
            {
                ConfirmSeenNewJobs();
            }
        });
    }

    /**
     * Moves every local status row in New or ReceivedInCarPC to ViewInCarPC. Unlike the timer's
     * query, this one does not filter on IsRemoved. The loop stops at the first failed change;
     * when not on call, ChangeJobStatus shows its error and returns false, so the loop stops at
     * the first row. The badge is hidden afterwards either way.
     */
    private void ConfirmSeenNewJobs()
    {
        try
        {
            String lWhere = String.format("WHERE JobStatusId IN (%s, %s)", CAppEnums.JobStatus.New.getValue(), CAppEnums.JobStatus.ReceivedInCarPC.getValue());
            String lSQL = "SELECT * FROM Tbl_MyJobStatus " + lWhere;
            Cursor lCr = DatabaseHelper.ExecSQl(lSQL);
            while (!lCr.isAfterLast())
            {
                long lJobId = DatabaseHelper.GetLong(lCr, "JobId");
                boolean lIsOK = this.ChangeJobStatusWithoutMessage(lJobId, CAppEnums.JobStatus.ViewInCarPC);
                if (!lIsOK)
                {
                    break;
                }
                lCr.moveToNext();
            }
            CTaskManager.sendJobUpadteEvent();
            mNewJobReminder.setVisible(false);
        }
        catch (Exception tr)
        {
            String lError = tr.getMessage();
            ShowError(lError);
        }
    }

    /**
     * When Settings returns RESULT_OK, this activity finishes as well. Any other result or request
     * code leaves it running.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Activity_Settings)
        {
            if (resultCode == RESULT_OK)
            {
                this.finish();
            }
        }
    }
}
