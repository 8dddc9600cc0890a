/*
 * Adds two columns to Tbl_DisconnectReason and then registers queries over reference tables and
 * the job tables. Most queries UNION a placeholder row, with id 0 and empty text, into the real
 * rows, so id 0 always has a row with an empty label. Several queries carry the condition
 * IsDeleted IN (0,'0'), which matches the flag whether it is stored as an integer or as text.
 */
package com.lorvinex.homa.DB;

import com.lorvinex.taclibrary.DataHelpers.DataProducer;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;

public class CdbOutage extends DataProducer
{


    public CdbOutage()
    {

        String lSQL;

        try{
            // Each ALTER has its own try. Once a column exists, its ALTER throws a
            // duplicate-column error that is discarded, and the other ALTER still runs.
            lSQL = "ALTER TABLE Tbl_DisconnectReason ADD COLUMN EnsheabCurrentValue INTEGER";
            DatabaseHelper.ExecNoneQuery(lSQL);
        }
        catch (Throwable ex){}

        try{
            lSQL = "ALTER TABLE Tbl_DisconnectReason ADD COLUMN EnsheabFazCount INTEGER";
            DatabaseHelper.ExecNoneQuery(lSQL);
        }
        catch (Throwable ex){}

        AddQuery("Tbl_DisconnectGroup",
                "SELECT * FROM (SELECT 0 AS DisconnectGroupId, '' AS DisconnectGroup UNION SELECT DisconnectGroupId, DisconnectGroup FROM Tbl_DisconnectGroup)",
                "",
                "",
                "DisconnectGroupId");

        // Two placeholder rows, one with IsWanted 0 and one with IsWanted 1, so a blank entry with
        // id 0 exists for both IsWanted values.
        AddQuery("Tbl_DisconnectGroupSet",
                "SELECT * FROM (SELECT 0 AS IsWanted, 0 AS DisconnectGroupSetId, '' AS DisconnectGroupSet, 0 AS DisconnectGroupId " +
                        "UNION SELECT 1 AS IsWanted, 0 AS DisconnectGroupSetId, '' AS DisconnectGroupSet, 0 AS DisconnectGroupId " +
                        "UNION SELECT IsWanted, DisconnectGroupSetId, DisconnectGroupSet, DisconnectGroupId FROM Tbl_DisconnectGroupSet)",
                "",
                "",
                "DisconnectGroupSetId");

        // The placeholder supplies NULL for both Ensheab columns so that its column count matches
        // the second SELECT, as UNION requires. Description is renamed to DisconnectReason to line
        // up with the placeholder's column name.
        AddQuery("Tbl_DisconnectReason",
                "SELECT * FROM (SELECT 0 AS DisconnectReasonId, '' AS DisconnectReason, 0 AS DisconnectGroupSetId, NULL AS EnsheabCurrentValue, NULL AS EnsheabFazCount " +
                        "UNION SELECT DisconnectReasonId, Description AS DisconnectReason, DisconnectGroupSetId, EnsheabCurrentValue, EnsheabFazCount FROM Tbl_DisconnectReason)",
                "",
                "",
                "DisconnectReasonId");

        AddQuery("Tbl_DisconnectReasonReason",
                "SELECT * FROM (SELECT 0 AS DisconnectReasonReasonId, '' AS DisconnectReasonReason, 0 AS DisconnectGroupSetId " +
                        "UNION SELECT DisconnectReasonReasonId, Description AS DisconnectReasonReason, DisconnectGroupSetId FROM Tbl_DisconnectReasonReason)",
                "",
                "",
                "DisconnectReasonReasonId");

        // The placeholder's IsDeleted is 0, so it passes the IsDeleted condition like any
        // undeleted row.
        AddQuery("Tbl_OCEFRelayAction",
                "SELECT * FROM (" +
                        "\tSELECT 0 AS OCEFRelayActionId, '' AS OCEFRelayAction, 0 AS IsDeleted" +
                        "\tUNION " +
                        "\tSELECT OCEFRelayActionId, OCEFRelayAction, IsDeleted FROM Tbl_OCEFRelayAction)",
                "",
                "IsDeleted IN (0,'0')",
                "OCEFRelayActionId");

        AddQuery("Tbl_RecloserAction",
                "SELECT * FROM (" +
                        "\tSELECT 0 AS RecloserActionId, '' AS RecloserAction, 0 AS IsDeleted" +
                        "\tUNION " +
                        "\tSELECT RecloserActionId, RecloserAction, IsDeleted FROM Tbl_RecloserAction)",
                "",
                "IsDeleted IN (0,'0')",
                "RecloserActionId");

        AddQuery("Tbl_MPCloserType",
                "SELECT * FROM (" +
                        "\tSELECT 0 AS MPCloserTypeId, '' AS MPCloserType, 0 AS IsDeleted" +
                        "\tUNION " +
                        "\tSELECT MPCloserTypeId, MPCloserType, IsDeleted FROM Tbl_MPCloserType)",
                "",
                "IsDeleted IN (0,'0')",
                "MPCloserTypeId");

        // Tbl_Weather and Tbl_Shalter get no placeholder row, so only their stored rows with
        // IsDeleted 0 or '0' match.
        AddQuery("Tbl_Weather",
                "SELECT * FROM Tbl_Weather",
                "",
                "IsDeleted IN (0,'0')",
                "WeatherId");

        AddQuery("Tbl_Shalter",
                "SELECT * FROM Tbl_Shalter",
                "",
                "IsDeleted IN (0,'0')",
                "ShalterId");

        // Here the deleted-flag and SpecTypeId tests sit inside the subquery, so they filter only
        // TblSpec rows and never the placeholder. The outer ORDER BY puts SpecId 0 before any
        // positive id.
        AddQuery("TblSpec",
                "SELECT * FROM (" +
                "\tSELECT 0 AS SpecId, '' AS SpecValue " +
                "\tUNION " +
                "\tSELECT SpecId, SpecValue FROM TblSpec " +
                "   WHERE IsDeleted IN (0,'0') AND SpecTypeId IN (105,'105') )" +
                "ORDER BY SpecId",
                "",
                "",
                "SpecId");

        // Keyed by AmperId, with no placeholder row.
        AddQuery("Tbl_ThreePhaseType",
                "SELECT * FROM Tbl_ThreePhaseType",
                "",
                "IsDeleted IN (0,'0')",
                "AmperId");

        // Exposes NetworkTypeId again as _id, the column name Android's CursorAdapter requires.
        // Ordering by NetworkType puts the empty placeholder name before any non-empty name.
        AddQuery("Tbl_NetworkType",
                "SELECT NetworkTypeId AS _id, * FROM (" +
                        "\tSELECT 0 AS NetworkTypeId, '' AS NetworkType " +
                        "\tUNION " +
                        "\tSELECT NetworkTypeId, NetworkType FROM Tbl_NetworkType " +
                        "\t) " +
                        "ORDER BY NetworkType",
                "",
                "",
                "NetworkTypeId");

        // Tbl_MyJobs and Tbl_MyJobStatus pass JobId = -1 as their third argument and an empty
        // fourth, the reverse of the reference queries above.
        AddQuery("Tbl_MyJobs",
                 "SELECT * FROM Tbl_MyJobs",
                 "JobId = -1",
                 "",
                 "JobId");

        AddQuery("Tbl_MyJobStatus",
                "SELECT * FROM Tbl_MyJobStatus",
                "JobId = -1",
                "",
                "JobId");
    }



}
