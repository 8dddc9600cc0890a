/*
 * Drives the screen for one light-scope job, identified by the JobId extra. Each onResume looks up
 * the buttons, then runs LoadInfo and InitTabPages; both run only once per instance. LoadInfo
 * builds the caption, hides the action buttons for finished jobs and copies the job's part rows
 * into TblJobParts_Temp. InitTabPages registers the outage and parts fragments under name keys
 * that the save paths later use to fetch them back. SaveOutage and DoneOutage read the fragments'
 * bundles, validate the disconnect time against the GPS time and queue stored-procedure command
 * text through CTaskManager; they also insert or delete local TblJobParts rows. The caller gets
 * RESULT_OK with JobId and IsDone, or RESULT_CANCELED after a confirmed back press.
 */
package com.lorvinex.homa;

import android.app.Activity;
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
import com.lorvinex.taclibrary.Helpers.tacDate;
import com.lorvinex.taclibrary.Helpers.tacHelpers;

import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * The activity is finished with a result on save, done or confirmed cancel; mPageAdapter is only
 * set once InitTabPages has run, and every save path depends on it.
 */
public class LightRequestActivity extends HomaActivity
{
    /**
     * Shared database handle read from the static holder when the activity is constructed;
     * LoadInfo uses it to insert rows into TblJobParts_Temp.
     */
    private SQLiteDatabase mDB = DatabaseHelper.mDatabase;
    private DataSet mDs = CStatus.MainDataset;
    private CdbOutage mProducer = null;
    private TACPagerAdapter mPageAdapter = null;

    /**
     * These names are used both to register the fragments with the pager adapter and to fetch them
     * back with getPageFragment, so a name must stay identical in both places.
     */
    private final String mOutagePageName = "LightOutage";
    private String mPartsPageName = "LightParts";
    /**
     * Created in onCreate for the job and the Light part scope, once mJobId is known.
     */
    private CdbParts mProducerParts = null;

    /**
     * mJobId stays -1 until onCreate reads the Intent extra; the two flags stop LoadInfo and
     * InitTabPages from repeating on later resumes.
     */
    private long mJobId;
    private boolean mIsTabsInitialized;
    private boolean mIsLoadInfo;

    /**
     * Looked up in onResume before LoadInfo runs, because LoadInfo may hide them.
     */
    Button btnSave;
    Button btnDone;
    Button btnTempDone;

    public LightRequestActivity()
    {
        mJobId = -1;
        mIsTabsInitialized = false;
        mIsLoadInfo = false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SetContentFrgagmet(R.layout.fragment_request);

        // When the extra is missing, -1 is used and goes straight into every query and command
        // built for this job.
        mJobId = getIntent().getLongExtra("JobId", -1);
        mProducerParts = new CdbParts(mJobId, CAppEnums.PartScopes.Light);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        btnSave = (Button) findViewById(R.id.btnSave);
        btnDone = (Button) findViewById(R.id.btnDone);
        btnTempDone = (Button) findViewById(R.id.btnTempDone);

        // LoadInfo runs before InitTabPages, so the temp parts table is filled before the pages
        // are created.
        LoadInfo();
        InitTabPages();
    }

    @Override
    public void onBackPressed()
    {
        // Back goes through the confirmation dialog in CancelAndReturn, so the activity is not
        // finished directly.
        CancelAndReturn();
    }

    private void LoadInfo()
    {
        LoadInfo(false);
    }

