/*
 * Drives the settings screen in Robolectric. Each test starts the app through the AppHarness rule
 * and opens settings from the login menu. It then works the preferences by clicking their list
 * rows and typing into edit-text dialogs, idling the main looper after each step so dialogs and
 * listeners run before the next assertion. One test checks that a server address typed here
 * reaches shared preferences, the summary, Tbl_Config and the next speed test. The other checks
 * that, while a task is unsent, cleaning the database needs the three-digit number the dialog
 * shows.
 */
package com.lorvinex.homa;

import static com.lorvinex.homa.AppHarness.Count;
import static com.lorvinex.homa.AppHarness.Message;
import static com.lorvinex.homa.AppHarness.Press;
import static com.lorvinex.homa.AppHarness.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import backend.TestServer;

import com.lorvinex.taclibrary.Classes.CTaskManager;
import com.lorvinex.taclibrary.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The settings screen (J7), opened from the login screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Rule whose Start launches the login screen for each test; the static helpers imported from
     * AppHarness work on the app it starts.
     */
    @Rule
    public AppHarness mApp = new AppHarness();

    /**
     * Clicks the settings menu item, then builds the settings activity from the very intent that
     * click started, so it gets the same extras. Setup runs it through create, start and resume.
     * Request code 120 is asserted, so a change in how the login screen launches settings fails
     * here first.
     */
    private SettingsActivity OpenSettings(LoginActivity aLogin) {
        shadowOf(aLogin).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult lNext = shadowOf(aLogin).getNextStartedActivityForResult();
        assertEquals(120, lNext.requestCode);
        return Robolectric.buildActivity(SettingsActivity.class, lNext.intent).setup().get();
    }

    /**
     * Preferences are rows of the screen's root adapter, so the loop finds the row whose item is
     * this same Preference object and clicks it through the screen's onItemClick, as a tap on the
     * list would.
     */
    private static void Click(SettingsActivity aSettings, String aKey) {
        PreferenceScreen lScreen = aSettings.getPreferenceScreen();
        Preference lPref = aSettings.findPreference(aKey);
        for (int i = 0; i < lScreen.getRootAdapter().getCount(); i++)
            if (lScreen.getRootAdapter().getItem(i) == lPref)
                lScreen.onItemClick(aSettings.getListView(), null, i, 0);
        // Lets the dialog or handler the click posted run before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the EditTextPreference dialog, writes aValue and presses OK. Closing with the positive
     * button is what makes the preference save the text and call its change listener; setting the
     * text alone stores nothing.
     */
    private static void Type(SettingsActivity aSettings, String aKey, String aValue) {
        Click(aSettings, aKey);
        EditTextPreference lPref = (EditTextPreference) aSettings.findPreference(aKey);
        lPref.getEditText().setText(aValue);
        ((AlertDialog) lPref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drops dialogs recorded by earlier steps before clicking, then waits until Message returns
     * non-empty text and returns it, so the caller reads the result of this speed test.
     */
    private static String SpeedTest(SettingsActivity aSettings) {
        ShadowAlertDialog.reset();
        Click(aSettings, "btnSpeedTest");
        WaitFor(() -> !Message().isEmpty());
        return Message();
    }

    @Test
    public void addressesAreSavedAndUsedByTheNextConnection() {
        SettingsActivity lSettings = OpenSettings(mApp.Start());
        assertEquals(TestServer.CONFIRMED_HW, lSettings.findPreference("HardwareID").getSummary());
        assertFalse(lSettings.findPreference("TabletIP").isEnabled());
        assertTrue(SpeedTest(lSettings).contains("127.0.0.1"));

        Type(lSettings, "InternetServerIP", "127.0.0.1");
        Type(lSettings, "LocalServerIP", "127.0.0.2"); // nothing listens there
        assertEquals("127.0.0.2", PreferenceManager.getDefaultSharedPreferences(lSettings).getString("LocalServerIP", ""));
        assertEquals("127.0.0.2", lSettings.findPreference("LocalServerIP").getSummary());
        assertEquals(1, Count("SELECT * FROM Tbl_Config WHERE ConfigId = '1' AND ConfigValue = '127.0.0.2'"));
        assertEquals(1, Count("SELECT * FROM Tbl_Config WHERE ConfigId = '2' AND ConfigValue = '127.0.0.1'"));
        assertFalse(SpeedTest(lSettings).contains("127.0.0.1"));
    }

    /**
     * With a queued task still unsent, cleaning the database shows a three-digit number the user
     * must type back. A wrong entry leaves Tbl_TabletUser filled. The right one leads to a confirm
     * question, a drop of the table, and a last dialog whose OK ends the screen with RESULT_OK.
     */
    @Test
    public void cleanDatabaseAsksForTheNumberWhileDataIsUnsent() {
        LoginActivity lLogin = mApp.Start();
        CTaskManager.AddTask("exec Homa.spNoSuchProcedure"); // the server refuses it, so it stays unsent
        SettingsActivity lSettings = OpenSettings(lLogin);

        Click(lSettings, "CleanDB");
        // \d{3} takes the first run of three digits in the dialog text, and find must succeed
        // before group can be read.
        Matcher lNumber = Pattern.compile("\\d{3}").matcher(Message());
        assertTrue(lNumber.find());
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtInputText)).setText("0" + lNumber.group());
        // The text typed above is the number with a leading 0, for example 0123 for 123. It is
        // refused, so the check compares text and not numeric value.
        Press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Message().endsWith("عدد وارد شده اشتباه است"));
        assertTrue(Count("SELECT * FROM Tbl_TabletUser") > 0);

        Click(lSettings, "CleanDB");
        lNumber = Pattern.compile("\\d{3}").matcher(Message());
        assertTrue(lNumber.find());
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtInputText)).setText(lNumber.group());
        Press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Message().endsWith("آیا دیتابیس پاکسازی گردد؟"));
        Press(DialogInterface.BUTTON_POSITIVE);
        // Querying sqlite_master shows the table itself is gone, not just emptied.
        assertEquals(0, Count("SELECT * FROM sqlite_master WHERE name = 'Tbl_TabletUser'"));
        // A further dialog follows the drop, and confirming it is what sets the result and
        // finishes the activity.
        Press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(lSettings).getResultCode());
        assertTrue(lSettings.isFinishing());
    }
}
