/*
 * Edits one part line of a job and hands the entered values back to the caller as an Intent
 * result; it does not write them to the database itself. onCreate reads the Guid and PartScope
 * extras, shows or hides fields by scope, attaches the part spinner listener, fills the part
 * spinner, and then loads an existing row from TblJobParts_Temp when a Guid was passed. Choosing a
 * part reloads the factory spinner and the unit price for that part, and reselects mFactoryId,
 * which LoadInfo takes from the stored row. SaveInfo validates through IsSaveOk, turns each
 * quantity into a number or 0, and returns RESULT_OK with the values keyed by column name.
 */
package com.lorvinex.homa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvinex.homa.Classes.CAppEnums;
import com.lorvinex.homa.DB.CdbParts;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.DataHelpers.FilterCursorWrapper;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Helpers.Strings;
import com.lorvinex.taclibrary.Helpers.tacHelpers;
import com.lorvinex.taclibrary.Tools.ClearableEditText;

public class PartActivity extends AppCompatActivity {

    Context mContext = null;

    Spinner spnParts;
    EditText txtBarkenar;
    EditText txtZayeaat;
    EditText txtSerghat;
    EditText txtMansoubeh_New_Draft;
    EditText txtMansoubeh_New_NoDraft;
    EditText txtMansoubeh_Used_Draft;
    EditText txtMansoubeh_Used_NoDraft;
    EditText txtMasrafi;
    EditText txtComment;
    EditText txtBuildYear;
    ClearableEditText txtSearchPart;
    EditText txtPriceOne;

    TextView lblMasrafi;
    TextView lblMansoubeh_New_Draft;
    TextView lblMansoubeh_New_NoDraft;
    TextView lblMansoubeh_Used_Draf;
    TextView lblMansoubeh_Used_NoDraft;
    TextView lblBuildYear;
    TextView lblFactory;
    TextView lblZayeaat;
    TextView lblPriceOne;

    /**
     * Row key of the part being edited. LoadInfo loads nothing while it is empty. SaveInfo assigns
     * a fresh random UUID in that case, so the returned result always carries a JobPartGuid.
     */
    String mGuid = "";

    /**
     * Scope of the part. It decides which fields are visible, which generic parts the spinner
     * lists, and which quantities IsSaveOk accepts as filled.
     */
    CAppEnums.PartScopes mPartScope;

    Spinner spnFactory;
    /**
     * Factory stored on the loaded row, or 0 for a new part. It is reselected every time the part
     * spinner rebuilds the factory list.
     */
    long mFactoryId = 0;

