/*
 * Shows the user's jobs from the local Tbl_MyJobs table, filtered by a text box and two radio
 * groups, and sends each row button to the screen or action that handles it. A shared CTaskManager
 * timer runs JobTask once a second on the UI thread. A tick only syncs when mIsJobUpdateReady is
 * set: it merges TblJobMonitoring into the job tables, or empties them, and then reloads the list.
 * OnJobUpdate sets that flag again. Results from the child screens update the job status and
 * refresh the list.
 */
package com.lorvinex.homa;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvinex.homa.Adapters.JobAdapter;
import com.lorvinex.homa.Classes.CAppEnums;
import com.lorvinex.homa.DB.CdbJob;
import com.lorvinex.taclibrary.Adapters.ViewHolder;
import com.lorvinex.taclibrary.Classes.CCommandResult;
import com.lorvinex.taclibrary.Classes.CFileManager;
import com.lorvinex.taclibrary.Classes.CSIPCalling;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.Classes.CTaskManager;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.Helpers.DialogBox;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskMonitoringActivity extends HomaActivity {
    private EditText txtRequestInfo;
    private RadioGroup rgRecordType;
    private RadioGroup rgTamirNotTamir;
    private Button btnSearch;

    /**
     * Timer period: 1 * 1000 = 1000 ms, so JobTask fires once a second.
     */
    private final int mCheckJobUpdateInterval = 1 * 1000;         //Milli-Second
    /**
     * Delay before the first JobTask run, in milliseconds as Timer.schedule expects.
     */
    private final int mCheckJobUpdateFirstDelay = 10;
    private CdbJob mProducer = null;
    /**
     * Cursor currently bound to the list adapter; LoadJobs closes it before querying again.
     */
    private Cursor mCrJobs = null;
    /**
     * Handshake between OnJobUpdate and JobTask: the listener sets it true and a tick clears it
     * when it starts a sync, so one notification gives one sync. It starts true, so the first tick
     * always syncs once.
     */
    private boolean mIsJobUpdateReady = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SetContentFrgagmet(R.layout.fragment_task_monitoring);

        mProducer = new CdbJob();

        // The listener is set before scheduling so that no tick runs without it.
        CTaskManager.JobUpdateListener = new OnJobUpdate();
        try {
            // java.util.Timer throws IllegalStateException when scheduling on a cancelled timer.
            // onDestroy cancels the shared timer, so a later creation of this activity takes the
            // catch branch and builds a new named timer.
            CTaskManager.TaskTimer.schedule(new JobTask(), mCheckJobUpdateFirstDelay, mCheckJobUpdateInterval);
        } catch (Exception ex) {
            CTaskManager.TaskTimer = new Timer("TACTaskTimer");
            CTaskManager.TaskTimer.schedule(new JobTask(), mCheckJobUpdateFirstDelay, mCheckJobUpdateInterval);
        }

        CSIPCalling.mSIPCalling.InitSIP();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Init runs before LoadJobs on every resume because LoadJobs reads txtRequestInfo and both
        // radio groups.
        Init();
        LoadJobs();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            DialogBox.GetConfirm(this, getResources().getString(R.string.ConfirmExit), getResources().getString(R.string.ConfirmTitle), new DialogBox.OnDialogActionListener() {
                @Override
                public void onAction(DialogBox.DialogResults result) {
                    if (result == DialogBox.DialogResults.Yes) {
                        // Exit is refused while CStatus.OnCallId is above 0, unless the named flag
                        // file exists, which allows exit even while on call.
                        boolean lCanExitOnCall = CFileManager.isFileExists("", "canexitoncall.tac");
                        if (!lCanExitOnCall && CStatus.OnCallId > 0) {
                            ShowError("ابتدا از حالت آماده به کار خارج شوید");
                        } else {
                            // Only a confirmed exit that passes the on-call check reaches here and
                            // reports RESULT_CANCELED to the caller.
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops JobTask for good, because a cancelled Timer never runs tasks again; onCreate
        // replaces it when needed.
        CTaskManager.TaskTimer.cancel();
        CTaskManager.TaskTimer.purge();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void Init() {
        txtRequestInfo = (EditText) findViewById(R.id.txtRequestInfo);
        rgRecordType = (RadioGroup) findViewById(R.id.rgRecordType);
        rgTamirNotTamir = (RadioGroup) findViewById(R.id.rgTamirNotTamir);

        btnSearch = (Button) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadJobs();
            }
        });
    }

    /**
     * Builds a WHERE fragment from the filters, requeries Tbl_MyJobs and rebinds the list.
     * Example: text ab'c, Light and Tamir selected gives " AND RequestInfo like '%ab''c%' AND
     * OutageTypeId = <Light value> AND IsTamir IN (1,'1')", and the leading AND is then removed.
     * With no filters an empty string is passed to ReQuery.
     */
    private void LoadJobs() {
        try {
            if (mCrJobs != null) {
                mCrJobs.close();
            }

            String lFilters = "";

            String lRequestInfo = txtRequestInfo.getText().toString();
            if (!lRequestInfo.isEmpty()) {
                // Quotes are doubled so the text stays inside the SQL literal
                lFilters += " AND RequestInfo like '%" + lRequestInfo.trim().replace("'", "''") + "%'";
            }


            // Outage shows every non-light type and Light shows only light; any other selection
            // adds no type condition.
            if (rgRecordType.getCheckedRadioButtonId() == R.id.rbOutage) {
                lFilters += " AND OutageTypeId <> " + CAppEnums.OutageTypes.Light.getValue();
            } else if (rgRecordType.getCheckedRadioButtonId() == R.id.rbLight) {
                lFilters += " AND OutageTypeId = " + CAppEnums.OutageTypes.Light.getValue();
            }

            if (rgTamirNotTamir.getCheckedRadioButtonId() == R.id.rbTamir) {
                // Listing both the number and the text form matches IsTamir however it was stored.
                lFilters += " AND IsTamir IN (1,'1')";
            } else if (rgTamirNotTamir.getCheckedRadioButtonId() == R.id.rbNotTamir) {
                lFilters += " AND IsTamir IN (0,'0')";
            }

            if (!lFilters.isEmpty()) {
                // Strips only the first leading AND so the fragment begins with a condition.
                lFilters = lFilters.replaceFirst("^\\s*AND\\s*", "");
            }

            mCrJobs = mProducer.ReQuery("Tbl_MyJobs", lFilters);

            RecyclerView lstJobs = findViewById(R.id.lstJobs);
            JobAdapter lJobAdapter = (JobAdapter) lstJobs.getAdapter();

            // The adapter and its listeners are created once; later calls only swap in the new
            // cursor.
            if (lJobAdapter == null) {
                lJobAdapter = new JobAdapter(mCrJobs);
                lJobAdapter.setOnButtonClickListener(new OnJobActionClickListener());
                lJobAdapter.setOnItemClickListener(new OnJobClickListener());
                lstJobs.setAdapter(lJobAdapter);
            } else {
                lJobAdapter.changeCursor(mCrJobs);
                lJobAdapter.notifyDataSetChanged();
            }

        } catch (Throwable ex) {
        }
    }

    /**
     * Picks the form screen for a job from its Tbl_MyJobs row and its TblEkipArrive row. A missing
     * arrival row throws, and the catch shows that message. A non-None outage type on the arrival
     * row overrides the job's type. Any message thrown here, including the one for a missing
     * arrival row, appears in an error dialog.
     */
    private void OpenOutage(long aJobId) {
        Cursor lCr = null;
        Cursor lCr_EA = null;

        try {
            int lAllowStatusId = 0;
            CAppEnums.AllowStatus status = CAppEnums.AllowStatus.None;

            String lSQL = "SELECT * FROM Tbl_MyJobs WHERE JobId = " + aJobId;
            lCr = DatabaseHelper.ExecSQl(lSQL);

            CAppEnums.JobStatus lJobStatus = CAppEnums.JobStatus.from(DatabaseHelper.GetInt(lCr, "CurrentJobStatusId"));

            Boolean lIsTamir = DatabaseHelper.GetBoolean(lCr, "IsTamir");
            CAppEnums.OutageTypes lOT = CAppEnums.OutageTypes.from(DatabaseHelper.GetInt(lCr, "OutageTypeId"));

            lSQL = "SELECT * FROM TblEkipArrive WHERE JobId = " + aJobId;
            lCr_EA = DatabaseHelper.ExecSQl(lSQL);
            if (lCr_EA.getCount() == 0) {
                throw new Exception("ابتدا فرم رسیدن به محل را پر نمایید.");
            }

            boolean lIsAbilityOK = DatabaseHelper.GetBoolean(lCr_EA, "IsAbilityOK", true);

            CAppEnums.OutageTypes lOT_EA = CAppEnums.OutageTypes.from(DatabaseHelper.GetInt(lCr_EA, "OutageTypeId"));

            int lOutageTypeId = DatabaseHelper.GetInt(lCr_EA, "OutageTypeId");
            int lDGId = DatabaseHelper.GetInt(lCr_EA, "DisconnectGroupId");
            int lDGSId = DatabaseHelper.GetInt(lCr_EA, "DisconnectGroupSetId");


            // Example: a job stored as LP whose arrival row says Light opens LightRequestActivity;
            // if the arrival type is None, the job's LP is kept.
            if (lOT_EA != CAppEnums.OutageTypes.None) {
                lOT = lOT_EA;
            }
            CAppEnums.DisconnectGroups lDG = CAppEnums.DisconnectGroups.from(DatabaseHelper.GetInt(lCr_EA, "DisconnectGroupId"));

            // The allow status is read only for Tamir jobs. Without a TblRequestAllow row it stays
            // 0, which sends the job to RequestAllowActivity whenever Accepted's value is above 0.
            if (lIsTamir) {
                lSQL = "SELECT * FROM TblRequestAllow WHERE JobId = " + aJobId;
                Cursor lCr_RA = DatabaseHelper.ExecSQl(lSQL);
                if (lCr_RA.getCount() > 0) {
                    lAllowStatusId = DatabaseHelper.GetInt(lCr_RA, "AllowStatusId");
                    status = CAppEnums.AllowStatus.from(lAllowStatusId);
                }
                lCr_RA.close();
            }

            Intent lIntent = null;
            int lRecuestCode = 0;
            if (lIsTamir && lAllowStatusId < CAppEnums.AllowStatus.Accepted.getValue()) {
                lIntent = new Intent(this, RequestAllowActivity.class);
                lIntent.putExtra("AllowStatusId", lAllowStatusId);
                lRecuestCode = Activity_RequestAllow;
            } else if (lOT == CAppEnums.OutageTypes.MP) {
                lIntent = new Intent(this, MPRequestActivity.class);
                lRecuestCode = Activity_MPRequest;
            } else if (lOT == CAppEnums.OutageTypes.Post) {
                // A Post outage in the LPPL disconnect group uses the LP form; every other Post
                // group uses the MP form.
                if (lDG == CAppEnums.DisconnectGroups.LPPL) {
                    lIntent = new Intent(this, LPRequestActivity.class);
                    lRecuestCode = Activity_LPRequest;
                } else {
                    lIntent = new Intent(this, MPRequestActivity.class);
                    lRecuestCode = Activity_MPRequest;
                }
            } else if (lOT == CAppEnums.OutageTypes.LP || lOT == CAppEnums.OutageTypes.SingleSubscriber || lOT == CAppEnums.OutageTypes.MultipleSubscriber) {
                lIntent = new Intent(this, LPRequestActivity.class);
                lRecuestCode = Activity_LPRequest;
            } else if (lOT == CAppEnums.OutageTypes.Light) {
                lIntent = new Intent(this, LightRequestActivity.class);
                lRecuestCode = Activity_LightRequest;
            } else if (lOT == CAppEnums.OutageTypes.Erja) {
                lIntent = new Intent(this, ErjaRequestActivity.class);
                lRecuestCode = Activity_ErjaRequest;
            }

            // Types matched by no branch, such as None, open nothing. The extras carry the arrival
            // row's raw values, not the job type used as a fallback.
            if (lIntent != null) {
                // Tags the GPS trace with this job; onActivityResult clears it with ClearPKId when
                // the form returns.
                CTaskManager.gpsTracer.SetTraceInfo(String.valueOf(aJobId));
                lIntent.putExtra("JobId", aJobId);
                lIntent.putExtra("OutageTypeId", lOutageTypeId);
                lIntent.putExtra("DisconnectGroupId", lDGId);
                lIntent.putExtra("DisconnectGroupSetId", lDGSId);

                startActivityForResult(lIntent, lRecuestCode);
            }

        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        } finally {
            // The finally block closes both cursors on every path, including the throw for a
            // missing arrival row.
            if (lCr != null) {
                lCr.close();
            }

            if (lCr_EA != null) {
                lCr_EA.close();
            }
        }
    }

    /**
     * Fetches outage map data with two stored-procedure commands and hands it to the external GIS
     * app through an explicit component. An empty first result aborts with an error, and the
     * duplicates array is added under "Duplicates". ActivityNotFoundException, raised when that
     * app is missing, gets its own message.
     */
    private void ShowOutageOnMap(long aJobId) {
        try {
            String lSQL = "exec Homa.spGetOutageMapInfo @aJobId = " + aJobId;
            CCommandResult lCR = new CCommandResult();
            JSONObject lJO = lCR.runCommand(lSQL);

            if (lJO == null || lJO.length() == 0) {
                throw new Exception("پاسخی از سرور دریافت نشد");
            }

            lSQL = "exec Homa.spGetOutageDuplicatesMapInfo @aJobId = " + aJobId;
            JSONArray lJA = lCR.runQuery(lSQL);
            lJO.put("Duplicates", lJA);

            String lOutageInfo = lJO.toString();

            Intent lIntent = new Intent();
            ComponentName lCN = new ComponentName("com.lorvinex.gis", "com.lorvinex.gis.MainActivity");
            lIntent.setComponent(lCN);
            lIntent.putExtra("JobId", aJobId);
            lIntent.putExtra("Action", "ShowOutage");
            lIntent.putExtra("Data", lOutageInfo);
            startActivity(lIntent);
        } catch (ActivityNotFoundException ex) {
            DialogBox.ShowError(mContext, getString(R.string.clause_map_service_not_found), getString(R.string.word_error));
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Activity_StartMove) { //شروع حرکت
            LoadJobs();
        } else if (requestCode == Activity_ArriveToDestination) { //رسیدن به محل
            // Result -2 only shows the start-move message and leaves the list as it is. Result -3
            // shows a removal notice, and the list is then reloaded.
            if (resultCode == -2) {
                DialogBox.ShowError(mContext, getString(R.string.clause_please_start_move), getString(R.string.word_error));
            } else {
                if (resultCode == -3) {
                    String lMsg = "- شما دسترسی به تکمیل پرونده برای نوع خاموشی انتخاب شده را ندارید.\nاین پرونده از کارتابل شما حذف می\u200cگردد.";
                    DialogBox.ShowInfo(mContext, lMsg, "توجه");
                }

                LoadJobs();
            }
        } else if (requestCode == Activity_MPRequest || requestCode == Activity_LPRequest || requestCode == Activity_LightRequest || requestCode == Activity_ErjaRequest) { //شروع درخواست  MP / LP / Light / Erja
            // For the four form screens, -3 shows the no-ability notice; RESULT_OK with a nonzero
            // JobId marks the job Done or Working from the IsDone extra.
            if (resultCode == -3) {
                String lMsg = "- " + getString(R.string.NoAbilityMessage) + "\nاین پرونده از کارتابل شما حذف می\u200cگردد.";
                DialogBox.ShowInfo(mContext, lMsg, "توجه");
            } else if (resultCode == RESULT_OK) {
                boolean lIsDone = data.getBooleanExtra("IsDone", false);
                long lJobId = data.getLongExtra("JobId", 0);
                // A JobId of 0 means the extra was absent, so no status change is made.
                if (lJobId != 0) {
                    ChangeJobStatus(lJobId, lIsDone ? CAppEnums.JobStatus.Done : CAppEnums.JobStatus.Working, false);
                }
            }

            LoadJobs();
        }

        // This runs for every request code, including Activity_WorkUndone and
        // Activity_RequestAllow, which otherwise have no handling here.
        CTaskManager.gpsTracer.ClearPKId();
    }

    /**
     * Posts each timer tick to the UI thread so that the database work and LoadJobs touch views on
     * that thread. mIsLoading makes a tick return at once while a run is still in progress.
     */
    private class JobTask extends TimerTask {

        private boolean mIsLoading = false;

        @Override
        public void run() {
            runOnUiThread(() -> {
                if (mIsLoading) return;
                try {
                    mIsLoading = true;
                    if (mIsJobUpdateReady) {
                        mIsJobUpdateReady = false;
                        // When TblJobMonitoring has rows, the producer's column step runs first,
                        // then its update, removal-marking, status and cleanup queries in this
                        // fixed order.
                        Cursor lCrJobs = mProducer.ReQuery("TblJobMonitoring");
                        if (lCrJobs != null && lCrJobs.getCount() > 0) {
                            mProducer.AddNewMonitoringColumns();
                            DatabaseHelper.ExecNoneQuery(mProducer.UpdateMyJobsQuery());
                            DatabaseHelper.ExecNoneQuery(mProducer.MarkRemovedJobsQuery());
                            DatabaseHelper.ExecNoneQuery(mProducer.UpdateMyJobsStatus());
                            DatabaseHelper.ExecNoneQuery(mProducer.RemoveInvalidMyJobsStatusQuery());
                        } else {
                            // A null or empty monitoring cursor clears both local job tables, so
                            // the list empties.
                            DatabaseHelper.ExecNoneQuery(mProducer.EmptyMyJobsQuery());
                            DatabaseHelper.ExecNoneQuery(mProducer.EmptyMyJobStatusQuery());
                        }
                        // Null once the table is dropped (end of on-call); the list is still reloaded.
                        if (lCrJobs != null) lCrJobs.close();

                        LoadJobs();
                    }
                } catch (Throwable ex) {

                } finally {
                    // mIsLoading is reset even after an error, but mIsJobUpdateReady stays false
                    // until the next OnUpdateJobs call.
                    mIsLoading = false;
                }
            });
        }
    }

    /**
     * Dispatches row button actions by name. AcceptJob and RejectJob first need a valid GPS fix,
     * otherwise the thrown message is shown. An unknown action shows its name and id in an info
     * dialog.
     */
    private class OnJobActionClickListener implements ViewHolder.OnButtonClickListener {
        @Override
        public void OnButtonClick(String aAction, long aPkId) {
            try {
                String lJobId = String.valueOf(aPkId);
                if (aAction.equals("AcceptJob")) {
                    if (!CStatus.IsValidGPS()) throw new Exception(getString(R.string.clause_gps_not_valid));
                    ChangeJobStatus(aPkId, CAppEnums.JobStatus.Accepted);
                    LoadJobs();
                } else if (aAction.equals("RejectJob")) {
                    if (!CStatus.IsValidGPS()) throw new Exception(getString(R.string.clause_gps_not_valid));
                    ChangeJobStatus(aPkId, CAppEnums.JobStatus.Rejected);
                    LoadJobs();
                } else if (aAction.equals("JobStart")) {
                    CTaskManager.gpsTracer.SetTraceInfo(lJobId);
                    Intent lIntent = new Intent(TaskMonitoringActivity.this, StartMoveActivity.class);
                    lIntent.putExtra("JobId", aPkId);
                    startActivityForResult(lIntent, Activity_StartMove);
                } else if (aAction.equals("JobArrive")) {
                    CTaskManager.gpsTracer.SetTraceInfo(lJobId);
                    Intent lIntent = new Intent(TaskMonitoringActivity.this, ArriveToDestinationActivity.class);
                    lIntent.putExtra("JobId", aPkId);
                    startActivityForResult(lIntent, Activity_ArriveToDestination);
                } else if (aAction.equals("JobUndone")) {
                    CTaskManager.gpsTracer.SetTraceInfo(lJobId);
                    Intent lIntent = new Intent(TaskMonitoringActivity.this, WorkUndoneActivity.class);
                    lIntent.putExtra("JobId", aPkId);
                    startActivityForResult(lIntent, Activity_WorkUndone);
                } else if (aAction.equals("JobWork")) {
                    OpenOutage(aPkId);
                } else if (aAction.equals("ShowOnMap")) {
                    ShowOutageOnMap(aPkId);
                } else {
                    DialogBox.ShowInfo(mContext, aAction, String.valueOf(aPkId));
                }
            } catch (Exception ex) {
                DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
            }
        }

        /**
         * The overload with a GUID is ignored for this list.
         */
        @Override
        public void OnButtonClick(String aAction, String aGuid, long aPkId) {
        }
    }

    /**
     * Plain item taps do nothing; every action goes through the row buttons.
     */
    private class OnJobClickListener implements ViewHolder.OnItemClickListener {
        @Override
        public void OnItemClick(long aJobId) {
        }

        @Override
        public void OnItemClick(long aPkId, String aGuid) {
        }
    }

    /**
     * Only sets the flag, so the sync happens on the next timer tick, at most about a second
     * later.
     */
    private class OnJobUpdate implements CTaskManager.OnJobUpdateListener {
        @Override
        public void OnUpdateJobs() {
            mIsJobUpdateReady = true;
        }
    }
}
