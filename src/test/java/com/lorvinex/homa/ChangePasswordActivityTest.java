/*
 * Opens the change-password screen from the main screen's drawer and saves three invalid forms,
 * checking each error message, then a valid one whose AES-encrypted password must reach the
 * server. A sync from the still-open login screen then brings the change to the device, so the old
 * password is rejected there and the new one logs in.
 */
package com.lorvinex.homa;

import static com.lorvinex.homa.AppHarness.Message;
import static com.lorvinex.homa.AppHarness.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;
import com.lorvinex.taclibrary.Classes.CEncrypt;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Change password (J28) from the main screen's drawer; the next sync brings it to the login. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {
    @Rule
    public AppHarness mApp = new AppHarness();

    /**
     * Fills all three fields, taps save and runs due main-looper work, so Message() then reads the
     * resulting dialog.
     */
    private static void Save(ChangePasswordActivity aActivity, String aCurrent, String aNew, String aConfirm) {
        ((EditText) aActivity.findViewById(R.id.txtCurrentPassword)).setText(aCurrent);
        ((EditText) aActivity.findViewById(R.id.txtNewPassword)).setText(aNew);
        ((EditText) aActivity.findViewById(R.id.txtConfirmPassword)).setText(aConfirm);
        aActivity.findViewById(R.id.btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newPasswordLogsInAfterTheNextSync() throws Exception {
        LoginActivity lLogin = mApp.Start();
        TaskMonitoringActivity lMain = mApp.Login(lLogin, 0, "1234");
        ((NavigationView) lMain.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_change_password, 0);
        ChangePasswordActivity lChange = Robolectric.buildActivity(ChangePasswordActivity.class,
                shadowOf(lMain).getNextStartedActivity()).setup().get();

        Save(lChange, "", "", "");
        // With both fields empty, the message lists both missing-field errors at once.
        assertTrue(Message().contains("- کلمه عبور جدید مشخص نشده است") && Message().contains("- کلمه عبور جاری مشخص نشده است"));
        Save(lChange, "1234", "4321", "4320");
        assertTrue(Message().endsWith("- کلمه عبور جدید با تکرار آن یکسان نیست"));
        // The current password is checked only after the new and confirm fields agree.
        Save(lChange, "1111", "4321", "4321");
        assertTrue(Message().endsWith("- کلمه عبور جاری صحیح نیست"));

        Save(lChange, "1234", "4321", "4321");
        assertTrue(Message().endsWith("کلمه عبور با موفقیت تغییر نمود"));
        // Pressing OK on the success dialog finishes the screen.
        AppHarness.Press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(lChange.isFinishing());
        // Compares the server's decrypted password, which shows the change reached the back end.
        assertEquals("4321", CEncrypt.AesDecrypt((String) mApp.GetStore().Value("SELECT EnPassword FROM Tbl_TabletUser WHERE TabletUserId = 12")));

        // The login screen is still open underneath, so its sync icon can be tapped directly.
        lLogin.getWindow().getDecorView().findViewById(R.id.action_reload).performClick();
        WaitFor(() -> !AppHarness.IsSyncShowing());
        EditText lPassword = lLogin.findViewById(R.id.password);
        // The spinner keeps the user who last logged in selected, and the test reuses that
        // position.
        int lLastUser = ((Spinner) lLogin.findViewById(R.id.spnUsername)).getSelectedItemPosition(); // preselected
        AppHarness.TypeLogin(lLogin, lLastUser, "1234");
        // The error appears once the synced password no longer matches 1234.
        WaitFor(() -> lPassword.getError() != null);
        assertEquals(lLogin.getString(R.string.error_invalid_login), lPassword.getError().toString());
        mApp.Login(lLogin, lLastUser, "4321");
    }
}
