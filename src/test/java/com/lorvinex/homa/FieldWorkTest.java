/*
 * Runs the crew's field forms for job 1001 from end to end. OnCall logs in, goes on call and
 * accepts the job from its row; Open taps a row button and builds the form that tap started; Back
 * returns the form's result to the main screen. Each test then waits until the server's copy of
 * the job reaches the expected status, and reads what the form sent through Server and Sent, which
 * query the harness's store with the job id as the first parameter. mStarted links Open to Back,
 * so Back must follow the Open whose form it closes.
 */
package com.lorvinex.homa;

import static com.lorvinex.homa.AppHarness.Idle;
import static com.lorvinex.homa.AppHarness.MessageText;
import static com.lorvinex.homa.AppHarness.Pick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvinex.taclibrary.Adapters.ViewHolder;
import com.lorvinex.taclibrary.InCallScreenActivity;
import com.lorvinex.taclibrary.OutageListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Field work from a job row of the main screen against the back-end replacement (J12-J14): start
 * move, arrive with photo and voice, work not done. Job 1001 (request 5001, area 1) is the crew's.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldWorkTest {
    /**
     * Fixture job the crew owns; Server binds it as the first SQL parameter and Row matches it
     * against each holder's PkId.
     */
    private static final long JOB = 1001;

    @Rule
    public AppHarness mApp = new AppHarness();

    private TaskMonitoringActivity mMain;
    /**
     * The launch intent captured by the last Open, which Back answers; a later Open replaces it.
     */
    private IntentForResult mStarted;

    /** Logged in, on call, job 1001 on the list and accepted by its row button. */
    private void OnCall() {
        mMain = mApp.Login(mApp.Start(), 0, "1234");
        mApp.GoOnCall(mMain);
        // The job's row appears only after the list loads, so Row returning null keeps the wait
        // going.
        AppHarness.WaitFor(() -> Row(R.id.btnAcceptJob) != null);
        Row(R.id.btnAcceptJob).performClick();
    }

    /** The button aId of job 1001's row, laid out as on screen. */
    private Button Row(int aId) {
        RecyclerView lList = mMain.findViewById(R.id.lstJobs);
        // Robolectric does not lay views out by itself; measuring and laying out with a
        // 10000-pixel height attaches the rows as children so getChildAt can reach them.
        lList.measure(0, 0);
        lList.layout(0, 0, 1080, 10000);
        for (int i = 0; i < lList.getChildCount(); i++)
            if (((ViewHolder) lList.getChildViewHolder(lList.getChildAt(i))).PkId == JOB)
                return lList.getChildAt(i).findViewById(aId);
        return null;
    }

    /** Taps row button aId and builds the form it starts for a result. */
    private <T extends Activity> T Open(int aId, Class<T> aClass) {
        Row(aId).performClick();
        mStarted = shadowOf(mMain).getNextStartedActivityForResult();
        return Robolectric.buildActivity(aClass, mStarted.intent).setup().get();
    }

    /** Hands the form's result back to the main screen. */
    private void Back(Activity aForm) {
        shadowOf(mMain).receiveResult(mStarted.intent, shadowOf(aForm).getResultCode(), shadowOf(aForm).getResultIntent());
        Idle();
    }

    /** The first value of aSQL on the server's store; its parameters are the job id, then aArgs. */
    private Object Server(String aSQL, Object... aArgs) {
        // Builds the parameter array as {1001, aArgs...}; for Sent("amasterid") that is {1001,
        // "amasterid"}, matching JobId = ? AND ArgName = ?.
        Object[] lArgs = new Object[aArgs.length + 1];
        lArgs[0] = JOB;
        System.arraycopy(aArgs, 0, lArgs, 1, aArgs.length);
        try {
            return mApp.GetStore().Value(aSQL, lArgs);
        } catch (Exception e) {
            // Checked exceptions are wrapped so Server can be called inside the lambdas given to
            // WaitFor.
            throw new RuntimeException(e);
        }
    }

    private String Sent(String aArgName) {
        // String.valueOf turns a missing row into "null", so an absent argument fails the equality
        // checks instead of throwing.
        return String.valueOf(Server("SELECT ArgValue FROM JobReport WHERE JobId = ? AND ArgName = ?", aArgName));
    }

    private void WaitServerStatus(int aJobStatusId) {
        // Both sides go through String.valueOf, so the column's numeric type does not matter and a
        // missing job compares as "null".
        AppHarness.WaitFor(() -> String.valueOf(aJobStatusId).equals(String.valueOf(Server("SELECT JobStatusId FROM Job WHERE JobId = ?"))));
    }

    /** Technician: the user; call status 2; member aMember1Id. */
    private static void FillCrew(StartMoveActivity aForm, long aMember1Id) {
        // Call status 2 is what the start-move test expects back as acallstatusid; the self-master
        // button fills the master with the logged-in user, which that test reads back as amasterid
        // 101.
        Pick(aForm, R.id.spnCallStatus, 2);
        aForm.findViewById(R.id.btnSelfMaster).performClick();
        Pick(aForm, R.id.spnMember1, aMember1Id);
        aForm.findViewById(R.id.btnStartMove).performClick();
        Idle();
    }

    @Test
    public void startMoveIsStoredAndCallsSubscriber() throws Exception {
        // Blanks the job's landline on the server before login, so the form shows no telephone
        // number and its call button has to refuse.
        mApp.GetStore().Exec("UPDATE Job SET Telephone = '' WHERE JobId = ?", JOB);
        OnCall();
        StartMoveActivity lForm = Open(R.id.btnJobStart, StartMoveActivity.class);
        lForm.findViewById(R.id.btnCallTelephone).performClick();
        assertEquals(lForm.getString(R.string.clause_call_number_empty), MessageText());
        lForm.findViewById(R.id.btnCallMobile).performClick();
        Intent lCall = shadowOf(lForm).getNextStartedActivity();
        assertEquals(InCallScreenActivity.class.getName(), lCall.getComponent().getClassName());
        assertEquals("909120000001", lCall.getStringExtra("PhoneNumber"));

        FillCrew(lForm, 102);
        assertTrue(lForm.isFinishing());
        // Status 6 on the server shows the start-move record has been delivered, so the JobReport
        // rows are read only after it.
        WaitServerStatus(6);
        assertEquals("101", Sent("amasterid"));
        assertEquals("102", Sent("amember1id"));
        assertEquals("2", Sent("acallstatusid"));
        Back(lForm);
        // Once the result is back, the start button of the job's row carries a left compound
        // drawable.
        assertNotNull(Row(R.id.btnJobStart).getCompoundDrawables()[0]);
    }

    @Test
    public void startMoveWithoutMembersIsRefused() {
        OnCall();
        StartMoveActivity lForm = Open(R.id.btnJobStart, StartMoveActivity.class);
        FillCrew(lForm, -1);
        assertTrue(MessageText().contains("همراهان اکیپ مشخص نشده‌اند"));
        assertFalse(lForm.isFinishing());
        // Nothing may reach the local queue or the server: no TblQueue command for spEkipStartMove
        // and no JobReport row for the job.
        assertEquals(0, AppHarness.Count("SELECT * FROM TblQueue WHERE SQLCommand LIKE '%spEkipStartMove%'"));
        assertEquals("0", String.valueOf(Server("SELECT COUNT(*) FROM JobReport WHERE JobId = ?")));
    }

    @Test
    public void arriveNeedsStartMoveFirst() {
        OnCall();
        ArriveToDestinationActivity lForm = Open(R.id.btnJobArrive, ArriveToDestinationActivity.class);
        // Without a start move the arrive form finishes as soon as it is set up; the main screen
        // shows the reason only after it receives the result.
        assertTrue(lForm.isFinishing());
        Back(lForm);
        assertEquals(mMain.getString(R.string.clause_please_start_move), MessageText());
    }

    @Test
    public void arriveWithPhotoAndVoiceIsStored() throws Exception {
        OnCall();
        StartMoveActivity lStart = Open(R.id.btnJobStart, StartMoveActivity.class);
        FillCrew(lStart, 102);
        Back(lStart);
        ArriveToDestinationActivity lForm = Open(R.id.btnJobArrive, ArriveToDestinationActivity.class);
        Pick(lForm, R.id.spnOutageType, 3);
        Pick(lForm, R.id.spnDisconnectGroup, 1);
        Pick(lForm, R.id.spnDisconnectGroupSet, 71);
        ((EditText) lForm.findViewById(R.id.txtEstimatedConnectDT)).setText("30");

        // The camera writes the photo where EXTRA_OUTPUT points and answers RESULT_OK.
        lForm.OpenCameraForImage(null);
        IntentForResult lCamera = shadowOf(lForm).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, lCamera.intent.getAction());
        Uri lUri = lCamera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The uri's path starts with /external/; stripping that prefix maps it into the external
        // storage directory, so /external/x.jpg becomes x.jpg under that directory.
        File lPhoto = new File(Environment.getExternalStorageDirectory(), lUri.getPath().replaceFirst("^/external/", ""));
        try (FileOutputStream lOut = new FileOutputStream(lPhoto)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, lOut);
        }
        shadowOf(lForm).receiveResult(lCamera.intent, Activity.RESULT_OK, null);

        // The recorder's output file is written here, as the shadow MediaRecorder writes none.
        lForm.findViewById(R.id.ibtnVoice).performClick();
        // The file voice_<job id>.mp3 under LorvinexDB/Voices is written between the two voice
        // taps, so the form finds content to send once recording stops.
        File lVoice = new File(Environment.getExternalStorageDirectory(), "LorvinexDB/Voices/voice_" + JOB + ".mp3");
        Files.write(lVoice.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        lForm.findViewById(R.id.ibtnVoice).performClick();

        lForm.findViewById(R.id.btnArrive).performClick();
        assertTrue(lForm.isFinishing());
        WaitServerStatus(7);
        assertEquals("3", String.valueOf(Server("SELECT OutageTypeId FROM Job WHERE JobId = ?")));
        assertEquals("71", Sent("adisconnectgroupsetid"));
        // The two UploadFile rows may arrive after the status change, so the test waits for both:
        // the photo as FileTypeId 2 and the voice as FileTypeId 1.
        AppHarness.WaitFor(() -> "2".equals(String.valueOf(Server("SELECT COUNT(*) FROM UploadFile WHERE JobId = ?"))));
        // CAST to VARBINARY makes the store return the data as byte[], which assertArrayEquals
        // compares byte for byte with the local file.
        assertArrayEquals(Files.readAllBytes(lPhoto.toPath()), (byte[]) Server("SELECT CAST(Data AS VARBINARY) FROM UploadFile WHERE JobId = ? AND FileTypeId = 2"));
        assertArrayEquals(Files.readAllBytes(lVoice.toPath()), (byte[]) Server("SELECT CAST(Data AS VARBINARY) FROM UploadFile WHERE JobId = ? AND FileTypeId = 1"));
    }

    @Test
    public void undoneReferralIsStored() {
        OnCall();
        WorkUndoneActivity lForm = Open(R.id.btnJobUndone, WorkUndoneActivity.class);
        ((RadioButton) lForm.findViewById(R.id.rbErja)).setChecked(true);
        Pick(lForm, R.id.spnReferTo, 2);
        Pick(lForm, R.id.spnNetworkType, 6);
        Pick(lForm, R.id.spnErjaReason, 1);
        // Fetching subscriber info fills the subscription code asynchronously, so the test waits
        // for the field to be non-empty before reading it.
        lForm.findViewById(R.id.btnFetchSubInfo).performClick();
        AppHarness.WaitFor(() -> ((EditText) lForm.findViewById(R.id.txtSubscriptionCode)).length() > 0);
        assertEquals("B-1001", ((EditText) lForm.findViewById(R.id.txtSubscriptionCode)).getText().toString());
        lForm.findViewById(R.id.btnUndone).performClick();
        assertTrue(lForm.isFinishing());
        WaitServerStatus(8);
        assertEquals("F-1001", Sent("asubscriberfileno"));
        assertEquals("4", Sent("aundoneworkreasontypeid"));
        // A referral adds one more job on request 5001 with outage type 6, the network type picked
        // above; JobId <> ? excludes job 1001 itself.
        assertEquals("1", String.valueOf(Server("SELECT COUNT(*) FROM Job WHERE RequestId = 5001 AND OutageTypeId = 6 AND JobId <> ?")));
        assertEquals(1, AppHarness.Count("SELECT * FROM Tbl_MyJobStatus WHERE JobId = 1001 AND JobStatusId = 8"));
    }

    @Test
    public void duplicatePickerRefusesOwnRequest() {
        OnCall();
        WorkUndoneActivity lForm = Open(R.id.btnJobUndone, WorkUndoneActivity.class);
        ((RadioButton) lForm.findViewById(R.id.rbDuplicate)).setChecked(true);
        lForm.findViewById(R.id.btnSelectDupOutage).performClick();
        IntentForResult lPick = shadowOf(lForm).getNextStartedActivityForResult();
        OutageListActivity lList = Robolectric.buildActivity(OutageListActivity.class, lPick.intent).setup().get();
        RecyclerView lRows = lList.findViewById(R.id.lstOutages);
        AppHarness.WaitFor(() -> lRows.getAdapter() != null);
        lRows.measure(0, 0);
        lRows.layout(0, 0, 1080, 2000);
        // The first listed outage is chosen; its request number ends in 900002, and that choice is
        // what the form keeps.
        lRows.getChildAt(0).performClick();
        shadowOf(lForm).receiveResult(lPick.intent, shadowOf(lList).getResultCode(), shadowOf(lList).getResultIntent());
        TextView lInfo = lForm.findViewById(R.id.lblDupOutageInfo);
        assertTrue(lInfo.getText().toString().endsWith("900002"));

        // A hand-made result naming request 5001, the job's own request, must be refused with a
        // message and leave the earlier choice in place.
        shadowOf(lForm).receiveResult(lPick.intent, Activity.RESULT_OK, new Intent().putExtra("RequestId", 5001L).putExtra("RequestNumber", "900001"));
        assertTrue(MessageText().startsWith("خاموشی انتخاب شده با خاموشی جاری یکسان است"));
        assertTrue(lInfo.getText().toString().endsWith("900002"));
        lForm.findViewById(R.id.btnUndone).performClick();
        WaitServerStatus(8);
        // The server stores the request chosen first, 5002, as the duplicate.
        assertEquals("5002", String.valueOf(Server("SELECT DuplicatedRequestId FROM Job WHERE JobId = ?")));
    }
}
