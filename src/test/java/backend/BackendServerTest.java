/*
 * Runs the app's CTCPClient against the back-end replacement that the TestServer rule starts, and
 * checks the replies as CSocketData parses them. Run creates the client on first use, with the
 * confirmed tablet's hardware id, and reuses it for later commands in the same test. tearDown
 * disconnects it.
 */
package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lorvinex.taclibrary.Classes.CEncrypt;
import com.lorvinex.taclibrary.Classes.CSocketData;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.Classes.CTCPClient;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Random;

/** The back-end replacement through the app's own client. */
@RunWith(RobolectricTestRunner.class)
public class BackendServerTest {
    @Rule
    public TestServer mServer = new TestServer();
    private CTCPClient mClient;

    private CSocketData Run(String aCommand) {
        if (mClient == null) {
            // The hardware id is set before any command is sent, so the server sees the confirmed
            // tablet.
            CStatus.AppHardwareID = TestServer.CONFIRMED_HW;
            mClient = new CTCPClient("127.0.0.1", mServer.GetPort());
        }
        CSocketData lData = new CSocketData("Res");
        lData.GetDataFromStreamStr(mClient.runCommand("<SQL>" + aCommand, null, null));
        return lData;
    }

    @After
    public void tearDown() {
        if (mClient != null) mClient.Disconnect();
    }

    @Test
    public void handshakeGivesASessionKeyAndLongTextsTravelZipped() {
        // Over 300 chars, so the client sends it as <ZP> + gzip; the reply is long enough to come zipped too.
        CSocketData lData = Run("exec Homa.spGetTajhiz 4,'','TAB-0001',1 /*" + "-".repeat(300) + "*/");
        // The session key comes from the handshake and must differ from the client's fixed
        // default.
        assertTrue(mClient.getPassword().length() >= 5);
        assertNotEquals("DEFAULT_PASSWORD_PLACEHOLDER", mClient.getPassword());
        assertEquals(2, lData.getRecordCount());
        assertEquals("پست میدان", lData.getData()[1]);
    }

    @Test
    public void referenceRowsAreFilteredByAreaLastUpdateAndTablet() {
        CSocketData lData = Run("exec Homa.spGetTajhiz 4,'','TAB-0001',1");
        assertTrue(lData.getFieldList().startsWith("LPPostId\t"));
        int lFields = lData.getFieldCount();
        String[] lRows = lData.getData();
        // Rows come back flat: field f of record r sits at r * fieldCount + f, so lRows[lFields]
        // is the first field of the second record.
        assertEquals(Arrays.asList("31", "32"), Arrays.asList(lRows[0], lRows[lFields]));
        String lUpdateDT = lRows[lFields + Arrays.asList(lData.getFieldList().split("\t")).indexOf("UpdateDT")];
        // Passing that UpdateDT as the last-update value gives no rows here.
        assertEquals(0, Run("exec Homa.spGetTajhiz 4,'" + lUpdateDT + "','TAB-0001',1").getRecordCount());
        // a tablet that isn't confirmed gets the columns, no rows
        CSocketData lOther = Run("exec Homa.spGetTajhiz 4,'','TAB-0002',1");
        assertEquals(lData.getFieldList(), lOther.getFieldList());
        assertEquals(0, lOther.getRecordCount());
    }

    @Test
    public void changedPasswordReachesTheNextUserSync() throws Exception {
        CSocketData lUsers = Run("exec Homa.spGetTabletUser 'TAB-0001','',1");
        String lUpdateDT = lUsers.getData()[Arrays.asList(lUsers.getFieldList().split("\t")).indexOf("UpdateDT")];
        // The password is sent encrypted with CEncrypt.AesEncrypt, and a first field of 1 marks
        // success.
        assertEquals("1", Run("exec Homa.spChangePassword @AreaUserId = 44,@Password = '" + CEncrypt.AesEncrypt("4321") + "'").getData()[0]);

        // Syncing from the earlier stamp returns only the changed user, with the new password
        // still encrypted in field 3.
        lUsers = Run("exec Homa.spGetTabletUser 'TAB-0001','" + lUpdateDT + "',1");
        assertEquals(1, lUsers.getRecordCount());
        assertEquals("4321", CEncrypt.AesDecrypt(lUsers.getData()[3]));
    }

