/*
 * Drives the main job screen, sized 800x2000 dp, against the back-end server that AppHarness runs.
 * Helpers log in, go on call, read the lblInfo texts of the lstJobs RecyclerView, tap row buttons
 * and run searches. Most of them idle the main looper 100 ms so posted UI work lands before the
 * check. Server queries the harness's server-side store directly, so tests compare job and on-call
 * rows there with what the screen shows. CStatus.OnCallId is static app state that these tests
 * expect to be non-zero while on call and 0 otherwise.
 */
package com.lorvinex.homa;

import static com.lorvinex.homa.AppHarness.MessageText;
import static com.lorvinex.homa.AppHarness.WaitSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lorvinex.taclibrary.Adapters.TACAdapter;
import com.lorvinex.taclibrary.Adapters.ViewHolder;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Main screen (J8-J11): job list, on call, new jobs, accept or reject, against the back-end replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h2000dp")
public class TaskMonitoringActivityTest {
    @Rule
    public AppHarness mApp = new AppHarness();

    /**
     * Set by LogIn; every other helper assumes LogIn or OnCall ran first.
     */
    private TaskMonitoringActivity mMain;
    private RecyclerView mList;

    /**
     * Starts the app, logs in through the harness and keeps the resulting main screen and its job
     * list for the other helpers.
     */
    private void LogIn() {
        mMain = mApp.Login(mApp.Start(), 0, "1234");
        mList = mMain.findViewById(R.id.lstJobs);
    }

    /** Logs in, goes on call and waits for the server's aCount jobs in the list. */
    private void OnCall(int aCount) {
        LogIn();
        mApp.GoOnCall(mMain);
        // getChildCount counts only attached row views, so aCount must fit on the tall screen the
        // Config qualifier sets; rows laid out off screen would not be counted.
        AppHarness.WaitFor(() -> mList.getChildCount() == aCount);
    }

    /**
     * Advances the main looper clock by 100 ms and runs whatever comes due in that window, so
     * short delayed posts run too, not only ones already due.
     */
    private static void Idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Performs the drawer's on-call menu action; the same item turns on call on or off depending
     * on the current state, as onCallStartsWithGpsFixAndEnds taps it twice.
     */
    private void TapOnCall() {
        ((NavigationView) mMain.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_oncall_on, 0);
        Idle();
    }

    /**
     * The checked state of this menu item is the screen's on-call indicator.
     */
    private boolean IsOnCallShown() {
        return ((NavigationView) mMain.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_oncall_on).isChecked();
    }

    /**
     * Idles first so adapter changes just posted are laid out, then reads attached rows in screen
     * order; tests compare whole lists, so order matters.
     */
    private List<String> Rows() {
        Idle();
        List<String> lRows = new ArrayList<>();
        for (int i = 0; i < mList.getChildCount(); i++)
            lRows.add(((TextView) mList.getChildAt(i).findViewById(R.id.lblInfo)).getText().toString());
        return lRows;
    }

    /**
     * Locates the attached row by its text. If no row has that text, indexOf gives -1, getChildAt
     * returns null and the caller fails with a NullPointerException.
     */
    private View Row(String aRequestInfo) {
        return mList.getChildAt(Rows().indexOf(aRequestInfo));
    }

    private void Tap(String aRequestInfo, int aButtonId) {
        Row(aRequestInfo).findViewById(aButtonId).performClick();
        Idle();
    }

    /**
     * Fills the text box, picks the record-type and aTamir radio buttons, then presses search. It
     * doesn't idle itself; the Rows call that follows does that before reading.
     */
    private void Search(String aText, int aRecordType, int aTamir) {
        ((EditText) mMain.findViewById(R.id.txtRequestInfo)).setText(aText);
        ((RadioButton) mMain.findViewById(aRecordType)).setChecked(true);
        ((RadioButton) mMain.findViewById(aTamir)).setChecked(true);
        mMain.findViewById(R.id.btnSearch).performClick();
    }

    /**
     * Runs a scalar query with positional ? arguments on the server-side store.
     * onCallRefusedWithoutGpsFix expects null when no row matches.
     */
    private Object Server(String aSql, Object... aArgs) throws Exception {
        return mApp.GetStore().Value(aSql, aArgs);
    }

    /**
     * Across these tests the server status of a job is 2 once it reaches the tablet, 3 after it is
     * seen, 4 after accept and 5 after reject.
     */
    private Object JobStatus(long aJobId) throws Exception {
        return Server("SELECT JobStatusId FROM Job WHERE JobId = ?", aJobId);
    }

