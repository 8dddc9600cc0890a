/*
 * Records a field crew's arrival at a job. onResume wires the arrive button once and calls
 * ShowArriveInfo, which reads the job and any earlier arrival row from the local database and
 * fills the outage-type, disconnect-group and group-set spinners, whose selection listeners
 * cascade through ShowDisconnectGroups and ShowDisconnectGroupSets; when the job status or stored
 * ability flag forbids an arrival, it closes the screen early with a result code instead. Pressing
 * the button runs IsSaveOK for validation and the ability lookup, then SaveArriveInfo writes
 * TblEkipArrive, queues an spEkipArrive command through CTaskManager and moves the job to Arrived.
 * Voice notes, photos and videos are kept as files named after the job id and sent through
 * CTaskManager.SendFile one second after they are completed. The m-prefixed fields carry the
 * chosen ids, the ability result and the recorder and player state between these steps.
 */
package com.lorvinex.homa;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.lorvinex.homa.Classes.CAppEnums.Abilities;
import com.lorvinex.homa.Classes.CAppEnums.DisconnectGroups;
import com.lorvinex.homa.Classes.CAppEnums.JobStatus;
import com.lorvinex.homa.Classes.CAppEnums.OutageTypes;
import com.lorvinex.homa.DB.CdbJob;
import com.lorvinex.taclibrary.Classes.CEnums.FileTypes;
import com.lorvinex.taclibrary.Classes.CGpsService;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.Classes.CTaskManager;
import com.lorvinex.taclibrary.DataHelpers.DataRow;
import com.lorvinex.taclibrary.DataHelpers.DataSet;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Helpers.Strings;
import com.lorvinex.taclibrary.Helpers.tacDate;
import com.lorvinex.taclibrary.Helpers.tacHelpers;
import com.lorvinex.taclibrary.Tools.FlowLayout;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ArriveToDestinationActivity extends HomaActivity {
    /**
     * Looked up once in onResume and read by IsSaveOK; ShowArriveInfo and SaveArriveInfo use their
     * own local lookups of the same views.
     */
    RadioButton rbAllFeeder, rbPartialFeeder;
    /**
     * Both references are read from the shared statics when the activity object is constructed, so
     * SaveArriveInfo writes through whatever database and dataset DatabaseHelper and CStatus held
     * at that moment.
     */
    private SQLiteDatabase mDb = DatabaseHelper.mDatabase;
    private DataSet mDs = CStatus.MainDataset;
    private CdbJob mProducer = null;
    /**
     * All ids start at -1; mJobId stays -1 if the intent has no JobId extra, and mDGId and mDGSId
     * are only replaced from a stored arrival row, so for a new arrival the spinners are asked to
     * select id -1.
     */
    private long mJobId = -1, mOutageTypeId = -1, mDGId = -1, mDGSId = -1;
    /**
     * True when the all-feeder radio was chosen for an MP outage; restored from the arrival row in
     * ShowArriveInfo and rewritten by SaveArriveInfo.
     */
    private boolean mIsDisconnectMPFeeder = false;
    /**
     * An empty string means no file; ShowCapturedPic, ShowCapturedVideo and the remove methods
     * test isEmpty before touching the file system.
     */
    private String mRecordedVoicePath = "", mCapturedImagePath = "", mCapturedVideoPath = "";
    private MediaRecorder mRecorder = null;
    /**
     * Boxed flags that start false and are toggled only by StartStopRecording and
     * StartStopPlayVoice; onStop and onBackPressed read them.
     */
    private Boolean mIsRecording = false;
    private MediaPlayer mPlayer = null;
    private Boolean mIsPlaying = false;
    /**
     * Read from the job's IsTamir column; it changes the title, filters group sets by IsWanted and
     * chooses the IsTamir or IsNotTamir column in the ability query.
     */
    private boolean mIsTamir = false;
    /**
     * Makes onResume do its view wiring and call ShowArriveInfo only on the first resume, so
     * coming back from the camera does not reload the form over what the user entered.
     */
    private boolean mIsFirst = true;
    /**
     * Defaults to true; it is false when the stored arrival row says so, which closes the screen
     * with result -3, or when IsSaveOK finds no matching ability row, in which case the save still
     * happens and the button handler returns -3.
     */
    private boolean mIsAbilityOK = true;
    /**
     * When set, IsSaveOK skips the ability lookup and treats the crew as able.
     */
    private boolean mIsSentFromControlCenter = false;

    /**
     * Only reads the job id and creates the CdbJob producer; all view work waits for the first
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SetContentFrgagmet(R.layout.fragment_arrive_destination);
        mJobId = getIntent().getLongExtra("JobId", -1);
        mProducer = new CdbJob();
    }

    /**
     * Ends an active recording or playback when the activity leaves the screen so the
     * MediaRecorder and MediaPlayer are released; both calls take the same path as the buttons, so
     * a stopped recording is also sent.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mIsRecording)
            StartStopRecording(null);
        if (mIsPlaying)
            StartStopPlayVoice(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIsFirst) {
            mIsFirst = false;
            rbAllFeeder = (RadioButton) findViewById(R.id.rbAllFeeder);
            rbPartialFeeder = (RadioButton) findViewById(R.id.rbPartialFeeder);
            Button btnArrive = (Button) findViewById(R.id.btnArrive);
            // Result -3 tells the caller the arrival was saved although the ability check failed;
            // when validation or the save fails, the screen stays open.
            btnArrive.setOnClickListener((v) -> {
                if (SaveArriveInfo()) {
                    if (!mIsAbilityOK)
                        setResult(-3);
                    finish();
                }
            });
            ShowArriveInfo();
        }
    }

    /**
     * Leaving is refused while recording so the recorder is not abandoned mid-file; otherwise the
     * caller receives RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if (mIsRecording) {
            DialogBox.ShowError(mContext, getString(R.string.sentence_recording_is_progress), getString(R.string.word_error));
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Fills the form from Tbl_MyJobs and TblEkipArrive; any exception, including a stored date
     * that fails to parse, is shown in an error dialog and the rest of the form stays as it was.
     */
    private void ShowArriveInfo() {
        try {
            CGpsService.GpsInfo lGPSInfo = CGpsService.getLastLocation();
            TextView lblRequestNumberValue = (TextView) findViewById(R.id.lblRequestNumberValue),
                    lblStartDateValue = (TextView) findViewById(R.id.lblStartDateValue),
                    lblStartTimeValue = (TextView) findViewById(R.id.lblStartTimeValue),
                    lblGpsXValue = (TextView) findViewById(R.id.lblGpsXValue),
                    lblGpsYValue = (TextView) findViewById(R.id.lblGpsYValue),
                    lblEstimatedConnectDT = (TextView) findViewById(R.id.lblEstimatedConnectDT);
            Spinner spnOutageType = (Spinner) findViewById(R.id.spnOutageType),
                    spnDisconnectGroup = (Spinner) findViewById(R.id.spnDisconnectGroup),
                    spnDisconnectGroupSet = (Spinner) findViewById(R.id.spnDisconnectGroupSet);
            EditText txtEstimatedConnectDT = (EditText) findViewById(R.id.txtEstimatedConnectDT);
            RadioGroup rgMPOutageType = (RadioGroup) findViewById(R.id.rgMPOutageType);
            RadioButton rbAllFeeder = (RadioButton) findViewById(R.id.rbAllFeeder);
            RadioButton rbPartialFeeder = (RadioButton) findViewById(R.id.rbPartialFeeder);
            Button btnArrive = (Button) findViewById(R.id.btnArrive);
            // Cleared first so they are set again only when the job's media files are found
            // further down.
            mCapturedImagePath = "";
            mCapturedVideoPath = "";
            String lReqNo = "";
            int lJobStatusId = 0;

            // Taken before the database reads so the minute difference further down is measured
            // from this one GPS time.
            tacDate lGpsDT = lGPSInfo.GPSDateTime;
            Cursor lCr_MJ = mProducer.GetTable("Tbl_MyJobs", "JobId = " + mJobId);
            lReqNo = DatabaseHelper.GetString(lCr_MJ, "RequestNumber");
            lJobStatusId = DatabaseHelper.GetInt(lCr_MJ, "CurrentJobStatusId");
            OutageTypes lOutageType = OutageTypes.from(DatabaseHelper.GetInt(lCr_MJ, "OutageTypeId"));
            mIsTamir = DatabaseHelper.GetBoolean(lCr_MJ, "IsTamir");
            mIsSentFromControlCenter = DatabaseHelper.GetBoolean(lCr_MJ, "IsSendFromControlCenter", false);
            if (mIsTamir == true)
                getSupportActionBar().setTitle(R.string.clause_arrive_job_tamir);
            lblRequestNumberValue.setText(lReqNo);

            // GetBoolean is given true as its default for IsAbilityOK, so a job with no arrival
            // row yet is not treated as a failed ability check.
            Cursor lCr_EA = mProducer.GetTable("TblEkipArrive", "JobId = " + mJobId);
            mIsAbilityOK = DatabaseHelper.GetBoolean(lCr_EA, "IsAbilityOK", true);
            // Three branches by status: below StartMove closes with -2, a stored false ability
            // closes with -3, and at or past Arrived hides the arrive button because the arrival
            // is already recorded.
            if (lJobStatusId < JobStatus.StartMove.getValue()) {
                setResult(-2);
                finish();
                return;
            } else if (!mIsAbilityOK) {
                setResult(-3);
                finish();
                return;
            } else if (lJobStatusId >= JobStatus.Arrived.getValue()) {
                btnArrive.setVisibility(View.GONE);
                lblStartDateValue.setText(DatabaseHelper.GetString(lCr_EA, "StartMoveDatePersian"));
                lblStartTimeValue.setText(DatabaseHelper.GetString(lCr_EA, "StartMoveTime"));
            } else {
                lblStartDateValue.setText(lGPSInfo.GPSDateTime.getShamsiDate());
                lblStartTimeValue.setText(lGPSInfo.GPSDateTime.getTime());
                lblGpsXValue.setText(new DecimalFormat("#.######").format(lGPSInfo.Latitude));
                lblGpsYValue.setText(new DecimalFormat("#.######").format(lGPSInfo.Longitude));
            }

            // For every type except Erja the outage-type spinner is filled and its two listeners
            // installed; Erja hides the whole outage-type layout and relabels the estimate field
            // as a done time.
            if (lOutageType != OutageTypes.Erja) {
                String lOutageTypeFilter;
                Cursor lCr;
                // Light jobs may only pick the Light type, while all other jobs see every type
                // except Light; for example an LP job cannot be switched to Light here.
                if (lOutageType == OutageTypes.Light)
                    lOutageTypeFilter = String.format("OutageTypeId = '%s'", OutageTypes.Light.getValue());
                else
                    lOutageTypeFilter = String.format("OutageTypeId <> '%s'", OutageTypes.Light.getValue());

                lCr = mProducer.GetTable("Tbl_OutageType", lOutageTypeFilter);
                DatabaseHelper.setSpinnerItems(spnOutageType, lCr, "OutageType", mContext);

                // Each outage-type selection reloads the disconnect groups for that type; the
                // radio group is shown only for MP and otherwise hidden with both radios cleared,
                // so a hidden choice never reaches IsSaveOK or SaveArriveInfo.
                spnOutageType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        ShowDisconnectGroups(OutageTypes.from((int) id));
                        if (id == OutageTypes.MP.getValue()) {
                            rgMPOutageType.setVisibility(View.VISIBLE);
                        } else {
                            rgMPOutageType.setVisibility(View.GONE);
                            rbAllFeeder.setChecked(false);
                            rbPartialFeeder.setChecked(false);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // Selecting a disconnect group reloads the group-set spinner, limited to that
                // group and to the job's IsTamir flag.
                spnDisconnectGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        ShowDisconnectGroupSets((int) id, mIsTamir);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            } else {
                FlowLayout lytOutageTypes = (FlowLayout) findViewById(R.id.lytOutageTypes);
                lytOutageTypes.setVisibility(View.GONE);
                lblEstimatedConnectDT.setText(R.string.clause_estimated_done_time);
            }
            // These assignments overwrite the date and time set above: once the status is past
            // Arrived the stored arrival date and time are shown, otherwise the current GPS date
            // and time.
            if (lJobStatusId > JobStatus.Arrived.getValue()) {
                btnArrive.setVisibility(View.GONE);
                lblStartDateValue.setText(DatabaseHelper.GetString(lCr_EA, "ArriveDatePersian"));
                lblStartTimeValue.setText(DatabaseHelper.GetString(lCr_EA, "ArriveTime"));
            } else {
                lblStartDateValue.setText(lGPSInfo.GPSDateTime.getShamsiDate());
                lblStartTimeValue.setText(lGPSInfo.GPSDateTime.getTime());
            }

            // The voice file name depends only on the job id, so a note recorded on an earlier
            // visit to this screen is found and its play button shown.
            String lFilePath = Environment.getExternalStorageDirectory() + "/LorvinexDB/Voices/voice_" + mJobId + ".mp3";
            File lF = new File(lFilePath);
            if (lF.exists()) {
                mRecordedVoicePath = lFilePath;
                ImageButton ibtnPlayStopVoice = (ImageButton) findViewById(R.id.ibtnPlayStopVoice);
                ibtnPlayStopVoice.setVisibility(View.VISIBLE);
            }

            // A missing or unreadable picture or video is not reported; these inner catches keep a
            // media failure from stopping the rest of the form.
            try {
                String lPicPath = Environment.getExternalStorageDirectory() + "/LorvinexDB/Pics/cap_pic_" + mJobId + ".jpg";
                File lPicFile = new File(lPicPath);
                if (lPicFile.exists()) {
                    mCapturedImagePath = lPicPath;
                    ShowCapturedPic();
                }
            } catch (Exception ex) {
            }

            try {
                String lVideoPath = Environment.getExternalStorageDirectory() + "/LorvinexDB/Pics/cap_video_" + mJobId + ".3gp";
                File lVideoFile = new File(lVideoPath);
                if (lVideoFile.exists()) {
                    mCapturedVideoPath = lVideoPath;
                    ShowCapturedVideo();
                }
            } catch (Exception ex) {
            }

            // An existing arrival row restores the earlier choices; mDGId and mDGSId are what
            // ShowDisconnectGroups and ShowDisconnectGroupSets select after they reload their
            // spinners.
            if (lCr_EA.getCount() > 0) {
                mOutageTypeId = DatabaseHelper.GetInt(lCr_EA, "OutageTypeId");
                mDGId = DatabaseHelper.GetInt(lCr_EA, "DisconnectGroupId");
                mDGSId = DatabaseHelper.GetInt(lCr_EA, "DisconnectGroupSetId");
                mIsDisconnectMPFeeder = DatabaseHelper.GetBoolean(lCr_EA, "IsDisconnectMPFeeder", false);
                DatabaseHelper.setSpinnerItemById(spnOutageType, (int) (mOutageTypeId));
                String lDTStr = DatabaseHelper.GetString(lCr_EA, "EstimatedConnectDT");
                SimpleDateFormat lSDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
                Date lDT = lSDF.parse(lDTStr);
                // Remaining minutes until the estimated connect time
                long lDiff = ((lDT.getTime() - lGpsDT.getCalendar().getTime().getTime()) / 1000) / 60;
                // Example: with an estimated connect time of 14:30:00 and a GPS time of 13:00:00
                // the difference is 5,400,000 ms, giving 5400 s and then 90 minutes; a partial
                // minute is dropped by integer division, and an estimate already past gives a
                // negative number.
                txtEstimatedConnectDT.setText(String.valueOf(lDiff));
                if (mIsDisconnectMPFeeder)
                    rbAllFeeder.setChecked(true);
                else
                    rbPartialFeeder.setChecked(true);
            } else {
                // Without an arrival row the job's own outage type is kept; IsSaveOK and
                // SaveArriveInfo compare it with Erja to decide whether the spinners count.
                mOutageTypeId = lOutageType.getValue();
                mIsDisconnectMPFeeder = false;
            }
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    /**
     * Each outage type maps to a fixed list of disconnect group ids; None and any unlisted type
     * return without touching the spinner.
     */
    private void ShowDisconnectGroups(OutageTypes aOutageType) {
        if (aOutageType == OutageTypes.None)
            return;
        try {
            String lWhere = "";
            if (aOutageType == OutageTypes.MP)
                lWhere += "'1002','1003'";
            else if (aOutageType == OutageTypes.Post)
                lWhere += "'1004','1005','3'";
            else if (aOutageType == OutageTypes.LP)
                lWhere += "'1','2'";
            else if (aOutageType == OutageTypes.SingleSubscriber)
                lWhere += "'4'";
            else if (aOutageType == OutageTypes.Light)
                lWhere += "'5000','5001','5002','5003'";
            else
                return;

            // The -1 id is added to every type's list, so its row is offered alongside the type's
            // own groups.
            Cursor lCr_DG = mProducer.GetTable("Tbl_DisconnectGroup", "DisconnectGroupId IN (-1," + lWhere + ")");
            Spinner spnDisconnectGroup = (Spinner) findViewById(R.id.spnDisconnectGroup);
            DatabaseHelper.setSpinnerItems(spnDisconnectGroup, lCr_DG, "DisconnectGroup", mContext);
            // Re-selects the stored group; the group-set spinner is also pointed at the stored
            // set, although its items are reloaded only when the group listener fires.
            DatabaseHelper.setSpinnerItemById(spnDisconnectGroup, (int) mDGId);
            Spinner spnDisconnectGroupSet = (Spinner) findViewById(R.id.spnDisconnectGroupSet);
            DatabaseHelper.setSpinnerItemById(spnDisconnectGroupSet, (int) mDGSId);
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    /**
     * A group id of zero or less leaves the set list as it is and only selects id 0.
     */
    private void ShowDisconnectGroupSets(int aDisconnectGroupId, boolean aIsTamir) {
        try {
            Spinner spnDisconnectGroupSet = (Spinner) findViewById(R.id.spnDisconnectGroupSet);
            if (aDisconnectGroupId > 0) {
                // IsWanted must equal the IsTamir flag as '1' or '0', so a job with IsTamir true
                // only sees sets marked '1'; because of the parentheses, the -1 row passes the
                // group test but must still match IsWanted.
                String lWhere = " AND IsWanted = '" + (aIsTamir ? "1" : "0") + "'";
                Cursor lCr_DGS = mProducer.GetTable("Tbl_DisconnectGroupSet", "(DisconnectGroupSetId = -1 OR DisconnectGroupId = '" + aDisconnectGroupId + "')" + lWhere);
                DatabaseHelper.setSpinnerItems(spnDisconnectGroupSet, lCr_DGS, "DisconnectGroupSet", mContext);
                DatabaseHelper.setSpinnerItemById(spnDisconnectGroupSet, (int) mDGSId);
            } else {
                DatabaseHelper.setSpinnerItemById(spnDisconnectGroupSet, 0L);
            }
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    /**
     * Returns false and shows a dialog when any rule fails; it also sets mIsAbilityOK, which is
     * not a failure reason, so a crew without the needed ability still passes.
     */
    private boolean IsSaveOK() {
        boolean lIsOK = true;
        String lMsg = "";
        try {
            // A recording in progress, no on-call id or an invalid GPS fix each abort at once with
            // their own message, before any field is checked.
            if (mIsRecording)
                throw new Exception(getString(R.string.sentence_recording_is_progress));
            if (CStatus.OnCallId <= 0)
                throw new Exception(getString(R.string.clause_must_oncall));
            if (!CStatus.IsValidGPS())
                throw new Exception(getString(R.string.clause_gps_not_valid));
            long lOutageTypeId = 0;
            // The spinners are checked only for non-Erja outage types; each missing value appends
            // a label prefixed with "- " to lMsg so every gap is reported in one dialog.
            if (mOutageTypeId != OutageTypes.Erja.getValue()) {
                Spinner spnOutageType = (Spinner) findViewById(R.id.spnOutageType);
                lOutageTypeId = spnOutageType.getSelectedItemId();
                // An MP outage also needs one of the two feeder radios checked.
                if (lOutageTypeId <= 0)
                    lMsg += "- " + "نوع خاموشی";
                else if (lOutageTypeId == OutageTypes.MP.getValue() && !rbAllFeeder.isChecked() && !rbPartialFeeder.isChecked())
                    lMsg += "- " + "قطع کل فیدر یا بخشی از فیدر";

                Spinner spnDisconnectGroup = (Spinner) findViewById(R.id.spnDisconnectGroup);
                int lDGId = (int) spnDisconnectGroup.getSelectedItemId();
                if (lDGId <= 0)
                    lMsg += "- " + getString(R.string.clause_network_type);

                Spinner spnDisconnectGroupSet = (Spinner) findViewById(R.id.spnDisconnectGroupSet);
                int lDGSId = (int) spnDisconnectGroupSet.getSelectedItemId();
                if (lDGSId <= 0)
                    lMsg += "- " + tacHelpers.RemoveColon(getString(R.string.clause_dc_reason));
            }
            // The estimate must be present and numeric; its label names a connect time or, for
            // Erja, a done time.
            EditText txtEstimatedConnectDT = (EditText) findViewById(R.id.txtEstimatedConnectDT);
            String lEsMin = txtEstimatedConnectDT.getText().toString().trim();
            if (lEsMin.isEmpty())
                lMsg += "- " + tacHelpers.RemoveColon(mOutageTypeId != OutageTypes.Erja.getValue() ? getString(R.string.clause_estimated_connect_time) : getString(R.string.clause_estimated_done_time));
            else if (!Strings.isNumeric(lEsMin))
                lMsg += "- " + (mOutageTypeId != OutageTypes.Erja.getValue() ? getString(R.string.sentence_connect_dt_invalid) : getString(R.string.sentence_done_dt_invalid));

            // Example: a missing outage type and network type give "- A- B", which the catch turns
            // into the heading followed by "\n- A\n- B", one line per item.
            if (!lMsg.isEmpty())
                throw new Exception(lMsg);

            // The needed ability follows from the outage type and, for Post, from the disconnect
            // group; a Post group other than LPPL, LPPMH or LPPMZ leaves None and so skips the
            // lookup.
            OutageTypes lOutageType = OutageTypes.None;
            DisconnectGroups lDCGroup = DisconnectGroups.None;
            Abilities lNeedAbility = Abilities.None;
            if (mOutageTypeId != OutageTypes.Erja.getValue()) {
                Spinner spnDisconnectGroup = (Spinner) findViewById(R.id.spnDisconnectGroup);
                long lDGId = spnDisconnectGroup.getSelectedItemId();
                lOutageType = OutageTypes.from((int) lOutageTypeId);
                lDCGroup = DisconnectGroups.from((int) lDGId);
            } else {
                lOutageType = OutageTypes.Erja;
            }

            if (lOutageType == OutageTypes.MP) {
                lNeedAbility = rbAllFeeder.isChecked() ? Abilities.MPTotalFeeder : Abilities.MPPartialFeeder;
            } else if (lOutageType == OutageTypes.LP) {
                lNeedAbility = Abilities.LP;
            } else if (lOutageType == OutageTypes.Post) {
                if (lDCGroup == DisconnectGroups.LPPL)
                    lNeedAbility = Abilities.LPPostLP;
                else if (lDCGroup == DisconnectGroups.LPPMH || lDCGroup == DisconnectGroups.LPPMZ)
                    lNeedAbility = Abilities.LPPostMP;
            } else if (lOutageType == OutageTypes.Light) {
                lNeedAbility = Abilities.Light;
            } else if (lOutageType == OutageTypes.Erja) {
                lNeedAbility = Abilities.Erja;
            } else if (lOutageType == OutageTypes.SingleSubscriber) {
                lNeedAbility = Abilities.SingleSubscriber;
            }

            // The crew passes if the type needs no ability, if the job came from the control
            // center, or if Tbl_TabletUserAbility has an active row for this user, ability and
            // area whose IsTamir or IsNotTamir column, chosen by the job's flag, is '1'.
            if (lNeedAbility == Abilities.None || mIsSentFromControlCenter) {
                mIsAbilityOK = true;
            } else {
                String lSQL = String.format("SELECT * FROM Tbl_TabletUserAbility WHERE TabletUserId = '%1$s' AND AbilityId = '%2$s' AND IsActive = '1' AND AreaId = '%3$s' AND %4$s = '1'",
                        CStatus.TabletUserId, lNeedAbility.getValue(), CStatus.AreaId, mIsTamir ? "IsTamir" : "IsNotTamir");
                Cursor lCr_Ability = DatabaseHelper.ExecSQl(lSQL);
                mIsAbilityOK = lCr_Ability.getCount() > 0;
            }
        } catch (Exception ex) {
            // Every thrown message, whether the collected list or a single check, is shown here
            // under one heading; the second catch fails other Throwables without a dialog.
            lIsOK = false;
            String lMsg1 = ex.getMessage();
            lMsg1 = getString(R.string.clause_please_do_works) + "\n" + lMsg1.replace("- ", "\n- ");
            DialogBox.ShowError(mContext, lMsg1, getString(R.string.word_error));
        } catch (Throwable e) {
            lIsOK = false;
        }

        return lIsOK;
    }

    /**
     * Validation runs first; then the arrival row is written locally, the same data is queued as
     * an spEkipArrive command, and the job moves to Arrived; a failure in any step shows the error
     * and returns false.
     */
    private boolean SaveArriveInfo() {
        if (!IsSaveOK())
            return false;
        boolean lIsSaveOK = false;
        try {
            CGpsService.GpsInfo lGPSInfo = CGpsService.getLastLocation();

            Spinner spnDisconnectGroupSet = (Spinner) findViewById(R.id.spnDisconnectGroupSet),
                    spnDisconnectGroup = (Spinner) findViewById(R.id.spnDisconnectGroup),
                    spnOutageType = (Spinner) findViewById(R.id.spnOutageType);
            EditText txtEstimatedConnectDT = (EditText) findViewById(R.id.txtEstimatedConnectDT),
                    txtComments = (EditText) findViewById(R.id.txtComments);
            RadioButton rbAllFeeder = (RadioButton) findViewById(R.id.rbAllFeeder);

            int lDGSId = (int) spnDisconnectGroupSet.getSelectedItemId();
            int lDGId = (int) spnDisconnectGroup.getSelectedItemId();
            int lOutageTypeId = 0;
            // Erja jobs store the Erja type id directly because their outage-type spinner is
            // hidden.
            if (mOutageTypeId != OutageTypes.Erja.getValue())
                lOutageTypeId = (int) spnOutageType.getSelectedItemId();
            else
                lOutageTypeId = OutageTypes.Erja.getValue();
            tacDate lDT = lGPSInfo.GPSDateTime;

            // The estimate is minutes from the GPS time; for example 45 entered at 10:00 gives an
            // estimated connect time of 10:45 through DataAdd, and a value too large for an int
            // makes parseInt throw, which the catch reports.
            String lEsMin = Strings.GetNumericValue(txtEstimatedConnectDT.getText().toString().trim());
            tacDate lEsCnDT = lDT.DataAdd(Calendar.MINUTE, Integer.parseInt(lEsMin));
            // Single quotes are doubled because the comment is placed inside a quoted string in
            // the spEkipArrive command built below.
            String lComments = txtComments.getText().toString().replace("'", "''");

            if (lOutageTypeId == OutageTypes.MP.getValue())
                mIsDisconnectMPFeeder = rbAllFeeder.isChecked();
            else
                mIsDisconnectMPFeeder = false;

            // FetchRow is given the job filter and the job id as key, and every field below is set
            // on the returned row before the table is saved.
            DataRow lRow = mProducer.FetchRow(mDs, "TblEkipArrive", "JobId = " + mJobId, String.valueOf(mJobId));
            lRow.setItemValue("OnCallId", CStatus.OnCallId);
            lRow.setItemValue("JobId", mJobId);
            lRow.setItemValue("ArriveDT", lGPSInfo.GPSDateTime.getMiladiDT());
            lRow.setItemValue("ArriveDatePersian", lGPSInfo.GPSDateTime.getShamsiDate());
            lRow.setItemValue("ArriveTime", lGPSInfo.GPSDateTime.getTime());
            lRow.setItemValue("OutageTypeId", lOutageTypeId);
            // For Erja the group ids are not written to the row, and the command passes SQL NULL
            // for them instead.
            if (lOutageTypeId != OutageTypes.Erja.getValue()) {
                lRow.setItemValue("DisconnectGroupSetId", lDGSId);
                lRow.setItemValue("DisconnectGroupId", lDGId);
            }
            lRow.setItemValue("EstimatedConnectDT", lEsCnDT.getMiladiDate());
            lRow.setItemValue("GpsX", lGPSInfo.Latitude);
            lRow.setItemValue("GpsY", lGPSInfo.Longitude);
            lRow.setItemValue("Comment", lComments);
            if (lOutageTypeId == OutageTypes.MP.getValue())
                lRow.setItemValue("IsDisconnectMPFeeder", rbAllFeeder.isChecked());
            else
                lRow.setItemValue("IsDisconnectMPFeeder", false);
            lRow.setItemValue("IsAbilityOK", mIsAbilityOK);

            // SaveTable runs before the command is queued and the status changes, so if it throws,
            // nothing is queued and the status stays as it was.
            mDs.SaveTable(mDb, "TblEkipArrive");

            String lDGS = "NULL", lDG = "NULL";
            if (lOutageTypeId != OutageTypes.Erja.getValue())
                lDG = String.valueOf(lDGId);
            if (lOutageTypeId != OutageTypes.Erja.getValue())
                lDGS = String.valueOf(lDGSId);
            // The ids, the NULL markers, the coordinates and the 1 or 0 feeder flag are inserted
            // unquoted, while the dates and the comment are quoted.
            String lSQL = String.format("exec Homa.spEkipArrive @aOnCallId = %s, @aJobId = %s, @aArriveDT = '%s', "
                            + "@aEstimatedConnectDT = '%s', @aDisconnectGroupId = %s, @aDisconnectGroupSetId = %s, "
                            + "@aGpsX = %s ,@aGpsY = %s, @aOutageTypeId = %s,@aComments = '%s', @IsDisconnectMPFeeder = %s"
                    , CStatus.OnCallId, mJobId, lGPSInfo.GPSDateTime.getMiladiDate(), lEsCnDT.getMiladiDate(), lDG, lDGS,
                    lGPSInfo.Latitude, lGPSInfo.Longitude, lOutageTypeId, lComments, mIsDisconnectMPFeeder ? "1" : "0");
            CTaskManager.AddTask(lSQL);
            // The status moves to Arrived only after the command has been queued.
            ChangeJobStatus(mJobId, JobStatus.Arrived, false);
            lIsSaveOK = true;
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
        return lIsSaveOK;
    }

    /**
     * The camera app writes into a file created in advance by getMediaFileUri, and
     * onActivityResult later shows and sends it or deletes it.
     */
    public void OpenCameraForImage(View v) {
        try {
            if (CStatus.OnCallId <= 0)
                throw new Exception(getString(R.string.clause_must_oncall));
            // getMediaFileUri also stores the file's path in mCapturedImagePath, which
            // onActivityResult relies on when the camera returns.
            Uri currentImageUri = getMediaFileUri("pic");
            Intent intentPicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intentPicture.putExtra(MediaStore.EXTRA_OUTPUT, currentImageUri);
            startActivityForResult(intentPicture, Activity_Camera_Pic);
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    /**
     * Same flow as OpenCameraForImage, using the video capture action, a .3gp file and the
     * Activity_Camera_Video request code.
     */
    public void OpenCameraForVideo(View v) {
        try {
            if (CStatus.OnCallId <= 0)
                throw new Exception(getString(R.string.clause_must_oncall));
            Uri currentVideoUri = getMediaFileUri("video");
            Intent intentVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intentVideo.putExtra(MediaStore.EXTRA_OUTPUT, currentVideoUri);
            startActivityForResult(intentVideo, Activity_Camera_Video);
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    /**
     * Builds cap_<type>_<jobId> under LorvinexDB/Pics with .jpg for "pic" and .3gp for "video";
     * for example a picture for job 57 becomes cap_pic_57.jpg, and any other type gets no
     * extension.
     */
    private Uri getMediaFileUri(String aMediaType) {
        Uri lMediaUri = null;
        try {
            String lPath = Environment.getExternalStorageDirectory() + "/LorvinexDB/Pics";
            String lMediaFilePath = lPath + "/cap_" + aMediaType + "_" + mJobId;
            if (aMediaType.equals("pic"))
                lMediaFilePath = lMediaFilePath + ".jpg";
            else if (aMediaType.equals("video"))
                lMediaFilePath = lMediaFilePath + ".3gp";

            // An older capture for this job is deleted and an empty file made in its place, so a
            // job keeps one picture and one video; the directory is only created when the file was
            // not already there.
            File lCapFile = new File(lMediaFilePath);
            if (lCapFile.exists())
                lCapFile.delete();
            else {
                File lDir = new File(lPath);
                if (!lDir.exists()) {
                    lDir.mkdirs();
                }
            }
            lCapFile.createNewFile();
            // FileProvider gives the camera app a content URI under the app's provider authority
            // instead of the raw file path.
            lMediaUri = FileProvider.getUriForFile(mContext, "com.lorvinex.homa.fileprovider", lCapFile);
            // The path is stored only after the URI is made; on an exception the dialog is shown,
            // null is returned and the old path stays.
            if (aMediaType.equals("pic"))
                mCapturedImagePath = lMediaFilePath;
            else if (aMediaType.equals("video"))
                mCapturedVideoPath = lMediaFilePath;
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), mContext.getResources().getString(R.string.word_error));
        }
        return lMediaUri;
    }

    private void ShowCapturedPic() {
        ShowCapturedPic(false);
    }

    /**
     * Decodes the file at mCapturedImagePath and shows it; an empty path, a missing file or an
     * image that does not decode hides the view instead.
     */
    private void ShowCapturedPic(boolean aIsSendPic) {
        try {
            ImageView imgCameraPic = (ImageView) findViewById(R.id.imgCameraPic);
            boolean lIsOKPic = false;
            if (!mCapturedImagePath.isEmpty()) {
                File lF = new File(mCapturedImagePath);
                if (lF.exists()) {
                    Bitmap lBMP = BitmapFactory.decodeFile(mCapturedImagePath);
                    if (lBMP != null) {
                        lIsOKPic = true;
                        imgCameraPic.setImageBitmap(lBMP);
                        // The upload is posted one second later on the main looper and reads
                        // mCapturedImagePath when it runs, not when it is posted.
                        if (aIsSendPic) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CTaskManager.SendFile(CStatus.OnCallId, mJobId, FileTypes.Picture, mCapturedImagePath);
                                }
                            }, 1000);
                        }
                    }
                }
            }

            imgCameraPic.setVisibility(lIsOKPic ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    private void ShowCapturedVideo() {
        ShowCapturedVideo(false);
    }

    /**
     * Attaches a MediaController to the VideoView and loads the file; unlike the picture, the
     * file's existence is the only check before the view is shown.
     */
    private void ShowCapturedVideo(boolean aIsSendVideo) {
        try {
            boolean lIsOKVideo = false;
            VideoView vdoCameraVideo = (VideoView) findViewById(R.id.vdoCameraVideo);
            if (!mCapturedVideoPath.isEmpty()) {
                File lF = new File(mCapturedVideoPath);
                if (lF.exists()) {
                    lIsOKVideo = true;
                    vdoCameraVideo = (VideoView) findViewById(R.id.vdoCameraVideo);
                    MediaController lMC = new MediaController(mContext);
                    lMC.setMediaPlayer(vdoCameraVideo);
                    lMC.setAnchorView(vdoCameraVideo);
                    vdoCameraVideo.setMediaController(lMC);
                    vdoCameraVideo.setVideoPath(mCapturedVideoPath);
                    if (aIsSendVideo) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CTaskManager.SendFile(CStatus.OnCallId, mJobId, FileTypes.Video, mCapturedVideoPath);
                            }
                        }, 1000);
                    }
                }
            } else
                vdoCameraVideo.setVisibility(View.GONE);

            vdoCameraVideo.setVisibility(lIsOKVideo ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    /**
     * Deletes the file prepared for a cancelled capture and clears the path so ShowCapturedPic
     * would hide the view; deletion errors are ignored and the path is cleared anyway.
     */
    private void RemoveCapturedPicFile() {
        if (!mCapturedImagePath.isEmpty()) {
            try {
                File lCaptureFile = new File(mCapturedImagePath);
                if (lCaptureFile.exists()) {
                    lCaptureFile.delete();
                }
            } catch (Throwable e) {
            }
        }
        mCapturedImagePath = "";
    }

    /**
     * The video counterpart of RemoveCapturedPicFile, clearing mCapturedVideoPath in every case.
     */
    private void RemoveCapturedVideoFile() {
        if (!mCapturedVideoPath.isEmpty()) {
            try {
                File lCaptureFile = new File(mCapturedVideoPath);
                if (lCaptureFile.exists()) {
                    lCaptureFile.delete();
                }
            } catch (Throwable e) {
            }
        }
        mCapturedVideoPath = "";
    }

    /**
     * Single toggle used as the voice button's click handler and by onStop.
     */
    public void StartStopRecording(View v) {
        StartStopRecording(v, false);
    }

    /**
     * Without an on-call id it only shows an error; starting writes voice_<jobId>.mp3 under
     * LorvinexDB/Voices from the microphone, and stopping releases the recorder and posts the file
     * to be sent one second later.
     */
    public void StartStopRecording(View v, boolean aIsSendFile) {
        try {
            if (CStatus.OnCallId <= 0)
                throw new Exception(getString(R.string.clause_must_oncall));

            ImageButton ibtnVoice = (ImageButton) findViewById(R.id.ibtnVoice);
            // The stop order is stop, reset, release, then null; the send is posted only when a
            // recorder existed and a path is set.
            if (mIsRecording) {
                if (mRecorder != null) {
                    mRecorder.stop();
                    mRecorder.reset();
                    mRecorder.release();
                    mRecorder = null;
                    if (!mRecordedVoicePath.isEmpty()) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CTaskManager.SendFile(CStatus.OnCallId, mJobId, FileTypes.Voice, mRecordedVoicePath);
                            }
                        }, 1000);
                    }
                }
                mIsRecording = false;
                ibtnVoice.setImageDrawable(getDrawable(R.drawable.voice));
            } else {
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                File lF = new File(Environment.getExternalStorageDirectory() + "/LorvinexDB/Voices");
                if (!lF.exists())
                    lF.mkdirs();
                // Reuses the same name for each recording of a job, so a new note replaces the
                // earlier one and is the file ShowArriveInfo looks for.
                mRecordedVoicePath = lF.getPath() + "/voice_" + mJobId + ".mp3";
                mRecorder.setOutputFile(mRecordedVoicePath);
                try {
                    mRecorder.prepare();
                    mRecorder.start();

                    // Stop recording automatically after one minute
                    Handler lHandler = new Handler();
                    // mIsRecording is checked when the timer fires, so a recording already stopped
                    // by hand is not stopped a second time.
                    lHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mIsRecording)
                                StartStopRecording(null, true);
                        }
                    }, 60000);
                } catch (IllegalStateException ex) {
                    DialogBox.ShowError(mContext, ex.toString() + "\r\n" + ex.toString(), "Error");
                    // Nothing records, so the recorder is released and the state stays off
                    mRecorder.release();
                    mRecorder = null;
                    return;
                } catch (IOException ex) {
                    DialogBox.ShowError(mContext, ex.toString() + "\r\n" + ex.toString(), "Error");
                    // Nothing records, so the recorder is released and the state stays off
                    mRecorder.release();
                    mRecorder = null;
                    return;
                }
                // The flag is set only after start succeeds, so the stop branch is never taken for
                // a recorder that failed to prepare.
                mIsRecording = true;
                ibtnVoice.setImageDrawable(getDrawable(R.drawable.recording));
            }
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    /**
     * Toggles playback of mRecordedVoicePath; when playback ends on its own, the completion
     * listener calls this method again, which takes the stop branch and restores the play icon.
     */
    public void StartStopPlayVoice(View v) {
        try {
            ImageButton ibtnPlayStopVoice = (ImageButton) findViewById(R.id.ibtnPlayStopVoice);
            if (mIsPlaying) {
                mIsPlaying = false;
                ibtnPlayStopVoice.setImageDrawable(getResources().getDrawable(R.drawable.playvoice));
                if (mPlayer != null) {
                    mPlayer.stop();
                    mPlayer.release();
                    mPlayer = null;
                }
            } else {
                File lF = new File(mRecordedVoicePath);
                // With no file there, nothing changes and the icon stays as it was.
                if (!lF.exists())
                    return;

                mIsPlaying = true;
                ibtnPlayStopVoice.setImageDrawable(getResources().getDrawable(R.drawable.playingvoice));
                mPlayer = new MediaPlayer();
                mPlayer.setDataSource(lF.getPath());
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        StartStopPlayVoice(null);
                    }
                });
                mPlayer.prepare();
                mPlayer.start();
            }
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.toString() + "\r\n" + ex.toString(), "Error");
        }
    }

    /**
     * A confirmed capture is shown and sent; a cancelled or failed one removes the empty file
     * prepared by getMediaFileUri and clears its path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == Activity_Camera_Pic) {
                if (resultCode == RESULT_OK) {
                    ShowCapturedPic(true);
                } else {
                    RemoveCapturedPicFile();
                }
            } else if (requestCode == Activity_Camera_Video) {
                if (resultCode == RESULT_OK) {
                    ShowCapturedVideo(true);
                } else {
                    RemoveCapturedVideoFile();
                }
            }
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.toString(), "Error");
        }
    }
}
