/*
 * Edits one step of a multi-step reconnection and returns it to the calling screen in a result
 * Intent; it does not write the step to the database itself. onCreate reads the job, step and
 * feeder context from the launching Intent, attaches listeners, fills the spinners and then calls
 * LoadInfo. LoadInfo either prefills a new step (empty Guid) or loads an existing row from
 * TblMPMultiStep_Temp by Guid. SaveMultiStepInfo runs IsSaveOk and, if it passes, packs the fields
 * into extras and finishes with RESULT_OK. The radio buttons pick the step type and show the
 * matching layouts, and picking an MP post reloads the feeder spinner.
 */
package com.lorvinex.homa;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvinex.taclibrary.Classes.CGpsService;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Helpers.Strings;
import com.lorvinex.taclibrary.Helpers.tacDate;
import com.lorvinex.taclibrary.Helpers.tacHelpers;
import com.lorvinex.taclibrary.Tools.FlowLayout;

import java.util.Map;

public class MPMultiStepActivity extends AppCompatActivity {
    RadioGroup rgMultiStepType;
    RadioButton rbIsNotConnect;
    RadioButton rbIsConnect;
    RadioButton rbIsManovr;

    EditText txtConnectDate;
    EditText txtConnectTime;
    EditText txtCurrentValueConnect;
    EditText txtOffTransCount;
    EditText txtOnTransCount;
    EditText txtComment;

    Spinner spnMPPost;
    Spinner spnMPFeeder;
    Spinner spnOCEFRelayAction;

    FlowLayout lytManovrInfo;
    FlowLayout lytNotConnectInfo;
    FlowLayout lytConnectInfo;

    Context mContext = null;
    /**
     * Stays -1 when the caller sends no JobId; it is used in the step-number query for new steps.
     */
    long mJobId = -1;
    long mStepNumber = 0;
    /**
     * An empty Guid marks a new step; SaveMultiStepInfo assigns a fresh one before returning it.
     */
    String mGuid = "";
    /**
     * Post, feeder and relay ids use -1 for "none"; LoadInfo only restores a spinner selection
     * when the stored id is above -1.
     */
    int mMPPostId = -1;
    int mMPFeederId = -1;
    int mOCEFRelayActionId = -1;
    /**
     * Feeder of the whole job from the caller; it defaults to 0, which makes the "> 0" checks in
     * LoadInfo skip the transformer-count lookups.
     */
    int mMainMPFeederId = -1;

    /**
     * Present and previous load values from the caller; their ratio estimates the off-transformer
     * count for a first step.
     */
    float mCurrentValue = 0;
    float mPreCurrentValue = 0;
    private boolean mIsMPFeederDisconnected = false;
    private boolean mIsNotDisconnectFeeder = false;
    private boolean mIsTotalLPPostDisconnected = false;
    private boolean mIsConnectOccurred = false;
    /**
     * Off and on counts read from the previous step; they stay 0 when that step lacks them.
     */
    private int mLastOffTrans = 0;
    private int mLastOnTrans = 0;


