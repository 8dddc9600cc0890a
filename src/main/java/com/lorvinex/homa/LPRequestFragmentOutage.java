/*
 * Builds and drives one outage data-entry page for a job. Lookup spinners are filled from local
 * tables, and the job's stored row seeds the initial selections. Picking a spinner item refills
 * its dependent spinners in a chain: disconnect group, then group set, then the two reason lists;
 * and MP post, then MP feeder, then LP post, then LP feeder and LP trans. Each chosen id is stored
 * in mDataEntries under the spinner's key, and SetSpinnerSelectedId reads that key back when a
 * child list is refilled. The selected group set and the job's abilities decide which radio
 * buttons are enabled or checked. SetCurrentValue then derives the load value shown in
 * txtCurrentValue, and LPControls saves and restores the form.
 */
package com.lorvinex.homa;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvinex.homa.Classes.CAbility;
import com.lorvinex.homa.Classes.CAppEnums;
import com.lorvinex.homa.Classes.OutageControls;
import com.lorvinex.homa.DB.CdbOutage;
import com.lorvinex.taclibrary.Adapters.SpinnerAdapter;
import com.lorvinex.taclibrary.Classes.CGpsService;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.DataHelpers.FilterCursorWrapper;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Helpers.Strings;
import com.lorvinex.taclibrary.Helpers.tacDate;
import com.lorvinex.taclibrary.Helpers.tacHelpers;
import com.lorvinex.taclibrary.Tools.ClearableEditText;

/**
 * The parent class supplies mView, mControls, mDataEntries, mJobId, mContext and
 * SetSpinnerSelectedId, which the methods below use as shared state.
 */
public class LPRequestFragmentOutage extends OutagePageFragment {
    /**
     * Request code that btnSelectPost passes to startActivityForResult; onActivityResult acts only
     * on a result that carries this code together with RESULT_OK.
     */
    protected final int Activity_PostSearch = 119;

    /**
     * Created in onCreate, and every GetTable call below goes through it, so onCreateView depends
     * on onCreate having run first.
     */
    private CdbOutage mProducer = null;
    /**
     * Built in LoadPrimaryInfo from the control-center and Tamir flags; the disconnect-group
     * branch of SpinnerListener and the ability checks at the end of LoadPrimaryInfo both
     * dereference it.
     */
    private CAbility mAbility = null;

    /**
     * Read from the job row's OutageTypeId; when it is SingleSubscriber on a new job, the
     * single-subscriber radio is checked during seeding.
     */
    private CAppEnums.OutageTypes mOutageType = CAppEnums.OutageTypes.None;
    private boolean mIsSentFromControlCenter = false;
    /**
     * Job area read from the job row; the post and feeder queries accept rows whose AreaId is 0,
     * this value, or CStatus.AreaId.
     */
    private int mAreaId = -1;
    /**
     * The -1 defaults in these id fields stand until LoadPrimaryInfo reads the job; the feeder and
     * post ids are read from the job row only for a new job.
     */
    private int mMPPostId = -1;
    private int mMPFeederId = -1;
    private int mLPPostId = -1;
    private int mLPFeederId = -1;
    /**
     * Disconnect group and group set ids seeded for a new job from the ekip-arrival row; the group
     * id can then be replaced by the group that the set row names.
     */
    private int mDGId = -1;
    private int mDGSId = -1;

    /**
     * Tamir flag from the job row: it feeds CAbility, swaps the disconnect date and time for the
     * arrival values, and picks the IsWanted value used to filter group sets.
     */
    private Boolean mIsTamir = false;
    /**
     * Shown in txtDisconnectDate and txtDisconnectTime once LoadPrimaryInfo finishes.
     */
    private String mDisconnectDate = "";
    private String mDisconnectTime = "";

    /**
     * Current value parsed from the saved bundle. SetCurrentValue uses it as the starting value
     * (25 when it is 0) and as the result of the amperage method. SetCurrentValue resets it to 0
     * whenever the amperage radio is not checked.
     */
    private float mCurrentValue = 0;
    /**
     * True while the selected group set is MPSubMeasures; set by CheckDisconnectGroupSet and read
     * by SetCurrentValue and by the three-phase branch of RadioListener.
     */
    private boolean mIsMPSubMeasure = false;
    /**
     * True when the selected disconnect reason row has an EnsheabCurrentValue above 0; set by
     * CheckDisconnectReason.
     */
    private boolean mIsEnsheabOrShalter = false;
    /**
     * Written only by the three-ten radio in RadioListener.
     */
    private boolean mIsThreeTenMethod = false;
    /**
     * Set by CheckDisconnectGroupSet when the set id is one of the three branch-box sets; it also
     * makes SetCurrentValue leave txtCurrentValue disabled.
     */
    private boolean mIsBranchBox = false;
    /**
     * Set by CheckDisconnectGroupSet for the shalter box set; CheckDisconnectReason uses it to
     * pick the shalter item and phase label.
     */
    private boolean mIsShalter = false;
    /**
     * Stays true until the first onCreateView returns. SetCurrentValue returns at once while it is
     * true, so the setChecked calls made while loading and restoring do not overwrite the restored
     * current value.
     */
    private boolean mIsFirstLoad = true;
    /**
     * The three access flags start true and are cleared by LoadPrimaryInfo when CAbility lacks the
     * matching ability. EnableDisableRadioButtons re-enables buttons only up to these flags, so a
     * later group-set change cannot turn on a button the job is not allowed to use.
     */
    private boolean mIsAccess_LPPostLP = true;
    private boolean mIsAccess_LP = true;
    private boolean mIsAccess_SingleSub = true;

    /**
     * Public no-argument constructor, which Android needs in order to recreate a fragment; it
     * leaves the job id and bundle name to the parent class defaults.
     */
    public LPRequestFragmentOutage() {
    }

    /**
     * Constructor used from this package to bind the page to a job id and the name of its data
     * bundle.
     */
    LPRequestFragmentOutage(long aJobId, String aBundleName) {
        super(aJobId, aBundleName);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProducer = new CdbOutage();
        // mContext is used for every error dialog and spinner adapter below.
        mContext = getActivity();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null mControls marks the first creation. Controls, listeners and restore steps below
        // all branch on this flag.
        boolean lIsFirstOpen = (mControls == null);

        // The view is inflated on the first open, or when no view is held; otherwise the existing
        // view and its widget state are reused.
        if (lIsFirstOpen || mView == null)
            mView = inflater.inflate(R.layout.fragment_lprequest_outage, container, false);

        // LPControls looks up its widgets once, on the first open only, and keeps them for saving
        // and restoring.
        if (lIsFirstOpen)
            mControls = new LPControls(mView, mDataEntries);

        // Listeners go on before anything is filled. Otherwise the spinner selections made during
        // loading would not start the dependent refills.
        CreateListeners();

        // Fills the fixed lookup spinners before LoadPrimaryInfo picks the group and MP post,
        // which start the cascades.
        LoadBaseInfo();
        LoadPrimaryInfo();

        // Saved values are pushed into the widgets only on the first open. This runs after
        // LoadPrimaryInfo, so a saved draft's radios and spinner ids win over what the seeding
        // set.
        if (lIsFirstOpen)
            mControls.LoadDataFromBundle(mDataEntries);

        GotoTop();

        // Cleared only after every load step, so radio changes from here on recompute the current
        // value.
        mIsFirstLoad = false;

        return mView;
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Wires one SpinnerListener to each spinner that starts a refill or a value recompute, and one
     * RadioListener to each radio that changes a layout or the value. If any lookup throws, an
     * error dialog shows and the listeners after that point stay unset.
     */
    private void CreateListeners() {

        try {
            Button btnAddConnectTime = (Button)mView.findViewById(R.id.btnAddConnectTime);
            btnAddConnectTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs the connect-percent fill; see FillConnectDateTime.
                    FillConnectDateTime();
                }
            });

            // Set Spinners Listeners
            Spinner spinner = (Spinner) mView.findViewById(R.id.spnDisconnectGroup);
            // Selecting a disconnect group triggers the ability check and refills the group-set
            // spinner.
            spinner.setOnItemSelectedListener(new SpinnerListener());

            // The group-set selection drives the radio states and the two reason lists.
            spinner = (Spinner) mView.findViewById(R.id.spnDisconnectGroupSet);
            spinner.setOnItemSelectedListener(new SpinnerListener());

            spinner = (Spinner) mView.findViewById(R.id.spnDisconnectReason);
            spinner.setOnItemSelectedListener(new SpinnerListener());

            spinner = (Spinner) mView.findViewById(R.id.spnDisconnectReasonReason);
            spinner.setOnItemSelectedListener(new SpinnerListener());

            // The MP post, MP feeder and LP post spinners form the location chain; each one
            // refills the next.
            spinner = (Spinner) mView.findViewById(R.id.spnMPPost);
            spinner.setOnItemSelectedListener(new SpinnerListener());

            spinner = (Spinner) mView.findViewById(R.id.spnMPFeeder);
            spinner.setOnItemSelectedListener(new SpinnerListener());

            spinner = (Spinner) mView.findViewById(R.id.spnLPPost);
            spinner.setOnItemSelectedListener(new SpinnerListener());


