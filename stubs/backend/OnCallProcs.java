package backend;

/**
 * Stands in for the back-end's on-call procedures: a crew (tablet user on a confirmed tablet)
 * starts and ends its on-call session; while on call it sends GPS trace points.
 */
public class OnCallProcs {
    public static void Register(Procedures aProcs) {
        aProcs.Add("Homa.spLastOnCall", OnCallProcs::LastOnCall);
        aProcs.Add("Homa.spFindOncallUser", OnCallProcs::FindOncallUser);
        aProcs.Add("Homa.spStartOnCall", OnCallProcs::StartOnCall);
        aProcs.Add("Homa.spEndOnCall", OnCallProcs::EndOnCall);
        aProcs.Add("Homa.spAddTrace", OnCallProcs::AddTrace);
    }

    /** exec Homa.[spLastOnCall] @aTabletUserId = 12,@aTabletId = 3: the open session, or no row. */
    private static Reply LastOnCall(ExecCall aCall, Store aStore) throws Exception {
        return aStore.Query("SELECT OnCallId FROM OnCall WHERE TabletUserId = ? AND TabletId = ? AND EndDT IS NULL ORDER BY OnCallId DESC LIMIT 1",
                aCall.GetLong("aTabletUserId"), aCall.GetLong("aTabletId"));
    }

    /** exec Homa.spFindOncallUser @aTabletUserId = 12,@aTabletId = 3: is the user on call on another tablet? */
    private static Reply FindOncallUser(ExecCall aCall, Store aStore) throws Exception {
        Object lTabletId = aStore.Value("SELECT TabletId FROM OnCall WHERE TabletUserId = ? AND TabletId <> ? AND EndDT IS NULL",
                aCall.GetLong("aTabletUserId"), aCall.GetLong("aTabletId"));
        return new Reply("IsFindOnCall", "Message").AddRow(lTabletId == null ? 0 : 1,
                lTabletId == null ? "" : "کاربر هم اکنون در تبلت " + lTabletId + " آنکال می\u200cباشد");
    }

    /** exec Homa.spStartOnCall @aTabletUserId = 12,@aTabletId = 3,@aGpsX = lat,@aGpsY = lon */
    private static Reply StartOnCall(ExecCall aCall, Store aStore) throws Exception {
        Long lUserId = aCall.GetLong("aTabletUserId");
        Long lTabletId = aCall.GetLong("aTabletId");
        Object lAreaId = aStore.Value("SELECT AreaId FROM Tbl_Tablet WHERE TabletId = ? AND TabletStatusId = 4", lTabletId);
        if (lAreaId == null) throw new Exception("tablet " + lTabletId + " is not confirmed");
        Reply lOther = FindOncallUser(aCall, aStore);
        if (lOther.GetValue(0, "IsFindOnCall").equals("1")) throw new Exception(lOther.GetValue(0, "Message"));
        Object lOnCallId = OpenOnCallId(aCall, aStore);
        if (lOnCallId == null)
            lOnCallId = aStore.Insert("INSERT INTO OnCall (TabletUserId, TabletId, AreaId, StartDT, GpsX, GpsY) VALUES (?, ?, ?, LOCALTIMESTAMP(3), ?, ?)",
                    lUserId, lTabletId, lAreaId, aCall.Get("aGpsX"), aCall.Get("aGpsY"));
        JobProcs.HandOpenJobs(aStore, ((Number) lOnCallId).longValue());
        return new Reply("IsOK", "OnCallId").AddRow(1, lOnCallId);
    }

    /** exec Homa.spEndOnCall @aTabletUserId = 12,@aTabletId = 3: jobs not yet accepted go back to the area. */
    private static Reply EndOnCall(ExecCall aCall, Store aStore) throws Exception {
        Object lOnCallId = OpenOnCallId(aCall, aStore);
        if (lOnCallId != null) {
            aStore.Exec("UPDATE OnCall SET EndDT = LOCALTIMESTAMP(3) WHERE OnCallId = ?", lOnCallId);
            aStore.Exec("UPDATE Job SET OnCallId = NULL, JobStatusId = 1, UpdateDT = LOCALTIMESTAMP(3) WHERE OnCallId = ? AND JobStatusId IN (1, 2, 3)", lOnCallId);
        }
        return Reply.Ok();
    }

    /** The user's open session on the tablet (@aTabletUserId, @aTabletId), or null. */
    private static Object OpenOnCallId(ExecCall aCall, Store aStore) throws Exception {
        return aStore.Value("SELECT OnCallId FROM OnCall WHERE TabletUserId = ? AND TabletId = ? AND EndDT IS NULL",
                aCall.GetLong("aTabletUserId"), aCall.GetLong("aTabletId"));
    }

    /** exec Homa.spAddTrace @TraceDateTime = '...',@OnCallId = 57,@JobId = 0,@gpsX = lon,@gpsY = lat,@IsValid = 1 */
    private static Reply AddTrace(ExecCall aCall, Store aStore) throws Exception {
        aStore.Exec("INSERT INTO Trace (OnCallId, JobId, TraceDateTime, GpsX, GpsY, IsValid) VALUES (?, ?, ?, ?, ?, ?)",
                aCall.GetLong("OnCallId"), aCall.GetLong("JobId"), aCall.Get("TraceDateTime"),
                aCall.Get("gpsX"), aCall.Get("gpsY"), aCall.GetLong("IsValid"));
        return Reply.Ok();
    }
}
