/*
 * Lists the job keys stored in TblJobKeys_Temp for one job and step, lets the user add or open a
 * key through KeyActivity, and soft-deletes a key after confirmation. The constructors store the
 * step and feeder id in the fragment arguments, and onCreate reads them back to build the CdbKeys
 * producer. onCreateView then calls LoadData, which fills the in-memory map mItems from the table
 * and binds the producer's "ViewKeys" cursor to the RecyclerView. Keys returned in
 * onActivityResult are put in mItems and inserted into the table, and deletions set IsDelete in
 * both places; callers read the map through getKeyItems and whether anything was written through
 * IsChange.
 */
package com.lorvinex.homa;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvinex.homa.Adapters.KeyAdapter;
import com.lorvinex.homa.DB.CdbKeys;
import com.lorvinex.taclibrary.Adapters.TACPagerAdapter;
import com.lorvinex.taclibrary.Adapters.ViewHolder;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.Helpers.DialogBox;

import java.util.TreeMap;

/**
 * Keys page of the outage form; mJobId, mView and mContext are inherited from OutagePageFragment.
 */
public class MPRequestFragmentKeys extends OutagePageFragment {
    //Activity
    private final int Activity_Key = 113;
    //End Activity

    private CdbKeys mProducer = null;
    /**
     * Kept as a field so LoadData can close the previous cursor before requerying and onDestroy
     * can close the last one.
     */
    Cursor mCrKeys;
    /**
     * One entry per MPFeederKeyId, in ascending id order; it also keeps soft-deleted entries, with
     * IsDelete set to true.
     */
    private TreeMap<Long, ContentValues> mItems;
    /**
     * Set after a successful insert or soft delete and never cleared in this class.
     */
    private boolean mIsChange = false;
    /**
     * May start null; FindMPFeederId then tries FormPageAdapter to reach the outage page.
     */
    private TACPagerAdapter mPageAdapter = null;
    private int mStepNumber = 0;
    /**
     * A value of 0 means no feeder is known yet, and ShowKeyInfo refuses to open KeyActivity in
     * that case.
     */
    private int mMPFeederId = 0;

    public MPRequestFragmentKeys() {
        this.mItems = new TreeMap<>();
    }

    /**
     * Both values are also written to the arguments so onCreate can restore them when the fragment
     * is recreated.
     */
    public MPRequestFragmentKeys(long aJobId, String aBundleName, int aMPFeederId, int aStepNumber) {
        super(aJobId, aBundleName);
        this.mCrKeys = null;
        this.mItems = new TreeMap<>();
        this.mMPFeederId = aMPFeederId;
        this.mStepNumber = aStepNumber;
        getArguments().putInt("MPFeederId", aMPFeederId);
        getArguments().putInt("StepNumber", aStepNumber);
    }

    /**
     * No "StepNumber" is put in the arguments, so onCreate's getInt falls back to Bundle's default
     * of 0.
     */
    public MPRequestFragmentKeys(long aJobId, String aBundleName, TACPagerAdapter aPageAdapter) {
        super(aJobId, aBundleName);
        this.mCrKeys = null;
        this.mItems = new TreeMap<>();
        this.mPageAdapter = aPageAdapter;
        this.mStepNumber = 0;
    }

    public MPRequestFragmentKeys(long aJobId, String aBundleName, TACPagerAdapter aPageAdapter, int aStepNumber) {
        super(aJobId, aBundleName);
        this.mCrKeys = null;
        this.mItems = new TreeMap<>();
        this.mPageAdapter = aPageAdapter;
        this.mStepNumber = aStepNumber;
        getArguments().putInt("StepNumber", aStepNumber);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs mJobId and mStepNumber, kept in the arguments for a recreated fragment. Runs before
        // onCreateView, which uses mProducer in LoadData.
        this.mStepNumber = getArguments().getInt("StepNumber");
        // The default keeps the field's current value when "MPFeederId" is absent, as with the
        // pager constructors.
        this.mMPFeederId = getArguments().getInt("MPFeederId", this.mMPFeederId);
        this.mProducer = new CdbKeys(this.mJobId, this.mStepNumber);
        this.mContext = this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_mprequest_keys, container, false);