            Button btnSelectPost = (Button) mView.findViewById(R.id.btnSelectPost);
            btnSelectPost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the post search screen; the chosen LP post id comes back through
                    // onActivityResult.
                    Intent lIntent = new Intent(getActivity(), PostSearchActivity.class);
                    startActivityForResult(lIntent, Activity_PostSearch);
                }
            });

            // The LP feeder, shalter and three-phase-type spinners each trigger only a
            // SetCurrentValue recompute.
            spinner = (Spinner) mView.findViewById(R.id.spnLPFeeder);
            spinner.setOnItemSelectedListener(new SpinnerListener());

            spinner = (Spinner) mView.findViewById(R.id.spnShalter);
            spinner.setOnItemSelectedListener(new SpinnerListener());

            // Each radio gets its own RadioListener instance. The handler dispatches on the button
            // id, so sharing one class is enough.
            RadioButton rbIsAfterShalter = (RadioButton)mView.findViewById(R.id.rbIsAfterShalter);
            rbIsAfterShalter.setOnCheckedChangeListener(new RadioListener());
            
            RadioButton rbIsBranchBox = (RadioButton)mView.findViewById(R.id.rbIsBranchBox);
            rbIsBranchBox.setOnCheckedChangeListener(new RadioListener());

            RadioButton rbIsSingleSubscriber = (RadioButton)mView.findViewById(R.id.rbIsSingleSubscriber);
            rbIsSingleSubscriber.setOnCheckedChangeListener(new RadioListener());

            RadioButton rbIsTotalLPPostDisconnected = (RadioButton)mView.findViewById(R.id.rbIsTotalLPPostDisconnected);
            rbIsTotalLPPostDisconnected.setOnCheckedChangeListener(new RadioListener());

            RadioButton rbIsNotDisconnectFeeder = (RadioButton)mView.findViewById(R.id.rbIsNotDisconnectFeeder);
            rbIsNotDisconnectFeeder.setOnCheckedChangeListener(new RadioListener());

            RadioButton rbIsOnePhase = (RadioButton)mView.findViewById(R.id.rbIsOnePhase);
            rbIsOnePhase.setOnCheckedChangeListener(new RadioListener());

            RadioButton rbIsThreePhase = (RadioButton)mView.findViewById(R.id.rbIsThreePhase);
            rbIsThreePhase.setOnCheckedChangeListener(new RadioListener());

            spinner = (Spinner) mView.findViewById(R.id.spnThreePhaseType);
            spinner.setOnItemSelectedListener(new SpinnerListener());

            RadioButton rbIsDCOnePhase = (RadioButton)mView.findViewById(R.id.rbIsDCOnePhase);
            rbIsDCOnePhase.setOnCheckedChangeListener(new RadioListener());

            RadioButton rbIsDCTwoPhase = (RadioButton)mView.findViewById(R.id.rbIsDCTwoPhase);
            rbIsDCTwoPhase.setOnCheckedChangeListener(new RadioListener());

            RadioButton rbIsAmperageMethod = (RadioButton)mView.findViewById(R.id.rbIsAmperageMethod);
            rbIsAmperageMethod.setOnCheckedChangeListener(new RadioListener());

            RadioButton rbIsThreeTenMethod = (RadioButton)mView.findViewById(R.id.rbIsThreeTenMethod);
            rbIsThreeTenMethod.setOnCheckedChangeListener(new RadioListener());

        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage());
        }
    }

    /**
     * Fills the spinners whose contents do not depend on other selections. The LP post spinner is
     * filled here too, unfiltered by MP feeder, so a post can be chosen before any MP feeder is
     * selected.
     */
    private void LoadBaseInfo() {
        try {

            Spinner spnDisconnectGroup = (Spinner) mView.findViewById(R.id.spnDisconnectGroup);
            Spinner spnWeather = (Spinner) mView.findViewById(R.id.spnWeather);
            Spinner spnShalter = (Spinner) mView.findViewById(R.id.spnShalter);
            Spinner spnThreePhaseType = (Spinner) mView.findViewById(R.id.spnThreePhaseType);

            Spinner spnLPPost = (Spinner) mView.findViewById(R.id.spnLPPost);
            Spinner spnPhase = (Spinner) mView.findViewById(R.id.spnPhase);

            Cursor lCr;
            // Only disconnect groups whose id is 0, 1, 2, 3 or 4 are offered.
            lCr = mProducer.GetTable("Tbl_DisconnectGroup", "DisconnectGroupId In (0, '1','2','3','4')");
            DatabaseHelper.setSpinnerItems(spnDisconnectGroup, lCr, "DisconnectGroup", mContext);

            lCr = mProducer.GetTable("Tbl_Weather");
            DatabaseHelper.setSpinnerItems(spnWeather, lCr, "Weather", mContext);

            lCr = mProducer.GetTable("Tbl_Shalter");
            DatabaseHelper.setSpinnerItems(spnShalter, lCr, "Shalter", mContext);

            // TblSpec rows fill the phase spinner. RadioListener resets that spinner to position 0
            // whenever a DC one- or two-phase radio changes.
            lCr = mProducer.GetTable("TblSpec");
            DatabaseHelper.setSpinnerItems(spnPhase, lCr, "SpecValue", mContext);

            lCr = mProducer.GetTable("Tbl_ThreePhaseType");
            DatabaseHelper.setSpinnerItems(spnThreePhaseType, lCr, "AmperName", mContext);


            // Fill LPPost
            String lSQL = DatabaseHelper.getSelectQueryWithEmptyRow("Tbl_LPPost", "LPPost", "", "Name", "PostPeakCurrent,AreaId");
            // Accepts rows of area 0, the job's area, or the user's current area.
            lSQL += " WHERE AreaId IN (0,'" + mAreaId + "','" + CStatus.AreaId + "')";
            // The generated query gives the empty row a NULL AreaId. Turning that into 0 lets the
            // empty row pass the AreaId IN (0, ...) filter above.
            lSQL = lSQL.replace("NULL AS AreaId", "0 AS AreaId");
            // The display column becomes the post code, a dash, and the post name, so a search can
            // match either one.
            lSQL = lSQL.replace(", LPPostName", ", (LPPostCode + ' - ' + LPPostName) AS LPPostName");
            lCr = DatabaseHelper.ExecSQl(lSQL);

            ClearableEditText txtSearchLPPost = mView.findViewById(R.id.txtSearchLPPost);
            // Wraps the cursor so that only rows whose LPPostName matches the current search text
            // are shown. setSpinnerItems gets the search box too, so later typing can refilter.
            FilterCursorWrapper lFCR = new FilterCursorWrapper(lCr, txtSearchLPPost.getText().toString().trim(), lCr.getColumnIndex("LPPostName"));
            DatabaseHelper.setSpinnerItems(spnLPPost, lFCR, "LPPostName", mContext, txtSearchLPPost);

        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage());
        }
    }

    /**
     * Reads the job row. When the job is still new (status below Working) and has no saved draft,
     * it seeds the feeder, post, group and set selections into mDataEntries. Returns that new flag;
     * it stays true if reading fails early.
     */
    private boolean LoadPrimaryInfo() {
        // Stays true if the job reads fail before the status is known, so the seeding block below
        // can still run.
        boolean lIsNew = true;
        try {
            Spinner spnDisconnectGroup = (Spinner) mView.findViewById(R.id.spnDisconnectGroup);
            Spinner spnMPPost = (Spinner) mView.findViewById(R.id.spnMPPost);

            EditText txtDisconnectDate = (EditText) mView.findViewById(R.id.txtDisconnectDate);
            EditText txtDisconnectTime = (EditText) mView.findViewById(R.id.txtDisconnectTime);

            // Get Info
            Cursor lCr = mProducer.GetTable("Tbl_MyJobs", "JobId = " + mJobId);

            int lJS;
            // A row in the status table takes precedence over the status stored on the job row
            // itself.
            Cursor lCr_JS = mProducer.GetTable("Tbl_MyJobStatus", "JobId = " + mJobId);
            try {
                if (lCr_JS.getCount() > 0)
                    lJS = DatabaseHelper.GetInt(lCr_JS, "JobStatusId");
                else
                    lJS = DatabaseHelper.GetInt(lCr, "JobStatusId");

                // Example: a status value below Working marks the job as new, and new jobs get
                // their selections seeded from the job row.
                lIsNew = (lJS < CAppEnums.JobStatus.Working.getValue());
                mOutageType = CAppEnums.OutageTypes.from(DatabaseHelper.GetInt(lCr, "OutageTypeId"));
                mAreaId = DatabaseHelper.GetInt(lCr, "AreaId");
                mDisconnectDate = DatabaseHelper.GetString(lCr, "DisconnectDatePersian");
                mDisconnectTime = DatabaseHelper.GetString(lCr, "DisconnectTime");

                mIsTamir = DatabaseHelper.GetBoolean(lCr, "IsTamir");
                mIsSentFromControlCenter = DatabaseHelper.GetBoolean(lCr, "IsSendFromControlCenter", false);

                // For a job already in progress these ids stay -1, and the saved draft supplies
                // the selections instead.
                if (lIsNew) mMPFeederId = DatabaseHelper.GetInt(lCr, "MPFeederId");
                if (lIsNew) mLPPostId = DatabaseHelper.GetInt(lCr, "LPPostId");
                if (lIsNew) mLPFeederId = DatabaseHelper.GetInt(lCr, "LPFeederId");
            } catch (Exception lErr) {
                lErr.getMessage();
            } finally {
                lCr.close();
            }

            // Built after the reads whether or not they succeeded, so later ability checks always
            // have an object to call.
            mAbility = new CAbility(mIsSentFromControlCenter, mIsTamir);

            // For Tamir jobs the ekip arrival time is used as the disconnect time
            try {
                if (mIsTamir) {
                    // Only the first arrival row of the job is read for the date and time.
                    Cursor lCr_EA = DatabaseHelper.ExecSQl("SELECT * FROM TblEkipArrive WHERE JobId = " + mJobId);
                    mDisconnectDate = DatabaseHelper.GetString(lCr_EA, "ArriveDatePersian");
                    mDisconnectTime = DatabaseHelper.GetString(lCr_EA, "ArriveTime");
                    lCr_EA.close();
                }
            } catch (Exception lErr) {
                lErr.getMessage();
            }


            // The spinner keys put here are read by SetSpinnerSelectedId when each dependent
            // spinner is filled by the cascade. A saved draft keeps its own, which
            // LoadDataFromBundle restores.
            if (lIsNew && mDataEntries.isEmpty()) {
                mDataEntries.putLong("spnMPFeeder", mMPFeederId);
                mDataEntries.putLong("spnLPPost", mLPPostId);
                mDataEntries.putLong("spnLPFeeder", mLPFeederId);
                // The outage type on the job row preselects the single-subscriber radio for new
                // jobs.
                if (mOutageType == CAppEnums.OutageTypes.SingleSubscriber) {
                    RadioButton rbIsSingleSubscriber = (RadioButton) mView.findViewById(R.id.rbIsSingleSubscriber);
                    rbIsSingleSubscriber.setChecked(true);
                }

                // Fill DG & DGS
                String lSQL = "SELECT * FROM TblEkipArrive WHERE JobId = " + mJobId;
                Cursor lCr_EA = DatabaseHelper.ExecSQl(lSQL);
                try {
                    mDGId = DatabaseHelper.GetInt(lCr_EA, "DisconnectGroupId");
                    mDGSId = DatabaseHelper.GetInt(lCr_EA, "DisconnectGroupSetId");
                } catch (Exception lErr) {
                } finally {
                    lCr_EA.close();
                }


                // The set id is stored even when it is -1. SetSpinnerSelectedId reads it once the
                // group selection refills the set spinner.
                mDataEntries.putLong("spnDisconnectGroupSet", mDGSId);


                // The MP post is found through the job's MP feeder row. It is stored so that the
                // MP post spinner, and through it the feeder chain, lands on the job's location.
                String lSQL1 = "SELECT * FROM Tbl_MPFeeder WHERE MPFeederId = " + mMPFeederId;
                Cursor lCr_MPFeeder = DatabaseHelper.ExecSQl(lSQL1);
                mMPPostId = DatabaseHelper.GetInt(lCr_MPFeeder, "MPPostId");
                mDataEntries.putLong("spnMPPost", mMPPostId);
                lCr_MPFeeder.close();


                // The set row's own group replaces the arrival row's group when the set is found.
                // Example: arrival set 25 whose row names group 3 gives mDGId 3.
                lSQL1 = "SELECT * FROM Tbl_DisconnectGroupSet WHERE DisconnectGroupSetId = " + mDGSId;
                Cursor lCr_DGS = DatabaseHelper.ExecSQl(lSQL1);
                if (lCr_DGS.getCount() > 0)
                    mDGId = DatabaseHelper.GetInt(lCr_DGS, "DisconnectGroupId");

                lCr_DGS.close();


                // No group key is stored while the id is still -1, so SetSpinnerSelectedId has
                // nothing to select.
                if (mDGId > -1) {
                    mDataEntries.putLong("spnDisconnectGroup", mDGId);
                }

                // Selecting the group here starts its listener, which fills the set spinner and
                // selects the stored set, and so on down the reason lists.
                SetSpinnerSelectedId(spnDisconnectGroup, "spnDisconnectGroup");
            }


            // MP posts are limited to the same three areas as the LP posts. Unlike the LP post
            // query, the NULL AreaId is not rewritten here.
            String lSQL = DatabaseHelper.getSelectQueryWithEmptyRow("Tbl_MPPost", "MPPost", "AreaId", "Name");
            lSQL += " WHERE AreaId IN (0,'" + mAreaId + "','" + CStatus.AreaId + "')";
            Cursor lCr_MPPost = DatabaseHelper.ExecSQl(lSQL);
            DatabaseHelper.setSpinnerItems(spnMPPost, lCr_MPPost, "MPPostName", mContext);

            // Only a new job selects its MP post here; a draft's MP post is restored by
            // LoadDataFromBundle.
            if (lIsNew) SetSpinnerSelectedId(spnMPPost, "spnMPPost");


            // For Tamir jobs these are the arrival date and time read above, otherwise the job's
            // disconnect date and time.
            txtDisconnectDate.setText(mDisconnectDate);
            txtDisconnectTime.setText(mDisconnectTime);

            // Each missing ability both disables its radios now and clears an access flag.
            // EnableDisableRadioButtons reads those flags when a group set is picked, so the
            // buttons stay off.
            if (!mAbility.HasAbility(CAppEnums.Abilities.SingleSubscriber)) {
                mIsAccess_SingleSub = false;
                RadioButton rbIsSingleSubscriber = (RadioButton) mView.findViewById(R.id.rbIsSingleSubscriber);
                rbIsSingleSubscriber.setEnabled(false);
            }

            if (!mAbility.HasAbility(CAppEnums.Abilities.LP)) {
                mIsAccess_LP = false;
                RadioButton rbIsNotDisconnectFeeder = (RadioButton) mView.findViewById(R.id.rbIsNotDisconnectFeeder);
                RadioButton rbIsTotalLPFeederDisconnected = (RadioButton) mView.findViewById(R.id.rbIsTotalLPFeederDisconnected);
                RadioButton rbIsDCOnePhase = (RadioButton) mView.findViewById(R.id.rbIsDCOnePhase);
                RadioButton rbIsDCTwoPhase = (RadioButton) mView.findViewById(R.id.rbIsDCTwoPhase);

                rbIsNotDisconnectFeeder.setEnabled(false);
                rbIsTotalLPFeederDisconnected.setEnabled(false);
                rbIsDCOnePhase.setEnabled(false);
                rbIsDCTwoPhase.setEnabled(false);
            }

            if (!mAbility.HasAbility(CAppEnums.Abilities.LPPostLP)) {
                RadioButton rbIsTotalLPPostDisconnected = (RadioButton) mView.findViewById(R.id.rbIsTotalLPPostDisconnected);
                rbIsTotalLPPostDisconnected.setEnabled(false);
                mIsAccess_LPPostLP = false;
            }


        } catch (Exception ex) {
            // Any failure in the ability or spinner steps shows an error but still returns the new
            // flag computed so far.
            DialogBox.ShowError(mContext, ex.getMessage());
        }

        return lIsNew;
    }

    /**
     * Re-runs the group-set checks for whatever set is currently selected in the spinner.
     */
    private void CheckDisconnectGroupSet() {
        Spinner spnDisconnectGroupSet = (Spinner) mView.findViewById(R.id.spnDisconnectGroupSet);
        long lDGSId = spnDisconnectGroupSet.getSelectedItemId();
        CheckDisconnectGroupSet(lDGSId);
    }

    /**
     * Derives the sub-measure, shalter and branch-box flags from the set id and puts the matching
     * radios in line with them. Checking or unchecking these radios fires RadioListener, which
     * shows or hides their sections.
     */
    private void CheckDisconnectGroupSet(long aDisconnectGroupSetId) {
        // The old value is kept so that the three-phase check forced by a sub-measure set can be
        // undone when the user moves to another set.
        boolean lOldIsMPSubMeasure = mIsMPSubMeasure;


        mIsMPSubMeasure = (aDisconnectGroupSetId == CAppEnums.SpecialGroupSets.MPSubMeasures.getValue());
        TextView lblCurrentValue = (TextView) mView.findViewById(R.id.lblCurrentValue);
        // Sub-measure sets get the first of the two fixed captions and every other set gets the
        // second; SetCurrentValue rewrites this label with a stricter test.
        lblCurrentValue.setText(mIsMPSubMeasure ? "بار قراردادی" : "میزان بار قطع شده");


        LinearLayout lytThreePhaseType = (LinearLayout) mView.findViewById(R.id.lytThreePhaseType);
        RadioButton rbIsThreePhase = (RadioButton) mView.findViewById(R.id.rbIsThreePhase);
        RadioButton rbIsSingleSubscriber = (RadioButton) mView.findViewById(R.id.rbIsSingleSubscriber);

        // A sub-measure set forces single subscriber plus three phase. It hides the
        // three-phase-type chooser because the value is not taken from that list in this case.
        if (mIsMPSubMeasure) {
            rbIsSingleSubscriber.setChecked(true);
            rbIsThreePhase.setChecked(true);
            lytThreePhaseType.setVisibility(View.GONE);
        } else {
            // Leaving a sub-measure set unchecks the forced three phase. Otherwise the type
            // chooser follows the three-phase radio.
            if (lOldIsMPSubMeasure) rbIsThreePhase.setChecked(false);
            if (rbIsThreePhase.isChecked()) lytThreePhaseType.setVisibility(View.VISIBLE);
            else lytThreePhaseType.setVisibility(View.GONE);
        }

        mIsShalter = (aDisconnectGroupSetId == CAppEnums.SpecialGroupSets.ShalterBoxDefection.getValue());
        RadioButton rbIsAfterShalter = (RadioButton) mView.findViewById(R.id.rbIsAfterShalter);
        // The after-shalter radio is checked exactly when the set is the shalter box set and
        // unchecked otherwise, overriding any manual choice.
        if (mIsShalter) {
            rbIsAfterShalter.setChecked(true);
        } else {
            rbIsAfterShalter.setChecked(false);
        }


        // Three set ids count as branch-box sets; for any of them the branch-box radio is checked.
        mIsBranchBox = (aDisconnectGroupSetId == CAppEnums.SpecialGroupSets.LPFHNT_BranchBoxDefection.getValue() ||
                aDisconnectGroupSetId == CAppEnums.SpecialGroupSets.LPFZNT_BranchBoxDefection.getValue() ||
                aDisconnectGroupSetId == CAppEnums.SpecialGroupSets.LPFZT_BranchBoxDefection.getValue());

        RadioButton rbIsBranchBox = (RadioButton) mView.findViewById(R.id.rbIsBranchBox);
        if (mIsBranchBox)
            rbIsBranchBox.setChecked(true);
        else
            rbIsBranchBox.setChecked(false);

    }

    /**
     * Reads the selected disconnect reason's EnsheabCurrentValue and EnsheabFazCount and fills the
     * current value, shalter spinner and phase labels from them. It depends on mIsShalter and
     * mIsBranchBox, so CheckDisconnectGroupSet must run before it, as the reason listener does.
     */
    private void CheckDisconnectReason() {
        Spinner lSpinner = (Spinner) mView.findViewById(R.id.spnDisconnectReason);
        SpinnerAdapter lSA = (SpinnerAdapter) lSpinner.getAdapter();
        // With no adapter there is no reason row to read yet.
        if (lSA == null) return;
        Cursor lCr = lSA.getCursor();
        EditText txtCurrentValue = (EditText) mView.findViewById(R.id.txtCurrentValue);

        int lEnsheabCurrentValue = DatabaseHelper.GetInt(lCr, "EnsheabCurrentValue");
        int lPhaseCount = DatabaseHelper.GetInt(lCr, "EnsheabFazCount");

        mIsEnsheabOrShalter = (lEnsheabCurrentValue > 0);

        // Nothing changes unless the reason carries a value or the set is a shalter or branch-box
        // set.
        if ((mIsEnsheabOrShalter || mIsShalter || mIsBranchBox) == false) return;
        // Example: a shalter set whose reason row has EnsheabFazCount 0 is labelled with 3 phases.
        if (mIsShalter && lPhaseCount == 0) lPhaseCount = 3;
        if (mIsEnsheabOrShalter) {
            // A positive reason value is copied straight into the current value field.
            txtCurrentValue.setText(String.valueOf(lEnsheabCurrentValue));
        }

        Spinner spnShalter = (Spinner) mView.findViewById(R.id.spnShalter);

        TextView lblShalterInfo = (TextView) mView.findViewById(R.id.lblShalterInfo);
        if(mIsShalter) {
            // When the reason gives a value, that value is used as the shalter item id and the
            // spinner is locked. Otherwise the user picks the shalter.
            spnShalter.setEnabled(!mIsEnsheabOrShalter);
            if (mIsEnsheabOrShalter) {
                DatabaseHelper.setSpinnerItemById(spnShalter, lEnsheabCurrentValue);
            }

            lblShalterInfo.setText(String.format("قطع %s فاز", lPhaseCount));
        } else {
            // Reached only for a value-carrying reason or a branch-box set that is not a shalter
            // set; the shalter choice is reset to id -1 and its label cleared.
            DatabaseHelper.setSpinnerItemById(spnShalter, -1L);
            lblShalterInfo.setText("");
            spnShalter.setEnabled(true);
        }

        TextView lblBranchboxInfo = (TextView) mView.findViewById(R.id.lblBranchboxInfo);
        if(mIsBranchBox) {
            // The same phase count labels the branch-box section.
            lblBranchboxInfo.setText(String.format("قطع %s فاز", lPhaseCount));
        } else {
            lblBranchboxInfo.setText("");
        }
    }

    /**
     * Sets radio enabled and checked states for a group set id. It first resets to a baseline
     * taken from the access flags, with after-shalter and branch box unchecked and disabled and
     * the shalter spinner disabled. Two switches then apply per-id rules, and the second overrides
     * the first. Ids matched by neither keep the baseline.
     */
    private void EnableDisableRadioButtons(long aDisconnectGroupSetId) {
        RadioButton rbIsSingleSubscriber = (RadioButton) mView.findViewById(R.id.rbIsSingleSubscriber);
        RadioButton rbIsOnePhase = (RadioButton) mView.findViewById(R.id.rbIsOnePhase);
        RadioButton rbIsThreePhase = (RadioButton) mView.findViewById(R.id.rbIsThreePhase);

        RadioButton rbIsTotalLPPostDisconnected = (RadioButton) mView.findViewById(R.id.rbIsTotalLPPostDisconnected);
        RadioButton rbIsAfterShalter = (RadioButton) mView.findViewById(R.id.rbIsAfterShalter);
        RadioButton rbIsNotDisconnectFeeder = (RadioButton) mView.findViewById(R.id.rbIsNotDisconnectFeeder);
        RadioButton rbIsTotalLPFeederDisconnected = (RadioButton) mView.findViewById(R.id.rbIsTotalLPFeederDisconnected);
        RadioButton rbIsDCOnePhase = (RadioButton) mView.findViewById(R.id.rbIsDCOnePhase);
        RadioButton rbIsDCTwoPhase = (RadioButton) mView.findViewById(R.id.rbIsDCTwoPhase);

        RadioButton rbIsAmperageMethod = (RadioButton) mView.findViewById(R.id.rbIsAmperageMethod);
        RadioButton rbIsThreeTenMethod = (RadioButton) mView.findViewById(R.id.rbIsThreeTenMethod);
        RadioButton rbIsBranchBox = (RadioButton) mView.findViewById(R.id.rbIsBranchBox);


        Spinner spnShalter = (Spinner) mView.findViewById(R.id.spnShalter);

        try {
            // Baseline: every ability-bound radio returns to what the job's abilities allow,
            // undoing the previous set's restrictions.
            rbIsSingleSubscriber.setEnabled(mIsAccess_SingleSub);

            rbIsTotalLPPostDisconnected.setEnabled(mIsAccess_LPPostLP);

            rbIsNotDisconnectFeeder.setEnabled(mIsAccess_LP);

            rbIsAfterShalter.setChecked(false);
            rbIsAfterShalter.setEnabled(false);

            rbIsBranchBox.setChecked(false);
            rbIsBranchBox.setEnabled(false);

            rbIsThreePhase.setEnabled(mIsAccess_SingleSub);
            rbIsOnePhase.setEnabled(mIsAccess_SingleSub);

            rbIsDCOnePhase.setEnabled(mIsAccess_LP);
            rbIsDCTwoPhase.setEnabled(mIsAccess_LP);

            rbIsTotalLPFeederDisconnected.setEnabled(mIsAccess_LP);



            LinearLayout lytThreePhaseType;

            spnShalter.setEnabled(false);

            // First switch, by family of set ids. The large list rules out single subscriber. Id
            // 25 forces the whole LP feeder and locks out DC, feeder-not-disconnected,
            // after-shalter and branch box. The last list forces single subscriber, locks out the
            // feeder and post options, and shows the three-phase type chooser.
            switch ((int) aDisconnectGroupSetId) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 15:
                case 16:
                case 24:
                case 26:
                case 27:
                case 28:
                case 29:
                case 31:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 79:
                case 80:
                case 81:
                case 82:
                    rbIsSingleSubscriber.setChecked(false);
                    rbIsSingleSubscriber.setEnabled(false);
                    rbIsDCOnePhase.setEnabled(mIsAccess_LP);
                    rbIsDCTwoPhase.setEnabled(mIsAccess_LP);
                    break;
                case 25:
                    rbIsSingleSubscriber.setChecked(false);
                    rbIsSingleSubscriber.setEnabled(false);
                    rbIsTotalLPFeederDisconnected.setChecked(true);
                    rbIsDCOnePhase.setChecked(false);
                    rbIsDCOnePhase.setEnabled(false);
                    rbIsDCTwoPhase.setChecked(false);
                    rbIsDCTwoPhase.setEnabled(false);
                    rbIsNotDisconnectFeeder.setChecked(false);
                    rbIsNotDisconnectFeeder.setEnabled(false);
                    rbIsAfterShalter.setChecked(false);
                    rbIsAfterShalter.setEnabled(false);

                    rbIsBranchBox.setEnabled(false);
                    rbIsBranchBox.setChecked(false);

                    break;
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 63:
                case 87:
                case 88:
                case 91:
                case 1151:
                    rbIsSingleSubscriber.setEnabled(mIsAccess_SingleSub);
                    rbIsSingleSubscriber.setChecked(true);

                    rbIsNotDisconnectFeeder.setChecked(false);
                    rbIsNotDisconnectFeeder.setEnabled(false);
                    rbIsAfterShalter.setChecked(false);
                    rbIsAfterShalter.setEnabled(false);

                    rbIsBranchBox.setEnabled(false);
                    rbIsBranchBox.setChecked(false);

                    rbIsTotalLPPostDisconnected.setChecked(false);
                    rbIsTotalLPPostDisconnected.setEnabled(false);
                    rbIsDCOnePhase.setChecked(false);
                    rbIsDCOnePhase.setEnabled(false);
                    rbIsDCTwoPhase.setChecked(false);
                    rbIsDCTwoPhase.setEnabled(false);
                    rbIsTotalLPFeederDisconnected.setChecked(false);
                    rbIsTotalLPFeederDisconnected.setEnabled(false);
                    lytThreePhaseType = (LinearLayout) mView.findViewById(R.id.lytThreePhaseType);
                    lytThreePhaseType.setVisibility(View.VISIBLE);
                    break;
            }

            // Second switch, refining single ids. Example for id 56: the first switch checks
            // single subscriber and shows the type chooser, then this one disables three phase and
            // checks one phase. Ids 1 and 2 force the whole LP feeder and lock DC. Id 90 appears
            // only here, enabling branch box when LP access allows.
            switch ((int) aDisconnectGroupSetId) {
                case 1:
                case 2:
                    rbIsDCOnePhase.setChecked(false);
                    rbIsDCOnePhase.setEnabled(false);
                    rbIsDCTwoPhase.setChecked(false);
                    rbIsDCTwoPhase.setEnabled(false);
                    rbIsTotalLPFeederDisconnected.setChecked(true);
                    break;
                case 25:
                    rbIsTotalLPPostDisconnected.setEnabled(mIsAccess_LPPostLP);
                    rbIsNotDisconnectFeeder.setEnabled(false);
                    rbIsAfterShalter.setEnabled(false);
                    rbIsBranchBox.setEnabled(false);
                    break;
                case 26:
                case 90:
                    rbIsTotalLPPostDisconnected.setChecked(false);
                    rbIsTotalLPPostDisconnected.setEnabled(false);
                    rbIsNotDisconnectFeeder.setChecked(false);
                    rbIsNotDisconnectFeeder.setEnabled(false);
                    rbIsAfterShalter.setChecked(false);
                    rbIsAfterShalter.setEnabled(false);
                    rbIsBranchBox.setEnabled(mIsAccess_LP);
                    break;
                case 27:
                    rbIsTotalLPPostDisconnected.setChecked(false);
                    rbIsTotalLPPostDisconnected.setEnabled(false);
                    rbIsNotDisconnectFeeder.setChecked(false);
                    rbIsNotDisconnectFeeder.setEnabled(false);
                    rbIsAfterShalter.setEnabled(mIsAccess_LP);
                    rbIsBranchBox.setChecked(false);
                    rbIsBranchBox.setEnabled(false);
                    break;
                case 45:
                    rbIsNotDisconnectFeeder.setChecked(false);
                    rbIsNotDisconnectFeeder.setEnabled(false);
                    rbIsAfterShalter.setChecked(false);
                    rbIsAfterShalter.setEnabled(false);
                    rbIsBranchBox.setEnabled(false);
                    rbIsBranchBox.setChecked(false);
                    break;
                case 46:
                    rbIsTotalLPPostDisconnected.setChecked(false);
                    rbIsTotalLPPostDisconnected.setEnabled(false);
                    rbIsNotDisconnectFeeder.setChecked(false);
                    rbIsNotDisconnectFeeder.setEnabled(false);
                    rbIsAfterShalter.setChecked(false);
                    rbIsAfterShalter.setEnabled(false);
                    rbIsBranchBox.setEnabled(false);
                    rbIsBranchBox.setChecked(false);
                    break;

                case 56:
                    rbIsThreePhase.setEnabled(false);
                    rbIsOnePhase.setChecked(true);
                    break;
            }
        } catch (Exception ex) {
            // Failures while toggling are swallowed, leaving the radios in whatever state had been
            // reached.
            ex.getMessage();
        }
    }

    private void GotoTop() {
        ScrollView mainScroll = (ScrollView) mView.findViewById(R.id.MainScroll);
        // Scrolls the whole form to its top.
        mainScroll.fullScroll(ScrollView.FOCUS_UP);
    }

    // Get Current Value
    private void SetCurrentValue() {
        // Chooses the current value from the first checked option in a fixed order, reading a
        // column from the selected row of the matching spinner. The value ends up in
        // txtCurrentValue, locked when positive. It is invoked after every radio change and after
        // the LP post, LP feeder, three-phase-type and shalter selections.
        float lCurrentValue = 0;
        // Skipped while the first load is in progress, so restored text is not replaced.
        if (mIsFirstLoad) return;
        // Starting value, kept when no option below applies or a needed adapter is missing.
        // Example: mCurrentValue 0 gives 25, and a restored 40 stays 40.
        lCurrentValue = (mCurrentValue == 0) ? 25 : mCurrentValue;


        try {
            RadioButton rbIsSingleSubscriber = (RadioButton) mView.findViewById(R.id.rbIsSingleSubscriber);
            RadioButton rbIsOnePhase = (RadioButton) mView.findViewById(R.id.rbIsOnePhase);
            RadioButton rbIsThreePhase = (RadioButton) mView.findViewById(R.id.rbIsThreePhase);
            RadioButton rbIsTotalLPPostDisconnected = (RadioButton) mView.findViewById(R.id.rbIsTotalLPPostDisconnected);
            RadioButton rbIsAfterShalter = (RadioButton) mView.findViewById(R.id.rbIsAfterShalter);
            RadioButton rbIsNotDisconnectFeeder = (RadioButton) mView.findViewById(R.id.rbIsNotDisconnectFeeder);
            RadioButton rbIsTotalLPFeederDisconnected = (RadioButton) mView.findViewById(R.id.rbIsTotalLPFeederDisconnected);
            RadioButton rbIsDCOnePhase = (RadioButton) mView.findViewById(R.id.rbIsDCOnePhase);
            RadioButton rbIsDCTwoPhase = (RadioButton) mView.findViewById(R.id.rbIsDCTwoPhase);
            RadioButton rbIsAmperageMethod = (RadioButton) mView.findViewById(R.id.rbIsAmperageMethod);
            RadioButton rbIsThreeTenMethod = (RadioButton) mView.findViewById(R.id.rbIsThreeTenMethod);
            RadioButton rbIsBranchBox = (RadioButton) mView.findViewById(R.id.rbIsBranchBox);


            TextView lblCurrentValue = (TextView) mView.findViewById(R.id.lblCurrentValue);
            // The sub-measure caption needs the sub-measure set together with single subscriber
            // and three phase; every other combination gets the other caption.
            if (mIsMPSubMeasure && rbIsSingleSubscriber.isChecked() && rbIsThreePhase.isChecked()) {
                lblCurrentValue.setText("بار قراردادی");
            } else {
                lblCurrentValue.setText("میزان بار قطع شده");
            }

            Spinner lSpinner;
            SpinnerAdapter lSA;
            Cursor lCr;
            // Single subscriber: one phase gives 25, and three phase gives the chosen type's
            // AmperValue. A sub-measure set or no phase choice gives 0, which leaves the field
            // empty for manual entry.
            if (rbIsSingleSubscriber.isChecked()) {
                if (rbIsOnePhase.isChecked()) {
                    lCurrentValue = 25;
                } else if (rbIsThreePhase.isChecked()) {
                    if (mIsMPSubMeasure) {
                        lCurrentValue = 0;
                    } else {
                        lSpinner = (Spinner) mView.findViewById(R.id.spnThreePhaseType);
                        lSA = (SpinnerAdapter) lSpinner.getAdapter();
                        // Unlike the later branches, this one has no adapter null check; a missing
                        // adapter lands in the catch and shows an error.
                        lCr = lSA.getCursor();
                        lCurrentValue = DatabaseHelper.GetFloat(lCr, "AmperValue");
                    }
                } else {
                    lCurrentValue = 0;
                }
            } else if (rbIsTotalLPPostDisconnected.isChecked()) {
                lSpinner = (Spinner) mView.findViewById(R.id.spnLPPost);
                lSA = (SpinnerAdapter) lSpinner.getAdapter();
                if(lSA != null) {
                        lCr = lSA.getCursor();
                    lCurrentValue = DatabaseHelper.GetFloat(lCr, "PostPeakCurrent");
                }
            } else if (rbIsAfterShalter.isChecked()) {
                lSpinner = (Spinner) mView.findViewById(R.id.spnShalter);
                lSA = (SpinnerAdapter) lSpinner.getAdapter();
                if(lSA != null) {
                    lCr = lSA.getCursor();
                    lCurrentValue = DatabaseHelper.GetFloat(lCr, "ShalterId");
                }
            } else if (rbIsBranchBox.isChecked()) {
                lSpinner = (Spinner) mView.findViewById(R.id.spnDisconnectReason);
                lSA = (SpinnerAdapter) lSpinner.getAdapter();
                if(lSA != null) {
                    lCr = lSA.getCursor();
                    lCurrentValue = DatabaseHelper.GetInt(lCr, "EnsheabCurrentValue");
                }
            } else if (rbIsTotalLPFeederDisconnected.isChecked()) {
                lSpinner = (Spinner) mView.findViewById(R.id.spnLPFeeder);
                lSA = (SpinnerAdapter) lSpinner.getAdapter();
                if(lSA != null) {
                    lCr = lSA.getCursor();
                    lCurrentValue = DatabaseHelper.GetFloat(lCr, "FeederPeakCurrent");
                }
            } else if (rbIsNotDisconnectFeeder.isChecked() && rbIsAmperageMethod.isChecked()) {
                lCurrentValue = mCurrentValue;
            } else if (rbIsNotDisconnectFeeder.isChecked() && rbIsThreeTenMethod.isChecked()) {
                lSpinner = (Spinner) mView.findViewById(R.id.spnLPFeeder);
                lSA = (SpinnerAdapter) lSpinner.getAdapter();
                if(lSA != null) {
                    lCr = lSA.getCursor();
                    lCurrentValue = DatabaseHelper.GetFloat(lCr, "FeederPeakCurrent");
                }
            } else if (rbIsDCOnePhase.isChecked() || rbIsDCTwoPhase.isChecked()) {
                lSpinner = (Spinner) mView.findViewById(R.id.spnLPFeeder);
                lSA = (SpinnerAdapter) lSpinner.getAdapter();
                if(lSA != null){
                    lCr = lSA.getCursor();
                    lCurrentValue = DatabaseHelper.GetFloat(lCr, "FeederPeakCurrent");
                }
            }


            // The held value survives only while the amperage method is checked. Any other choice
            // drops it, so switching back to amperage starts from 0.
            if (!rbIsAmperageMethod.isChecked()) mCurrentValue = 0;


            TextView txtCurrentValue = (TextView) mView.findViewById(R.id.txtCurrentValue);
            // A positive value is shown and locked, while 0 or less clears the field and unlocks
            // it for typing. Example: single subscriber with no phase chosen gives 0, so an empty
            // editable field.
            if (lCurrentValue > 0) {
                txtCurrentValue.setText(String.valueOf(lCurrentValue));
                txtCurrentValue.setEnabled(false);
            } else {
                txtCurrentValue.setText("");
                txtCurrentValue.setEnabled(true);
            }


            // Branch-box sets keep the field locked even when the computed value is 0.
            if (mIsBranchBox) {
                txtCurrentValue.setEnabled(false);
            }


        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    /**
     * Sets the connect percent to 100 and locks that field. No date or time field is touched here.
     */
    private void FillConnectDateTime() {
        try {
            // Percent
            EditText txtConnectPercent = (EditText) mView.findViewById(R.id.txtConnectPercent);
            txtConnectPercent.setText("100");
            txtConnectPercent.setEnabled(false);

        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }

    }

    /**
     * Places the form on an LP post picked in the search screen. It walks from the post row to its
     * MP feeder and from there to the MP post. Each id is stored in mDataEntries and selected
     * top-down, so when the cascade refills the child spinners, SetSpinnerSelectedId lands on
     * these ids. If the post row is not found, nothing changes.
     */
    private void ShowLPPostInSpinner(long aLPPostId) {
        Spinner spnMPPost = (Spinner) mView.findViewById(R.id.spnMPPost);
        Spinner spnMPFeeder = (Spinner) mView.findViewById(R.id.spnMPFeeder);
        Spinner spnLPPost = (Spinner) mView.findViewById(R.id.spnLPPost);
        String lSQL;
        Cursor lCr;
        int lMPPostId = 0;

        try {
            ClearableEditText txtSearchLPPost = mView.findViewById(R.id.txtSearchLPPost);
            // The search text is cleared first. Otherwise the filtered LP post list could hide the
            // post being selected.
            txtSearchLPPost.setText("");
            lSQL = "SELECT * FROM Tbl_LPPost WHERE LPPostId = " + aLPPostId;
            lCr = DatabaseHelper.ExecSQl(lSQL);
            if (lCr.getCount() > 0) {
                int lMPFeederId = DatabaseHelper.GetInt(lCr, "MPFeederId");
                lSQL = "SELECT * FROM Tbl_MPFeeder WHERE MPFeederId = " + lMPFeederId;
                lCr = DatabaseHelper.ExecSQl(lSQL);
                if (lCr.getCount() > 0)
                    lMPPostId = DatabaseHelper.GetInt(lCr, "MPPostId");


                // Ids of 0 or less, such as a feeder row that was not found, are not stored or
                // selected.
                if (lMPPostId > 0) {
                    mDataEntries.putLong("spnMPPost", lMPPostId);
                    SetSpinnerSelectedId(spnMPPost, "spnMPPost");
                }

                if (lMPFeederId > 0) {
                    mDataEntries.putLong("spnMPFeeder", lMPFeederId);
                    SetSpinnerSelectedId(spnMPFeeder, "spnMPFeeder");
                }

                // The LP post itself is stored and selected even when its MP parents could not be
                // resolved.
                mDataEntries.putLong("spnLPPost", aLPPostId);
                SetSpinnerSelectedId(spnLPPost, "spnLPPost");

            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Activity_PostSearch && resultCode == Activity.RESULT_OK) {
            try {
                // A result without the extra gives id 0, which is passed on unchanged.
                long lLPPostId = data.getLongExtra("LPPostId", 0);
                ShowLPPostInSpinner(lLPPostId);
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
    }

    /**
     * One handler for all spinners, dispatching on the spinner's view id. Each branch first stores
     * the new id in mDataEntries under the spinner's key. Save, restore and SetSpinnerSelectedId
     * all use that key, so a mismatch there would lose the selection.
     */
    private class SpinnerListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            int lParentSpinnerId = parent.getId();
            if (lParentSpinnerId == R.id.spnDisconnectGroup) {

                // The group id maps to a disconnect group and from that to an outage type. The
                // ability check then decides whether this job may use it, given the Tamir flag.
                CAppEnums.DisconnectGroups lDG = CAppEnums.DisconnectGroups.from((int) id);

                CAppEnums.OutageTypes lOT = CAppEnums.OutageTypes.from(lDG);
                boolean lIsAbilityOK = mAbility.HasAbility(lOT, mIsTamir, false, true);

                if (lIsAbilityOK) {
                    mDataEntries.putLong("spnDisconnectGroup", id);
                    // Group sets are limited to the selected group (plus 0) and to IsWanted 1 for
                    // Tamir jobs or 0 otherwise.
                    Cursor lCr = mProducer.GetTable("Tbl_DisconnectGroupSet", "DisconnectGroupId IN (0, '" + id + "') AND IsWanted = '" + (mIsTamir ? 1 : 0) + "'");
                    Spinner lSpinner = (Spinner) mView.findViewById(R.id.spnDisconnectGroupSet);
                    DatabaseHelper.setSpinnerItems(lSpinner, lCr, "DisconnectGroupSet", mContext);
                    SetSpinnerSelectedId(lSpinner, "spnDisconnectGroupSet");

                } else {
                    Spinner lSpinner = (Spinner) mView.findViewById(lParentSpinnerId);
                    // A group the job may not use is reset to id -1 and an error is shown, so no
                    // group sets are loaded for it.
                    DatabaseHelper.setSpinnerItemById(lSpinner, -1L);
                    DialogBox.ShowError(mContext, getString(R.string.NoAbilityMessage));
                }
            } else if (lParentSpinnerId == R.id.spnDisconnectGroupSet) {
                mDataEntries.putLong("spnDisconnectGroupSet", id);
                // EnableDisableRadioButtons runs before CheckDisconnectGroupSet because it
                // unchecks after-shalter and branch box. In the reverse order it would undo the
                // checks that CheckDisconnectGroupSet makes for shalter and branch-box sets.
                EnableDisableRadioButtons(id);
                CheckDisconnectGroupSet(id);

                // Fill DisconnectReason
                Cursor lCr = mProducer.GetTable("Tbl_DisconnectReason", "DisconnectGroupSetId IN (0, '" + id + "')");
                Spinner lSpinner = (Spinner) mView.findViewById(R.id.spnDisconnectReason);
                DatabaseHelper.setSpinnerItems(lSpinner, lCr, "DisconnectReason", mContext);
                SetSpinnerSelectedId(lSpinner, "spnDisconnectReason");

                // Fill DisconnectReasonReason
                lCr = mProducer.GetTable("Tbl_DisconnectReasonReason", "DisconnectGroupSetId IN (0, '" + id + "')");
                lSpinner = (Spinner) mView.findViewById(R.id.spnDisconnectReasonReason);
                DatabaseHelper.setSpinnerItems(lSpinner, lCr, "DisconnectReasonReason", mContext);
                SetSpinnerSelectedId(lSpinner, "spnDisconnectReasonReason");

            } else if (lParentSpinnerId == R.id.spnDisconnectReason) {
                mDataEntries.putLong("spnDisconnectReason", id);

                // The set flags are re-derived from the current set selection before
                // CheckDisconnectReason reads them.
                Spinner lSpinner = (Spinner) mView.findViewById(R.id.spnDisconnectGroupSet);
                long lDGSId = lSpinner.getSelectedItemId();
                CheckDisconnectGroupSet(lDGSId);
                CheckDisconnectReason();


            } else if (lParentSpinnerId == R.id.spnDisconnectReasonReason) {
                mDataEntries.putLong("spnDisconnectReasonReason", id);
            } else if (lParentSpinnerId == R.id.spnMPPost) {
                mDataEntries.putLong("spnMPPost", id);
                // MP feeders are limited to the chosen MP post and the same three areas; the NULL
                // AreaId is rewritten as in the LP post query.
                String lSQL = DatabaseHelper.getSelectQueryWithEmptyRow("Tbl_MPFeeder", "MPFeeder", "MPPostId", "Name", "AreaId");
                lSQL += " WHERE MPPostId IN (0,'" + id + "') AND AreaId IN (0,'" + mAreaId + "','" + CStatus.AreaId + "')";
                lSQL = lSQL.replace("NULL AS AreaId", "0 AS AreaId");
                Cursor lCr = DatabaseHelper.ExecSQl(lSQL);
                Spinner lSpinner = (Spinner) mView.findViewById(R.id.spnMPFeeder);
                DatabaseHelper.setSpinnerItems(lSpinner, lCr, "MPFeederName", mContext);
                SetSpinnerSelectedId(lSpinner, "spnMPFeeder");
            } else if (lParentSpinnerId == R.id.spnMPFeeder) {
                mDataEntries.putLong("spnMPFeeder", id);

                // LP posts are refilled for the chosen MP feeder. The search box filter and the
                // PostPeakCurrent column are kept as in LoadBaseInfo.
                String lSQL = DatabaseHelper.getSelectQueryWithEmptyRow("Tbl_LPPost", "LPPost", "MPFeederId", "Name", "PostPeakCurrent,AreaId");
                lSQL += " WHERE MPFeederId IN (0,'" + id + "') AND AreaId IN (0,'" + mAreaId + "','" + CStatus.AreaId + "')";
                lSQL = lSQL.replace("NULL AS AreaId", "0 AS AreaId");

                Cursor lCr = DatabaseHelper.ExecSQl(lSQL);
                Spinner lSpinner = (Spinner) mView.findViewById(R.id.spnLPPost);


                ClearableEditText txtSearchLPPost = mView.findViewById(R.id.txtSearchLPPost);
                FilterCursorWrapper lFCR = new FilterCursorWrapper(lCr, txtSearchLPPost.getText().toString().trim(), lCr.getColumnIndex("LPPostName"));
                DatabaseHelper.setSpinnerItems(lSpinner, lFCR, "LPPostName", mContext, txtSearchLPPost);
                SetSpinnerSelectedId(lSpinner, "spnLPPost");

            } else if (lParentSpinnerId == R.id.spnLPPost) {
                mDataEntries.putLong("spnLPPost", id);

                String lSQL = DatabaseHelper.getSelectQueryWithEmptyRow("Tbl_LPFeeder", "LPFeeder", "LPPostId", "Name", "IsLightFeeder,FeederPeakCurrent,AreaId");
                // Light feeders, those with IsLightFeeder set and not '0', are left out of the LP
                // feeder list.
                lSQL += " WHERE (IsLightFeeder IS NULL OR IsLightFeeder = '0') AND LPPostId IN (0,'" + id + "') AND AreaId IN (0,'" + mAreaId + "','" + CStatus.AreaId + "')";
                lSQL = lSQL.replace("NULL AS AreaId", "0 AS AreaId");
                Cursor lCr = DatabaseHelper.ExecSQl(lSQL);
                Spinner lSpinner = (Spinner) mView.findViewById(R.id.spnLPFeeder);
                DatabaseHelper.setSpinnerItems(lSpinner, lCr, "LPFeederName", mContext);
                SetSpinnerSelectedId(lSpinner, "spnLPFeeder");

                lSQL = DatabaseHelper.getSelectQueryWithEmptyRow("Tbl_LPTrans", "LPTrans", "LPPostId", "Name");
                lSQL += " WHERE LPPostId IN (0,'" + id + "')";
                // The trans display column is renamed so that the column given to setSpinnerItems
                // exists in the result.
                lSQL = lSQL.replace("LPTransName", "TransName");
                lCr = DatabaseHelper.ExecSQl(lSQL);
                lSpinner = (Spinner) mView.findViewById(R.id.spnLPTrans);
                DatabaseHelper.setSpinnerItems(lSpinner, lCr, "TransName", mContext);
                SetSpinnerSelectedId(lSpinner, "spnLPTrans");

                // Recomputed because the whole-LP-post option reads the newly selected post's peak
                // current.
                SetCurrentValue();
            } else if (lParentSpinnerId == R.id.spnLPFeeder) {
                mDataEntries.putLong("spnLPFeeder", id);
                // The feeder-based options read FeederPeakCurrent from this spinner, so a new
                // feeder changes the value.
                SetCurrentValue();
            } else if (lParentSpinnerId == R.id.spnThreePhaseType) {
                mDataEntries.putLong("spnThreePhaseType", id);
                SetCurrentValue();
            } else if (lParentSpinnerId == R.id.spnShalter) {
                mDataEntries.putLong("spnShalter", id);
                SetCurrentValue();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Holds references to the form widgets and copies their values into mData and back. The parent
     * class supplies mData and the text fields and keys it handles itself.
     */
    private class LPControls extends OutageControls {
        public EditText txtDisconnectDate;
        public EditText txtDisconnectTime;
        public EditText txtCurrentValue;
        public EditText txtComment;
        public EditText txtConnectPercent;

        public RadioButton rbSingleSubscriber;
        public RadioButton rbIsOnePhase;
        public RadioButton rbIsThreePhase;
        public RadioButton rbIsTotalLPPostDisconnected;
        public RadioButton rbIsAfterShalter;
        public RadioButton rbIsNotDisconnectFeeder;
        public RadioButton rbIsTotalLPFeederDisconnected;
        public RadioButton rbIsDCOnePhase;
        public RadioButton rbIsDCTwoPhase;
        public RadioButton rbIsAmperageMethod;
        public RadioButton rbIsThreeTenMethod;
        public RadioButton rbIsBranchBox;

        public Spinner spnDisconnectGroupSet;
        public Spinner spnDisconnectGroup;
        public Spinner spnDisconnectReason;
        public Spinner spnDisconnectReasonReason;
        public Spinner spnShalter;
        public Spinner spnMPPost;
        public Spinner spnMPFeeder;
        public Spinner spnLPPost;
        public Spinner spnLPFeeder;
        public Spinner spnLPTrans;
        public Spinner spnWeather;
        public Spinner spnThreePhaseType;
        public Spinner spnPhase;


        public LPControls(View aView, Bundle aBundle) {
            // The parent class receives the view and bundle first; if a lookup here fails, the
            // fields after it stay null and an error is shown.
            super(aView, aBundle);
            try {
                txtDisconnectDate = (EditText) aView.findViewById(R.id.txtDisconnectDate);
                txtDisconnectTime = (EditText) aView.findViewById(R.id.txtDisconnectTime);
                txtCurrentValue = (EditText) aView.findViewById(R.id.txtCurrentValue);
                txtComment = (EditText) aView.findViewById(R.id.txtComment);
                txtConnectPercent = (EditText) aView.findViewById(R.id.txtConnectPercent);


                // Bound to the same widget that the fragment looks up as rbIsSingleSubscriber;
                // this class saves it under the key rbSingleSubscriber.
                rbSingleSubscriber = (RadioButton) aView.findViewById(R.id.rbIsSingleSubscriber);
                rbIsOnePhase = (RadioButton) aView.findViewById(R.id.rbIsOnePhase);
                rbIsThreePhase = (RadioButton) aView.findViewById(R.id.rbIsThreePhase);
                rbIsTotalLPPostDisconnected = (RadioButton) aView.findViewById(R.id.rbIsTotalLPPostDisconnected);
                rbIsAfterShalter = (RadioButton) aView.findViewById(R.id.rbIsAfterShalter);
                rbIsNotDisconnectFeeder = (RadioButton) aView.findViewById(R.id.rbIsNotDisconnectFeeder);
                rbIsTotalLPFeederDisconnected = (RadioButton) aView.findViewById(R.id.rbIsTotalLPFeederDisconnected);
                rbIsDCOnePhase = (RadioButton) aView.findViewById(R.id.rbIsDCOnePhase);
                rbIsDCTwoPhase = (RadioButton) aView.findViewById(R.id.rbIsDCTwoPhase);
                rbIsAmperageMethod = (RadioButton) aView.findViewById(R.id.rbIsAmperageMethod);
                rbIsThreeTenMethod = (RadioButton) aView.findViewById(R.id.rbIsThreeTenMethod);
                rbIsBranchBox = (RadioButton) aView.findViewById(R.id.rbIsBranchBox);


                spnDisconnectGroupSet = (Spinner) aView.findViewById(R.id.spnDisconnectGroupSet);
                spnDisconnectGroup = (Spinner) aView.findViewById(R.id.spnDisconnectGroup);
                spnDisconnectReason = (Spinner) aView.findViewById(R.id.spnDisconnectReason);
                spnDisconnectReasonReason = (Spinner) aView.findViewById(R.id.spnDisconnectReasonReason);
                spnShalter = (Spinner) aView.findViewById(R.id.spnShalter);
                spnMPPost = (Spinner) aView.findViewById(R.id.spnMPPost);
                spnMPFeeder = (Spinner) aView.findViewById(R.id.spnMPFeeder);
                spnLPPost = (Spinner) aView.findViewById(R.id.spnLPPost);
                spnLPFeeder = (Spinner) aView.findViewById(R.id.spnLPFeeder);
                spnLPTrans = (Spinner) aView.findViewById(R.id.spnLPTrans);
                spnWeather = (Spinner) aView.findViewById(R.id.spnWeather);
                spnThreePhaseType = (Spinner) aView.findViewById(R.id.spnThreePhaseType);
                spnPhase = (Spinner) aView.findViewById(R.id.spnPhase);

            } catch (Exception ex) {
                DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
            }
        }

        /**
         * Writes the form state into mData after the parent class saves its part, and returns the
         * bundle the parent produced. An exception part way through shows an error and leaves only
         * the keys written up to that point.
         */
        public Bundle SaveDataToBundle() {
            Bundle lBl = super.SaveDataToBundle();
            try {

                // The entry time is stamped from the last GPS fix's date, not from the device
                // clock.
                CGpsService.GpsInfo lGPSInfo = CGpsService.getLastLocation();
                tacDate lGpsDT = lGPSInfo.GPSDateTime;

                mData.putString("DataEntryDT", lGpsDT.getMiladiDate());

                mData.putString("txtDisconnectDate", txtDisconnectDate.getText().toString());
                mData.putString("txtDisconnectTime", txtDisconnectTime.getText().toString());
                // Numeric fields are stored through Strings.GetNumericValue rather than as the raw
                // text.
                mData.putString("txtCurrentValue", Strings.GetNumericValue(txtCurrentValue.getText().toString()));
                mData.putString("txtComment", txtComment.getText().toString());
                mData.putString("txtConnectPercent", Strings.GetNumericValue(txtConnectPercent.getText().toString()));


                mData.putBoolean("rbSingleSubscriber", rbSingleSubscriber.isChecked());
                mData.putBoolean("rbIsOnePhase", rbIsOnePhase.isChecked());
                mData.putBoolean("rbIsThreePhase", rbIsThreePhase.isChecked());
                mData.putBoolean("rbIsTotalLPPostDisconnected", rbIsTotalLPPostDisconnected.isChecked());
                mData.putBoolean("rbIsAfterShalter", rbIsAfterShalter.isChecked());
                mData.putBoolean("rbIsNotDisconnectFeeder", rbIsNotDisconnectFeeder.isChecked());
                mData.putBoolean("rbIsTotalLPFeederDisconnected", rbIsTotalLPFeederDisconnected.isChecked());
                mData.putBoolean("rbIsDCOnePhase", rbIsDCOnePhase.isChecked());
                mData.putBoolean("rbIsDCTwoPhase", rbIsDCTwoPhase.isChecked());
                mData.putBoolean("rbIsAmperageMethod", rbIsAmperageMethod.isChecked());
                mData.putBoolean("rbIsThreeTenMethod", rbIsThreeTenMethod.isChecked());
                mData.putBoolean("rbIsBranchBox", rbIsBranchBox.isChecked());


                long lDGId = spnDisconnectGroup.getSelectedItemId();
                long lDGSId = spnDisconnectGroupSet.getSelectedItemId();
                long lDRId = spnDisconnectReason.getSelectedItemId();
                long lDRRId = spnDisconnectReasonReason.getSelectedItemId();

                // A spinner with no selection reports a negative row id. Such ids are stored as 0,
                // which restore then looks up like any other id.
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


                long lShalterId = spnShalter.getSelectedItemId();
                long lWId = spnWeather.getSelectedItemId();
                long lTPTId = spnThreePhaseType.getSelectedItemId();

                if (lShalterId < 0) lShalterId = 0;
                if (lWId < 0) lWId = 0;
                if (lTPTId < 0) lTPTId = 0;

                mData.putLong("spnShalter", lShalterId);
                mData.putLong("spnWeather", lWId);
                mData.putLong("spnThreePhaseType", lTPTId);



                // The item counts of the two reason spinners are saved alongside the selected ids.
                mData.putLong("spnCount_DisconnectReason", tacHelpers.getSpinnerItemCount(spnDisconnectReason));
                mData.putLong("spnCount_DisconnectReasonReason", tacHelpers.getSpinnerItemCount(spnDisconnectReasonReason));

                long lPhaseId = spnPhase.getSelectedItemId();
                // The phase id is stored as read, without the clamp to 0 applied to the other
                // spinners.
                mData.putLong("spnPhase", lPhaseId);

            } catch (Exception ex) {
                DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
            }

            return lBl;
        }

        /**
         * Pushes saved values back into the widgets, touching only keys that are present.
         * Disconnect date and time are not read back here, because LoadPrimaryInfo sets them from
         * the job. The radio changes fire RadioListener, but SetCurrentValue ignores them during
         * the first load.
         */
        public void LoadDataFromBundle(Bundle aBundle) {
            super.LoadDataFromBundle(aBundle);
            // The parent class load runs even for a null bundle; the widget restore below does
            // not.
            if (aBundle == null) return;

            try {
                if (mData.containsKey("txtCurrentValue")) {
                    String lCurrentValue = mData.getString("txtCurrentValue");

                    // The saved text goes back into the field as is, but it becomes the held
                    // current value only when it is numeric.
                    if (lCurrentValue != null && !lCurrentValue.isEmpty() && Strings.isNumeric(lCurrentValue))
                        mCurrentValue = Float.parseFloat(lCurrentValue);

                    txtCurrentValue.setText(lCurrentValue);
                }

                if (mData.containsKey("txtComment")) {
                    txtComment.setText(mData.getString("txtComment"));
                }

                if (mData.containsKey("txtConnectPercent")) {
                    txtConnectPercent.setText(mData.getString("txtConnectPercent"));
                }

                if (mData.containsKey("rbSingleSubscriber")) {
                    rbSingleSubscriber.setChecked(mData.getBoolean("rbSingleSubscriber"));
                }
                if (mData.containsKey("rbIsOnePhase")) {
                    rbIsOnePhase.setChecked(mData.getBoolean("rbIsOnePhase"));
                }
                if (mData.containsKey("rbIsThreePhase")) {
                    rbIsThreePhase.setChecked(mData.getBoolean("rbIsThreePhase"));
                }
                if (mData.containsKey("rbIsTotalLPPostDisconnected")) {
                    rbIsTotalLPPostDisconnected.setChecked(mData.getBoolean("rbIsTotalLPPostDisconnected"));
                }
                if (mData.containsKey("rbIsAfterShalter")) {
                    rbIsAfterShalter.setChecked(mData.getBoolean("rbIsAfterShalter"));
                }
                if (mData.containsKey("rbIsNotDisconnectFeeder")) {
                    rbIsNotDisconnectFeeder.setChecked(mData.getBoolean("rbIsNotDisconnectFeeder"));
                }
                if (mData.containsKey("rbIsTotalLPFeederDisconnected")) {
                    rbIsTotalLPFeederDisconnected.setChecked(mData.getBoolean("rbIsTotalLPFeederDisconnected"));
                }

                if (mData.containsKey("rbIsDCOnePhase")) {
                    rbIsDCOnePhase.setChecked(mData.getBoolean("rbIsDCOnePhase"));
                }

                if (mData.containsKey("rbIsDCTwoPhase")) {
                    rbIsDCTwoPhase.setChecked(mData.getBoolean("rbIsDCTwoPhase"));
                }

                if (mData.containsKey("rbIsAmperageMethod")) {
                    rbIsAmperageMethod.setChecked(mData.getBoolean("rbIsAmperageMethod"));
                }
                if (mData.containsKey("rbIsThreeTenMethod")) {
                    rbIsThreeTenMethod.setChecked(mData.getBoolean("rbIsThreeTenMethod"));
                }
                if (mData.containsKey("rbIsBranchBox")) {
                    rbIsBranchBox.setChecked(mData.getBoolean("rbIsBranchBox"));
                }


                // Spinner ids are cast to int for setSpinnerItemById. A child spinner that the
                // cascade has not filled yet gets its selection from SetSpinnerSelectedId when its
                // list is loaded.
                if (mData.containsKey("spnDisconnectGroup")) {
                    DatabaseHelper.setSpinnerItemById(spnDisconnectGroup, (int) mData.getLong("spnDisconnectGroup"));
                }
                if (mData.containsKey("spnDisconnectGroupSet")) {
                    DatabaseHelper.setSpinnerItemById(spnDisconnectGroupSet, (int) mData.getLong("spnDisconnectGroupSet"));
                }
                if (mData.containsKey("spnDisconnectReason")) {
                    DatabaseHelper.setSpinnerItemById(spnDisconnectReason, (int) mData.getLong("spnDisconnectReason"));
                }
                if (mData.containsKey("spnDisconnectReasonReason")) {
                    DatabaseHelper.setSpinnerItemById(spnDisconnectReasonReason, (int) mData.getLong("spnDisconnectReasonReason"));
                }
                if (mData.containsKey("spnShalter")) {
                    DatabaseHelper.setSpinnerItemById(spnShalter, (int) mData.getLong("spnShalter"));
                }
                if (mData.containsKey("spnMPPost")) {
                    DatabaseHelper.setSpinnerItemById(spnMPPost, (int) mData.getLong("spnMPPost"));
                }
                if (mData.containsKey("spnMPFeeder")) {
                    DatabaseHelper.setSpinnerItemById(spnMPFeeder, (int) mData.getLong("spnMPFeeder"));
                }
                if (mData.containsKey("spnLPPost")) {
                    DatabaseHelper.setSpinnerItemById(spnLPPost, (int) mData.getLong("spnLPPost"));
                }
                if (mData.containsKey("spnLPFeeder")) {
                    DatabaseHelper.setSpinnerItemById(spnLPFeeder, (int) mData.getLong("spnLPFeeder"));
                }
                if (mData.containsKey("spnLPTrans")) {
                    DatabaseHelper.setSpinnerItemById(spnLPTrans, (int) mData.getLong("spnLPTrans"));
                }
                if (mData.containsKey("spnWeather")) {
                    DatabaseHelper.setSpinnerItemById(spnWeather, (int) mData.getLong("spnWeather"));
                }
                if (mData.containsKey("spnThreePhaseType")) {
                    DatabaseHelper.setSpinnerItemById(spnThreePhaseType, (int) mData.getLong("spnThreePhaseType"));
                }
                if (mData.containsKey("spnPhase")) {
                    DatabaseHelper.setSpinnerItemById(spnPhase, (int) mData.getLong("spnPhase"));
                }

            } catch (Exception ex) {
                DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
            }
        }
    }

    /**
     * Shows or hides the section tied to each radio, then recomputes the current value and scrolls
     * to the top. It fires for both the newly checked and the newly unchecked button in a group,
     * so one switch can recompute twice.
     */
    private class RadioListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int lRadioButtonId = buttonView.getId();

            if (lRadioButtonId == R.id.rbIsAfterShalter) {
                LinearLayout lytShalter = (LinearLayout) mView.findViewById(R.id.lytShalter);
                TextView lblShalterInfo = (TextView) mView.findViewById(R.id.lblShalterInfo);
                // The shalter spinner and its phase label are shown only while after-shalter is
                // checked.
                if (isChecked) {
                    lytShalter.setVisibility(View.VISIBLE);
                    lblShalterInfo.setVisibility(View.VISIBLE);
                }
                else {
                    lytShalter.setVisibility(View.GONE);
                    lblShalterInfo.setVisibility(View.GONE);
                }
            } else if (lRadioButtonId == R.id.rbIsBranchBox) {
                TextView lblBranchboxInfo = (TextView) mView.findViewById(R.id.lblBranchboxInfo);
                if (isChecked)
                    lblBranchboxInfo.setVisibility(View.VISIBLE);
                else
                    lblBranchboxInfo.setVisibility(View.GONE);

            } else if (lRadioButtonId == R.id.rbIsSingleSubscriber) {
                LinearLayout lytSingleSubInfo = (LinearLayout) mView.findViewById(R.id.lytSingleSubInfo);
                if (isChecked) lytSingleSubInfo.setVisibility(View.VISIBLE);
                else lytSingleSubInfo.setVisibility(View.GONE);
            } else if (lRadioButtonId == R.id.rbIsThreePhase) {
                RadioButton rbIsSingleSubscriber = (RadioButton) mView.findViewById(R.id.rbIsSingleSubscriber);

                LinearLayout lytThreePhaseType = (LinearLayout) mView.findViewById(R.id.lytThreePhaseType);
                // The three-phase type chooser needs three phase and single subscriber together,
                // and no sub-measure set, because a sub-measure set takes its value from neither
                // list.
                if (isChecked && rbIsSingleSubscriber.isChecked() && !mIsMPSubMeasure)
                    lytThreePhaseType.setVisibility(View.VISIBLE);
                else
                    lytThreePhaseType.setVisibility(View.GONE);

            } else if (lRadioButtonId == R.id.rbIsNotDisconnectFeeder) {
                LinearLayout lytIsNotDisconnectFeeder = (LinearLayout) mView.findViewById(R.id.lytIsNotDisconnectFeeder);
                if (isChecked) lytIsNotDisconnectFeeder.setVisibility(View.VISIBLE);
                else lytIsNotDisconnectFeeder.setVisibility(View.GONE);
            } else if (lRadioButtonId == R.id.rbIsThreeTenMethod) {
                // The only place mIsThreeTenMethod changes.
                mIsThreeTenMethod = isChecked;
            }

            if (lRadioButtonId == R.id.rbIsDCOnePhase || lRadioButtonId == R.id.rbIsDCTwoPhase) {
                RadioButton rbIsDCOnePhase = (RadioButton) mView.findViewById(R.id.rbIsDCOnePhase);
                RadioButton rbIsDCTwoPhase = (RadioButton) mView.findViewById(R.id.rbIsDCTwoPhase);

                // The one/two-phase section stays visible while either DC radio is checked,
                // whichever of the pair fired.
                boolean lIsChecked = (rbIsDCOnePhase.isChecked() || rbIsDCTwoPhase.isChecked());
                LinearLayout lytOneTwoPhase = (LinearLayout) mView.findViewById(R.id.lytOneTwoPhase);
                lytOneTwoPhase.setVisibility(lIsChecked ? View.VISIBLE : View.GONE);

                Spinner spnPhase = (Spinner) mView.findViewById(R.id.spnPhase);
                // Any change of the DC choice sends the phase spinner back to its first item.
                spnPhase.setSelection(0);

            }

            // Runs after every radio change; during the first load it returns without doing
            // anything.
            SetCurrentValue();
            GotoTop();
        }
    }


}
