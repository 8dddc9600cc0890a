/*
 * Dialog-style form that asks for the supply point of a job: medium-voltage post, then its feeder,
 * low-voltage post and low-voltage feeder, chained so each choice reloads the next list. onCreate
 * reads JobId and AreaId from the launching intent, sets up the area's data source, attaches the
 * selection listeners and then fills the first spinner. SaveInfo checks that a post is picked,
 * packs the four selected ids and the comment into a ContentValues, and returns it to the caller
 * as the "WaitDCInfo" extra with RESULT_OK.
 */
package com.lorvinex.homa;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvinex.homa.DB.CdbWDC;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.Helpers.DialogBox;

public class WaitForDCFormActivity extends AppCompatActivity {
    EditText txtComment;
    Spinner spnMPPost,spnMPFeeder,spnLPPost,spnLPFeeder;
    TextView lblArea;
    Button btnSave;
    Context mContext = null;
    CdbWDC mProducer= null;
    /**
     * Both ids default to -1 when the launching intent lacks the extra.
     */
    long mJobId = -1;
    long mAreaId = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_erja_waitfordc);
        // Touching outside the window does not close it, so the user must save or leave another
        // way.
        setFinishOnTouchOutside(false);
        mContext = this;

        lblArea = findViewById(R.id.lblArea);
        spnMPPost = findViewById(R.id.spnMPPost);
        spnMPFeeder = findViewById(R.id.spnMPFeeder);
        spnLPPost = findViewById(R.id.spnLPPost);
        spnLPFeeder = findViewById(R.id.spnLPFeeder);
        txtComment = findViewById(R.id.txtComment);
        btnSave = findViewById(R.id.btnSave);

        Intent lIntent = getIntent();
        mJobId = lIntent.getLongExtra("JobId",-1);
        mAreaId = lIntent.getLongExtra("AreaId",-1);

        mProducer = new CdbWDC(mAreaId);

        // Listeners go on before the first spinner is filled, so its selection can cascade into
        // the lower lists.
        CreateListeners();
        LoadBaseInfo();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }
    private void CreateListeners(){
        try{
            spnMPPost.setOnItemSelectedListener(new SpinnerListener());
            spnMPFeeder.setOnItemSelectedListener(new SpinnerListener());
            // spnLPFeeder has no listener because no list depends on it.
            spnLPPost.setOnItemSelectedListener(new SpinnerListener());
        }catch (Exception ex){
            DialogBox.ShowError(mContext,ex.getMessage());
        }
    }
    private void LoadBaseInfo(){
        try{
            // Shows the area name for the row matching mAreaId, then fills only the top spinner;
            // the others are filled by the cascade.
            String lSQl="SELECT * FROM Tbl_Area WHERE AreaId = " + mAreaId;
            Cursor lCr = DatabaseHelper.ExecSQl(lSQl);
            lblArea.setText(DatabaseHelper.GetString(lCr,"Area"));
            lCr = mProducer.GetTable("Tbl_MPPost");
            DatabaseHelper.setSpinnerItems(spnMPPost,lCr, "MPPostName",mContext);
        }catch (Exception ex){
            DialogBox.ShowError(mContext,ex.getMessage(),getString(R.string.word_error));
        }
    }
    private boolean IsSaveOk(){
        boolean lIsOK = true;
        String lMsg = "";
        try{
            // Only the medium-voltage post is required; an id of 0 or less counts as nothing
            // chosen. Missing items build up as "- name" entries and are raised as one exception.
            if(spnMPPost.getSelectedItemId() <= 0){
                lMsg += "- " + "پست فوق توزیع";
            }

            if(!lMsg.isEmpty()){
                throw new Exception(lMsg);
            }
        }catch (Exception ex){
            lIsOK = false;
            lMsg =ex.getMessage();
            // Each "- " becomes a new line, so "- X" shows under the prompt as its own line.
            lMsg = getString(R.string.clause_please_do_works) + "\n" + lMsg.replace("- ","\n- ");
            DialogBox.ShowError(this,lMsg,getString(R.string.word_error));
        }
        return lIsOK;
    }
    public void SaveInfo(View view){
        boolean lIsSaveOK = IsSaveOk();
        if(!lIsSaveOK){
            return;
        }
        try{
            ContentValues lCV = new ContentValues();
            // Lower spinners that were never filled still give whatever getSelectedItemId returns
            // for no selection, and that value is saved.
            long lMPPostId = spnMPPost.getSelectedItemId();
            lCV.put("MPPostId",lMPPostId);
            long lMPFeederId = spnMPFeeder.getSelectedItemId();
            lCV.put("MPFeederId",lMPFeederId);
            long lLPPostId = spnLPPost.getSelectedItemId();
            lCV.put("LPPostId",lLPPostId);
            long lLPFeederId = spnLPFeeder.getSelectedItemId();
            lCV.put("LPFeederId",lLPFeederId);
            String lComments = txtComment.getText().toString().trim();
            lCV.put("Comments",lComments);

            Intent lIntent = new Intent();
            lIntent.putExtra("WaitDCInfo",lCV);

            setResult(RESULT_OK,lIntent);
            finish();
        }catch (Exception ex){
            DialogBox.ShowError(this,ex.getMessage(),getString(R.string.word_error));
        }
    }
    private class SpinnerListener implements Spinner.OnItemSelectedListener{

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Cursor lCr;
            switch (parent.getId()){
                case R.id.spnMPPost:
                    // Each level lists the children of the selected id plus rows whose parent
                    // column is 0, so shared entries show under every parent.
                    lCr = mProducer.GetTable("Tbl_MPFeeder","MPPostId IN (0,'" + id + "')");
                    DatabaseHelper.setSpinnerItems(spnMPFeeder,lCr, "MPFeederName",mContext);
                    break;
                case R.id.spnMPFeeder:
                    lCr = mProducer.GetTable("Tbl_LPPost","MPFeederId IN (0,'" + id + "')");
                    DatabaseHelper.setSpinnerItems(spnLPPost,lCr, "LPPostName",mContext);
                    break;
                case R.id.spnLPPost:
                    lCr = mProducer.GetTable("Tbl_LPFeeder","LPPostId IN (0,'" + id + "')");
                    DatabaseHelper.setSpinnerItems(spnLPFeeder,lCr, "LPFeederName",mContext);
                    break;
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
