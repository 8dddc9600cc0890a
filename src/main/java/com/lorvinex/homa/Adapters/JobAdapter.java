/*
 * Binds one row of a job cursor to a list card: an icon picked from outage type, priority and
 * status, a status-colored strip, info texts, and the action buttons that fit the job's progress.
 * onCreateViewHolder inflates the card once and wires the base class's button listener, and
 * onBindViewHolder refills it for each row from mCursor. Button actions are tagged with a name and
 * the row's PkId through SetButtonAction, so clicks go to the listener set up at creation. Status
 * is compared by its numeric value, so the order of the JobStatus values decides which buttons and
 * check marks show.
 */
package com.lorvinex.homa.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvinex.homa.Classes.CAppEnums;
import com.lorvinex.homa.R;
import com.lorvinex.taclibrary.Adapters.TACAdapter;
import com.lorvinex.taclibrary.Adapters.ViewHolder;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;

public class JobAdapter extends TACAdapter {

    public JobAdapter(Cursor aJobCursor){
        super(aJobCursor,"JobId");
    }

    @Override
    public JobViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_job_list, parent, false);
        JobViewHolder lHolder = new JobViewHolder(view);
        // Styling and the click listener are set here, once per inflated card, so recycled holders
        // keep them and binding only has to change content.
        lHolder.SetStyles();
        lHolder.setOnButtonClickListener(new ButtonClickListener());
        return lHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The base bind runs first; the reads below take the current row from mCursor and the key
        // from lHolder.PkId, so they rely on what it sets up.
        super.onBindViewHolder(holder,position);

        // Any exception in the outer block ends binding for this row with the error dropped, so
        // views not yet set keep their earlier contents.
        try {
            final JobViewHolder lHolder = (JobViewHolder) holder;

            long lJobId = lHolder.PkId;
            Boolean lIsTamir = DatabaseHelper.GetBoolean(mCursor, "IsTamir");

            Context lContext = lHolder.mView.getContext();
            String lJobInfo = DatabaseHelper.GetString(mCursor, "RequestInfo");
            String lJobSpecialInfo = DatabaseHelper.GetString(mCursor, "SpecialInfo");
            String lJobSpecialInfoColor = DatabaseHelper.GetString(mCursor, "SpecialInfoColor");

            int lJobStatusId = DatabaseHelper.GetInt(mCursor, "CurrentJobStatusId");
            lHolder.jobStatus = CAppEnums.JobStatus.from(lJobStatusId);

            int lPriority = DatabaseHelper.GetInt(mCursor, "Priority");
            int lOutageTypeId = DatabaseHelper.GetInt(mCursor, "OutageTypeId");
            CAppEnums.OutageTypes lOutageType = CAppEnums.OutageTypes.from(lOutageTypeId);

            // Light outages always get a priority icon whatever the status. Priority 1, 2 or 3
            // picks the plain, urgent or highly urgent picture, and any other value, such as 0,
            // falls back to the plain one.
            if (lOutageType == CAppEnums.OutageTypes.Light) {
                if (lPriority == 1) {
                    lHolder.imgIcon.setImageResource(R.drawable.light_outage);
                } else if (lPriority == 2) {
                    lHolder.imgIcon.setImageResource(R.drawable.light_outage_urgent);
                } else if (lPriority == 3) {
                    lHolder.imgIcon.setImageResource(R.drawable.light_outage_hi_urgent);
                } else {
                    lHolder.imgIcon.setImageResource(R.drawable.light_outage);
                }
            } else {
                // Other outages show a priority icon only while the job has not reached work on
                // site (New, Accepted, ReceivedInCarPC, StartMove, ViewInCarPC); every other
                // status, including Arrived, Working, Done or Undone, shows the single working
                // icon.
                if (lHolder.jobStatus == CAppEnums.JobStatus.New
                        || lHolder.jobStatus == CAppEnums.JobStatus.Accepted
                        || lHolder.jobStatus == CAppEnums.JobStatus.ReceivedInCarPC
                        || lHolder.jobStatus == CAppEnums.JobStatus.StartMove
                        || lHolder.jobStatus == CAppEnums.JobStatus.ViewInCarPC) {
                    if (lPriority == 1) {
                        lHolder.imgIcon.setImageResource(R.drawable.outage);
                    } else if (lPriority == 2) {
                        lHolder.imgIcon.setImageResource(R.drawable.outage_urgent);
                    } else if (lPriority == 3) {
                        lHolder.imgIcon.setImageResource(R.drawable.outage_hi_urgent);
                    } else {
                        lHolder.imgIcon.setImageResource(R.drawable.outage);
                    }
                } else {
                    lHolder.imgIcon.setImageResource(R.drawable.outage_working);
                }
            }

            int lColor = FindJobColor(lHolder.jobStatus);
            // FindJobColor gives a color resource id, not a color, so it must be resolved through
            // the context before use.
            lHolder.viewStatus.setBackgroundColor(lContext.getColor(lColor));

            lHolder.JobInfo = lJobInfo;
            lHolder.lblInfo.setText(lHolder.JobInfo);

            // This inner try keeps a failure here from skipping the buttons below. For example, a
            // color string that Color.parseColor rejects throws after the text is already shown,
            // and the label keeps its earlier color.
            try {
                if (!lJobSpecialInfo.isEmpty()) {
                    lHolder.lblSpecialInfo.setText(lJobSpecialInfo);
                    lHolder.lblSpecialInfo.setVisibility(View.VISIBLE);

                    if (!lJobSpecialInfoColor.isEmpty()) {
                        int lTextColor = Color.parseColor(lJobSpecialInfoColor);
                        lHolder.lblSpecialInfo.setTextColor(lTextColor);
                    }

                } else {
                    lHolder.lblSpecialInfo.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.getMessage();
            }

            lHolder.SetButtonAction(lHolder.btnMap, "ShowOnMap", lJobId);

            // A status below Accepted means the job is not yet taken, so only accept and reject
            // are offered. From Accepted on, the four progress buttons replace them.
            if (lJobStatusId < CAppEnums.JobStatus.Accepted.getValue()) {
                lHolder.btnAcceptJob.setVisibility(View.VISIBLE);
                lHolder.btnRejectJob.setVisibility(View.VISIBLE);
                lHolder.btnJobStart.setVisibility(View.GONE);
                lHolder.btnJobArrive.setVisibility(View.GONE);
                lHolder.btnJobUndone.setVisibility(View.GONE);
                lHolder.btnJobWork.setVisibility(View.GONE);

                lHolder.SetButtonAction(lHolder.btnAcceptJob, "AcceptJob", lJobId);
                lHolder.SetButtonAction(lHolder.btnRejectJob, "RejectJob", lJobId);
            } else {
                lHolder.btnAcceptJob.setVisibility(View.GONE);
                lHolder.btnRejectJob.setVisibility(View.GONE);
                lHolder.btnJobStart.setVisibility(View.VISIBLE);
                lHolder.btnJobArrive.setVisibility(View.VISIBLE);
                lHolder.btnJobUndone.setVisibility(View.VISIBLE);
                lHolder.btnJobWork.setVisibility(View.VISIBLE);

                lHolder.SetButtonAction(lHolder.btnJobStart, "JobStart", lJobId);
                lHolder.SetButtonAction(lHolder.btnJobArrive, "JobArrive", lJobId);
                lHolder.SetButtonAction(lHolder.btnJobUndone, "JobUndone", lJobId);
                lHolder.SetButtonAction(lHolder.btnJobWork, "JobWork", lJobId);

                // Jobs flagged IsTamir get a different caption on the arrive button; the text is
                // set on both branches because the holder is reused between rows.
                if(lIsTamir) {
                    lHolder.btnJobArrive.setText(R.string.clause_arrive_job_tamir);
                }else {
                    lHolder.btnJobArrive.setText(R.string.clause_arrive_job);
                }

                // Each button gets a check mark or no icon on every bind, so a recycled card never
                // keeps an icon from another job. Start is marked from StartMove on and Arrive
                // from Arrived on.
                try {
                    if (lJobStatusId >= CAppEnums.JobStatus.StartMove.getValue()) {
                        lHolder.btnJobStart.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ok, 0, 0, 0);
                    } else {
                        lHolder.btnJobStart.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }

                    if (lJobStatusId >= CAppEnums.JobStatus.Arrived.getValue()) {
                        lHolder.btnJobArrive.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ok, 0, 0, 0);
                    } else {
                        lHolder.btnJobArrive.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }

                    if (lJobStatusId == CAppEnums.JobStatus.Undone.getValue()) {
                        lHolder.btnJobUndone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete, 0, 0, 0);
                    } else {
                        lHolder.btnJobUndone.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }

                    // Working shows the working icon on the work button and Done shows a check
                    // mark; any other status clears it.
                    if (lJobStatusId == CAppEnums.JobStatus.Working.getValue()) {
                        lHolder.btnJobWork.setCompoundDrawablesWithIntrinsicBounds(R.drawable.working, 0, 0, 0);
                    } else if (lJobStatusId == CAppEnums.JobStatus.Done.getValue()) {
                        lHolder.btnJobWork.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ok, 0, 0, 0);
                    } else {
                        lHolder.btnJobWork.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }

                    // An Undone job hides the work button, which was made visible just above.
                    if (lJobStatusId == CAppEnums.JobStatus.Undone.getValue()) {
                        lHolder.btnJobWork.setVisibility(View.GONE);
                    } else {
                        lHolder.btnJobWork.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }
        }catch (Exception ex){
            ex.getMessage();
        }
    }

    /**
     * Maps a status to a color resource id. None, New, ReceivedInCarPC and any other status not
     * listed keep the default job_new.
     */
    private int FindJobColor(CAppEnums.JobStatus aJobStatus){
        int lColor = R.color.job_new;
        try{
            if (aJobStatus == CAppEnums.JobStatus.ViewInCarPC) {
                lColor = R.color.job_view;
            } else if (aJobStatus == CAppEnums.JobStatus.StartMove) {
                lColor = R.color.job_start;
            } else if (aJobStatus == CAppEnums.JobStatus.Arrived) {
                lColor = R.color.job_arrive;
            } else if (aJobStatus == CAppEnums.JobStatus.Working) {
                lColor = R.color.job_working;
            } else if (aJobStatus == CAppEnums.JobStatus.Done) {
                lColor = R.color.job_done;
            } else if (aJobStatus == CAppEnums.JobStatus.Undone) {
                lColor = R.color.job_undone;
            } else if (aJobStatus == CAppEnums.JobStatus.Accepted) {
                lColor = R.color.job_accept;
            }
        }catch (Exception ex){
            ex.getMessage();
        }
        return lColor;
    }

    /**
     * Card holder for one job; its views are looked up once in the constructor and reused on every
     * bind.
     */
    public class JobViewHolder extends TACViewHolder{
        String JobInfo ="";
        View viewStatus;
        TextView lblInfo, lblSpecialInfo;
        Button btnAcceptJob, btnRejectJob, btnJobStart, btnJobArrive, btnJobUndone, btnJobWork,btnMap;
        ImageView imgIcon;
        /**
         * Stays None until the first bind sets it from the row's CurrentJobStatusId.
         */
        CAppEnums.JobStatus jobStatus;

        public JobViewHolder(View itemView){
            super(itemView);
            viewStatus = itemView.findViewById(R.id.viewStatus);
            lblInfo = itemView.findViewById(R.id.lblInfo);
            lblSpecialInfo = itemView.findViewById(R.id.lblSpecialInfo);
            btnAcceptJob= itemView.findViewById(R.id.btnAcceptJob);
            btnRejectJob= itemView.findViewById(R.id.btnRejectJob);
            btnJobStart= itemView.findViewById(R.id.btnJobStart);
            btnJobArrive= itemView.findViewById(R.id.btnJobArrive);
            btnJobUndone= itemView.findViewById(R.id.btnJobUndone);
            btnJobWork= itemView.findViewById(R.id.btnJobWork);
            btnMap= itemView.findViewById(R.id.btnMap);
            imgIcon= itemView.findViewById(R.id.imgIcon);

            jobStatus = CAppEnums.JobStatus.None;
        }
        @Override
        public String toString() {
            // Appends the bound request text to the base description, which is empty until a bind
            // sets JobInfo.
            return super.toString() + JobInfo;
        }
    }

}