        // An empty guid opens KeyActivity for a new key rather than an existing one.
        final Button btnAddKey = (Button) mView.findViewById(R.id.btnAddKey);
        btnAddKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowKeyInfo("");
            }
        });

        // Must run after mView is inflated, because LoadData looks up lstKeys inside it.
        LoadData();

        CreateListeners();

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the last cursor handed to the adapter.
        if (mCrKeys != null)
            mCrKeys.close();
    }

    private void CreateListeners() {

    }

    /**
     * Reads twice: a raw query fills mItems, and the producer supplies the cursor shown in the
     * list. NULLIF turns an empty StepNumber into NULL and IFNULL turns NULL into 0, so with
     * mStepNumber 0 the query matches rows whose step is NULL, '' or 0. Rows with IsDelete = 1 are
     * excluded.
     */
    private void LoadData() {
        try {
            //Create Items Map
            String lSQL = "SELECT * FROM TblJobKeys_Temp WHERE JobId = " + mJobId + " AND" +
                    " IFNULL(NULLIF(StepNumber,''),0) = " + mStepNumber + " AND IsDelete = 0 ORDER BY MPFeederKeyId";
            Cursor lCr = DatabaseHelper.ExecSQl(lSQL);
            CreateItems(lCr);
            lCr.close();

            //Fill list
            if (mCrKeys != null)
                mCrKeys.close();
            // The old cursor is closed first so each reload leaves only one open list cursor.
            mCrKeys = mProducer.ReQuery("ViewKeys");
            RecyclerView lstKeys = (RecyclerView) mView.findViewById(R.id.lstKeys);
            KeyAdapter lKeyAdapter = (KeyAdapter) lstKeys.getAdapter();
            // On the first load the adapter is created and its listeners are attached; later loads
            // only swap in the new cursor.
            if (lKeyAdapter == null) {
                lKeyAdapter = new KeyAdapter(mCrKeys);
                lKeyAdapter.setOnItemClickListener(new OnKeyItemClickListener());
                lKeyAdapter.setOnButtonClickListener(new OnKeyActionClickListener());
                lstKeys.setAdapter(lKeyAdapter);
            } else {
                lKeyAdapter.changeCursor(mCrKeys);
                lKeyAdapter.notifyDataSetChanged();
            }

        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage());
        }
    }

    /**
     * Refreshes the feeder id from the outage page before each open. The id is sent as a long
     * extra together with the guid and step.
     */
    private void ShowKeyInfo(String aKeyGuid) {
        FindMPFeederId();
        // FindMPFeederId changes mMPFeederId only when the outage page is found, so a value given
        // to the constructor stays in effect otherwise.
        if (mMPFeederId > 0) {
            Intent lIntent = new Intent(getActivity(), KeyActivity.class);
            lIntent.putExtra("Guid", aKeyGuid);
            lIntent.putExtra("MPFeederId", (long) mMPFeederId);
            lIntent.putExtra("StepNumber", mStepNumber);
            startActivityForResult(lIntent, this.Activity_Key);
        } else {
            DialogBox.ShowError(mContext, "لطفا ابتدا فیدر فشار متوسط را مشخص نمایید.");
        }
    }

    /**
     * Entries already in mItems are kept unchanged. For example, if key 5 was flagged IsDelete =
     * true or replaced by onActivityResult, a later reload does not overwrite it with the table
     * row.
     */
    private void CreateItems(Cursor aCrItems) {
        if (aCrItems == null)
            return;
        try {
            // An empty result leaves the map as it is.
            if (aCrItems.getCount() == 0)
                return;

            aCrItems.moveToFirst();
            String lGuid, lKeyStatus, lKeyInfo;
            String lStepNumber;
            long lMPFeederKeyId;
            boolean lIsDelete, lIsFinalKeyState;

            ContentValues lData;
            while (!aCrItems.isAfterLast()) {
                lGuid = DatabaseHelper.GetString(aCrItems, "JobKeyGuid");
                lMPFeederKeyId = DatabaseHelper.GetLong(aCrItems, "MPFeederKeyId");
                lIsDelete = DatabaseHelper.GetBoolean(aCrItems, "IsDelete");
                lIsFinalKeyState = DatabaseHelper.GetBoolean(aCrItems, "IsFinalKeyState");
                lKeyStatus = DatabaseHelper.GetString(aCrItems, "KeyStatus");
                lStepNumber = DatabaseHelper.GetString(aCrItems, "StepNumber");
                lKeyInfo = DatabaseHelper.GetString(aCrItems, "KeyInfo");
                // Lookup by feeder key id, so two rows with the same id produce a single entry.
                if (mItems.containsKey(lMPFeederKeyId))
                    lData = mItems.get(lMPFeederKeyId);
                else {
                    lData = new ContentValues();
                    lData.put("JobKeyGuid", lGuid);
                    lData.put("JobId", mJobId);
                    lData.put("MPFeederKeyId", lMPFeederKeyId);
                    lData.put("KeyStatus", lKeyStatus);
                    lData.put("StepNumber", lStepNumber);
                    lData.put("KeyInfo", lKeyInfo);
                    lData.put("IsDelete", lIsDelete);
                    lData.put("IsFinalKeyState", lIsFinalKeyState);
                }
                mItems.put(lMPFeederKeyId, lData);
                aCrItems.moveToNext();
            }
        } catch (Exception ex) {
            String lErr = ex.getMessage();
        }
    }

    /**
     * Acts only when the id is already in mItems. It flags the map entry and then the table row
     * matched by guid, so the next LoadData hides the row from the list while callers still see it
     * in the map as deleted.
     */
    private void DeleteKey(String aGuid, long aMPFeederKeyId) {
        try {
            if (mItems.containsKey(aMPFeederKeyId)) {
                ContentValues lCV = mItems.get(aMPFeederKeyId);
                lCV.put("IsDelete", true);

                String lSQL = "UPDATE TblJobKeys_Temp SET IsDelete = 1 WHERE JobKeyGuid = "
                        + DatabaseUtils.sqlEscapeString(String.valueOf(aGuid));
                DatabaseHelper.ExecNoneQuery(lSQL);
                this.mIsChange = true;
            }
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    /**
     * Returns 0 when there is no pager, no "MPOutage" page, or an exception occurs.
     */
    private int FindMPFeederId() {
        int lMPFeederId = 0;
        try {
            if (mPageAdapter == null)
                mPageAdapter = FormPageAdapter();
            if (mPageAdapter != null) {
                MPRequestFragmentOutage lFrOutage = (MPRequestFragmentOutage) mPageAdapter.getPageFragment("MPOutage");
                if (lFrOutage != null) {
                    Bundle lSaveData = lFrOutage.SaveInfo();
                    // The long value stored under "spnMPFeeder" is narrowed to int, which keeps
                    // its low 32 bits.
                    lMPFeederId = (int) lSaveData.getLong("spnMPFeeder");
                    mMPFeederId = lMPFeederId;
                }
            }
        } catch (Exception ex) {
            String lErr = ex.getMessage();
        }
        return lMPFeederId;
    }

    /**
     * Returns the live map, so callers see later changes made by this fragment.
     */
    public TreeMap<Long, ContentValues> getKeyItems() {
        return this.mItems;
    }


    public boolean IsChange() {
        return this.mIsChange;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, or a cancelled KeyActivity, are ignored.
        if (requestCode == this.Activity_Key && resultCode == Activity.RESULT_OK) {
            String lGuid = data.getStringExtra("JobKeyGuid");
            // A missing extra yields MPFeederKeyId 0, which still becomes a map key.
            long lMPFeederKeyId = data.getLongExtra("MPFeederKeyId", 0);
            String lKeyStatus = data.getStringExtra("KeyStatus");
            String lKeyInfo = data.getStringExtra("KeyInfo");
            boolean lIsFinalKeyState = data.getBooleanExtra("IsFinalKeyState", false);
            ContentValues lCV = new ContentValues();
            lCV.put("JobId", this.mJobId);
            lCV.put("JobKeyGuid", lGuid);
            lCV.put("MPFeederKeyId", lMPFeederKeyId);
            lCV.put("KeyStatus", lKeyStatus);
            lCV.put("KeyInfo", lKeyInfo);
            lCV.put("StepNumber", this.mStepNumber);
            lCV.put("IsDelete", false);
            lCV.put("IsFinalKeyState", lIsFinalKeyState);
            // Replaces any entry with the same feeder key id, and does so before the insert, so
            // the map holds the new values even if the insert fails.
            mItems.put(lMPFeederKeyId, lCV);
            try {

                // insertOrThrow throws on failures such as constraint violations; the error is
                // shown and mIsChange stays as it was.
                DatabaseHelper.mDatabase.insertOrThrow("TblJobKeys_Temp", null, lCV);
                this.mIsChange = true;
            } catch (Exception ex) {
                DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
            }

            // Reloads whether or not the insert succeeded.
            LoadData();
        }

    }

    /**
     * A row click opens KeyActivity for that row's guid.
     */
    private class OnKeyItemClickListener implements ViewHolder.OnItemClickListener {

        /**
         * The single-id overload does nothing here; rows are handled by the guid overload.
         */
        @Override
        public void OnItemClick(long aJobId) {

        }

        @Override
        public void OnItemClick(long aPkId, String aGuid) {
            try {
                ShowKeyInfo(aGuid);
            } catch (Exception ex) {
                DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
            }
        }


    }

    /**
     * Only the "Delete" action is handled; any other action string is ignored.
     */
    private class OnKeyActionClickListener implements ViewHolder.OnButtonClickListener {

        @Override
        public void OnButtonClick(String aAction, long aPkId) {

        }

        @Override
        public void OnButtonClick(String aAction, final String aGuid, final long aPkId) {
            try {
                if ("Delete".equals(aAction)) {
                    // The delete and the list reload run only when the user answers Yes; any other
                    // dialog result leaves the data untouched.
                    DialogBox.GetConfirm(
                            mContext, getString(R.string.clause_sure_delete_key), getString(R.string.ConfirmTitle),
                            new DialogBox.OnDialogActionListener() {
                                @Override
                                public void onAction(DialogBox.DialogResults result) {
                                    if (result == DialogBox.DialogResults.Yes) {
                                        DeleteKey(aGuid, aPkId);
                                        LoadData();
                                    }
                                }
                            });
                }
            } catch (Exception ex) {
                DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
            }
        }
    }
}
