package com.lorvinex.homa;

import static com.lorvinex.homa.AppHarness.Click;
import static com.lorvinex.homa.AppHarness.Idle;
import static com.lorvinex.homa.AppHarness.Pick;
import static com.lorvinex.homa.AppHarness.WaitSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lorvinex.taclibrary.Classes.CGpsService;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.ErjaFormActivity;
import com.lorvinex.taclibrary.Helpers.tacDate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

/**
 * The LP, subscriber, street-light and referral report forms (issue 13), opened as the main
 * screen's Work button opens them, against the back-end replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportFormsTest {
    @Rule
    public AppHarness mApp = new AppHarness();

    private TaskMonitoringActivity mMain;
    private ActivityController<? extends Activity> mForm;

    @Before
    public void setUp() {
        mMain = mApp.Login(mApp.Start(), 0, "1234");
        mApp.GoOnCall(mMain);
        AppHarness.WaitFor(() -> CStatus.OnCallId > 0 && AppHarness.Count("SELECT * FROM Tbl_MyJobs WHERE JobId IN (1001, 1003)") == 2);
    }

    /** The arrival row OpenOutage needs, with the outage type and group found on site; then the form OpenOutage starts. */
    private <T extends Activity> T Open(Class<T> aForm, long aJobId, int aOutageTypeId, int aDGId, int aDGSId) {
        tacDate lNow = CGpsService.getLastLocation().GPSDateTime;
        DatabaseHelper.mDatabase.execSQL("INSERT INTO TblEkipArrive (OnCallId, JobId, ArriveDatePersian, ArriveTime, OutageTypeId,"
                        + " DisconnectGroupId, DisconnectGroupSetId, IsAbilityOK) VALUES (?, ?, ?, ?, ?, ?, ?, 1)",
                new Object[]{CStatus.OnCallId, aJobId, lNow.getShamsiDate(), lNow.getTime(), aOutageTypeId, aDGId, aDGSId});
        Intent lIntent = new Intent(mMain, aForm).putExtra("JobId", aJobId).putExtra("OutageTypeId", aOutageTypeId)
                .putExtra("DisconnectGroupId", aDGId).putExtra("DisconnectGroupSetId", aDGSId);
        ActivityController<T> lController = Robolectric.buildActivity(aForm, lIntent).setup();
        mForm = lController;
        Idle();
        return lController.get();
    }

    private static void Tab(Activity aForm, int aPage) {
        ((ViewPager) aForm.findViewById(R.id.pgMain)).setCurrentItem(aPage);
        Idle();
    }

    /** The last GPS fix's Shamsi date a year on: a disconnect date the forms refuse as in the future. */
    private static String NextYear() {
        String lToday = CGpsService.getLastLocation().GPSDateTime.getShamsiDate();
        return (Integer.parseInt(lToday.substring(0, 4)) + 1) + lToday.substring(4);
    }

    private static String Text(View aView, int aId) {
        return ((TextView) aView.findViewById(aId)).getText().toString();
    }

    /** Opens row aRow of the LP form's parts list (a new part when aRow < 0), picks part aPartId, types aValue in aField and saves. */
    private static void Part(Activity aForm, int aRow, long aPartId, int aField, String aValue) {
        if (aRow < 0)
            Click(aForm, R.id.btnAddPart);
        else
            ((RecyclerView) aForm.findViewById(R.id.lstParts)).getChildAt(aRow).performClick();
        Child(aForm, PartActivity.class, aPart -> {
            Pick(aPart, R.id.spnParts, aPartId);
            ((EditText) aPart.findViewById(aField)).setText(aValue);
            Click(aPart, R.id.btnSave);
        });
    }

    /** Rows of the server's stored aProc reports about job aJobId, one per item. */
    private int Items(long aJobId, String aProc) throws Exception {
        return ((Number) mApp.GetStore().Value("SELECT COUNT(DISTINCT ItemKey) FROM JobReport WHERE JobId = ? AND Report = ?",
                aJobId, ("homa." + aProc).toLowerCase())).intValue();
    }

    /** Starts the activity aForm asked for, lets the user work in it (aWork) and hands its result back. */
    private static <T extends Activity> void Child(Activity aForm, Class<T> aChild, java.util.function.Consumer<T> aWork) {
        Intent lStarted = shadowOf(aForm).getNextStartedActivityForResult().intent;
        assertEquals(aChild.getName(), lStarted.getComponent().getClassName());
        T lChild = Robolectric.buildActivity(aChild, lStarted).setup().get();
        Idle();
        aWork.accept(lChild);
        assertTrue(AppHarness.Message(), lChild.isFinishing());
        shadowOf(aForm).receiveResult(lStarted, shadowOf(lChild).getResultCode(), shadowOf(lChild).getResultIntent());
        Idle();
    }

    /** What the server stored of argument aArg of the last aProc call about job aJobId. */
    private String Arg(long aJobId, String aProc, String aArg) throws Exception {
        return (String) mApp.GetStore().Value("SELECT ArgValue FROM JobReport WHERE JobId = ? AND Report = ? AND ArgName = ?",
                aJobId, ("homa." + aProc).toLowerCase(), aArg.toLowerCase());
    }

    private int Server(String aSQL) throws Exception {
        return ((Number) mApp.GetStore().Value(aSQL)).intValue();
    }

    /** The LP outage form of job 1001 filled in: whole LP feeder, reason and cause, parts later. */
    private LPRequestActivity FillLP() {
        LPRequestActivity lForm = Open(LPRequestActivity.class, 1001, 3, 1, 71);
        Pick(lForm, R.id.spnDisconnectReason, 81);
        Pick(lForm, R.id.spnDisconnectReasonReason, 91);
        Click(lForm, R.id.rbIsTotalLPFeederDisconnected);
        Click(lForm, R.id.rbIsEnterPartsLater);
        return lForm;
    }

    /** J20: Done queues the common report, the LP report and the end of work; the job is done. */
    @Test
    public void lpReportDone() throws Exception {
        LPRequestActivity lForm = FillLP();
        ((EditText) lForm.findViewById(R.id.txtComment)).setText("crew's note");
        Click(lForm, R.id.btnAddConnectTime);
        Click(lForm, R.id.btnDone);
        assertTrue(AppHarness.Message(), lForm.isFinishing());
        WaitSent();
        assertEquals("3", Arg(1001, "spRequestCommon", "aOutageTypeId"));
        assertEquals("crew's note", Arg(1001, "spRequestCommon", "aComments"));
        assertEquals("1", Arg(1001, "spRequestLP", "aIsTotalLPFeederDisconnected"));
        assertEquals("51", Arg(1001, "spRequestLP", "aLPFeederId"));
        assertEquals("0", Arg(1001, "spWorkDone", "aIsTempDone"));
        assertEquals(10, Server("SELECT JobStatusId FROM Job WHERE JobId = 1001"));
    }

    /** J20: a single subscriber's outage saved goes as a subscriber report; the job is at work. */
    @Test
    public void subscriberReportSaved() throws Exception {
        LPRequestActivity lForm = Open(LPRequestActivity.class, 1001, 1, 4, 72);
        Click(lForm, R.id.rbIsSingleSubscriber);
        Click(lForm, R.id.rbIsOnePhase);
        Click(lForm, R.id.btnSave);
        assertTrue(AppHarness.Message(), lForm.isFinishing());
        WaitSent();
        assertEquals("1", Arg(1001, "spRequestSubscriber", "aIsOnePhaseSingleSubscriber"));
        assertEquals("", Arg(1001, "spRequestCommon", "aConnectDT"));
        assertEquals(9, Server("SELECT JobStatusId FROM Job WHERE JobId = 1001"));
    }

    /**
     * LP parts: the part that moves up after a delete shows only its own amounts; a part changed to
     * another one is reported as the new part only.
     */
    @Test
    public void lpPartsChangedAndDeleted() throws Exception {
        LPRequestActivity lForm = FillLP();
        Tab(lForm, 1);
        Part(lForm, -1, 201, R.id.txtBarkenar, "2");
        Part(lForm, -1, 202, R.id.txtZayeaat, "1");
        RecyclerView lParts = lForm.findViewById(R.id.lstParts);
        lParts.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        Idle();
        AppHarness.Press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", Text(lParts.getChildAt(0), R.id.lblBarkenar));

        Part(lForm, 0, 201, R.id.txtZayeaat, "3");
        Click(lForm, R.id.btnSave);
        assertTrue(AppHarness.Message(), lForm.isFinishing());
        WaitSent();
        assertEquals(1, Items(1001, "spRequestParts"));
        assertEquals("201", Arg(1001, "spRequestParts", "aGenericPartId"));
        assertEquals("3.0", Arg(1001, "spRequestParts", "aPartValueZayeaat"));
    }

    /** A job sent from the control center passes the ability checks: its subscriber choice stays open. */
    @Test
    public void controlCenterJobSkipsAbilities() {
        DatabaseHelper.mDatabase.execSQL("UPDATE Tbl_MyJobs SET IsSendFromControlCenter = 1 WHERE JobId = 1001");
        DatabaseHelper.mDatabase.execSQL("DELETE FROM Tbl_TabletUserAbility WHERE AbilityId IN (6, '6')");
        LPRequestActivity lForm = Open(LPRequestActivity.class, 1001, 1, 4, 72);
        assertTrue(lForm.findViewById(R.id.rbIsSingleSubscriber).isEnabled());
    }

    @Test
    public void lpPercentUnder100Refused() throws Exception {
        LPRequestActivity lForm = FillLP();
        ((EditText) lForm.findViewById(R.id.txtConnectPercent)).setText("80");
        Click(lForm, R.id.btnDone);
        assertFalse(lForm.isFinishing());
        assertTrue(AppHarness.Message(), AppHarness.Message().contains("درصد برقدار شده کامل نیست"));
        WaitSent();
        assertEquals(null, Arg(1001, "spRequestCommon", "aJobId"));
    }

    @Test
    public void postSearchFindsPostByLocalCode() {
        LPRequestActivity lForm = Open(LPRequestActivity.class, 1001, 3, 1, 71);
        Click(lForm, R.id.btnSelectPost);
        Child(lForm, PostSearchActivity.class, aSearch -> {
            ((EditText) aSearch.findViewById(R.id.txtLocalCode)).setText("L32");
            Click(aSearch, R.id.btnSearch);
            RecyclerView lList = aSearch.findViewById(R.id.lstLPPosts);
            assertEquals(1, lList.getAdapter().getItemCount());
            lList.getChildAt(0).performClick();
        });
        assertEquals(32, ((Spinner) lForm.findViewById(R.id.spnLPPost)).getSelectedItemId());
    }

    /** Each row of a spinner, closed or dropped down, shows its own item whichever row its cursor was left on. */
    @Test
    public void spinnerRowsShowTheirOwnItems() {
        LPRequestActivity lForm = Open(LPRequestActivity.class, 1001, 3, 1, 71);
        Spinner lGroups = lForm.findViewById(R.id.spnDisconnectGroup);
        Set<String> lDropDown = new HashSet<>(), lClosed = new HashSet<>();
        for (int i = 0; i < lGroups.getCount(); i++)
            lDropDown.add(((TextView) lGroups.getAdapter().getDropDownView(i, null, lGroups)).getText().toString());
        for (int i = 0; i < lGroups.getCount(); i++)
            lClosed.add(((TextView) lGroups.getAdapter().getView(i, null, lGroups)).getText().toString());
        assertTrue(lGroups.getCount() > 2);
        assertEquals(lGroups.getCount(), lDropDown.size());
        assertEquals(lGroups.getCount(), lClosed.size());
    }

    /** J21: a street-light outage done. */
    @Test
    public void lightReportDone() throws Exception {
        LightRequestActivity lForm = Open(LightRequestActivity.class, 1001, 7, 5000, 79);
        Pick(lForm, R.id.spnLPFeeder, 52);
        Click(lForm, R.id.rbIsEnterPartsLater);
        Click(lForm, R.id.btnDone);
        assertTrue(AppHarness.Message(), lForm.isFinishing());
        WaitSent();
        assertEquals("7", Arg(1001, "spRequestCommon", "aOutageTypeId"));
        assertEquals("52", Arg(1001, "spRequestLight", "aLPFeederId"));
        assertEquals(10, Server("SELECT JobStatusId FROM Job WHERE JobId = 1001"));
    }

    /** A new street-light job whose save was refused opens again with the crew's feeder, not the job's. */
    @Test
    public void lightDraftReopened() {
        LightRequestActivity lForm = Open(LightRequestActivity.class, 1001, 7, 5000, 79);
        Pick(lForm, R.id.spnLPFeeder, 52);
        ((EditText) lForm.findViewById(R.id.txtDisconnectDate)).setText(NextYear());
        Click(lForm, R.id.btnSave);
        assertFalse(lForm.isFinishing());
        lForm = Robolectric.buildActivity(LightRequestActivity.class, lForm.getIntent()).setup().get();
        Idle();
        assertEquals(52, ((Spinner) lForm.findViewById(R.id.spnLPFeeder)).getSelectedItemId());
    }

    @Test
    public void lightConnectBeforeDisconnectRefused() {
        LightRequestActivity lForm = Open(LightRequestActivity.class, 1001, 7, 5000, 79);
        Click(lForm, R.id.rbIsEnterPartsLater);
        EditText lDate = lForm.findViewById(R.id.txtDisconnectDate);
        lDate.setText(NextYear());
        Click(lForm, R.id.btnDone);
        assertFalse(lForm.isFinishing());
        assertTrue(AppHarness.Message(), AppHarness.Message().contains("زمان وصل باید بعد از زمان قطع باشد"));
    }

    /** J23: temp-done from the LP form with a referral: the job is temp-done and a referral job opens. */
    @Test
    public void tempDoneWithReferral() throws Exception {
        LPRequestActivity lForm = FillLP();
        Click(lForm, R.id.btnAddConnectTime);
        Click(lForm, R.id.btnTempDone);
        Child(lForm, ErjaFormActivity.class, aErja -> {
            Pick(aErja, R.id.spnReferTo, 1);
            Pick(aErja, R.id.spnNetworkType, 6);
            Pick(aErja, R.id.spnErjaReason, 1);
            ((EditText) aErja.findViewById(R.id.txtSubscriptionCode)).setText("S-77");
            Click(aErja, R.id.btnSave);
        });
        assertTrue(AppHarness.Message(), lForm.isFinishing());
        WaitSent();
        assertEquals("1", Arg(1001, "spWorkDone", "aIsTempDone"));
        assertEquals("S-77", Arg(1001, "spTempDoneErja;2", "aSubscriptionCode"));
        assertEquals(11, Server("SELECT JobStatusId FROM Job WHERE JobId = 1001"));
        assertEquals(1, Server("SELECT COUNT(*) FROM Job WHERE OutageTypeId = 6 AND RequestId = 5001 AND ReferToId = 1"));
    }

    /** The referral form of job 1003 with an operation added through OperationActivity. */
    private ErjaRequestActivity FillErja() {
        ErjaRequestActivity lForm = Open(ErjaRequestActivity.class, 1003, 6, 0, 0);
        Click(lForm, R.id.btnAddOperation);
        Child(lForm, OperationActivity.class, aOperation -> {
            Pick(aOperation, R.id.spnOperations, 1);
            Click(aOperation, R.id.btnSave);
        });
        return lForm;
    }

    /** J24: a referral job done with its details and operation. */
    @Test
    public void referralDone() throws Exception {
        ErjaRequestActivity lForm = FillErja();
        Click(lForm, R.id.btnDone);
        assertTrue(AppHarness.Message(), lForm.isFinishing());
        WaitSent();
        assertEquals("6", Arg(1003, "spRequestErjaDone", "aNetworkTypeId"));
        assertEquals("1", Arg(1003, "spRequestErjaOperation", "aErjaOperationId"));
        assertEquals(10, Server("SELECT JobStatusId FROM Job WHERE JobId = 1003"));
    }

    /** An operation opened from the list and changed to another is reported as the new one only. */
    @Test
    public void referralOperationChanged() throws Exception {
        ErjaRequestActivity lForm = FillErja();
        ((RecyclerView) lForm.findViewById(R.id.lstOperations)).getChildAt(0).performClick();
        Child(lForm, OperationActivity.class, aOperation -> {
            Pick(aOperation, R.id.spnOperations, 2);
            Click(aOperation, R.id.btnSave);
        });
        Click(lForm, R.id.btnDone);
        assertTrue(AppHarness.Message(), lForm.isFinishing());
        WaitSent();
        assertEquals(1, Items(1003, "spRequestErjaOperation"));
        assertEquals("2", Arg(1003, "spRequestErjaOperation", "aErjaOperationId"));
    }

    /** A new referral whose save was refused opens again with the crew's saved entries, not the job's. */
    @Test
    public void referralDraftReopened() {
        ErjaRequestActivity lForm = Open(ErjaRequestActivity.class, 1003, 6, 0, 0);
        Pick(lForm, R.id.spnNetworkType, 3);
        String lNextYear = NextYear();
        ((EditText) lForm.findViewById(R.id.txtDisconnectDate)).setText(lNextYear);
        Click(lForm, R.id.btnSave);
        assertTrue(AppHarness.Message(), AppHarness.Message().contains("زمان شروع کار باید قبل از زمان جاری باشد"));
        lForm = Robolectric.buildActivity(ErjaRequestActivity.class, lForm.getIntent()).setup().get();
        Idle();
        assertEquals(3, ((Spinner) lForm.findViewById(R.id.spnNetworkType)).getSelectedItemId());
        assertEquals(lNextYear, ((EditText) lForm.findViewById(R.id.txtDisconnectDate)).getText().toString());
    }

    /** Turned while on its parts page, the referral form comes back with its job's pages and adds an operation. */
    @Test
    public void referralFormTurned() {
        Open(ErjaRequestActivity.class, 1003, 6, 0, 0);
        Tab(mForm.get(), 2);
        mForm.recreate();
        Idle();
        ErjaRequestActivity lForm = (ErjaRequestActivity) mForm.get();
        assertEquals(View.GONE, lForm.findViewById(R.id.rgPartStatus).getVisibility());
        Tab(lForm, 1);
        Click(lForm, R.id.btnAddOperation);
        Child(lForm, OperationActivity.class, aOperation -> {
            Pick(aOperation, R.id.spnOperations, 1);
            Click(aOperation, R.id.btnSave);
        });
        assertEquals(1, ((RecyclerView) lForm.findViewById(R.id.lstOperations)).getAdapter().getItemCount());
        Click(lForm, R.id.btnDone);
        assertTrue(AppHarness.Message(), lForm.isFinishing());
    }

    @Test
    public void referralWithoutOperationRefused() {
        ErjaRequestActivity lForm = Open(ErjaRequestActivity.class, 1003, 6, 0, 0);
        Click(lForm, R.id.btnDone);
        assertFalse(lForm.isFinishing());
        assertTrue(AppHarness.Message(), AppHarness.Message().contains("عملیات انجام یافته"));
    }

    /** J25: the referral waits for a planned disconnection of a feeder. */
    @Test
    public void referralWaitsForDisconnection() throws Exception {
        ErjaRequestActivity lForm = FillErja();
        Click(lForm, R.id.btnWaitForDC);
        Child(lForm, WaitForDCFormActivity.class, aWait -> {
            Pick(aWait, R.id.spnMPPost, 11);
            Pick(aWait, R.id.spnMPFeeder, 21);
            Click(aWait, R.id.btnSave);
        });
        assertTrue(AppHarness.Message(), lForm.isFinishing());
        WaitSent();
        assertEquals("21", Arg(1003, "spRequestErjaDisconnectWait", "aMPFeederId"));
        assertEquals(10, Server("SELECT JobStatusId FROM Job WHERE JobId = 1003"));
    }

    /** J25: the referral is referred on to another unit. */
    @Test
    public void referralContinued() throws Exception {
        ErjaRequestActivity lForm = FillErja();
        Click(lForm, R.id.btnErjaContinue);
        Child(lForm, ErjaFormActivity.class, aErja -> {
            Pick(aErja, R.id.spnReferTo, 1);
            Pick(aErja, R.id.spnNetworkType, 3);
            Pick(aErja, R.id.spnErjaReason, 2);
            Click(aErja, R.id.btnSave);
        });
        assertTrue(AppHarness.Message(), lForm.isFinishing());
        WaitSent();
        assertEquals("2", Arg(1003, "spRequestErjaAgain", "aErjaReasonId"));
        assertEquals(1, Server("SELECT COUNT(*) FROM Job WHERE OutageTypeId = 6 AND RequestId = 5003 AND ReferToId = 1"));
    }
}
