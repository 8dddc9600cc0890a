/*
 * Lists the multi-step connection steps of one job from the temporary table TblMPMultiStep_Temp,
 * and lets the user add, open, delete or attach keys to a step. LoadData queries the rows that are
 * not deleted, ordered by step number. It hands the cursor to a MultiStepAdapter and merges each
 * row into mItems, a map keyed by step number that callers read through getMultiStepItems and
 * IsChange. Before a step screen opens, FindOutageInfo copies the feeder id, the current values
 * and the disconnect flags from the outage page into fields, and these are sent as extras. A
 * result from MPMultiStepActivity is stored in the map, inserted into the table and followed by a
 * reload.
 */
package com.lorvinex.homa;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvinex.homa.Adapters.MultiStepAdapter;
import com.lorvinex.homa.DB.CdbMPMultiStep;
import com.lorvinex.taclibrary.Adapters.TACPagerAdapter;
import com.lorvinex.taclibrary.Adapters.ViewHolder;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.Helpers.DialogBox;

import java.util.TreeMap;

public class MPRequestFragmentMultistep extends OutagePageFragment {
    /**
     * Request code for MPMultiStepActivity; onActivityResult reacts to this code only.
     */
    private final int Activity_MPMultiStep = 111;
    /**
     * Request code for MultiStepKeyActivity; onActivityResult ignores results returned with this
     * code.
     */
    private final int Activity_MultiStep_Key = 114;

    private CdbMPMultiStep mProducer = null;
    /**
     * Set to true after a successful insert or soft delete and read through IsChange; nothing here
     * sets it back to false.
     */
    private boolean mIsChange = false;
    private TACPagerAdapter mPageAdapter = null;
    /**
     * This field and the next five hold outage values that FindOutageInfo copies in. They keep
     * their defaults (0 and false) until an outage page is found.
     */
    private int mMPFeederId = 0;
    private float mCurrentValue = 0;
    private float mPreCurrentValue = 0;
    private boolean mIsMPFeederDisconnected = false;
    private boolean mIsNotDisconnectFeeder = false;
    private boolean mIsTotalLPPostDisconnected = false;
    /**
     * Cursor owned by this fragment and also given to the adapter; LoadData replaces it and
     * onDestroy closes it.
     */
    private Cursor mCrMS = null;
    /**
     * Becomes true once any loaded or returned step has IsNotConnect false, and is sent to the
     * step screen; nothing here resets it.
     */
    private boolean mIsConnectOccurred = false;

    /**
     * Steps keyed by step number, so iteration follows ascending step order. A soft-deleted step
     * stays in the map with IsDelete true.
     */
    private TreeMap<Long, ContentValues> mItems = new TreeMap<>();

    public MPRequestFragmentMultistep() {
    }

    /**
     * With this constructor there is no page adapter (outside the MP form's pager), so
     * FindOutageInfo changes nothing and the feeder id given here is the one sent to the step
     * screens.
     */
    public MPRequestFragmentMultistep(long aJobId, String aBundleName,int aMPFeederId) {
        super(aJobId, aBundleName);
        mMPFeederId = aMPFeederId;
    }

