package backend;

import java.util.Map;

/**
 * Stands in for the back-end's job procedures: the crew's job list (spGetMonitoring), status
 * changes from the list, start of move and arrival. Also the helpers other groups use to move a
 * job's status and to store what a crew reports about a job.
 */
public class JobProcs {
    /** Every column the app copies from TblJobMonitoring into Tbl_MyJobs, JobId first, then CheckSum. */
    private static final String MONITORING_SQL = "SELECT j.JobId, j.OutageTypeId, j.RequestId, j.ErjaRequestId, j.AreaId, j.ReferToId,"
            + " j.JobStatusId, j.DataEntryDT, j.DataEntryDatePersian, j.DataEntryTime, j.IsDuplicate, j.DuplicatedRequestId, o.OutageType,"
            + " s.JobStatus, r.ReferTo, j.RequestNumber, j.SubscriberName, j.Telephone, j.Mobile, j.IsTamir, j.Score, j.MPFeederId,"
            + " j.LPPostId, j.LPFeederId, j.RequestInfo, j.DisconnectDT, j.DisconnectDatePersian, j.DisconnectTime, j.SpecialInfo,"
            + " j.SpecialInfoColor, j.Priority, j.IsSendFromControlCenter, j.NetworkTypeId, j.ErjaReasonId, CAST(? AS VARCHAR) AS CheckSum"
            + " FROM Job j LEFT JOIN Tbl_OutageType o ON o.OutageTypeId = j.OutageTypeId LEFT JOIN JobStatus s ON s.JobStatusId = j.JobStatusId"
            + " LEFT JOIN Tbl_ReferTo r ON r.ReferToId = j.ReferToId WHERE j.OnCallId = ? ORDER BY j.JobId";

    public static void Register(Procedures aProcs) {
        aProcs.Add("Homa.spGetMonitoring", JobProcs::GetMonitoring);
        aProcs.Add("Homa.spChangeJobStatus", JobProcs::ChangeJobStatus);
        aProcs.Add("Homa.spEkipStartMove;2", (aCall, aStore) -> SaveReport(aCall, aStore, "", 6));
        aProcs.Add("Homa.spEkipArrive", JobProcs::EkipArrive);
    }

    /** Dispatch rule: open jobs of the session's area that no crew holds are handed to it. */
    public static void HandOpenJobs(Store aStore, long aOnCallId) throws Exception {
        aStore.Exec("UPDATE Job SET OnCallId = ?, UpdateDT = LOCALTIMESTAMP(3) WHERE OnCallId IS NULL AND JobStatusId = 1"
                + " AND AreaId = (SELECT AreaId FROM OnCall WHERE OnCallId = ? AND EndDT IS NULL)", aOnCallId, aOnCallId);
    }

    public static void SetStatus(Store aStore, Long aJobId, int aJobStatusId) throws Exception {
        if (aStore.Exec("UPDATE Job SET JobStatusId = ?, UpdateDT = LOCALTIMESTAMP(3) WHERE JobId = ?", aJobStatusId, aJobId) == 0)
            throw new Exception("job " + aJobId + " not found");
    }

    /**
     * Stores every named argument of aCall as the report of its procedure on @aJobId, replacing
     * what an earlier save of the same item (aItemKey) sent, and moves the job to aJobStatusId
     * (0: unchanged). Returns the IsOK reply a queued command needs.
     */
    public static Reply SaveReport(ExecCall aCall, Store aStore, String aItemKey, int aJobStatusId) throws Exception {
        Long lJobId = aCall.GetLong("aJobId");
        RequireJob(aStore, lJobId);
        DeleteReport(aStore, lJobId, aCall.GetName(), aItemKey);
        for (Map.Entry<String, String> lArg : aCall.GetNamed().entrySet())
            aStore.Exec("INSERT INTO JobReport (JobId, Report, ItemKey, ArgName, ArgValue, OnCallId) VALUES (?, ?, ?, ?, ?, ?)",
                    lJobId, aCall.GetName(), aItemKey, lArg.getKey(), lArg.getValue(), aCall.GetLong("aOnCallId"));
        if (aJobStatusId > 0) SetStatus(aStore, lJobId, aJobStatusId);
        return Reply.Ok();
    }

