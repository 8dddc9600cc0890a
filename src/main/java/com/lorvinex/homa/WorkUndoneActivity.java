/*
 * Records why a field job was not done, and queues that reason for the server. onCreate reads the
 * job id and creates the CdbJob producer. On the first onResume, onResume binds the views, wires
 * the listeners, fills the lookup spinners and restores any saved reason. Checking a reason radio
 * button shows that reason's section. Changing the network type refills the erja reasons. Pressing
 * the undone button runs IsSaveOK and then SaveUndoneInfo, which writes the TblEkipUndoneWork row
 * through the shared dataset, inserts a TblEkipUndoneWorkInfo row and queues a server command. It
 * then marks the job Undone and finishes the activity. A duplicate outage is picked in
 * OutageListActivity and comes back through onActivityResult, while subscriber data arrives
 * asynchronously through CCommandResult.
 */
package com.lorvinex.homa;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvinex.homa.Classes.CAppEnums;
import com.lorvinex.homa.DB.CdbJob;
import com.lorvinex.taclibrary.Classes.CCommandResult;
import com.lorvinex.taclibrary.Classes.CEnums;
import com.lorvinex.taclibrary.Classes.CGpsService;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.Classes.CTaskManager;
import com.lorvinex.taclibrary.DataHelpers.DataRow;
import com.lorvinex.taclibrary.DataHelpers.DataSet;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Helpers.tacDate;
import com.lorvinex.taclibrary.OutageListActivity;
import com.lorvinex.taclibrary.Tools.FlowLayout;

import org.json.JSONObject;

/**
 * Screen for one job, identified by mJobId. All local reads and writes filter on that id:
 * TblEkipUndoneWork uses JobId and TblEkipUndoneWorkInfo uses EkipUndoneWorkId.
 */
public class WorkUndoneActivity extends HomaActivity
{
    /**
     * Request code passed to startActivityForResult when picking a duplicate outage.
     * onActivityResult only acts on results that carry this code.
     */
    protected final int Activity_Outage_List = 115;
    
    /**
     * Database handle read from DatabaseHelper.mDatabase when the activity is constructed.
     * SaveUndoneInfo passes it to SaveTable.
     */
    private SQLiteDatabase mDb = DatabaseHelper.mDatabase;
    /**
     * Shared dataset held in CStatus.MainDataset. SaveUndoneInfo fetches the job's
     * TblEkipUndoneWork row from it and saves that table through it.
     */
    private DataSet mDs = CStatus.MainDataset;
    private CdbJob mProducer = null;
    /**
     * Stays -1 if the starting intent carries no JobId extra. It is concatenated into every WHERE
     * clause and into both server commands.
     */
    private long mJobId = -1;
    /**
     * Makes the view binding and loading in onResume run once per activity instance. Later
     * resumes, such as returning from OutageListActivity, therefore do not reload saved values
     * over the user's edits.
     */
    private boolean mIsFirst = true;

    RadioGroup rgUndoneReason = null;
    LinearLayout lytAnotherArea = null;
    LinearLayout lytNoTajhiz = null;
    LinearLayout lytErja = null;
    LinearLayout lytDuplicate = null;
    LinearLayout lytUndone = null;

    FlowLayout lytErjaSubscriberInfo = null;

    RadioButton rbAnotherArea = null;
    RadioButton rbNoTajhiz = null;
    RadioButton rbErja = null;
    RadioButton rbDuplicate = null;
    RadioButton rbUndone = null;
    RadioButton rbBadVoltageForEkip = null;

    Button btnUndone = null;
    Button btnSelectDupOutage = null;
    Button btnFetchSubInfo = null;

    Spinner spnArea = null;
    Spinner spnUndoneWorkReason = null;
    Spinner spnReferTo = null;
    Spinner spnNetworkType = null;
    Spinner spnErjaReason = null;
    Spinner spnUndoneReason = null;

    EditText txtSubscriptionCode = null;
    EditText txtSubscriberFileNo = null;
    EditText txtSubscriberRamz = null;
    EditText txtSerialNo_Contor = null;
    EditText txtSerialNo_Polomb = null;
    EditText txtSerialNo_Polomb_New = null;
    EditText txtComment = null;
    TextView lblRequestNumberValue = null;
    TextView lblDateValue = null;
    TextView lblTimeValue = null;
    TextView lblDupOutageInfo = null;

    CheckBox chkIsErjaWithDC = null;
    
    /**
     * RequestId of the current job, read from Tbl_MyJobs in LoadInfo. onActivityResult uses it to
     * refuse a duplicate that is the same request.
     */
    private long mRequestId = 0;
    /**
     * Stays 0 until a duplicate is picked or restored. IsSaveOK requires it to be above 0 when the
     * duplicate reason is chosen. The server command sends it whatever reason is chosen.
     */
    private long mDuplicateRequestId = 0;
    /**
     * Saved erja reason id, set in LoadInfo. SpinnerListener reselects it each time it refills
     * spnErjaReason for a network type.
     */
    private long mErjaReasonId = 0;
    /**
     * Label text for the picked duplicate. Only onActivityResult assigns it, and SaveUndoneInfo
     * stores it as DuplicateRequestInfo.
     */
    private String mDuplicateRequestInfo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SetContentFrgagmet(R.layout.fragment_work_undone);

