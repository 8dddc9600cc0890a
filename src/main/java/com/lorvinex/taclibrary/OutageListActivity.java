/*
 * Shows outage requests from a local table, lets the user filter them and, in the two duplicate
 * modes, returns a picked row to the caller. onCreate reads the list mode and its parameters from
 * intent extras. Each onResume drops and rebuilds TblOutageList from a server procedure chosen by
 * the mode. When that finishes, LoadInfo queries the table with the conditions from GetFilters and
 * binds the cursor to the RecyclerView adapter. The search button re-runs LoadInfo against the
 * table already built, without calling the server again.
 */
package com.lorvinex.taclibrary;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvinex.taclibrary.Adapters.OutageListAdapter;
import com.lorvinex.taclibrary.Adapters.ViewHolder;
import com.lorvinex.taclibrary.Classes.CCommandResult;
import com.lorvinex.taclibrary.Classes.CEnums;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.Helpers.DialogBox;

import org.json.JSONObject;

public class OutageListActivity extends AppCompatActivity {

    private Context mContext = null;
    private RadioGroup rgTamirNotTamir;
    private EditText txtRequestInfo;
    private Button btnSearch;

    private long mRequestId = 0;
    /**
     * Guards Init so the views and the search listener are wired only on the first onResume, while
     * MakeListTable still runs on every resume.
     */
    private boolean mIsFirst = true;
    private CEnums.OutageListTypes mOutageListType =  CEnums.OutageListTypes.None;
    private long mJobId = 0;
    private int mAreaId = 0;
    private String mTelephone = "";
    /**
     * Cursor currently shown by the adapter; LoadInfo closes it before running a new query and
     * storing the new cursor here.
     */
    private Cursor mCr = null;

