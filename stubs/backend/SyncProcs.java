package backend;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the back-end's login-sync procedures (the tables LoginActivity downloads):
 * tablet info, users, abilities, reference lists (spGetTajhiz), config, app versions and chunks,
 * SQL scripts, the server's time. Rows changed after the app's last UpdateDT are sent; only a confirmed tablet
 * (TabletStatusId 4, found by its hardware id) gets anything but its own tablet row: any other gets the
 * tables' columns with no rows, so its sync reaches the tablet row and the app refuses the login.
 */
public class SyncProcs {
    /** spGetTajhiz type -> table, and the filter its area argument takes (null: no area). */
    private static final Map<Integer, String[]> TAJHIZ = new HashMap<>();

    static {
        AddTajhiz(36, "Tbl_UndoneReason", null);
        AddTajhiz(7, "Tbl_GenericPart", null);
        AddTajhiz(42, "Tbl_ErjaOperation", null);
        AddTajhiz(43, "TblSpec", null);
        AddTajhiz(12, "Tbl_Area", "Server121Id IN (SELECT Server121Id FROM Tbl_Area WHERE AreaId = ?)");
        AddTajhiz(4, "Tbl_LPPost", "AreaId = ?");
        AddTajhiz(1, "Tbl_MPPost", "AreaId = ?");
        AddTajhiz(2, "Tbl_MPPostTrans", "MPPostId IN (SELECT MPPostId FROM Tbl_MPPost WHERE AreaId = ?)");
        AddTajhiz(3, "Tbl_MPFeeder", "AreaId = ?");
        AddTajhiz(5, "Tbl_LPTrans", "LPPostId IN (SELECT LPPostId FROM Tbl_LPPost WHERE AreaId = ?)");
        AddTajhiz(6, "Tbl_LPFeeder", "AreaId = ?");
        AddTajhiz(19, "Tbl_MPCloserType", null);
        AddTajhiz(20, "Tbl_OCEFRelayAction", null);
        AddTajhiz(21, "Tbl_Weather", null);
        AddTajhiz(22, "Tbl_Shalter", null);
        AddTajhiz(23, "Tbl_OutageType", null);
        AddTajhiz(24, "Tbl_ReferTo", null);
        AddTajhiz(25, "Tbl_NetworkType", null);
        AddTajhiz(26, "Tbl_ErjaCause", null);
        AddTajhiz(29, "Tbl_PartFactory", null);
        AddTajhiz(32, "Tbl_Factory", null);
        AddTajhiz(33, "Tbl_ThreePhaseType", null);
        AddTajhiz(34, "Tbl_RecloserAction", null);
        AddTajhiz(35, "Tbl_MPFeederKey", null);
        AddTajhiz(8, "Tbl_DisconnectGroup", null);
        AddTajhiz(9, "Tbl_DisconnectGroupSet", null);
        AddTajhiz(10, "Tbl_DisconnectReason", null);
        AddTajhiz(11, "Tbl_DisconnectReasonReason", null);
        AddTajhiz(13, "Tbl_City", null);
        AddTajhiz(27, "Tbl_CallStatus", null);
        AddTajhiz(17, "Tbl_UndoneWorkReason", null);
        AddTajhiz(18, "Tbl_ErjaReason", null);
        AddTajhiz(37, "Tbl_Master", null);
    }

    private static void AddTajhiz(int aTypeId, String aTable, String aAreaFilter) {
        TAJHIZ.put(aTypeId, new String[]{aTable, aAreaFilter});
    }

    public static void Register(Procedures aProcs) {
        aProcs.Add("Homa.spGetTabletInfo", SyncProcs::GetTabletInfo);
        aProcs.Add("Homa.spGetTabletUser", SyncProcs::GetTabletUser);
        aProcs.Add("Homa.spGetTabletUserAbility", SyncProcs::GetTabletUserAbility);
        aProcs.Add("Homa.spGetTajhiz", SyncProcs::GetTajhiz);
        aProcs.Add("Homa.spGetConfig", (aCall, aStore) -> aStore.Query("SELECT * FROM Tbl_Config ORDER BY ConfigId"));
        aProcs.Add("Homa.spGetAppVersion", (aCall, aStore) -> aStore.Query("SELECT * FROM Tbl_Version ORDER BY AppId"));
        aProcs.Add("Homa.spGetAppChunkNo", SyncProcs::GetAppChunkNo);
        aProcs.Add("Homa.spGetSQLScript", SyncProcs::GetSQLScript);
        aProcs.Add("Homa.spGetServerDateTime", (aCall, aStore) ->
                aStore.Query("SELECT FORMATDATETIME(LOCALTIMESTAMP, 'yyyy-MM-dd HH:mm:ss') AS ServerDateTime"));
    }