        // -1 is the default when the extra is absent.
        mJobId = getIntent().getLongExtra("JobId", -1);

        mProducer = new CdbJob();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Views are looked up here rather than in onCreate, and the mIsFirst flag keeps the
        // lookups to the first resume.
        if (this.mIsFirst)
        {
            this.mIsFirst = false;

            btnUndone = (Button) findViewById(R.id.btnUndone);
            rgUndoneReason = (RadioGroup) findViewById(R.id.rgUndoneReason);

            lytAnotherArea = (LinearLayout) findViewById(R.id.lytAnotherArea);
            lytNoTajhiz = (LinearLayout) findViewById(R.id.lytNoTajhiz);
            lytErja = (LinearLayout) findViewById(R.id.lytErja);
            lytDuplicate = (LinearLayout) findViewById(R.id.lytDuplicate);
            lytUndone = (LinearLayout) findViewById(R.id.lytUndone);

            lytErjaSubscriberInfo = (FlowLayout) findViewById(R.id.lytErjaSubscriberInfo);

            rbAnotherArea = (RadioButton) findViewById(R.id.rbAnotherArea);
            rbNoTajhiz = (RadioButton) findViewById(R.id.rbNoTajhiz);
            rbErja = (RadioButton) findViewById(R.id.rbErja);
            rbDuplicate = (RadioButton) findViewById(R.id.rbDuplicate);
            rbUndone = (RadioButton) findViewById(R.id.rbUndone);
            rbBadVoltageForEkip = (RadioButton)findViewById(R.id.rbBadVoltageForEkip);

            btnUndone = (Button) findViewById(R.id.btnUndone);
            btnSelectDupOutage = (Button) findViewById(R.id.btnSelectDupOutage);
            btnFetchSubInfo = (Button) findViewById(R.id.btnFetchSubInfo);

            txtComment = (EditText) findViewById(R.id.txtComment);

            spnArea = (Spinner) findViewById(R.id.spnArea);
            spnUndoneWorkReason = (Spinner) findViewById(R.id.spnUndoneWorkReason);
            spnUndoneReason = (Spinner) findViewById(R.id.spnUndoneReason);
            spnReferTo = (Spinner) findViewById(R.id.spnReferTo);
            spnNetworkType = (Spinner) findViewById(R.id.spnNetworkType);
            spnErjaReason = (Spinner) findViewById(R.id.spnErjaReason);

            txtSubscriptionCode = (EditText) findViewById(R.id.txtSubscriptionCode);
            txtSubscriberFileNo = (EditText) findViewById(R.id.txtSubscriberFileNo);
            txtSubscriberRamz = (EditText) findViewById(R.id.txtSubscriberRamz);
            txtSerialNo_Contor = (EditText) findViewById(R.id.txtSerialNo_Contor);
            txtSerialNo_Polomb = (EditText) findViewById(R.id.txtSerialNo_Polomb);
            txtSerialNo_Polomb_New = (EditText) findViewById(R.id.txtSerialNo_Polomb_New);
            lblRequestNumberValue = (TextView) findViewById(R.id.lblRequestNumberValue);
            lblDateValue = (TextView) findViewById(R.id.lblDateValue);
            lblTimeValue = (TextView) findViewById(R.id.lblTimeValue);
            lblDupOutageInfo = (TextView) findViewById(R.id.lblDupOutageInfo);

            chkIsErjaWithDC = (CheckBox)findViewById(R.id.chkIsErjaWithDC);


            // Listeners are attached before the loads. That way the setChecked calls in LoadInfo
            // fire RadioListener and show the restored reason's section, and selecting a network
            // type lets SpinnerListener fill spnErjaReason, which LoadBaseInfo never fills itself.
            CreateListeners();
            LoadBaseInfo();
            LoadInfo();


        }

    }

    /**
     * Fills five spinners from local lookup tables through DatabaseHelper.setSpinnerItems, passing
     * a column name for each. The spinners' item ids are what the save code later reads with
     * getSelectedItemId. An exception skips the remaining spinners and shows an error dialog.
     */
    private void LoadBaseInfo()
    {
        try
        {
            Cursor lCr = mProducer.GetTable("Tbl_Area");
            DatabaseHelper.setSpinnerItems(spnArea, lCr, "Area", mContext);

            Cursor lCr_UWR = mProducer.GetTable("Tbl_TajhizUndoneWorkReason");
            DatabaseHelper.setSpinnerItems(spnUndoneWorkReason, lCr_UWR, "UndoneWorkReason", mContext);

            lCr = mProducer.GetTable("Tbl_ReferTo");
            DatabaseHelper.setSpinnerItems(spnReferTo, lCr, "ReferTo", mContext);

            lCr = mProducer.GetTable("Tbl_NetworkType");
            DatabaseHelper.setSpinnerItems(spnNetworkType, lCr, "NetworkType", mContext);

            lCr = mProducer.GetTable("Tbl_UndoneReason");
            DatabaseHelper.setSpinnerItems(spnUndoneReason, lCr, "UndoneReason", mContext);
        }
        catch (Exception ex)
        {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    /**
     * Shows the date, time and request number, and restores a saved reason. Any exception stops
     * loading whatever comes after it and is shown as an error.
     */
    private void LoadInfo()
    {

        CGpsService.GpsInfo lastLocation = CGpsService.getLastLocation();

        try
        {

            // Date and time come from the last GPS fix rather than the device clock. These values
            // are overwritten below when a saved entry exists.
            tacDate lGpsDT = lastLocation.GPSDateTime;

            lblDateValue.setText(lGpsDT.getShamsiDate());
            lblTimeValue.setText(lGpsDT.getTime());

            // The job row supplies the current status, the request number and the request id.
            Cursor lCr_MJ = mProducer.GetTable("Tbl_MyJobs", "JobId = " + mJobId);
            int lJobStatusId = DatabaseHelper.GetInt(lCr_MJ, "CurrentJobStatusId");

            Cursor lCr_UW = mProducer.GetTable("TblEkipUndoneWork", "JobId = " + mJobId);
            // The info row is keyed by EkipUndoneWorkId, which equals the job id. This is the same
            // key that SaveUndoneInfo writes.
            String lSQL = "SELECT * FROM TblEkipUndoneWorkInfo WHERE EkipUndoneWorkId = " + mJobId;
            Cursor lCr_Info = DatabaseHelper.ExecSQl(lSQL);

            // Taken together with the next check, the undone button stays visible only while the
            // job status value is below Undone. A status equal to or above Undone hides it.
            if (lJobStatusId > CAppEnums.JobStatus.Undone.getValue())
            {
                btnUndone.setVisibility(View.GONE);
            }

            if (lJobStatusId >= CAppEnums.JobStatus.Undone.getValue())
            {
                btnUndone.setVisibility(View.GONE);

                // Once the job is Undone or later, the stored entry date and time replace the
                // current GPS values.
                lblDateValue.setText(DatabaseHelper.GetString(lCr_UW, "DataEntryDatePersian"));
                lblTimeValue.setText(DatabaseHelper.GetString(lCr_UW, "DataEntryTime"));
            } else
            {
                lblDateValue.setText(lGpsDT.getShamsiDate());
                lblTimeValue.setText(lGpsDT.getTime());
            }

            String lReqNo = DatabaseHelper.GetString(lCr_MJ, "RequestNumber");
            lblRequestNumberValue.setText(lReqNo);

            mRequestId = DatabaseHelper.GetLong(lCr_MJ, "RequestId");

            // When no undone row exists for this job, nothing more is restored, so no radio is
            // checked and the fields stay as they are.
            if (lCr_UW.getCount() <= 0)
                return;

            int lUndoneWorkReasonId = DatabaseHelper.GetInt(lCr_UW, "UndoneWorkReasonId");
            String lComments = DatabaseHelper.GetString(lCr_UW, "Comment");

            txtComment.setText(lComments);

            if (lCr_Info.getCount() > 0)
            {

                DatabaseHelper.GetInt(lCr_Info, "UndoneRadioId");
                int lUndoneWorkReasonTypeId = DatabaseHelper.GetInt(lCr_Info, "UndoneWorkReasonTypeId");
                // Maps the stored integer back to the enum. That same enum value's getValue was
                // written on save.
                CAppEnums.UndoneWorkReasonTypes lUWRT = CAppEnums.UndoneWorkReasonTypes.from(lUndoneWorkReasonTypeId);

                if (lUWRT == CAppEnums.UndoneWorkReasonTypes.AnotherArea)
                {
                    // setChecked fires RadioListener, which shows the matching section.
                    this.rbAnotherArea.setChecked(true);

                    long lAreaId = DatabaseHelper.GetLong(lCr_Info, "RelatedAreaId");

                    DatabaseHelper.setSpinnerItemById(spnArea, lAreaId);
                } else if (lUWRT == CAppEnums.UndoneWorkReasonTypes.NeedForTajhiz)
                {
                    this.rbNoTajhiz.setChecked(true);

                    // The needed-equipment reason comes from the TblEkipUndoneWork row, not the
                    // info row. SaveUndoneInfo writes it only to UndoneWorkReasonId there.
                    DatabaseHelper.setSpinnerItemById(spnUndoneWorkReason, lUndoneWorkReasonId);
                }
                else if(lUWRT == CAppEnums.UndoneWorkReasonTypes.MPOutage)
                {
                    this.rbBadVoltageForEkip.setChecked(true);
                }
                else if (lUWRT == CAppEnums.UndoneWorkReasonTypes.Erja)
                {
                    this.rbErja.setChecked(true);

                    long lReferToId = DatabaseHelper.GetLong(lCr_Info, "ReferToId");
                    DatabaseHelper.setSpinnerItemById(spnReferTo, lReferToId);


                    boolean lIsErjaWithDC = DatabaseHelper.GetBoolean(lCr_Info, "IsErjaWithDC",false);
                    chkIsErjaWithDC.setChecked(lIsErjaWithDC);

                    long lNetworkTypeId = DatabaseHelper.GetLong(lCr_Info, "NetworkTypeId");
                    // Setting the network type lets SpinnerListener reload spnErjaReason for that
                    // type. It can then reselect mErjaReasonId, which is assigned just below.
                    DatabaseHelper.setSpinnerItemById(spnNetworkType, lNetworkTypeId);

                    long lErjaReasonId = DatabaseHelper.GetLong(lCr_Info, "ErjaReasonId");
                    mErjaReasonId = lErjaReasonId;
                    DatabaseHelper.setSpinnerItemById(spnErjaReason, lErjaReasonId);

                    String lSubscriptionCode = DatabaseHelper.GetString(lCr_Info, "SubscriptionCode");
                    txtSubscriptionCode.setText(lSubscriptionCode);

                    String lSubscriberFileNo = DatabaseHelper.GetString(lCr_Info, "SubscriberFileNo");
                    txtSubscriberFileNo.setText(lSubscriberFileNo);

                    String lSubscriberRamz = DatabaseHelper.GetString(lCr_Info, "SubscriberRamz");
                    txtSubscriberRamz.setText(lSubscriberRamz);

                    String lSerialNo_Contor = DatabaseHelper.GetString(lCr_Info, "SerialNo_Contor");
                    txtSerialNo_Contor.setText(lSerialNo_Contor);

                    String lSerialNo_Polomb = DatabaseHelper.GetString(lCr_Info, "SerialNo_Polomb");
                    txtSerialNo_Polomb.setText(lSerialNo_Polomb);

                    String lSerialNo_Polomb_New = DatabaseHelper.GetString(lCr_Info, "SerialNo_Polomb_New");
                    txtSerialNo_Polomb_New.setText(lSerialNo_Polomb_New);
                }
                else if(lUWRT == CAppEnums.UndoneWorkReasonTypes.Duplicate)
                {
                    this.rbDuplicate.setChecked(true);
                    // Restoring the id lets IsSaveOK accept the duplicate reason without picking
                    // the outage again.
                    this.mDuplicateRequestId = DatabaseHelper.GetLong(lCr_Info, "DuplicateRequestId");

                    String lDuplicateRequestInfo = DatabaseHelper.GetString(lCr_Info, "DuplicateRequestInfo");
                    this.lblDupOutageInfo.setText(lDuplicateRequestInfo);

                }
                else if(lUWRT == CAppEnums.UndoneWorkReasonTypes.Undone)
                {
                    this.rbUndone.setChecked(true);

                    long lUndoneReasonId = DatabaseHelper.GetLong(lCr_Info, "UndoneReasonId");
                    DatabaseHelper.setSpinnerItemById(spnUndoneReason,lUndoneReasonId);

                }



            }
        } catch (Exception ex)
        {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    /**
     * Returns true only when the job is on call, the GPS fix is valid and the checked reason has
     * its required inputs. The first two checks throw at once. Field problems are collected as "-
     * " prefixed fragments and thrown together. Any exception becomes an error dialog and a false
     * result.
     */
    private boolean IsSaveOK()
    {

        boolean lIsOK = true;
        String lMsg = "";

        try
        {
            if (!(CStatus.OnCallId > 0))
                throw new Exception(getString(R.string.clause_must_oncall));

            if (!CStatus.IsValidGPS())
                throw new Exception(getString(R.string.clause_gps_not_valid));

            // getCheckedRadioButtonId returns -1 when no reason is checked. Each later branch then
            // misses, so only the "choose a reason" fragment is reported.
            int lUndoneRadioId = rgUndoneReason.getCheckedRadioButtonId();
            if (lUndoneRadioId == -1)
            {
                lMsg += "- لطفا دلیل عدم انجام را انتخاب نمایید";

            }

            // Spinner item ids come from the lookup tables, so an id of 0 or less counts as no
            // selection. The bad-voltage reason has no required input and no branch here.
            if (lUndoneRadioId == R.id.rbAnotherArea)
            {
                long lAreaId = spnArea.getSelectedItemId();
                if (lAreaId <= 0)
                {
                    lMsg += "- ناحیه مرتبط خاموشی";
                }
            } else if (lUndoneRadioId == R.id.rbNoTajhiz)
            {
                long lUndoneWorkReasonId = spnUndoneWorkReason.getSelectedItemId();
                if (lUndoneWorkReasonId <= 0)
                {
                    lMsg += "- تجهیز مورد نیاز";
                }
            } else if (lUndoneRadioId == R.id.rbErja)
            {
                long lReferToId = spnReferTo.getSelectedItemId();
                long lNetworkTypeId = spnNetworkType.getSelectedItemId();
                long lErjaReasonId = spnErjaReason.getSelectedItemId();

                if (lReferToId <= 0)
                {
                    lMsg += "- واحد اجرایی مرتبط";
                }

                if (lNetworkTypeId <= 0)
                {
                    lMsg += "- نوع شبکه ارجاع";
                }

                if (lErjaReasonId <= 0)
                {
                    lMsg += "- علت ارجاع";
                }

            } else if (lUndoneRadioId == R.id.rbDuplicate)
            {
                if (mDuplicateRequestId <= 0)
                {
                    lMsg += "- خاموشی تکراری";
                }

            } else if (lUndoneRadioId == R.id.rbUndone)
            {
                long lUndoneReasonId = spnUndoneReason.getSelectedItemId();
                if(lUndoneReasonId <= 0)
                {
                    lMsg += "- علت عدم انجام کار";
                }
            }

            // Fragments build up in order. For example, erja with all three spinners empty yields
            // "- A- B- C" as one message.
            if (!lMsg.isEmpty())
            {
                throw new Exception(lMsg);
            }
        } catch (Exception ex)
        {

            lIsOK = false;

            String lMsg1 = ex.getMessage();

            // Putting a newline before every "- " splits the fragments onto separate lines. For
            // example, "- A- B" becomes "\n- A\n- B" under the heading string.
            lMsg1 = getString(R.string.clause_please_do_works) + "\n" + lMsg1.replace("- ", "\n- ");

            DialogBox.ShowError(mContext, lMsg1, getString(R.string.word_error));
        } catch (Throwable e)
        {
            lIsOK = false;
        }

        return lIsOK;

    }

    /**
     * Validates first, then builds two records. The TblEkipUndoneWork row gets the on-call id, job
     * id, GPS date and time, reason id and comment. The TblEkipUndoneWorkInfo values hold the
     * per-reason detail. Both are stored locally, the server command is queued and the job status
     * changes to Undone. It returns true on success and false when validation fails or any step
     * throws.
     */
    private boolean SaveUndoneInfo()
    {
        if (!IsSaveOK())
            return false;

        boolean lIsSaveOK = false;

        // Defaults of 0 and "" mean that reasons which do not set a value still send 0 or an empty
        // string in the server command.
        long lUndoneWorkReasonId = 0;
        CAppEnums.UndoneWorkReasonTypes lUndoneWorkReasonType = CAppEnums.UndoneWorkReasonTypes.None;
        long lRelatedAreaId = 0;
        long lReferToId = 0;
        long lNetworkTypeId = 0;
        long lErjaReasonId = 0;
        long lUndoneReasonId = 0;
        String lSubscriptionCode = "";
        String lSubscriberFileNo = "";
        String lSubscriberRamz = "";
        String lSerialNo_Contor = "";
        String lSerialNo_Polomb = "";
        String lSerialNo_Polomb_New = "";
        int lUndoneRadioId = 0;
        boolean lIsErjaWithDC = false;

        try
        {

            CGpsService.GpsInfo lGPSInfo = CGpsService.getLastLocation();

            RadioGroup rgUndoneReason = (RadioGroup) findViewById(R.id.rgUndoneReason);
            lUndoneRadioId = rgUndoneReason.getCheckedRadioButtonId();

            // When an info row already exists for this job, its columns are copied into lCV first.
            // Columns for reasons other than the current one are kept alongside the new values.
            String lSQL = "SELECT * FROM TblEkipUndoneWorkInfo WHERE EkipUndoneWorkId = " + mJobId;
            Cursor lCrInfo = DatabaseHelper.ExecSQl(lSQL);
            ContentValues lCV = new ContentValues();

            if (lCrInfo.getCount() > 0)
            {
                DatabaseUtils.cursorRowToContentValues(lCrInfo, lCV);
            }
            else
            {
                lCV.put("EkipUndoneWorkId",mJobId);
            }


            // Stores the checked radio button's view id as given by the layout.
            lCV.put("UndoneRadioId",lUndoneRadioId);

            if(lUndoneRadioId == R.id.rbAnotherArea)
            {
                lUndoneWorkReasonType = CAppEnums.UndoneWorkReasonTypes.AnotherArea;
                lRelatedAreaId = spnArea.getSelectedItemId();

                lCV.put("RelatedAreaId",lRelatedAreaId);
            }

            else if (lUndoneRadioId == R.id.rbNoTajhiz)
            {
                // This reason id goes only into the TblEkipUndoneWork row, through
                // UndoneWorkReasonId, and not into lCV.
                lUndoneWorkReasonType = CAppEnums.UndoneWorkReasonTypes.NeedForTajhiz;
                lUndoneWorkReasonId = spnUndoneWorkReason.getSelectedItemId();

            }
            else if(lUndoneRadioId == R.id.rbBadVoltageForEkip)
            {
                lUndoneWorkReasonType = CAppEnums.UndoneWorkReasonTypes.MPOutage;

            }
            else if (lUndoneRadioId == R.id.rbErja)
            {
                lUndoneWorkReasonType = CAppEnums.UndoneWorkReasonTypes.Erja;
                lReferToId = spnReferTo.getSelectedItemId();
                lCV.put("ReferToId",lReferToId);

                lIsErjaWithDC = chkIsErjaWithDC.isChecked();
                lCV.put("IsErjaWithDC",lIsErjaWithDC);

                lNetworkTypeId = spnNetworkType.getSelectedItemId();
                lCV.put("NetworkTypeId",lNetworkTypeId);

                lErjaReasonId = spnErjaReason.getSelectedItemId();
                lCV.put("ErjaReasonId",lErjaReasonId);

                lSubscriptionCode = txtSubscriptionCode.getText().toString().trim();
                lSubscriberFileNo = txtSubscriberFileNo.getText().toString().trim();
                lSubscriberRamz = txtSubscriberRamz.getText().toString().trim();
                lSerialNo_Contor = txtSerialNo_Contor.getText().toString().trim();
                lSerialNo_Polomb = txtSerialNo_Polomb.getText().toString().trim();
                lSerialNo_Polomb_New = txtSerialNo_Polomb_New.getText().toString().trim();

                // Each serial is cut to its first 20 characters. For example, a 25-character value
                // keeps only characters 1 to 20. The cut value is used in both the local row and
                // the server command.
                if(lSerialNo_Contor.length() > 20)
                {
                    lSerialNo_Contor = lSerialNo_Contor.substring(0,20);
                }

                if(lSerialNo_Polomb.length() > 20)
                {
                    lSerialNo_Polomb = lSerialNo_Polomb.substring(0,20);
                }

                if(lSerialNo_Polomb_New.length() > 20)
                {
                    lSerialNo_Polomb_New = lSerialNo_Polomb_New.substring(0,20);
                }

                lCV.put("SubscriptionCode", lSubscriptionCode);
                lCV.put("SubscriberFileNo", lSubscriberFileNo);
                lCV.put("SubscriberRamz", lSubscriberRamz);
                lCV.put("SerialNo_Contor", lSerialNo_Contor);
                lCV.put("SerialNo_Polomb", lSerialNo_Polomb);
                lCV.put("SerialNo_Polomb_New",lSerialNo_Polomb_New);

            }else if(lUndoneRadioId == R.id.rbDuplicate)
            {
                lUndoneWorkReasonType = CAppEnums.UndoneWorkReasonTypes.Duplicate;
                lCV.put("DuplicateRequestId",mDuplicateRequestId);
                lCV.put("DuplicateRequestInfo",mDuplicateRequestInfo);
            }
            else if(lUndoneRadioId == R.id.rbUndone)
            {
                lUndoneWorkReasonType = CAppEnums.UndoneWorkReasonTypes.Undone;
                lUndoneReasonId = spnUndoneReason.getSelectedItemId();
                lCV.put("UndoneReasonId",lUndoneReasonId);
            }

            // Every branch, or None when no branch matched, supplies the type id read back by
            // LoadInfo.
            lCV.put("UndoneWorkReasonTypeId",lUndoneWorkReasonType.getValue());

            // Single quotes are doubled here. This doubled text goes into the local Comment column
            // and, quoted, into the command.
            String lComments = txtComment.getText().toString().replace("'", "''");

            // Gets the job's TblEkipUndoneWork row from mDs, filtered by JobId. The setters below
            // fill it before SaveTable persists it.
            DataRow lRow = mProducer.FetchRow(mDs, "TblEkipUndoneWork", "JobId = " + mJobId, String.valueOf(mJobId));

            lRow.setItemValue("OnCallId", CStatus.OnCallId);
            lRow.setItemValue("JobId", mJobId);
            // The local row stores the full Miladi date-time plus the Shamsi date and time
            // strings. The server command uses getMiladiDate.
            lRow.setItemValue("DataEntryDT", lGPSInfo.GPSDateTime.getMiladiDT());
            lRow.setItemValue("DataEntryDatePersian", lGPSInfo.GPSDateTime.getShamsiDate());
            lRow.setItemValue("DataEntryTime", lGPSInfo.GPSDateTime.getTime());
            lRow.setItemValue("UndoneWorkReasonId", lUndoneWorkReasonId);
            lRow.setItemValue("Comment", lComments);

            // The dataset table is saved before the info insert. If the insert throws, the catch
            // shows the error and false is returned.
            mDs.SaveTable(this.mDb, "TblEkipUndoneWork");

            DatabaseHelper.mDatabase.insertOrThrow("TblEkipUndoneWorkInfo","",lCV);

            String lComments1;
            // An empty comment is sent as an unquoted NULL. Otherwise the comment is wrapped in
            // single quotes, for example "it's" becomes 'it''s'.
            if (lComments.isEmpty())
                lComments1 = "NULL";
            else
                lComments1 = String.format("'%s'", lComments);


            // Text fields are quoted in the command, so single quotes are doubled
            lSQL = String.format("exec Homa.spEkipUndoneWork;2 @aOnCallId = %s, @aJobId = %s, @aDataEntryDT = '%s', @aUndoneWorkReasonId = %s, @aUndoneWorkReasonTypeId = %s, @aRelatedAreaId = %s, @aDuplicateRequestId = %s, @aUndoneReasonId = %s, @aReferToId = %s, @aNetworkTypeId = %s, @aErjaReasonId = %s, @aSubscriptionCode = '%s', @aSubscriberFileNo = '%s', @aSubscriberRamz = '%s', @aSerialNo_Contor = '%s', @aSerialNo_Polomb = '%s', @aSerialNo_Polomb_New = '%s', @aComment = %s,@aIsErjaWithDC = %s",
                    CStatus.OnCallId,
                    mJobId,
                    lGPSInfo.GPSDateTime.getMiladiDate(),
                    lUndoneWorkReasonId,
                    lUndoneWorkReasonType.getValue(),
                    lRelatedAreaId,
                    mDuplicateRequestId,
                    lUndoneReasonId,
                    lReferToId,
                    lNetworkTypeId,
                    lErjaReasonId,
                    lSubscriptionCode.replace("'", "''"),
                    lSubscriberFileNo.replace("'", "''"),
                    lSubscriberRamz.replace("'", "''"),
                    lSerialNo_Contor.replace("'", "''"),
                    lSerialNo_Polomb.replace("'", "''"),
                    lSerialNo_Polomb_New.replace("'", "''"),
                    lComments1,
                    lIsErjaWithDC);

            // The finished command text is handed to CTaskManager rather than run here. The %s of
            // the boolean renders it as true or false.
            CTaskManager.AddTask(lSQL);

            // After this the job status is Undone, so a later LoadInfo hides the undone button and
            // shows the stored entry time.
            ChangeJobStatus(mJobId, CAppEnums.JobStatus.Undone, false);

            return true;

        } catch (Exception ex)
        {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }

        return lIsSaveOK;
    }

    /**
     * Gives each reason radio its own RadioListener, attaches SpinnerListener only to the network
     * type spinner, and wires the three buttons. Any exception is shown in a dialog.
     */
    private void CreateListeners()
    {
        try
        {
            this.rbAnotherArea.setOnCheckedChangeListener(new RadioListener());
            this.rbNoTajhiz.setOnCheckedChangeListener(new RadioListener());
            this.rbErja.setOnCheckedChangeListener(new RadioListener());
            this.rbDuplicate.setOnCheckedChangeListener(new RadioListener());
            this.rbUndone.setOnCheckedChangeListener(new RadioListener());
            this.rbBadVoltageForEkip.setOnCheckedChangeListener(new RadioListener());

            Spinner spnNetworkType = (Spinner)findViewById(R.id.spnNetworkType);
            spnNetworkType.setOnItemSelectedListener(new SpinnerListener());

            // The activity closes only when the save returns true. On failure it stays open with
            // the error dialog already shown.
            btnUndone.setOnClickListener((View v) ->
            {
                if (SaveUndoneInfo())
                    finish();
            });

            this.btnSelectDupOutage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks OutageListActivity for the HomaDuplicates list for this job. The pick
                    // comes back to onActivityResult under Activity_Outage_List.
                    Intent lIntent = new Intent(WorkUndoneActivity.this,OutageListActivity.class);
                    lIntent.putExtra("OutageListType", CEnums.OutageListTypes.HomaDuplicates.getValue());
                    lIntent.putExtra("JobId",mJobId);

                    startActivityForResult(lIntent, Activity_Outage_List);
                }
            });

            btnFetchSubInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FetchSubscriberInfo();
                }
            });

        } catch (Exception ex)
        {
            DialogBox.ShowError(mContext, ex.getMessage());
        }
    }

    /**
     * Hides every reason section, including the erja subscriber block. RadioListener calls this
     * before showing one section, so at most one section is visible. Exceptions are ignored.
     */
    private void HideAllUndoneSectoins()
    {
        try
        {
            this.lytAnotherArea.setVisibility(View.GONE);
            this.lytNoTajhiz.setVisibility(View.GONE);
            this.lytErja.setVisibility(View.GONE);
            this.lytDuplicate.setVisibility(View.GONE);
            this.lytUndone.setVisibility(View.GONE);

            // The subscriber block is made visible only by SpinnerListener, when the network type
            // is SUBS.
            this.lytErjaSubscriberInfo.setVisibility(View.GONE);
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }


    }

    /**
     * Runs the subscriber lookup command through CCommandResult. A loading image is shown while it
     * runs, and the callback fills the file number, ramz and subscription code fields. An
     * exception while building or starting the command is shown as an error.
     */
    private void FetchSubscriberInfo()
    {
        try
        {
            // The job id alone identifies the subscriber for the server procedure.
            String lSQL = "exec Homa.spGetSubscriberInfo @aJobId = " + mJobId;

            CCommandResult lCR = new CCommandResult(new CCommandResult.OnRunFinish()
            {
                @Override
                public void OnMakeTableFinish(String aErrorMessage)
                {
                }

                @Override
                public void OnRunCommandFinished(JSONObject aResult)
                {
                    // The image is looked up again inside the callback and only hidden if found.
                    ImageView imgLoading = (ImageView) findViewById(R.id.imgLoading);
                    if (imgLoading != null)
                        imgLoading.setVisibility(View.GONE);

                    JSONObject lJO = aResult;
                    // A null or empty JSON result shows an error dialog and leaves the fields
                    // unchanged.
                    if(lJO != null && lJO.length() != 0)
                    {
                        lJO.optString("SubscriberCode");
                        String lRamzCode = lJO.optString("RamzCode");
                        String lFileNo = lJO.optString("FileNo");
                        String lBillingID = lJO.optString("BillingID");

                        // BillingID fills the subscription code field, RamzCode fills the ramz
                        // field and FileNo fills the file number field.
                        txtSubscriberFileNo.setText(lFileNo);
                        txtSubscriberRamz.setText(lRamzCode);
                        txtSubscriptionCode.setText(lBillingID);
                    }
                    else
                    {
                        DialogBox.ShowError(mContext,"پاسخی از سرور دریافت نشد");
                    }

                }
            });

            try
            {
                // If the image is missing or its drawable is not Animatable, the exception is
                // ignored and the command still runs.
                ImageView lLA = (ImageView) findViewById(R.id.imgLoading);
                lLA.setVisibility(View.VISIBLE);

                Drawable lImage = lLA.getDrawable();
                ((Animatable) lImage).start();
            }
            catch(Exception ex)
            {
                ex.getMessage();
            }

            lCR.runCommand(lSQL, false);


        }
        catch(Exception ex)
        {
            DialogBox.ShowError(mContext,ex.getMessage());
        }

    }

    /**
     * Handles only the duplicate-outage pick. Cancelled results, and results carrying other
     * request codes, leave the previous duplicate in place.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == Activity_Outage_List && resultCode == RESULT_OK)
        {
            String lRequestNo = data.getStringExtra("RequestNumber");
            // A missing RequestId reads as 0.
            long lRequestId = data.getLongExtra("RequestId",0);

            // Choosing the job's own request is refused. For example, with mRequestId 500 a
            // returned 500 shows the error, while 501 is stored.
            if(lRequestId != mRequestId)
            {
                mDuplicateRequestId = lRequestId;
                mDuplicateRequestInfo = String.format("خاموشی مرتبط: %s",lRequestNo);

                this.lblDupOutageInfo.setText(mDuplicateRequestInfo);
            }
            else
            {
                DialogBox.ShowError(mContext,"خاموشی انتخاب شده با خاموشی جاری یکسان است. لطفا یک خاموشی دیگر انتخاب نمایید.");
            }
        }
    }

    /**
     * Handles both directions of a check change. Only the newly checked button, with isChecked
     * true, is acted on, so unchecking the previous button does nothing.
     */
    private class RadioListener implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            int lRadioButtonId = buttonView.getId();
            if (isChecked)
            {

                // Clears every section first, so switching reasons never leaves two sections
                // visible.
                HideAllUndoneSectoins();

                if (lRadioButtonId == R.id.rbAnotherArea)
                {
                    lytAnotherArea.setVisibility(View.VISIBLE);
                } else if (lRadioButtonId == R.id.rbNoTajhiz)
                {
                    lytNoTajhiz.setVisibility(View.VISIBLE);
                }
                else if (lRadioButtonId == R.id.rbBadVoltageForEkip)
                {
                    // This reason has no extra section to show
                }
                else if (lRadioButtonId == R.id.rbErja)
                {
                    lytErja.setVisibility(View.VISIBLE);
                }
                else if (lRadioButtonId == R.id.rbDuplicate)
                {
                    lytDuplicate.setVisibility(View.VISIBLE);

                }
                else if (lRadioButtonId == R.id.rbUndone)
                {
                    lytUndone.setVisibility(View.VISIBLE);
                }


            }
        }
    }


    /**
     * Reacts only to the network type spinner, the one spinner it is attached to. It refills the
     * erja reasons and toggles the subscriber block.
     */
    private class SpinnerListener implements AdapterView.OnItemSelectedListener
    {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            if (parent.getId() == R.id.spnNetworkType)
            {
                Spinner spnErjaReason = (Spinner) findViewById(R.id.spnErjaReason);

                // Keeps erja reasons whose NetworkTypeId is 0 or the chosen item id. For example,
                // choosing id 3 loads the rows with 0 plus the rows with 3.
                Cursor lCr = mProducer.GetTable("Tbl_ErjaReason","NetworkTypeId IN (0,'"+id+"')");
                DatabaseHelper.setSpinnerItems(spnErjaReason, lCr, "ErjaReason", mContext);

                // Reselects the reason restored by LoadInfo after each refill, as long as one was
                // saved.
                if(mErjaReasonId > 0)
                {
                    DatabaseHelper.setSpinnerItemById(spnErjaReason,mErjaReasonId);
                }



                // Only the SUBS network type shows the subscriber fields. Any other type hides
                // them.
                if(id == CEnums.NetworkTypes.SUBS.getValue())
                {
                    lytErjaSubscriberInfo.setVisibility(View.VISIBLE);
                }
                else
                {
                    lytErjaSubscriberInfo.setVisibility(View.GONE);
                }

            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    }

}