    /** A report that is one per job and leaves the job's status as it is. */
    public static Reply SaveReport(ExecCall aCall, Store aStore) throws Exception {
        return SaveReport(aCall, aStore, "", 0);
    }

    public static void RequireJob(Store aStore, Long aJobId) throws Exception {
        if (aStore.Value("SELECT JobId FROM Job WHERE JobId = ?", aJobId) == null) throw new Exception("job " + aJobId + " not found");
    }

    public static void DeleteReport(Store aStore, Long aJobId, String aReport, String aItemKey) throws Exception {
        aStore.Exec("DELETE FROM JobReport WHERE JobId = ? AND Report = ? AND ItemKey = ?", aJobId, ExecCall.NormaliseName(aReport), aItemKey);
    }

    /** The values of the named arguments aNames, joined by '/': tells apart the items of one job. */
    public static String ItemKey(ExecCall aCall, String... aNames) {
        StringBuilder lKey = new StringBuilder();
        for (String lName : aNames) lKey.append(lKey.length() > 0 ? "/" : "").append(aCall.GetLong(lName));
        return lKey.toString();
    }

    /**
     * exec Homa.spGetMonitoring OnCallId,CheckSum: the jobs the session holds, with a checksum of
     * their state; a lone "Res" column when nothing changed since aCheckSum. Jobs still New when
     * delivered become ReceivedInCarPC.
     */
    private static Reply GetMonitoring(ExecCall aCall, Store aStore) throws Exception {
        Reply lNoChange = new Reply("Res").AddRow(0);
        Long lOnCallId = aCall.GetLong(0);
        if (aStore.Value("SELECT OnCallId FROM OnCall WHERE OnCallId = ? AND EndDT IS NULL", lOnCallId) == null) return lNoChange;
        HandOpenJobs(aStore, lOnCallId);
        aStore.Exec("UPDATE Job SET JobStatusId = 2, UpdateDT = LOCALTIMESTAMP(3) WHERE OnCallId = ? AND JobStatusId = 1", lOnCallId);
        Reply lState = aStore.Query("SELECT JobId, JobStatusId, UpdateDT FROM Job WHERE OnCallId = ? ORDER BY JobId", lOnCallId);
        String lCheckSum = Integer.toUnsignedString(lState.Encode().hashCode());
        if (lState.GetRowCount() == 0 || lCheckSum.equals(aCall.Get(1))) return lNoChange;
        return aStore.Query(MONITORING_SQL, lCheckSum, lOnCallId);
    }

    /** exec Homa.spChangeJobStatus @aOnCallId = 57,@aJobId = 1001,@aJobStatusId = 4; a rejected job leaves the crew. */
    private static Reply ChangeJobStatus(ExecCall aCall, Store aStore) throws Exception {
        Long lJobStatusId = aCall.GetLong("aJobStatusId");
        SetStatus(aStore, aCall.GetLong("aJobId"), lJobStatusId.intValue());
        if (lJobStatusId == 5) aStore.Exec("UPDATE Job SET OnCallId = NULL WHERE JobId = ?", aCall.GetLong("aJobId"));
        return Reply.Ok();
    }

    /** exec Homa.spEkipArrive @aOnCallId, @aJobId, ..., @aOutageTypeId = 5, ...: the outage type found on site becomes the job's. */
    private static Reply EkipArrive(ExecCall aCall, Store aStore) throws Exception {
        SaveReport(aCall, aStore, "", 7);
        if (aCall.GetLong("aOutageTypeId") != null)
            aStore.Exec("UPDATE Job SET OutageTypeId = ? WHERE JobId = ?", aCall.GetLong("aOutageTypeId"), aCall.GetLong("aJobId"));
        return Reply.Ok();
    }
}
