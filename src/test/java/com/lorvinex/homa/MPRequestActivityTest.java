/*
 * Drives MPRequestActivity for job 1001 the way a crew would and reads back what reached the
 * server. Open logs in and sets the job to Arrived only on its first call, storing the arrival row
 * locally instead of going through the arrive form; it then taps Work and builds the report from
 * the intent that tap started. Close hands the report's result back to the main screen, and Sent
 * waits for the local queue to drain before reading a JobReport argument. Row, AddStep and Tab
 * handle the dialog screens and pages the report opens, while Type, Check and Pick fill fields.
 */
package com.lorvinex.homa;

import static com.lorvinex.homa.AppHarness.Idle;
import static com.lorvinex.homa.AppHarness.Pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lorvinex.homa.Classes.CAppEnums;
import com.lorvinex.homa.DB.CdbJob;
import com.lorvinex.taclibrary.Adapters.ViewHolder;
import com.lorvinex.taclibrary.Classes.CGpsService;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.DataHelpers.DataRow;
import com.lorvinex.taclibrary.DataHelpers.DataSet;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

/**
 * The medium-voltage report (J17-J19, J22) of job 1001, reported on arrival as an MP outage of
 * group 1003 / set 77, reached by its Work button, against the back-end replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class MPRequestActivityTest {
    /**
     * Job id used in the stored arrival row, the list lookup and every server query.
     */
    private static final long JOB = 1001;

    @Rule
    public AppHarness mApp = new AppHarness();

    private TaskMonitoringActivity mMain;
    /**
     * Intent the Work button started; Close answers it, and each Open replaces it.
     */
    private ShadowActivity.IntentForResult mWork;

    /** Logs in, goes on call, accepts and arrives at job 1001 once, then taps its Work button. */
    private MPRequestActivity Open() {
        // The setup runs once per test; later Open calls reuse the logged-in main screen and only
        // tap Work again.
        if (mMain == null) {
            mMain = mApp.Login(mApp.Start(), 0, "1234");
            mApp.GoOnCall(mMain);
            AppHarness.WaitFor(() -> CStatus.OnCallId > 0 && JobButton(R.id.btnAcceptJob));
            // arrival as ArriveToDestinationActivity.SaveArriveInfo stores it
            CGpsService.GpsInfo lGps = CGpsService.getLastLocation();
            DataSet lDs = new DataSet();
            // FetchRow gives the TblEkipArrive row filtered by the job id, and SaveTable writes it
            // through the app's own database.
            DataRow lRow = new CdbJob().FetchRow(lDs, "TblEkipArrive", "JobId = " + JOB, String.valueOf(JOB));
            lRow.setItemValue("OnCallId", CStatus.OnCallId);
            lRow.setItemValue("JobId", JOB);
            lRow.setItemValue("ArriveDatePersian", lGps.GPSDateTime.getShamsiDate());
            lRow.setItemValue("ArriveTime", lGps.GPSDateTime.getTime());
            // An MP outage type with group 1003 and set 77, the values the report is expected to
            // preselect.
            lRow.setItemValue("OutageTypeId", CAppEnums.OutageTypes.MP.getValue());
            lRow.setItemValue("DisconnectGroupId", 1003);
            lRow.setItemValue("DisconnectGroupSetId", 77);
            lRow.setItemValue("IsAbilityOK", true);
            lDs.SaveTable(DatabaseHelper.mDatabase, "TblEkipArrive");
            // Marking the job Arrived on the main screen is what lets its row offer the Work
            // button used below.
            mMain.ChangeJobStatus(JOB, CAppEnums.JobStatus.Arrived, false);
        }
        // JobButton returns performClick's result, so the assertion fails if the row was not found
        // or the tap was not handled.
        assertTrue(JobButton(R.id.btnJobWork));
        mWork = shadowOf(mMain).getNextStartedActivityForResult();
        return Robolectric.buildActivity(MPRequestActivity.class, mWork.intent).setup().get();
    }

    /** Taps aButtonId on the job's row of the main list; false while the row is not shown. */
    private boolean JobButton(int aButtonId) {
        RecyclerView lJobs = mMain.findViewById(R.id.lstJobs);
        // A RecyclerView binds only rows near the visible area, so each position is scrolled to
        // and the looper idled before its holder is looked up; findViewHolderForAdapterPosition
        // gives null for a row not laid out.
        for (int i = 0; lJobs.getAdapter() != null && i < lJobs.getAdapter().getItemCount(); i++) {
            lJobs.scrollToPosition(i);
            Idle();
            ViewHolder lRow = (ViewHolder) lJobs.findViewHolderForAdapterPosition(i);
            if (lRow != null && lRow.PkId == JOB)
                return lRow.itemView.findViewById(aButtonId).performClick();
        }
        return false;
    }

    /** The report closes and hands its result to the main screen, as Android would. */
    private void Close(MPRequestActivity aAct) {
        assertTrue(aAct.isFinishing());
        // Results are not delivered between activities under Robolectric, so the report's code and
        // data are passed to the main screen by hand.
        shadowOf(mMain).receiveResult(mWork.intent, shadowOf(aAct).getResultCode(), shadowOf(aAct).getResultIntent());
        Idle();
    }

    /** Opens the dialog activity aAct started for a row, runs aFill on it and taps its Save. */
    private <T extends Activity> void Row(Activity aAct, Class<T> aClass, java.util.function.Consumer<T> aFill) {
        // The dialog screen is the one the tap just started; building it from that intent gives it
        // the same extras a real launch would.
        ShadowActivity.IntentForResult lStarted = shadowOf(aAct).getNextStartedActivityForResult();
        T lRow = Robolectric.buildActivity(aClass, lStarted.intent).setup().get();
        aFill.accept(lRow);
        lRow.findViewById(R.id.btnSave).performClick();
        // If Save did not close the screen, the failure shows the latest message, such as a
        // validation text.
        assertTrue(AppHarness.Message(), lRow.isFinishing());
        shadowOf(aAct).receiveResult(lStarted.intent, shadowOf(lRow).getResultCode(), shadowOf(lRow).getResultIntent());
        Idle();
    }

    private static void Type(Activity aAct, int aId, String aText) {
        ((EditText) aAct.findViewById(aId)).setText(aText);
    }

    private static void Check(Activity aAct, int aId) {
        ((RadioButton) aAct.findViewById(aId)).setChecked(true);
        // Idling lets any work posted by the radio button's listeners run before the next step.
        Idle();
    }

    /**
     * Pages as used here: 0 outage, 1 multistep, 2 keys, 3 parts.
     */
    private static void Tab(Activity aAct, int aPage) {
        ((ViewPager) aAct.findViewById(R.id.pgMain)).setCurrentItem(aPage);
        Idle();
    }

    /** The outage tab as a crew fills it: cause, whole-feeder disconnection and the loads. */
    private static void FillOutage(MPRequestActivity aAct) {
        Pick(aAct, R.id.spnDisconnectReason, 83);
        Pick(aAct, R.id.spnDisconnectReasonReason, 92);
        Check(aAct, R.id.rbIsMPFeederDisconnected);
        // Pre-disconnect, current and reconnect loads; 120 comes back from the server as "120.0",
        // and 75 is reloaded as "75" in the draft.
        Type(aAct, R.id.txtPreCurrentValue, "120");
        Type(aAct, R.id.txtCurrentValue, "80");
        Type(aAct, R.id.txtCurrentValueConnect, "75");
        Type(aAct, R.id.txtComment, "crew's note");
    }

    /** The report opened, its outage tab filled, on its multistep tab. */
    private MPRequestActivity OpenSteps() {
        MPRequestActivity lAct = Open();
        FillOutage(lAct);
        Tab(lAct, 1);
        return lAct;
    }

    /** Taps Add on the multistep tab and saves the step aFill enters. */
    private void AddStep(MPRequestActivity aAct, java.util.function.Consumer<MPMultiStepActivity> aFill) {
        aAct.findViewById(R.id.btnAddNewMultiStep).performClick();
        Row(aAct, MPMultiStepActivity.class, aFill);
    }

    /** Waits until the queue is sent, then the value aArg of the server's stored aReport row. */
    private String Sent(String aReport, String aItemKey, String aArg) throws Exception {
        AppHarness.WaitSent();
        // ArgName is stored lowercase, so aArg is lowered: aDisconnectDT is looked up as
        // adisconnectdt.
        Object lValue = mApp.GetStore().Value("SELECT ArgValue FROM JobReport WHERE JobId = ? AND Report = ? AND ItemKey = ? AND ArgName = ?",
                JOB, aReport, aItemKey, aArg.toLowerCase());
        // null when the row is absent, which the part-deletion test relies on.
        return lValue == null ? null : lValue.toString();
    }

    private Object ServerStatus() throws Exception {
        return mApp.GetStore().Value("SELECT JobStatusId FROM Job WHERE JobId = ?", JOB);
    }

    @Test
    public void outageSavedKeepsDraftThenDone() throws Exception {
        MPRequestActivity lAct = Open();
        // defaults: the arrival's group and set, the job's feeder and its post
        assertEquals(1003, ((Spinner) lAct.findViewById(R.id.spnDisconnectGroup)).getSelectedItemId());
        assertEquals(77, ((Spinner) lAct.findViewById(R.id.spnDisconnectGroupSet)).getSelectedItemId());
        assertEquals(11, ((Spinner) lAct.findViewById(R.id.spnMPPost)).getSelectedItemId());
        assertEquals(21, ((Spinner) lAct.findViewById(R.id.spnMPFeeder)).getSelectedItemId());
        FillOutage(lAct);
        lAct.findViewById(R.id.btnSave).performClick();
        Close(lAct);
        assertEquals("2024/04/03 10:20", Sent("homa.sprequestcommon", "", "aDisconnectDT"));
        assertEquals("83", Sent("homa.sprequestcommon", "", "aDisconnectReasonId"));
        assertEquals("crew's note", Sent("homa.sprequestcommon", "", "aComments"));
        assertEquals("21", Sent("homa.sprequestmp", "", "aMPFeederId"));
        assertEquals("120.0", Sent("homa.sprequestmp", "", "aPreCurrentValue"));
        // A save keeps the job as a draft on the server with status 9; Done below moves it to 10.
        assertEquals(9, ServerStatus());

        // reopened, the job (now Working) gets its draft back
        lAct = Open();
        assertEquals(92, ((Spinner) lAct.findViewById(R.id.spnDisconnectReasonReason)).getSelectedItemId());
        assertEquals(21, ((Spinner) lAct.findViewById(R.id.spnMPFeeder)).getSelectedItemId());
        assertTrue(((RadioButton) lAct.findViewById(R.id.rbIsMPFeederDisconnected)).isChecked());
        assertEquals("75", ((EditText) lAct.findViewById(R.id.txtCurrentValueConnect)).getText().toString());
        assertEquals("crew's note", ((EditText) lAct.findViewById(R.id.txtComment)).getText().toString());

        Tab(lAct, 3);
        // With parts marked for later entry, Done closes the report without any part rows.
        Check(lAct, R.id.rbIsEnterPartsLater);
        lAct.findViewById(R.id.btnDone).performClick();
        Close(lAct);
        assertEquals("1", Sent("homa.sprequestcommon", "", "aIsEnterPartsLater"));
        // Done adds a connect time, so aConnectDT is sent non-empty.
        assertFalse(Sent("homa.sprequestcommon", "", "aConnectDT").isEmpty());
        assertEquals("0", Sent("homa.spworkdone", "", "aIsTempDone"));
        assertEquals(10, ServerStatus());
    }

    @Test
    public void doneRefusedWithoutFeederOrWithFutureDate() throws Exception {
        MPRequestActivity lAct = Open();
        FillOutage(lAct);
        // Item 0 leaves no feeder, which Done lists among the missing fields.
        Pick(lAct, R.id.spnMPFeeder, 0);
        lAct.findViewById(R.id.btnDone).performClick();
        Idle();
        assertTrue(AppHarness.Message().contains("- فیدر فشار متوسط"));

        Pick(lAct, R.id.spnMPFeeder, 21);
        // A disconnect date two days after the last GPS reading puts the connect time before the
        // disconnect time.
        Type(lAct, R.id.txtDisconnectDate, CGpsService.getLastLocation().GPSDateTime.DataAdd(Calendar.DAY_OF_MONTH, 2).getShamsiDate());
        lAct.findViewById(R.id.btnDone).performClick();
        Idle();
        assertTrue(AppHarness.Message().contains("- زمان وصل باید بعد از زمان قطع باشد"));
        assertFalse(lAct.isFinishing());
        // Neither refusal sent anything, so the server's job status is still 4.
        assertEquals(4, ServerStatus());
    }

    @Test
    public void multiStepRowSaved() throws Exception {
        MPRequestActivity lAct = OpenSteps();
        AddStep(lAct, aStep -> {
            // a whole feeder off: every LP post of feeder 21 counted as off
            assertEquals("1", ((EditText) aStep.findViewById(R.id.txtOffTransCount)).getText().toString());
            // The step connects with a current of 40 and one post back on.
            Check(aStep, R.id.rbIsConnect);
            Type(aStep, R.id.txtCurrentValueConnect, "40");
            Type(aStep, R.id.txtOnTransCount, "1");
        });
        lAct.findViewById(R.id.btnSave).performClick();
        Close(lAct);
        // Step rows are keyed by step number, so the first step is ItemKey "1"; 40 is sent as
        // "40.0".
        assertEquals("40.0", Sent("homa.spmpmultistepconnection", "1", "aCurrentValue"));
        assertEquals("1", Sent("homa.spmpmultistepconnection", "1", "aOnPostCount"));
    }

    /** A deleted step: the not-connected step moving up shows no current value. */
    @Test
    public void multiStepRowMovesUp() {
        MPRequestActivity lAct = OpenSteps();
        AddStep(lAct, aStep -> {
            Check(aStep, R.id.rbIsConnect);
            Type(aStep, R.id.txtCurrentValueConnect, "40");
        });
        AddStep(lAct, aStep -> Check(aStep, R.id.rbIsNotConnect));
        RecyclerView lSteps = lAct.findViewById(R.id.lstMultiSteps);
        // Deleting the first, connected step asks for confirmation; after it the not-connected
        // step is the only row.
        lSteps.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        Idle();
        AppHarness.Press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, lSteps.getChildCount());
        // A not-connected step carries no current, so its label must be blank instead of keeping
        // the deleted step's 40.
        assertEquals("", ((TextView) lSteps.getChildAt(0).findViewById(R.id.lblCurrentValue)).getText().toString());
    }

    /** A step's keys screen turned keeps one keys page, the one the system brings back. */
    @Test
    public void stepKeysScreenTurned() {
        MPRequestActivity lAct = OpenSteps();
        AddStep(lAct, aStep -> Check(aStep, R.id.rbIsNotConnect));
        ((RecyclerView) lAct.findViewById(R.id.lstMultiSteps)).getChildAt(0).findViewById(R.id.btnKeys).performClick();
        Intent lKeys = shadowOf(lAct).getNextStartedActivityForResult().intent;
        ActivityController<MultiStepKeyActivity> lScreen = Robolectric.buildActivity(MultiStepKeyActivity.class, lKeys).setup();
        // recreate rebuilds the screen from its saved state; one fragment afterwards means the
        // restored page is not joined by a new one.
        lScreen.recreate();
        assertEquals(1, lScreen.get().getSupportFragmentManager().getFragments().size());
    }

    /** A read load typed for a whole LP post stays when the disconnect reason recomputes the current. */
    @Test
    public void readLoadKeptOnRecompute() {
        MPRequestActivity lAct = Open();
        Check(lAct, R.id.rbIsTotalLPPostDisconnected);
        Check(lAct, R.id.rbReadLoad);
        // The typed 30 must survive the current being recomputed for the picked reason, and it is
        // also copied into txtCurrentValue.
        Type(lAct, R.id.txtReadLoadValue, "30");
        Pick(lAct, R.id.spnDisconnectReason, 83);
        assertEquals("30.0", ((EditText) lAct.findViewById(R.id.txtReadLoadValue)).getText().toString());
        assertEquals("30.0", ((EditText) lAct.findViewById(R.id.txtCurrentValue)).getText().toString());
    }

    @Test
    public void keyRowSaved() throws Exception {
        MPRequestActivity lAct = Open();
        Tab(lAct, 2);
        lAct.findViewById(R.id.btnAddKey).performClick();
        Row(lAct, KeyActivity.class, aKey -> {
            Pick(aKey, R.id.spnKeys, 61);
            // the key list reloads for the closer type and keeps the picked key
            Pick(aKey, R.id.spnMPCloserType, 1);
            Check(aKey, R.id.rbIsOpen);
            Check(aKey, R.id.rbIsStartKeyState);
        });
        lAct.findViewById(R.id.btnSave).performClick();
        Close(lAct);
        // Key rows are keyed as "61/0" for key 61; rbIsOpen is sent as key status 1, and the start
        // state as aIsFinalKeyState 0.
        assertEquals("1", Sent("homa.sprequestkeys", "61/0", "aKeyStatus"));
        assertEquals("0", Sent("homa.sprequestkeys", "61/0", "aIsFinalKeyState"));
    }

    @Test
    public void partRowSavedThenDeleted() throws Exception {
        MPRequestActivity lAct = Open();
        Tab(lAct, 3);
        lAct.findViewById(R.id.btnAddPart).performClick();
        Row(lAct, PartActivity.class, aPart -> {
            Pick(aPart, R.id.spnParts, 203);
            Type(aPart, R.id.txtBarkenar, "2");
        });
        lAct.findViewById(R.id.btnSave).performClick();
        Close(lAct);
        // Part 203's txtBarkenar value 2 is sent as "2.0" under aPartValueBarkenar.
        assertEquals("2.0", Sent("homa.sprequestparts", "203", "aPartValueBarkenar"));

        lAct = Open();
        Tab(lAct, 3);
        RecyclerView lParts = lAct.findViewById(R.id.lstParts);
        // The reopened report lists the saved part in its first row, which is deleted and
        // confirmed before saving.
        lParts.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        Idle();
        AppHarness.Press(DialogInterface.BUTTON_POSITIVE);
        lAct.findViewById(R.id.btnSave).performClick();
        Close(lAct);
        // After the second save the server no longer has the part's argument, so Sent returns
        // null.
        assertNull(Sent("homa.sprequestparts", "203", "aPartValueBarkenar"));
    }
}
