package backend;

/**
 * Stands in for the back-end's work permit procedure (spGetAllow) for planned jobs, before work
 * and (invalidation) before the job is done. AllowStatusId as CAppEnums.AllowStatus. Dispatch
 * rule: the first request makes a permit request (New, 1), the second poll grants it (Accepted, 6,
 * AllowInfo = permit number); the same for an invalidation (8, then 13). A manual number or
 * reason entered by the crew is recorded as Manual (7, or 14).
 */
public class AllowProcs {
    public static void Register(Procedures aProcs) {
        aProcs.Add("Homa.spGetAllow", AllowProcs::GetAllow);
    }

    /**
     * exec Homa.spGetAllow @aOnCallId, @aJobId, @aOutageTypeId, @aDisconnectGroupId, @aDisconnectGroupSetId
     * [,@aIsManualAllow = 1,@aManualAllowNumber = '...'][,@aIsInvalidation = 1][,@aManualInvalidateReason = '...']
     */
    private static Reply GetAllow(ExecCall aCall, Store aStore) throws Exception {
        Long lJobId = aCall.GetLong("aJobId");
        JobProcs.RequireJob(aStore, lJobId);
        boolean lIsInvalidation = "1".equals(aCall.Get("aIsInvalidation"));
        Object lStatus = aStore.Value("SELECT AllowStatusId FROM Allow WHERE JobId = ?", lJobId);
        int lOld = lStatus == null ? 0 : ((Number) lStatus).intValue();
        int lNew;
        String lInfo = null;
        if ("1".equals(aCall.Get("aIsManualAllow"))) {
            lNew = lIsInvalidation ? 14 : 7;
            lInfo = lIsInvalidation ? aCall.Get("aManualInvalidateReason") : aCall.Get("aManualAllowNumber");
        } else if (lIsInvalidation)
            lNew = lOld >= 8 && lOld <= 11 ? 13 : lOld == 13 || lOld == 14 ? lOld : 8;
        else
            lNew = lOld >= 1 && lOld <= 4 ? 6 : lOld == 0 || lOld == 5 ? 1 : lOld;
        aStore.Exec("MERGE INTO Allow (JobId, OnCallId, OutageTypeId, DisconnectGroupId, DisconnectGroupSetId, AllowStatusId, UpdateDT)"
                        + " KEY (JobId) VALUES (?, ?, ?, ?, ?, ?, LOCALTIMESTAMP(3))", lJobId, aCall.GetLong("aOnCallId"),
                aCall.GetLong("aOutageTypeId"), aCall.GetLong("aDisconnectGroupId"), aCall.GetLong("aDisconnectGroupSetId"), lNew);
        if (lInfo != null || lNew == 6)
            aStore.Exec("UPDATE Allow SET AllowInfo = COALESCE(?, CAST(AllowId AS VARCHAR)) WHERE JobId = ?", lInfo, lJobId);
        return aStore.Query("SELECT 1 AS IsOK, AllowStatusId, AllowInfo FROM Allow WHERE JobId = ?", lJobId);
    }
}