    /**
     * aIsForceLoad bypasses the once-only guard; the no-argument overload never forces a reload.
     */
    private void LoadInfo(boolean aIsForceLoad)
    {
        if(mIsLoadInfo && !aIsForceLoad) return;

        Cursor lCr_Job = null;
        Cursor lCr_EA = null;
        Cursor lCr_JS = null;

        CAppEnums.JobStatus lJobStatus = CAppEnums.JobStatus.None;

        try
        {
            String lInfo = "";

            // Three cursors on the same JobId: the job row supplies the caption, an arrival row
            // overrides the outage type, and a status row overrides the job status.
            lCr_Job = DatabaseHelper.ExecSQl("SELECT * FROM Tbl_MyJobs WHERE JobId = " + mJobId);
            lCr_JS = DatabaseHelper.ExecSQl("SELECT * FROM Tbl_MyJobStatus WHERE JobId = " + mJobId);
            lCr_EA = DatabaseHelper.ExecSQl("SELECT * FROM TblEkipArrive WHERE JobId = " + mJobId);

            if(lCr_Job.getCount() > 0)
            {
                int lOutageTypeId;

                // When an arrival row exists, its OutageTypeId wins; otherwise the value on the
                // job row is used.
                if(lCr_EA.getCount() > 0)
                    lOutageTypeId = DatabaseHelper.GetInt(lCr_EA, "OutageTypeId");
                else
                    lOutageTypeId = DatabaseHelper.GetInt(lCr_Job, "OutageTypeId");

                CAppEnums.OutageTypes lOT = CAppEnums.OutageTypes.from(lOutageTypeId);
                lInfo += lOT.getMessage();

                // The caption becomes "RequestNumber - <prefix> <outage type message>", where the
                // prefix depends on IsTamir; with no job row lInfo stays empty and the caption is
                // blank.
                boolean lIsTamir = DatabaseHelper.GetBoolean(lCr_Job, "IsTamir");
                if (lIsTamir)
                {
                    lInfo = "با برنامه " + lInfo;
                } else
                {
                    lInfo = "بی برنامه " + lInfo;
                }

                String lReqNo = DatabaseHelper.GetString(lCr_Job, "RequestNumber");
                lInfo = lReqNo + " - " + lInfo;

                int lJS = DatabaseHelper.GetInt(lCr_Job, "JobStatusId");
                lJobStatus = CAppEnums.JobStatus.from(lJS);
            }

            // Read after the job row, so a status in Tbl_MyJobStatus takes precedence over the one
            // on Tbl_MyJobs.
            if (lCr_JS.getCount()>0)
            {
                int lJS = DatabaseHelper.GetInt(lCr_JS, "JobStatusId");
                lJobStatus = CAppEnums.JobStatus.from(lJS);
            }

            // For a job that is Done or TempDone, all three action buttons are hidden, so it
            // cannot be saved or finished again from this screen.
            if (lJobStatus == CAppEnums.JobStatus.Done || lJobStatus == CAppEnums.JobStatus.TempDone) {
                //تنظیم نمایش حالت
                btnSave.setVisibility(View.GONE);
                btnDone.setVisibility(View.GONE);
                btnTempDone.setVisibility(View.GONE);
            }

            TextView lblOutageCaption = (TextView) mFragment.getView().findViewById(R.id.lblOutageCaption);
            lblOutageCaption.setText(lInfo);

            // The temp table is emptied before copying, so rows from an earlier job do not mix
            // with this one.
            ClearTempTables();

            String lSQL = "SELECT * FROM TblJobParts WHERE JobId = " + mJobId + " ORDER BY GenericPartId";
            Cursor lCr_Parts = DatabaseHelper.ExecSQl(lSQL);

            // Each part row is copied into TblJobParts_Temp with IsDelete set to false;
            // insertOrThrow sends any insert failure to the catch below.
            while(!lCr_Parts.isAfterLast())
            {
                ContentValues lCV = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(lCr_Parts, lCV);
                lCV.put("IsDelete",false);

                mDB.insertOrThrow("TblJobParts_Temp", null, lCV);

                lCr_Parts.moveToNext();
            }

            // Set only when everything above succeeds; after an exception the flag stays false, so
            // the next resume tries again.
            mIsLoadInfo = true;
        }
        catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
        finally
        {
            // Only the three lookup cursors are closed here.
            if(lCr_Job != null) lCr_Job.close();
            if(lCr_JS != null) lCr_JS.close();
            if(lCr_EA != null) lCr_EA.close();
        }
    }

