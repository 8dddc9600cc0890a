package backend;

/**
 * Stands in for the back-end's undone-work procedures: the crew could not do the job, and says
 * why (UndoneWorkReasonTypeId 1 NeedForTajhiz, 2 AnotherArea, 3 MPOutage, 4 Erja, 5 Duplicate,
 * 6 Undone); the subscriber of a job and the candidate duplicates of it.
 */
public class UndoneProcs {
    public static void Register(Procedures aProcs) {
        aProcs.Add("Homa.spEkipUndoneWork;2", UndoneProcs::EkipUndoneWork);
        aProcs.Add("Homa.spGetSubscriberInfo", (aCall, aStore) ->
                aStore.Query("SELECT SubscriberCode, RamzCode, FileNo, BillingID FROM Job WHERE JobId = ?", aCall.GetLong("aJobId")));
        aProcs.Add("Homa.spGetDuplicatedOutageList", UndoneProcs::GetDuplicatedOutageList);
    }

    /**
     * exec Homa.spEkipUndoneWork;2 @aOnCallId, @aJobId, ..., @aUndoneWorkReasonTypeId, @aRelatedAreaId,
     * @aDuplicateRequestId, ...: the job is Undone; one of another area goes to that area as a new
     * job, one referred on makes an Erja job, a duplicate is linked to the request it repeats.
     */
    private static Reply EkipUndoneWork(ExecCall aCall, Store aStore) throws Exception {
        JobProcs.SaveReport(aCall, aStore, "", 8);
        Long lJobId = aCall.GetLong("aJobId");
        long lTypeId = aCall.GetLong("aUndoneWorkReasonTypeId");
        if (lTypeId == 2)
            aStore.Exec("UPDATE Job SET AreaId = ?, OnCallId = NULL, JobStatusId = 1 WHERE JobId = ?", aCall.GetLong("aRelatedAreaId"), lJobId);
        else if (lTypeId == 4)
            ErjaProcs.NewErjaJob(aStore, aCall, aCall.Get("aComment"));
        else if (lTypeId == 5)
            aStore.Exec("UPDATE Job SET IsDuplicate = 1, DuplicatedRequestId = ? WHERE JobId = ?", aCall.GetLong("aDuplicateRequestId"), lJobId);
        return Reply.Ok();
    }

    /** EXEC [Homa].[spGetDuplicatedOutageList] @aJobId: other open requests of the job's area. */
    private static Reply GetDuplicatedOutageList(ExecCall aCall, Store aStore) throws Exception {
        return aStore.Query("SELECT d.RequestId, d.RequestNumber, CONCAT(o.OutageType, ' - ', d.RequestInfo) AS OutageInfo, d.IsTamir"
                        + " FROM Job j JOIN Job d ON d.AreaId = j.AreaId AND d.RequestId <> j.RequestId LEFT JOIN Tbl_OutageType o ON o.OutageTypeId = d.OutageTypeId"
                        + " WHERE j.JobId = ? AND d.JobStatusId NOT IN (5, 8, 10, 11) ORDER BY d.RequestId",
                aCall.GetLong("aJobId"));
    }
}
