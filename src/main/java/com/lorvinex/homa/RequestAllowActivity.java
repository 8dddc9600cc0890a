/*
 * Lets the user get a work permission for one job, either by asking the server through the
 * Homa.spGetAllow command or by entering a permission number by hand. The job and outage ids come
 * from the starting Intent, and mAllowStatusId holds the current status. ShowAllowInfo turns that
 * status into the label text, status image and button caption, and starts or stops a Timer. While
 * the status is pending, that Timer re-sends the request on the UI thread. An accepted or manual
 * status closes the screen with RESULT_OK.
 */
package com.lorvinex.homa;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvinex.homa.Classes.CAppEnums;
import com.lorvinex.homa.Classes.CAppEnums.AllowStatus;
import com.lorvinex.taclibrary.Classes.CCommandResult;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.Classes.CTaskManager;
import com.lorvinex.taclibrary.DataHelpers.DataSet;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Tools.FlowLayout;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RequestAllowActivity extends HomaActivity {

    private SQLiteDatabase mDb = DatabaseHelper.mDatabase;
    private DataSet mDs = CStatus.MainDataset;

    /**
     * Request parameters read once from the Intent extras. A missing extra leaves -1 for the job
     * and 0 for the others, and these values are still sent to the server unchanged.
     */
    private long mJobId = -1;
    private int mAllowStatusId = 0;
    private int mOutageTypeId = 0;
    private int mDisconnectGroupId = 0;
    private int mDisconnectGroupSetId = 0;

    /**
     * Makes onResume attach the checkbox listener only on the first resume, so returning to the
     * screen does not register it again.
     */
    private boolean mIsFirst = true;

    /**
     * This screen's own poller, so a new instance never polls through an old one's. It is
     * cancelled when the status stops being pending and in onDestroy.
     */
    private Timer AllowTimer = null;

    /**
     * Copies the Intent extras into fields. The status shown on screen is rendered later, in
     * onResume, so it also runs after returning from another screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SetContentFrgagmet(R.layout.fragment_allow_request);

        Intent lIntent = getIntent();
        mJobId = lIntent.getLongExtra("JobId",-1);
        int lAllowStatusId = lIntent.getIntExtra("AllowStatusId",0);
        mOutageTypeId = lIntent.getIntExtra("OutageTypeId",0);
        mDisconnectGroupId = lIntent.getIntExtra("DisconnectGroupId",0);
        mDisconnectGroupSetId = lIntent.getIntExtra("DisconnectGroupSetId",0);
        try{
            mAllowStatusId = lAllowStatusId;
        }catch (Exception ex){
            DialogBox.ShowError(mContext,ex.getMessage(),getString(R.string.word_error));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume with an empty extra text, so the label shows only the status
        // message, and a pending status restarts polling if no poller is running.
        ShowAllowInfo(mAllowStatusId,"");


        if (mIsFirst){
            mIsFirst = false;


            // Checking the box shows the manual number entry and hides the request button and
            // status image; unchecking reverses both.
            CheckBox chkIsManualAllow = findViewById(R.id.chkIsManualAllow);
            chkIsManualAllow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    FlowLayout lytManualAllow = findViewById(R.id.lytManualAllow);
                    lytManualAllow.setVisibility(isChecked ? View.VISIBLE : View.GONE);

                    Button btnRequestAllow = findViewById(R.id.btnRequestAllow);
                    ImageView imgAllowSttaus = findViewById(R.id.imgAllowSttaus);

                    btnRequestAllow.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                    imgAllowSttaus.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                }
            });

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops polling so the timer no longer calls back into a destroyed screen.
        if (AllowTimer != null){
            AllowTimer.cancel();
            AllowTimer.purge();
            AllowTimer = null;
        }
    }

    /**
     * Maps the status to the UI and manages polling. For example, a status below Rejected shows
     * the waiting image and a check-status caption and starts polling; Rejected shows the rejected
     * image with a send-request caption and stops it; None hides the image and stops it. An
     * unknown id or a pending status with no on-call id ends in an error dialog.
     */
    private void ShowAllowInfo(int aAllowStatusId, String aAllowInfo){
        String lInfo = "";
        TextView lblAllowInfo = findViewById(R.id.lblAllowInfo);
        ImageView imgAllowSttaus = findViewById(R.id.imgAllowSttaus);
        Button btnRequestAllow = findViewById(R.id.btnRequestAllow);

        try{
            CAppEnums.AllowStatus lAllowStatus = AllowStatus.from(aAllowStatusId);
            lInfo += lAllowStatus.getMessage();
            // The extra text is appended only when present, giving "message - info".
            if (!aAllowInfo.isEmpty()){
                lInfo += " - " + aAllowInfo;
            }
            lblAllowInfo.setText(lInfo);

            if (lAllowStatus  == AllowStatus.None){
                imgAllowSttaus.setVisibility(View.GONE);
            }else if (lAllowStatus.getValue() < AllowStatus.Rejected.getValue()){
                imgAllowSttaus.setVisibility(View.VISIBLE);
                imgAllowSttaus.setImageDrawable(getDrawable(R.drawable.waiting));
                btnRequestAllow.setText(R.string.clause_check_allow_status);
            }else if (lAllowStatus.getValue() == AllowStatus.Rejected.getValue()){
                imgAllowSttaus.setVisibility(View.VISIBLE);
                imgAllowSttaus.setImageDrawable(getDrawable(R.drawable.rejected));
                btnRequestAllow.setText(R.string.clause_send_request_allow);
            }else if (lAllowStatus  == AllowStatus.Accepted){
                imgAllowSttaus.setVisibility(View.VISIBLE);
                imgAllowSttaus.setImageDrawable(getDrawable(R.drawable.accept));
                btnRequestAllow.setText(R.string.OK);
            }

            // Statuses that are None or at or above Rejected end polling; all others count as
            // pending.
            if(lAllowStatus  == AllowStatus.None ||
                    lAllowStatus.getValue() >= AllowStatus.Rejected.getValue()){
                if (AllowTimer != null){
                    AllowTimer.cancel();
                    AllowTimer.purge();
                    AllowTimer = null;
                }
            }else {
                // Pending statuses are polled periodically until the server answers
                if (AllowTimer == null) {
                    // Polling is refused without an on-call id, because every request sends that
                    // id to the server.
                    if (CStatus.OnCallId <= 0){
                        throw new Exception(getString(R.string.clause_must_oncall));
                    }
                    AllowTimer = new Timer("HomaAllowTimer");
                    // The first check runs after 10 ms, then every 10000 ms.
                    AllowTimer.schedule(new CheckAllowTimer(),10,10000);
                }
            }
        }catch (Exception ex){
            DialogBox.ShowError(mContext,ex.getMessage(),getString(R.string.word_error));
        }
    }


    /**
     * Called by a button tap with a view, or by the poller with null. An Accepted status only
     * closes the screen with RESULT_OK; otherwise the server is asked for the current permission
     * status.
     */
    public void SendAllowRequest(View view) {
        try {
            if (CStatus.OnCallId <= 0){
                throw new Exception(getString(R.string.clause_must_oncall));
            }

            CAppEnums.AllowStatus lAllowStatus = CAppEnums.AllowStatus.from(mAllowStatusId);
            if (lAllowStatus == AllowStatus.Accepted){
                setResult(RESULT_OK);
                finish();
                return;
            }

            // Every value is a number formatted into the text of the command, so no quoting is
            // applied.
            String lSQL = String.format("exec Homa.spGetAllow  @aOnCallId = %s,@aJobId = %s,@aOutageTypeId = %s," +
                            "@aDisconnectGroupId = %s,@aDisconnectGroupSetId = %s",
                    CStatus.OnCallId,mJobId,mOutageTypeId,mDisconnectGroupId,mDisconnectGroupSetId);

            // The reply is handled on the UI thread. A tap waits for it; a tick of the poller (no view)
            // runs the command on a background thread.
            CCommandResult.OnRunFinish lOnReply = new CCommandResult.OnRunFinish() {
                @Override
                public void OnMakeTableFinish(String aErrorMessage) {
                }

                @Override
                public void OnRunCommandFinished(JSONObject aResult) {
                    // A reply to a screen already destroyed would start a poller nothing cancels.
                    if (isDestroyed()) return;
                    try {
                        // A null or empty reply counts as a failure and is shown as an error
                        // dialog.
                        if (aResult == null || aResult.length() == 0){
                            throw new Exception("وضعیت صدور اجازه کار از سرور قابل دریافت نمی\u200cباشد.");
                        }

                        String lASId =  aResult.optString("AllowStatusId");
                        String lAllowInfo =  aResult.optString("AllowInfo");

                        // optString gives an empty string for a missing key, so parseInt throws
                        // and the catch below shows the error instead of saving anything.
                        int lAllowStatusId = Integer.parseInt(lASId);
                        // Stores the latest status locally, for example VALUES (42,3) for job 42
                        // and status 3. INSERT OR REPLACE replaces a row only where the table's
                        // unique constraint matches.
                        String lSQL = String.format("INSERT OR REPLACE INTO TblRequestAllow(%s) VALUES (%s,%s)",
                                "JobId" + "," + "AllowStatusId",
                               mJobId, lAllowStatusId);

                        DatabaseHelper.ExecNoneQuery(lSQL);
                        // The field is updated before rendering so the next tap or poll sees the
                        // new status.
                        mAllowStatusId = lAllowStatusId;
                        ShowAllowInfo(lAllowStatusId,lAllowInfo);

                    }catch (Exception ex){
                        DialogBox.ShowError(mContext,ex.getMessage(),getString(R.string.word_error));
                    }
                }
            };
            if (view == null)
                new CCommandResult(lOnReply).runCommand(lSQL, false);
            else
                lOnReply.OnRunCommandFinished(new CCommandResult().runCommand(lSQL));

        }catch (Exception ex){
            DialogBox.ShowError(mContext,ex.getMessage(),getString(R.string.word_error));
        }
    }

    /**
     * Records a permission number typed by the user. An Accepted or Manual status only closes the
     * screen; otherwise an empty number is rejected with an error message.
     */
    public void SaveManualAllowNumber(View view) {
        try{

            if (CStatus.OnCallId <= 0){
                throw new Exception(getString(R.string.clause_must_oncall));
            }

            CAppEnums.AllowStatus lAllowStatus = CAppEnums.AllowStatus.from(mAllowStatusId);
            if (lAllowStatus == AllowStatus.Accepted  ||
                lAllowStatus == AllowStatus.Manual){
                setResult(RESULT_OK);
                finish();
                return;
            }

            EditText txtManualAllowNumber = findViewById(R.id.txtManualAllowNumber);
            String lManualAllowNumber = txtManualAllowNumber.getText().toString();
            if (lManualAllowNumber.isEmpty()){
                throw new Exception("لطفا شماره اجازه کار را مشخص نمایید");
            }


            // Single quotes are doubled so the number stays inside its SQL string; for example
            // 12'3 becomes '12''3'.
            String lSQL = String.format("exec Homa.spGetAllow  @aOnCallId = %s,@aJobId = %s,@aOutageTypeId = %s," +
                            "@aDisconnectGroupId = %s,@aDisconnectGroupSetId = %s,"+
                            "@aIsManualAllow = 1,@aManualAllowNumber = '%s'",
                    CStatus.OnCallId,mJobId,mOutageTypeId,mDisconnectGroupId,mDisconnectGroupSetId,
                    lManualAllowNumber.replace("'", "''"));

            //فقط ذخیره گردد و به سیستم اعزام اعمال گردد
            CTaskManager.AddTask(lSQL);

            // The status is set to Manual locally without waiting for the queued command.
            lAllowStatus = AllowStatus.Manual;
            int lAllowStatusId = lAllowStatus.getValue();

            lSQL = String.format("INSERT OR REPLACE INTO TblRequestAllow(%s) VALUES (%s,%s)",
                    "JobId" + "," + "AllowStatusId",
                    mJobId, lAllowStatusId);

            DatabaseHelper.ExecNoneQuery(lSQL);

            mAllowStatusId = lAllowStatusId;
            ShowAllowInfo(lAllowStatusId,lAllowStatus.getMessage());

            // The screen closes straight after saving.
            setResult(RESULT_OK);
            finish();

        }catch (Exception ex){
            DialogBox.ShowError(mContext,ex.getMessage(),getString(R.string.word_error));
        }


    }

    /**
     * Timer task for the poller. Timer runs it on its own thread, so the work is posted to the UI
     * thread, where views may be changed.
     */
    private class CheckAllowTimer extends TimerTask {
        private boolean mIsLoading = false;

        @Override
        public void run() {
            RequestAllowActivity.this.runOnUiThread(() -> {
                // mIsLoading skips a tick whose runnable finds an earlier send still in progress;
                // it is set and cleared within the same runnable.
                if (mIsLoading) return;
                try  {
                    mIsLoading = true;
                    // No view: SendAllowRequest runs the poller's command on a background thread.
                    SendAllowRequest(null);
                }catch (Throwable ex){
                }
                mIsLoading = false;
            });
        }
    }
}