    /**
     * Built with id 0L and the scope. It is used only by SpinnerListener, to read ViewFactory rows
     * for the chosen part.
     */
    CdbParts mProducer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_part);

        // Keeps the window open on a touch outside it, so a stray tap does not discard typed
        // values.
        setFinishOnTouchOutside(false);

        this.mContext = this;

        spnParts = findViewById(R.id.spnParts);
        spnFactory = findViewById(R.id.spnFactory);

        txtBarkenar = findViewById(R.id.txtBarkenar);
        txtZayeaat = findViewById(R.id.txtZayeaat);
        txtSerghat = findViewById(R.id.txtSerghat);
        txtMansoubeh_New_Draft = findViewById(R.id.txtMansoubeh_New_Draft);
        txtMansoubeh_New_NoDraft = findViewById(R.id.txtMansoubeh_New_NoDraft);
        txtMansoubeh_Used_Draft = findViewById(R.id.txtMansoubeh_Used_Draft);
        txtMansoubeh_Used_NoDraft = findViewById(R.id.txtMansoubeh_Used_NoDraft);
        txtBuildYear = findViewById(R.id.txtBuildYear);
        txtComment = findViewById(R.id.txtComment);
        txtSearchPart = findViewById(R.id.txtSearchPart);

        lblMasrafi = findViewById(R.id.lblMasrafi);
        lblMansoubeh_New_Draft = findViewById(R.id.lblMansoubeh_New_Draft);
        lblMansoubeh_New_NoDraft = findViewById(R.id.lblMansoubeh_New_NoDraft);
        lblMansoubeh_Used_Draf = findViewById(R.id.lblMansoubeh_Used_Draf);
        lblMansoubeh_Used_NoDraft = findViewById(R.id.lblMansoubeh_Used_NoDraft);
        txtMasrafi = findViewById(R.id.txtMasrafi);
        lblBuildYear = findViewById(R.id.lblBuildYear);
        lblFactory = findViewById(R.id.lblFactory);
        lblPriceOne = findViewById(R.id.lblPriceOne);
        txtPriceOne = findViewById(R.id.txtPriceOne);
        lblZayeaat = findViewById(R.id.lblZayeaat);

        Intent lIntent = getIntent();
        mGuid = lIntent.getStringExtra("Guid");

        // A missing PartScope extra falls back to 0 before being mapped by PartScopes.from.
        int lPartScope = lIntent.getIntExtra("PartScope", 0);
        mPartScope = CAppEnums.PartScopes.from(lPartScope);

        mProducer = new CdbParts(0L, mPartScope);

        // Visibility is fixed before any data is loaded, so later setText calls on hidden fields
        // only affect what SaveInfo later reads back.
        AdjustControls();

        CreateListeners();
        LoadBaseInfo();
        // Runs after LoadBaseInfo because it selects the stored part by id, and the part spinner
        // must already hold its items.
        LoadInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * In Erja scope, shows Masrafi and the unit price and hides the Mansoubeh fields, Zayeaat,
     * factory and build year. Every other scope only hides the unit price.
     */
    private void AdjustControls() {
        if (this.mPartScope == CAppEnums.PartScopes.Erja) {
            txtMasrafi.setVisibility(View.VISIBLE);

            lblMansoubeh_Used_Draf.setVisibility(View.GONE);
            lblMansoubeh_Used_NoDraft.setVisibility(View.GONE);
            lblMansoubeh_New_Draft.setVisibility(View.GONE);
            lblMansoubeh_New_NoDraft.setVisibility(View.GONE);
            lblZayeaat.setVisibility(View.GONE);
            lblFactory.setVisibility(View.GONE);
            lblBuildYear.setVisibility(View.GONE);

            txtMansoubeh_New_Draft.setVisibility(View.GONE);
            txtMansoubeh_New_NoDraft.setVisibility(View.GONE);
            txtMansoubeh_Used_Draft.setVisibility(View.GONE);
            txtMansoubeh_Used_NoDraft.setVisibility(View.GONE);
            txtZayeaat.setVisibility(View.GONE);
            spnFactory.setVisibility(View.GONE);
            txtBuildYear.setVisibility(View.GONE);

            lblPriceOne.setVisibility(View.VISIBLE);
            txtPriceOne.setVisibility(View.VISIBLE);
        } else {
            lblPriceOne.setVisibility(View.GONE);
            txtPriceOne.setVisibility(View.GONE);
        }
    }

    private void CreateListeners() {
        try {
            spnParts.setOnItemSelectedListener(new SpinnerListener());

        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage());
        }
    }

    private void LoadBaseInfo() {
        try {
            // The UNION adds a blank row with _id 0 that sorts first. The spinner therefore opens
            // on an id of 0, which IsSaveOk rejects until a real part is picked. Only active,
            // non-deleted parts of the current scope are listed.
            String lSQL = String.format("SELECT * FROM (SELECT 0 AS _id, 0 AS GenericPartId, ' ' AS PartName UNION SELECT GenericPartId AS _id, GenericPartId, PartName FROM Tbl_GenericPart WHERE PartScopeId = '%s' AND IsDeleted = '0' AND IsActive = '1') ORDER BY GenericPartId", this.mPartScope.getValue());
            Cursor lCr = DatabaseHelper.ExecSQl(lSQL);
            // Wraps the cursor with the current search text against the PartName column. The
            // search box is also handed to setSpinnerItems together with the wrapped cursor.
            FilterCursorWrapper lFCR = new FilterCursorWrapper(lCr, txtSearchPart.getText().toString().trim(), lCr.getColumnIndex("PartName"));
            DatabaseHelper.setSpinnerItems(spnParts, lFCR, "PartName", mContext, txtSearchPart);
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    private void LoadInfo() {
        if (mGuid.isEmpty())
            return;

        try {
            String lSQL = "SELECT * FROM TblJobParts_Temp WHERE JobPartGuid = '" + mGuid.replace("'", "''") + "'";
            Cursor lCr = DatabaseHelper.ExecSQl(lSQL);

            // An unknown Guid raises an error that the catch shows in a dialog, and every field
            // keeps its default.
            if (lCr.getCount() == 0) {
                throw new Exception("اطلاعات تجهیز مصرفی مورد نظر یافت نشد");
            }

            long lGenericPartId = DatabaseHelper.GetLong(lCr, "GenericPartId");
            float lMansoubeh_NewDraft = DatabaseHelper.GetFloat(lCr, "Mansubeh_New_Draft");
            float lMansoubeh_NewNoDraft = DatabaseHelper.GetFloat(lCr, "Mansubeh_New_NoDraft");
            float lMansoubeh_UsedDraft = DatabaseHelper.GetFloat(lCr, "Mansubeh_Used_Draft");
            float lMansoubeh_UsedNoDraft = DatabaseHelper.GetFloat(lCr, "Mansubeh_Used_NoDraft");
            float lMasrafi = DatabaseHelper.GetFloat(lCr, "Masrafi");
            float lBarkenar = DatabaseHelper.GetFloat(lCr, "Barkenar");
            float lZayeaat = DatabaseHelper.GetFloat(lCr, "Zayeaat");
            float lSerghat = DatabaseHelper.GetFloat(lCr, "Serghat");
            String lComments = DatabaseHelper.GetString(lCr, "Comments");

            mFactoryId = DatabaseHelper.GetLong(lCr, "FactoryId");
            int lBuildYear = DatabaseHelper.GetInt(lCr, "BuildYear");

            if (lGenericPartId > 0) {
                DatabaseHelper.setSpinnerItemById(spnParts, lGenericPartId);
            }
            // Floats are shown through String.valueOf, so a stored 3 appears as "3.0". SaveInfo
            // reads that text back through GetNumericValue.
            txtMansoubeh_New_Draft.setText(String.valueOf(lMansoubeh_NewDraft));
            txtMansoubeh_New_NoDraft.setText(String.valueOf(lMansoubeh_NewNoDraft));
            txtMansoubeh_Used_Draft.setText(String.valueOf(lMansoubeh_UsedDraft));
            txtMansoubeh_Used_NoDraft.setText(String.valueOf(lMansoubeh_UsedNoDraft));
            txtMasrafi.setText(String.valueOf(lMasrafi));
            txtBarkenar.setText(String.valueOf(lBarkenar));
            txtZayeaat.setText(String.valueOf(lZayeaat));
            txtSerghat.setText(String.valueOf(lSerghat));
            txtBuildYear.setText(String.valueOf(lBuildYear));
            txtComment.setText(lComments);
            // Also stored in mFactoryId, so the listener can restore it after it rebuilds the
            // factory list for the selected part.
            if (mFactoryId > 0) {
                DatabaseHelper.setSpinnerItemById(spnFactory, mFactoryId);
            }

            // Fills the unit price from the PartPrice of the stored part. If no row matches, the
            // field is left unchanged.
            String lSQL1 = "SELECT * FROM Tbl_GenericPart WHERE GenericPartId = '" + lGenericPartId + "'";
            Cursor lCrPart = DatabaseHelper.ExecSQl(lSQL1);
            if (lCrPart.getCount() > 0) {
                long lPartPrice = DatabaseHelper.GetLong(lCrPart, "PartPrice");

                txtPriceOne.setText(String.valueOf(lPartPrice));
            }


        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }
    /**
     * Rebuilds the factory choices and the unit price whenever the selected part changes,
     * including the selection made by LoadInfo.
     */
    private class SpinnerListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (parent.getId() == R.id.spnParts) {
                // The filter keeps factories linked to part 0 plus those of the chosen part. For
                // example, id 12 gives "GenericPartId IN (0,'12')".
                Cursor lCr = mProducer.GetTable("ViewFactory", "GenericPartId IN (0,'" + id + "')");
                DatabaseHelper.setSpinnerItems(spnFactory, lCr, "Factory", mContext);
                // Restores the factory from the loaded row. For a new part mFactoryId stays 0.
                DatabaseHelper.setSpinnerItemById(spnFactory, mFactoryId);

                String lSQL = "SELECT * FROM Tbl_GenericPart WHERE GenericPartId = '" + id + "'";
                Cursor lCrPart = DatabaseHelper.ExecSQl(lSQL);
                // When the part has no Tbl_GenericPart row, the previous price text stays in
                // place.
                if (lCrPart.getCount() > 0) {
                    long lPartPrice = DatabaseHelper.GetLong(lCrPart, "PartPrice");

                    txtPriceOne.setText(String.valueOf(lPartPrice));
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Collects every failed rule into one message, each line prefixed with "- ", then throws it so
     * that one catch shows a single dialog and returns false. It returns true only when the
     * message stays empty.
     */
    private boolean IsSaveOk() {
        boolean lIsOK = true;
        String lMsg = "";
        try {
            String lMansoubeh_New_Draft = txtMansoubeh_New_Draft.getText().toString();
            String lMansoubeh_New_NoDraft = txtMansoubeh_New_NoDraft.getText().toString();
            String lMansoubeh_Used_Draft = txtMansoubeh_Used_Draft.getText().toString();
            String lMansoubeh_Used_NoDraft = txtMansoubeh_Used_NoDraft.getText().toString();
            String lMasrafi = txtMasrafi.getText().toString();
            String lBarkenar = txtBarkenar.getText().toString();
            String lZayeaat = txtZayeaat.getText().toString();
            String lSerghat = txtSerghat.getText().toString();

            // True only when none of the relevant quantities holds a valid number
            boolean lIsEmptyValues;
            // Outside Erja, any of the seven quantities may be the valid one. In Erja only
            // Masrafi, Barkenar and Serghat count. For example, in Erja with Serghat "2" and the
            // others empty, the check passes.
            if (this.mPartScope != CAppEnums.PartScopes.Erja) {
                lIsEmptyValues = !(!Strings.isBadNumber(lMansoubeh_New_Draft) || !Strings.isBadNumber(lMansoubeh_New_NoDraft)
                        || !Strings.isBadNumber(lMansoubeh_Used_Draft) || !Strings.isBadNumber(lMansoubeh_Used_NoDraft)
                        || !Strings.isBadNumber(lBarkenar) || !Strings.isBadNumber(lZayeaat)
                        || !Strings.isBadNumber(lSerghat));
            } else {
                lIsEmptyValues = !(!Strings.isBadNumber(lMasrafi)
                        || !Strings.isBadNumber(lBarkenar) || !Strings.isBadNumber(lSerghat));
            }

            if (lIsEmptyValues) {
                lMsg = "- يکي از مقادير مصرفي، برکناري، سرقتي";
                // The Zayeaat wording is added only outside Erja, matching the field being hidden
                // in Erja.
                if (this.mPartScope != CAppEnums.PartScopes.Erja) {
                    lMsg += " يا ضايعات";
                }
            }
            // Rejects the blank first row from LoadBaseInfo, whose id is 0.
            if (spnParts.getSelectedItemId() <= 0) {
                lMsg += "- تجهیز مورد نظر";
            }

            if (!lMsg.isEmpty())
                throw new Exception(lMsg);
        } catch (Exception ex) {
            lIsOK = false;
            lMsg = ex.getMessage();
            // Each "- " reason is moved onto its own line under the heading, so the two possible
            // reasons appear as separate lines.
            lMsg = getString(R.string.clause_please_do_works) + "\n" + lMsg.replace("- ", "\n- ");
            DialogBox.ShowError(this, lMsg, getString(R.string.word_error));
        }
        return lIsOK;
    }

    /**
     * Runs validation first, so an invalid form returns without setting any result and the screen
     * stays open.
     */
    public void SaveInfo(View view) {
        boolean lIsSaveOK = IsSaveOk();
        if (!lIsSaveOK)
            return;

        try {
            if (mGuid.isEmpty()) {
                mGuid = tacHelpers.GetRandomUUID();
            }
            Intent lIntent = new Intent();

            String lMansoubeh_New_Draft = txtMansoubeh_New_Draft.getText().toString();
            String lMansoubeh_New_NoDraft = txtMansoubeh_New_NoDraft.getText().toString();
            String lMansoubeh_Used_Draft = txtMansoubeh_Used_Draft.getText().toString();
            String lMansoubeh_Used_NoDraft = txtMansoubeh_Used_NoDraft.getText().toString();
            String lMasrafi = txtMasrafi.getText().toString();
            String lBarkenar = txtBarkenar.getText().toString();
            String lZayeaat = txtZayeaat.getText().toString();
            String lSerghat = txtSerghat.getText().toString();
            String lBuildYear = txtBuildYear.getText().toString();

            // Each value passes through GetNumericValue, and anything still not numeric becomes
            // "0". For example, an empty BuildYear becomes 0 rather than failing the parse below.
            lMansoubeh_New_Draft = Strings.GetNumericValue(lMansoubeh_New_Draft);
            lMansoubeh_New_NoDraft = Strings.GetNumericValue(lMansoubeh_New_NoDraft);
            lMansoubeh_Used_Draft = Strings.GetNumericValue(lMansoubeh_Used_Draft);
            lMansoubeh_Used_NoDraft = Strings.GetNumericValue(lMansoubeh_Used_NoDraft);
            lMasrafi = Strings.GetNumericValue(lMasrafi);
            lBarkenar = Strings.GetNumericValue(lBarkenar);
            lZayeaat = Strings.GetNumericValue(lZayeaat);
            lSerghat = Strings.GetNumericValue(lSerghat);
            lBuildYear = Strings.GetNumericValue(lBuildYear);

            if (!Strings.isNumeric(lMansoubeh_New_Draft))
                lMansoubeh_New_Draft = "0";
            if (!Strings.isNumeric(lMansoubeh_New_NoDraft))
                lMansoubeh_New_NoDraft = "0";
            if (!Strings.isNumeric(lMansoubeh_Used_Draft))
                lMansoubeh_Used_Draft = "0";
            if (!Strings.isNumeric(lMansoubeh_Used_NoDraft))
                lMansoubeh_Used_NoDraft = "0";
            if (!Strings.isNumeric(lMasrafi))
                lMasrafi = "0";
            if (!Strings.isNumeric(lBarkenar))
                lBarkenar = "0";
            if (!Strings.isNumeric(lZayeaat))
                lZayeaat = "0";
            if (!Strings.isNumeric(lSerghat))
                lSerghat = "0";
            if (!Strings.isNumeric(lBuildYear))
                lBuildYear = "0";

            // Extra keys use the same column names that LoadInfo reads from TblJobParts_Temp, so
            // the caller can map them back onto a row.
            lIntent.putExtra("JobPartGuid", mGuid);
            lIntent.putExtra("GenericPartId", spnParts.getSelectedItemId());
            lIntent.putExtra("Mansubeh_New_Draft", Float.valueOf(lMansoubeh_New_Draft));
            lIntent.putExtra("Mansubeh_New_NoDraft", Float.valueOf(lMansoubeh_New_NoDraft));
            lIntent.putExtra("Mansubeh_Used_Draft", Float.valueOf(lMansoubeh_Used_Draft));
            lIntent.putExtra("Mansubeh_Used_NoDraft", Float.valueOf(lMansoubeh_Used_NoDraft));
            lIntent.putExtra("Masrafi", Float.valueOf(lMasrafi));
            lIntent.putExtra("Barkenar", Float.valueOf(lBarkenar));
            lIntent.putExtra("Zayeaat", Float.valueOf(lZayeaat));
            lIntent.putExtra("Serghat", Float.valueOf(lSerghat));

            // FactoryId is added only for a real selection. With no factory chosen the extra is
            // absent rather than 0.
            if (spnFactory.getSelectedItemId() > 0) {
                lIntent.putExtra("FactoryId", spnFactory.getSelectedItemId());
            }
            lIntent.putExtra("BuildYear", Integer.valueOf(lBuildYear));
            lIntent.putExtra("Comments", txtComment.getText().toString());

            // The result is set before finish so the caller receives it along with RESULT_OK.
            setResult(Activity.RESULT_OK, lIntent);
            finish();
        } catch (Exception ex) {
            // Any failure while building the result shows an error and leaves the screen open
            // without a result.
            DialogBox.ShowError(this, ex.getMessage(), getString(R.string.word_error));
        }
    }


}