    /**
     * An open OnCall row is inserted on the server for tablet 4. GoOnCall then reports that tablet
     * and leaves OnCallId at 0. Once that row gets an EndDT, the tap starts a real on-call: the
     * server row stores GpsX 35.7 and three jobs appear. A second tap ends it.
     */
    @Test
    public void onCallStartsWithGpsFixAndEnds() throws Exception {
        LogIn();
        mApp.GetStore().Exec("INSERT INTO OnCall (TabletUserId, TabletId, AreaId, StartDT) VALUES (12, 4, 1, LOCALTIMESTAMP(3))");
        mApp.GoOnCall(mMain);
        assertTrue(MessageText(), MessageText().contains("تبلت 4"));
        assertEquals(0, CStatus.OnCallId);

        mApp.GetStore().Exec("UPDATE OnCall SET EndDT = LOCALTIMESTAMP(3)");
        TapOnCall();
        assertEquals(mMain.getString(R.string.clause_oncall_on), MessageText());
        assertTrue(IsOnCallShown());
        assertEquals(35.7, (Double) Server("SELECT GpsX FROM OnCall WHERE OnCallId = ? AND EndDT IS NULL", CStatus.OnCallId), 1e-9);
        AppHarness.WaitFor(() -> mList.getChildCount() == 3);

        // Kept before the tap, because turning on call off resets CStatus.OnCallId to 0 and the
        // server row must be found by the old id.
        long lOnCallId = CStatus.OnCallId;
        TapOnCall();
        assertEquals(mMain.getString(R.string.clause_oncall_off), MessageText());
        assertEquals(0, CStatus.OnCallId);
        assertFalse(IsOnCallShown());
        assertTrue(Server("SELECT EndDT FROM OnCall WHERE OnCallId = ?", lOnCallId) != null);
        AppHarness.WaitFor(() -> mList.getChildCount() == 0);
    }

    /**
     * LogIn alone, unlike GoOnCall, gives no valid GPS location. The tap shows the invalid-GPS
     * text, stays off, and writes no OnCall row on the server.
     */
    @Test
    public void onCallRefusedWithoutGpsFix() throws Exception {
        LogIn();
        TapOnCall();
        assertEquals(mMain.getString(R.string.clause_gps_not_valid), MessageText());
        assertEquals(0, CStatus.OnCallId);
        assertFalse(IsOnCallShown());
        assertNull(Server("SELECT OnCallId FROM OnCall"));
    }

    /**
     * Once an accepted job has been sent, turning on call off is refused: the id stays set, the
     * item stays checked and the server row keeps EndDT null.
     */
    @Test
    public void offCallRefusedWithOpenJob() throws Exception {
        OnCall(3);
        Tap("قطعی برق کوچه گلها", R.id.btnAcceptJob);
        WaitSent();
        TapOnCall();
        assertTrue(MessageText().startsWith("لطفا قبل از خاموش نمودن حالت آماده به کار"));
        assertTrue(CStatus.OnCallId > 0);
        assertTrue(IsOnCallShown());
        assertNull(Server("SELECT EndDT FROM OnCall WHERE OnCallId = ?", CStatus.OnCallId));
    }

