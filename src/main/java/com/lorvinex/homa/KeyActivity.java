/*
 * Lets the user pick one key of a given feeder, mark it open or closed and, at step zero, mark it
 * as the start or final switching turn, then returns the choice to the caller as a result Intent.
 * onCreate reads the Guid, feeder id and step number extras, attaches the spinner listener, fills
 * both spinners from the database and, when a Guid is given, restores an existing row from
 * TblJobKeys_Temp. Picking a key shows its details through GetKeyInfo, while picking a closer type
 * rebuilds the key list for that type. mMPFeederKeyId is shared by LoadInfo and the listener so a
 * rebuilt list can reselect the current key.
 */
package com.lorvinex.homa;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.DataHelpers.FilterCursorWrapper;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Helpers.tacHelpers;
import com.lorvinex.taclibrary.Tools.ClearableEditText;
import com.lorvinex.taclibrary.Tools.FlowLayout;

public class KeyActivity extends AppCompatActivity {
    Context mContext = null;
    /**
     * Empty means a new entry: LoadInfo then loads nothing and SaveInfo assigns a random UUID.
     */
    String mGuid = "";
    /**
     * Zero means the start/final turn choice is shown and required; any positive step hides
     * lytStateTime and skips that check.
     */
    int mStepNumber = 0;
    long mMPFeederId = 0;
    long mMPCloserTypeId = 0;
    /**
     * Last chosen key id, written by LoadInfo and by the key spinner, and read when the
     * closer-type spinner rebuilds the key list.
     */
    long mMPFeederKeyId = 0;