    private void InitTabPages()
    {
        if(mIsTabsInitialized) return;

        try {
            final TabLayout tabMain = (TabLayout) findViewById(R.id.tabMain);
            final ViewPager pgMain = (ViewPager) findViewById(R.id.pgMain);

            // setupWithViewPager creates tabs from the pager; index 1 is removed twice because the
            // list shifts after the first removal, which drops the original second and third tabs.
            tabMain.setupWithViewPager(pgMain);
            tabMain.removeTabAt(1);
            tabMain.removeTabAt(1);

            mPageAdapter = new TACPagerAdapter(mContext, getSupportFragmentManager(), tabMain);

            // The outage page goes to position 0 and the parts page to position 1, each keyed by
            // its page name.
            Fragment lFr = new LightRequestFragmentOutage(mJobId, mOutagePageName);
            mPageAdapter.AddPage(lFr, mOutagePageName, 0);

            Fragment lFrParts = new RequestFragmentParts(mJobId, mPartsPageName, CAppEnums.PartScopes.Light);
            mPageAdapter.AddPage(lFrParts, mPartsPageName, 1);

            pgMain.setAdapter(mPageAdapter);
        }
        catch (Exception ex)
        {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }

        // Set even when setup threw, so a failed setup is not retried on a later resume.
        mIsTabsInitialized = true;
    }

    /**
     * Failures are swallowed; the getMessage result is discarded.
     */
    private void ClearTempTables()
    {
        try
        {
            String lSQL = "DELETE FROM TblJobParts_Temp";
            DatabaseHelper.ExecNoneQuery(lSQL);
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }
    }

    // Doubles single quotes so the value can sit inside a quoted SQL literal
    private static String SqlText(String aValue)
    {
        // Example: O'Neil becomes O''Neil. A null input passes through, and String.format then
        // prints it as the text null.
        return aValue == null ? null : aValue.replace("'", "''");
    }

    /**
     * Fails only when CStatus.OnCallId is zero or negative. It then shows an error dialog and
     * returns false; a Throwable that is not an Exception also returns false, but without a
     * dialog.
     */
    private boolean IsSaveOK()
    {
        boolean lIsOK = true;
        String lMsg = "";

        try
        {
            if(CStatus.OnCallId <= 0)
                throw new Exception(getString(R.string.clause_must_oncall));

            if(!lMsg.isEmpty())
                throw new Exception(lMsg);
        }
        catch (final Exception ex)
        {
            lIsOK = false;
            String lMsg1 = ex.getMessage();
            // Puts each "- " item on its own line: "- A- B" becomes "\n- A\n- B" after the
            // heading.
            lMsg1 = getString(R.string.clause_please_do_works) + "\n" + lMsg1.replace("- ", "\n- ");
            DialogBox.ShowError(mContext, lMsg1, getString(R.string.word_error));
        }
        catch (Throwable e)
        {
            lIsOK = false;
        }

        return lIsOK;
    }

    /**
     * Button handler: saves without marking the job done and exits on success.
     */
    public void SaveOutage(View v)
    {
        SaveOutage(false, true);
    }