    private RecyclerView lstOutages = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outage_list);
        // Keeps the activity open when the user touches outside its window, so a stray touch does
        // not dismiss the list.
        setFinishOnTouchOutside(false);
        mContext = this;

        Intent lIntent = getIntent();
        // Numeric extras default to 0 when absent; a missing Telephone extra leaves mTelephone
        // null, which String.valueOf later turns into the text null in the PopupCallHistory
        // command.
        int lOutgaeListTypeId = lIntent.getIntExtra("OutageListType", 0);
        mJobId = lIntent.getLongExtra("JobId",0);
        mAreaId = lIntent.getIntExtra("AreaId",0);
        mTelephone = lIntent.getStringExtra("Telephone");
        mOutageListType = CEnums.OutageListTypes.from(lOutgaeListTypeId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIsFirst){
            mIsFirst = false;
            Init();
        }
        MakeListTable();
    }

    private void Init(){
        try{
            lstOutages = (RecyclerView) findViewById(R.id.lstOutages);
            if (mOutageListType == CEnums.OutageListTypes.HomaDuplicates){
                setTitle(R.string.title_activity_outage_list);
            }
            else if (mOutageListType == CEnums.OutageListTypes.TamirOutages) {
                setTitle(R.string.title_activity_outage_list_tamir);
            }
            else if (mOutageListType == CEnums.OutageListTypes.PopupCallHistory) {
                setTitle(R.string.title_activity_outage_list_call_hostory);
            }

            txtRequestInfo = (EditText) findViewById(R.id.txtRequestInfo);
            rgTamirNotTamir = (RadioGroup) findViewById(R.id.rgTamirNotTamir);
            btnSearch = (Button) findViewById(R.id.btnSearch);
            btnSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoadInfo();
                }
            });
        }catch (Exception ex){
            ex.getMessage();
        }
    }

    private void MakeListTable(){
        try{
            // The table is dropped before each rebuild; on the first run it may not exist yet, and
            // the exception is caught so the rebuild below still proceeds.
            String lSQL = "DROP TABLE TblOutageList";
            DatabaseHelper.ExecNoneQuery(lSQL);
        }catch (Exception ex){
            try {
                ex.getMessage();
            }catch (Exception ex1){
                ex1.getMessage();
                return;
            }
        }
        try{
            // Fires after RunTableCommand has filled TblOutageList: an empty error message hides
            // the spinner, shows the list and loads it, while any other message goes to an error
            // dialog and the spinner stays visible.
            CCommandResult lCR = new CCommandResult(new CCommandResult.OnRunFinish() {
                @Override
                public void OnRunCommandFinished(JSONObject aResult) {}
                @Override
                public void OnMakeTableFinish(String aErrorMessage){
                    if (aErrorMessage.isEmpty()){
                        ((ImageView)findViewById(R.id.imgLoading)).setVisibility(View.GONE);
                        lstOutages.setVisibility(View.VISIBLE);
                        LoadInfo();
                    }
                    else{
                        DialogBox.ShowError(mContext, aErrorMessage,"خطا");
                    }
                }
            });

            // Each mode runs a different stored procedure into the same TblOutageList with
            // RequestId as the third argument; None matches no case, so no table command is set
            // before RunTableCommand.
            switch (mOutageListType){
                case HomaDuplicates:{
                    lCR.SetTableCommand(
                            "EXEC [Homa].[spGetDuplicatedOutageList] @aJobId = " + String.valueOf(mJobId),
                            "TblOutageList",
                            "RequestId");
                } break;
                case TamirOutages:{
                    lCR.SetTableCommand(
                            "EXEC [Homa].[spGetTamirOutageList] @aTabletUserId = " + String.valueOf(CStatus.TabletUserId),
                            "TblOutageList",
                            "RequestId");
                } break;
                case OPRDuplicates:{
                    lCR.SetTableCommand(
                            "EXEC [OPR].[spGetDuplicatedOutageList] @aAreaId = " + String.valueOf(mAreaId),
                            "TblOutageList",
                            "RequestId");
                } break;
                case PopupCallHistory:{
                    // Quotes are doubled so the telephone stays inside its string literal
                    lCR.SetTableCommand(
                            "EXEC [OPR].[spGetCallRequestHistory] @aTelephone = '" + String.valueOf(mTelephone).replace("'", "''") + "'",
                            "TblOutageList",
                            "RequestId");
                }break;
            }

            try{
                // Starts the loading animation before the command runs; if the drawable is not
                // Animatable the cast throws and is caught, so loading goes on without animation.
                ImageView lImgLoading = (ImageView) findViewById(R.id.imgLoading);
                Drawable lImage = lImgLoading.getDrawable();
                ((Animatable) lImage).start();
            }catch (Exception ex){
                ex.getMessage();
            }
            lCR.RunTableCommand();
        }catch (Exception ex){
            ex.getMessage();
        }
    }

    private void LoadInfo(){
        TextView lblNoRecord =  (TextView) findViewById(R.id.lblNoRecord);
        try{
            if (mCr != null) mCr.close();

            String lSQL = "SELECT * FROM TblOutageList";
            String lFilters = GetFilters();
            if (!lFilters.isEmpty()){
                lSQL = lSQL + " WHERE " + lFilters;
            }

            mCr = DatabaseHelper.ExecSQl(lSQL);
            if (mCr.getCount() > 0) {
                lstOutages.setVisibility(View.VISIBLE);
                lblNoRecord.setVisibility(View.GONE);
                OutageListAdapter lOutageAdapter = (OutageListAdapter) lstOutages.getAdapter();
                if (lOutageAdapter == null) {
                    // The adapter is built once, on the first non-empty load: OPRDuplicates passes
                    // the extra RequestNumber|AreaId argument, and other modes use the cursor-only
                    // constructor. Later loads only swap the cursor.
                    if (mOutageListType == CEnums.OutageListTypes.OPRDuplicates){
                        lOutageAdapter = new OutageListAdapter(mCr, "RequestNumber|AreaId");
                    }
                    else{
                        lOutageAdapter = new OutageListAdapter(mCr);
                    }
                    lOutageAdapter.setOnItemClickListener(new OnOutageItemClickListener());
                    lstOutages.setAdapter(lOutageAdapter);
                } else {
                    lOutageAdapter.changeCursor(mCr);
                    lOutageAdapter.notifyDataSetChanged();
                }
            }
            else{
                ImageView imgLoading =  (ImageView)findViewById(R.id.imgLoading);
                imgLoading.setVisibility(View.GONE);
                lstOutages.setVisibility(View.GONE);
                lblNoRecord.setVisibility(View.VISIBLE);
            }
        }catch (Exception ex){
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    /**
     * Prefixes each condition with AND, then strips the first one. For example, text 12 with
     * rbTamir checked builds " AND OutageInfo like '%12%' AND IsTamir IN (1,'1')", which becomes
     * "OutageInfo like '%12%' AND IsTamir IN (1,'1')". With neither set, it returns an empty
     * string.
     */
    private String GetFilters(){
        String lFilters = "";
        try{
            String lRequestInfo = txtRequestInfo.getText().toString();
            // The emptiness check runs before trim, so spaces alone pass and add like '%%'; single
            // quotes are doubled, so a'b is searched as a''b.
            if (!lRequestInfo.isEmpty()){
                lFilters = lFilters + " AND OutageInfo like '%" + lRequestInfo.trim().replace("'", "''") + "%'" ;
            }
            int lTamirNotTamir = rgTamirNotTamir.getCheckedRadioButtonId();
            // IN (1,'1') matches IsTamir stored as either the number 1 or the text '1'; with no
            // radio button checked, no condition is added.
            if (lTamirNotTamir == R.id.rbTamir) {
                lFilters = lFilters + " AND IsTamir IN (1,'1')";
            }
            else if (lTamirNotTamir == R.id.rbNotTamir){
                lFilters = lFilters + " AND IsTamir IN (0,'0')";
            }

            // Drop the leading AND of the first condition
            if (!lFilters.isEmpty()){
                lFilters = lFilters.replaceFirst("^\\s*AND\\s*","");
            }
        }catch (Exception ex){
            ex.getMessage();
        }
        return lFilters;
    }

    /**
     * Handles row taps: only the two duplicate modes react, setting RESULT_OK with the tapped
     * RequestId and its string value and then finishing; in other modes a tap does nothing.
     */
    private class OnOutageItemClickListener  implements ViewHolder.OnItemClickListener{

        @Override
        public void OnItemClick(long aRequestId, String aGuid){
            try{
                if ((mOutageListType == CEnums.OutageListTypes.HomaDuplicates) || (mOutageListType == CEnums.OutageListTypes.OPRDuplicates)){
                    Intent lIntent = new Intent();
                    lIntent.putExtra("RequestId", aRequestId);
                    // The string goes under Info for OPRDuplicates and under RequestNumber for
                    // HomaDuplicates, so the caller must read the key that matches the mode it
                    // requested.
                    if (mOutageListType == CEnums.OutageListTypes.OPRDuplicates){
                        lIntent.putExtra("Info", aGuid);
                    }
                    else{
                        lIntent.putExtra("RequestNumber", aGuid);
                    }
                    setResult(RESULT_OK, lIntent);
                    finish();
                }
            }catch (Exception ex){
                DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
            }
        }

        @Override
        public void OnItemClick(long aRequestId){

        }
    }
}
