/*
 * Shows and records the start-of-move step for one job. It loads the job's request and subscriber
 * details, fills the call-status and crew spinners from local tables, and restores any start-move
 * record saved earlier. onCreate reads the job id from the intent. Each onResume wires the
 * listeners and then reruns ShowStartMoveInfo. The start button runs SaveStartMoveInfo, which
 * validates through IsSaveOK, writes the row to the shared DataSet and local database, queues a
 * server procedure call, keeps the crew in CAppStatus and advances the job status; on success the
 * screen closes. The subscriber's numbers can be dialed over SIP through CallNumber.
 */
package com.lorvinex.homa;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvinex.homa.Classes.CAppEnums;
import com.lorvinex.homa.Classes.CAppStatus;
import com.lorvinex.homa.DB.CdbJob;
import com.lorvinex.taclibrary.Classes.CGpsService;
import com.lorvinex.taclibrary.Classes.CSIPCalling;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.Classes.CTaskManager;
import com.lorvinex.taclibrary.DataHelpers.DataRow;
import com.lorvinex.taclibrary.DataHelpers.DataSet;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.DataHelpers.FilterCursorWrapper;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Helpers.tacHelpers;

import java.util.ArrayList;

public class StartMoveActivity extends HomaActivity {

    /**
     * One master spinner and four member spinners; each is paired with a search box below, whose
     * text filters that spinner's list.
     */
    private Spinner spnMaster;
    private Spinner spnMember1;
    private Spinner spnMember2;
    private Spinner spnMember3;
    private Spinner spnMember4;

    private CheckBox chkIsNotMembers;

    private EditText txtSearchMaster;
    private EditText txtSearchMember1;
    private EditText txtSearchMember2;
    private EditText txtSearchMember3;
    private EditText txtSearchMember4;

    /**
     * Both fields copy the shared static database and DataSet references once, when the activity
     * object is created.
     */
    private SQLiteDatabase mDb = DatabaseHelper.mDatabase;
    private DataSet mDs = CStatus.MainDataset;
    private CdbJob mProducer = null;
    /**
     * Stays -1 until onCreate reads the intent; every query and the saved row are keyed by this
     * id.
     */
    private long mJobId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.SetContentFrgagmet(R.layout.fragment_start_move);

