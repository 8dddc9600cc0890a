/*
 * Drives an outage-entry page whose spinners cascade from local database tables, and whose chosen
 * ids live in the shared mDataEntries bundle. onCreateView inflates the layout, builds
 * LightControls once, attaches listeners, fills the disconnect-group list, runs LoadPrimaryInfo
 * and, on first open only, restores a saved draft. LoadPrimaryInfo seeds mDataEntries from the
 * job, arrival and feeder rows when the job is below Working and no draft exists. SpinnerListener
 * then stores each selection under its spinner's key, reloads the child list filtered by that id
 * and reselects the child from the stored key. The chains are group, group set, reasons; and MP
 * post, MP feeder, LP post, LP feeder and trans.
 */
package com.lorvinex.homa;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorvinex.homa.Classes.CAppEnums;
import com.lorvinex.homa.Classes.OutageControls;
import com.lorvinex.homa.DB.CdbOutage;
import com.lorvinex.taclibrary.Classes.CGpsService;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Helpers.tacDate;
import com.lorvinex.taclibrary.Helpers.tacHelpers;

public class LightRequestFragmentOutage extends OutagePageFragment {
    //region private fields
    private CdbOutage mProducer = null;

    /**
     * Area of the job row; it and CStatus.AreaId are the only non-zero areas the post and feeder
     * lists accept. Every id field starts at -1 and stays there when its row or column cannot be
     * read.
     */
    private int mAreaId = -1;
    private int mMPPostId = -1;
    private int mMPFeederId = -1;
    private int mLPPostId = -1;
    private int mLPFeederId = -1;
    private int mDGId = -1;
    private int mDGSId = -1;
    /**
     * Disconnect date and time read from the job row. They are written into the text boxes on
     * every view creation.
     */
    private String mDisconnectDate = "";
    private String mDisconnectTime = "";

    //endregion

    public LightRequestFragmentOutage() {
    }

    /**
     * Passes the job id and draft bundle name to the parent, which supplies mJobId and
     * mDataEntries used throughout.
     */
    LightRequestFragmentOutage(long aJobId, String aBundleName) {
        super(aJobId, aBundleName);
    }

