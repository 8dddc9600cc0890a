/*
 * Lets the user pick one operation for a network type and returns it to the caller. The spinner
 * lists rows of Tbl_ErjaOperation, and the label shows the chosen operation's name. onCreate reads
 * Guid and NetworkTypeId from the launching intent, attaches the spinner listener, fills the
 * spinner, then preselects the operation stored in TblJobOperations_Temp for that Guid. SaveInfo
 * takes a View so it can act as a click handler. It checks that a real operation is chosen,
 * creates a Guid when none was passed, and finishes with RESULT_OK carrying JobOperationGuid and
 * ErjaOperationId.
 */
package com.lorvinex.homa;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.DataHelpers.FilterCursorWrapper;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Helpers.tacHelpers;
import com.lorvinex.taclibrary.Tools.ClearableEditText;

public class OperationActivity extends AppCompatActivity {

    Context mContext = null;
    String mGuid = "";
    long mErjaOperationId = 0, mNetworkTypeId = 0;

    TextView lblOperation;
    Button btnSave;
    Spinner spnOperations;
    ClearableEditText txtSearchOperation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation);
        // When the activity is shown as a dialog, a tap outside it does not close it, so the pick
        // can only end through saving or back.
        this.setFinishOnTouchOutside(false);

        mContext = this;
        spnOperations = findViewById(R.id.spnOperations);
        lblOperation = findViewById(R.id.lblOperation);
        btnSave = findViewById(R.id.btnSave);
        txtSearchOperation = findViewById(R.id.txtSearchOperation);

        Intent lIntent = getIntent();
        mGuid = lIntent.getStringExtra("Guid");
        mNetworkTypeId = lIntent.getLongExtra("NetworkTypeId", 0);
        // The order matters: the listener must exist before LoadInfo selects an item so that the
        // label follows, and LoadBaseInfo must fill the spinner before LoadInfo can select by id.
        CreateListeners();
        LoadBaseInfo();
        LoadInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    private void CreateListeners() {
        try {
            spnOperations.setOnItemSelectedListener(new SpinnerListener());
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage());
        }
    }
    /**
     * The spinner's row id is the ErjaOperationId, because the query aliases it as _id, so the id
     * can be passed straight to GetOperationInfo.
     */
    private class SpinnerListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            if (parent.getId() == R.id.spnOperations) {
                String lOperationInfo = GetOperationInfo(id);
                lblOperation.setText(lOperationInfo);
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
    private void LoadBaseInfo() {
        try {
            // a blank row with id 0 is added so that no operation is selected by default
            String lSQL = "SELECT * FROM (" +
                    "SELECT 0 AS _id, 0 AS ErjaOperationId, ' ' AS ErjaOperation " +
                    "UNION SELECT ErjaOperationId AS _id, ErjaOperationId, ErjaOperation " +
                    "FROM Tbl_ErjaOperation WHERE NetworkTypeId IN (0,'0','"+mNetworkTypeId+"') " +
                    ") ORDER BY ErjaOperation, ErjaOperationId";
            Cursor lCr = DatabaseHelper.ExecSQl(lSQL);
            // The rows are filtered on the ErjaOperation column by the search box's current
            // trimmed text.
            FilterCursorWrapper lFCR = new FilterCursorWrapper(lCr, txtSearchOperation.getText().toString().trim(), lCr.getColumnIndex("ErjaOperation"));
            DatabaseHelper.setSpinnerItems(spnOperations, lFCR, "ErjaOperation", mContext, txtSearchOperation);
        } catch (Exception ex) {
            // Any failure is swallowed, leaving the spinner unfilled and showing no dialog.
            ex.getMessage();
        }
    }
    private void LoadInfo() {
        // An empty Guid means a new operation, so there is no stored row to preselect.
        if (mGuid.isEmpty()) return;
        try {
            String lSQL = "SELECT * FROM TblJobOperations_Temp WHERE JobOperationGuid = '"+mGuid.replace("'", "''")+"'";
            Cursor lCr = DatabaseHelper.ExecSQl(lSQL);
            // Throwing here routes to the catch below, which shows the not-found message in an
            // error dialog.
            if (lCr.getCount()==0) {
                throw new Exception("عملیات مورد نظر یافت نشد");
            }

            long lErjaOperationId = DatabaseHelper.GetLong(lCr, "ErjaOperationId");
            String lOperationInfo = GetOperationInfo(lErjaOperationId);

            // Only a positive id is selected; 0 leaves the blank row chosen.
            if (lErjaOperationId > 0) {
                mErjaOperationId = lErjaOperationId;
                DatabaseHelper.setSpinnerItemById(spnOperations, lErjaOperationId);
            }
            lblOperation.setText(lOperationInfo);
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }
    private boolean IsSaveOk() {
        boolean lIsOK = true;
        String lMsg = "";
        try {
            // The blank row added in LoadBaseInfo has id 0, so any id of 0 or less means no
            // operation was chosen.
            if (spnOperations.getSelectedItemId() <= 0) {
                lMsg += "- عملیات مورد نظر";
            }

            if (!lMsg.isEmpty()) {
                throw new Exception(lMsg);
            }
        } catch (Exception ex) {
            lIsOK = false;
            lMsg = ex.getMessage();
            // Each "- " item is moved onto its own line under the heading, so "- X" becomes "\n-
            // X" after the heading and its newline.
            lMsg = getString(R.string.clause_please_do_works) + "\n" + lMsg.replace("- ", "\n- ");
            DialogBox.ShowError(this, lMsg, getString(R.string.word_error));
        }
        return lIsOK;
    }

    public void SaveInfo(View view) {
        boolean lIsSaveOK = IsSaveOk();
        if (!lIsSaveOK) return;

        try {
            if (mGuid.isEmpty()) {
                // A new operation gets a fresh random UUID so the caller can store it as the
                // JobOperationGuid.
                mGuid = tacHelpers.GetRandomUUID();
            }

            Intent lIntent = new Intent();
            lIntent.putExtra("JobOperationGuid", mGuid);
            lIntent.putExtra("ErjaOperationId", spnOperations.getSelectedItemId());
            setResult(RESULT_OK, lIntent);
            finish();
        } catch (Exception ex) {
            DialogBox.ShowError(this, ex.getMessage(), getString(R.string.word_error));
        }
    }

    /**
     * Looks up the operation's name by id and returns an empty string if the query throws.
     */
    private String GetOperationInfo(long aErjaOperationId) {
        String lOperationInfo = "";
        try {
            String lSQL = "SELECT * FROM Tbl_ErjaOperation WHERE ErjaOperationId = " + aErjaOperationId;
            Cursor lCr = DatabaseHelper.ExecSQl(lSQL);
            lOperationInfo = DatabaseHelper.GetString(lCr, "ErjaOperation");
            lCr.close();
        } catch (Exception ex) {
            ex.getMessage();
        }
        return lOperationInfo;
    }
}
