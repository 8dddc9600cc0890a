/*
 * Provides one page of a paged job form that lists, adds, edits and deletes operations for job
 * mJobId. Operations live in three places: rows of TblJobOperations_Temp, the mItems map keyed by
 * ErjaOperationId, and the adapter cursor that mProducer re-queries from "ViewOperations". Opening
 * or adding an operation starts OperationActivity, which first needs the network type read from
 * the sibling "ErjaOutage" page. The returned operation is written to the temp table and to mItems
 * before LoadData refreshes the list. Deleting sets an IsDelete flag instead of removing anything,
 * and other code reads getOperationItems and IsChange to act on the edits.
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

import com.lorvinex.homa.Adapters.OperationAdapter;
import com.lorvinex.homa.DB.CdbOperations;
import com.lorvinex.taclibrary.Adapters.TACPagerAdapter;
import com.lorvinex.taclibrary.Adapters.ViewHolder;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Helpers.tacHelpers;

import java.util.TreeMap;

public class ErjaRequestFragmentOperations extends OutagePageFragment {
    /**
     * Request code that marks OperationActivity results in onActivityResult.
     */
    private final int Activity_Operation = 121;
    private CdbOperations mProducer = null;
    /**
     * Set once the temp table has been written by an insert or a delete flag; exposed through
     * IsChange.
     */
    private boolean mIsChange = false;
    /**
     * Owned by this fragment: LoadData replaces it and onDestroy closes it.
     */
    Cursor mCrOperations = null;

    private TACPagerAdapter mPageAdapter = null;
    /**
     * Stays -1 until FindErjaInfo reads a value, and ShowOperationInfo proceeds only when it is
     * above zero.
     */
    long mNetworkTypeId = -1;


    /**
     * Keyed by ErjaOperationId, so each operation id has at most one entry, held in ascending id
     * order.
     */
    private TreeMap<Long, ContentValues> mItems = new TreeMap<>();



    /**
     * Android recreates fragments through a public no-argument constructor. In that case
     * mPageAdapter stays null and FindErjaInfo falls back to FormPageAdapter.
     */
    public ErjaRequestFragmentOperations() {
    }

    public ErjaRequestFragmentOperations(long aJobId, String aBundleName, TACPagerAdapter aPageAdapter) {
        super(aJobId, aBundleName);

        mPageAdapter = aPageAdapter;

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on mJobId already set by the superclass constructor.
        mProducer = new CdbOperations(mJobId);
        mContext = getActivity();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_erja_operations, container, false);

        Button btnAddOperation = (Button) mView.findViewById(R.id.btnAddOperation);
        btnAddOperation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty guid tells OperationActivity to create a new operation.
                ShowOperationInfo("");
            }
        });

        // LoadData looks up views in mView, so it has to run after inflation.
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
        if (mCrOperations != null)
            mCrOperations.close();
    }

    private void CreateListeners() {
    }

    /**
     * Merges the temp table rows into mItems, re-queries the display cursor, then either builds
     * the adapter or swaps its cursor.
     */
    private void LoadData() {
        try {
            // Load Operation List Based on Temp Database
            String lSQL = "SELECT * FROM TblJobOperations_Temp WHERE JobId = " + mJobId + " " +
                    "AND IsDelete = 0 " +
                    "ORDER BY ErjaOperationId";
            Cursor lCr = DatabaseHelper.ExecSQl(lSQL);
            CreateItems(lCr);
            lCr.close();

            // Closes the previous query's cursor before mCrOperations is reassigned to a new one.
            if (mCrOperations != null) {
                mCrOperations.close();
            }

            mCrOperations = mProducer.ReQuery("ViewOperations");


            RecyclerView lstOperations = (RecyclerView) mView.findViewById(R.id.lstOperations);
            OperationAdapter lOperationAdapter = (OperationAdapter) lstOperations.getAdapter();
            // Only the first load creates the adapter and attaches listeners; later loads just
            // hand it the new cursor.
            if (lOperationAdapter == null) {
                lOperationAdapter = new OperationAdapter(mCrOperations);
                lOperationAdapter.setOnItemClickListener(new OnOperationItemClickListener());
                lOperationAdapter.setOnButtonClickListener(new OnOperationActionClickListener());

                lstOperations.setAdapter(lOperationAdapter);
            } else {
                lOperationAdapter.changeCursor(mCrOperations);
                lOperationAdapter.notifyDataSetChanged();
            }


        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage());
        }
    }

    /**
     * Reads the network type again on each call, since the user may have changed it on the outage
     * page in the meantime.
     */
    private void ShowOperationInfo(String aOperationGuid) {
        FindErjaInfo();
        if (mNetworkTypeId > 0) {
            Intent lIntent = new Intent(getActivity(), OperationActivity.class);
            lIntent.putExtra("Guid", aOperationGuid);
            lIntent.putExtra("NetworkTypeId", mNetworkTypeId);
            startActivityForResult(lIntent, Activity_Operation);
        } else {
            DialogBox.ShowError(mContext, "لطفا ابتدا نوع شبکه ارجاع را در بخش مشخصات ارجاع مشخص نماييد.");
        }


    }


    /**
     * Adds only ids not already in mItems, keeping existing entries and any flag changed on them.
     * Because the query filters IsDelete = 0, new entries get false. Example: mItems holds {5} and
     * rows 5 and 7 arrive, so 5 stays untouched and 7 is added.
     */
    private void CreateItems(Cursor aCrItems) {
        if (aCrItems == null) {
            return;
        }

        try {
            if (aCrItems.getCount() == 0) {
                return;
            }

            aCrItems.moveToFirst();

            while (!aCrItems.isAfterLast()) {


                ContentValues lData;
                String lGuid = DatabaseHelper.GetString(aCrItems, "JobOperationGuid");
                long lErjaOperationId = DatabaseHelper.GetLong(aCrItems, "ErjaOperationId");
                // Flag Delete
                boolean lIsDelete = DatabaseHelper.GetBoolean(aCrItems, "IsDelete");


                if (mItems.containsKey(lErjaOperationId)) {
                    // Item exists at list, so keep it as is
                    lData = mItems.get(lErjaOperationId);
                } else {
                    // Insert new item to list
                    lData = new ContentValues();
                    lData.put("JobOperationGuid", lGuid);
                    lData.put("JobId", mJobId);
                    lData.put("ErjaOperationId", lErjaOperationId);
                    lData.put("IsDelete", lIsDelete);
                }

                // For an existing id this puts back the same object, so nothing changes.
                mItems.put(lErjaOperationId, lData);

                aCrItems.moveToNext();
            }

        } catch (Exception ex) {
            ex.getMessage();
        }
    }


    /**
     * Does nothing when the id isn't in mItems. The entry stays in the map with IsDelete true, so
     * readers of getOperationItems still see the deletion.
     */
    private void DeleteOperation(String aGuid, long aErjaOperationId) {
        try {
            // Mark item as deleted in Items
            if (mItems.containsKey(aErjaOperationId)) {
                // Update IsDelete in ContentValues
                ContentValues lData = mItems.get(aErjaOperationId);
                lData.put("IsDelete", true);

                // Update IsDelete at temp databse
                String lSQL = "UPDATE TblJobOperations_Temp SET IsDelete = 1 " +
                        "WHERE JobOperationGuid = '" + aGuid + "'";
                DatabaseHelper.ExecNoneQuery(lSQL);

                mIsChange = true;
            }

        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }


    private void FindErjaInfo() {
        try {
            if (mPageAdapter == null)
                mPageAdapter = FormPageAdapter();
            if (mPageAdapter != null) {
                // The sibling page's saved bundle supplies the network type. If that page isn't
                // found, mNetworkTypeId keeps its previous value.
                ErjaRequestFragmentOutage lFrOutage = (ErjaRequestFragmentOutage) mPageAdapter.getPageFragment("ErjaOutage");
                if (lFrOutage != null) {
                    Bundle lErjaBundle = lFrOutage.SaveInfo();
                    // getLong yields 0 for a missing key, which fails the above-zero check in
                    // ShowOperationInfo.
                    mNetworkTypeId = lErjaBundle.getLong("spnNetworkType");
                }
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    public TreeMap<Long, ContentValues> getOperationItems() {
        return mItems;
    }

    public boolean IsChange() {
        return mIsChange;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Activity_Operation:
                if (resultCode == Activity.RESULT_OK) {


                    // On RESULT_OK the intent is expected to carry the operation's guid and id.
                    String lGuid = data.getStringExtra("JobOperationGuid");
                    long lErjaOperationId = data.getLongExtra("ErjaOperationId", 0);

                    // An opened operation changed to another one: the old one is deleted and the
                    // new one gets its own row, so the report drops the old operation.
                    for (ContentValues lItem : mItems.values())
                        if (lGuid.equals(lItem.getAsString("JobOperationGuid")) && lItem.getAsLong("ErjaOperationId") != lErjaOperationId) {
                            DeleteOperation(lGuid, lItem.getAsLong("ErjaOperationId"));
                            // A fresh guid keeps the new row from sharing a guid with the row just
                            // flagged, because DeleteOperation matches by guid. Example: guid G
                            // with id 3 comes back with id 8, so row G/3 is flagged deleted and a
                            // new row X/8 is inserted.
                            lGuid = tacHelpers.GetRandomUUID();
                            break;
                        }

                    ContentValues lCV = new ContentValues();
                    lCV.put("JobId", mJobId);
                    lCV.put("JobOperationGuid", lGuid);
                    lCV.put("ErjaOperationId", lErjaOperationId);
                    lCV.put("IsDelete", false);

                    // Replaces any entry already held for the same operation id.
                    mItems.put(lErjaOperationId, lCV);

                    // Send result in temporary database
                    try {
                        DatabaseHelper.mDatabase.insertOrThrow("TblJobOperations_Temp", null, lCV);
                        // mIsChange is set only when the insert succeeds; a failure shows an error
                        // dialog instead.
                        mIsChange = true;
                    } catch (Exception ex) {
                        DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
                    }


                    // Refreshes mItems and the list so the returned operation appears.
                    LoadData();



                }

                break;
        }
    }

    // Item click listener for OperationAdapter
    private class OnOperationItemClickListener implements ViewHolder.OnItemClickListener {
        @Override
        public void OnItemClick(long aPkId, String aGuid) {
            try {
                ShowOperationInfo(aGuid);

            } catch (Exception ex) {
                DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
            }
        }

        @Override
        public void OnItemClick(long aJobId) {
            //no use
        }
    }

    // Button click listener for OperationAdapter
    private class OnOperationActionClickListener implements ViewHolder.OnButtonClickListener {
        @Override
        public void OnButtonClick(String aAction, long aPkId) {
        }

        @Override
        public void OnButtonClick(String aAction, String aGuid, long aPkId) {
            try {
                // Act according to Action
                if ("Delete".equals(aAction)) {
                    DialogBox.GetConfirm(mContext,
                            getString(R.string.clause_sure_delete_operation),
                            getString(R.string.ConfirmTitle),
                            new DialogBox.OnDialogActionListener() {
                                @Override
                                public void onAction(DialogBox.DialogResults aResult) {
                                    if (aResult == DialogBox.DialogResults.Yes) {
                                        // aPkId serves as the mItems key, and aGuid selects the
                                        // temp table row to flag.
                                        DeleteOperation(aGuid, aPkId);
                                        // Re-queries so the list reflects the flagged row.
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