    Spinner spnKeys;
    Spinner spnMPCloserType;
    Button btnSave;
    ClearableEditText txtSearchKey ;
    TextView lblKeyInfo;
    RadioGroup rgKeyState;
    RadioButton rbIsOpen;
    RadioButton rbIsClose;
    RadioButton rbIsFinalKeyState;
    RadioButton rbIsStartKeyState;
    RadioGroup rgKeyStateTime;
    FlowLayout lytStateTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key);
        // Tapping outside the window does not finish the activity, so unsaved choices are kept.
        setFinishOnTouchOutside(false);
        mContext = this;

        spnKeys = findViewById(R.id.spnKeys);
        spnMPCloserType = findViewById(R.id.spnMPCloserType);
        lblKeyInfo = findViewById(R.id.lblKeyInfo);
        rbIsOpen = findViewById(R.id.rbIsOpen);
        rbIsClose = findViewById(R.id.rbIsClose);
        rbIsFinalKeyState = findViewById(R.id.rbIsFinalKeyState);
        rbIsStartKeyState = findViewById(R.id.rbIsStartKeyState);
        rgKeyState = findViewById(R.id.rgKeyState);
        rgKeyStateTime = findViewById(R.id.rgKeyStateTime);
        btnSave = findViewById(R.id.btnSave);
        txtSearchKey = findViewById(R.id.txtSearchKey);
        lytStateTime = findViewById(R.id.lytStateTime);

        // Missing numeric extras default to 0, which gives a step-zero entry and a feeder id of 0.
        Intent lIntent = getIntent();
        mGuid = lIntent.getStringExtra("Guid");
        mMPFeederId = lIntent.getLongExtra("MPFeederId", 0);
        mStepNumber = lIntent.getIntExtra("StepNumber", 0);

        // LoadBaseInfo must run before LoadInfo, because LoadInfo selects items by id in the
        // spinners that LoadBaseInfo fills.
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
            spnKeys.setOnItemSelectedListener(new SpinnerListener());
            spnMPCloserType.setOnItemSelectedListener(new SpinnerListener());
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage());
        }
    }

    private void LoadBaseInfo() {
        try {
            String lSQL = DatabaseHelper.getSelectQueryWithEmptyRow("Tbl_MPCloserType", "MPCloserType");
            Cursor lCr = DatabaseHelper.ExecSQl(lSQL);

            DatabaseHelper.setSpinnerItems(spnMPCloserType, lCr, "MPCloserType",  mContext);

            // A placeholder row with _id 0 and a blank name is added before the feeder's active,
            // undeleted keys, so choosing it yields id 0, which IsSaveOk rejects. Each display
            // name joins name, local code and GIS code, with nulls as empty text: KeyName "K1",
            // KeyCode null, GISCode "G7" gives "K1 -  - G7".
            lSQL = String.format("SELECT * FROM (" +
                            "SELECT 0 AS _id, 0 AS MPFeederKeyId, ' ' AS KeyName " +
                            "UNION " +
                            "SELECT MPFeederKeyId AS _id, MPFeederKeyId, (IFNULL(KeyName,'') || ' - ' || IFNULL(KeyCode,'') || ' - ' || IFNULL(GISCode,'')) AS KeyName FROM Tbl_MPFeederKey " +
                                "WHERE MPFeederId = '%s' AND IsDeleted = '0' AND IsActive = '1' " +
                            ") ORDER BY MPFeederKeyId", mMPFeederId);
            Cursor lCr_Keys = DatabaseHelper.ExecSQl(lSQL);
            // The cursor is wrapped with the trimmed search text and the KeyName column index, and
            // the search box is also handed to setSpinnerItems.
            FilterCursorWrapper lFCR = new FilterCursorWrapper(lCr_Keys, txtSearchKey.getText().toString().trim(), lCr_Keys.getColumnIndex("KeyName"));
            DatabaseHelper.setSpinnerItems(spnKeys, lFCR, "KeyName", mContext, txtSearchKey);

        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    private void LoadInfo() {
        if (mStepNumber > 0)
            lytStateTime.setVisibility(View.GONE);

        // A new entry leaves every radio button unchecked and the info label unchanged.
        if (mGuid.isEmpty())
            return;

        try {
            // Single quotes in the Guid are doubled so it stays one SQL string literal.
            String lSQL = "SELECT * FROM TblJobKeys_Temp WHERE JobKeyGuid = '" + mGuid.replace("'", "''") + "'";
            Cursor lCr = DatabaseHelper.ExecSQl(lSQL);

            // With no matching row the error dialog is shown and the form keeps its current state.
            if (lCr.getCount() == 0) {
                throw new Exception("اطلاعات کلید مورد نظر یافت نشد");
            }

            long lMPFeederKeyId = DatabaseHelper.GetLong(lCr, "MPFeederKeyId");
            boolean lIsFinalState = DatabaseHelper.GetBoolean(lCr, "IsFinalKeyState");
            String lKeyStatus = DatabaseHelper.GetString(lCr, "KeyStatus");

            String lKeyInfo = GetKeyInfo(lMPFeederKeyId);
            boolean lIsOpen = false;
            boolean lIsClose = false;
            boolean lIsStartKeyState = false;
            boolean lIsFinalKeyState = false;

            // KeyStatus "1" means open and "2" closed; any other value leaves both unchecked.
            // SaveInfo writes the same codes back.
            if (lKeyStatus.equals("1")) {
                lIsOpen = true;
            } else if (lKeyStatus.equals("2")) {
                lIsClose = true;
            }

            // Only step zero uses the stored flag: true checks the final turn, false checks the
            // start turn.
            if (mStepNumber == 0) {
                lIsFinalKeyState = lIsFinalState;
                lIsStartKeyState = !lIsFinalState;
            }

            if (mMPCloserTypeId > 0)
                DatabaseHelper.setSpinnerItemById(spnMPCloserType, mMPCloserTypeId);

            // Id 0 is the placeholder row, so only a real key is stored and reselected.
            if (lMPFeederKeyId > 0) {
                mMPFeederKeyId = lMPFeederKeyId;
                DatabaseHelper.setSpinnerItemById(spnKeys, lMPFeederKeyId);
            }

            rbIsOpen.setChecked(lIsOpen);
            rbIsClose.setChecked(lIsClose);
            rbIsStartKeyState.setChecked(lIsStartKeyState);
            rbIsFinalKeyState.setChecked(lIsFinalKeyState);
            lblKeyInfo.setText(lKeyInfo);

        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    /**
     * Each missing item adds a text starting with "- ", and a non-empty result is thrown to reach
     * the one error path. With no key and no open/closed choice, "- A- B" becomes a heading line
     * followed by "\n- A\n- B". Returns false after showing the dialog.
     */
    private boolean IsSaveOk() {
        String lMsg = "";
        boolean lIsOK = true;

        try {
            if (spnKeys.getSelectedItemId() <= 0)
                lMsg += "- کلید مورد نظر";

            if (!rbIsOpen.isChecked() && !rbIsClose.isChecked())
                lMsg += "- وضعیت باز و بسته بودن کلید";

            // The turn choice is required only at step zero, where it is shown.
            if (mStepNumber == 0 && !rbIsStartKeyState.isChecked() && !rbIsFinalKeyState.isChecked())
                lMsg += "- نوبت کلید زنی";

            if (!lMsg.isEmpty())
                throw new Exception(lMsg);

        } catch (Exception ex) {
            lIsOK = false;
            String lMsg1 = ex.getMessage();
            lMsg1 = getString(R.string.clause_please_do_works) + "\n" + lMsg1.replace("- ", "\n- ");
            DialogBox.ShowError(this, lMsg1, getString(R.string.word_error));
        }

        return lIsOK;
    }

    public void SaveInfo(View view) {
        boolean lIsSaveOK = IsSaveOk();
        if (!lIsSaveOK)
            return;

        try {
            // A new entry gets a random UUID here, so the caller receives a JobKeyGuid in every
            // case.
            if (mGuid.isEmpty())
                mGuid = tacHelpers.GetRandomUUID();

            Intent lIntent = new Intent();
            String lKeyStatus = "";
            long lMPFeederKeyId = spnKeys.getSelectedItemId();

            boolean lIsOpen = rbIsOpen.isChecked();
            boolean lIsClose = rbIsClose.isChecked();
            boolean lIsFinalKeyState = rbIsFinalKeyState.isChecked();

            if (lIsOpen)
                lKeyStatus = "1";
            else if (lIsClose)
                lKeyStatus = "2";

            // The detail text is rebuilt for the chosen key and sent back, so the caller can show
            // it without another query.
            String lKeyInfo = this.GetKeyInfo(lMPFeederKeyId);

            lIntent.putExtra("JobKeyGuid", mGuid);
            lIntent.putExtra("MPFeederKeyId", lMPFeederKeyId);
            lIntent.putExtra("KeyStatus", lKeyStatus);
            lIntent.putExtra("StepNumber", mStepNumber);
            lIntent.putExtra("KeyInfo", lKeyInfo);
            lIntent.putExtra("IsFinalKeyState", lIsFinalKeyState);

            // All six extras travel in this result; finish then returns control to the caller.
            setResult(RESULT_OK, lIntent);
            finish();

        } catch(Exception ex) {
            DialogBox.ShowError(this, ex.getMessage(), getString(R.string.word_error));
        }
    }

    /**
     * Joins the key with its own feeder (inner join) and its maneuver feeder (left join, so a key
     * without one still returns a row). Any exception leaves the result empty.
     */
    private String GetKeyInfo(long aMPFeederKeyId) {
        String lKeyInfo = "";

        try {
            String lSQL = "SELECT t1.* , t2.MPFeederName, t3.MPFeederName AS ManovrMPFeederName FROM Tbl_MPFeederKey t1 " +
                    "INNER JOIN Tbl_MPFeeder t2 ON t1.MPFeederId = t2.MPFeederId " +
                    "LEFT JOIN Tbl_MPFeeder t3 ON t1.ManovrMPFeederId = t3.MPFeederId " +
                    "WHERE MPFeederKeyId = " + aMPFeederKeyId;
            Cursor lCr = DatabaseHelper.ExecSQl(lSQL);

            String lKeyCode = DatabaseHelper.GetString(lCr, "KeyCode");
            String lKeyName = DatabaseHelper.GetString(lCr, "KeyName");
            String lGISCode = DatabaseHelper.GetString(lCr, "GISCode");
            String lMPFeederName = DatabaseHelper.GetString(lCr, "MPFeederName");
            String lManovrMPFeederName = DatabaseHelper.GetString(lCr, "ManovrMPFeederName");

            // Five labelled lines separated by CRLF, always in the order name, local code, GIS
            // code, feeder, maneuver feeder.
            lKeyInfo = String.format("نام کلید: %s\r\nکد محلی کلید: %s\r\nکد جی.آی.اس کلید: %s\r\nفیدر فشار متوسط مرتبط: %s\r\nفیدر مانور: %s",
                    lKeyName, lKeyCode, lGISCode, lMPFeederName, lManovrMPFeederName);
            lCr.close();

        } catch (Exception ex) {
            ex.getMessage();
        }

        return  lKeyInfo;
    }

    /**
     * One listener class serves both spinners and branches on the parent view id.
     */
    private class SpinnerListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected (AdapterView<?> parent, View view, int position, long id){
            int lParentSpinnerId = parent.getId();
            if (lParentSpinnerId == R.id.spnKeys) {
                // The spinner id comes from the _id column, which equals MPFeederKeyId; the
                // placeholder row gives 0.
                mMPFeederKeyId = id;
                String lKeyInfo = GetKeyInfo(id);
                lblKeyInfo.setText(lKeyInfo);

            } else if (lParentSpinnerId == R.id.spnMPCloserType) {
                mMPCloserTypeId = id;

                // Reload the key list filtered by the selected closer type and keep the current key selected
                String lSQL = String.format("SELECT * FROM (" +
                                "SELECT 0 AS _id, 0 AS MPFeederKeyId, ' ' AS KeyName " +
                                "UNION " +
                                "SELECT MPFeederKeyId AS _id, MPFeederKeyId, (IFNULL(KeyName,'') || ' - ' || IFNULL(KeyCode,'') || ' - ' || IFNULL(GISCode,'')) AS KeyName FROM Tbl_MPFeederKey " +
                                    "WHERE MPFeederId = '%s' %s AND IsDeleted = '0' AND IsActive = '1' " +
                                ") ORDER BY MPFeederKeyId", mMPFeederId, mMPCloserTypeId > 0 ? "AND MPCloserTypeId = '" + mMPCloserTypeId + "'" : "");
                Cursor lCr = DatabaseHelper.ExecSQl(lSQL);
                FilterCursorWrapper lFCR = new FilterCursorWrapper(lCr, txtSearchKey.getText().toString().trim(), lCr.getColumnIndex("KeyName"));
                DatabaseHelper.setSpinnerItems(spnKeys, lFCR, "KeyName", mContext, txtSearchKey);
                if (mMPFeederKeyId > 0)
                    DatabaseHelper.setSpinnerItemById(spnKeys, mMPFeederKeyId);
            }
        }

        @Override
        public void onNothingSelected (AdapterView<?> parent){ }
    }
}
