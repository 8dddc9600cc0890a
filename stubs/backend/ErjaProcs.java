package backend;

/**
 * Stands in for the back-end's referral (Erja) procedures: completing a referral job, its
 * operations, and referring work on. A referral (temp-done, re-referral, undone work referred on)
 * is a new Erja job (OutageTypeId 6) on the same request, open in the job's area.
 */
public class ErjaProcs {
    public static void Register(Procedures aProcs) {
        aProcs.Add("Homa.spRequestErjaDone", JobProcs::SaveReport);
        aProcs.Add("Homa.spRequestErjaOperation", (aCall, aStore) -> JobProcs.SaveReport(aCall, aStore, OperationKey(aCall), 0));
        aProcs.Add("Homa.spDeleteErjaOperation", (aCall, aStore) -> ReportProcs.Delete(aCall, aStore, "Homa.spRequestErjaOperation", OperationKey(aCall)));
        aProcs.Add("Homa.spTempDoneErja;2", ErjaProcs::ReferOn);
        aProcs.Add("Homa.spRequestErjaAgain", ErjaProcs::ReferOn);
        aProcs.Add("Homa.spRequestErjaDisconnectWait", JobProcs::SaveReport);
    }

    private static String OperationKey(ExecCall aCall) {
        return JobProcs.ItemKey(aCall, "aErjaOperationId");
    }

    /** exec Homa.spTempDoneErja;2 / spRequestErjaAgain @aJobId, @aOnCallId, @aReferToId, @aNetworkTypeId, @aErjaReasonId, ..., @aErjaComments */
    private static Reply ReferOn(ExecCall aCall, Store aStore) throws Exception {
        JobProcs.SaveReport(aCall, aStore);
        NewErjaJob(aStore, aCall, aCall.Get("aErjaComments"));
        return Reply.Ok();
    }

    /** A new open Erja job on the request of @aJobId, referred to @aReferToId; returns its JobId. */
    public static long NewErjaJob(Store aStore, ExecCall aCall, String aComments) throws Exception {
        return aStore.Insert("INSERT INTO Job (OutageTypeId, RequestId, ErjaRequestId, AreaId, ReferToId, DataEntryDT, DataEntryTime,"
                        + " RequestNumber, SubscriberName, Telephone, Mobile, MPFeederId, LPPostId, LPFeederId, RequestInfo, NetworkTypeId,"
                        + " ErjaReasonId, SubscriberCode, RamzCode, FileNo, BillingID, GpsX, GpsY)"
                        + " SELECT 6, RequestId, (SELECT COALESCE(MAX(ErjaRequestId), 6000) + 1 FROM Job), AreaId, ?,"
                        + " FORMATDATETIME(LOCALTIMESTAMP, 'yyyy/MM/dd HH:mm:ss'), FORMATDATETIME(LOCALTIMESTAMP, 'HH:mm'), RequestNumber,"
                        + " SubscriberName, Telephone, Mobile, MPFeederId, LPPostId, LPFeederId, COALESCE(?, RequestInfo), ?, ?, SubscriberCode,"
                        + " RamzCode, FileNo, BillingID, GpsX, GpsY FROM Job WHERE JobId = ?",
                aCall.GetLong("aReferToId"), aComments, aCall.GetLong("aNetworkTypeId"), aCall.GetLong("aErjaReasonId"), aCall.GetLong("aJobId"));
    }
}
