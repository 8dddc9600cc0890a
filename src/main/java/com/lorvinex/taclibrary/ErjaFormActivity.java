/*
 * A form, shown as a dialog that doesn't close on an outside touch, for entering a referral for
 * the job whose id arrives in the launching Intent. The reference spinners are filled from local
 * tables through CdbErja. Choosing a network type reloads the reason list and shows or hides the
 * subscriber section. The fetch button runs a server stored procedure and copies the returned
 * subscriber fields into the form. SaveInfo checks the required spinners and returns everything to
 * the caller as a ContentValues extra named "ErjaInfo" with RESULT_OK.
 */
package com.lorvinex.taclibrary;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvinex.taclibrary.Classes.CCommandResult;
import com.lorvinex.taclibrary.Classes.CEnums;
import com.lorvinex.taclibrary.DB.CdbErja;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Tools.FlowLayout;

import org.json.JSONObject;

public class ErjaFormActivity extends AppCompatActivity {
    Context mContext = null;
    CdbErja mProducer = null;
    /**
     * Stays -1 when the Intent has no "JobId" extra, and that value is still sent to the stored
     * procedure.
     */
    long mJobId = -1;
    /**
     * When true, the title changes and the subscriber section is kept hidden whatever network type
     * is chosen.
     */
    boolean mIsErjaContinue = false;
    FlowLayout lytErjaSubscriberInfo = null;
    Spinner spnReferTo, spnNetworkType, spnErjaReason;
    TextView txtSubscriptionCode, txtSubscriberFileNo, txtSubscriberRamz, txtSerialNo_Contor, txtSerialNo_Polomb, txtSerialNo_Polomb_New;
    EditText txtComment;
    Button btnSave, btnFetchSubInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_erja);
        this.setFinishOnTouchOutside(false);
        mContext = ErjaFormActivity.this;
        mProducer = new CdbErja();
        lytErjaSubscriberInfo = findViewById(R.id.lytErjaSubscriberInfo);
        spnReferTo = findViewById(R.id.spnReferTo);
        spnNetworkType = findViewById(R.id.spnNetworkType);
        spnErjaReason = findViewById(R.id.spnErjaReason);
        txtSubscriptionCode = (TextView) findViewById(R.id.txtSubscriptionCode);
        txtSubscriberFileNo = (TextView) findViewById(R.id.txtSubscriberFileNo);
        txtSubscriberRamz = (TextView) findViewById(R.id.txtSubscriberRamz);
        txtSerialNo_Contor = (TextView) findViewById(R.id.txtSerialNo_Contor);
        txtSerialNo_Polomb = (TextView) findViewById(R.id.txtSerialNo_Polomb);
        txtSerialNo_Polomb_New = (TextView) findViewById(R.id.txtSerialNo_Polomb_New);
        txtComment = (EditText) findViewById(R.id.txtComment);

        btnSave = (Button) findViewById(R.id.btnSave);
        btnFetchSubInfo = (Button) findViewById(R.id.btnFetchSubInfo);

        Intent lIntent = getIntent();
        mJobId = lIntent.getLongExtra("JobId", -1);
        mIsErjaContinue = lIntent.getBooleanExtra("IsErjaContinue", false);
        if (mIsErjaContinue) {
            this.setTitle("ارجاع ادامه کار ...");
        }

        // Listeners are attached before the spinners are filled, so the selection made when the
        // network-type spinner gets its items can already fill the reason list.
        CreateListeners();
        LoadBaseInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void CreateListeners() {
        try {
            Spinner spnNetworkType = (Spinner) findViewById((R.id.spnNetworkType));
            spnNetworkType.setOnItemSelectedListener(new SpinnerListener());

            btnFetchSubInfo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    FetchSubscriberInfo();
                }
            });
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage());
        }
    }

    private void FetchSubscriberInfo() {
        try {
            // mJobId is a long, so the concatenated text is always a plain number, or -1 when no
            // job id was passed.
            String lSQL = "exec Homa.spGetSubscriberInfo @aJobId = " + mJobId;
            CCommandResult lCR = new CCommandResult(new CCommandResult.OnRunFinish() {
                @Override
                public void OnRunCommandFinished(JSONObject aResult) {
                    // The loading image started before the command is hidden first, so it stops
                    // showing even when the reply turns out to be empty.
                    ImageView lImgLoading = findViewById(R.id.imgLoading);
                    lImgLoading.setVisibility(View.GONE);
                    JSONObject lJO = aResult;
                    // A null or key-less reply shows an error and leaves the subscriber fields as
                    // they were.
                    if (lJO == null || lJO.length() == 0) {
                        DialogBox.ShowError(mContext, "پاسخی از سرور دریافت نشد");
                        return;
                    }

                    //SubscriberCode,RamzCode,FileNo,BillingID
                    String lSubscriberCode = lJO.optString("SubscriberCode");
                    String lRamzCode = lJO.optString("RamzCode");
                    String lFileNo = lJO.optString("FileNo");
                    String lBillingID = lJO.optString("BillingID");

                    txtSubscriberFileNo.setText(lFileNo);
                    txtSubscriberRamz.setText(lRamzCode);
                    // BillingID, not SubscriberCode, goes into the subscription-code field.
                    txtSubscriptionCode.setText(lBillingID);

                }

                @Override
                public void OnMakeTableFinish(String aErrorMessage) {

                }
            });
            // A failure while showing or animating the loading image, such as a drawable that
            // isn't Animatable, is caught here so the command below still runs.
            try {
                ImageView lImgLoading = findViewById(R.id.imgLoading);
                lImgLoading.setVisibility(View.VISIBLE);
                Drawable lImage = lImgLoading.getDrawable();
                ((Animatable) lImage).start();
            } catch (Exception ex) {
                ex.getMessage();
            }
            lCR.runCommand(lSQL, false);


        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage());
        }


    }

    //---region fill controls
    private class SpinnerListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            int lParentSpinnerId = parent.getId();
            // Only the network-type spinner is handled; any other spinner using this listener is
            // ignored.
            if (lParentSpinnerId == R.id.spnNetworkType) {
                Spinner spnErjaReason = (Spinner) findViewById((R.id.spnErjaReason));
                // The id is the selected row id, and rows with NetworkTypeId 0 are shared by every
                // type; for id 3 the filter becomes "NetworkTypeId IN (0,'3')".
                Cursor lCr = mProducer.GetTable("Tbl_ErjaReason", "NetworkTypeId IN (0,'" + id + "')");
                DatabaseHelper.setSpinnerItems(spnErjaReason, lCr, "ErjaReason", mContext);

                // The subscriber section is shown only for the SUBS network type on a referral
                // that isn't a continuation.
                if ((id == CEnums.NetworkTypes.SUBS.getValue()) && (mIsErjaContinue == false)) {
                    lytErjaSubscriberInfo.setVisibility(View.VISIBLE);
                } else {
                    lytErjaSubscriberInfo.setVisibility(View.GONE);
                }
            }

        }


        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Only the refer-to and network-type spinners are filled here; the reason spinner is filled by
     * SpinnerListener once a network type is selected.
     */
    private void LoadBaseInfo() {
        try {
            Cursor lCr;
            lCr = mProducer.GetTable("Tbl_ReferTo");
            DatabaseHelper.setSpinnerItems(spnReferTo, lCr, "ReferTo", mContext);

            lCr = mProducer.GetTable("Tbl_NetworkType");
            DatabaseHelper.setSpinnerItems(spnNetworkType, lCr, "NetworkType", mContext);

        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), getString(R.string.word_error));
        }
    }

    /**
     * Returns false and shows one error dialog that lists every missing selection, so the caller
     * only needs to check the result.
     */
    private boolean IsSaveOk() {
        boolean lIsOK = true;
        String lMsg = "";

        try {
            long lReferToId = spnReferTo.getSelectedItemId();
            long lNetworkTypeId = spnNetworkType.getSelectedItemId();
            long lErjaReasonId = spnErjaReason.getSelectedItemId();

            // An id of 0 or less counts as no selection.
            if (lReferToId <= 0) {
                lMsg += "- واحد اجرایی مرتبط";
            }

            if (lNetworkTypeId <= 0) {
                lMsg += "- نوع شبکه ارجاع";
            }

            if (lErjaReasonId <= 0) {
                lMsg += "- علت ارجاع";
            }

            if (!lMsg.isEmpty()) {
                // Throwing here sends the validation message through the same catch block as any
                // unexpected error.
                throw new Exception(lMsg);
            }


        } catch (Exception ex) {
            lIsOK = false;
            lMsg = ex.getMessage();
            // Each message starts with "- ", so "- A- B" becomes "\n- A\n- B", putting every
            // missing field on its own line under the heading text.
            lMsg = getString(R.string.clause_please_do_works) + "\n" + lMsg.replace("- ", "\n- ");
            DialogBox.ShowError(this, lMsg, getString(R.string.word_error));
        }
        return lIsOK;
    }

    /**
     * Takes a View so it can be used as a click handler; the form isn't closed if validation fails
     * or an exception occurs.
     */
    public void SaveInfo(View view) {


        boolean lIsSaveOK = IsSaveOk();
        if (!lIsSaveOK) {
            return;
        }


        try {
            ContentValues lCV = new ContentValues();
            long lReferToId = spnReferTo.getSelectedItemId();
            lCV.put("ReferToId", lReferToId);

            long lNetworkTypeId = spnNetworkType.getSelectedItemId();
            lCV.put("NetworkTypeId", lNetworkTypeId);

            long lErjaReasonId = spnErjaReason.getSelectedItemId();
            lCV.put("ErjaReasonId", lErjaReasonId);


            String lSubscriptionCode = txtSubscriptionCode.getText().toString().trim();
            String lSubscriberFileNo = txtSubscriberFileNo.getText().toString().trim();
            String lSubscriberRamz = txtSubscriberRamz.getText().toString().trim();
            String lSerialNo_Contor = txtSerialNo_Contor.getText().toString().trim();
            String lSerialNo_Polomb = txtSerialNo_Polomb.getText().toString().trim();
            String lSerialNo_Polomb_New = txtSerialNo_Polomb_New.getText().toString().trim();
            String lComments = txtComment.getText().toString().trim();

            // The three serial numbers are cut to their first 20 characters, so a 25-character
            // meter serial keeps characters 0 to 19; the other text fields are sent at full
            // length.
            if (lSerialNo_Contor.length() > 20) {
                lSerialNo_Contor = lSerialNo_Contor.substring(0, 20);
            }
            if (lSerialNo_Polomb.length() > 20) {
                lSerialNo_Polomb = lSerialNo_Polomb.substring(0, 20);
            }
            if (lSerialNo_Polomb_New.length() > 20) {
                lSerialNo_Polomb_New = lSerialNo_Polomb_New.substring(0, 20);
            }


            lCV.put("SubscriptionCode", lSubscriptionCode);
            lCV.put("SubscriberFileNo", lSubscriberFileNo);
            lCV.put("SubscriberRamz", lSubscriberRamz);
            lCV.put("SerialNo_Contor", lSerialNo_Contor);
            lCV.put("SerialNo_Polomb", lSerialNo_Polomb);
            lCV.put("SerialNo_Polomb_New", lSerialNo_Polomb_New);
            lCV.put("Comments", lComments);


            Intent lIntent = new Intent();
            // The ContentValues go back as a Parcelable extra, and its keys are the names the
            // caller has to read.
            lIntent.putExtra("ErjaInfo", lCV);
            setResult(RESULT_OK, lIntent);
            finish();


        } catch (Exception ex) {
            DialogBox.ShowError(this, ex.getMessage(), getString(R.string.word_error));
        }


    }
    //---end region fill controls


}
