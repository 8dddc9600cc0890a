/*
 * Records the LP outage details for one job. On resume it reads the job's state from local SQLite
 * tables, copies the job's parts into TblJobParts_Temp, and builds two tab pages: outage data and
 * parts. SaveOutage turns the page data into SQL command text for the Homa stored procedures and
 * queues each command through CTaskManager.AddTask. DoneOutage first validates the pages and may
 * pause for confirmation dialogs, whose callbacks call it again. It may also hand off to
 * InvalidateAllowActivity. Otherwise it calls SaveOutage(true, false), queues the work-done
 * command, and finishes with IsDone true. The confirmation flags on this instance persist across
 * these re-entries.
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
import com.lorvinex.homa.DB.CdbOutage;
import com.lorvinex.homa.DB.CdbParts;
import com.lorvinex.taclibrary.Adapters.TACPagerAdapter;
import com.lorvinex.taclibrary.Classes.CGpsService;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.Classes.CTaskManager;
import com.lorvinex.taclibrary.DataHelpers.DataSet;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.ErjaFormActivity;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Helpers.Strings;
import com.lorvinex.taclibrary.Helpers.tacDate;
import com.lorvinex.taclibrary.Helpers.tacHelpers;

import java.util.Date;
import java.util.TreeMap;

public class LPRequestActivity extends HomaActivity {
    /**
     * Handle read from DatabaseHelper.mDatabase when the activity is constructed. LoadInfo uses it
     * to insert the copied part rows into TblJobParts_Temp.
     */
    private SQLiteDatabase mDB = DatabaseHelper.mDatabase;
    private DataSet mDs = CStatus.MainDataset;

    private CdbOutage mProducer = null;
    private TACPagerAdapter mPageAdapter = null;
    private final String mOutagePageName = "LPOutage";
    private String mMultiStepPageName = "LPMultiStep";
    private String mPartsPageName = "LPParts";
    private String mKeysPageName = "LPKeys";

    /**
     * Built in onCreate from the intent's job id, with the LP part scope.
     */
    private CdbParts mProducerParts = null;

    /**
     * Stays -1 when the intent has no "JobId" extra. Every query here filters on this value, so
     * they would then match only rows with JobId -1.
     */
    private long mJobId = -1L;
    /**
     * Both guards are needed because onResume runs on every return to the screen. They keep tab
     * setup and the temp-table copy to one successful run per activity instance.
     */
    private boolean mIsTabsInitialized = false;
    private boolean mIsLoadInfo = false;

    /**
     * Read from the IsTamir column of Tbl_MyJobs. It picks the caption prefix and decides whether
     * CheckNeedInvalidateAllow queries TblRequestAllow at all.
     */
    private boolean mIsTamir = false;
    private CAppEnums.OutageTypes mOutageType = CAppEnums.OutageTypes.None;

    /**
     * Looked up in onResume. LoadInfo hides all three when the job is already Done or TempDone.
     */
    Button btnSave, btnDone, btnTempDone;

    /**
     * Becomes true once the ownership check passes, or once the user answers its dialog. Later
     * DoneOutage re-entries then skip that dialog.
     */
    private boolean mIsConfirmPrivatePostFeeder = false;
    private boolean mIsComputePrivateEnergy = true;
    /**
     * Set only by a Yes in the full-post confirmation dialog. A No leaves it false, so the next
     * Done tap asks again.
     */
    private boolean mIsConfirmTotalLPPostDisconnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SetContentFrgagmet(R.layout.fragment_request);

        // Falls back to -1 when the extra is missing.
        mJobId = getIntent().getLongExtra("JobId", -1L);

        mProducerParts = new CdbParts(mJobId, CAppEnums.PartScopes.LP);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The buttons are fetched before LoadInfo, because LoadInfo may hide them.
        btnSave = (Button) findViewById(R.id.btnSave);
        btnDone = (Button) findViewById(R.id.btnDone);
        btnTempDone = (Button) findViewById(R.id.btnTempDone);

        // LoadInfo runs before the tabs are built, so the caption, button state and temp parts
        // rows are ready first. Each call returns early after its first success.
        LoadInfo();

        InitTabPages();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the cancel confirmation, which also empties the temp parts table,
        // instead of closing at once.
        CancelAndReturn();
    }

    private void LoadInfo()
    {
        LoadInfo(false);
    }
    /**
     * When aIsForceLoad is true, the load runs again even after a successful earlier load. A
     * failed load leaves mIsLoadInfo false, so the next onResume retries it.
     */
    private void LoadInfo(boolean aIsForceLoad)
    {
        if (mIsLoadInfo && !aIsForceLoad) return;

        Cursor lCr_Job = null, lCr_EA = null, lCr_JS = null;
        String lSQL = "";
        CAppEnums.JobStatus lJobStatus = CAppEnums.JobStatus.None;
        try {
            String lInfo = "";
            // The three cursors are closed in the finally block whether or not the load succeeds.
            lCr_Job = DatabaseHelper.ExecSQl("SELECT * FROM Tbl_MyJobs WHERE JobId = " + mJobId);
            lCr_JS = DatabaseHelper.ExecSQl("SELECT * FROM Tbl_MyJobStatus WHERE JobId = " + mJobId);
            lCr_EA = DatabaseHelper.ExecSQl("SELECT * FROM TblEkipArrive WHERE JobId = " + mJobId);
            if (lCr_Job.getCount() > 0) {
                int lOutageTypeId;

                // An arrival record's outage type takes priority over the job's own outage type.
                if (lCr_EA.getCount() > 0) {
                    lOutageTypeId = DatabaseHelper.GetInt(lCr_EA, "OutageTypeId");
                } else {
                    lOutageTypeId = DatabaseHelper.GetInt(lCr_Job, "OutageTypeId");
                }

                mOutageType = CAppEnums.OutageTypes.from(lOutageTypeId);

                lInfo += mOutageType.getMessage();
                mIsTamir = DatabaseHelper.GetBoolean(lCr_Job, "IsTamir");
                // The caption ends up as "RequestNumber - prefix outage-message". The prefix is
                // one of two fixed texts, chosen by mIsTamir.
                if (mIsTamir) {
                    lInfo = "با برنامه " + lInfo;
                } else {
                    lInfo = "بی برنامه " + lInfo;
                }
                String lReqNo = DatabaseHelper.GetString(lCr_Job, "RequestNumber");
                lInfo = lReqNo + " - " + lInfo;

                int lJS = DatabaseHelper.GetInt(lCr_Job, "JobStatusId");
                lJobStatus = CAppEnums.JobStatus.from(lJS);
            }
            // A Tbl_MyJobStatus row overrides the status read from Tbl_MyJobs. If neither table
            // has a row, the status stays None and the buttons stay visible.
            if (lCr_JS.getCount() > 0) {
                int lJS = DatabaseHelper.GetInt(lCr_JS, "JobStatusId");
                lJobStatus = CAppEnums.JobStatus.from(lJS);
            }

            if (lJobStatus == CAppEnums.JobStatus.Done || lJobStatus == CAppEnums.JobStatus.TempDone) {
                btnSave.setVisibility(View.GONE);
                btnDone.setVisibility(View.GONE);
                btnTempDone.setVisibility(View.GONE);
            }


            // The caption label is searched in mFragment's view, not the activity's own view.
            TextView lblOutageCaption = (TextView) mFragment.getView().findViewById(R.id.lblOutageCaption);
            lblOutageCaption.setText(lInfo);

            // The temp table is emptied before copying. A forced reload therefore replaces the
            // rows instead of duplicating them.
            ClearTempTables();

            lSQL = "SELECT * FROM TblJobParts WHERE JobId = " + mJobId + " ORDER BY GenericPartId";

            Cursor lCr_Parts = DatabaseHelper.ExecSQl(lSQL);
            // Each TblJobParts row is copied column for column, with IsDelete false added.
            // insertOrThrow makes an insert failure jump to the catch, so mIsLoadInfo is not set.
            while (!lCr_Parts.isAfterLast()) {
                ContentValues lCV = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(lCr_Parts, lCV);
                lCV.put("IsDelete", false);
                mDB.insertOrThrow("TblJobParts_Temp", null, lCV);
                lCr_Parts.moveToNext();
            }
            lCr_Parts.close();

            // Set only after the caption and the parts copy both succeed.
            mIsLoadInfo = true;
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
        finally {
            if (lCr_Job != null) {lCr_Job.close();}
            if (lCr_JS != null) {lCr_JS.close();}
            if (lCr_EA != null) {lCr_EA.close();}
        }
    }
    /**
     * Links the tab strip to the pager and adds the outage page at position 0 and the parts page
     * at position 1. On success the setup is marked done, so later resumes skip it.
     */
    private void InitTabPages()
    {
        if(mIsTabsInitialized) return;

        try {
            TabLayout tabMain = (TabLayout) findViewById(R.id.tabMain);
            ViewPager pgMain = (ViewPager) findViewById(R.id.pgMain);
            tabMain.setupWithViewPager(pgMain);
            // After the first removal, the tab that was at position 2 shifts to position 1. The
            // two identical calls therefore remove the second and third tabs.
            tabMain.removeTabAt(1);
            tabMain.removeTabAt(1);

            // The adapter receives tabMain and owns the pages by name. SaveOutage and DoneOutage
            // later fetch the fragments back through getPageFragment.
            mPageAdapter = new TACPagerAdapter(mContext, getSupportFragmentManager(), tabMain);

            // The page names passed here are the keys later used with getPageFragment, so they
            // must stay equal to mOutagePageName and mPartsPageName.
            Fragment lFr = new LPRequestFragmentOutage(mJobId,mOutagePageName);
            mPageAdapter.AddPage(lFr, mOutagePageName,0);

            // The parts page gets the LP part scope, the same scope used for mProducerParts.
            lFr = new RequestFragmentParts(mJobId,mPartsPageName, CAppEnums.PartScopes.LP);
            mPageAdapter.AddPage(lFr, mPartsPageName,1);


            pgMain.setAdapter(mPageAdapter);

            // Set only after setAdapter returns. A failure shows the error and lets the next
            // onResume try again.
            mIsTabsInitialized = true;
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }
    /**
     * Failures are swallowed, so LoadInfo, SaveOutage and CancelAndReturn continue even if the
     * delete fails.
     */
    private void ClearTempTables(){
        try{
            String lSQL = "DELETE FROM TblJobParts_Temp";
            DatabaseHelper.ExecNoneQuery(lSQL);
        } catch(Exception ex){
            ex.getMessage();
        }
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String SqlText(String aValue){
        // Example: O'Neil becomes O''Neil. A null input returns null, which String.format then
        // writes as the text "null".
        return aValue == null ? null : aValue.replace("'", "''");
    }

    /**
     * The one condition checked is that CStatus.OnCallId is positive. On failure the error dialog
     * shows the please-do header followed by the exception text. Any other Throwable returns false
     * with no dialog.
     */
    private boolean IsSaveOK()
    {
        boolean lIsOK = true;
        String lMsg = "";

        try {
            if(CStatus.OnCallId <= 0){throw new Exception(getString(R.string.clause_must_oncall));}

            if(!lMsg.isEmpty()){throw new Exception(lMsg);}
        } catch (Exception ex) {
            lIsOK = false;
            String lMsg2 = ex.getMessage();
            // Each "- " item separator is turned into a line break, so collected items show one
            // per line.
            lMsg = getString(R.string.clause_please_do_works) + "\n" + lMsg2.replace("- ", "\n- ");
            DialogBox.ShowError(mContext, lMsg, getString(R.string.word_error));
        } catch (Throwable e) {
            lIsOK = false;
        }
        return lIsOK;
    }

    /**
     * Button handler: saves as not done, runs the on-call check and then closes the screen.
     */
    public void SaveOutage(View v){
        SaveOutage(false, true);
    }
    /**
     * Queues, in order: spRequestCommon, then spRequestLP or spRequestSubscriber, then one parts
     * command per part item. It then empties the temp table. The result is true only if no
     * exception occurred. DoneOutage calls it with (true, false), which skips IsSaveOK and keeps
     * the activity open.
     */
    public boolean SaveOutage(Boolean aIsDone, boolean aIsExit){
        boolean lIsOK = false;

        String lMsg = "";
        String lSQL = "";

        try{
            if (aIsExit)
            {
                // With aIsExit false the on-call check is skipped, because DoneOutage has already
                // run IsSaveOK itself.
                if (!IsSaveOK()) return false;
            }

            LPRequestFragmentOutage lFr;

            // The last GPS fix supplies the current time. It is used to check the disconnect time
            // and, when aIsDone is true, as the connect time.
            CGpsService.GpsInfo lGPSInfo = CGpsService.getLastLocation();
            tacDate lGpsDT = lGPSInfo.GPSDateTime;
            String lMDate_Connect = "";
            String lMDate_Disconnect = "";

            // Either lookup can return null. Without an outage page, the whole common and
            // LP/subscriber block is skipped and only the parts are saved.
            RequestFragmentParts lFrParts = (RequestFragmentParts) mPageAdapter.getPageFragment(mPartsPageName);
            boolean lIsNotNeedParts=false, lIsEnterPartsLater=false;
            String lNotNeedPartsReason="";
            lFr = (LPRequestFragmentOutage) mPageAdapter.getPageFragment(mOutagePageName);
            if (lFr != null) {
                Bundle lDataEntries = lFr.SaveInfo();
                // The page's bundle is persisted under the fragment's own bundle name before its
                // values are used.
                tacHelpers.SaveBundle(lFr.getBundleName(), lDataEntries);

                boolean lIsSingleSubscriber = lDataEntries.getBoolean("rbSingleSubscriber", false);
                boolean lIsOnePhase = lDataEntries.getBoolean("rbIsOnePhase", false);
                boolean lIsThreePhase = lDataEntries.getBoolean("rbIsThreePhase", false);

                String lMDate_DataEntry = lDataEntries.getString("DataEntryDT");

                String lPDate = lDataEntries.getString("txtDisconnectDate");
                String lTime = lDataEntries.getString("txtDisconnectTime");

                // An empty result means the Shamsi date and time could not be converted. An item
                // is then added to the error list.
                lMDate_Disconnect =  tacDate.ShamsiToMiladi(lPDate, lTime);
                if(lMDate_Disconnect.isEmpty()){
                    lMsg += "- تاریخ و ساعت قطع";
                }
                Date lDC_Date = tacDate.GetMiladiFromShamsi(lPDate, lTime);
                Date lCurrent_Date = lGpsDT.getMiladiDT();
                // The result is negative when the disconnect time is later than the GPS time.
                // Example: disconnect 10:30 against a GPS time of 10:15 gives a negative result,
                // which adds an error item.
                int lDiff = lCurrent_Date.compareTo(lDC_Date);
                if(lDiff < 0){
                    lMsg += "- زمان قطع باید قبل از زمان جاری باشد";
                }
                // When not done, lMDate_Connect stays empty and reaches the command as ''.
                if(aIsDone){
                    lMDate_Connect = lGpsDT.getMiladiDate();
                }

                // A null or empty field keeps 0. Non-numeric text makes parseFloat throw, which
                // ends in the error dialog.
                float lCurrentValue = 0; String lCurrentValueText = lDataEntries.getString("txtCurrentValue");
                if(!(lCurrentValueText == null || lCurrentValueText.isEmpty())){ lCurrentValue = Float.parseFloat(lCurrentValueText); }

                // Negative spinner ids are clamped to 0 before they go into the LP or subscriber
                // command.
                long lLPPostId = lDataEntries.getLong("spnLPPost"); if(lLPPostId < 0){ lLPPostId = 0;}
                long lLPFeederId = lDataEntries.getLong("spnLPFeeder"); if (lLPFeederId < 0){ lLPFeederId = 0;}
                long lLPTransId = lDataEntries.getLong("spnLPTrans"); if(lLPTransId < 0){ lLPTransId = 0; }

                // All collected items are thrown together before anything is queued, so invalid
                // dates queue nothing.
                if(!lMsg.isEmpty()){throw new Exception(lMsg);}

                    // Without a parts page, the flags stay false and the reason stays "", which
                    // are sent as 0 and ''.
                    if (lFrParts != null){
                        lIsNotNeedParts = lFrParts.IsNotNeedParts();
                        lIsEnterPartsLater = lFrParts.IsEnterPartsLater();
                        lNotNeedPartsReason = lFrParts.NotNeedPartsReason();
                    }



                // Text parameters are quoted, and the free-text ones pass through SqlText. Flags
                // are sent as "1" or "0". @aEndJobStateId, @aIsWarmLine and the second
                // reason-reason id are fixed in the text.
                lSQL = String.format("exec Homa.spRequestCommon @aOutageTypeId = %s," +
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
                                "@aIsEnterPartsLater = %s",

                        mOutageType.getValue(),
                        mJobId,
                        CStatus.OnCallId,

                        lMDate_Disconnect,
                        lMDate_Connect,
                        lCurrentValue,

                        lMDate_DataEntry,
                        lDataEntries.getLong("spnDisconnectGroupSet"),

                        lDataEntries.getLong("spnDisconnectReason"),
                        lDataEntries.getLong("spnDisconnectReasonReason"),
                        SqlText(lDataEntries.getString("txtComment")),

                        lDataEntries.getLong("spnWeather"),
                        lIsNotNeedParts?"1":"0",
                        SqlText(lNotNeedPartsReason),
                        lIsEnterPartsLater?"1":"0"
                );
                // The command is only handed to CTaskManager here. This method does not run it.
                CTaskManager.AddTask(lSQL);

                lSQL="";
                // rbSingleSubscriber chooses between the LP procedure and the subscriber
                // procedure. Both reuse the clamped post, feeder and transformer ids.
                if (!lIsSingleSubscriber){
                    boolean lIsAfterBranchBox = lDataEntries.getBoolean("rbIsBranchBox");

                    boolean lIsDCOnePhase = lDataEntries.getBoolean("rbIsDCOnePhase");
                    boolean lIsDCTwoPhase = lDataEntries.getBoolean("rbIsDCTwoPhase");
                    String lPartialLPFeederDisconnectState = "NULL";
                    // Gives "1" for one-phase and "0" for two-phase. Otherwise it sends the
                    // unquoted SQL NULL. One-phase wins if both flags are set.
                    if (lIsDCOnePhase) lPartialLPFeederDisconnectState ="1"; else if(lIsDCTwoPhase) lPartialLPFeederDisconnectState ="0";

                    long lPhaseId = lDataEntries.getLong("spnPhase"); if(lPhaseId < 0){ lPhaseId = 0; }

                    // The boolean arguments formatted with %s appear as the words true or false,
                    // unlike the "1"/"0" used for lIsAfterBranchBox.
                    lSQL = String.format("exec Homa.spRequestLP @aJobId = %s," +
                                    "@aOnCallId = %s," +
                                    "@aLPPostId = %s," +
                                    "@aLPFeederId = %s," +
                                    "@aIsTotalLPFeederDisconnected = %s," +
                                    "@aPartialLPFeederDisconnectState = %s," +
                                    "@aIsTotalLPPostDisconnected = %s," +
                                    "@aIsNotDisconnectFeeder = %s," +
                                    "@aIsAfterShalter = %s," +
                                    "@aFuseTypeId = NULL," +
                                    "@aIsAmperWay = %s," +
                                    "@aLPTransId = %s," +
                                    "@aIsCalcDisconnectPower = 1," +
                                    "@aIsAfterBranch = %s," +
                                    "@aDCFazTypeId = %s",

                            mJobId,
                            CStatus.OnCallId,
                            lLPPostId,
                            lLPFeederId,
                            lDataEntries.getBoolean("rbIsTotalLPFeederDisconnected"),
                            lPartialLPFeederDisconnectState,
                            lDataEntries.getBoolean("rbIsTotalLPPostDisconnected"),
                            lDataEntries.getBoolean("rbIsNotDisconnectFeeder"),
                            lDataEntries.getBoolean("rbIsAfterShalter"),
                            lDataEntries.getBoolean("rbIsAmperageMethod"),
                            lLPTransId,
                            lIsAfterBranchBox?"1":"0",
                            lPhaseId
                    );
                }else {
                    // Subscriber branch: rbIsOnePhase is sent as true or false text, and the
                    // three-phase type id is sent unclamped.
                    long lThreePhaseType = lDataEntries.getLong("spnThreePhaseType");
                    lSQL = String.format("exec Homa.spRequestSubscriber @aJobId = %s," +
                                    "@aOnCallId = %s," +
                                    "@aLPPostId = %s," +
                                    "@aLPFeederId = %s," +
                                    "@aLPTransId = %s," +
                                    "@aIsOnePhaseSingleSubscriber = %s," +
                                    "@aIsWarmLine = 0," +
                                    "@aIsCalcDisconnectPower = 1," +
                                    "@aThreePhaseType = %s",

                            mJobId,
                            CStatus.OnCallId,
                            lLPPostId,
                            lLPFeederId,
                            lLPTransId,
                            lDataEntries.getBoolean("rbIsOnePhase"),
                            lThreePhaseType
                    );
                }
                // This is queued right after spRequestCommon, so those two commands keep that
                // order.
                CTaskManager.AddTask(lSQL);
            }

            // Each part item is either written locally and queued as spRequestParts, or deleted
            // locally by JobPartGuid and queued as spDeleteRequestParts.
            if(lFrParts != null){

                Bundle lDataEntries = lFrParts.SaveInfo();
                if (lDataEntries != null) tacHelpers.SaveBundle(lFrParts.getBundleName(), lDataEntries);

                // A TreeMap, so items are visited in ascending GenericPartId order.
                TreeMap<Long, ContentValues> lItems = lFrParts.getPartItems();
                for(long lGenericPartId : lItems.keySet()){
                    ContentValues lCV = lItems.get(lGenericPartId);
                    boolean lIsDeletePart = lCV.getAsBoolean("IsDelete");
                    if(!lIsDeletePart) {
                        // IsDelete is the marker LoadInfo added to the temp copy. It is dropped
                        // before the row is inserted into TblJobParts.
                        lCV.remove("IsDelete");
                        // insert returns -1 on failure instead of throwing, so a failed local
                        // insert does not stop the server command from being queued.
                        DatabaseHelper.mDatabase.insert("TblJobParts", null, lCV);

                        // Comments is sent as an N'...' Unicode literal after SqlText escaping.
                        // FactoryId and BuildYear are formatted as integers.
                        lSQL = String.format("exec Homa.spRequestParts @aJobId = %s," +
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
                                        "@aBuildYear = %s",
                                mJobId,
                                CStatus.OnCallId,
                                lGenericPartId,
                                lCV.getAsFloat("Mansubeh_New_Draft"),
                                lCV.getAsFloat("Mansubeh_New_NoDraft"),
                                lCV.getAsFloat("Mansubeh_Used_Draft"),
                                lCV.getAsFloat("Mansubeh_Used_NoDraft"),
                                lCV.getAsFloat("Zayeaat"),
                                lCV.getAsFloat("Barkenar"),
                                lCV.getAsFloat("Serghat"),

                                SqlText(lCV.getAsString("Comments")),
                                lCV.getAsInteger("FactoryId"),
                                lCV.getAsInteger("BuildYear")
                        );

                    } else {
                        String lGuid = lCV.getAsString("JobPartGuid");
                        // The local row is matched by its quoted, escaped JobPartGuid.
                        DatabaseHelper.mDatabase.delete("TblJobParts", "JobPartGuid = '" + SqlText(lGuid) + "'", null);
                        lSQL = String.format("exec Homa.spDeleteRequestParts @aJobId = %s," +
                                        "@aOnCallId = %s," +
                                        "@aGenericPartId = %s",

                                mJobId, CStatus.OnCallId, lGenericPartId);
                    }
                    // One task is queued per item, whether it is an insert or a delete.
                    CTaskManager.AddTask(lSQL);
                }
            }

            // Emptied only after every command has been queued. On an exception the temp rows
            // stay.
            ClearTempTables();

            lIsOK = true;

            // The exit path reports IsDone false to the caller. DoneOutage sets IsDone true
            // itself.
            if(aIsExit) {
                Intent lIntent = new Intent();
                lIntent.putExtra("JobId", mJobId);
                lIntent.putExtra("IsDone", false);
                setResult(RESULT_OK, lIntent);
                finish();
            }
        }catch(Exception ex){
            // Errors thrown above end here. The method then returns false and nothing after the
            // throw is queued.
            String lMsg2 = ex.getMessage();
            lMsg = getString(R.string.clause_please_do_works) + "\n" + lMsg2.replace("- ","\n- ");
            DialogBox.ShowError(mContext, lMsg, getString(R.string.word_error));
        }

        return lIsOK;
    }
    /**
     * Done button handler, with no referral info.
     */
    public void DoneOutage(View v){
        DoneOutage(v, null);
    }
    /**
     * Order: on-call and GPS checks, ownership and full-post confirmations, field validation,
     * parts rules, the allow-invalidation check, SaveOutage, then the work-done command. Each
     * confirmation dialog returns at once, and a positive answer calls this method again with the
     * same arguments.
     */
    public void DoneOutage(View v, ContentValues aErjaInfo){
        String lMsg = "";
        String lSQL = "";

        try {
            if(!IsSaveOK()){return;}
            // A valid GPS fix is required because its time becomes the connect time.
            if(!CStatus.IsValidGPS()){
                throw new Exception(getString(R.string.clause_gps_not_valid));
            }

            LPRequestFragmentOutage lFr;
            long lDisconnectGroupSetId=0;

            lFr = (LPRequestFragmentOutage) mPageAdapter.getPageFragment(mOutagePageName);
            // Without the outage page nothing can be validated, so an error is raised.
            if(lFr == null) throw new Exception("اطلاعات خاموشی یافت نشد");

            Bundle lDataEntries = lFr.SaveInfo();

            // Negative ids are clamped to 0 before the ownership lookups.
            long lMPFeederId = lDataEntries.getLong("spnMPFeeder");
            if(lMPFeederId < 0) {lMPFeederId =0;}
            long lLPPostId = lDataEntries.getLong("spnLPPost");
            if(lLPPostId < 0) {lLPPostId =0;}
            // Returns false while the ownership dialog is open. The dialog's callback re-enters
            // this method after the user answers.
            if(! ConfirmPrivatePostFeeder(lMPFeederId, lLPPostId, v, aErjaInfo)){
                return;
            }

            boolean lIsTotalLPPostDisconnected = lDataEntries.getBoolean("rbIsTotalLPPostDisconnected",false);
            // Asked only when the full-post option is set and has not yet been confirmed. The
            // callback acts only on Yes.
            if (lIsTotalLPPostDisconnected && (! mIsConfirmTotalLPPostDisconnected)) {
                DialogBox.GetConfirm(mContext, "\u0622\u064a\u0627 \u0627\u0632 \u0642\u0637\u0639 \u06a9\u0627\u0645\u0644 \u067e\u0633\u062a \u0627\u0637\u0645\u064a\u0646\u0627\u0646 \u062f\u0627\u0631\u064a\u062f\u061f", "اخطار", new DialogBox.OnDialogActionListener() {
                    @Override
                    public void onAction(DialogBox.DialogResults result) {
                        if (result == DialogBox.DialogResults.Yes) {
                            mIsConfirmTotalLPPostDisconnected = true;
                            DoneOutage(v, aErjaInfo);
                        }
                    }
                });
                return;
            }

            boolean lIsBranchBox = lDataEntries.getBoolean("rbIsBranchBox",false);
            boolean lIsTotalLPFeederDisconnected = lDataEntries.getBoolean("rbIsTotalLPFeederDisconnected");

            boolean lIsDCOnePhase = lDataEntries.getBoolean("rbIsDCOnePhase");
            boolean lIsDCTwoPhase = lDataEntries.getBoolean("rbIsDCTwoPhase");

            String lPDate = lDataEntries.getString("txtDisconnectDate");
            String lTime = lDataEntries.getString("txtDisconnectTime");
            String lMDate = tacDate.ShamsiToMiladi(lPDate, lTime);
            if (lMDate.isEmpty()) {
                lMsg += "- تاریخ و ساعت قطع";
            }
            // The same comparison as in SaveOutage, but reported as the connect time being before
            // the disconnect time.
            Date lDC_Date = tacDate.GetMiladiFromShamsi(lPDate, lTime);
            CGpsService.GpsInfo lGPSInfo = CGpsService.getLastLocation();
            tacDate lGpsDT = lGPSInfo.GPSDateTime;
            Date lCnn_Date = lGpsDT.getMiladiDT();
            int lDiff = lCnn_Date.compareTo(lDC_Date);
            if (lDiff < 0) {
                lMsg += "- زمان وصل باید بعد از زمان قطع باشد";
            }

            // A group set id of at least 1 is required. The value is kept for
            // CheckNeedInvalidateAllow.
            long lId = lDataEntries.getLong("spnDisconnectGroupSet");
            if (lId <= 0) {
                lMsg += "- اشکال بوجود آمده";
            } else
            {
                lDisconnectGroupSetId = lId;
            }

            // The reason is required only when its spinner count is above 1. Example: count 1
            // skips the check, while count 3 with id 0 adds an error item.
            long lCount = lDataEntries.getLong("spnCount_DisconnectReason");
            if (lCount > 1) {
                lId = lDataEntries.getLong("spnDisconnectReason");
                if (lId <= 0) {
                    lMsg += "- نوع اشکال بوجود آمده";
                }
            }

            lCount = lDataEntries.getLong("spnCount_DisconnectReasonReason");
            if (lCount > 1) {
                lId = lDataEntries.getLong("spnDisconnectReasonReason");
                if (lId <= 0) {
                    lMsg += "- علت اشکال بوجود آمده";
                }
            }

            long lLPPId = lDataEntries.getLong("spnLPPost");
            long lLPFId = lDataEntries.getLong("spnLPFeeder");
            if (lIsTotalLPPostDisconnected && (lLPPId <= 0)) {
                lMsg += "- پست توزیع";
            }
            if ((!lIsTotalLPPostDisconnected) && (lLPFId <= 0)) {
                // The LP feeder is required unless this config value equals "true", ignoring case.
                // In that case a post is required instead. Example: "TRUE" with feeder 0 and post
                // 12 adds nothing.
                String lNotForceLPFeeder= tacHelpers.getConfig("Homa_IsNotForceLPFeeder");
                boolean lIsForceLPFeeder = (!lNotForceLPFeeder.toLowerCase().equals("true"));
                if (lIsForceLPFeeder) {
                    lMsg += "- فیدر فشار ضعیف";
                }else if(lLPPId <= 0){
                    lMsg += "- پست توزیع";
                }
            }

            boolean lIsSingleSubscriber = lDataEntries.getBoolean("rbSingleSubscriber", false);
            boolean lIsOnePhase = lDataEntries.getBoolean("rbIsOnePhase", false);
            boolean lIsThreePhase = lDataEntries.getBoolean("rbIsThreePhase", false);
            // A single subscriber must be marked one-phase or three-phase. Three-phase also needs
            // a type id of at least 1.
            if (lIsSingleSubscriber && !(lIsOnePhase || lIsThreePhase)) {
                lMsg += "- مشترک تک فاز یا سه فاز";
            }
            long lThreePhaseTypeId = lDataEntries.getLong("spnThreePhaseType");
            if (lIsThreePhase && lThreePhaseTypeId <= 0) {
                lMsg += "- نوع اشتراک سه فاز";
            }

            boolean lIsAfterShalter = lDataEntries.getBoolean("rbIsAfterShalter", false);
            long lShalterTypeId = lDataEntries.getLong("spnShalter");
            if (lIsAfterShalter && lShalterTypeId <= 0) {
                lMsg += "- نوع شالتر";
            }

            boolean lIsNotDisconnectFeeder = lDataEntries.getBoolean("rbIsNotDisconnectFeeder", false);
            boolean lIsAmperageMethod = lDataEntries.getBoolean("rbIsAmperageMethod", false);
            boolean lIsThreeTenMethod = lDataEntries.getBoolean("rbIsThreeTenMethod", false);
            // When the feeder is not disconnected, one of the two load methods must be chosen.
            if (lIsNotDisconnectFeeder && (! (lIsAmperageMethod || lIsThreeTenMethod))) {
                lMsg += "- روش 0.3 یا آمپراژی";
            }

            String lCurrentValue = lDataEntries.getString("txtCurrentValue");
            // A null current value passes this check. Only an empty string adds an item.
            if(lCurrentValue != null && lCurrentValue.isEmpty()){
                lMsg += "- میزان بار قطع شده یا بار قراردادی";
            }

            String lPercent = lDataEntries.getString("txtConnectPercent");
            // Must be numeric and exactly 100. Example: "80" adds the incomplete-percent item, and
            // "" adds the connect-percent item.
            if (lPercent.isEmpty() || (!Strings.isNumeric(lPercent))) {
                lMsg += "- " + getString(R.string.clause_connect_percent);
            } else
            {
                if (Integer.parseInt(lPercent) != 100) {
                    lMsg += "- درصد برقدار شده کامل نیست";
                }
            }


            // At least one disconnect kind must be selected.
            if (!lIsSingleSubscriber &&
                    !lIsTotalLPPostDisconnected && !lIsAfterShalter &&
                    !lIsBranchBox &&
                    !lIsTotalLPFeederDisconnected && !lIsNotDisconnectFeeder &&
                    !lIsDCOnePhase && !lIsDCTwoPhase) {
                lMsg += "- " + "یکی از انواع قطع را مشخص نمایید";
            }

            // The outage items are thrown first, so parts items are reported only after the outage
            // fields pass.
            if (!lMsg.isEmpty()) {
                throw new Exception(lMsg);
            }

            RequestFragmentParts lFrParts = (RequestFragmentParts) mPageAdapter.getPageFragment(mPartsPageName);
            // Not-needed parts require a reason. Otherwise, unless parts are entered later, at
            // least one part item must exist.
            if (lFrParts != null){
                if (lFrParts.IsNotNeedParts()){
                    String lNotNeedPartsReason = lFrParts.NotNeedPartsReason();
                    if(lNotNeedPartsReason.isEmpty()){
                        lMsg += "- " + "دلیل عدم نیاز به ثبت تجهیزات";
                    }
                } else if (! lFrParts.IsEnterPartsLater())
                {
                    TreeMap<Long, ContentValues> lItems = lFrParts.getPartItems();
                    if (lItems.size() == 0) {
                        lMsg += "- فهرست تجهیزات مصرفی و سرقتی";
                    }
                }
                if (!lMsg.isEmpty()) {
                    throw new Exception(lMsg);
                }
            }

            // When InvalidateAllowActivity is started, nothing is saved and the screen stays open.
            boolean lIsNeedInvalidateAllow = CheckNeedInvalidateAllow(lDisconnectGroupSetId);
            if (lIsNeedInvalidateAllow) {
                return;
            }

            // Saves as done without closing. A failure has already shown its dialog, so this just
            // returns.
            boolean lIsSaveOutage = SaveOutage(true, false);
            if(!lIsSaveOutage){
                return;
            }

            String lSQLErja = "";
            // The referral values come from ErjaFormActivity. Any exception here leaves lSQLErja
            // as "" and the flow continues.
            if (aErjaInfo != null) {
                try{
                    long lReferToId = aErjaInfo.getAsLong("ReferToId");
                    long lNetworkTypeId = aErjaInfo.getAsLong("NetworkTypeId");
                    long lErjaReasonId = aErjaInfo.getAsLong("ErjaReasonId");
                    String lSubscriptionCode = aErjaInfo.getAsString("SubscriptionCode");
                    String lSubscriberFileNo = aErjaInfo.getAsString("SubscriberFileNo");
                    String lSubscriberRamz = aErjaInfo.getAsString("SubscriberRamz");
                    String lSerialNo_Contor = aErjaInfo.getAsString("SerialNo_Contor");
                    String lSerialNo_Polomb = aErjaInfo.getAsString("SerialNo_Polomb");
                    String lSerialNo_Polomb_New = aErjaInfo.getAsString("SerialNo_Polomb_New");
                    String lErjaComments = aErjaInfo.getAsString("Comments");

                    // Empty comments are sent as unquoted NULL. Other comments are escaped and
                    // quoted.
                    lErjaComments = (lErjaComments == null || lErjaComments.isEmpty())? "NULL" : "'" + SqlText(lErjaComments) + "'";
                    lSQLErja = String.format("exec Homa.spTempDoneErja;2 @aJobId = %s," +
                                    "@aOnCallId = %s," +
                                    "@aReferToId = %s," +
                                    "@aNetworkTypeId = %s," +
                                    "@aErjaReasonId = %s," +
                                    "@aSubscriptionCode = '%s'," +
                                    "@aSubscriberFileNo = '%s'," +

                                    "@aSubscriberRamz = '%s'," +
                                    "@aSerialNo_Contor = '%s'," +
                                    "@aSerialNo_Polomb = '%s'," +
                                    "@aSerialNo_Polomb_New = '%s',"+
                                    "@aErjaComments = %s",

                            mJobId,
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
                            lErjaComments
                    );
                }catch(Exception ex){
                    ex.getMessage();
                }
            }

            // @aIsTempDone is 1 exactly when referral info was supplied.
            lSQL = String.format("exec Homa.spWorkDone @aJobId = %s," +
                    "@aOnCallId = %s," +
                    "@aIsTempDone = %s," +
                    "@aIsComputeEnergy = %s",

                    mJobId,
                    CStatus.OnCallId,
                    (aErjaInfo != null)? "1":"0",
                    (mIsComputePrivateEnergy)? "1":"0"
            );
            // The work-done command is queued before the referral command.
            CTaskManager.AddTask(lSQL);
            CTaskManager.AddTask(lSQLErja);


            // IsDone true tells the caller the job was completed.
            Intent lIntent = new Intent();
            lIntent.putExtra("JobId", mJobId);
            lIntent.putExtra("IsDone", true);
            setResult(RESULT_OK, lIntent);
            finish();
        }catch(Exception ex){
            String lMsg2 = ex.getMessage();
            lMsg = getString(R.string.clause_please_do_works) + "\n" + lMsg2.replace("- ","\n- ");
            DialogBox.ShowError(mContext, lMsg, getString(R.string.word_error));
        }

    }

    private boolean ConfirmPrivatePostFeeder(long aMPFeederId, long aLPPostId, View aView, ContentValues aErjaInfo){
        // Builds the ownership query for the chosen post and, if needed, the MP feeder. Example:
        // id 42 gives "IN (42,'42')", so a row with a numeric or a text id both match. The post is
        // checked first, and the feeder only when the post is not private. The method returns true
        // at once when neither is private, and false while the dialog is pending.
        String lSQL = String.format("select * from Tbl_LPPost where LPPostId IN (%1$s,'%1$s')", aLPPostId);
        Cursor lCr = DatabaseHelper.ExecSQl(lSQL);
        boolean lIsPrivate = false;
        String lPostFeederMsg = "";
        if (lCr.getCount() > 0) {
            long lPostOwnershipId = DatabaseHelper.GetLong(lCr, "OwnershipId");
            if (lPostOwnershipId == CAppEnums.OwnerShips.Private.getValue()) {
                lIsPrivate = true;
                lPostFeederMsg = "پست توزیع";
            }
        }
        lCr.close();
        // The MP feeder is checked only when the post is not private.
        if (! lIsPrivate) {
            lSQL = String.format("select * from Tbl_MPFeeder where MPFeederId IN (%1$s,'%1$s')", aMPFeederId);
            lCr = DatabaseHelper.ExecSQl(lSQL);
            if (lCr.getCount() > 0) {
                long lOwnershipId = DatabaseHelper.GetLong(lCr, "OwnershipId");
                if (lOwnershipId == CAppEnums.OwnerShips.Private.getValue()) {
                    lIsPrivate = true;
                }
                // The feeder label is set whenever a feeder row exists, but it is shown only when
                // the feeder is private.
                lPostFeederMsg = "فیدر فشار متوسط";
            }
            lCr.close();
        }

        if (lIsPrivate) {
            if (! mIsConfirmPrivatePostFeeder) {
                String lMsg = lPostFeederMsg +" \u0627\u0646\u062a\u062e\u0627\u0628\u064a \u062e\u0635\u0648\u0635\u064a \u0645\u064a\u0628\u0627\u0634\u062f.\r\n\u0622\u064a\u0627 \u0645\u0627\u064a\u0644\u064a\u062f \u0627\u0646\u0631\u0698\u064a \u062a\u0648\u0632\u064a\u0639 \u0646\u0634\u062f\u0647 \u0648 \u0645\u062f\u062a \u0632\u0645\u0627\u0646 \u0645\u062d\u0627\u0633\u0628\u0647 \u06af\u0631\u062f\u062f";
                DialogBox.GetConfirm(mContext, lMsg, "محاسبه انرژی و مدت زمان", new DialogBox.OnDialogActionListener() {
                    @Override
                    public void onAction(DialogBox.DialogResults result) {
                        // Any answer other than Yes turns energy computation off. Either way the
                        // check is marked done and DoneOutage runs again.
                        mIsComputePrivateEnergy = (result == DialogBox.DialogResults.Yes);
                        mIsConfirmPrivatePostFeeder = true;
                        DoneOutage(aView, aErjaInfo);
                    }
                });
            }
        } else {
            // When nothing is private, energy computation is reset to on.
            mIsConfirmPrivatePostFeeder = true;
            mIsComputePrivateEnergy = true;
        }

        return mIsConfirmPrivatePostFeeder;
    }
    /**
     * Request code 117 brings the referral form's result back to onActivityResult.
     */
    public void TempDoneOutage(View v)
    {
        Intent lIntent = new Intent(this, ErjaFormActivity.class);
        lIntent.putExtra("JobId", mJobId);
        startActivityForResult(lIntent, 117);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with code 117 is handled. The returned ErjaInfo goes to DoneOutage with a
        // null view.
        if (resultCode == RESULT_OK) {
            if (requestCode == 117){
                try {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        ContentValues lErjaInfo = (ContentValues) bundle.get("ErjaInfo");
                        DoneOutage(null, lErjaInfo);
                    }
                }catch(Exception ex){
                    ex.getMessage();
                }
            }
        }
    }

    /**
     * On Yes, empties the temp parts table and finishes with RESULT_CANCELED. Any other answer
     * keeps the screen open.
     */
    public void CancelAndReturn(){
        DialogBox.GetConfirm(mContext, getString(R.string.clause_sure_cancel), getString(R.string.ConfirmTitle), new DialogBox.OnDialogActionListener() {
            @Override
            public void onAction(DialogBox.DialogResults result) {
                if(result == DialogBox.DialogResults.Yes){
                    ClearTempTables();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });
    }

    /**
     * Returns false for jobs that are not Tamir, and for Tamir jobs with no TblRequestAllow row.
     * Returns true after starting InvalidateAllowActivity when the allow status is below
     * Invalidation_Accepted. A query error shows a dialog and returns the flag as it stood.
     */
    private boolean CheckNeedInvalidateAllow(long aDisconnectGroupSetId) {
        boolean lIsNeed = mIsTamir;

        if (mIsTamir) {
            String lSQL ="";
            Cursor lCr_RA = null;
            int lAllowStatusId = 0;
            lIsNeed = false;
            try {
                lSQL = "SELECT * FROM TblRequestAllow WHERE JobId = " + mJobId;
                lCr_RA = DatabaseHelper.ExecSQl(lSQL);
                if(lCr_RA.getCount() > 0) {
                    lAllowStatusId = DatabaseHelper.GetInt(lCr_RA, "AllowStatusId");
                    CAppEnums.AllowStatus.from(lAllowStatusId);
                    // Compared by raw value. Example: a status value below Invalidation_Accepted's
                    // value triggers the hand-off.
                    if (lAllowStatusId < CAppEnums.AllowStatus.Invalidation_Accepted.getValue()){
                        lIsNeed = true;
                        Intent lIntent = new Intent(this, InvalidateAllowActivity.class);
                        lIntent.putExtra("AllowStatusId", lAllowStatusId);
                        lIntent.putExtra("JobId", mJobId);
                        lIntent.putExtra("OutageTypeId", mOutageType.getValue());
                        // The group set id is narrowed to int for the extra.
                        lIntent.putExtra("DisconnectGroupSetId", (int)aDisconnectGroupSetId);
                        startActivity(lIntent);
                    }
                }
            } catch (Exception ex) {
                DialogBox.ShowError(mContext, ex.getMessage());
            }finally {
                if(lCr_RA != null){lCr_RA.close();}
            }
        }
        return lIsNeed;
    }

}