    /**
     * aIsDone fills the connect time from the GPS time. aIsExit runs IsSaveOK first and finishes
     * with a result. DoneOutage passes (true, false) because it runs its own checks and finishes
     * the activity itself. Returns true only after all tasks are queued.
     */
    public boolean SaveOutage(Boolean aIsDone, boolean aIsExit)
    {
        boolean lIsOK = false;
        String lMsg = "";
        String lMDate_Connect = "";

        try
        {
            if(aIsExit && !IsSaveOK()) return lIsOK;

            tacDate lGpsDT;
            // The time of the last GPS fix serves as "now": the disconnect time must not be later
            // than it, and it also becomes the connect time when aIsDone is set.
            CGpsService.GpsInfo lGPSInfo = CGpsService.getLastLocation();
            lGpsDT = lGPSInfo.GPSDateTime;

            String lSQL;
            boolean lIsNotNeedParts = false;
            boolean lIsEnterPartsLater = false;
            String lNotNeedPartsReason = "";

            // Either fragment may come back null; a section whose fragment is missing is skipped.
            RequestFragmentParts lFrParts = (RequestFragmentParts) mPageAdapter.getPageFragment(mPartsPageName);
            LightRequestFragmentOutage lFr = (LightRequestFragmentOutage) mPageAdapter.getPageFragment(mOutagePageName);

            if(lFr != null)
            {
                Bundle lDataEntries = lFr.SaveInfo();
                // The bundle is persisted before validation, so entries survive even when the
                // checks below fail.
                tacHelpers.SaveBundle(lFr.getBundleName(), lDataEntries);

                String lMDate_DataEntry = lDataEntries.getString("DataEntryDT");

                String lPDate = lDataEntries.getString("txtDisconnectDate");
                String lTime = lDataEntries.getString("txtDisconnectTime");
                // Messages are appended as "- ..." items and thrown together, so the user sees
                // every problem at once.
                String lMDate_Disconnect = tacDate.ShamsiToMiladi(lPDate, lTime);
                if (lMDate_Disconnect.isEmpty())
                    lMsg += "- تاریخ و ساعت قطع";

                Date lDC_Date = tacDate.GetMiladiFromShamsi(lPDate, lTime);
                Date lCurrent_Date = lGpsDT.getMiladiDT();
                // A negative compareTo means the GPS time is earlier than the disconnect time.
                // Example: disconnect 10:30 with GPS 10:15 gives -1 and adds an error.
                int lDiff = lCurrent_Date.compareTo(lDC_Date);
                if(lDiff < 0)
                    lMsg += "- زمان قطع باید قبل از زمان جاری باشد";

                // The connect time is set only when finishing; otherwise an empty string goes into
                // @aConnectDT.
                if(aIsDone) lMDate_Connect = lGpsDT.getMiladiDate();
                if(!lMsg.isEmpty()) throw new Exception(lMsg);

                if(lFrParts != null)
                {
                    lIsNotNeedParts = lFrParts.IsNotNeedParts();
                    lIsEnterPartsLater = lFrParts.IsEnterPartsLater();
                    lNotNeedPartsReason = lFrParts.NotNeedPartsReason();
                }

                // Text fields go through SqlText and sit inside quotes, spinner ids are numbers,
                // flags become 1 or 0, and @aEndJobStateId is fixed at 5. This common call is
                // queued before the light-specific call.
                lSQL = String.format(
                        "exec Homa.spRequestCommon @aOutageTypeId = %s,@aJobId = %s,@aOnCallId = %s,@aDisconnectDT = '%s',@aConnectDT = '%s',@aCurrentValue = NULL," +
                                "@aDataEntryDT = '%s',@aEndJobStateId = 5," +
                                "@aDisconnectGroupSetId = %s,@aDisconnectReasonId = %s,@aDisconnectReasonReasonId1 = %s,@aDisconnectReasonReasonId2 = NULL,@aComments = '%s'," +
                                "@aIsWarmLine = 0,@aWeatherId = NULL,@aIsNotNeedParts = %s,@aNotNeedPartsReason = '%s',@aIsEnterPartsLater = %s",
                        CAppEnums.OutageTypes.Light.getValue(),mJobId, CStatus.OnCallId, lMDate_Disconnect, lMDate_Connect, lMDate_DataEntry,
                        lDataEntries.getLong("spnDisconnectGroupSet"), lDataEntries.getLong("spnDisconnectReason"), lDataEntries.getLong("spnDisconnectReasonReason"), SqlText(lDataEntries.getString("txtComment")),
                        (lIsNotNeedParts ? "1" : "0"), SqlText(lNotNeedPartsReason), (!lIsEnterPartsLater ? "0" : "1")
                );
                CTaskManager.AddTask(lSQL);

                lSQL = String.format(
                    "exec Homa.spRequestLight @aJobId = %s,@aOnCallId = %s,@aLPPostId = %s,@aLPFeederId = %s,@aCallReasonLightId = NULL,@aEndJobStateId = 5",
                    mJobId, CStatus.OnCallId, lDataEntries.getLong("spnLPPost"), lDataEntries.getLong("spnLPFeeder")
                );
                CTaskManager.AddTask(lSQL);
            }

            // Parts are saved even when the outage fragment is missing.
            if(lFrParts != null)
            {
                Bundle lDataEntries = lFrParts.SaveInfo();

                if(lDataEntries != null)
                    tacHelpers.SaveBundle(lFrParts.getBundleName(), lDataEntries);

                // The map is keyed by GenericPartId, so parts are queued in ascending id order.
                TreeMap<Long, ContentValues> lItems = lFrParts.getPartItems();
                Iterator<Long> lItr = lItems.keySet().iterator();
                while (lItr.hasNext())
                {
                    long lGenericPartId = lItr.next();
                    ContentValues lCV = lItems.get(lGenericPartId);
                    // Each item must carry IsDelete; a missing value makes unboxing throw, which
                    // the outer catch reports as an error.
                    boolean lIsDeletePart = lCV.getAsBoolean("IsDelete");

                    if (!lIsDeletePart)
                    {
                        // The marker is stripped so it is not written into TblJobParts along with
                        // the part fields.
                        lCV.remove("IsDelete");
                        DatabaseHelper.mDatabase.insert("TblJobParts", null, lCV);

                        lSQL = String.format(
                                "exec Homa.spRequestParts @aJobId = %s,@aOnCallId = %s,@aGenericPartId = %s," +
                                        "@aPartValueMansubeh_New_Draft = %s,@aPartValueMansubeh_New_NoDraft = %s,@aPartValueMansubeh_Used_Draft = %s,@aPartValueMansubeh_Used_NoDraft = %s," +
                                        "@aPartValueZayeaat = %s,@aPartValueBarkenar = %s,@aPartValueSerghat = %s,@aComments = N'%s'," +
                                        "@aFactoryId = %s,@aBuildYear = %s",
                                mJobId, CStatus.OnCallId, lGenericPartId,
                                lCV.getAsFloat("Mansubeh_New_Draft"), lCV.getAsFloat("Mansubeh_New_NoDraft"), lCV.getAsFloat("Mansubeh_Used_Draft"), lCV.getAsFloat("Mansubeh_Used_NoDraft"),
                                lCV.getAsFloat("Zayeaat"), lCV.getAsFloat("Barkenar"), lCV.getAsFloat("Serghat"), SqlText(lCV.getAsString("Comments")),
                                lCV.getAsInteger("FactoryId"), lCV.getAsInteger("BuildYear")
                        );
                    } else
                    {
                        // A deleted part's local row is removed only when it has a JobPartGuid;
                        // the remote delete command is queued either way.
                        String lGuid = lCV.getAsString("JobPartGuid");

                        if (lGuid != null)
                            DatabaseHelper.mDatabase.delete("TblJobParts", "JobPartGuid = ?", new String[]{lGuid});

                        lSQL = String.format(
                                "exec Homa.spDeleteRequestParts @aJobId = %s,@aOnCallId = %s,@aGenericPartId = %s",
                                mJobId, CStatus.OnCallId, lGenericPartId
                        );
                    }

                    CTaskManager.AddTask(lSQL);
                }
            }

            // On success the temp table is emptied, because its rows have now been applied.
            ClearTempTables();
            lIsOK = true;

            if(aIsExit)
            {
                Intent lIntent = new Intent();
                lIntent.putExtra("JobId", mJobId);
                // IsDone is false here even when called with aIsDone, since this branch runs only
                // for a plain save.
                lIntent.putExtra("IsDone", false);
                setResult(Activity.RESULT_OK, lIntent);
                finish();
            }
        }
        catch (final Exception ex)
        {
            String lMsg1 = ex.getMessage();
            lMsg1 = getString(R.string.clause_please_do_works) + "\n" + lMsg1.replace("- ", "\n- ");
            DialogBox.ShowError(mContext, lMsg1, getString(R.string.word_error));
        }

        return lIsOK;
    }

