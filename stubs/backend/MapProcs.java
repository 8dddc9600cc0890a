package backend;

/**
 * Stands in for the back-end's outage lists and map procedures: planned (tamir) outages, and
 * outages with their place for the map app (an area's open ones, one job's, its duplicates').
 */
public class MapProcs {
    private static final String MAP_SQL = "SELECT j.JobId, j.RequestId, j.RequestNumber, o.OutageType, j.RequestInfo, j.JobStatusId, j.GpsX, j.GpsY"
            + " FROM Job j LEFT JOIN Tbl_OutageType o ON o.OutageTypeId = j.OutageTypeId WHERE ";

    public static void Register(Procedures aProcs) {
        aProcs.Add("Homa.spGetTamirOutageList", MapProcs::GetTamirOutageList);
        aProcs.Add("Homa.spGetOutageMapInfo", (aCall, aStore) -> aStore.Query(MAP_SQL + "j.JobId = ?", aCall.GetLong("aJobId")));
        aProcs.Add("Homa.spGetOutageDuplicatesMapInfo", (aCall, aStore) -> aStore.Query(MAP_SQL
                + "j.DuplicatedRequestId = (SELECT RequestId FROM Job WHERE JobId = ?) ORDER BY j.JobId", aCall.GetLong("aJobId")));
        aProcs.Add("Homa.spGetAreaOutagesMapInfo", (aCall, aStore) -> aStore.Query(MAP_SQL
                + "j.AreaId = ? AND j.JobStatusId NOT IN (5, 8, 10, 11) ORDER BY j.JobId", aCall.GetLong("aAreaId")));
    }

    /** EXEC [Homa].[spGetTamirOutageList] @aTabletUserId: open planned outages of the user's area. */
    private static Reply GetTamirOutageList(ExecCall aCall, Store aStore) throws Exception {
        return aStore.Query("SELECT j.RequestId, j.RequestNumber, CONCAT(o.OutageType, ' - ', j.RequestInfo) AS OutageInfo, j.IsTamir"
                        + " FROM Job j LEFT JOIN Tbl_OutageType o ON o.OutageTypeId = j.OutageTypeId WHERE j.IsTamir = 1"
                        + " AND j.AreaId = (SELECT BaseAreaId FROM Tbl_TabletUser WHERE TabletUserId = ?) AND j.JobStatusId NOT IN (5, 8, 10, 11)"
                        + " ORDER BY j.RequestId",
                aCall.GetLong("aTabletUserId"));
    }
}