    /** The area of the confirmed tablet aHardwareId; null for any other tablet. */
    public static Long GetConfirmedArea(Store aStore, String aHardwareId) throws Exception {
        Object lAreaId = aStore.Value("SELECT AreaId FROM Tbl_Tablet WHERE HardwareId = ? AND TabletStatusId = 4 AND IsDeleted = 0", aHardwareId);
        return lAreaId == null ? null : ((Number) lAreaId).longValue();
    }

    /** aReply for the confirmed tablet aHardwareId; its columns with no rows for any other tablet. */
    private static Reply ForConfirmed(Store aStore, String aHardwareId, Reply aReply) throws Exception {
        return GetConfirmedArea(aStore, aHardwareId) == null ? aReply.NoRows() : aReply;
    }

    /** exec [Homa].[spGetTabletInfo] 'HW' */
    private static Reply GetTabletInfo(ExecCall aCall, Store aStore) throws Exception {
        return aStore.Query("SELECT * FROM Tbl_Tablet WHERE HardwareId = ?", aCall.Get(0));
    }

    /** exec Homa.spGetTabletUser 'HW','maxUpdateDT',AreaId */
    private static Reply GetTabletUser(ExecCall aCall, Store aStore) throws Exception {
        return ForConfirmed(aStore, aCall.Get(0), aStore.Query("SELECT * FROM Tbl_TabletUser WHERE BaseAreaId = ? AND UpdateDT > ? ORDER BY TabletUserId",
                aCall.GetLong(2), Store.Since(aCall.Get(1))));
    }

    /** exec Homa.spGetTabletUserAbility 'maxUpdateDT','HW': abilities of the users of the tablet's area. */
    private static Reply GetTabletUserAbility(ExecCall aCall, Store aStore) throws Exception {
        // no area (no rows) for a tablet that isn't confirmed
        Long lAreaId = GetConfirmedArea(aStore, aCall.Get(1));
        return aStore.Query("SELECT * FROM Tbl_TabletUserAbility WHERE AreaId = ? AND UpdateDT > ? ORDER BY TabletUserAbilityId",
                lAreaId, Store.Since(aCall.Get(0)));
    }

    /** exec Homa.spGetTajhiz typeId,'maxUpdateDT','HW'[,AreaId] */
    private static Reply GetTajhiz(ExecCall aCall, Store aStore) throws Exception {
        String[] lTable = TAJHIZ.get(aCall.GetLong(0).intValue());
        if (lTable == null) throw new Exception("unknown spGetTajhiz type " + aCall.Get(0));
        String lSql = "SELECT * FROM " + lTable[0] + " WHERE UpdateDT > ?";
        Long lAreaId = aCall.GetLong(3);
        Reply lRows = lTable[1] != null && lAreaId != null
                ? aStore.Query(lSql + " AND " + lTable[1] + " ORDER BY 1", Store.Since(aCall.Get(1)), lAreaId)
                : aStore.Query(lSql + " ORDER BY 1", Store.Since(aCall.Get(1)));
        return ForConfirmed(aStore, aCall.Get(2), lRows);
    }

    /** exec [Homa].spGetAppChunkNo i,'AppNo': chunk i of the published app, RowId = AppNo*100000+i. */
    private static Reply GetAppChunkNo(ExecCall aCall, Store aStore) throws Exception {
        return aStore.Query("SELECT c.AppNo * 100000 + c.ChunkNo AS RowId, c.AppNo, c.Version, c.Data AS data FROM AppChunk c"
                        + " JOIN Tbl_Version v ON v.AppId = CAST(c.AppNo AS VARCHAR) AND v.Version = c.Version WHERE c.ChunkNo = ? AND c.AppNo = ?",
                aCall.GetLong(0), aCall.GetLong(1));
    }

    /** exec [Homa].[spGetSQLScript] 'HW',IsBefore,'maxUpdateDT': scripts for this tablet or for all. */
    private static Reply GetSQLScript(ExecCall aCall, Store aStore) throws Exception {
        String lHardwareId = aCall.Get(0);
        return ForConfirmed(aStore, lHardwareId, aStore.Query("SELECT SQLScriptId, IsBefore, SQLScript, UpdateDT, IsDeleted FROM Tbl_SQLScript"
                        + " WHERE (HardwareId IS NULL OR HardwareId = ?) AND IsBefore = ? AND UpdateDT > ? ORDER BY SQLScriptId",
                lHardwareId, aCall.GetLong(1), Store.Since(aCall.Get(2))));
    }
}