    /**
     * Earlier steps of the job keyed by step number; a later step reads the entry for mStepNumber
     * - 1.
     */
    private Map<Long, ContentValues> mItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mp_multistep);
        // Keeps the activity open when the user touches outside its window.
        setFinishOnTouchOutside(false);

        mContext = this;
        rgMultiStepType = (RadioGroup) findViewById(R.id.rgMultiStepType);
        rbIsNotConnect = (RadioButton) findViewById(R.id.rbIsNotConnect);
        rbIsConnect = (RadioButton) findViewById(R.id.rbIsConnect);
        rbIsManovr = (RadioButton) findViewById(R.id.rbIsManovr);
        txtConnectDate = (EditText) findViewById(R.id.txtConnectDate);
        txtConnectTime = (EditText) findViewById(R.id.txtConnectTime);
        txtCurrentValueConnect = (EditText) findViewById(R.id.txtCurrentValueConnect);
        txtOffTransCount = (EditText) findViewById(R.id.txtOffTransCount);
        txtOnTransCount = (EditText) findViewById(R.id.txtOnTransCount);
        txtComment = (EditText) findViewById(R.id.txtComment);
        spnMPPost = (Spinner) findViewById(R.id.spnMPPost);
        spnMPFeeder = (Spinner) findViewById(R.id.spnMPFeeder);
        spnOCEFRelayAction = (Spinner) findViewById(R.id.spnOCEFRelayAction);
        lytManovrInfo = (FlowLayout) findViewById(R.id.lytManovrInfo);
        lytNotConnectInfo = (FlowLayout) findViewById(R.id.lytNotConnectInfo);
        lytConnectInfo = (FlowLayout) findViewById(R.id.lytConnectInfo);

        Intent lIntent = getIntent();

        mJobId = lIntent.getLongExtra("JobId", -1);
        mGuid = lIntent.getStringExtra("Guid");
        mStepNumber = lIntent.getLongExtra("StepNumber", 0);
        mMainMPFeederId = lIntent.getIntExtra("MPFeederId", 0);
        mCurrentValue = lIntent.getFloatExtra("CurrentValue", 0);
        mPreCurrentValue = lIntent.getFloatExtra("PreCurrentValue", 0);
        mIsMPFeederDisconnected = lIntent.getBooleanExtra("IsMPFeederDisconnected", false);
        mIsNotDisconnectFeeder = lIntent.getBooleanExtra("IsNotDisconnectFeeder", false);
        mIsTotalLPPostDisconnected = lIntent.getBooleanExtra("IsTotalLPPostDisconnected", false);
        mIsConnectOccurred = lIntent.getBooleanExtra("IsConnectOccurred", false);

        try{
            // The Items extra is cast without a check; if it fails, the exception is swallowed and
            // mItems is left unset.
            mItems = (Map<Long, ContentValues>) lIntent.getExtras().get("Items");
        }catch(Exception ex){
            String lMsg = ex.getMessage();
        }

        try{
            // An empty config value counts as true, so by default a job that already had a connect
            // cannot add a new not-connect step.
            String lOnlyBeforeConnect = tacHelpers.getConfig("IsOnlyBeforeConnect").toLowerCase();
            if(lOnlyBeforeConnect.isEmpty()) lOnlyBeforeConnect = "true";
            boolean lIsOnlyBeforeConnect = lOnlyBeforeConnect.equals("true");
            if(lIsOnlyBeforeConnect){
                if(mIsConnectOccurred){
                    rbIsNotConnect.setEnabled(false);
                }
            }
        }catch(Exception ex){
            String lMsg = ex.getMessage();
        }

        // Listeners are attached before the spinners are filled, so selecting an MP post,
        // including the selection LoadInfo restores, reloads the feeder spinner. LoadBaseInfo runs
        // before LoadInfo because LoadInfo selects spinner items by id.
        CreateListeners();
        LoadBaseInfo();
        LoadInfo();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void CreateListeners() {
        try {
            spnMPPost.setOnItemSelectedListener(new SpinnerListener());
            rbIsManovr.setOnCheckedChangeListener(new RadioListener());
            rbIsConnect.setOnCheckedChangeListener(new RadioListener());
            rbIsNotConnect.setOnCheckedChangeListener(new RadioListener());
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage());
        }
    }

    private void LoadBaseInfo() {
        try {
            // Load MP Post
            String lSQL = DatabaseHelper.getSelectQueryWithEmptyRow("Tbl_MPPost", "MPPost", "AreaId", "Name");
            Cursor lCr = DatabaseHelper.ExecSQl(lSQL);
            DatabaseHelper.setSpinnerItems(spnMPPost, lCr, "MPPostName", mContext);

            // Load OCEF Relay Action
            lSQL = DatabaseHelper.getSelectQueryWithEmptyRow("Tbl_OCEFRelayAction", "OCEFRelayAction");
            lCr = DatabaseHelper.ExecSQl(lSQL);
            DatabaseHelper.setSpinnerItems(spnOCEFRelayAction, lCr, "OCEFRelayAction", mContext);



        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage());
        }
    }

    private void LoadInfo() {

        if (mGuid.isEmpty()) {
            String lSQL = "";
            Cursor lCr;
            // Next step number is the highest non-deleted step plus one, e.g. steps 1 and 2 give
            // 3; IFNULL turns an empty job into 1.
            lCr= DatabaseHelper.ExecSQl("SELECT IFNULL(MAX(StepNumber),0) + 1 AS StepNumber FROM TblMPMultiStep_Temp WHERE JobId = " + mJobId + " AND (IsDelete IS NULL OR IsDelete = 0)");
            if(lCr.getCount() > 0)
                mStepNumber = DatabaseHelper.GetInt(lCr,"StepNumber");
            else
                mStepNumber = 1;

            try{      // Load OffTransCount From Transformer Count in LPPost Table
                // For the first step, the off-transformer count comes from how the caller says the
                // outage happened, and it is locked when filled.
                if(mStepNumber == 1) {
                    if (mIsTotalLPPostDisconnected) {
                        txtOffTransCount.setText("1");
                        txtOffTransCount.setEnabled(false);
                    }else{
                        if(mIsMPFeederDisconnected && mMainMPFeederId > 0){
                            // Counts LP posts on the main feeder; the field is only filled and
                            // locked when at least one row exists.
                            lSQL = String.format("SELECT * FROM Tbl_LPPost WHERE MPFeederId = '%s'", mMainMPFeederId);
                            lCr = DatabaseHelper.ExecSQl(lSQL);
                            if (lCr.getCount() > 0) {
                                int lLPPostCount = lCr.getCount();
                                txtOffTransCount.setText(String.valueOf(lLPPostCount));
                                txtOffTransCount.setEnabled(false);
                            }
                        }else if(mIsNotDisconnectFeeder && mMainMPFeederId > 0 && mPreCurrentValue > 0) {
                            lSQL = String.format("SELECT * FROM Tbl_LPPost WHERE MPFeederId = '%s'", mMainMPFeederId);
                            lCr = DatabaseHelper.ExecSQl(lSQL);
                            int lLPPostCount = lCr.getCount();
                            // Estimates the transformers off in proportion to the load ratio, e.g.
                            // current 30, previous 120 and 8 posts give round(0.25 * 8) = 2. The
                            // mPreCurrentValue > 0 check keeps the division from being by zero.
                            int lOffTrans = Math.round((mCurrentValue / mPreCurrentValue) * lLPPostCount);
                            if (lOffTrans > 0) {
                                txtOffTransCount.setText(String.valueOf(lOffTrans));
                                txtOffTransCount.setEnabled(false);
                            }
                        }
                    }
                }else{
                    // A later step starts from what was still off after the previous one, e.g.
                    // previous off 5 and on 3 give 2. If the previous step is not in mItems, the
                    // field stays empty and editable.
                    long lPrevStepNumber = mStepNumber - 1;
                    if(mItems.containsKey(lPrevStepNumber)){
                        ContentValues lCV = mItems.get(lPrevStepNumber);

                        Integer lOffTrans = lCV.getAsInteger("OffTransCount");
                        if(lOffTrans != null) mLastOffTrans = lOffTrans;
                        Integer lOnTrans = lCV.getAsInteger("OnTransCount");
                        if(lOnTrans != null) mLastOnTrans = lOnTrans;
                        int lNewOffTrans = mLastOffTrans - mLastOnTrans;
                        txtOffTransCount.setText(String.valueOf(lNewOffTrans));
                        txtOffTransCount.setEnabled(false);
                    }
                }
            }catch(Exception ex){
                String lMsg = ex.getMessage();
            }

            // A new step's date and time default to the timestamp of the last GPS fix, with the
            // date shown as a Shamsi date.
            CGpsService.GpsInfo lGPSInfo = CGpsService.getLastLocation();
            tacDate lGpsDT = lGPSInfo.GPSDateTime;

            txtConnectDate.setText(lGpsDT.getShamsiDate());
            txtConnectTime.setText(lGpsDT.getTime());

            // New steps stop here; the rest of the method loads a saved step.
            return;

        }
        String lSQL = "";
        Cursor lCr;
        try {
            lSQL = "SELECT * FROM TblMPMultiStep_Temp WHERE MPMultiStepGuid = '" + mGuid + "'";
            lCr = DatabaseHelper.ExecSQl(lSQL);
            if (lCr.getCount() == 0) {
                // A missing row raises an error that the catch below shows in an error dialog.
                throw new Exception("وصل چند مرحله‌ای مورد نظر یافت نشد");
            }
            Boolean lIsNotConnect = DatabaseHelper.GetBoolean(lCr,"IsNotConnect");
            Boolean lIsManovr = DatabaseHelper.GetBoolean(lCr,"IsManovr");
            // Not-connect takes precedence over maneuver, and connect is the fallback. Re-enabling
            // keeps a saved not-connect step selectable even if onCreate disabled the button.
            if(lIsNotConnect) {
                rbIsNotConnect.setChecked(true);
                rbIsNotConnect.setEnabled(true);
            }
            else if(lIsManovr) rbIsManovr.setChecked(true);
            else rbIsConnect.setChecked(true);

            String lConnectDate = DatabaseHelper.GetString(lCr,"ConnectDatePersian");
            String lConnectTime = DatabaseHelper.GetString(lCr,"ConnectTime");
            float lCurrentValue = DatabaseHelper.GetFloat(lCr,"CurrentValue");
            int lOffTrans = DatabaseHelper.GetInt(lCr,"OffTransCount");
            int lOnTrans = DatabaseHelper.GetInt(lCr,"OnTransCount");
            String lComments = DatabaseHelper.GetString(lCr,"Comments");
            mOCEFRelayActionId = DatabaseHelper.GetInt(lCr,"OCEFRelayActionId");

            mMPPostId = DatabaseHelper.GetInt(lCr,"MPPostId");
            mMPFeederId = DatabaseHelper.GetInt(lCr,"MPFeederId");

            // A blank stored date is replaced by the GPS date and time, and the stored time is
            // replaced along with it.
            if (lConnectDate == null || lConnectDate.isEmpty()) {
                CGpsService.GpsInfo lGPSInfo = CGpsService.getLastLocation();
                tacDate lGpsDT = lGPSInfo.GPSDateTime;

                lConnectDate = lGpsDT.getShamsiDate();
                lConnectTime = lGpsDT.getTime();
            }

            txtConnectDate.setText(lConnectDate);
            txtConnectTime.setText(lConnectTime);
            txtCurrentValueConnect.setText(String.valueOf(lCurrentValue));
            txtComment.setText(lComments);

            // Counts are only shown when not negative, and a positive off count is locked the same
            // way as for new steps.
            if(lOffTrans > -1)  txtOffTransCount.setText(String.valueOf(lOffTrans));
            if(lOnTrans > -1) txtOnTransCount.setText(String.valueOf(lOnTrans));

            if (lOffTrans > 0) {
                txtOffTransCount.setEnabled(false);
            }

            // Selecting the post reloads the feeders through SpinnerListener, which reselects
            // mMPFeederId. That is why the feeder id is kept in a field and not only set on the
            // next line.
            if(mMPPostId > -1)  DatabaseHelper.setSpinnerItemById(spnMPPost, mMPPostId);
            if(mMPFeederId > -1)  DatabaseHelper.setSpinnerItemById(spnMPFeeder, mMPFeederId);
            if(mOCEFRelayActionId > -1)  DatabaseHelper.setSpinnerItemById(spnOCEFRelayAction, mOCEFRelayActionId);

        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    /**
     * Collects each missing item as a "- " prefixed message and throws it so that one catch shows
     * a single dialog, turning each "- " into a new line. It returns false on any missing field
     * and also when a count fails to parse.
     */
    private boolean IsSaveOk() {
        boolean lIsOK = true;
        String lMsg = "";
        try {
            int lMultiStepTypeRId = rgMultiStepType.getCheckedRadioButtonId();

            if(lMultiStepTypeRId == -1) {
                lMsg += "- نوع وصل چند مرحله‌ای";
            }

            if(txtConnectDate.getText().toString().isEmpty()) {
                lMsg += "- تاریخ وصل";
            }
            if(txtConnectTime.getText().toString().isEmpty()) {
                lMsg += "- ساعت وصل";
            }
            // Load at connect time is required for every type except not-connect.
            if(lMultiStepTypeRId != R.id.rbIsNotConnect)
                if(txtCurrentValueConnect.getText().toString().isEmpty()) {
                    lMsg += "- مقدار بار به هنگام وصل";
                }

            if(lMultiStepTypeRId == R.id.rbIsNotConnect) {
                // An item id of -1 counts as no relay action chosen; the same rule applies to the
                // maneuver feeder below.
                if(spnOCEFRelayAction.getSelectedItemId() == -1) {
                    lMsg += "- عملکرد رله";
                }
            }

            if(lMultiStepTypeRId == R.id.rbIsManovr) {
                if(spnMPFeeder.getSelectedItemId() == -1) {
                    lMsg += "- فیدر مانور";
                }
            }

            int lOffTrans = 0;
            int lOnTrans = 0;
            if (!txtOffTransCount.getText().toString().isEmpty()) {
                // A non-numeric count makes parseInt throw, which the catch reports and treats as
                // not OK.
                lOffTrans = Integer.parseInt(txtOffTransCount.getText().toString());
            }
            if(!txtOnTransCount.getText().toString().isEmpty()){
                lOnTrans = Integer.parseInt(txtOnTransCount.getText().toString());
            }
            // Transformers turned on may not exceed those turned off, e.g. off 3 and on 4 is
            // rejected; empty fields count as 0.
            if(lOnTrans > lOffTrans) {
                lMsg += "- تعداد ترانس روشن شده نباید بیشتر از تعداد ترانس خاموش باشد";
            }

            if(!lMsg.isEmpty()) throw new Exception(lMsg);

        } catch (Exception ex) {
            lIsOK = false;
            lMsg = ex.getMessage();
            lMsg = this.getString(R.string.clause_please_do_works) +
                    "\n" + lMsg.replace("- ", "\n- ");
            DialogBox.ShowError(this, lMsg, getString(R.string.word_error));
        }
        return lIsOK;
    }

    /**
     * Takes a View so it can serve as a click handler; it returns early, leaving the activity
     * open, when validation fails.
     */
    public void SaveMultiStepInfo(View view) {
        boolean lIsSaveOK = IsSaveOk();
        if(!lIsSaveOK) return;

        try{

            int lMultiStepTypeRId = rgMultiStepType.getCheckedRadioButtonId();
            Boolean lIsManovr = lMultiStepTypeRId == R.id.rbIsManovr;
            Boolean lIsNotConnect = lMultiStepTypeRId == R.id.rbIsNotConnect;

            float lCurrentValue = 0;
            // Not-connect steps send a load of 0; other types strip the text through
            // Strings.GetNumericValue before parsing.
            if(!lIsNotConnect)
                lCurrentValue = Float.parseFloat(Strings.GetNumericValue(txtCurrentValueConnect.getText().toString()));

            if(mGuid.isEmpty()){
                // A new step receives its GUID here so the caller can key it.
                mGuid = tacHelpers.GetRandomUUID();
            }
            Intent lIntent = new Intent();
            lIntent.putExtra("StepNumber", mStepNumber);
            lIntent.putExtra("MPMultiStepGuid", mGuid);
            lIntent.putExtra("IsManovr", lIsManovr);
            lIntent.putExtra("IsNotConnect", lIsNotConnect);
            lIntent.putExtra("ConnectDatePersian", txtConnectDate.getText().toString());
            lIntent.putExtra("ConnectTime", txtConnectTime.getText().toString());
            lIntent.putExtra("CurrentValue", lCurrentValue);

            // Counts are only added when entered, so the caller sees no OffTransCount or
            // OnTransCount extra for blank fields.
            if(!txtOffTransCount.getText().toString().isEmpty())
                lIntent.putExtra("OffTransCount", Integer.parseInt(Strings.GetNumericValue(txtOffTransCount.getText().toString())));

            if(!txtOnTransCount.getText().toString().isEmpty())
                lIntent.putExtra("OnTransCount", Integer.parseInt(Strings.GetNumericValue(txtOnTransCount.getText().toString())));

            lIntent.putExtra("Comments", txtComment.getText().toString());

            // Spinner selections are sent as long item ids.
            lIntent.putExtra("MPPostId", spnMPPost.getSelectedItemId());
            lIntent.putExtra("MPFeederId", spnMPFeeder.getSelectedItemId());
            lIntent.putExtra("OCEFRelayActionId", spnOCEFRelayAction.getSelectedItemId());
            // The caller gets the step through this result; nothing is stored by this activity.
            setResult(RESULT_OK, lIntent);

            finish();


        }catch (Exception ex){
            // A parse failure here keeps the activity open and shows the error.
            DialogBox.ShowError(this, ex.getMessage(), getString(R.string.word_error));
        }

    }

    /**
     * Reacts only to the MP post spinner.
     */
    private class SpinnerListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (parent.getId() == R.id.spnMPPost) {
                // The feeder list is limited to feeders of the selected post or with MPPostId 0.
                // After each reload the remembered mMPFeederId is reselected, and it is -1 for new
                // steps.
                String lSQL = DatabaseHelper.getSelectQueryWithEmptyRow("Tbl_MPFeeder", "MPFeeder", "MPPostId", "Name");
                Cursor lCr = DatabaseHelper.ExecSQl(lSQL + " WHERE MPPostId IN (0,'" + id + "')");
                DatabaseHelper.setSpinnerItems(spnMPFeeder, lCr, "MPFeederName", mContext);
                DatabaseHelper.setSpinnerItemById(spnMPFeeder, mMPFeederId);
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Each radio button fires on both check and uncheck, and layouts are shown or hidden from
     * these events. For example, moving from not-connect to maneuver shows the connect layout on
     * the uncheck and the maneuver layout on the check. Checking connect hides the other two
     * layouts, while the connect layout itself is restored by the not-connect uncheck event.
     */
    private class RadioListener implements RadioButton.OnCheckedChangeListener{
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
            int lRadioButtonId = buttonView.getId();
            if(lRadioButtonId == R.id.rbIsManovr) {
                if (isChecked) {
                    lytManovrInfo.setVisibility(View.VISIBLE);
                } else {
                    lytManovrInfo.setVisibility(View.GONE);
                }
            }
            else if(lRadioButtonId == R.id.rbIsNotConnect) {
                if (isChecked) {
                    lytNotConnectInfo.setVisibility(View.VISIBLE);
                    lytConnectInfo.setVisibility(View.GONE);
                } else {
                    lytNotConnectInfo.setVisibility(View.GONE);
                    lytConnectInfo.setVisibility(View.VISIBLE);
                }
            }else if(lRadioButtonId == R.id.rbIsConnect){
                if (isChecked) {
                    lytNotConnectInfo.setVisibility(View.GONE);
                    lytManovrInfo.setVisibility(View.GONE);
                }
            }
        }
    }
}
