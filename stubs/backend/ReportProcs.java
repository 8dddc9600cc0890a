package backend;

/**
 * Stands in for the back-end's outage report procedures (MP, LP, subscriber, street light, parts,
 * switch keys, staged reconnection steps) and the end of work. A save may come again: each
 * report, or each item of it (a part, a key at a step, a step), replaces what came before.
 */
public class ReportProcs {
    public static void Register(Procedures aProcs) {
        aProcs.Add("Homa.spRequestCommon", ReportProcs::RequestCommon);
        aProcs.Add("Homa.spRequestMP", JobProcs::SaveReport);
        aProcs.Add("Homa.spRequestLP", JobProcs::SaveReport);
        aProcs.Add("Homa.spRequestSubscriber", JobProcs::SaveReport);
        aProcs.Add("Homa.spRequestLight", JobProcs::SaveReport);
        aProcs.Add("Homa.spMPMultistepConnection", (aCall, aStore) -> JobProcs.SaveReport(aCall, aStore, StepKey(aCall), 0));
        aProcs.Add("Homa.spDeleteMPMultistepConnection", (aCall, aStore) -> Delete(aCall, aStore, "Homa.spMPMultistepConnection", StepKey(aCall)));
        aProcs.Add("Homa.spRequestKeys", (aCall, aStore) -> JobProcs.SaveReport(aCall, aStore, KeyKey(aCall), 0));
        aProcs.Add("Homa.spDeleteRequestKeys", (aCall, aStore) -> Delete(aCall, aStore, "Homa.spRequestKeys", KeyKey(aCall)));
        aProcs.Add("Homa.spRequestParts", (aCall, aStore) -> JobProcs.SaveReport(aCall, aStore, PartKey(aCall), 0));
        aProcs.Add("Homa.spDeleteRequestParts", (aCall, aStore) -> Delete(aCall, aStore, "Homa.spRequestParts", PartKey(aCall)));
        aProcs.Add("Homa.spWorkDone", ReportProcs::WorkDone);
    }

    private static String StepKey(ExecCall aCall) {
        return JobProcs.ItemKey(aCall, "aStepNumber");
    }

    private static String KeyKey(ExecCall aCall) {
        return JobProcs.ItemKey(aCall, "aMPFeederKeyId", "aStepNumber");
    }

    private static String PartKey(ExecCall aCall) {
        return JobProcs.ItemKey(aCall, "aGenericPartId");
    }

    public static Reply Delete(ExecCall aCall, Store aStore, String aReport, String aItemKey) throws Exception {
        JobProcs.DeleteReport(aStore, aCall.GetLong("aJobId"), aReport, aItemKey);
        return Reply.Ok();
    }

    /** exec Homa.spRequestCommon @aOutageTypeId, @aJobId, ..., @aConnectDT = '' ...: with no connect time yet the crew is Working. */
    private static Reply RequestCommon(ExecCall aCall, Store aStore) throws Exception {
        JobProcs.SaveReport(aCall, aStore);
        String lConnectDT = aCall.Get("aConnectDT");
        if (lConnectDT == null || lConnectDT.trim().isEmpty())
            aStore.Exec("UPDATE Job SET JobStatusId = 9, UpdateDT = LOCALTIMESTAMP(3) WHERE JobId = ? AND JobStatusId NOT IN (8, 9, 10, 11)",
                    aCall.GetLong("aJobId"));
        return Reply.Ok();
    }

    /** exec Homa.spWorkDone @aJobId, @aOnCallId[, @aIsTempDone = 0|1][, @aIsComputeEnergy = 0|1]: Done, or TempDone. */
    private static Reply WorkDone(ExecCall aCall, Store aStore) throws Exception {
        return JobProcs.SaveReport(aCall, aStore, "", "1".equals(aCall.Get("aIsTempDone")) ? 11 : 10);
    }
}