    public void DoneOutage(View v)
    {
        DoneOutage(v, null);
    }

    /**
     * aErjaInfo is null for the button and non-null when called from onActivityResult, where it
     * also marks the job as temp-done.
     */
    public void DoneOutage(View v, final ContentValues aErjaInfo)
    {
        String lSQLErja = "";
        String lMsg = "";

        try
        {
            if(!IsSaveOK()) return;

            //بررسی جی پی اس
            if(!CStatus.IsValidGPS())
                throw new Exception(getString(R.string.clause_gps_not_valid));

            LightRequestFragmentOutage lFrOutage = (LightRequestFragmentOutage) mPageAdapter.getPageFragment(mOutagePageName);
            if(lFrOutage == null) throw new Exception("اطلاعات خاموشی یافت نشد");

            Bundle lDataEntries = lFrOutage.SaveInfo();

            String lPDate = lDataEntries.getString("txtDisconnectDate");
            String lTime = lDataEntries.getString("txtDisconnectTime");
            String lMDate = tacDate.ShamsiToMiladi(lPDate, lTime);
            if (lMDate.isEmpty())
                lMsg += "- تاریخ و ساعت قطع";

            Date lDC_Date = tacDate.GetMiladiFromShamsi(lPDate, lTime);

            CGpsService.GpsInfo lGPSInfo = CGpsService.getLastLocation();
            tacDate lGpsDT = lGPSInfo.GPSDateTime;
            Date lCnn_Date = lGpsDT.getMiladiDT();

            // Negative means the connect time (GPS) comes before the disconnect time, which is
            // rejected.
            int lDiff = lCnn_Date.compareTo(lDC_Date);
            if(lDiff < 0)
                lMsg += "- زمان وصل باید بعد از زمان قطع باشد";

            // A disconnect group must be chosen: an id of zero or less adds an error.
            long lId = lDataEntries.getLong("spnDisconnectGroupSet");
            if (lId <= 0)
                lMsg += "- اشکال بوجود آمده";

            // The reason spinners are required only when their count is above 1. Example: with
            // count 1 the selection is not checked.
            long lCount = lDataEntries.getLong("spnCount_DisconnectReason");
            if (lCount > 1)
            {
                lId = lDataEntries.getLong("spnDisconnectReason");
                if (lId <= 0)
                    lMsg += "- نوع اشکال بوجود آمده";
            }

            lCount = lDataEntries.getLong("spnCount_DisconnectReasonReason");
            if (lCount > 1)
            {
                lId = lDataEntries.getLong("spnDisconnectReasonReason");
                if (lId <= 0)
                    lMsg += "- علت اشکال بوجود آمده";
            }

            if(!lMsg.isEmpty()) throw new Exception(lMsg);

            //بررسی تجهیزات
            RequestFragmentParts lFrParts = (RequestFragmentParts) mPageAdapter.getPageFragment(mPartsPageName);

            if(lFrParts != null)
            {
                // Parts rule: either give a reason for not needing parts, or defer parts entry, or
                // list at least one item.
                if (lFrParts.IsNotNeedParts())
                {
                    String lNotNeedPartsReason = lFrParts.NotNeedPartsReason();
                    if (lNotNeedPartsReason.isEmpty())
                        lMsg += "- دلیل عدم نیاز به ثبت تجهیزات";
                } else if(!lFrParts.IsEnterPartsLater())
                {
                    TreeMap<Long, ContentValues> lItems = lFrParts.getPartItems();
                    if (lItems.size() == 0)
                        lMsg += "- فهرست تجهیزات مصرفی و سرقتی";
                }

                if(!lMsg.isEmpty()) throw new Exception(lMsg);
            }

            // This skips SaveOutage's own OnCallId check, which already ran above, and does not
            // finish the activity. On failure SaveOutage has already shown its dialog, so this
            // method just returns.
            boolean lIsSaveOutage = SaveOutage(true, false);
            if(!lIsSaveOutage) return;

            if(aErjaInfo != null)
            {
                ContentValues lCV = aErjaInfo;

                try
                {
                    // Any failure while reading or formatting the referral values is swallowed and
                    // leaves lSQLErja empty.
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

                    lSQLErja = "";

                    // Empty or null comments are sent as an unquoted NULL; every other text value
                    // is quoted after SqlText.
                    lSQLErja = String.format(
                            "exec Homa.spTempDoneErja;2 @aJobId = %s,@aOnCallId = %s,@aReferToId = %s,@aNetworkTypeId = %s,@aErjaReasonId = %s,@aSubscriptionCode = '%s',@aSubscriberFileNo = '%s',@aSubscriberRamz = '%s',@aSerialNo_Contor = '%s',@aSerialNo_Polomb = '%s',@aSerialNo_Polomb_New = '%s',@aErjaComments = %s",
                            mJobId, CStatus.OnCallId,
                            lReferToId, lNetworkTypeId, lErjaReasonId,
                            SqlText(lSubscriptionCode), SqlText(lSubscriberFileNo), SqlText(lSubscriberRamz),
                            SqlText(lSerialNo_Contor), SqlText(lSerialNo_Polomb), SqlText(lSerialNo_Polomb_New),
                            ((lErjaComments == null || lErjaComments.isEmpty()) ? "NULL" : "'" + SqlText(lErjaComments) + "'")
                    );

                }catch (Exception ex1)
                {
                    ex1.getMessage();
                }
            }

            // @aIsTempDone is 1 exactly when referral info was supplied.
            String lSQL = String.format(
                "exec Homa.spWorkDone @aJobId = %s,@aOnCallId = %s,@aIsTempDone = %s", mJobId, CStatus.OnCallId, (aErjaInfo != null ? "1" : "0")
            );
            CTaskManager.AddTask(lSQL);

            // Queued after the work-done call; it holds an empty string when no referral info was
            // given or it could not be read.
            CTaskManager.AddTask(lSQLErja);

            Intent lIntent = new Intent();
            lIntent.putExtra("JobId", mJobId);
            lIntent.putExtra("IsDone", true);
            setResult(Activity.RESULT_OK, lIntent);
            finish();
        }
        catch (final Exception ex)
        {
            String lMsg1 = ex.getMessage();
            String lMsg2 = getString(R.string.clause_please_do_works) + "\n" + lMsg1.replace("- ", "\n- ");
            DialogBox.ShowError(mContext, lMsg2, getString(R.string.word_error));
        }
    }