    /**
     * The producer must exist before onCreateView, because LoadBaseInfo, LoadPrimaryInfo and the
     * listener all query through it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProducer = new CdbOutage();
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        boolean lIsFirstOpen = mControls == null;

        // The view is inflated on first open, or again if mView was cleared, so a kept view is
        // reused.
        if (lIsFirstOpen || mView == null)
            mView = inflater.inflate(R.layout.fragment_light_request_outage, container, false);

        // Controls are built only once and bound to mDataEntries, so later openings keep the same
        // control object.
        if (lIsFirstOpen) {
            mControls = new LightControls(mView, mDataEntries);

        }
        // Runs on every onCreateView so the current view's spinners always carry listeners.
        CreateListeners();

        LoadBaseInfo();

        LoadPrimaryInfo();

        // Restoring comes last so the saved ids are applied after LoadBaseInfo and LoadPrimaryInfo
        // have filled the group and MP post lists.
        if (lIsFirstOpen)
            mControls.LoadDataFromBundle(mDataEntries);


        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //region create Listeners
    private void CreateListeners() {
        try {
            // One SpinnerListener type serves eight spinners by switching on the parent's id.
            // spnLPTrans gets no listener, so its id reaches the bundle only through
            // SaveDataToBundle.
            Spinner spinner = mView.findViewById(R.id.spnDisconnectGroup);
            spinner.setOnItemSelectedListener(new SpinnerListener());

            spinner = mView.findViewById(R.id.spnDisconnectGroupSet);
            spinner.setOnItemSelectedListener(new SpinnerListener());

            spinner = mView.findViewById(R.id.spnDisconnectReason);
            spinner.setOnItemSelectedListener(new SpinnerListener());

            spinner = mView.findViewById(R.id.spnDisconnectReasonReason);
            spinner.setOnItemSelectedListener(new SpinnerListener());

            spinner = mView.findViewById(R.id.spnMPPost);
            spinner.setOnItemSelectedListener(new SpinnerListener());

            spinner = mView.findViewById(R.id.spnMPFeeder);
            spinner.setOnItemSelectedListener(new SpinnerListener());

            spinner = mView.findViewById(R.id.spnLPPost);
            spinner.setOnItemSelectedListener(new SpinnerListener());

            spinner = mView.findViewById(R.id.spnLPFeeder);
            spinner.setOnItemSelectedListener(new SpinnerListener());
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage());
        }
    }
    //endregion

    //region load base information
    private void LoadBaseInfo() {
        try {
            Spinner spnDisconnectGroup = mView.findViewById(R.id.spnDisconnectGroup);
            // Only rows with DisconnectGroupId 0 or one of the four listed ids are offered.
            Cursor lCr = mProducer.GetTable("Tbl_DisconnectGroup", "DisconnectGroupId In (0, '5000','5001','5002','5003')");
            DatabaseHelper.setSpinnerItems(spnDisconnectGroup, lCr, "DisconnectGroup", mContext);

        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage());
        }
    }
    //endregion

    //region load Primary info
    private boolean LoadPrimaryInfo() {
        // Returned as true when the job has not reached Working; only then are spinners
        // preselected, with ids from the job rows when no draft is saved.
        boolean lIsNew = true;
        Spinner spnDisconnectGroup = null;
        Spinner spnMPPost = null;
        EditText txtDisconnectDate = null;
        EditText txtDisconnectTime = null;
        Cursor lCr, lCr_JS;
        int lJS;

        try {
            spnDisconnectGroup = mView.findViewById(R.id.spnDisconnectGroup);
            spnMPPost = mView.findViewById(R.id.spnMPPost);
            txtDisconnectDate = mView.findViewById(R.id.txtDisconnectDate);
            txtDisconnectTime = mView.findViewById(R.id.txtDisconnectTime);

            // Job row and status row are read by mJobId. A failure here shows the error and
            // returns true, so no field is read and the spinners are not preselected.
            lCr = mProducer.GetTable("Tbl_MyJobs", "JobId = " + mJobId);
            lCr_JS = mProducer.GetTable("Tbl_MyJobStatus", "JobId = " + mJobId);
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage());
            return lIsNew;
        }

        try {
            // A status row, when present, overrides the status on the job row. For example, a
            // status row at Working or above makes the job not new even if the job row's status is
            // lower.
            if (lCr_JS.getCount() > 0)
                lJS = DatabaseHelper.GetInt(lCr_JS, "JobStatusId");
            else
                lJS = DatabaseHelper.GetInt(lCr, "JobStatusId");

            if (lJS >= CAppEnums.JobStatus.Working.getValue())
                lIsNew = false;

            // Any failure from here on is swallowed, leaving the remaining fields at their
            // defaults. The three ids below are read only for new jobs, so other jobs keep -1.
            mAreaId = DatabaseHelper.GetInt(lCr, "AreaId");
            mDisconnectDate = DatabaseHelper.GetString(lCr, "DisconnectDatePersian");
            mDisconnectTime = DatabaseHelper.GetString(lCr, "DisconnectTime");
            if (lIsNew)
                mMPFeederId = DatabaseHelper.GetInt(lCr, "MPFeederId");
            if (lIsNew)
                mLPPostId = DatabaseHelper.GetInt(lCr, "LPPostId");
            if (lIsNew)
                mLPFeederId = DatabaseHelper.GetInt(lCr, "LPFeederId");
        } catch (Exception ex) {
        }

        try {
            // A saved draft keeps its own ids, which LoadDataFromBundle restores.
            if (lIsNew && mDataEntries.isEmpty()) {
                // These may store -1 when the job row lacked the column.
                mDataEntries.putLong("spnMPFeeder", mMPFeederId);
                mDataEntries.putLong("spnLPPost", mLPPostId);
                mDataEntries.putLong("spnLPFeeder", mLPFeederId);

                String lSQL = "SELECT * FROM TblEkipArrive WHERE JobId = " + mJobId;
                lCr = DatabaseHelper.ExecSQl(lSQL);
                try {
                    // Group and group set come from the arrival row for this job. If that read
                    // fails, both stay -1 and -1 is stored for the group set.
                    mDGId = DatabaseHelper.GetInt(lCr, "DisconnectGroupId");
                    mDGSId = DatabaseHelper.GetInt(lCr, "DisconnectGroupSetId");

                } catch (Exception ex) {
                }
                mDataEntries.putLong("spnDisconnectGroupSet", mDGSId);

                // The MP post is not on the job row; it is taken from the row of the job's MP
                // feeder.
                lSQL = "SELECT * FROM Tbl_MPFeeder WHERE MPFeederId = " + mMPFeederId;
                lCr = DatabaseHelper.ExecSQl(lSQL);
                mMPPostId = DatabaseHelper.GetInt(lCr, "MPPostId");
                mDataEntries.putLong("spnMPPost", mMPPostId);

                // A matching group-set row supplies the group and replaces the arrival row's
                // value. With mDGSId -1 no row matches, so the arrival value stays.
                lSQL = "SELECT * FROM Tbl_DisconnectGroupSet WHERE DisconnectGroupSetId = " + mDGSId;
                Cursor lCr_DGS = DatabaseHelper.ExecSQl(lSQL);
                if (lCr_DGS.getCount() > 0)
                    mDGId = DatabaseHelper.GetInt(lCr_DGS, "DisconnectGroupId");

                // The group key is written only for a real id, so a -1 never reaches the bundle.
                if (mDGId > -1)
                    mDataEntries.putLong("spnDisconnectGroup", mDGId);

                // Selecting the group leads SpinnerListener to load the group sets and pick
                // spnDisconnectGroupSet from the key stored above, so the keys must be in place
                // first.
                SetSpinnerSelectedId(spnDisconnectGroup, "spnDisconnectGroup");
            }

            // The MP post list keeps an empty row and rows whose AreaId is 0, the job's area or
            // the status area.
            String lSQL = DatabaseHelper.getSelectQueryWithEmptyRow("Tbl_MPPost", "MPPost", "AreaId", "Name");
            lSQL += " WHERE AreaId IN (0,'" + mAreaId + "','" + CStatus.AreaId + "')";

            Cursor lCr_MPPost = DatabaseHelper.ExecSQl(lSQL);

            DatabaseHelper.setSpinnerItems(spnMPPost, lCr_MPPost, "MPPostName", mContext);

            // Jobs at Working or later are not preselected here. On first open their selection
            // comes from LoadDataFromBundle.
            if (lIsNew)
                SetSpinnerSelectedId(spnMPPost, "spnMPPost");

            // Set on every view creation from the job row. On first open, draft values saved under
            // the same keys overwrite these.
            txtDisconnectDate.setText(mDisconnectDate);
            txtDisconnectTime.setText(mDisconnectTime);
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage());
        }
        return lIsNew;
    }
    //endregion

    private class SpinnerListener implements android.widget.AdapterView.OnItemSelectedListener {

        /**
         * Each branch stores the selected id under the spinner's own key before reloading
         * children. The child lists are filtered by that id or 0, so each list's empty row stays
         * available and the child is reselected from its stored key. A selection therefore ripples
         * down the chain.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            int lParentSpinnerId = parent.getId();
            Cursor lCr;
            String lSQL;

            if (lParentSpinnerId == R.id.spnDisconnectGroup) {
                mDataEntries.putLong("spnDisconnectGroup", id);

                // Group sets of group 0 are always included alongside those of the chosen group.
                lCr = mProducer.GetTable("Tbl_DisconnectGroupSet", "DisconnectGroupId IN (0, '" + id + "')");
                Spinner lSpinner = mView.findViewById(R.id.spnDisconnectGroupSet);
                DatabaseHelper.setSpinnerItems(lSpinner, lCr, "DisconnectGroupSet", mContext);
                SetSpinnerSelectedId(lSpinner, "spnDisconnectGroupSet");
            } else if (lParentSpinnerId == R.id.spnDisconnectGroupSet) {
                mDataEntries.putLong("spnDisconnectGroupSet", id);

                // Both reason lists depend only on the group set, not on the group.
                lCr = mProducer.GetTable("Tbl_DisconnectReason", "DisconnectGroupSetId IN (0, '" + id + "')");
                Spinner lSpinner = mView.findViewById(R.id.spnDisconnectReason);
                DatabaseHelper.setSpinnerItems(lSpinner, lCr, "DisconnectReason", mContext);
                SetSpinnerSelectedId(lSpinner, "spnDisconnectReason");

                lCr = mProducer.GetTable("Tbl_DisconnectReasonReason", "DisconnectGroupSetId IN (0, '" + id + "')");
                lSpinner = mView.findViewById(R.id.spnDisconnectReasonReason);
                DatabaseHelper.setSpinnerItems(lSpinner, lCr, "DisconnectReasonReason", mContext);
                SetSpinnerSelectedId(lSpinner, "spnDisconnectReasonReason");
            } else if (lParentSpinnerId == R.id.spnDisconnectReason) {
                mDataEntries.putLong("spnDisconnectReason", id);
            } else if (lParentSpinnerId == R.id.spnDisconnectReasonReason) {
                mDataEntries.putLong("spnDisconnectReasonReason", id);

            } else if (lParentSpinnerId == R.id.spnMPPost) {
                mDataEntries.putLong("spnMPPost", id);

                // getSelectQueryWithEmptyRow yields NULL for AreaId in its generated text.
                // Changing that to 0 lets such a row pass the AreaId IN (0, …) test, since NULL
                // never matches IN in SQL.
                lSQL = DatabaseHelper.getSelectQueryWithEmptyRow("Tbl_MPFeeder", "MPFeeder", "MPPostId", "Name", "AreaId");
                lSQL += " WHERE MPPostId IN (0,'" + id + "') AND AreaId IN (0,'" + mAreaId + "','" + CStatus.AreaId + "')";
                lSQL = lSQL.replace("NULL AS AreaId", "0 AS AreaId");

                lCr = DatabaseHelper.ExecSQl(lSQL);

                Spinner lSpinner = mView.findViewById(R.id.spnMPFeeder);
                DatabaseHelper.setSpinnerItems(lSpinner, lCr, "MPFeederName", mContext);
                SetSpinnerSelectedId(lSpinner, "spnMPFeeder");
            } else if (lParentSpinnerId == R.id.spnMPFeeder) {
                mDataEntries.putLong("spnMPFeeder", id);

                // The same 0-for-NULL substitution keeps the empty row in the LP post list.
                lSQL = DatabaseHelper.getSelectQueryWithEmptyRow("Tbl_LPPost", "LPPost", "MPFeederId", "Name", "AreaId");
                lSQL += " WHERE MPFeederId IN (0,'" + id + "') AND AreaId IN (0,'" + mAreaId + "','" + CStatus.AreaId + "')";
                lSQL = lSQL.replace("NULL AS AreaId", "0 AS AreaId");

                lCr = DatabaseHelper.ExecSQl(lSQL);

                Spinner lSpinner = mView.findViewById(R.id.spnLPPost);
                DatabaseHelper.setSpinnerItems(lSpinner, lCr, "LPPostName", mContext);
                SetSpinnerSelectedId(lSpinner, "spnLPPost");
            } else if (lParentSpinnerId == R.id.spnLPPost) {
                mDataEntries.putLong("spnLPPost", id);

                //Load LP Feeder
                lSQL = DatabaseHelper.getSelectQueryWithEmptyRow("Tbl_LPFeeder", "LPFeeder", "LPPostId", "Name", "IsLightFeeder,AreaId");
                // Only rows with IsLightFeeder '1' are offered; the replacement below gives the
                // empty row '1' so it survives the same filter.
                lSQL += " WHERE IsLightFeeder = '1' AND LPPostId IN (0,'" + id + "') AND AreaId IN (0,'" + mAreaId + "','" + CStatus.AreaId + "')";
                lSQL = lSQL.replace("NULL AS AreaId", "0 AS AreaId");
                lSQL = lSQL.replace("NULL AS IsLightFeeder", "'1' AS IsLightFeeder");

                lCr = DatabaseHelper.ExecSQl(lSQL);

                Spinner lSpinner = mView.findViewById(R.id.spnLPFeeder);
                DatabaseHelper.setSpinnerItems(lSpinner, lCr, "LPFeederName", mContext);
                SetSpinnerSelectedId(lSpinner, "spnLPFeeder");

                //Load Trans
                lSQL = DatabaseHelper.getSelectQueryWithEmptyRow("Tbl_LPTrans", "LPTrans", "LPPostId", "Name");
                lSQL += " WHERE LPPostId IN (0,'" + id + "')";
                // The generated column alias is renamed so the spinner can display the TransName
                // column.
                lSQL = lSQL.replace("LPTransName", "TransName");

                Cursor lCr_Trans = DatabaseHelper.ExecSQl(lSQL);
                lSpinner = mView.findViewById(R.id.spnLPTrans);
                DatabaseHelper.setSpinnerItems(lSpinner, lCr_Trans, "TransName", mContext);
                SetSpinnerSelectedId(lSpinner, "spnLPTrans");
            } else if (lParentSpinnerId == R.id.spnLPFeeder) {

                // The LP feeder is the end of its chain, so only the id is stored.
                mDataEntries.putLong("spnLPFeeder", id);
            }
        }

        /**
         * Leaves all stored ids unchanged.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Holds the page's widgets and copies their values to and from mData. LoadDataFromBundle
     * selects spinners by id, so the matching lists must already be filled.
     */
    private class LightControls extends OutageControls {
        //region fields
        public EditText txtDisconnectDate;
        public EditText txtDisconnectTime;
        public EditText txtComment;
        public Spinner spnDisconnectGroupSet;
        public Spinner spnDisconnectGroup;
        public Spinner spnDisconnectReason;
        public Spinner spnDisconnectReasonReason;
        public Spinner spnMPPost;
        public Spinner spnMPFeeder;
        public Spinner spnLPPost;
        public Spinner spnLPFeeder;
        public Spinner spnLPTrans;
        //endregion

