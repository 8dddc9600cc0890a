/*
 * Edits and closes out one MP outage job, picked by the JobId intent extra, across four tab pages:
 * outage, multistep, keys and parts. On the first resume, LoadInfo shows a caption and hides the
 * action buttons for finished jobs. It also copies the job's multistep, part and key rows into the
 * _Temp tables, each marked IsDelete false. SaveOutage writes the edited rows back into the local
 * tables and queues Homa stored-procedure calls through CTaskManager.AddTask. DoneOutage validates
 * first and may stop for a private-asset prompt or an allow invalidation; it then saves as done
 * and queues spWorkDone. Cancel, exit after save and done each empty the _Temp tables.
 */
package com.lorvinex.homa;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorvinex.homa.Classes.CAppEnums;
import com.lorvinex.homa.DB.CdbKeys;
import com.lorvinex.homa.DB.CdbMPMultiStep;
import com.lorvinex.homa.DB.CdbParts;
import com.lorvinex.taclibrary.Adapters.TACPagerAdapter;
import com.lorvinex.taclibrary.Classes.CGpsService;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.Classes.CTaskManager;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.ErjaFormActivity;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Helpers.tacDate;
import com.lorvinex.taclibrary.Helpers.tacHelpers;

import java.util.Date;
import java.util.TreeMap;

public class MPRequestActivity extends HomaActivity {

    /**
     * Request code passed to startActivityForResult in TempDoneOutage. onActivityResult acts only
     * on a RESULT_OK result that carries this code, so the two uses must stay equal.
     */
    private final int Activity_Erja_Form = 117;
    /**
     * Captures the shared handle from DatabaseHelper when the activity object is built. LoadInfo
     * inserts the _Temp copies through it, while SaveOutage writes through
     * DatabaseHelper.mDatabase directly.
     */
    private SQLiteDatabase mDB = DatabaseHelper.mDatabase;
    private TACPagerAdapter mPageAdapter = null;
    private CdbMPMultiStep mProducerMS = null;
    private CdbParts mProducerParts = null;
    private CdbKeys mProducerKeys = null;

    /**
     * Each page name is both the title registered with AddPage and the key that SaveOutage and
     * DoneOutage pass to getPageFragment. A page can only be found again under the exact name it
     * was added with.
     */
    private final String mOutagePageName = "MPOutage";
    private String mMultiStepPageName = "MPMultiStep";
    private String mPartsPageName = "MPParts";
    private String mKeysPageName = "MPKeys";

    /**
     * Looked up in onResume before LoadInfo runs, because LoadInfo hides all three when the job
     * status is Done or TempDone.
     */
    Button btnDone, btnTempDone, btnSave;
    /**
     * -1 is the value used when the JobId extra is missing. The id is spliced as-is into every
     * local query and every queued stored-procedure call.
     */
    private long mJobId = -1;
    /**
     * Guards onResume so the pager is built only once; mIsLoadInfo does the same for LoadInfo.
     * Coming back from another screen then neither rebuilds the pages nor empties and refills the
     * _Temp tables, which hold the unsaved edits.
     */
    private boolean mIsTabsInitialized = false;
    private boolean mIsLoadInfo = false;
    /**
     * Read from the job's IsTamir column. It picks the caption prefix, and
     * CheckNeedInvalidateAllow uses it to decide whether an allow status must be checked before
     * done.
     */
    private boolean mIsTamir = false;
    private CAppEnums.OutageTypes mOutageType = CAppEnums.OutageTypes.None;
    private boolean mIsConfirmPrivatePostFeeder = false;
    private boolean mIsComputePrivateEnergy = true;

    /**
     * Registered on the tab strip in InitTabPages. Its three callbacks have empty bodies and
     * miOutageInfo is not assigned here, so switching tabs runs no code of this activity.
     */
    private class OnTabChange implements TabLayout.OnTabSelectedListener {
        private Bundle miOutageInfo = null;

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    }


    /**
     * Reads the job id before building the parts and keys producers, since both constructors take
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SetContentFrgagmet(R.layout.fragment_request);
        mJobId = getIntent().getLongExtra("JobId", -1);
        mProducerMS = new CdbMPMultiStep();
        mProducerParts = new CdbParts(mJobId, CAppEnums.PartScopes.MP);
        mProducerKeys = new CdbKeys(mJobId, 0);
    }

    /**
     * The order is required. The buttons must be found before LoadInfo, which may hide them.
     * LoadInfo then refills the _Temp tables before InitTabPages creates the four pages.
     */
    @Override
    protected void onResume() {
        super.onResume();

        btnSave = (Button) findViewById(R.id.btnSave);
        btnDone = (Button) findViewById(R.id.btnDone);
        btnTempDone = (Button) findViewById(R.id.btnTempDone);

        LoadInfo();

        InitTabPages();
    }

