/*
 * Drives one job's request screen, identified by the JobId extra: it reads the job, its status row
 * and its arrival row from the local database, shows a caption and the buttons that fit the
 * status, and copies the job's parts and operations into the temp tables that the tab pages edit.
 * onResume runs LoadInfo and then InitTabPages; each is guarded by a flag, so the work happens
 * once. Saving reads each tab fragment's bundle, checks dates against GPS time, queues
 * stored-procedure calls through CTaskManager and mirrors part and operation changes into the
 * local tables. DoneOutage runs the same save without closing the screen, then queues the
 * finishing calls, optionally with data returned by the continue or wait-for-disconnect forms.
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
import com.lorvinex.homa.Classes.CAppEnums.JobStatus;
import com.lorvinex.homa.Classes.CAppEnums.OutageTypes;
import com.lorvinex.homa.DB.CdbOutage;
import com.lorvinex.taclibrary.Adapters.TACPagerAdapter;
import com.lorvinex.taclibrary.Classes.CGpsService;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.Classes.CTaskManager;
import com.lorvinex.taclibrary.DataHelpers.DataSet;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.ErjaFormActivity;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Helpers.tacDate;
import com.lorvinex.taclibrary.Helpers.tacHelpers;

import java.util.Date;
import java.util.TreeMap;

public class ErjaRequestActivity extends HomaActivity {
    /**
     * Read once when the activity object is built; LoadInfo writes the temp rows through this
     * handle, while SaveOutage writes the real tables through DatabaseHelper.mDatabase directly.
     */
    private SQLiteDatabase mDB = DatabaseHelper.mDatabase;
    private DataSet mDs = CStatus.MainDataset;
    private CdbOutage mProducer = null;
    /**
     * Stays null until InitTabPages completes; SaveOutage and DoneOutage dereference it, so both
     * need the tabs to have been built.
     */
    private TACPagerAdapter mPageAdapter = null;
    /**
     * The three page names are the keys passed to AddPage and later to getPageFragment, so each
     * pair must stay identical for the save code to find its fragment.
     */
    private final String mOutagePageName = "ErjaOutage";
    private String mPartsPageName = "ErjaParts";
    private String mOperationPageName = "ErjaOperations";

    Button btnSave;
    Button btnDone;
    Button btnTempDone;
    Button btnWaitForDC;
    Button btnErjaContinue;

    /**
     * Defaults to -1 when the starting intent carries no JobId; every query and queued call in
     * this class uses this value.
     */
    private long mJobId = -1;
    /**
     * Filled from the job row in LoadInfo and passed on to the wait-for-disconnect form.
     */
    private long mAreaId = -1;
    /**
     * Set only at the end of a fully successful LoadInfo; an exception leaves it false, so the
     * next onResume loads again.
     */
    private boolean mIsLoadInfo = false;
    private OutageTypes mOutageType = OutageTypes.None;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is shown inside a fragment, which is why LoadInfo finds the caption and the
        // temp-done button through mFragment.getView() and not through the activity.
        SetContentFrgagmet(R.layout.fragment_request);

        mJobId = getIntent().getLongExtra("JobId", -1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The buttons are looked up again on every resume and must be bound before LoadInfo, which
        // changes their visibility.
        btnSave = (Button) findViewById(R.id.btnSave);
        btnDone = (Button) findViewById(R.id.btnDone);
        btnTempDone = (Button) findViewById(R.id.btnTempDone);
        btnWaitForDC = (Button) findViewById(R.id.btnWaitForDC);
        btnErjaContinue = (Button) findViewById(R.id.btnErjaContinue);

        // Loading comes first so the temp tables are filled before the tab pages that read them
        // are created.
        LoadInfo();
        InitTabPages();
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen at once; it goes through the cancel confirmation.
        CancelAndReturn();
    }

    private void LoadInfo() {
        LoadInfo(false);
    }

    /**
     * aIsForceLoad bypasses the once-only guard. The method reads three cursors for the job, takes
     * the outage type from the arrival row when one exists and from the job row otherwise, lets
     * the status row override the job's status, and then refills the temp tables from the real
     * parts and operations tables.
     */
    private void LoadInfo(boolean aIsForceLoad) {
        if (mIsLoadInfo && !aIsForceLoad) return;

        Cursor lCr_Job = null;
        Cursor lCr_EA = null;
        Cursor lCr_JS = null;

        JobStatus lJobStatus = JobStatus.None;
        try {
            String lInfo = "";

            // Values are read from these cursors without moving them, so the helper is expected to
            // return each cursor positioned on its first row.
            lCr_Job = DatabaseHelper.ExecSQl("SELECT * FROM Tbl_MyJobs WHERE JobId = " + mJobId);
            lCr_JS = DatabaseHelper.ExecSQl("SELECT * FROM Tbl_MyJobStatus WHERE JobId = " + mJobId);
            lCr_EA = DatabaseHelper.ExecSQl("SELECT * FROM TblEkipArrive WHERE JobId = " + mJobId);

            if (lCr_Job.getCount() > 0) {
                mAreaId = DatabaseHelper.GetLong(lCr_Job, "AreaId");
                int lOutageTypeId;
                // An arrival row, when present, supplies the outage type in place of the job row's
                // value.
                if (lCr_EA.getCount() > 0) {
                    boolean lIsAbilityOK = DatabaseHelper.GetBoolean(lCr_EA, "IsAbilityOK", true);
                    // A false IsAbilityOK returns result code -3 to the caller and closes the
                    // screen; finish() only schedules the close, so the rest of this method still
                    // runs.
                    if (!lIsAbilityOK) {
                        setResult(-3);
                        finish();
                    }
                    lOutageTypeId = DatabaseHelper.GetInt(lCr_EA, "OutageTypeId");
                } else {
                    lOutageTypeId = DatabaseHelper.GetInt(lCr_Job, "OutageTypeId");
                }

                mOutageType = OutageTypes.from(lOutageTypeId);
                lInfo += mOutageType.getMessage();

                String lReqNo = DatabaseHelper.GetString(lCr_Job, "RequestNumber");
                // The request number goes in front of the outage message; for example, request
                // number 4512 with message M gives the caption "4512 - M".
                lInfo = lReqNo + " - " + lInfo;

                int lJS = DatabaseHelper.GetInt(lCr_Job, "JobStatusId");
                lJobStatus = JobStatus.from(lJS);
            }

            // A row in Tbl_MyJobStatus takes precedence over the status stored on the job row
            // itself.
            if (lCr_JS.getCount() > 0) {
                int lJS = DatabaseHelper.GetInt(lCr_JS, "JobStatusId");
                lJobStatus = JobStatus.from(lJS);
            }

            // For a Done or TempDone job all four action buttons are hidden; otherwise only
            // WaitForDC and ErjaContinue are made visible, and the save and done buttons keep
            // whatever visibility the layout gives them.
            if (lJobStatus == JobStatus.Done || lJobStatus == JobStatus.TempDone) {
                btnSave.setVisibility(View.GONE);
                btnDone.setVisibility(View.GONE);
                btnErjaContinue.setVisibility(View.GONE);
                btnWaitForDC.setVisibility(View.GONE);
            } else {
                btnWaitForDC.setVisibility(View.VISIBLE);
                btnErjaContinue.setVisibility(View.VISIBLE);
            }

            TextView lblOutageCaption = (TextView) mFragment.getView().findViewById(R.id.lblOutageCaption);
            lblOutageCaption.setText(lInfo);

            // This local variable shadows the field of the same name; the temp-done button is
            // hidden whatever the job status.
            Button btnTempDone = (Button) mFragment.getView().findViewById(R.id.btnTempDone);
            btnTempDone.setVisibility(View.GONE);

            // The temp tables are emptied first so that they hold only this job's rows before the
            // copy.
            ClearTempTables();

            String lSQL = "SELECT * FROM TblJobParts WHERE JobId = " + mJobId + " ORDER BY GenericPartId";
            Cursor lCr_Parts = DatabaseHelper.ExecSQl(lSQL);
            // Each row is read before the cursor moves, so the first row is copied only if the
            // cursor starts on it; an empty result is already after its last row and copies
            // nothing.
            while (!lCr_Parts.isAfterLast()) {
                ContentValues lCV = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(lCr_Parts, lCV);

                // IsDelete is a marker added only for the temp copy; the fragments set it on rows
                // to be removed, and SaveOutage strips it before writing back.
                lCV.put("IsDelete", false);
                // insertOrThrow makes a failed insert raise an exception, which reaches the catch
                // below and leaves mIsLoadInfo false.
                mDB.insertOrThrow("TblJobParts_Temp", null, lCV);

                lCr_Parts.moveToNext();
            }
            lCr_Parts.close();

            lSQL = "SELECT * FROM TblJobOperations WHERE JobId = " + mJobId + " ORDER BY JobOperationGuid";
            Cursor lCr_Operations = DatabaseHelper.ExecSQl(lSQL);
            // Same copy pattern as for parts, ordered by JobOperationGuid.
            while (!lCr_Operations.isAfterLast()) {
                ContentValues lCV = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(lCr_Operations, lCV);

                lCV.put("IsDelete", false);
                mDB.insertOrThrow("TblJobOperations_Temp", null, lCV);

                lCr_Operations.moveToNext();
            }
            lCr_Operations.close();

            mIsLoadInfo = true;

        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        } finally {
            // Only the three status cursors are closed here; the parts and operations cursors are
            // closed inside the try, after their loops finish.
            if (lCr_Job != null) lCr_Job.close();
            if (lCr_JS != null) lCr_JS.close();
            if (lCr_EA != null) lCr_EA.close();
        }
    }

    private boolean mIsTabsInitialized = false;

    /**
     * Builds the three pages once. When the tab layout has two tabs or fewer the method returns
     * without setting the flag, so the next onResume tries again.
     */
    private void InitTabPages() {
        if (mIsTabsInitialized) return;

        try {
            TabLayout tabMain = (TabLayout) findViewById(R.id.tabMain);
            ViewPager pgMain = (ViewPager) findViewById(R.id.pgMain);

            tabMain.setupWithViewPager(pgMain);
            if(tabMain.getTabCount() <= 2) return;

            // After removing the tab at index 1, the first two remaining tabs are given the
            // request and operations captions, while the adapter is then given three pages at
            // indexes 0, 1 and 2.
            tabMain.removeTabAt(1);
            tabMain.getTabAt(0).setText("مشخصات ارجاع");
            tabMain.getTabAt(1).setText("عملیات انجام یافته");

            mPageAdapter = new TACPagerAdapter(mContext, getSupportFragmentManager(), tabMain);

            Fragment lFr = new ErjaRequestFragmentOutage(mJobId, mOutagePageName);
            mPageAdapter.AddPage(lFr, mOutagePageName, 0);

            // The operations page also receives the adapter, so it can reach other pages.
            lFr = new ErjaRequestFragmentOperations(mJobId, mOperationPageName, mPageAdapter);
            mPageAdapter.AddPage(lFr, mOperationPageName, 1);

            // The parts page is given the Erja part scope.
            lFr = new RequestFragmentParts(mJobId, mPartsPageName, CAppEnums.PartScopes.Erja);
            mPageAdapter.AddPage(lFr, mPartsPageName, 2);

            pgMain.setAdapter(mPageAdapter);
            // The flag is set only after the adapter is attached; an exception before this point
            // shows an error and allows a retry on the next resume.
            mIsTabsInitialized = true;
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    /**
     * Each delete has its own try, so a failure on the parts table still lets the operations table
     * be cleared; errors are dropped without a message.
     */
    private void ClearTempTables() {
        try {
            String lSQL = "DELETE FROM TblJobParts_Temp";
            DatabaseHelper.ExecNoneQuery(lSQL);
        } catch (Exception ex) {
            String lMsg = ex.getMessage();
        }
        try {
            String lSQL = "DELETE FROM TblJobOperations_Temp";
            DatabaseHelper.ExecNoneQuery(lSQL);
        } catch (Exception ex) {
            String lMsg = ex.getMessage();
        }
    }

    // Escapes single quotes so text can be placed inside a quoted SQL literal
    private static String SqlText(String aText) {
        // For example, O'Neil becomes O''Neil. A null stays null, and String.format then writes
        // the four letters null between the quotes.
        return aText == null ? null : aText.replace("'", "''");
    }

    /**
     * Returns false and shows an error dialog when no on-call id is set; a Throwable that is not
     * an Exception also gives false, but with no dialog.
     */
    private boolean IsSaveOK() {
        boolean lIsOK = true;
        String lMsg = "";

        try {
            if (CStatus.OnCallId <= 0) throw new Exception(getString(R.string.clause_must_oncall));
            if (!lMsg.isEmpty()) throw new Exception(lMsg);
        } catch (Exception ex) {
            lIsOK = false;
            // Each "- " starts a new line, so "- A- B" is shown as two lines under the heading
            // text.
            DialogBox.ShowError(mContext,
                    getString(R.string.clause_please_do_works) + "\n" + ex.getMessage().replace("- ", "\n- "),
                    getString(R.string.word_error));
        } catch (Throwable e) {
            lIsOK = false;
        }
        return lIsOK;
    }

    /**
     * Button handler: saves without marking the job done and closes the screen when the save
     * succeeds.
     */
    public void SaveOutage(View v) {
        SaveOutage(false, true);
    }

    /**
     * aIsDone adds the connect time from GPS; aIsExit runs IsSaveOK first and closes the screen
     * with an IsDone=false result after queuing. Returns true once all calls are queued, and false
     * when a check fails or an exception is shown.
     */
    public boolean SaveOutage(Boolean aIsDone, boolean aIsExit) {
        boolean lIsOK = false;
        String lMsg = "";
        String lMDate_DataEntry;
        String lMDate_Disconnect;
        String lMDate_Connect = "";
        Date lDC_Date;
        Date lCurrent_Date;

        try {
            // The on-call check runs only on the exiting path; DoneOutage runs IsSaveOK itself
            // before calling here with aIsExit false.
            if (aIsExit && !IsSaveOK()) return false;

            // The GPS fix time stands in for the current time in the comparison below and for the
            // connect time.
            CGpsService.GpsInfo lGPSInfo = CGpsService.getLastLocation();
            tacDate lGpsDT = lGPSInfo.GPSDateTime;

            // Every section below runs only when its fragment is returned non-null, so a missing
            // page is skipped without an error.
            RequestFragmentParts lFrParts = (RequestFragmentParts) mPageAdapter.getPageFragment(mPartsPageName);
            ErjaRequestFragmentOutage lFr = (ErjaRequestFragmentOutage) mPageAdapter.getPageFragment(mOutagePageName);
            ErjaRequestFragmentOperations lFrOperations = (ErjaRequestFragmentOperations) mPageAdapter.getPageFragment(mOperationPageName);

            if (lFr != null) {
                Bundle lDataEntries = lFr.SaveInfo();
                // The bundle is stored before the date checks, so the entered values are kept even
                // when validation then fails.
                tacHelpers.SaveBundle(lFr.getBundleName(), lDataEntries);

                Long lReferToId = lDataEntries.getLong("ReferToId");
                Boolean lIsSingle = lDataEntries.getBoolean("rbSingleSubscriber");

                lMDate_DataEntry = lDataEntries.getString("DataEntryDT");

                String lPDate = lDataEntries.getString("txtDisconnectDate");
                String lTime = lDataEntries.getString("txtDisconnectTime");
                // An empty conversion adds a missing-start-time message; messages collect with a
                // "- " prefix so all problems show together.
                lMDate_Disconnect = tacDate.ShamsiToMiladi(lPDate, lTime);
                if (lMDate_Disconnect.isEmpty())
                    lMsg += "- " + "تاریخ و ساعت شروع کار";

                lDC_Date = tacDate.GetMiladiFromShamsi(lPDate, lTime);
                lCurrent_Date = lGpsDT.getMiladiDT();

                // A negative result means the GPS time is earlier than the entered start; for
                // example a start of 10:30 against a GPS time of 10:00 adds the
                // start-must-be-earlier message.
                int lDiff = lCurrent_Date.compareTo(lDC_Date);
                if (lDiff < 0)
                    lMsg += "- " + "زمان شروع کار باید قبل از زمان جاری باشد";

                // Without aIsDone the connect time stays an empty string, so the call below
                // receives an empty quoted value.
                if (aIsDone) {
                    lMDate_Connect = lGpsDT.getMiladiDate();
                }

                // All checks come before the first queued call, so a failed check queues nothing.
                if (!lMsg.isEmpty()) throw new Exception(lMsg);

                // Numeric values are written in unquoted, text values go between quotes after
                // SqlText doubles any quote; the end job state is fixed at 9.
                String lSQL = String.format("exec Homa.spRequestCommon " +
                                "@aOutageTypeId = %s," +
                                "@aJobId = %s," +
                                "@aOnCallId = %s," +
                                "@aDisconnectDT = '%s'," +
                                "@aConnectDT = '%s'," +
                                "@aCurrentValue = NULL," +
                                "@aDataEntryDT = '%s'," +
                                "@aEndJobStateId = 9," +
                                "@aDisconnectGroupSetId = NULL," +
                                "@aDisconnectReasonId = NULL," +
                                "@aDisconnectReasonReasonId1 = NULL," +
                                "@aDisconnectReasonReasonId2 = NULL," +
                                "@aComments = '%s'," +
                                "@aIsWarmLine = 0," +
                                "@aWeatherId = NULL",
                        OutageTypes.Erja.getValue(),
                        mJobId,
                        CStatus.OnCallId,
                        SqlText(lMDate_Disconnect),
                        SqlText(lMDate_Connect),
                        SqlText(lMDate_DataEntry),
                        SqlText(lDataEntries.getString("txtComment"))
                );

                // Calls are queued in this order: the common request, the Erja completion, then
                // the parts and then the operations changes.
                CTaskManager.AddTask(lSQL);

                long lErjaCauseId = lDataEntries.getLong("spnErjaCause");
                // The entered start time is also sent as the start time of this call, and the Erja
                // state is fixed at 3.
                lSQL = String.format("exec Homa.spRequestErjaDone " +
                                "@aJobId = %s," +
                                "@aOnCallId = %s," +
                                "@aStartTakmilDT = '%s'," +
                                "@aNetworkTypeId = %s," +
                                "@aErjaReasonId = %s," +
                                "@aErjaStateId = 3," +
                                "@aContinueDesc = NULL," +
                                "@aErjaCauseId = %s," +
                                "@aSubscriptionCode = '%s'," +
                                "@aSerialNo_Contor = '%s'," +
                                "@aSerialNo_Polomb = '%s'," +
                                "@aAddress = '%s'," +
                                "@aFileNo = '%s'," +
                                "@aFinalComments = NULL",
                        mJobId,
                        CStatus.OnCallId,
                        SqlText(lMDate_Disconnect),
                        lDataEntries.getLong("spnNetworkType"),
                        lDataEntries.getLong("spnErjaReason"),
                        lErjaCauseId,
                        SqlText(lDataEntries.getString("txtSubscriptionCode")),
                        SqlText(lDataEntries.getString("txtSerialNoContor")),
                        SqlText(lDataEntries.getString("txtSerialNoPolomb")),
                        SqlText(lDataEntries.getString("txtAddress")),
                        SqlText(lDataEntries.getString("txtFileNo")),
                        lDataEntries.getString("txtComment")
                );
                CTaskManager.AddTask(lSQL);
            }

            if (lFrParts != null) {
                Bundle lDataEntries = lFrParts.SaveInfo();
                if (lDataEntries != null)
                    tacHelpers.SaveBundle(lFrParts.getBundleName(), lDataEntries);

                // The map is keyed by GenericPartId, so the parts are handled in ascending id
                // order.
                TreeMap<Long, ContentValues> lItems = lFrParts.getPartItems();
                for (Long lGenericPartId : lItems.keySet()) {
                    ContentValues lCV = lItems.get(lGenericPartId);

                    // The value is unboxed into a primitive, so every item must carry an IsDelete
                    // entry.
                    boolean lIsDeletePart = lCV.getAsBoolean("IsDelete");
                    String lSQL = "";
                    if (!lIsDeletePart) {
                        // The marker is dropped before the row goes into TblJobParts; insert()
                        // reports a failed write by returning -1 and does not throw, so the server
                        // call below is queued either way.
                        lCV.remove("IsDelete");
                        DatabaseHelper.mDatabase.insert("TblJobParts", null, lCV);

                        lSQL = String.format("exec Homa.spRequestParts " +
                                        "@aJobId = %s," +
                                        "@aOnCallId = %s," +
                                        "@aGenericPartId = %s," +
                                        "@aPartValueMansubeh_New_Draft = %s," +
                                        "@aPartValueMansubeh_New_NoDraft = 0," +
                                        "@aPartValueMansubeh_Used_Draft = 0," +
                                        "@aPartValueMansubeh_Used_NoDraft = 0," +
                                        "@aPartValueZayeaat = %s," +
                                        "@aPartValueBarkenar = %s," +
                                        "@aPartValueSerghat = %s," +
                                        "@aComments = N'%s'," +
                                        "@aFactoryId = %s," +
                                        "@aBuildYear = %s",
                                mJobId,
                                CStatus.OnCallId,
                                lGenericPartId,
                                lCV.getAsFloat("Masrafi"),
                                lCV.getAsFloat("Zayeaat"),
                                lCV.getAsFloat("Barkenar"),
                                lCV.getAsFloat("Serghat"),
                                SqlText(lCV.getAsString("Comments")),
                                lCV.getAsInteger("FactoryId"),
                                lCV.getAsInteger("BuildYear")
                        );
                    } else {
                        // The local row is deleted by its guid, while the server call identifies
                        // the part by job, on-call id and GenericPartId.
                        String lGuid = lCV.getAsString("JobPartGuid");
                        DatabaseHelper.mDatabase.delete("TblJobParts", "JobPartGuid = ?", new String[]{lGuid});

                        lSQL = String.format("exec Homa.spDeleteRequestParts " +
                                        "@aJobId = %s," +
                                        "@aOnCallId = %s," +
                                        "@aGenericPartId = %s",
                                mJobId,
                                CStatus.OnCallId,
                                lGenericPartId
                        );
                    }

                    CTaskManager.AddTask(lSQL);
                }
            }

            // Operations follow the same pattern as parts, keyed by ErjaOperationId, with the
            // local changes mirrored into TblJobOperations.
            if (lFrOperations != null) {
                Bundle lDataEntries = lFrOperations.SaveInfo();
                if (lDataEntries != null)
                    tacHelpers.SaveBundle(lFrOperations.getBundleName(), lDataEntries);

                TreeMap<Long, ContentValues> lItems = lFrOperations.getOperationItems();
                for (Long lErjaOperationId : lItems.keySet()) {
                    ContentValues lCV = lItems.get(lErjaOperationId);

                    // As with parts, each item must carry an IsDelete entry for the unboxing to
                    // succeed.
                    boolean lIsDeleteOperation = lCV.getAsBoolean("IsDelete");
                    String lSQL = "";
                    if (!lIsDeleteOperation) {
                        lCV.remove("IsDelete");
                        DatabaseHelper.mDatabase.insert("TblJobOperations", null, lCV);

                        lSQL = String.format("exec Homa.spRequestErjaOperation " +
                                        "@aJobId = %s," +
                                        "@aOnCallId = %s," +
                                        "@aErjaOperationId = %s",
                                mJobId,
                                CStatus.OnCallId,
                                lErjaOperationId
                        );
                    } else {
                        // The local delete uses JobOperationGuid; the queued server call uses the
                        // operation id.
                        String lGuid = lCV.getAsString("JobOperationGuid");
                        DatabaseHelper.mDatabase.delete("TblJobOperations", "JobOperationGuid = ?", new String[]{lGuid});

                        lSQL = String.format("exec Homa.spDeleteErjaOperation " +
                                        "@aJobId = %s," +
                                        "@aOnCallId = %s," +
                                        "@aErjaOperationId = %s",
                                mJobId,
                                CStatus.OnCallId,
                                lErjaOperationId
                        );
                    }

                    CTaskManager.AddTask(lSQL);
                }
            }

            // When not exiting, the method returns here so that DoneOutage can go on queuing its
            // own calls.
            lIsOK = true;
            if (!aIsExit) return lIsOK;

            Intent lIntent = new Intent();
            lIntent.putExtra("JobId", mJobId);
            // IsDone false tells the caller that the job was saved but not finished.
            lIntent.putExtra("IsDone", false);

            setResult(RESULT_OK, lIntent);
            finish();
        } catch (Exception ex) {
            // Any failure, including an unexpected exception, is shown in the same dialog format,
            // and the method then returns false.
            DialogBox.ShowError(mContext, getString(R.string.clause_please_do_works) + "\n" + ex.getMessage().replace("- ", "\n- "),
                    getString(R.string.word_error));
        }
        return lIsOK;
    }

    public void DoneOutage(View v) {
        DoneOutage(v, null, null);
    }

    /**
     * Validates the on-call id, GPS validity, start time, network type, Erja reason and the
     * presence of at least one operation, then saves through SaveOutage(true, false) and queues
     * the finishing calls. aErjaInfo and aWaitDCInfo come from the forms opened by ErjaContinue
     * and WaitForDC; when both are null no continuation call is built.
     */
    public void DoneOutage(View v, ContentValues aErjaInfo, ContentValues aWaitDCInfo) {
        String lMsg = "";

        try {
            if (!IsSaveOK()) return;

            // A valid GPS fix is required to finish a job but not for a plain save.
            if(!CStatus.IsValidGPS()) throw new Exception(getString(R.string.clause_gps_not_valid));

            ErjaRequestFragmentOutage lFrOutage = (ErjaRequestFragmentOutage) mPageAdapter.getPageFragment(mOutagePageName);
            if (lFrOutage == null) throw new Exception("اطلاعات ارجاع یافت نشد");

            Bundle lDataEntries = lFrOutage.SaveInfo();
            String lPDate = lDataEntries.getString("txtDisconnectDate");

            String lTime = lDataEntries.getString("txtDisconnectTime");
            String lMDate = tacDate.ShamsiToMiladi(lPDate, lTime);

            if (lMDate.isEmpty()) lMsg += "- " + "تاریخ و ساعت شروع";

            Date lDC_Date = tacDate.GetMiladiFromShamsi(lPDate, lTime);

            CGpsService.GpsInfo lGPSInfo = CGpsService.getLastLocation();
            tacDate lGpsDT = lGPSInfo.GPSDateTime;

            Date lCnn_Date = lGpsDT.getMiladiDT();

            // Here the GPS time is the end time; for example a start of 14:00 with a GPS time of
            // 13:45 gives a negative result and adds the end-must-follow-start message.
            int lDiff = lCnn_Date.compareTo(lDC_Date);
            if (lDiff < 0)
                lMsg += "- " + "زمان پایان کار باید بعد از زمان شروع کار باشد";

            // A non-positive spinner id adds a message for that field.
            long lId = lDataEntries.getLong("spnNetworkType");
            if (lId <= 0) lMsg += "- " + "نوع شبکه";

            lId = lDataEntries.getLong("spnErjaReason");
            if (lId <= 0) lMsg += "- " + "اشکال بوجود آمده";

            if (!lMsg.isEmpty()) throw new Exception(lMsg);

            // The operations check runs only when the page exists; an empty operations list then
            // blocks completion.
            ErjaRequestFragmentOperations lFrOperations = (ErjaRequestFragmentOperations) mPageAdapter.getPageFragment(mOperationPageName);
            if (lFrOperations != null) {
                TreeMap<Long, ContentValues> lItems = lFrOperations.getOperationItems();
                if (lItems.size() == 0) lMsg += "- " + "عملیات انجام یافته";

                if (!lMsg.isEmpty()) throw new Exception(lMsg);
            }

            // Done mode queues the save calls with a connect time and leaves the screen open; a
            // false result means SaveOutage has already shown its own error.
            boolean lIsSaveOutage = SaveOutage(true, false);
            if(!lIsSaveOutage) return;

            // Stays empty when neither info is given; when both are given, the wait-for-disconnect
            // call built below replaces the continuation call.
            String lSQL_ErjaContinue = "";
            // Empty or null comments are sent as unquoted NULL; other text is quoted, so "ok"
            // becomes 'ok'.
            String lNullText = "NULL";
            if (aErjaInfo != null) {
                try {
                    // A fresh GPS time is read for the continuation date rather than reusing the
                    // one from the checks above.
                    lGPSInfo = CGpsService.getLastLocation();
                    lGpsDT = lGPSInfo.GPSDateTime;
                    String lErjaDT = lGpsDT.getMiladiDate();

                    ContentValues lCV = aErjaInfo;
                    // These values are unboxed, so the returned ContentValues must contain each
                    // key.
                    long lReferToId = lCV.getAsLong("ReferToId");
                    long lNetworkTypeId = lCV.getAsLong("NetworkTypeId");
                    long lErjaReasonId = lCV.getAsLong("ErjaReasonId");
                    String lErjaComments = lCV.getAsString("Comments");

                    lSQL_ErjaContinue = String.format("exec Homa.spRequestErjaAgain " +
                                    "@aJobId = %s," +
                                    "@aOnCallId = %s," +
                                    "@aReferToId = %s," +
                                    "@aNetworkTypeId = %s," +
                                    "@aErjaReasonId = %s," +
                                    "@aErjaDT = '%s'," +
                                    "@aErjaComments = %s",
                            mJobId,
                            CStatus.OnCallId,
                            lReferToId,
                            lNetworkTypeId,
                            lErjaReasonId,
                            lErjaDT,
                            (lErjaComments == null || lErjaComments.isEmpty() ? lNullText : "'" + SqlText(lErjaComments) + "'")
                    );
                } catch (Exception ex) {
                    // The rethrow sends the error to the outer catch; the save calls queued by
                    // SaveOutage are already in the queue at that point.
                    throw ex;
                }
            }

            if (aWaitDCInfo != null) {
                try {
                    // As above, a fresh GPS time is used for the wait record's creation date.
                    lGPSInfo = CGpsService.getLastLocation();
                    lGpsDT = lGPSInfo.GPSDateTime;
                    String lWaitDT = lGpsDT.getMiladiDate();

                    ContentValues lCV = aWaitDCInfo;
                    long lMPPostId = lCV.getAsLong("MPPostId");
                    long lMPFeederId = lCV.getAsLong("MPFeederId");
                    long lLPPostId = lCV.getAsLong("LPPostId");
                    long lLPFeederId = lCV.getAsLong("LPFeederId");
                    String lComments = lCV.getAsString("Comments");

                    lSQL_ErjaContinue = String.format("exec Homa.spRequestErjaDisconnectWait " +
                                    "@aJobId = %s," +
                                    "@aOnCallId = %s," +
                                    "@aMPPostId = %s," +
                                    "@aMPFeederId = %s," +
                                    "@aLPPostId = %s," +
                                    "@aLPFeederId = %s," +
                                    "@aCreateDT = '%s'," +
                                    "@aComments = %s",
                            mJobId,
                            CStatus.OnCallId,
                            lMPPostId,
                            lMPFeederId,
                            lLPPostId,
                            lLPFeederId,
                            lWaitDT,
                            (lComments == null || lComments.isEmpty() ? lNullText : "'" + SqlText(lComments) + "'")
                    );
                } catch (Exception ex) {
                    throw ex;
                }
            }

            // The work-done call is queued before the continuation call, so they are queued in
            // that order.
            String lSQL = String.format("exec Homa.spWorkDone " +
                            "@aJobId = %s," +
                            "@aOnCallId = %s",
                    mJobId,
                    CStatus.OnCallId
            );

            CTaskManager.AddTask(lSQL);

            CTaskManager.AddTask(lSQL_ErjaContinue);

            Intent lIntent = new Intent();
            lIntent.putExtra("JobId", mJobId);
            // IsDone true tells the caller that the job was finished.
            lIntent.putExtra("IsDone", true);

            setResult(RESULT_OK, lIntent);
            finish();
        } catch (Exception ex) {
            String lMsg2 = getString(R.string.clause_please_do_works) + "\n" + ex.getMessage().replace("- ", "\n- ");
            DialogBox.ShowError(mContext, lMsg2, getString(R.string.word_error));
        }
    }

    public void CancelAndReturn() {
        // Only a Yes answer cancels and closes; any other answer leaves the screen open with
        // nothing saved.
        DialogBox.GetConfirm(mContext, getString(R.string.clause_sure_cancel), getString(R.string.ConfirmTitle), new DialogBox.OnDialogActionListener() {
            @Override
            public void onAction(DialogBox.DialogResults result) {
                if (result == DialogBox.DialogResults.Yes) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });
    }

    public void WaitForDC(View v) {
        Intent lIntent = new Intent(this, WaitForDCFormActivity.class);
        lIntent.putExtra("JobId", mJobId);
        lIntent.putExtra("AreaId", mAreaId);
        // Request code 123 is what routes the returned data to the wait-for-disconnect branch of
        // onActivityResult.
        startActivityForResult(lIntent, 123);
    }

    public void ErjaContinue(View v) {
        Intent lIntent = new Intent(this, ErjaFormActivity.class);
        lIntent.putExtra("JobId", mJobId);
        lIntent.putExtra("IsErjaContinue", true);
        // Request code 122 is what routes the returned data to the continuation branch of
        // onActivityResult.
        startActivityForResult(lIntent, 122);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed child forms are ignored, and the job stays open.
        if (resultCode != RESULT_OK) return;

        try {
            if (requestCode == 122) {
                // The returned ContentValues is passed to DoneOutage, which then queues the
                // continuation call after the work-done call.
                ContentValues lErjaInfo = (ContentValues) data.getExtras().get("ErjaInfo");
                DoneOutage(null, lErjaInfo, null);
            } else if (requestCode == 123) {
                ContentValues lWaitDCInfo = (ContentValues) data.getExtras().get("WaitDCInfo");
                DoneOutage(null, null, lWaitDCInfo);
            }
        } catch (Exception ex) {
            // Any exception here, such as a result with no extras, is caught and dropped without a
            // message.
            String lError = ex.getMessage();
        }
    }
}