        public LightControls(View aView, Bundle aBundle) {
            super(aView, aBundle);
            // With a null bundle no widget is looked up and every field stays null.
            if (aBundle == null)
                return;

            try {
                txtDisconnectDate = aView.findViewById(R.id.txtDisconnectDate);
                txtDisconnectTime = aView.findViewById(R.id.txtDisconnectTime);
                txtComment = aView.findViewById(R.id.txtComment);
                spnDisconnectGroupSet = aView.findViewById(R.id.spnDisconnectGroupSet);
                spnDisconnectGroup = aView.findViewById(R.id.spnDisconnectGroup);
                spnDisconnectReason = aView.findViewById(R.id.spnDisconnectReason);
                spnDisconnectReasonReason = aView.findViewById(R.id.spnDisconnectReasonReason);
                spnMPPost = aView.findViewById(R.id.spnMPPost);
                spnMPFeeder = aView.findViewById(R.id.spnMPFeeder);
                spnLPPost = aView.findViewById(R.id.spnLPPost);
                spnLPFeeder = aView.findViewById(R.id.spnLPFeeder);
                spnLPTrans = aView.findViewById(R.id.spnLPTrans);

            } catch (Exception ex) {
                DialogBox.ShowError(LightRequestFragmentOutage.this.mContext, ex.getMessage(),
                        LightRequestFragmentOutage.this.getString(R.string.word_error));
            }
        }