    /**
     * Back goes through the same confirmation as cancel. The _Temp tables are cleared and the
     * screen closed only when the user answers Yes.
     */
    @Override
    public void onBackPressed() {
        CancelAndReturn();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    private void LoadInfo() {
        LoadInfo(false);
    }

    /**
     * Runs once per activity instance unless aIsForceLoad is true. mIsLoadInfo is set only after
     * every step has succeeded, so after a failure an error is shown and the next resume tries the
     * whole load again.
     */
    private void LoadInfo(boolean aIsForceLoad) {
        if (mIsLoadInfo && !aIsForceLoad)
            return;

        Cursor lCr_Job = null;
        Cursor lCr_EA = null;
        Cursor lCr_JS = null;
        // Stays None when neither the job row nor a status row exists, and in that case the
        // buttons stay visible.
        CAppEnums.JobStatus lJobStatus = CAppEnums.JobStatus.None;
        try {
            String lInfo = "";

            String lSQL;
            lSQL = "SELECT * FROM Tbl_MyJobs WHERE JobId = " + mJobId;
            lCr_Job = DatabaseHelper.ExecSQl(lSQL);
            lSQL = "SELECT * FROM Tbl_MyJobStatus WHERE JobId = " + mJobId;
            lCr_JS = DatabaseHelper.ExecSQl(lSQL);
            lSQL = "SELECT * FROM TblEkipArrive WHERE JobId = " + mJobId;
            lCr_EA = DatabaseHelper.ExecSQl(lSQL);

            // With no job row, the caption stays empty and mOutageType keeps its previous value.
            if (lCr_Job.getCount() > 0) {
                int lOutageTypeId = 0;
                // A crew arrival row takes priority over the job row. If its IsAbilityOK flag
                // (read with true as fallback) is false, the activity finishes with result code
                // -3. Its OutageTypeId is used instead of the job's.
                if (lCr_EA.getCount() > 0) {
                    boolean lIsAbilityOK = DatabaseHelper.GetBoolean(lCr_EA, "IsAbilityOK", true);
                    if (!lIsAbilityOK) {
                        setResult(-3);
                        finish();
                    }
                    lOutageTypeId = DatabaseHelper.GetInt(lCr_EA, "OutageTypeId");
                } else
                    lOutageTypeId = DatabaseHelper.GetInt(lCr_Job, "OutageTypeId");

                // The caption is built outward: the type message first, then a prefix chosen by
                // IsTamir, then the request number and " - " in front. For example, request 1234
                // gives "1234 - " followed by the prefix and the message.
                mOutageType = CAppEnums.OutageTypes.from(lOutageTypeId);
                lInfo += mOutageType.getMessage();
                mIsTamir = DatabaseHelper.GetBoolean(lCr_Job, "IsTamir");
                if (mIsTamir)
                    lInfo = "با برنامه " + lInfo;
                else
                    lInfo = "بی برنامه " + lInfo;

                String lReqNo = DatabaseHelper.GetString(lCr_Job, "RequestNumber");
                lInfo = lReqNo + " - " + lInfo;

                int lJS = DatabaseHelper.GetInt(lCr_Job, "JobStatusId");
                lJobStatus = CAppEnums.JobStatus.from(lJS);
            }

            // A Tbl_MyJobStatus row overrides the status read from Tbl_MyJobs. A locally recorded
            // Done or TempDone therefore hides the buttons even when the job row holds a different
            // status.
            if (lCr_JS.getCount() > 0) {
                int lJS = DatabaseHelper.GetInt(lCr_JS, "JobStatusId");
                lJobStatus = CAppEnums.JobStatus.from(lJS);
            }

            // Done and TempDone jobs become read-only by hiding save, done and temp-done. Any
            // other status leaves the buttons as the layout set them.
            if (lJobStatus == CAppEnums.JobStatus.Done || lJobStatus == CAppEnums.JobStatus.TempDone) {
                btnSave.setVisibility(View.GONE);
                btnDone.setVisibility(View.GONE);
                btnTempDone.setVisibility(View.GONE);
            }

            //InfoGenerated
            TextView lblOutageCaption = (TextView) mFragment.getView().findViewById(R.id.lblOutageCaption);
            // The caption label is taken from mFragment's view, not from the activity's own view
            // tree.
            lblOutageCaption.setText(lInfo);

            //ClearTempTables
            ClearTempTables();

            //TblMPMultiStep
            lSQL = "SELECT * FROM TblMPMultiStep WHERE JobId = " + mJobId + " ORDER BY StepNumber";
            // The _Temp tables were just emptied, so only this job's rows end up in them. Each row
            // is copied with IsDelete set to false; SaveOutage later treats a true IsDelete as a
            // request to delete that row locally and remotely.
            Cursor lCr_MPMS = DatabaseHelper.ExecSQl(lSQL);
            while (!lCr_MPMS.isAfterLast()) {
                ContentValues lCV = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(lCr_MPMS, lCV);
                lCV.put("IsDelete", false);
                // insertOrThrow turns a failed copy into an exception, which ends the load before
                // mIsLoadInfo is set.
                mDB.insertOrThrow("TblMPMultiStep_Temp", null, lCV);
                lCr_MPMS.moveToNext();
            }
            lCr_MPMS.close();

            //TblJobParts
            lSQL = "SELECT * FROM TblJobParts WHERE JobId = " + mJobId + " ORDER BY GenericPartId";
            // Parts are copied in GenericPartId order. SaveOutage later reads the parts back from
            // the parts page as a map keyed by that same id.
            Cursor lCr_Parts = DatabaseHelper.ExecSQl(lSQL);
            while (!lCr_Parts.isAfterLast()) {
                ContentValues lCV = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(lCr_Parts, lCV);
                lCV.put("IsDelete", false);
                mDB.insertOrThrow("TblJobParts_Temp", null, lCV);
                lCr_Parts.moveToNext();
            }
            lCr_Parts.close();

            //TblJobKeys
            lSQL = "SELECT * FROM TblJobKeys WHERE JobId = " + mJobId + " ORDER BY MPFeederKeyId";
            // Keys are ordered by MPFeederKeyId. Unlike steps and parts, SaveOutage reads keys
            // straight from TblJobKeys_Temp rather than from a page.
            Cursor lCr_Keys = DatabaseHelper.ExecSQl(lSQL);
            while (!lCr_Keys.isAfterLast()) {
                ContentValues lCV = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(lCr_Keys, lCV);
                lCV.put("IsDelete", false);
                mDB.insertOrThrow("TblJobKeys_Temp", null, lCV);
                lCr_Keys.moveToNext();
            }
            lCr_Keys.close();

            mIsLoadInfo = true;
        } catch (Exception ex) {
            // Every failure in the load, including a missing caption view, ends up here. The job,
            // status and arrival cursors opened at the top are still closed by the finally block.
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        } finally {
            if (lCr_Job != null)
                lCr_Job.close();

            if (lCr_JS != null)
                lCr_JS.close();

            if (lCr_EA != null)
                lCr_EA.close();
        }
    }

    /**
     * Builds the pager only once. The index given to AddPage fixes each tab's position: outage 0,
     * multistep 1, keys 2, parts 3. mIsTabsInitialized is set only if every step succeeds.
     */
    private void InitTabPages() {
        if (mIsTabsInitialized)
            return;

        try {
            TabLayout tabMain = (TabLayout) findViewById(R.id.tabMain);
            ViewPager pgMain = (ViewPager) findViewById(R.id.pgMain);
            // The tab strip is linked to the pager first. The adapter also receives the TabLayout,
            // and is attached only after all four pages have been added.
            tabMain.setupWithViewPager(pgMain);
            tabMain.addOnTabSelectedListener(new OnTabChange());

            mPageAdapter = new TACPagerAdapter(mContext, getSupportFragmentManager(), tabMain);

            Fragment lFr;
            lFr = new MPRequestFragmentOutage(mJobId, mOutagePageName);
            mPageAdapter.AddPage(lFr, mOutagePageName, 0);

            lFr = new MPRequestFragmentMultistep(mJobId, mMultiStepPageName, mPageAdapter);
            mPageAdapter.AddPage(lFr, mMultiStepPageName, 1);

            lFr = new MPRequestFragmentKeys(mJobId, mKeysPageName, mPageAdapter);
            mPageAdapter.AddPage(lFr, mKeysPageName, 2);

            lFr = new RequestFragmentParts(mJobId, mPartsPageName, CAppEnums.PartScopes.MP);
            mPageAdapter.AddPage(lFr, mPartsPageName, 3);

            pgMain.setAdapter(mPageAdapter);
            mIsTabsInitialized = true;
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    /**
     * Each DELETE has its own try block, so a failure on one table does not stop the other two
     * from being emptied. Errors are caught without being shown.
     */
    private void ClearTempTables() {
        try {
            String lSQL = "DELETE FROM TblMPMultiStep_Temp";
            DatabaseHelper.ExecNoneQuery(lSQL);
        } catch (Exception ex) {
            String lError = ex.getMessage();
        }

        try {
            String lSQL = "DELETE FROM TblJobParts_Temp";
            DatabaseHelper.ExecNoneQuery(lSQL);
        } catch (Exception ex) {
            String lError = ex.getMessage();
        }

        try {
            String lSQL = "DELETE FROM TblJobKeys_Temp";
            DatabaseHelper.ExecNoneQuery(lSQL);
        } catch (Exception ex) {
            String lError = ex.getMessage();
        }
    }

    // Doubles single quotes so the value can sit inside a quoted SQL string literal
    private static String SqlText(String aValue) {
        // Example: O'Brien becomes O''Brien. A null value stays null, which String.format's %s
        // then writes as the text null.
        return aValue == null ? null : aValue.replace("'", "''");
    }

    /**
     * Passes only when CStatus.OnCallId is positive; otherwise it shows the error under the
     * clause_please_do_works heading and returns false. Any other Throwable also gives false,
     * without a dialog.
     */
    private boolean IsSaveOK() {
        boolean lIsOK = true;
        String lMsg = "";
        try {
            if (CStatus.OnCallId <= 0)
                throw new Exception(getString(R.string.clause_must_oncall));

            if (!lMsg.isEmpty())
                throw new Exception(lMsg);
        } catch (Exception ex) {
            lIsOK = false;
            String lMsg2;
            lMsg2 = ex.getMessage();
            // Items are split onto separate lines at each "- ". For example, "- A- B" becomes "\n-
            // A\n- B", one item per line under the heading; the same pattern is used in SaveOutage
            // and DoneOutage.
            lMsg2 = getString(R.string.clause_please_do_works) + "\n" + lMsg2.replace("- ", "\n- ");
            DialogBox.ShowError(mContext, lMsg2, getString(R.string.word_error));
        } catch (Throwable e) {
            lIsOK = false;
        }
        return lIsOK;
    }

    /**
     * Has the View-taking signature of a click callback. It saves as not done and leaves the
     * screen on success.
     */
    public void SaveOutage(View v) {
        SaveOutage(false, true);
    }

    /**
     * Returns true only when every section was written and queued. aIsDone sets the connect time
     * from GPS and turns on the Serghat check; aIsExit adds the on-call check and finishes with
     * IsDone false. DoneOutage calls it with true, false after its own checks. Sections run in the
     * order outage, multistep, parts, keys; tasks queued by earlier sections stay queued if a
     * later one throws.
     */
    public boolean SaveOutage(boolean aIsDone, boolean aIsExit) {
        boolean lIsOK = false;
        String lMsg = "";
        String lSQL;
        String lSQL1;
        try {
            String lMDate_Connect = "";

            if (aIsExit)
                if (!IsSaveOK())
                    return lIsOK;

            // The last GPS fix supplies the current time. It is the upper bound for the disconnect
            // time and, when saving as done, becomes the connect time.
            CGpsService.GpsInfo lGPSInfo = CGpsService.getLastLocation();
            tacDate lGpsDT = lGPSInfo.GPSDateTime;

            // Fetched before the outage section because that section reads the page's parts flags.
            // The Serghat total checked after the parts section also depends on it.
            RequestFragmentParts lFrParts = (RequestFragmentParts) mPageAdapter.getPageFragment(mPartsPageName);
            boolean lIsSerghat = false;
            float lSumSerghatCount = 0;

            //Outage Info
            MPRequestFragmentOutage lFrOutage = (MPRequestFragmentOutage) mPageAdapter.getPageFragment(mOutagePageName);
            if (lFrOutage != null) {
                //region Outage
                Bundle lDataEntries = lFrOutage.SaveInfo();
                // The page entries are stored under the page's bundle name before any validation
                // runs, so they persist even if this save is then rejected.
                tacHelpers.SaveBundle(lFrOutage.getBundleName(), lDataEntries);

                long lDisconnectGroupSet = lDataEntries.getLong("spnDisconnectGroupSet");
                // Serghat applies when the chosen disconnect group set is a member of
                // CAppEnums.SerghatGroupSets. The long id is narrowed to int for the membership
                // test.
                lIsSerghat = CAppEnums.SerghatGroupSets.contains((int) lDisconnectGroupSet);

                String lMDate_DataEntry = lDataEntries.getString("DataEntryDT");
                String lPDate = lDataEntries.getString("txtDisconnectDate");
                String lTime = lDataEntries.getString("txtDisconnectTime");
                // A date or time that cannot be converted gives an empty string, which adds a "- "
                // item to lMsg.
                String lMDate_Disconnect = tacDate.ShamsiToMiladi(lPDate, lTime);
                if (lMDate_Disconnect.isEmpty())
                    lMsg += "- تاریخ و ساعت قطع";

                //check outage time should be less than gps time
                Date lDC_Date = tacDate.GetMiladiFromShamsi(lPDate, lTime);
                Date lCurrent_Date = lGpsDT.getMiladiDT();
                // compareTo is negative when the disconnect time is later than the GPS time. For
                // example, a disconnect at 10:30 with a GPS time of 10:15 adds the item.
                int lDiff = lCurrent_Date.compareTo(lDC_Date);
                if (lDiff < 0)
                    lMsg += "- زمان قطع باید قبل از زمان جاری باشد";

                // lMDate_Connect stays empty unless saving as done, so a plain save sends
                // @aConnectDT as an empty quoted string.
                if (aIsDone)
                    lMDate_Connect = lGpsDT.getMiladiDate();

                //Outage Info
                float lCurrentValue = 0;
                String lCurrentValueText = lDataEntries.getString("txtCurrentValue");
                // Missing or empty numeric fields stay 0. Text that is not a number throws, is
                // caught at the end of the method, and is shown under the same heading as
                // validation items.
                if (lCurrentValueText != null && !lCurrentValueText.isEmpty())
                    lCurrentValue = Float.parseFloat(lCurrentValueText);

                boolean lIsAmperageMethod = lDataEntries.getBoolean("rbIsAmperageMethod", false);
                boolean lIsThreeTenMethod = lDataEntries.getBoolean("rbIsThreeTenMethod", false);

                boolean lIsPPB = lDataEntries.getBoolean("rbPostPeakBar");
                boolean lIsRL = lDataEntries.getBoolean("rbReadLoad");
                String lReadLoadValue = lDataEntries.getString("txtReadLoadValue");
                // A blank read-load value is sent as the bare word NULL. A number is normalised
                // through Double, so "12" becomes "12.0".
                if (lReadLoadValue == null || lReadLoadValue.isEmpty())
                    lReadLoadValue = "NULL";
                else
                    lReadLoadValue = String.valueOf(Double.parseDouble(lReadLoadValue));

                float lActionDuration = 0;
                String lAD = lDataEntries.getString("txtActionDuration");
                if (lAD != null)
                    if (!lAD.isEmpty())
                        lActionDuration = Float.parseFloat(lAD);

                float lCurrentValueConnect = 0;
                String lCVC = lDataEntries.getString("txtCurrentValueConnect");
                if (lCVC != null)
                    if (!lCVC.isEmpty())
                        lCurrentValueConnect = Float.parseFloat(lCVC);

                float lPreCurrentValue = 0;
                String lPCV = lDataEntries.getString("txtPreCurrentValue");
                if (lPCV != null)
                    if (!lPCV.isEmpty())
                        lPreCurrentValue = Float.parseFloat(lPCV);

                long lMPPostId = lDataEntries.getLong("spnMPPost");
                // Negative spinner ids are sent as 0. The same clamp is applied to the feeder and
                // the LP post below.
                if (lMPPostId < 0)
                    lMPPostId = 0;

                long lMPFeederId = lDataEntries.getLong("spnMPFeeder");
                if (lMPFeederId < 0)
                    lMPFeederId = 0;

                long lLPPostId = lDataEntries.getLong("spnLPPost");
                if (lLPPostId < 0)
                    lLPPostId = 0;

                // All collected validation items are thrown together here, before any task is
                // queued for this save.
                if (!lMsg.isEmpty())
                    throw new Exception(lMsg);

                boolean lIsNotNeedParts = false;
                boolean lIsEnterPartsLater = false;
                String lNotNeedPartsReason = "";
                // Without a parts page, the parts flags go out as 0, 0 and an empty reason.
                if (lFrParts != null) {
                    lIsNotNeedParts = lFrParts.IsNotNeedParts();
                    lIsEnterPartsLater = lFrParts.IsEnterPartsLater();
                    lNotNeedPartsReason = lFrParts.NotNeedPartsReason();
                }

                // Common outage record. @aEndJobStateId is fixed at 5 and the second
                // reason-of-reason slot at NULL. Text values go through SqlText because they sit
                // inside single quotes.
                lSQL = "exec Homa.spRequestCommon @aOutageTypeId = %s," +
                        "@aJobId = %s," +
                        "@aOnCallId = %s," +
                        "@aDisconnectDT = '%s'," +
                        "@aConnectDT = '%s'," +
                        "@aCurrentValue = %s," +
                        "@aDataEntryDT = '%s'," +
                        "@aEndJobStateId = 5," +
                        "@aDisconnectGroupSetId = %s," +
                        "@aDisconnectReasonId = %s," +
                        "@aDisconnectReasonReasonId1 = %s," +
                        "@aDisconnectReasonReasonId2 = NULL," +
                        "@aComments = '%s'," +
                        "@aIsWarmLine = 0," +
                        "@aWeatherId = %s," +
                        "@aIsNotNeedParts = %s," +
                        "@aNotNeedPartsReason = '%s'," +
                        "@aIsEnterPartsLater = %s";
                // Arguments match the %s placeholders by position, so a new parameter needs its
                // value inserted at the same position. The parts flags are already turned into 1
                // or 0.
                lSQL = String.format(lSQL, mOutageType.getValue(),
                        mJobId,
                        CStatus.OnCallId,
                        lMDate_Disconnect,
                        lMDate_Connect,
                        lCurrentValue,
                        lMDate_DataEntry,
                        lDataEntries.getLong("spnDisconnectGroupSet"), //GroupSetId
                        lDataEntries.getLong("spnDisconnectReason"), //ReasonId
                        lDataEntries.getLong("spnDisconnectReasonReason"), //ReasonReasonId
                        SqlText(lDataEntries.getString("txtComment")),
                        lDataEntries.getLong("spnWeather"),
                        lIsNotNeedParts ? "1" : "0",
                        SqlText(lNotNeedPartsReason),
                        lIsEnterPartsLater ? "1" : "0");
                // AddTask only queues the statement text; this class never runs it against the
                // server itself.
                CTaskManager.AddTask(lSQL);

                // Same positional rule as above. The four literal NULL entries fill the From/To
                // path type id and value slots. Durations and connect or pre-outage currents of 0
                // or less become NULL. @aIsAmperWay is true when either the amperage method or
                // read load was chosen, and %s writes the booleans as true or false.
                Object[] lArgs = new Object[]
                        {
                                mJobId,
                                CStatus.OnCallId,
                                lMPPostId,
                                lMPFeederId,
                                lLPPostId,
                                lDataEntries.getLong("spnOCEFRelayAction"),
                                lActionDuration > 0 ? lActionDuration : "NULL",
                                lDataEntries.getLong("spnRecloserActionId"),
                                lDataEntries.getLong("spnMPCloserType"),
                                lDataEntries.getBoolean("rbIsNotDisconnectFeeder"),
                                "NULL",
                                "NULL",
                                "NULL",
                                "NULL",
                                SqlText(lDataEntries.getString("txtEventLocation")),
                                lCurrentValueConnect > 0 ? lCurrentValueConnect : "NULL",
                                lPreCurrentValue > 0 ? lPreCurrentValue : "NULL",
                                lDataEntries.getBoolean("rbIsMPFeederDisconnected"),
                                lDataEntries.getBoolean("rbIsTotalLPPostDisconned"),
                                lIsAmperageMethod || lIsRL,
                                lReadLoadValue
                        };

                lSQL1 = "exec Homa.spRequestMP @aJobId = %s," +
                        "@aOnCallId = %s," +
                        "@aMPPostId = %s," +
                        "@aMPFeederId = %s," +
                        "@aLPPostId = %s," +
                        "@aDisconnectGroupMPPrimaryId = NULL," +
                        "@aOCEFRelayActionId = %s," +
                        "@aOCEFRelaysAction = NULL," +
                        "@aOCEFRelaysActionDuration = %s," +
                        "@aRecloserActionId = %s," +
                        "@aTotalManoeuvreCurrentValue = NULL," +
                        "@aTotalManoeuvreTime = NULL," +
                        "@aTotalManoeuvrePower = NULL," +
                        "@aIsNotRelated = 0," +
                        "@aMPMultistepConnectionId = NULL," +
                        "@aMPTamirRequestDatePersian = NULL," +
                        "@aMPTamirRequestDT = NULL," +
                        "@aMPCloserTypeId = %s," +
                        "@aMPFaultTypeId = NULL," +
                        "@aRequestDEInterval = 0," +
                        "@aGozaraStatus = NULL," +
                        "@aIsNotDisconnectFeeder = %s," +
                        "@aFromPathTypeID = %s," +
                        "@aFromPathTypeValue = %s," +
                        "@aToPathTypeID = %s," +
                        "@aToPathTypeValue = %s," +
                        "@aEventLocation = '%s'," +
                        "@aCurrentValueConnect = %s," +
                        "@aEstimateDT = NULL," +
                        "@aFeederPartId = NULL," +
                        "@aIsWarmLine = 0," +
                        "@aOCPhaseCount = NULL," +
                        "@aPreCurrentValue = %s," +
                        "@aIsCalcDisconnectPower = 1," +
                        "@aIsDisconnectMPFeeder = %s," +
                        "@aIsTotalLPPostDisconnected = %s," +
                        "@aIsAmperWay = %s," +
                        "@aReadLoadAmper = %s";
                lSQL1 = String.format(lSQL1, lArgs);
                CTaskManager.AddTask(lSQL1);
                //endregion
            }

            //Multi Step
            MPRequestFragmentMultistep lFrMultiStep = (MPRequestFragmentMultistep) mPageAdapter.getPageFragment(mMultiStepPageName);
            // Multistep rows come from the page's in-memory items, not from TblMPMultiStep_Temp.
            if (lFrMultiStep != null) {
                //region MultiStep
                long lStepNumber = 1;
                lSQL = "";
                lSQL1 = "";
                // The map is keyed by step number and iterated in ascending key order. Each key is
                // sent as @aStepNumber.
                TreeMap<Long, ContentValues> lItems = lFrMultiStep.getMultiStepItems();
                for (long lId : lItems.keySet()) {
                    lStepNumber = lId;
                    ContentValues lCV = lItems.get(lStepNumber);

                    String lPDate = lCV.getAsString("ConnectDatePersian");
                    String lTime = lCV.getAsString("ConnectTime");
                    String lMDate_StepConnect = tacDate.ShamsiToMiladi(lPDate, lTime);


                    Boolean lIsManovr = lCV.getAsBoolean("IsManovr");
                    Boolean lIsNotConnect = lCV.getAsBoolean("IsNotConnect");
                    String lMPPost = "";
                    String lMPFeeder = "";
                    // A step whose feeder id is 0 or Long.MIN_VALUE sends both post and feeder as
                    // NULL, even when a post id is present. For example, post 14 with feeder 0
                    // gives NULL, NULL.
                    lMPPost = lCV.getAsLong("MPPostId").toString();
                    long lMPFeederId = lCV.getAsLong("MPFeederId");
                    if (lMPFeederId != Long.MIN_VALUE && lMPFeederId != 0)
                        lMPFeeder = String.valueOf(lMPFeederId);
                    else {
                        lMPPost = "NULL";
                        lMPFeeder = "NULL";
                    }

                    // A relay action id of 0 or less becomes NULL in the call below.
                    long lOCEFRelayActionId = lCV.getAsLong("OCEFRelayActionId");

                    //Delete ------------------------------------------------------------------------------------------------------
                    boolean lIsDeleteMultiStep = lCV.getAsBoolean("IsDelete");
                    // A deleted step is removed from TblMPMultiStep by its GUID, and a remote
                    // delete is queued by job, on-call id and step number. No save call follows
                    // for that step.
                    if (lIsDeleteMultiStep) {
                        String lGuid = lCV.getAsString("MPMultiStepGuid");
                        DatabaseHelper.mDatabase.delete("TblMPMultiStep", "MPMultiStepGuid = ?", new String[]{lGuid});

                        lSQL1 = "exec Homa.spDeleteMPMultistepConnection @aJobId = %s," +
                                "@aOnCallId = %s," +
                                "@aStepNumber = %s";
                        lSQL1 = String.format(lSQL1, mJobId,
                                CStatus.OnCallId, lStepNumber);

                        CTaskManager.AddTask(lSQL1);
                        continue;
                    }

                    //Save ---------------------------------------------------------------------------------------------------------
                    lCV.remove("IsDelete");

                    // IsDelete is removed first, so the flag added for the temp copy is not
                    // written to TblMPMultiStep. insert reports a failure by returning -1 instead
                    // of throwing.
                    DatabaseHelper.mDatabase.insert("TblMPMultiStep", null, lCV);


                    lSQL1 = "exec Homa.spMPMultistepConnection @aJobId = %s," +
                            "@aOnCallId = %s," +
                            "@aStepNumber = %s," +
                            "@aConnectDT = '%s'," +
                            "@aCurrentValue = %s," +
                            "@aConnectPower = 0," +
                            "@aComments = '%s'," +
                            "@aIsNotConnect = %s," +
                            "@aPercent = 0," +
                            "@aOCEFRelayActionId = %s," +
                            "@aIsManoeuvre = %s," +
                            "@aManoeuvreId = NULL," +
                            "@aMPPostId = %s," +
                            "@aMPFeederId = %s," +
                            "@aOnPostCount = %s," +
                            "@aOffPostCount = %s," +
                            "@aIsAllConnectedByManoeuvre = NULL," +
                            "@aIsManoeuvreActive = NULL," +
                            "@aDisconnectPower = NULL," +
                            "@aIsSarKablBaghdar = NULL," +
                            "@aIsNeedForTestBiColor = NULL," +
                            "@aManoeuvrPlace = NULL," +
                            "@aIsUseMPTester = NULL," +
                            "@aOCPhaseCount = NULL";

                    // Comments are quoted in the statement, so they pass through SqlText. Both
                    // flags are turned into "1" or "0" here.
                    Object[] lArgs = new Object[]
                            {
                                    mJobId,
                                    CStatus.OnCallId,
                                    lStepNumber, //StepNumber
                                    lMDate_StepConnect, //ConnectDT
                                    lCV.getAsFloat("CurrentValue"), //CurrentValue
                                    SqlText(lCV.getAsString("Comments")), //Comments
                                    lIsNotConnect ? "1" : "0", //Is Not Connect
                                    lOCEFRelayActionId > 0 ? String.valueOf(lOCEFRelayActionId) : "NULL", //OCEF
                                    lIsManovr ? "1" : "0", //IsManoeuvre
                                    lMPPost, //MPPostId
                                    lMPFeeder, //MPFeederId
                                    lCV.getAsInteger("OnTransCount"), //OnPostCount
                                    lCV.getAsInteger("OffTransCount") //OffPostCount
                            };

                    lSQL1 = String.format(lSQL1, lArgs);
                    CTaskManager.AddTask(lSQL1);
                }
                //endregion
            }

            //Parts
            if (lFrParts != null) {
                //region Parts
                Bundle lDataEntries = lFrParts.SaveInfo();
                // SaveInfo may return null for the parts page. Nothing is then stored in the
                // bundle store, but the part items are still processed.
                if (lDataEntries != null)
                    tacHelpers.SaveBundle(lFrParts.getBundleName(), lDataEntries);

                lSQL = "";
                TreeMap<Long, ContentValues> lItems = lFrParts.getPartItems();
                // Each part is keyed by its GenericPartId. A row with no IsDelete value is treated
                // as kept.
                for (long lId : lItems.keySet()) {
                    ContentValues lCV = lItems.get(lId);
                    long lGenericPartId = lId;
                    boolean lIsDeletePart = false;
                    if (lCV.containsKey("IsDelete"))
                        lIsDeletePart = lCV.getAsBoolean("IsDelete");

                    if (!lIsDeletePart) {

                        //Save
                        lCV.remove("IsDelete");
                        DatabaseHelper.mDatabase.insert("TblJobParts", null, lCV);
                        // Only kept parts add to the Serghat total. For example, two parts with
                        // Serghat 1 and 0.5 give 1.5.
                        float lSerghatCount = lCV.getAsFloat("Serghat");
                        lSumSerghatCount += lSerghatCount;

                        // Here @aComments uses the N'' form for a Unicode literal, unlike the
                        // other procedures in this class.
                        lSQL1 = "exec Homa.spRequestParts @aJobId = %s," +
                                "@aOnCallId = %s," +
                                "@aGenericPartId = %s," +
                                "@aPartValueMansubeh_New_Draft = %s," +
                                "@aPartValueMansubeh_New_NoDraft = %s," +
                                "@aPartValueMansubeh_Used_Draft = %s," +
                                "@aPartValueMansubeh_Used_NoDraft = %s," +
                                "@aPartValueZayeaat = %s," +
                                "@aPartValueBarkenar = %s," +
                                "@aPartValueSerghat = %s," +
                                "@aComments = N'%s'," +
                                "@aFactoryId = %s," +
                                "@aBuildYear = %s";
                        lSQL1 = String.format(lSQL1, mJobId,
                                CStatus.OnCallId,
                                lGenericPartId,
                                lCV.getAsFloat("Mansubeh_New_Draft"),
                                lCV.getAsFloat("Mansubeh_New_NoDraft"),
                                lCV.getAsFloat("Mansubeh_Used_Draft"),
                                lCV.getAsFloat("Mansubeh_Used_NoDraft"),
                                lCV.getAsFloat("Zayeaat"),
                                lCV.getAsFloat("Barkenar"),
                                lSerghatCount,
                                SqlText(lCV.getAsString("Comments")),
                                lCV.getAsInteger("FactoryId"),
                                lCV.getAsInteger("BuildYear"));
                    } else {
                        //Delete
                        String lGuid = lCV.getAsString("JobPartGuid");
                        DatabaseHelper.mDatabase.delete("TblJobParts", "JobPartGuid = ?", new String[]{lGuid});

                        lSQL1 = "exec Homa.spDeleteRequestParts @aJobId = %s," +
                                "@aOnCallId = %s," +
                                "@aGenericPartId = %s";
                        lSQL1 = String.format(lSQL1, mJobId,
                                CStatus.OnCallId, lGenericPartId);
                    }

                    // Whichever statement the branch built, save or delete, is queued here, once
                    // per part.
                    CTaskManager.AddTask(lSQL1);
                }
                //endregion
            }

            // A done save with a Serghat group set needs a Serghat total above 0 across the kept
            // parts; a plain save skips this check. It runs after the outage, step and part tasks
            // are already queued.
            if (aIsDone && lIsSerghat && lSumSerghatCount == 0)
                throw new Exception("لطفا قطعات و تجهیزات سرقت شده را مشخص نمایید");

            //Keys
            lSQL = "SELECT * FROM TblJobKeys_Temp WHERE JobId = " + mJobId;
            // Keys are read from TblJobKeys_Temp directly, so key edits must already be written
            // there by this point.
            Cursor lCr_Keys = DatabaseHelper.ExecSQl(lSQL);
            if (lCr_Keys.getCount() > 0) {
                lCr_Keys.moveToFirst();
                while (!lCr_Keys.isAfterLast()) {

                    ContentValues lCV = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(lCr_Keys, lCV);


                    long lMPFeederKeyId = lCV.getAsLong("MPFeederKeyId");
                    int lStepNumber = lCV.getAsInteger("StepNumber");
                    String lKeyStatus = lCV.getAsString("KeyStatus");
                    // IsFinalKeyState counts as true only for the text "1", and IsDelete only for
                    // the integer 1. Any other value means not final and kept.
                    boolean lIsFinalKeyState = lCV.getAsString("IsFinalKeyState").equals("1");
                    boolean lIsDeleteKey = lCV.getAsInteger("IsDelete") == 1;
                    // A deleted key is removed locally by GUID and remotely by feeder key and
                    // step. The moveToNext before continue is needed, or the loop would handle the
                    // same row again.
                    if (lIsDeleteKey) {
                        //Delete ------------------------------------------------------------------------------------------------------
                        String lGuid = lCV.getAsString("JobKeyGuid");
                        DatabaseHelper.mDatabase.delete("TblJobKeys", "JobKeyGuid = ?", new String[]{lGuid});

                        lSQL1 = "exec Homa.spDeleteRequestKeys @aJobId = %s," +
                                "@aOnCallId = %s," +
                                "@aMPFeederKeyId = %s," +
                                "@aStepNumber = %s";
                        lSQL1 = String.format(lSQL1, mJobId, CStatus.OnCallId, lMPFeederKeyId, lStepNumber);
                        CTaskManager.AddTask(lSQL1);
                        lCr_Keys.moveToNext();
                        continue;
                    }

                    //Save ---------------------------------------------------------------------------------------------------------
                    lCV.remove("IsDelete");
                    DatabaseHelper.mDatabase.insert("TblJobKeys", null, lCV);

                    // @aKeyStatus is written unquoted from the column text. @aIsFinalKeyState
                    // receives a Java boolean, written as true or false.
                    lSQL1 = "exec Homa.spRequestKeys @aJobId = %s," +
                            "@aOnCallId = %s," +
                            "@aMPFeederKeyId = %s," +
                            "@aStepNumber = %s," +
                            "@aKeyStatus = %s," +
                            "@aIsFinalKeyState = %s";

                    Object[] lArgs = new Object[]
                            {
                                    mJobId,
                                    CStatus.OnCallId,
                                    lMPFeederKeyId, //MPFeeder key id
                                    lStepNumber, //StepNumber
                                    lKeyStatus, //KeyStatus
                                    lIsFinalKeyState //IsFinalKeyState
                            };

                    lSQL1 = String.format(lSQL1, lArgs);
                    CTaskManager.AddTask(lSQL1);

                    lCr_Keys.moveToNext();
                }
            }
            lCr_Keys.close();

            // The _Temp tables are emptied only after every section has succeeded. An exception
            // leaves them in place for the next attempt.
            ClearTempTables();
            lIsOK = true;
            if (aIsExit) {
                Intent lIntent = new Intent();
                lIntent.putExtra("JobId", mJobId);
                // A plain save reports IsDone false to the caller; DoneOutage sends its own result
                // with IsDone true.
                lIntent.putExtra("IsDone", false);
                setResult(RESULT_OK, lIntent);
                finish();
            }
        } catch (Exception ex) {
            String lMsg2;
            lMsg2 = ex.getMessage();
            lMsg2 = getString(R.string.clause_please_do_works) + "\n" + lMsg2.replace("- ", "\n- ");
            DialogBox.ShowError(mContext, lMsg2, getString(R.string.word_error));
        }
        return lIsOK;
    }

    /**
     * Same as the two-argument form with no Erja info, so this is a full done rather than a temp
     * done.
     */
    public void DoneOutage(View v) {
        DoneOutage(v, null);
    }

    /**
     * Runs in a fixed order: on-call and GPS checks, the private post/feeder prompt, field
     * validation, parts and key rules, the allow check, then SaveOutage(true, false), and only
     * then spWorkDone. Every return before SaveOutage leaves nothing queued. A non-null aErjaInfo,
     * which comes from the Erja form, turns the finish into a temp done.
     */
    public void DoneOutage(final View v, final ContentValues aErjaInfo) {
        String lMsg = "";
        String lSQL;
        String lSQLErja = "";
        long lDisconnectGroupSetId = 0;
        try {
            //Is save ok
            if (!IsSaveOK())
                return;

            // Done requires a valid GPS fix; a plain save does not check it.
            if (!CStatus.IsValidGPS())
                throw new Exception(getString(R.string.clause_gps_not_valid));

            MPRequestFragmentOutage lFrOutage = (MPRequestFragmentOutage) mPageAdapter.getPageFragment(mOutagePageName);
            if (lFrOutage == null)
                throw new Exception("اطلاعات خاموشی یافت نشد");

            // The result is not passed to tacHelpers.SaveBundle here; SaveOutage stores it later.
            Bundle lDataEntries = lFrOutage.SaveInfo();

            //ConfirmPrivatePostFeeder
            long lMPFeederId = lDataEntries.getLong("spnMPFeeder");
            if (lMPFeederId < 0)
                lMPFeederId = 0;

            long lLPPostId = lDataEntries.getLong("spnLPPost");
            if (lLPPostId < 0)
                lLPPostId = 0;

            // Returns false while the prompt is open. The prompt's answer calls DoneOutage again
            // with the same view and Erja info, and that second pass gets past this line because
            // the flag is then set.
            if (!ConfirmPrivatePostFeeder(lMPFeederId, lLPPostId, v, aErjaInfo))
                return;


            //dates
            String lPDate = lDataEntries.getString("txtDisconnectDate");
            String lTime = lDataEntries.getString("txtDisconnectTime");
            String lMDate = tacDate.ShamsiToMiladi(lPDate, lTime);
            if (lMDate.isEmpty())
                lMsg += "- تاریخ و ساعت قطع";
            Date lDC_Date = tacDate.GetMiladiFromShamsi(lPDate, lTime);

            //Get current date
            CGpsService.GpsInfo lGPSInfo = CGpsService.getLastLocation();
            tacDate lGpsDT = lGPSInfo.GPSDateTime;
            Date lCnn_Date = lGpsDT.getMiladiDT();
            //check outage time should be less than gps time
            int lDiff = lCnn_Date.compareTo(lDC_Date);
            // The connect time is the GPS time. For example, a disconnect at 09:00 with a GPS time
            // of 08:55 gives a negative compare and adds the item.
            if (lDiff < 0)
                lMsg += "- زمان وصل باید بعد از زمان قطع باشد";

            //Disconnect group set
            long lId;
            lId = lDataEntries.getLong("spnDisconnectGroupSet");
            // A group set id of 0 or less is an error. A valid id is kept for
            // CheckNeedInvalidateAllow.
            if (lId <= 0)
                lMsg += "- اشکال بوجود آمده";
            else
                lDisconnectGroupSetId = lId;


            //Disconnect reason
            long lCount = lDataEntries.getLong("spnCount_DisconnectReason");
            // The reason spinners are required only when their stored counts exceed 1. With a
            // count of 1 or less, any id is accepted.
            if (lCount > 1) {
                lId = lDataEntries.getLong("spnDisconnectReason");
                if (lId <= 0)
                    lMsg += "- نوع اشکال بوجود آمده";
            }

            //Disconnect Reason Reason
            lCount = lDataEntries.getLong("spnCount_DisconnectReasonReason");
            if (lCount > 1) {
                lId = lDataEntries.getLong("spnDisconnectReasonReason");
                if (lId <= 0)
                    lMsg += "- علت اشکال بوجود آمده";
            }

            boolean lIsMPFDc = lDataEntries.getBoolean("rbIsMPFeederDisconnected", false);
            boolean lIsTLPPDC = lDataEntries.getBoolean("rbIsTotalLPPostDisconned", false);
            boolean lIsNotDcF = lDataEntries.getBoolean("rbIsNotDisconnectFeeder", false);
            // At least one of the three scope choices must be set: whole feeder, whole post, or
            // not-disconnect-feeder.
            if (!lIsMPFDc && !lIsTLPPDC && !lIsNotDcF)
                lMsg += "- قطع کامل فیدر، بخشی از فیدر یا قطع پست";

            boolean lIsAmperageMethod = lDataEntries.getBoolean("rbIsAmperageMethod", false);
            boolean lIsThreeTenMethod = lDataEntries.getBoolean("rbIsThreeTenMethod", false);
            // Choosing not-disconnect-feeder also requires one of the two calculation methods.
            if (lIsNotDcF && !lIsAmperageMethod && !lIsThreeTenMethod)
                lMsg += "- روش 0.3 یا آمپراژی";

            long lMPPId = lDataEntries.getLong("spnMPPost");
            long lMPFId = lDataEntries.getLong("spnMPFeeder");
            long lLPPId = lDataEntries.getLong("spnLPPost");

            // Whole-feeder and not-disconnect-feeder need a feeder id above 0; whole-post needs a
            // post id above 0.
            if ((lIsMPFDc || lIsNotDcF) && lMPFId <= 0)
                lMsg += "- فیدر فشار متوسط";

            if (lIsTLPPDC && lLPPId <= 0)
                lMsg += "- فیدر فشار متوسط";

            boolean lIsPPB = lDataEntries.getBoolean("rbPostPeakBar");
            boolean lIsRL = lDataEntries.getBoolean("rbReadLoad");
            // Whole-post also needs one of the two load options, post peak bar or read load.
            if (lIsTLPPDC && !lIsPPB && !lIsRL)
                lMsg += "- نحوه محاسبه";

            String lPreCurrentValue = lDataEntries.getString("txtPreCurrentValue");
            if (lPreCurrentValue.isEmpty())
                lMsg += "- بار کل فیدر پیش از قطع";

            String lCurrentValue = lDataEntries.getString("txtCurrentValue");
            if (lCurrentValue.isEmpty())
                lMsg += "- میزان بار قطع شده";

            long lOCEFRAId = lDataEntries.getLong("spnOCEFRelayAction");
            long lRAId = lDataEntries.getLong("spnRecloserActionId");
            long lMPCTId = lDataEntries.getLong("spnMPCloserType");

            // Negative ids fail whichever scope was chosen; 0 passes these checks.
            if (lMPPId < 0)
                lMsg += "- پست فوق توزیع اشتباه است";

            if (lMPFId < 0)
                lMsg += "- فیدر فشار متوسط اشتباه است";

            if (lLPPId < 0)
                lMsg += "- پست توزیع اشتباه است";

            if (lOCEFRAId < 0)
                lMsg += "- عملکرد رله اشتباه است";

            if (lRAId < 0)
                lMsg += "- عملکرد ریکلوزر اشتباه است";

            if (lMPCTId < 0)
                lMsg += "- نوع قطع کننده اشتباه است";

            //ConnectCurrentValue
            String lCVC = lDataEntries.getString("txtCurrentValueConnect");
            // The connect current must be present and non-empty.
            if (lCVC == null || lCVC.isEmpty())
                lMsg += "- میزان بار به هنگام وصل";

            // All field items are reported at once, before the parts page is looked at.
            if (!lMsg.isEmpty())
                throw new Exception(lMsg);

            RequestFragmentParts lFrParts = (RequestFragmentParts) mPageAdapter.getPageFragment(mPartsPageName);
            // An empty parts list is accepted only when not-needed is set with a reason, or when
            // enter-later is set.
            if (lFrParts != null) {
                TreeMap<Long, ContentValues> lItems = lFrParts.getPartItems();
                if (lItems.size() == 0) {
                    if (lFrParts.IsNotNeedParts()) {
                        String lNotNeedPartsReason = lFrParts.NotNeedPartsReason();
                        if (lNotNeedPartsReason.isEmpty())
                            lMsg += "- دلیل عدم نیاز به ثبت تجهیزات";
                    } else {
                        if (!lFrParts.IsEnterPartsLater())
                            lMsg += "- فهرست تجهیزات مصرفی و سرقتی";
                    }
                }

                if (!lMsg.isEmpty())
                    throw new Exception(lMsg);
            }

            // The IsForceMPRequestKey setting (default false, compared case-insensitively) turns
            // on the key rules. They apply only to not-disconnect-feeder outages.
            boolean lIsForceMPRequestKey = Boolean.valueOf(tacHelpers.getConfig("IsForceMPRequestKey", "false").toLowerCase());
            if (lIsForceMPRequestKey && lIsNotDcF) {
                //Check if there is related keys to the feeder
                lSQL = String.format("SELECT * FROM Tbl_MPFeederKey WHERE (MPFeederId = '%1$s' OR ManovrMPFeederId = '%1$s') AND IsActive = '1'", lMPFeederId);
                Cursor lCr_FeederKeys = DatabaseHelper.ExecSQl(lSQL);
                // When the feeder has active keys, either as owner or as the manovr feeder, the
                // temp keys must contain two rows. One has KeyStatus 1 at step 0 and is not final;
                // the other has KeyStatus 2 and is final.
                if (lCr_FeederKeys.getCount() > 0) {
                    lSQL = String.format("SELECT * FROM TblJobKeys_Temp WHERE JobId = %1$s AND KeyStatus = 1 AND StepNumber = 0 AND IsFinalKeyState = 0", mJobId);
                    Cursor lCr_Keys = DatabaseHelper.ExecSQl(lSQL);
                    if (lCr_Keys.getCount() == 0)
                        throw new Exception("ثبت باز شدن کلیدها هنگام قطع الزامی می\u200cباشد");

                    lSQL = String.format("SELECT * FROM TblJobKeys_Temp WHERE JobId = %1$s AND KeyStatus = 2 AND IsFinalKeyState = 1", mJobId);
                    lCr_Keys = DatabaseHelper.ExecSQl(lSQL);
                    if (lCr_Keys.getCount() == 0)
                        throw new Exception("ثبت بسته شدن کلیدها هنگام وصل الزامی است");
                }
            }

            //Is need invalidation allow
            boolean lIsNeedInvalidateAllow = CheckNeedInvalidateAllow(lDisconnectGroupSetId);
            // A true result means the invalidation screen was started. Done stops here without
            // saving anything.
            if (lIsNeedInvalidateAllow)
                return;

            //Is save outage
            boolean lIsSaveOutage = SaveOutage(true, false);
            // SaveOutage shows its own error, so returning here keeps the screen open.
            if (!lIsSaveOutage)
                return;

            // The Erja statement is built only when Erja info was given. An exception while
            // building it is caught, and lSQLErja keeps its initial value.
            if (aErjaInfo != null) {
                try {
                    ContentValues lCV = aErjaInfo;
                    long lReferToId = lCV.getAsLong("ReferToId");
                    long lNetworkTypeId = lCV.getAsLong("NetworkTypeId");
                    long lErjaReasonId = lCV.getAsLong("ErjaReasonId");
                    String lSubscriptionCode = lCV.getAsString("SubscriptionCode");
                    String lSubscriberFileNo = lCV.getAsString("SubscriberFileNo");
                    String lSubscriberRamz = lCV.getAsString("SubscriberRamz");
                    String lSerialNo_Contor = lCV.getAsString("SerialNo_Contor");
                    String lSerialNo_Polomb = lCV.getAsString("SerialNo_Polomb");
                    String lSerialNo_Polomb_New = lCV.getAsString("SerialNo_Polomb_New");
                    String lErjaComments = lCV.getAsString("Comments");

                    // Only the comments may be NULL: empty or missing comments go out as bare
                    // NULL, otherwise quoted. The other text fields are always quoted.
                    lSQLErja = "exec Homa.spTempDoneErja;2 @aJobId = %s," +
                            "@aOnCallId = %s," +
                            "@aReferToId = %s," +
                            "@aNetworkTypeId = %s," +
                            "@aErjaReasonId = %s," +
                            "@aSubscriptionCode = '%s'," +
                            "@aSubscriberFileNo = '%s'," +
                            "@aSubscriberRamz = '%s'," +
                            "@aSerialNo_Contor = '%s'," +
                            "@aSerialNo_Polomb = '%s'," +
                            "@aSerialNo_Polomb_New = '%s'," +
                            "@aErjaComments = %s";

                    lSQLErja = String.format(lSQLErja, mJobId,
                            CStatus.OnCallId,
                            lReferToId,
                            lNetworkTypeId,
                            lErjaReasonId,
                            SqlText(lSubscriptionCode),
                            SqlText(lSubscriberFileNo),
                            SqlText(lSubscriberRamz),
                            SqlText(lSerialNo_Contor),
                            SqlText(lSerialNo_Polomb),
                            SqlText(lSerialNo_Polomb_New),
                            lErjaComments == null || lErjaComments.isEmpty() ? "NULL" : "'" + SqlText(lErjaComments) + "'");
                } catch (Exception ex) {
                    String lError = ex.getMessage();
                }
            }

            //spWorkDone
            lSQL = String.format("exec Homa.spWorkDone @aJobId = %s," +
                            "@aOnCallId = %s," +
                            "@aIsTempDone = %s," +
                            "@aIsComputeEnergy = %s",
                    mJobId, CStatus.OnCallId, aErjaInfo != null ? "1" : "0", !mIsComputePrivateEnergy ? "0" : "1");
            // @aIsTempDone is 1 when Erja info was given. @aIsComputeEnergy is 0 only when the
            // private prompt was answered with anything but Yes. The Erja statement is queued
            // right after spWorkDone.
            CTaskManager.AddTask(lSQL);


            CTaskManager.AddTask(lSQLErja);

            Intent lIntent = new Intent();
            lIntent.putExtra("JobId", mJobId);
            // IsDone true tells the caller the job was closed, for both done and temp done.
            lIntent.putExtra("IsDone", true);
            setResult(RESULT_OK, lIntent);
            finish();

        } catch (Exception ex) {
            String lMsg2;
            lMsg2 = ex.getMessage();
            lMsg2 = getString(R.string.clause_please_do_works) + "\n" + lMsg2.replace("- ", "\n- ");
            DialogBox.ShowError(mContext, lMsg2, getString(R.string.word_error));
        }
    }

    /**
     * Looks up the LP post first, and the MP feeder only when the post is not private; the
     * OwnershipId of the first matching row decides. When neither is private, it returns true and
     * resets energy computation to on. When one is private and the question is still unanswered,
     * it shows a prompt and returns false.
     */
    private boolean ConfirmPrivatePostFeeder(long aMPFeederId, long aLPPostId, final View aView, final ContentValues aErjaInfo) {
        // The IN list matches the id written both as a bare number and as quoted text.
        String lSQL = String.format("select * from Tbl_LPPost where LPPostId IN (%1$s,'%1$s')", aLPPostId);
        Cursor lCr = DatabaseHelper.ExecSQl(lSQL);
        boolean lIsPrivate = false;
        long lOwnershipId;
        String lPostFeederMsg = "";
        if (lCr.getCount() > 0) {
            lOwnershipId = DatabaseHelper.GetLong(lCr, "OwnershipId");
            if (lOwnershipId == CAppEnums.OwnerShips.Private.getValue()) {
                lIsPrivate = true;
                lPostFeederMsg = "پست توزیع";

            }
        }
        lCr.close();

        if (!lIsPrivate) {
            lSQL = String.format("select * from Tbl_MPFeeder where MPFeederId IN (%1$s,'%1$s')", aMPFeederId);
            lCr = DatabaseHelper.ExecSQl(lSQL);
            if (lCr.getCount() > 0) {
                lOwnershipId = DatabaseHelper.GetLong(lCr, "OwnershipId");
                if (lOwnershipId == CAppEnums.OwnerShips.Private.getValue()) {
                    lIsPrivate = true;
                }
                // The feeder label is set whenever a feeder row exists, but it is shown only when
                // lIsPrivate is true.
                lPostFeederMsg = "فیدر فشار متوسط";
            }
            lCr.close();
        }

        if (lIsPrivate) {
            // Once set, the confirmation flag stays true for the life of this activity, so later
            // done calls skip the prompt.
            if (!mIsConfirmPrivatePostFeeder) {
                String lMsg = lPostFeederMsg + " انتخابي خصوصي ميباشد.\r\n" +
                        "آيا مايليد انرژي توزيع نشده و مدت زمان محاسبه گردد";
                DialogBox.GetConfirm(mContext,
                        lMsg,
                        "محاسبه انرژی و مدت زمان",
                        new DialogBox.OnDialogActionListener() {
                            @Override
                            public void onAction(DialogBox.DialogResults result) {
                                // Any answer other than Yes turns energy computation off. The flag
                                // is set before DoneOutage restarts from the top, so the restart
                                // passes the private check.
                                mIsComputePrivateEnergy = result == DialogBox.DialogResults.Yes;
                                mIsConfirmPrivatePostFeeder = true;
                                DoneOutage(aView, aErjaInfo);
                            }
                        });
            }
        } else {
            mIsConfirmPrivatePostFeeder = true;
            mIsComputePrivateEnergy = true;
        }
        return mIsConfirmPrivatePostFeeder;
    }

    /**
     * Opens the Erja form for this job. Its result comes back through onActivityResult, which
     * calls DoneOutage with the form's data, so a temp done passes every done check.
     */
    public void TempDoneOutage(View v) {
        Intent lIntent = new Intent(this, ErjaFormActivity.class);
        lIntent.putExtra("JobId", mJobId);
        startActivityForResult(lIntent, Activity_Erja_Form);
    }


    /**
     * Only Yes clears the _Temp tables and returns RESULT_CANCELED. Any other answer leaves the
     * screen and its edits as they were.
     */
    public void CancelAndReturn() {
        DialogBox.GetConfirm(mContext, getString(R.string.clause_sure_cancel), getString(R.string.ConfirmTitle), new DialogBox.OnDialogActionListener() {
            @Override
            public void onAction(DialogBox.DialogResults result) {
                if (result == DialogBox.DialogResults.Yes) {
                    ClearTempTables();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });
    }

    /**
     * Checks only IsTamir jobs. It returns true, after starting InvalidateAllowActivity, when the
     * job's TblRequestAllow row has a status value below Invalidation_Accepted. No row, a higher
     * status, or an error before that point gives false.
     */
    private boolean CheckNeedInvalidateAllow(long aDisconnectGroupSetId) {
        boolean lIsNeed = mIsTamir;
        if (!mIsTamir)
            return false;

        Cursor lCr_RA = null;
        try {
            lIsNeed = false;
            String lSQL = "SELECT * FROM TblRequestAllow WHERE JobId = " + mJobId;
            lCr_RA = DatabaseHelper.ExecSQl(lSQL);
            if (lCr_RA.getCount() > 0) {
                int lAllowStatusId = DatabaseHelper.GetInt(lCr_RA, "AllowStatusId");
                CAppEnums.AllowStatus lAllowStatus = CAppEnums.AllowStatus.from(lAllowStatusId);
                // Compared by numeric value, so every status whose value is lower than
                // Invalidation_Accepted's needs the invalidation screen.
                if (lAllowStatusId < CAppEnums.AllowStatus.Invalidation_Accepted.getValue()) {
                    lIsNeed = true;
                    Intent lIntent = new Intent(this, InvalidateAllowActivity.class);
                    lIntent.putExtra("AllowStatusId", lAllowStatusId);
                    lIntent.putExtra("JobId", mJobId);
                    lIntent.putExtra("OutageTypeId", mOutageType.getValue());
                    lIntent.putExtra("DisconnectGroupSetId", (int) aDisconnectGroupSetId);
                    // startActivity is used instead of startActivityForResult, so the invalidation
                    // screen's outcome does not flow back into DoneOutage.
                    startActivity(lIntent);
                }
            }
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage());
        } finally {
            if (lCr_RA != null)
                lCr_RA.close();
        }
        return lIsNeed;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the Erja form continues; a cancelled form leaves the job
        // untouched.
        if (resultCode == RESULT_OK && requestCode == Activity_Erja_Form) {
            try {
                // The form returns its fields as a ContentValues under ErjaInfo. DoneOutage gets a
                // null view, which it only passes on to the private-prompt callback.
                ContentValues lErjaInfo = (ContentValues) data.getExtras().get("ErjaInfo");
                DoneOutage(null, lErjaInfo);
            } catch (Exception ex) {
                String lError = ex.getMessage();
            }
        }
    }
}