    /**
     * FindOutageInfo reads the "MPOutage" page from the pager given here.
     */
    public MPRequestFragmentMultistep(long aJobId, String aBundleName,TACPagerAdapter aPageAdapter) {
        super(aJobId, aBundleName);
        mPageAdapter = aPageAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mProducer = new CdbMPMultiStep();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView =  inflater.inflate(R.layout.fragment_mprequest_multistep, container, false);

        Button btnAddNewMultiStep = mView.findViewById(R.id.btnAddNewMultiStep);
        btnAddNewMultiStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends an empty guid; a click on a list row sends that row's guid instead.
                ShowConnectInfo("");
            }
        });

        LoadBaseInfo();
        LoadData();

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCrMS != null)
            mCrMS.close();
    }

    private void LoadBaseInfo() {
    }

    private void LoadData() {
        try {
            // The old cursor is closed before the new query; the adapter receives the new cursor
            // below through changeCursor.
            if (mCrMS != null)
                mCrMS.close();

            // A NULL IsDelete counts as not deleted, and rows with IsDelete 1 are left out, so a
            // soft-deleted step drops out of the list.
            String lSQL = "SELECT * FROM TblMPMultiStep_Temp WHERE JobId = " + mJobId +
                    " AND (IsDelete = 0 OR IsDelete IS NULL) ORDER BY StepNumber";
            mCrMS = DatabaseHelper.ExecSQl(lSQL);
            CreateItems(mCrMS);

            // اتصال آداپتور به ليست
            RecyclerView lstMSC = mView.findViewById(R.id.lstMultiSteps);
            MultiStepAdapter lMSCAdapter = (MultiStepAdapter)lstMSC.getAdapter();
            // The first load creates the adapter and attaches the listeners once; later loads only
            // swap the cursor and refresh.
            if (lMSCAdapter == null) {
                lMSCAdapter = new MultiStepAdapter(mCrMS);
                lMSCAdapter.setOnButtonClickListener(new OnMultiStepActionClickListener());
                lMSCAdapter.setOnItemClickListener(new OnMultiStepItemClickListener());
                lstMSC.setAdapter(lMSCAdapter);
            }
            else {
                lMSCAdapter.changeCursor(mCrMS);
                lMSCAdapter.notifyDataSetChanged();
            }
        }
        catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage());
        }

    }

    private void ShowConnectInfo(String aMPMultiStepGuid) {
        // Refreshes the outage fields so the extras below carry the page's current values.
        FindOutageInfo();

        Intent lIntent = new Intent(getActivity(), MPMultiStepActivity.class);
        lIntent.putExtra("JobId", mJobId);
        lIntent.putExtra("Guid", aMPMultiStepGuid);
        lIntent.putExtra("MPFeederId", mMPFeederId);
        lIntent.putExtra("CurrentValue", mCurrentValue);
        lIntent.putExtra("PreCurrentValue", mPreCurrentValue);
        lIntent.putExtra("IsMPFeederDisconnected", mIsMPFeederDisconnected);
        lIntent.putExtra("IsNotDisconnectFeeder", mIsNotDisconnectFeeder);
        lIntent.putExtra("IsTotalLPPostDisconnected", mIsTotalLPPostDisconnected);
        lIntent.putExtra("IsConnectOccurred", mIsConnectOccurred);
        // Sends the whole step map; TreeMap is Serializable, so it travels as a Serializable
        // extra.
        lIntent.putExtra("Items", mItems);
        startActivityForResult(lIntent,Activity_MPMultiStep);
    }

    /**
     * Walks the cursor from its first row and adds one ContentValues per step number not yet in
     * mItems. Entries already present are kept as they are, so steps put there by onActivityResult
     * or flagged by DeleteMultiStep survive a reload. For example, if the map holds step 2 flagged
     * deleted and the cursor returns steps 1 and 3, step 2 stays flagged, and steps 1 and 3 are
     * added if they are missing.
     */
    private void CreateItems(Cursor aCrItems) {
        if (aCrItems == null)
            return;

        ContentValues lData;
        Boolean lIsManovr, lIsNotConnect;
        String lGuid, lConnectDate, lConnectTime, lComments;
        Float lCurrentValue;
        int lOffTransCount, lOnTransCount, lOCEFRelayActionId,lMPPostId,lMPFeederId;
        long lStepNumber;

        try {
            // An empty cursor leaves the map and mIsConnectOccurred unchanged.
            if (aCrItems.getCount() == 0)
                return;
            aCrItems.moveToFirst();
            while (!aCrItems.isAfterLast()) {
                lIsManovr = DatabaseHelper.GetBoolean(aCrItems, "IsManovr");
                lIsNotConnect = DatabaseHelper.GetBoolean(aCrItems, "IsNotConnect");
                lGuid = DatabaseHelper.GetString(aCrItems, "MPMultiStepGuid");
                lConnectDate = DatabaseHelper.GetString(aCrItems, "ConnectDatePersian");
                lConnectTime = DatabaseHelper.GetString(aCrItems, "ConnectTime");
                lComments = DatabaseHelper.GetString(aCrItems, "Comments");
                lCurrentValue = DatabaseHelper.GetFloat(aCrItems, "CurrentValue");
                lOffTransCount = DatabaseHelper.GetInt(aCrItems, "OffTransCount");
                lOnTransCount = DatabaseHelper.GetInt(aCrItems, "OnTransCount");
                lStepNumber = DatabaseHelper.GetLong(aCrItems, "StepNumber");
                lOCEFRelayActionId = DatabaseHelper.GetInt(aCrItems, "OCEFRelayActionId");
                lMPPostId = DatabaseHelper.GetInt(aCrItems, "MPPostId");
                lMPFeederId = DatabaseHelper.GetInt(aCrItems, "MPFeederId");
                boolean lIsDelete = DatabaseHelper.GetBoolean(aCrItems, "IsDelete");

                if (!lIsNotConnect)
                    mIsConnectOccurred = true;

                // An existing entry is reused rather than rebuilt, so the values read from this
                // row are discarded for it.
                if (mItems.containsKey(lStepNumber)) {
                    lData = mItems.get(lStepNumber);
                }
                else {
                    lData = new ContentValues();
                    lData.put("JobId", mJobId);
                    lData.put("MPMultiStepGuid", lGuid);
                    lData.put("StepNumber", lStepNumber);
                    lData.put("IsManovr", lIsManovr);
                    lData.put("IsNotConnect", lIsNotConnect);
                    lData.put("ConnectDatePersian", lConnectDate);
                    lData.put("ConnectTime", lConnectTime);
                    lData.put("CurrentValue", lCurrentValue);
                    lData.put("OffTransCount", lOffTransCount);
                    lData.put("OnTransCount", lOnTransCount);
                    lData.put("Comments", lComments);
                    lData.put("OCEFRelayActionId", lOCEFRelayActionId);
                    lData.put("MPPostId", lMPPostId);
                    lData.put("MPFeederId", lMPFeederId);
                    lData.put("IsDelete", lIsDelete);
                }

                // For a key that already exists, this puts back the same object and changes
                // nothing.
                mItems.put(lStepNumber,lData);

                aCrItems.moveToNext();
            }
        }
        catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Does nothing when the step number is not in the map. Otherwise it flags the map entry and
     * sets IsDelete on the table row with the matching guid. The caller reloads afterwards to drop
     * the row from the list.
     */
    private void DeleteMultiStep(String aGuid, long aStepNumber) {
        try {
            if (mItems.containsKey(aStepNumber)) {
                ContentValues lData = mItems.get(aStepNumber);
                lData.put("IsDelete", true);

                String lSQL = "UPDATE TblMPMultiStep_Temp SET IsDelete = 1 WHERE MPMultiStepGuid = '" + aGuid + "'";
                DatabaseHelper.ExecNoneQuery(lSQL);

                mIsChange = true;
            }
        }
        catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    /**
     * Reads the outage page through the bundle returned by its SaveInfo and copies the values into
     * fields. The fields are assigned only after both values parse, so an exception leaves every
     * earlier value in place. For example, an empty txtCurrentValue becomes "0" and then 0.0f, and
     * "12.5" becomes 12.5f.
     */
    private void FindOutageInfo() {
        MPRequestFragmentOutage lFrOutage;
        boolean lIsMPFeederDisconnected = false;
        boolean lIsNotDisconnectFeeder = false;
        boolean lIsTotalLPPostDisconnected = false;
        String lCValue, lPCValue;
        int lMPFeederId;
        float lCurrentValue, lPreCurrentValue;

        try {
            // With no pager supplied, it falls back to whatever FormPageAdapter returns; if that
            // is null too, nothing is read.
            if (mPageAdapter == null)
                mPageAdapter = FormPageAdapter();
            if (mPageAdapter != null) {
                lFrOutage = (MPRequestFragmentOutage) mPageAdapter.getPageFragment("MPOutage");
                if (lFrOutage != null) {
                    Bundle lDataEntries = lFrOutage.SaveInfo();
                    // The feeder spinner value is stored as a long and narrowed to int here.
                    lMPFeederId = (int)lDataEntries.getLong("spnMPFeeder");
                    lCValue = lDataEntries.getString("txtCurrentValue");
                    lPCValue = lDataEntries.getString("txtPreCurrentValue");
                    lIsMPFeederDisconnected = lDataEntries.getBoolean("rbIsMPFeederDisconnected", false);
                    lIsNotDisconnectFeeder = lDataEntries.getBoolean("rbIsNotDisconnectFeeder", false);
                    lIsTotalLPPostDisconnected = lDataEntries.getBoolean("rbIsTotalLPPostDisconned", false);

                    if (lCValue == null || lCValue.isEmpty())
                        lCValue = "0";
                    if (lPCValue == null || lPCValue.isEmpty())
                        lPCValue = "0";
                    lCurrentValue = Float.parseFloat(lCValue);
                    lPreCurrentValue = Float.parseFloat(lPCValue);

                    mMPFeederId = lMPFeederId;
                    mCurrentValue = lCurrentValue;
                    mPreCurrentValue = lPreCurrentValue;
                    mIsMPFeederDisconnected = lIsMPFeederDisconnected;
                    mIsNotDisconnectFeeder = lIsNotDisconnectFeeder;
                    mIsTotalLPPostDisconnected = lIsTotalLPPostDisconnected;
                }

            }
        }
        catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Returns the live map itself, so changes made by a caller affect this fragment's items.
     */
    public TreeMap<Long, ContentValues> getMultiStepItems() {
        return mItems;
    }

    /**
     * True once any step was inserted or soft-deleted through this fragment.
     */
    public boolean IsChange() {
        return mIsChange;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only results from the step screen and ignores cancelled ones.
        if (requestCode == Activity_MPMultiStep) {
            if (resultCode == Activity.RESULT_OK) {
                // Missing extras fall back to 0 for the step number and the current value, and to
                // -1 for the counts and ids. The ids are read as long here, while CreateItems
                // reads them as int.
                long lStepNumber = data.getLongExtra("StepNumber", 0);
                Boolean lIsManovr = data.getBooleanExtra("IsManovr", false);
                Boolean lIsNotConnect = data.getBooleanExtra("IsNotConnect", false);
                String lGuid = data.getStringExtra("MPMultiStepGuid");
                String lConnectDate = data.getStringExtra("ConnectDatePersian");
                String lConnectTime = data.getStringExtra("ConnectTime");
                String lComments = data.getStringExtra("Comments");
                Float lCurrentValue = data.getFloatExtra("CurrentValue", 0);
                int lOffTransCount = data.getIntExtra("OffTransCount", -1);
                int lOnTransCount = data.getIntExtra("OnTransCount", -1);
                long lOCEFRelayActionId = data.getLongExtra("OCEFRelayActionId", -1);
                long lMPPostId = data.getLongExtra("MPPostId", -1);
                long lMPFeederId = data.getLongExtra("MPFeederId", -1);

                if (!lIsNotConnect)
                    mIsConnectOccurred = true;

                // Builds the row with IsDelete false; it also serves as the map entry.
                ContentValues lCV = new ContentValues();
                lCV.put("JobId", mJobId);
                lCV.put("StepNumber", lStepNumber);
                lCV.put("MPMultiStepGuid", lGuid);
                lCV.put("IsManovr", lIsManovr);
                lCV.put("IsNotConnect", lIsNotConnect);
                lCV.put("ConnectDatePersian", lConnectDate);
                lCV.put("ConnectTime", lConnectTime);
                lCV.put("CurrentValue", lCurrentValue);
                lCV.put("OffTransCount", lOffTransCount);
                lCV.put("OnTransCount", lOnTransCount);
                lCV.put("Comments", lComments);
                lCV.put("OCEFRelayActionId", lOCEFRelayActionId);
                lCV.put("MPPostId", lMPPostId);
                lCV.put("MPFeederId", lMPFeederId);
                lCV.put("IsDelete", false);

                // The map entry is replaced before the insert, so it holds the returned step even
                // if the insert throws.
                mItems.put(lStepNumber,lCV);

                try {
                    // insertOrThrow raises an error instead of returning -1, so mIsChange is set
                    // only when the row is actually written.
                    DatabaseHelper.mDatabase.insertOrThrow("TblMPMultiStep_Temp", null, lCV);
                    mIsChange = true;
                }
                catch (Exception ex) {
                    DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
                }

                // The reload keeps the entry just put, because CreateItems does not overwrite
                // existing step numbers.
                LoadData();
            }
        }
    }

    /**
     * Handles the buttons on each list row: "Delete" and "Keys"; any other action does nothing.
     */
    private class OnMultiStepActionClickListener implements ViewHolder.OnButtonClickListener {
        @Override
        public void OnButtonClick(final String aAction,final String aGuid, final long aStepNumber) {
            try {
                // Deletion waits for the user to confirm; only a Yes answer soft-deletes the step
                // and reloads the list.
                if (aAction.equals("Delete")) {
                    DialogBox.GetConfirm(mContext, getString(R.string.clause_sure_delete_multistep), getString(R.string.ConfirmTitle), new DialogBox.OnDialogActionListener() {
                        @Override
                        public void onAction(DialogBox.DialogResults result) {
                            if (result == DialogBox.DialogResults.Yes) {
                                DeleteMultiStep(aGuid,aStepNumber);
                                LoadData();
                            }
                        }
                    });

                }
                else if (aAction.equals("Keys")) {
                    // Refreshes the feeder id first; the keys screen opens only when that id is
                    // above 0, and otherwise an error message is shown.
                    FindOutageInfo();

                    if (mMPFeederId > 0) {
                        Intent lIntent = new Intent(getActivity(), MultiStepKeyActivity.class);
                        lIntent.putExtra("JobId", mJobId);
                        // Sent as a long; MultiStepKeyActivity reads it with getLongExtra and
                        // narrows it to int.
                        lIntent.putExtra("StepNumber", aStepNumber);
                        lIntent.putExtra("MPFeederId", mMPFeederId);
                        startActivityForResult(lIntent, Activity_MultiStep_Key);
                    }
                    else {
                        DialogBox.ShowError(mContext, "لطفا ابتدا فیدر فشار متوسط را مشخص نمایید.");
                    }

                }

            }
            catch (Exception ex) {
                DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
            }
        }

        @Override
        public void OnButtonClick(String aAction, long aPkId) {

        }
    }

    /**
     * Opens an existing step in the same screen used for new steps, with freshly read outage
     * values.
     */
    private class OnMultiStepItemClickListener implements ViewHolder.OnItemClickListener {
        @Override
        public void OnItemClick(final long aPkId,final String aGuid) {
            try {
                FindOutageInfo();

                Intent lIntent = new Intent(getActivity(), MPMultiStepActivity.class);
                lIntent.putExtra("JobId", mJobId);
                // The id reported by the row is passed on as the step number. Unlike
                // ShowConnectInfo, no Items map is sent.
                lIntent.putExtra("StepNumber", aPkId);
                lIntent.putExtra("Guid", aGuid);
                lIntent.putExtra("MPFeederId", mMPFeederId);
                lIntent.putExtra("CurrentValue", mCurrentValue);
                lIntent.putExtra("PreCurrentValue", mPreCurrentValue);
                lIntent.putExtra("IsMPFeederDisconnected", mIsMPFeederDisconnected);
                lIntent.putExtra("IsNotDisconnectFeeder", mIsNotDisconnectFeeder);
                lIntent.putExtra("IsTotalLPPostDisconnected", mIsTotalLPPostDisconnected);
                lIntent.putExtra("IsConnectOccurred", mIsConnectOccurred);
                startActivityForResult(lIntent, Activity_MPMultiStep);
            }
            catch (Exception ex) {
                DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
            }
        }

        @Override
        public void OnItemClick(long aJobId) {

        }

    }
}
