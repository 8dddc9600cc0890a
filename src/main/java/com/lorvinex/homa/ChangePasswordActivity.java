/*
 * Lets the logged-in user change their password. A Save click first runs a local check, and only
 * if that passes does it send the AES-encrypted new password to the server as a stored-procedure
 * command. The current password is checked against CStatus.LoginPassword held in memory, not
 * against the server. Failures from either step appear in an error dialog, and success shows an OK
 * dialog whose action closes the activity.
 */
package com.lorvinex.homa;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvinex.taclibrary.Classes.CCommandResult;
import com.lorvinex.taclibrary.Classes.CEncrypt;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.Helpers.DialogBox;

import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {

    private EditText txtCurrentPassword;
    private EditText txtNewPassword;
    private EditText txtConfirmPassword;
    private Button btnSave;
    private Context mContext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // Keeps the activity open when the user taps outside its window, so a dialog-style form
        // isn't dismissed mid-entry.
        setFinishOnTouchOutside(false);

        mContext = this;

        txtCurrentPassword = findViewById(R.id.txtCurrentPassword);
        txtNewPassword = findViewById(R.id.txtNewPassword);
        txtConfirmPassword = findViewById(R.id.txtConfirmPassword);

        btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // IsPasswordsOK shows its own error dialog, so a false result needs no further
                // handling here.
                if (IsPasswordsOK()) {
                    ChangePassword();
                }
            }
        });

    }


    /**
     * Gathers every problem into one message, each part starting with "- ". Throwing that message
     * sends it to the single catch, which formats and shows it. The method returns true only when
     * nothing was collected.
     */
    private boolean IsPasswordsOK() {
        String lMsg = "";
        try {
            if (txtNewPassword.getText().toString().isEmpty()) {
                lMsg += "- کلمه عبور جدید مشخص نشده است";
            }
            if (txtConfirmPassword.getText().toString().isEmpty()) {
                lMsg += "- تکرار کلمه عبور مشخص نشده است";
            }
            if (txtCurrentPassword.getText().toString().isEmpty()) {
                lMsg += "- کلمه عبور جاری مشخص نشده است";
            }

            // The match checks run only when all three fields are filled, so an empty field never
            // also reports a mismatch.
            if (lMsg.isEmpty()) {
                String lPassword = txtCurrentPassword.getText().toString();
                if (!lPassword.equals(CStatus.LoginPassword)) {
                    lMsg += "- کلمه عبور جاری صحیح نیست";
                }

                if (!txtNewPassword.getText().toString().equals(txtConfirmPassword.getText().toString())) {
                    lMsg += "- کلمه عبور جدید با تکرار آن یکسان نیست";
                }
            }

            if (!lMsg.isEmpty()) {
                throw new Exception(lMsg);
            }

        } catch (Exception ex) {
            lMsg = ex.getMessage();
            // Puts a newline before each "- " so every problem sits on its own line under the
            // heading text, e.g. "- A- B" becomes "\n- A\n- B".
            lMsg = getString(R.string.clause_please_do_works) + "\n" + lMsg.replace("- ", "\n- ");
            DialogBox.ShowError(mContext, lMsg);
        }

        return lMsg.isEmpty();

    }

    private void ChangePassword() {
        try {
            String lNewPassword = txtNewPassword.getText().toString();
            String lEnPassword = CEncrypt.AesEncrypt(lNewPassword);
            // The area user id comes from CStatus, and only the encrypted password goes into the
            // command text.
            String lSQL = "exec Homa.spChangePassword @AreaUserId = " + CStatus.AreaUserId + ",@Password = '" + lEnPassword + "'";
            CCommandResult lCR = new CCommandResult();
            JSONObject lJO = lCR.runCommand(lSQL);
            if (lJO != null && lJO.length() > 0) {
                // The server signals failure with IsOK "-1". Any other value counts as success,
                // including a missing key, for which optString returns "".
                if (lJO.optString("IsOK").equals("-1")) {
                    String lErr = lJO.optString("ErrorDesc");
                    // The server's own description is preferred, with the generic resource text
                    // used only when it is empty.
                    if (lErr.length() > 0) {
                        throw new Exception(lErr);
                    } else {
                        throw new Exception(getString(R.string.clause_command_not_success));
                    }
                } else {
                    DialogBox.ShowOK(mContext, "کلمه عبور با موفقیت تغییر نمود", "انجام شد", new DialogBox.OnDialogActionListener() {
                        @Override
                        public void onAction(DialogBox.DialogResults aResults) {
                            finish();
                        }
                    });
                }
            } else {
                // A null or empty JSON result is treated as no reply from the server.
                throw new Exception("پاسخی از سرور دریافت نشد");
            }
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage());
        }
    }
}