        @Override
        public Bundle SaveDataToBundle() {
            Bundle lBl = super.SaveDataToBundle();
            try {
                // The entry time is taken from the last GPS fix rather than the device clock.
                CGpsService.GpsInfo lGPSInfo = CGpsService.getLastLocation();
                tacDate lGpsDT = lGPSInfo.GPSDateTime;

                mData.putString("DataEntryDT", lGpsDT.getMiladiDate());

                mData.putString("txtDisconnectDate", txtDisconnectDate.getText().toString());
                mData.putString("txtDisconnectTime", txtDisconnectTime.getText().toString());
                mData.putString("txtComment", txtComment.getText().toString());

                // getSelectedItemId returns AdapterView.INVALID_ROW_ID (Long.MIN_VALUE) when
                // nothing is selected. Every negative id is stored as 0.
                long lDGId = spnDisconnectGroup.getSelectedItemId();
                long lDGSId = spnDisconnectGroupSet.getSelectedItemId();
                long lDRId = spnDisconnectReason.getSelectedItemId();
                long lDRRId = spnDisconnectReasonReason.getSelectedItemId();
                if (lDGId < 0) lDGId = 0;
                if (lDGSId < 0) lDGSId = 0;
                if (lDRId < 0) lDRId = 0;
                if (lDRRId < 0) lDRRId = 0;

                mData.putLong("spnDisconnectGroup", lDGId);
                mData.putLong("spnDisconnectGroupSet", lDGSId);
                mData.putLong("spnDisconnectReason", lDRId);
                mData.putLong("spnDisconnectReasonReason", lDRRId);

                long lMPPostId = spnMPPost.getSelectedItemId();
                long lMPFeederId = spnMPFeeder.getSelectedItemId();
                long lLPPostId = spnLPPost.getSelectedItemId();
                long lLPFeederId = spnLPFeeder.getSelectedItemId();
                long lLPTransId = spnLPTrans.getSelectedItemId();

                if (lMPPostId < 0) lMPPostId = 0;
                if (lMPFeederId < 0) lMPFeederId = 0;
                if (lLPPostId < 0) lLPPostId = 0;
                if (lLPFeederId < 0) lLPFeederId = 0;
                if (lLPTransId < 0) lLPTransId = 0;

                mData.putLong("spnMPPost", lMPPostId);
                mData.putLong("spnMPFeeder", lMPFeederId);
                mData.putLong("spnLPPost", lLPPostId);
                mData.putLong("spnLPFeeder", lLPFeederId);
                mData.putLong("spnLPTrans", lLPTransId);

                // Item counts of both reason spinners are saved alongside their selections.
                mData.putLong("spnCount_DisconnectReason", tacHelpers.getSpinnerItemCount(spnDisconnectReason));
                mData.putLong("spnCount_DisconnectReasonReason", tacHelpers.getSpinnerItemCount(spnDisconnectReasonReason));
            } catch (Exception ex) {
                DialogBox.ShowError(LightRequestFragmentOutage.this.mContext, ex.getMessage(),
                        LightRequestFragmentOutage.this.getString(R.string.word_error));
            }
            return lBl;
        }

