/*
 * Lets the user request invalidation of an allow for one job, or record that invalidation by hand
 * with a written reason. onCreate reads the job and outage identifiers from the Intent. onResume
 * binds the views once and draws the current status through ShowAllowInfo. While the status is
 * pending, a Timer re-sends the same Homa.spGetAllow command every ten seconds until a reply moves
 * the status out of that range. Each reply and each manual entry is written both to
 * TblRequestAllow and to mAllowStatusId, which every later tap, poll and redraw reads.
 */
package com.lorvinex.homa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvinex.homa.Classes.CAppEnums;
import com.lorvinex.taclibrary.Classes.CCommandResult;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.Classes.CTaskManager;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Tools.FlowLayout;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class InvalidateAllowActivity extends HomaActivity {

    private TextView lblAllowInfo;
    private EditText txtManualAllowNumber;
    private TextView lblAllowStatus;
    private Button btnRequestAllow;
    private ImageView imgAllowSttaus;
    private CheckBox chkIsManualAllow;
    private TextView lblManualAllowNumber;

    /**
     * Job sent in every command and local row; it stays -1 when the Intent has no JobId extra.
     */
    private long mJobId = -1;
    /**
     * The one status id the screen acts on. SendAllowRequest and SaveManualAllowNumber read it to
     * decide whether to finish. Replies and manual saves overwrite it before redrawing.
     */
    private int mAllowStatusId = CAppEnums.AllowStatus.Invalidation_None.getValue();
    private int mOutageTypeId = 0;
    private int mDisconnectGroupId = 0;
    private int mDisconnectGroupSetId = 0;
    /**
     * Guards the one-time view lookup and listener setup in onResume, so later resumes only redraw
     * the status.
     */
    private boolean mIsFirst = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SetContentFrgagmet(R.layout.fragment_allow_request);
        final Intent lIntent = getIntent();
        mJobId = lIntent.getLongExtra("JobId",-1);
        // A missing extra gives 0, which the check below turns into Invalidation_None if it falls
        // under Invalidation_New.
        int lAllowStatusId = lIntent.getIntExtra("AllowStatusId",0);
        mOutageTypeId = lIntent.getIntExtra("OutageTypeId",0);
        mDisconnectGroupId = lIntent.getIntExtra("DisconnectGroupId",0);
        mDisconnectGroupSetId = lIntent.getIntExtra("DisconnectGroupSetId",0);


        try {
            mAllowStatusId = lAllowStatusId;
            // Any id below Invalidation_New counts as no request at all. ShowAllowInfo applies the
            // same rule.
            if (mAllowStatusId < CAppEnums.AllowStatus.Invalidation_New.getValue())
                mAllowStatusId = CAppEnums.AllowStatus.Invalidation_None.getValue() ;
        }catch (Exception ex){
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIsFirst) {
            // The views must be bound before the ShowAllowInfo call below, since it writes to
            // lblAllowInfo, imgAllowSttaus and btnRequestAllow.
            lblAllowInfo = findViewById(R.id.lblAllowInfo);
            lblAllowStatus = findViewById(R.id.lblAllowStatus);
            lblManualAllowNumber = findViewById(R.id.lblManualAllowNumber);
            chkIsManualAllow = findViewById(R.id.chkIsManualAllow);
            imgAllowSttaus = findViewById(R.id.imgAllowSttaus);
            btnRequestAllow = findViewById(R.id.btnRequestAllow);
            txtManualAllowNumber = findViewById(R.id.txtManualAllowNumber);
            lblAllowStatus.setText("وضعیت ابطال اجازه کار:");
            btnRequestAllow.setText("ارسال درخواست ابطال اجازه کار");
            chkIsManualAllow.setText("ثبت دستی ابطال اجازه کار");
            lblManualAllowNumber.setText("توضیحات");
            txtManualAllowNumber.setLayoutParams(new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT,FlowLayout.LayoutParams.WRAP_CONTENT));
        }
        // Runs on every resume, not just the first. If the status is pending and no timer exists,
        // this call starts polling again.
        ShowAllowInfo(mAllowStatusId,"");
        if (mIsFirst) {
            mIsFirst = false;
            final CheckBox chkIsManualAllow = (CheckBox) findViewById(R.id.chkIsManualAllow);
            chkIsManualAllow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    FlowLayout lytManualAllow = findViewById(R.id.lytManualAllow);
                    // Checking the box switches to manual entry: it shows the manual layout and
                    // hides the request button and status icon. Unchecking restores them.
                    lytManualAllow.setVisibility(isChecked ? FlowLayout.VISIBLE : FlowLayout.GONE);
                    // Manage Buit and Alow Status
                    Button btnRequestAllow = findViewById(R.id.btnRequestAllow);
                    ImageView imgAllowSttaus = findViewById(R.id.imgAllowSttaus);
                    btnRequestAllow.setVisibility(isChecked ? Button.GONE : Button.VISIBLE);
                    imgAllowSttaus.setVisibility(isChecked ? Button.GONE : Button.VISIBLE);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops this screen's timer so it does not keep calling back into a destroyed activity.
        if (AllowTimer != null) {
            AllowTimer.cancel();
            AllowTimer.purge();
            AllowTimer = null;
        }

    }

    /**
     * Maps a status id to text, icon and button label, then starts or stops polling. Callers pass
     * "" as aAllowInfo when there is no extra text, because isEmpty is called on it. Any
     * exception, including a missing on-call id, ends in an error dialog rather than propagating.
     */
    private void ShowAllowInfo(int aAllowStatusId, String aAllowInfo) {
        String lInfo = "";
        try {
            CAppEnums.AllowStatus lAllowStatus = CAppEnums.AllowStatus.from(aAllowStatusId);
            if (aAllowStatusId < CAppEnums.AllowStatus.Invalidation_New.getValue())
                lAllowStatus = CAppEnums.AllowStatus.Invalidation_None;
            // Info text
            lInfo += lAllowStatus.getMessage();
            if (!aAllowInfo.isEmpty())
                lInfo += " - " + aAllowInfo;
            lblAllowInfo.setText(lInfo);
            // Manage Buit and Alow Status
            if (lAllowStatus == CAppEnums.AllowStatus.Invalidation_None) {
                imgAllowSttaus.setVisibility(ImageView.GONE);
            } else if (lAllowStatus.getValue() < CAppEnums.AllowStatus.Invalidation_Rejected.getValue()) {
                imgAllowSttaus.setVisibility(ImageView.VISIBLE);
                imgAllowSttaus.setImageDrawable(getDrawable(R.drawable.waiting));
                btnRequestAllow.setText(R.string.clause_check_invalidate_status);
            } else if (lAllowStatus.getValue() == CAppEnums.AllowStatus.Invalidation_Rejected.getValue()) {
                imgAllowSttaus.setVisibility(ImageView.VISIBLE);
                imgAllowSttaus.setImageDrawable(getDrawable(R.drawable.rejected));
                btnRequestAllow.setText(R.string.clause_send_invalidate_allow);
            } else if (lAllowStatus == CAppEnums.AllowStatus.Invalidation_Accepted) {
                imgAllowSttaus.setVisibility(ImageView.VISIBLE);
                imgAllowSttaus.setImageDrawable(getDrawable(R.drawable.accept));
                btnRequestAllow.setText(R.string.OK);
            }
            // Poll while the request is pending, otherwise stop polling
            if ((lAllowStatus != CAppEnums.AllowStatus.Invalidation_None) && (lAllowStatus.getValue() < CAppEnums.AllowStatus.Invalidation_Rejected.getValue())) {
                // An existing timer is kept, so repeated redraws while pending never stack
                // pollers. A new one needs a positive OnCallId, or the throw below shows an error
                // and nothing is scheduled.
                if (AllowTimer == null) {
                    if (CStatus.OnCallId <= 0)
                        throw new Exception(getString(R.string.clause_must_oncall));
                    AllowTimer = new Timer("HomaAllowTimer");
                    // First tick after 10 ms, then every 10000 ms, so a pending request is re-sent
                    // about six times a minute until a reply leaves the pending range.
                    AllowTimer.schedule(new CheckAllowTimer(), 10, 10000);
                }
            } else {
                if (AllowTimer != null) {
                    AllowTimer.cancel();
                    AllowTimer.purge();
                    AllowTimer = null;
                }
            }
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    // Re-sends the allow request on the UI thread, skipping a tick while one is still running
    private class CheckAllowTimer extends TimerTask {
        /**
         * Per-task flag, so it only guards ticks of this one timer.
         */
        private boolean mIsLoading = false;

        @Override
        public void run() {
            runOnUiThread(() -> {
                if (mIsLoading) return;
                // The flag is only read and written on the UI thread, so a tick that arrives while
                // SendAllowRequest is still running returns without sending. Without a view, the
                // command runs in the background and its reply is handled later, on the UI thread.
                try {
                    mIsLoading = true;
                    SendAllowRequest(null);
                } catch (Throwable ex) {
                }
                mIsLoading = false;
            });
        }
    }

    /**
     * This screen's own polling timer, so a new instance never polls through an old one's. onDestroy
     * and the non-pending branch of ShowAllowInfo both cancel it and set it back to null.
     */
    private Timer AllowTimer = null;

    /**
     * Handles both button taps and timer ticks, which pass a null view. Once the status is
     * Invalidation_Accepted, the button only closes the screen with RESULT_OK and sends nothing.
     */
    public void SendAllowRequest(View view) {
        try {
            if (CStatus.OnCallId <= 0)
                throw new Exception(getString(R.string.clause_must_oncall));
            CAppEnums.AllowStatus lAllowStatus = CAppEnums.AllowStatus.from(mAllowStatusId);
            if (lAllowStatus == CAppEnums.AllowStatus.Invalidation_Accepted) {
                setResult(RESULT_OK);
                finish();
                return;
            }
            // The same command serves the first request and each status check; the reply's
            // AllowStatusId decides what the screen shows next.
            String lSQL = String.format("exec Homa.spGetAllow  @aOnCallId = %s,@aJobId = %s,@aOutageTypeId = %s,@aDisconnectGroupId = %s,@aDisconnectGroupSetId = %s,@aIsInvalidation = 1",
                    CStatus.OnCallId, mJobId, mOutageTypeId, mDisconnectGroupId, mDisconnectGroupSetId);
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
                        if ((aResult == null) || (aResult.length() == 0)) {
                            throw new Exception("وضعیت درخواست ابطال اجازه کار از سرور قابل دریافت نمی\u200cباشد.");
                        }
                        // optString yields "" for a missing key, so a reply without AllowStatusId
                        // makes parseInt throw, and the catch shows it as an error.
                        String lASId = aResult.optString("AllowStatusId");
                        String lAllowInfo = aResult.optString("AllowInfo");
                        int lAllowStatusId = Integer.parseInt(lASId);
                        // Records the job's latest status locally with SQLite INSERT OR REPLACE.
                        String lSQL = String.format("INSERT OR REPLACE INTO TblRequestAllow(%s) VALUES (%s,%s)",
                                "JobId,AllowStatusId",
                                mJobId, lAllowStatusId);
                        DatabaseHelper.ExecNoneQuery(lSQL);
                        // The field must be updated before ShowAllowInfo so that the next tap or
                        // poll sees the new status. Leaving the pending range stops the timer
                        // there.
                        mAllowStatusId = lAllowStatusId;
                        ShowAllowInfo(lAllowStatusId, lAllowInfo);
                    } catch (Exception ex) {
                        DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
                    }
                }
            };
            if (view == null)
                new CCommandResult(lOnReply).runCommand(lSQL, false);
            else
                lOnReply.OnRunCommandFinished(new CCommandResult().runCommand(lSQL));
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    /**
     * Records an invalidation by hand. If the status is already Accepted or Manual, it just
     * returns RESULT_OK and closes.
     */
    public void SaveManualAllowNumber(View view) {
        try {
            if (CStatus.OnCallId <= 0)
                throw new Exception(getString(R.string.clause_must_oncall));
            CAppEnums.AllowStatus lAllowStatus = CAppEnums.AllowStatus.from(mAllowStatusId);
            if ((lAllowStatus == CAppEnums.AllowStatus.Invalidation_Accepted) ||
                    (lAllowStatus == CAppEnums.AllowStatus.Invalidation_Manual)) {
                setResult(RESULT_OK);
                finish();
                return;
            }
            final EditText txtManualInvaliadtionReason = findViewById(R.id.txtManualAllowNumber);
            String lManualInvaliadtionReason = txtManualInvaliadtionReason.getText().toString();
            // An empty reason is refused with an error dialog; nothing is queued or stored.
            if (lManualInvaliadtionReason.isEmpty())
                throw new Exception("لطفا توضیحات مربوط به علت ثبت دستی ابطال اجازه کار را مشخص نمایید");
            // Single quotes in the reason are doubled so it stays one quoted literal; for example,
            // it's becomes it''s.
            String lSQL = String.format("exec Homa.spGetAllow  @aOnCallId = %s,@aJobId = %s,@aOutageTypeId = %s,@aDisconnectGroupId = %s,@aDisconnectGroupSetId = %s,@aIsManualAllow = 1,@aManualAllowNumber = '',@aIsInvalidation = 1,@aManualInvalidateReason = '%s'",
                    CStatus.OnCallId, mJobId, mOutageTypeId, mDisconnectGroupId, mDisconnectGroupSetId, lManualInvaliadtionReason.replace("'", "''"));
            // The command is handed to CTaskManager.AddTask instead of being run here, so no reply
            // is awaited. The status below is set to Invalidation_Manual locally without a server
            // answer.
            CTaskManager.AddTask(lSQL);
            lAllowStatus = CAppEnums.AllowStatus.Invalidation_Manual;
            int lAllowStatusId = lAllowStatus.getValue();
            lSQL = String.format("INSERT OR REPLACE INTO TblRequestAllow(%s) VALUES (%s,%s)",
                    "JobId,AllowStatusId",
                    mJobId, lAllowStatusId);
            DatabaseHelper.ExecNoneQuery(lSQL);
            mAllowStatusId = lAllowStatusId;
            // Redraws and settles the timer for the Manual status before the screen closes with
            // RESULT_OK.
            ShowAllowInfo(lAllowStatusId, lAllowStatus.getMessage());
            setResult(RESULT_OK);
            finish();
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

}
