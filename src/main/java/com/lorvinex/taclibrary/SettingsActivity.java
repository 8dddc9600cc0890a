/*
 * Builds the settings screen from R.xml.app_settings and fills each entry's summary with its
 * current value. The editable server fields share one onPrefChange listener, which writes changes
 * to tacHelpers config and refreshes the summary. The tablet IP and hardware ID are shown
 * read-only. A speed-test entry runs CTestTCPCommand and shows its message. The running package
 * name decides whether the CC fields stay and which database file the clean action targets.
 * Cleaning always needs a Yes confirmation, plus a typed random-number challenge when unsent queue
 * rows exist; success finishes the activity with RESULT_OK.
 */
package com.lorvinex.taclibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.inputmethod.EditorInfo;

import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.Classes.CTablet;
import com.lorvinex.taclibrary.Classes.CTestTCPCommand;
import com.lorvinex.taclibrary.DB.DBTools;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Helpers.tacHelpers;

import java.util.Random;

public class SettingsActivity extends PreferenceActivity {

    private Context mContext;
    private final String TAG = "SettingsFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        addPreferencesFromResource(R.xml.app_settings);
        SharedPreferences lPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        SettingsActivity.onPrefChange lOnPrefChange = new SettingsActivity.onPrefChange();

        // Each server field shows the tacHelpers config value, falling back to the default
        // SharedPreferences entry when the config value is an empty string.
        String lInfo = tacHelpers.getConfig("LocalServerIP");
        if (lInfo.equals("")){
            lInfo = lPrefs.getString("LocalServerIP", "");
        }
        EditTextPreference lETP = (EditTextPreference) findPreference("LocalServerIP");
        lETP.setSummary(lInfo);
        lETP.setOnPreferenceChangeListener(lOnPrefChange);
        // IME_ACTION_DONE gives the keyboard a Done action for these single-value fields.
        lETP.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);

        lInfo = tacHelpers.getConfig("InternetServerIP");
        if (lInfo.equals("")){
            lInfo = lPrefs.getString("InternetServerIP", "");
        }
        lETP = (EditTextPreference) findPreference("InternetServerIP");
        lETP.setSummary(lInfo);
        lETP.setOnPreferenceChangeListener(lOnPrefChange);
        lETP.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Tablet IP and hardware ID are display-only: their summaries are set once here, the
        // entries are disabled, and no change listener is attached.
        lInfo = CTablet.GetIP();

        lETP = (EditTextPreference) findPreference("TabletIP");
        lETP.setSummary(lInfo);
        lETP.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        lETP.setEnabled(false);

        lInfo = CStatus.AppHardwareID;
        lETP = (EditTextPreference) findPreference("HardwareID");
        lETP.setSummary(lInfo);
        lETP.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        lETP.setEnabled(false);


        Preference button = findPreference("btnSpeedTest");
        // Starts CTestTCPCommand, whose finish listener shows the returned message in an OK
        // dialog; a failure while starting the test is shown in a dialog instead.
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                try{
                    CTestTCPCommand lTest = new CTestTCPCommand();
                    lTest.setOnFinishTestLitener(new CTestTCPCommand.OnFinishTestListener() {
                        @Override
                        public void OnFinishTest(Boolean isOK, String ipMessage) {
                            DialogBox.ShowOK(mContext, ipMessage,"");
                        }
                    });
                    lTest.execute();
                }catch (Throwable tr){
                    DialogBox.ShowOK(mContext, tr.getMessage(),"خطا");
                }
                Handler ha=new Handler(Looper.getMainLooper());
                ha.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                // Returning true marks the click as handled.
                return true;
            }

        });
        // The package name chooses the layout. The operator package keeps CCIP and CCPort and
        // cleans tacopr.db. The Homa package removes those two entries and cleans tachoma.db. Any
        // other package leaves the file name empty and removes the clean-database entry.
        boolean lIsHomaApp = CStatus.AppPackageName.equals("com.lorvinex.homa");
        boolean lIsOPRApp = CStatus.AppPackageName.equals("com.lorvinex.operator");
        Preference lPrefCleanDB = findPreference("CleanDB");
        String lDBFileName = "";
        if (lIsOPRApp) {
            lDBFileName = "tacopr.db";
            lInfo = tacHelpers.getConfig("CCIP");
            if (lInfo.equals("")){
                lInfo = lPrefs.getString("CCIP", "");
            }
            lETP = (EditTextPreference) findPreference("CCIP");
            lETP.setSummary(lInfo);
            lETP.setOnPreferenceChangeListener(lOnPrefChange);
            lETP.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);

            lInfo = tacHelpers.getConfig("CCPort");
            if (lInfo.equals("")){
                lInfo = lPrefs.getString("CCPort", "");
            }
            lETP = (EditTextPreference) findPreference("CCPort");
            lETP.setSummary(lInfo);
            lETP.setOnPreferenceChangeListener(lOnPrefChange);
            lETP.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        else if (lIsHomaApp) {
            lDBFileName = "tachoma.db";
            lETP = (EditTextPreference) findPreference("CCIP");
            getPreferenceScreen().removePreference(lETP);
            lETP = (EditTextPreference) findPreference("CCPort");
            getPreferenceScreen().removePreference(lETP);
        }
        else{
            getPreferenceScreen().removePreference(lPrefCleanDB);
        }

        if (!lDBFileName.isEmpty()){
            try{
                // Counts queue rows still at Status 0, stored as number or text, leaving out any
                // whose SQLCommand contains spAddTrace.
                String lSQL = "select count(*) cnt from TblQueue where Status in (0,'0') and not SQLCommand like '%spAddTrace%'\n";
                Cursor lCR = DatabaseHelper.ExecSQl(lSQL);
                // The count is taken once while the screen is built, so a later click uses this
                // snapshot; the final copies let the anonymous listener read these values.
                final long lQueueCnt = DatabaseHelper.GetLong(lCR,"cnt");
                final String lDBName = lDBFileName;
                lPrefCleanDB.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (lQueueCnt > 0) {
                            // Unsent queue items: the user must type a random number to confirm
                            Random rand = new Random();
                            // nextInt(890) gives 0 to 889, so the challenge is a three-digit
                            // number from 110 to 999, placed into the warning text built next.
                            int lRandomNumber = rand.nextInt(890) + 110;
                            String lMsg = "در حال حاضر هنوز اطلاعات روی تبلت به طور کامل به سمت سرور ارسال نشده\u200cاند.";
                            lMsg += "\n";
                            lMsg += "در صورت پاکسازی دیتابیس، این اطلاعات پاک شده و ممکن است اطلاعات نرم افزار در مرکز به صورت ناقص ثبت شده باشد.";
                            lMsg += "\n";
                            lMsg += "در صورتی که برای پاکسازی دیتابیس اطمینان کامل دارید، لطفا عدد " + String.valueOf(lRandomNumber) + " را در کادر زیر وارد نموده و دکمه تأیید را لمس نمایید.";
                            // Only Ok with text exactly equal to the number reaches DoCleanDB,
                            // which still asks its own Yes confirmation; a wrong entry shows an
                            // error, and any other result does nothing.
                            DialogBox.GetInput(mContext, lMsg, "اخطار", new DialogBox.OnInputBoxActionListener() {
                                @Override
                                public void onAction(DialogBox.DialogResults result, String aInputText) {
                                    if (result == DialogBox.DialogResults.Ok){
                                        if (aInputText.equals(String.valueOf(lRandomNumber))){
                                            DoCleanDB(lDBName);
                                        }
                                        else{
                                            DialogBox.ShowError(mContext, "عدد وارد شده اشتباه است");
                                        }
                                    }
                                }
                            });
                        } else {
                            // With no pending queue rows, the number challenge is skipped and only
                            // the confirmation inside DoCleanDB remains.
                            DoCleanDB(lDBName);
                        }
                        return true;
                    }
                });
            }catch (Exception ex){
                // If the count query throws, the click listener is never attached and the error is
                // only logged.
                Log.e(TAG, "onCreate: " + ex.getMessage());
            }
        }
        else{
            getPreferenceScreen().removePreference(lPrefCleanDB);
        }
    }

    /**
     * Asks for confirmation, and on Yes calls DBTools.CleanDatabase with the file name; a
     * non-empty returned string is shown as an error. An empty one counts as success: a message is
     * shown, and closing that dialog sets RESULT_OK and finishes this activity.
     */
    public void DoCleanDB(final String aDBName) {
        DialogBox.GetConfirm(mContext, "آیا دیتابیس پاکسازی گردد؟", "اطمینان", new DialogBox.OnDialogActionListener() {
            @Override
            public void onAction(DialogBox.DialogResults result) {
                if (result == DialogBox.DialogResults.Yes) {
                    String lErr = DBTools.CleanDatabase(aDBName);
                    if (!lErr.isEmpty()) {
                        DialogBox.ShowError(mContext, lErr);
                    } else {
                        String lMsg = "پاکسازی دیتابیس با موفقیت انجام شد";
                        lMsg += "\n\n";
                        lMsg += "هم اکنون از نرم افزار خارج خواهید شد.";
                        lMsg += "\n";
                        lMsg += "لطفا بعد از خروج، دوباره نرم افزار را اجرا نمایید.";

                        DialogBox.ShowOK(mContext, lMsg, "OK", new DialogBox.OnDialogActionListener() {
                            @Override
                            public void onAction(DialogBox.DialogResults result) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Shared by the editable server fields: each known key is written to tacHelpers config with
     * the numeric first argument shown, and then the entry's summary is replaced by the new value.
     */
    private class onPrefChange implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String lKey = preference.getKey();
            if (lKey.equals("LocalServerIP")){
                tacHelpers.setConfig(1, "LocalServerIP", newValue.toString());
            }
            else if (lKey.equals("InternetServerIP")){
                tacHelpers.setConfig(2, "InternetServerIP", newValue.toString());
            }
            else if (lKey.equals("CCIP")){
                tacHelpers.setConfig(2, "CCIP", newValue.toString());
            }
            else if (lKey.equals("CCPort")){
                tacHelpers.setConfig(2, "CCPort", newValue.toString());
            }
            EditTextPreference lETP = (EditTextPreference) findPreference(lKey);
            lETP.setSummary(newValue.toString());
            // Returning true lets the preference framework accept and store the new value as well.
            return true;
        }
    }
}