        // A missing "JobId" extra leaves -1, so the job and start-move queries then match no rows.
        mJobId = getIntent().getLongExtra("JobId", -1);
        mProducer = new CdbJob();

    }


    @Override
    protected void onResume() {
        // Views are looked up and listeners attached on every resume rather than in onCreate, and
        // the spinners are refilled each time with the current search text.
        super.onResume();

        //Event کلیک دکمه شروع به حرکت
        Button btnStartMove = (Button) findViewById(R.id.btnStartMove);
        // The screen closes only when SaveStartMoveInfo reports a full save; on a validation or
        // save error it stays open with the error dialog.
        btnStartMove.setOnClickListener(v -> {
            if (SaveStartMoveInfo()) {
                StartMoveActivity.this.finish();
            }
        });

        spnMaster = (Spinner) findViewById(R.id.spnMaster);
        spnMember1 = (Spinner) findViewById(R.id.spnMember1);
        spnMember2 = (Spinner) findViewById(R.id.spnMember2);
        spnMember3 = (Spinner) findViewById(R.id.spnMember3);
        spnMember4 = (Spinner) findViewById(R.id.spnMember4);


        chkIsNotMembers = (CheckBox) findViewById(R.id.chkIsNotMembers);

        txtSearchMaster = (EditText) findViewById(R.id.txtSearchMaster);
        txtSearchMember1 = (EditText) findViewById(R.id.txtSearchMember1);
        txtSearchMember2 = (EditText) findViewById(R.id.txtSearchMember2);
        txtSearchMember3 = (EditText) findViewById(R.id.txtSearchMember3);
        txtSearchMember4 = (EditText) findViewById(R.id.txtSearchMember4);

        Button btnSelfMaster = (Button) findViewById(R.id.btnSelfMaster);
        Button btnSelfMember1 = (Button) findViewById(R.id.btnSelfMember1);

        // Only the master and first member spinners get a button that selects the current user;
        // members 2 to 4 have none.
        btnSelfMaster.setOnClickListener(new SelfMemberButtonOnClick(R.id.spnMaster));
        btnSelfMember1.setOnClickListener(new SelfMemberButtonOnClick(R.id.spnMember1));


        // Checking clears all four member spinners to -1 and disables them along with the self
        // button; unchecking only re-enables them and does not restore earlier choices.
        chkIsNotMembers.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {

            //در صورت انتخاب، اعضای اکیپ پاک و غیرفعال می شوند
            if (isChecked) {
                DatabaseHelper.setSpinnerItemById(spnMember1, -1);
                DatabaseHelper.setSpinnerItemById(spnMember2, -1);
                DatabaseHelper.setSpinnerItemById(spnMember3, -1);
                DatabaseHelper.setSpinnerItemById(spnMember4, -1);
            }

            spnMember1.setEnabled(!isChecked);
            spnMember2.setEnabled(!isChecked);
            spnMember3.setEnabled(!isChecked);
            spnMember4.setEnabled(!isChecked);
            btnSelfMember1.setEnabled(!isChecked);


        });

        // Called after the checkbox listener is attached, so setChecked(true) inside
        // ShowStartMoveInfo also fires the listener and clears and disables the members.
        ShowStartMoveInfo();
    }

    /**
     * Fills every spinner and label for the job, then, if a start-move record exists, restores its
     * call status, comment and crew. Crew slots with no stored value fall back to the last crew
     * saved in CAppStatus.
     */
    private void ShowStartMoveInfo() {

        CGpsService.GpsInfo lGPSInfo = CGpsService.getLastLocation();

        TextView lblRequestNumberValue = (TextView) findViewById(R.id.lblRequestNumberValue);
        TextView lblStartDateValue = (TextView) findViewById(R.id.lblStartDateValue);
        TextView lblStartTimeValue = (TextView) findViewById(R.id.lblStartTimeValue);

        TextView lblSubscriberNameValue = (TextView) findViewById(R.id.lblSubscriberNameValue);
        TextView lblTelephoneValue = (TextView) findViewById(R.id.lblTelephoneValue);
        TextView lblMobileValue = (TextView) findViewById(R.id.lblMobileValue);

        Spinner spnCallStatus = (Spinner) findViewById(R.id.spnCallStatus);
        EditText txtComments = (EditText) findViewById(R.id.txtComments);
        Button btnStartMove = (Button) findViewById(R.id.btnStartMove);

        Button btnCallMobile = (Button) findViewById(R.id.btnCallMobile);
        Button btnCallTelephone = (Button) findViewById(R.id.btnCallTelephone);

        try {

            // Zero means not selected; these hold values only after a stored start-move record is
            // found.
            int lCallStatusId = 0;
            String lComments = null;

            int lMasterId = 0;
            int lMember1Id = 0;
            int lMember2Id = 0;
            int lMember3Id = 0;
            int lMember4Id = 0;

            //پر کردن لیست وضعیت تماس
            Cursor lCr_CS = mProducer.GetTable("Tbl_CallStatus");
            DatabaseHelper.setSpinnerItems(spnCallStatus, lCr_CS, "CallStatus", mContext);

            //پر کردن لیست اعضای اکیپ
            Cursor lCr_Master = mProducer.GetTable("Tbl_Master");
            Cursor lCr_Member1 = mProducer.GetTable("Tbl_Master", "MasterId > -2");
            Cursor lCr_Member2 = mProducer.GetTable("Tbl_Master", "MasterId > -3");
            Cursor lCr_Member3 = mProducer.GetTable("Tbl_Master", "MasterId > -4");
            Cursor lCr_Member4 = mProducer.GetTable("Tbl_Master", "MasterId > -5");

            //تبدیل Cursor به FilterCursor
            FilterCursorWrapper lFCR_Master = new FilterCursorWrapper(lCr_Master, txtSearchMaster.getText().toString().trim(), lCr_Master.getColumnIndex("Name"));
            FilterCursorWrapper lFCR_Member1 = new FilterCursorWrapper(lCr_Member1, txtSearchMember1.getText().toString().trim(), lCr_Member1.getColumnIndex("Name"));
            FilterCursorWrapper lFCR_Member2 = new FilterCursorWrapper(lCr_Member2, txtSearchMember2.getText().toString().trim(), lCr_Member2.getColumnIndex("Name"));
            FilterCursorWrapper lFCR_Member3 = new FilterCursorWrapper(lCr_Member3, txtSearchMember3.getText().toString().trim(), lCr_Member3.getColumnIndex("Name"));
            FilterCursorWrapper lFCR_Member4 = new FilterCursorWrapper(lCr_Member4, txtSearchMember4.getText().toString().trim(), lCr_Member4.getColumnIndex("Name"));

            // The search box is passed along with the list so the helper can link the text to
            // later filtering.
            DatabaseHelper.setSpinnerItems(spnMaster, lFCR_Master, "Name", mContext, txtSearchMaster);
            DatabaseHelper.setSpinnerItems(spnMember1, lFCR_Member1, "Name", mContext, txtSearchMember1);

            DatabaseHelper.setSpinnerItems(spnMember2, lFCR_Member2, "Name", mContext, txtSearchMember2);
            DatabaseHelper.setSpinnerItems(spnMember3, lFCR_Member3, "Name", mContext, txtSearchMember3);
            DatabaseHelper.setSpinnerItems(spnMember4, lFCR_Member4, "Name", mContext, txtSearchMember4);

            //اطلاعات درخواست و مشترک
            Cursor lCr_MJ = mProducer.GetTable("Tbl_MyJobs", "JobId = " + mJobId);

            String lReqNo = DatabaseHelper.GetString(lCr_MJ, "RequestNumber");

            String lSName = DatabaseHelper.GetString(lCr_MJ, "SubscriberName");
            String lSTel = DatabaseHelper.GetString(lCr_MJ, "Telephone");
            String lSMobile = DatabaseHelper.GetString(lCr_MJ, "Mobile");

            int lJobStatusId = DatabaseHelper.GetInt(lCr_MJ, "CurrentJobStatusId");
            lCr_MJ.close();

            lblRequestNumberValue.setText(lReqNo);

            // An empty value leaves the label's layout text in place, and the request number is
            // always set.
            if (!lSName.isEmpty()) lblSubscriberNameValue.setText(lSName);
            if (!lSTel.isEmpty()) lblTelephoneValue.setText(lSTel);
            if (!lSMobile.isEmpty()) lblMobileValue.setText(lSMobile);

            btnCallMobile.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures the mobile number read here; a later change to the job
                    // row does not reach it until the next resume.
                    CallNumber(lSMobile);
                }
            });

            btnCallTelephone.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallNumber(lSTel);
                }
            });


            Cursor lCr_SM = mProducer.GetTable("TblEkipStartMove", "JobId = " + mJobId);

            //اگر وضعیت شغل از شروع حرکت گذشته باشد، نیازی به نمایش دکمه نیست
            if (lJobStatusId > CAppEnums.JobStatus.StartMove.getValue()) {

                btnStartMove.setVisibility(View.GONE);

                //نمایش اطلاعات قبلی از حرکت را نمایش می دهیم
                lblStartDateValue.setText(DatabaseHelper.GetString(lCr_SM, "StartMoveDatePersian"));
                lblStartTimeValue.setText(DatabaseHelper.GetString(lCr_SM, "StartMoveTime"));

            } else {
                //زمان فعلی را نمایش می دهیم
                lblStartDateValue.setText(lGPSInfo.GPSDateTime.getShamsiDate());
                lblStartTimeValue.setText(lGPSInfo.GPSDateTime.getTime());
            }

            //اگر هیچ رکوردی وجود نداشته باشد، ادامه نمی دهیم
            if (lCr_SM.getCount() <= 0) {
                lCr_SM.close();
                return;
            }

            lCallStatusId = DatabaseHelper.GetInt(lCr_SM, "CallStatusId");
            lComments = DatabaseHelper.GetString(lCr_SM, "Comment");

            lMasterId = DatabaseHelper.GetInt(lCr_SM, "MasterId");
            lMember1Id = DatabaseHelper.GetInt(lCr_SM, "Member1Id");
            lMember2Id = DatabaseHelper.GetInt(lCr_SM, "Member2Id");
            lMember3Id = DatabaseHelper.GetInt(lCr_SM, "Member3Id");
            lMember4Id = DatabaseHelper.GetInt(lCr_SM, "Member4Id");
            lCr_SM.close();

            //مقدار صفر به معنای انتخاب نشده است
            if (lMasterId == 0) lMasterId = -1;
            if (lMember1Id == 0) lMember1Id = -1;
            if (lMember2Id == 0) lMember2Id = -1;
            if (lMember3Id == 0) lMember3Id = -1;
            if (lMember4Id == 0) lMember4Id = -1;

            //برای موارد انتخاب نشده، آخرین اکیپ ذخیره شده در CAppStatus استفاده می شود
            if (lMasterId < 0) lMasterId = CAppStatus.EkipMasterId;
            if (lMember1Id < 0) lMember1Id = CAppStatus.EkipMember1Id;
            if (lMember2Id < 0) lMember2Id = CAppStatus.EkipMember2Id;
            if (lMember3Id < 0) lMember3Id = CAppStatus.EkipMember3Id;
            if (lMember4Id < 0) lMember4Id = CAppStatus.EkipMember4Id;

            DatabaseHelper.setSpinnerItemById(spnCallStatus, lCallStatusId);
            txtComments.setText(lComments);

            DatabaseHelper.setSpinnerItemById(spnMaster, lMasterId);
            DatabaseHelper.setSpinnerItemById(spnMember1, lMember1Id);
            DatabaseHelper.setSpinnerItemById(spnMember2, lMember2Id);
            DatabaseHelper.setSpinnerItemById(spnMember3, lMember3Id);
            DatabaseHelper.setSpinnerItemById(spnMember4, lMember4Id);

            // The check uses the ids after the CAppStatus fallback, so the box is checked only
            // when no slot, stored or remembered, holds a positive id.
            if (lMember1Id <= 0 && lMember2Id <= 0 && lMember3Id <= 0 && lMember4Id <= 0) {
                chkIsNotMembers.setChecked(true);
            }


        } catch (Exception ex) {
            // Any failure shows the message in a dialog, and the spinners and labels filled before
            // the failure stay as they are.
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    /**
     * Returns false and shows the error dialog when saving must not go ahead. An off-call state or
     * invalid GPS aborts at once with a single message. Otherwise the form problems are collected
     * into lMsg, each one starting with "- ", and thrown together.
     */
    private boolean IsSaveOK(){
        boolean lIsOK = true;
        String lMsg = "";

        try {

            if(CStatus.OnCallId <= 0)
                throw new Exception(getString(R.string.clause_must_oncall));

            if (!CStatus.IsValidGPS())
                throw new Exception(getString(R.string.clause_gps_not_valid));

            Spinner spnCallStatus = (Spinner) findViewById(R.id.spnCallStatus);

            // The selected item id serves as the call-status id; 0 or less counts as not chosen.
            int lCallStatusId = (int) spnCallStatus.getSelectedItemId();

            if (lCallStatusId <= 0) {
                lMsg += "- " + tacHelpers.RemoveColon(getString(R.string.clause_call_status));
            }


            ArrayList<Integer> lMembers = new ArrayList<>();
            boolean lIsDuplicate = false;
            boolean lIsSelectMember = false;
            int lMember1Id = 0, lMember2Id = 0, lMember3Id = 0, lMember4Id = 0;

            //کارشناس و تکنسین
            int lMasterId = (int) spnMaster.getSelectedItemId();

            // A master is required. With no master the crew checks are skipped entirely, so only
            // this message and perhaps the call-status one are reported.
            if (lMasterId <= 0) {
                lMsg += "- انتخاب تکنسین";
            } else {

                boolean lIsSelfMaster = false;

                // The list starts with the master, and only positive member ids are added. An
                // unselected member (-1) therefore never counts as a duplicate, while any id
                // already chosen does: master 5 with member 1 also set to 5, or members 1 and 2
                // both 7.
                lMembers.add(lMasterId);

                if (lMasterId == CStatus.MasterId) lIsSelfMaster = true;

                lMember1Id = (int) spnMember1.getSelectedItemId();
                // The current user (CStatus.MasterId) must be the master or appear in some member
                // slot. This check runs even for a slot already flagged as a duplicate.
                if (!lIsSelfMaster) lIsSelfMaster = (lMember1Id == CStatus.MasterId);
                if (lMembers.contains(lMember1Id)) {
                    lIsDuplicate = true;
                } else if (lMember1Id > 0) {
                    lMembers.add(lMember1Id);
                    lIsSelectMember = true;
                }

                lMember2Id = (int) spnMember2.getSelectedItemId();
                if (!lIsSelfMaster) lIsSelfMaster = (lMember2Id == CStatus.MasterId);
                if (lMembers.contains(lMember2Id)) {
                    lIsDuplicate = true;
                } else if (lMember2Id > 0) {
                    lMembers.add(lMember2Id);
                    lIsSelectMember = true;
                }

                lMember3Id = (int) spnMember3.getSelectedItemId();
                if (!lIsSelfMaster) lIsSelfMaster = (lMember3Id == CStatus.MasterId);
                if (lMembers.contains(lMember3Id)) {
                    lIsDuplicate = true;
                } else if (lMember3Id > 0) {
                    lMembers.add(lMember3Id);
                    lIsSelectMember = true;
                }

                lMember4Id = (int) spnMember4.getSelectedItemId();
                if (!lIsSelfMaster) lIsSelfMaster = (lMember4Id == CStatus.MasterId);
                if (lMembers.contains(lMember4Id)) {
                    lIsDuplicate = true;
                } else if (lMember4Id > 0) {
                    lMembers.add(lMember4Id);
                    lIsSelectMember = true;
                }


                if(!lIsSelfMaster) lMsg += "- \u0627\u0646\u062a\u062e\u0627\u0628 \u062e\u0648\u062f\u062a\u0627\u0646 \u0628\u0647 \u0639\u0646\u0648\u0627\u0646 \u062a\u06a9\u0646\u0633\u06cc\u0646 \u06cc\u0627 \u06cc\u06a9\u06cc \u0627\u0632 \u0627\u0639\u0636\u0627\u0621 \u0627\u06a9\u06cc\u067e";
                if(lIsDuplicate) lMsg += "- \u0647\u0645\u0631\u0627\u0647\u0627\u0646 \u0627\u06a9\u06cc\u067e \u062a\u06a9\u0631\u0627\u0631\u06cc \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f\u0647\u200c\u0627\u0646\u062f";
                // Having no positive member is allowed only when the no-members box is checked.
                if(!chkIsNotMembers.isChecked() && !lIsSelectMember) lMsg += "- \u0647\u0645\u0631\u0627\u0647\u0627\u0646 \u0627\u06a9\u06cc\u067e \u0645\u0634\u062e\u0635 \u0646\u0634\u062f\u0647\u200c\u0627\u0646\u062f";
            }

            if (!lMsg.isEmpty()) {
                throw new Exception(lMsg);
            }


        } catch (Exception ex) {
            lIsOK = false;
            String lMsg1 = ex.getMessage();
            // Moves each "- " fragment onto its own line under a heading line. For example "- A-
            // B" becomes "\n- A\n- B" after the heading.
            lMsg1 = getString(R.string.clause_please_do_works) + "\n" + lMsg1.replace("- ", "\n- ");

            DialogBox.ShowError(mContext, lMsg1, getString(R.string.word_error));

        } catch (Throwable ex){

            lIsOK = false;

        }


        return lIsOK;
    }

    /**
     * Validates first and returns false at once on failure. It then copies the form into the job's
     * TblEkipStartMove row, saves that table locally, queues the server call, remembers the crew
     * and moves the job to StartMove. If a step throws after the local save, that save remains
     * even though false is returned.
     */
    private boolean SaveStartMoveInfo() {

        //بررسی مقادیر ورودی
        boolean lIsValid = IsSaveOK();

        // Always false on this path; the same value goes into the row and to ChangeJobStatus, and
        // the SQL hardcodes @aIsEndWork = 0.
        Boolean lIsEndWork = false;

        //اگر تعیین مقادیر با مشکل مواجه شده، ادامه ای نداریم.
        if (!lIsValid) return false;

        boolean lIsSaveOK = false;
        try {

            CGpsService.GpsInfo lGPSInfo = CGpsService.getLastLocation();


            //دریافت مقادیر فرم
            Spinner spnCallStatus = (Spinner) findViewById(R.id.spnCallStatus);
            EditText txtComments = (EditText) findViewById(R.id.txtComments);

            int lCallStatusId = (int) spnCallStatus.getSelectedItemId();
            // Single quotes are doubled for the SQL literal below, and the local row stores this
            // same doubled text.
            String lComments = txtComments.getText().toString().replace("'", "''");

            int lMasterId = (int) spnMaster.getSelectedItemId();
            int lMember1Id = (int) spnMember1.getSelectedItemId();
            int lMember2Id = (int) spnMember2.getSelectedItemId();
            int lMember3Id = (int) spnMember3.getSelectedItemId();
            int lMember4Id = (int) spnMember4.getSelectedItemId();


            //ثبت اطلاعات شروع حرکت در DataSet
            DataRow lRow = mProducer.FetchRow(mDs, "TblEkipStartMove", "JobId = " + mJobId, String.valueOf(mJobId));

            lRow.setItemValue("OnCallId", CStatus.OnCallId);
            lRow.setItemValue("JobId", mJobId);
            // The row keeps the full Gregorian date-time plus the Persian date and time strings
            // that ShowStartMoveInfo shows later for jobs past this status.
            lRow.setItemValue("StartMoveDT", lGPSInfo.GPSDateTime.getMiladiDT());
            lRow.setItemValue("StartMoveDatePersian", lGPSInfo.GPSDateTime.getShamsiDate());
            lRow.setItemValue("StartMoveTime", lGPSInfo.GPSDateTime.getTime());
            lRow.setItemValue("CallStatusId", lCallStatusId);
            lRow.setItemValue("Comment", lComments);
            lRow.setItemValue("IsEndWork", lIsEndWork);

            lRow.setItemValue("MasterId", lMasterId);
            // Ids of 0 or more are written as values and -1 as null. A member id of 0 is therefore
            // stored as 0 here, while the SQL below sends NULL for it.
            if (lMember1Id > -1) lRow.setItemValue("Member1Id", lMember1Id);
            else lRow.setItemValueNull("Member1Id");

            if (lMember2Id > -1) lRow.setItemValue("Member2Id", lMember2Id);
            else lRow.setItemValueNull("Member2Id");

            if (lMember3Id > -1) lRow.setItemValue("Member3Id", lMember3Id);
            else lRow.setItemValueNull("Member3Id");

            if (lMember4Id > -1) lRow.setItemValue("Member4Id", lMember4Id);
            else lRow.setItemValueNull("Member4Id");

            //ذخیره جدول در پایگاه داده محلی
            mDs.SaveTable(mDb, "TblEkipStartMove");


            //ثبت در Sql Server
            String lSQL = "exec Homa.spEkipStartMove;2 @aOnCallId = %s, @aJobId = %s, @aStartMoveDT = '%s', @aCallStatusId = %s, @aComment = %s," +
                    " @aIsEndWork = 0, @aEndWorkReason = NULL," +
                    " @aMasterId = %s, @aMember1Id = %s, @aMember2Id = %s, @aMember3Id = %s,@aMember4Id = %s";
            // An empty comment becomes the bare word NULL, otherwise it is wrapped in quotes.
            // Members send their id only when positive: with member 3 at -1 the text reads
            // @aMember3Id = NULL.
            lSQL = String.format(lSQL, CStatus.OnCallId, mJobId, lGPSInfo.GPSDateTime.getMiladiDate(), lCallStatusId,
                    lComments.isEmpty() ? "NULL" : String.format("'%s'", lComments),
                    lMasterId,
                    (lMember1Id > 0 ? lMember1Id : "NULL"),
                    (lMember2Id > 0 ? lMember2Id : "NULL"),
                    (lMember3Id > 0 ? lMember3Id : "NULL"),
                    (lMember4Id > 0 ? lMember4Id : "NULL"));

            // The statement is handed to CTaskManager as plain text rather than run here.
            CTaskManager.AddTask(lSQL);

            //ثبت اطلاعات اکیپ در متغییرهای CAppStatus
            CAppStatus.EkipMasterId = lMasterId;
            CAppStatus.EkipMember1Id = lMember1Id;
            CAppStatus.EkipMember2Id = lMember2Id;
            CAppStatus.EkipMember3Id = lMember3Id;
            CAppStatus.EkipMember4Id = lMember4Id;

            //تغییر وضعیت شغل
            ChangeJobStatus(mJobId, CAppEnums.JobStatus.StartMove, lIsEndWork);

            lIsSaveOK = true;

        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }

        return lIsSaveOK;
    }

    /**
     * Selects the current user's MasterId in the spinner whose view id it was given; used for the
     * master and first member spinners.
     */
    private class SelfMemberButtonOnClick implements View.OnClickListener {

        private int mSpinnerId = -1;

        public SelfMemberButtonOnClick(int aSpinnerId) {
            mSpinnerId = aSpinnerId;
        }

        @Override
        public void onClick(View v) {

            // Looks the spinner up by id at click time rather than holding a reference.
            Spinner lSpinner = (Spinner) findViewById(mSpinnerId);
            DatabaseHelper.setSpinnerItemById(lSpinner, CStatus.MasterId);

        }
    }

    //تماس SIP با شماره داده شده
    private void CallNumber(String aCallNumber) {

        try {

            if (aCallNumber.isEmpty()) {
                throw new Exception(getString(R.string.clause_call_number_empty));
            }

            String lHomaSipPrefix = tacHelpers.getConfig("HomaSipPrefix");
            if (lHomaSipPrefix.isEmpty()) lHomaSipPrefix = "9";

            String lPhoneNumber = lHomaSipPrefix + aCallNumber;
            // The call goes through the shared CSIPCalling instance; any exception it throws ends
            // in the error dialog.
            CSIPCalling.mSIPCalling.AudioCall(lPhoneNumber);

        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }
}