    /**
     * Giving every source one hour of media info lets the shadow players prepare and start.
     * Without it the shadow rejects an unknown data source. The create listener collects each
     * player so the sound can be checked.
     */
    @Test
    public void newJobsCountedWithSoundAndMarkedSeen() throws Exception {
        List<ShadowMediaPlayer> lPlayers = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(aSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.setCreateListener((MediaPlayer aPlayer, ShadowMediaPlayer aShadow) -> lPlayers.add(aShadow));
        OnCall(3);
        assertEquals(2, JobStatus(1001));

        AppHarness.WaitFor(() -> mMain.mNewJobReminder.isVisible());
        View lBadge = mMain.mNewJobReminder.getActionView();
        assertEquals("3", ((TextView) lBadge.findViewById(R.id.lblNewItemCount)).getText().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, lPlayers.get(0).getState());

        // Tapping the badge shows a message with the count. Its OK hides the badge and, once sent,
        // moves jobs 1001 to 1003 from status 2 to 3.
        lBadge.performClick();
        Idle();
        assertTrue(MessageText().startsWith("برای شما تعداد 3 مأموریت جدید آمده است"));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle();
        assertFalse(mMain.mNewJobReminder.isVisible());
        WaitSent();
        for (long lJobId = 1001; lJobId <= 1003; lJobId++)
            assertEquals(3, JobStatus(lJobId));
    }

    /**
     * Inserting one more job before going on call makes four rows, and the first assertion fixes
     * their order. Each search narrows by text, record type or aTamir radio.
     */
    @Test
    public void jobListSortedFilteredAndWorkRouted() throws Exception {
        mApp.GetStore().Exec("INSERT INTO Job (OutageTypeId, AreaId, Score, Priority, RequestInfo) VALUES (7, 1, 10, 1, 'چراغ معبر خاموش')");
        OnCall(4);
        assertEquals(List.of("خاموشی برنامه ریزی شده فیدر بهار", "قطعی برق کوچه گلها", "چراغ معبر خاموش", "کنتور سوخته"), Rows());

        Search("کوچه", R.id.rbAllRecordType, R.id.rbAllTamir);
        assertEquals(List.of("قطعی برق کوچه گلها"), Rows());
        Search("", R.id.rbLight, R.id.rbAllTamir);
        assertEquals(List.of("چراغ معبر خاموش"), Rows());
        Search("", R.id.rbOutage, R.id.rbTamir);
        assertEquals(List.of("خاموشی برنامه ریزی شده فیدر بهار"), Rows());
        // Clears every filter so the button checks below see the full list again.
        Search("", R.id.rbAllRecordType, R.id.rbAllTamir);

        View lRow = Row("قطعی برق کوچه گلها");
        assertEquals(View.VISIBLE, lRow.findViewById(R.id.btnAcceptJob).getVisibility());
        assertEquals(View.GONE, lRow.findViewById(R.id.btnJobWork).getVisibility());
        // Accepting swaps the accept button for the start button on the same row.
        Tap("قطعی برق کوچه گلها", R.id.btnAcceptJob);
        lRow = Row("قطعی برق کوچه گلها");
        assertEquals(View.GONE, lRow.findViewById(R.id.btnAcceptJob).getVisibility());
        assertEquals(View.VISIBLE, lRow.findViewById(R.id.btnJobStart).getVisibility());

        // Work is refused with a message while job 1001 has no TblEkipArrive row.
        Tap("قطعی برق کوچه گلها", R.id.btnJobWork);
        assertEquals("ابتدا فرم رسیدن به محل را پر نمایید.", MessageText());
        // No activity may start while the arrival row is missing.
        assertNull(shadowOf(mMain).getNextStartedActivity());
        // the row the arrival form keeps for the job
        DatabaseHelper.ExecNoneQuery("INSERT INTO TblEkipArrive (JobId, OutageTypeId, DisconnectGroupId, IsAbilityOK) VALUES (1001, 3, 1, 1)");
        // With the arrival row present, work opens LPRequestActivity carrying JobId 1001.
        Tap("قطعی برق کوچه گلها", R.id.btnJobWork);
        Intent lStarted = shadowOf(mMain).getNextStartedActivity();
        assertEquals(LPRequestActivity.class.getName(), lStarted.getComponent().getClassName());
        assertEquals(1001, lStarted.getLongExtra("JobId", 0));
    }

    /**
     * Accept shows the recorded-status message and reject removes the row. After the queue is
     * sent, the server holds 4 for accepted job 1001 and 5 for rejected 1003, and the accepted row
     * offers the work button.
     */
    @Test
    public void acceptAndRejectReachServer() throws Exception {
        OnCall(3);
        Tap("قطعی برق کوچه گلها", R.id.btnAcceptJob);
        assertTrue(MessageText().startsWith("وضعیت رکورد ثبت گردید"));
        Tap("کنتور سوخته", R.id.btnRejectJob);
        WaitSent();
        assertEquals(4, JobStatus(1001));
        assertEquals(5, JobStatus(1003));
        assertEquals(List.of("خاموشی برنامه ریزی شده فیدر بهار", "قطعی برق کوچه گلها"), Rows());
        assertEquals(View.VISIBLE, Row("قطعی برق کوچه گلها").findViewById(R.id.btnJobWork).getVisibility());
    }

    /** A tapped row's focus follows it to the holder that shows it after a scroll, and leaves it when another row is tapped. */
    @Test
    public void oneJobRowFocusedAfterRowsRebind() {
        OnCall(3);
        ViewHolder lFirst = (ViewHolder) mList.getChildViewHolder(mList.getChildAt(0));
        ViewHolder lSecond = (ViewHolder) mList.getChildViewHolder(mList.getChildAt(1));
        // Focuses row 0, held at this moment by lFirst.
        lFirst.getView().performClick();
        // rows scrolled off and back: each holder is bound to the other's row
        TACAdapter lAdapter = (TACAdapter) mList.getAdapter();
        // Calling bindViewHolder directly does what a scroll's rebinding does, without a new
        // layout pass.
        lAdapter.bindViewHolder(lFirst, 1);
        lAdapter.bindViewHolder(lSecond, 0);
        // Row 0 now lives in lSecond, so its focus must move with the data, not stay with the
        // holder.
        assertTrue(lSecond.isFocused());
        // lFirst now shows row 1; tapping it moves focus there and clears it from row 0, so only
        // one row is focused.
        lFirst.getView().performClick();
        assertTrue(lFirst.isFocused());
        assertFalse(lSecond.isFocused());
    }

    /**
     * Records the threads that exist before two screens are built, then destroys both. The wait
     * passes only when no new thread named HomaTimer is left, so each screen must cancel its own
     * timer and not just one of them.
     */
    @Test
    public void eachScreenCancelsItsOwnNewJobTimer() {
        LogIn();
        Set<Thread> lBefore = Thread.getAllStackTraces().keySet();
        ActivityController<TaskMonitoringActivity> lFirst = Robolectric.buildActivity(TaskMonitoringActivity.class).setup();
        ActivityController<TaskMonitoringActivity> lSecond = Robolectric.buildActivity(TaskMonitoringActivity.class).setup();
        lFirst.pause().stop().destroy();
        lSecond.pause().stop().destroy();
        AppHarness.WaitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(aThread -> aThread.getName().equals("HomaTimer") && !lBefore.contains(aThread)));
    }
}