    @Test
    public void longReplyIsReadWhole() throws Exception {
        // about 2 MB of app chunk that doesn't zip away, so it arrives in several reads
        StringBuilder lData = new StringBuilder();
        Random lRandom = new Random(1);
        while (lData.length() < 4000000) lData.append(Long.toHexString(lRandom.nextLong()));
        mServer.GetStore().Exec("UPDATE AppChunk SET Data = ? WHERE AppNo = 20 AND ChunkNo = 1", lData.toString());
        // A normal command runs first, so the client is connected before the raw sendMessage and
        // readMessage pair.
        Run("exec [Homa].[spGetAppVersion]");
        mClient.sendMessage("<SQL>exec [Homa].spGetAppChunkNo 1,'20'");
        // The whole reply must come back as one message, running from <Res> to </Res>.
        String lReply = mClient.readMessage(3000);
        assertTrue(lReply.startsWith("<Res>"));
        assertTrue(lReply.endsWith("</Res>"));
    }

    @Test
    public void unknownProcedureIsAnError() {
        CSocketData lData = Run("exec Homa.spNoSuchThing @aJobId = 1");
        assertEquals("IsOK\tErrorDesc", lData.getFieldList());
        assertEquals("-1", lData.getData()[0]);
        // The error text gives the procedure's name in lower case.
        assertTrue(lData.getData()[1].contains("spnosuchthing"));
    }

    @Test
    public void onCallCrewGetsTheOpenJobsOfItsArea() {
        // Field 1 of the reply is the new on-call id used by the monitoring calls.
        String lOnCallId = Run("exec Homa.spStartOnCall @aTabletUserId = 12,@aTabletId = 3,@aGpsX = 35.7,@aGpsY = 51.4").getData()[1];
        CSocketData lJobs = Run("exec Homa.spGetMonitoring " + lOnCallId + ",-2");
        String[] lFields = lJobs.getFieldList().split("\t");
        assertEquals(3, lJobs.getRecordCount());
        assertEquals("1001", lJobs.getData()[0]);
        assertEquals("2", lJobs.getData()[Arrays.asList(lFields).indexOf("JobStatusId")]);
        // The checksum is the last field of the first row. Sent back while nothing has changed, it
        // gives a reply whose field list is just Res.
        String lCheckSum = lJobs.getData()[lFields.length - 1];
        assertEquals("Res", Run("exec Homa.spGetMonitoring " + lOnCallId + "," + lCheckSum).getFieldList());

        Run("exec Homa.spChangeJobStatus @aOnCallId = " + lOnCallId + ",@aJobId = 1001,@aJobStatusId = 5");
        // After job 1001 moves to status 5, the same checksum brings back 2 records instead of 3.
        assertEquals(2, Run("exec Homa.spGetMonitoring " + lOnCallId + "," + lCheckSum).getRecordCount());
    }

    @Test
    public void workPermitIsGrantedOnTheSecondPoll() {
        String lAllow = "exec Homa.spGetAllow  @aOnCallId = 57,@aJobId = 1002,@aOutageTypeId = 5,@aDisconnectGroupId = 1003,@aDisconnectGroupSetId = 78";
        // The same request is polled twice: the first answer has status 1 and the second 6. Adding
        // @aIsInvalidation = 1 then gives 8.
        assertEquals("1", Run(lAllow).getData()[1]);
        assertEquals("6", Run(lAllow).getData()[1]);
        assertEquals("8", Run(lAllow + ",@aIsInvalidation = 1").getData()[1]);
    }
}