        /**
         * Only keys present in mData are applied, so a partial draft leaves the other widgets as
         * LoadPrimaryInfo set them. Stored longs are narrowed to int for setSpinnerItemById.
         */
        @Override
        public void LoadDataFromBundle(Bundle aBundle) {
            super.LoadDataFromBundle(aBundle);

            // Returns after the parent has loaded, without touching any widget, when the bundle is
            // null.
            if (aBundle == null)
                return;

            try {
                if (mData.containsKey("txtDisconnectDate"))
                    txtDisconnectDate.setText(mData.getString("txtDisconnectDate"));
                if (mData.containsKey("txtDisconnectTime"))
                    txtDisconnectTime.setText(mData.getString("txtDisconnectTime"));
                if (mData.containsKey("txtComment"))
                    txtComment.setText(mData.getString("txtComment"));

                if (mData.containsKey("spnDisconnectGroup"))
                    DatabaseHelper.setSpinnerItemById(spnDisconnectGroup, (int) mData.getLong("spnDisconnectGroup"));

                if (mData.containsKey("spnDisconnectGroupSet"))
                    DatabaseHelper.setSpinnerItemById(spnDisconnectGroupSet, (int) mData.getLong("spnDisconnectGroupSet"));

                if (mData.containsKey("spnDisconnectReason"))
                    DatabaseHelper.setSpinnerItemById(spnDisconnectReason, (int) mData.getLong("spnDisconnectReason"));

                if (mData.containsKey("spnDisconnectReasonReason"))
                    DatabaseHelper.setSpinnerItemById(spnDisconnectReasonReason, (int) mData.getLong("spnDisconnectReasonReason"));

                if (mData.containsKey("spnMPPost"))
                    DatabaseHelper.setSpinnerItemById(spnMPPost, (int) mData.getLong("spnMPPost"));

                if (mData.containsKey("spnMPFeeder"))
                    DatabaseHelper.setSpinnerItemById(spnMPFeeder, (int) mData.getLong("spnMPFeeder"));

                if (mData.containsKey("spnLPPost"))
                    DatabaseHelper.setSpinnerItemById(spnLPPost, (int) mData.getLong("spnLPPost"));

                if (mData.containsKey("spnLPFeeder"))
                    DatabaseHelper.setSpinnerItemById(spnLPFeeder, (int) mData.getLong("spnLPFeeder"));

                if (mData.containsKey("spnLPTrans"))
                    DatabaseHelper.setSpinnerItemById(spnLPTrans, (int) mData.getLong("spnLPTrans"));
            } catch (Exception ex) {
                DialogBox.ShowError(LightRequestFragmentOutage.this.mContext, ex.getMessage(),
                        LightRequestFragmentOutage.this.getString(R.string.word_error));
            }

        }
    }
}