    public void TempDoneOutage(View v)
    {
        Intent lIntent = new Intent(this, ErjaFormActivity.class);
        lIntent.putExtra("JobId", mJobId);
        // Request code 117 matches the check in onActivityResult, which completes the job with the
        // returned ErjaInfo.
        startActivityForResult(lIntent, 117);
    }

    public void CancelAndReturn()
    {
        DialogBox.GetConfirm(mContext, getString(R.string.clause_sure_cancel), getString(R.string.ConfirmTitle),
            new DialogBox.OnDialogActionListener() {
                @Override
                public void onAction(DialogBox.DialogResults result) {
                // Only a Yes answer clears the temp table and returns RESULT_CANCELED; any other
                // answer leaves the screen open.
                if (result == DialogBox.DialogResults.Yes)
                {
                    ClearTempTables();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                }
            }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for request 117 is handled. The ErjaInfo extra is cast to
        // ContentValues and passed with a null view; any exception, such as missing extras, is
        // swallowed.
        if(resultCode == Activity.RESULT_OK && requestCode == 117)
        {
            try
            {
                final ContentValues lErjaInfo = (ContentValues) data.getExtras().get("ErjaInfo");
                DoneOutage(null, lErjaInfo);
            }
            catch (Exception ex)
            {
                ex.getMessage();
            }
        }
    }
}
