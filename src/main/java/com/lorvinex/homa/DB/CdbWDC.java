/*
 * Registers four queries over the MP posts, MP feeders, LP posts and LP feeders of one area. Each
 * query adds a placeholder row whose id is 0, whose name is empty and whose AreaId is the given
 * area.
 */
package com.lorvinex.homa.DB;

import com.lorvinex.taclibrary.DataHelpers.DataProducer;

public class CdbWDC extends DataProducer {

    public CdbWDC(long aAreaId) {

        // The placeholder's AreaId is the quoted aAreaId, the same text the condition compares
        // with, so it passes the area filter. For example, aAreaId 7 gives placeholder AreaId '7'
        // and the condition AreaId = '7'. The parent ids in the placeholders (MPPostId,
        // MPFeederId, LPPostId) are 0.
        AddQuery("Tbl_MPPost",
                "SELECT * FROM (" +
                        "\tSELECT 0 AS MPPostId, '' AS MPPostName, '" + aAreaId + "' AS AreaId " +
                        "\tUNION " +
                        "\tSELECT MPPostId, MPPostName, AreaId FROM Tbl_MPPost " +
                        "\t) ",
                "",
                "AreaId = '" + aAreaId + "'",
                "MPPostId",
                "MPPostName");

        // Unlike Tbl_MPPost, this query and the two LP queries also pass a third argument of the
        // form id=-1.
        AddQuery("Tbl_MPFeeder",
                "SELECT * FROM (" +
                        "\tSELECT 0 AS MPFeederId, '' AS MPFeederName, '" + aAreaId + "' AS AreaId, 0 AS MPPostId " +
                        "\tUNION " +
                        "\tSELECT MPFeederId, MPFeederName, AreaId, MPPostId FROM Tbl_MPFeeder " +
                        "\t) ",
                "MPFeederId=-1",
                "AreaId = '" + aAreaId + "'",
                "MPFeederId",
                "MPFeederName");

        AddQuery("Tbl_LPPost",
                "SELECT * FROM (" +
                        "\tSELECT 0 AS LPPostId, '' AS LPPostName, '" + aAreaId + "' AS AreaId, 0 AS MPFeederId " +
                        "\tUNION " +
                        "\tSELECT LPPostId, LPPostName, AreaId, MPFeederId FROM Tbl_LPPost " +
                        "\t) ",
                "LPPostId=-1",
                "AreaId = '" + aAreaId + "'",
                "LPPostId",
                "LPPostName");

        AddQuery("Tbl_LPFeeder",
                "SELECT * FROM (" +
                        "\tSELECT 0 AS LPFeederId, '' AS LPFeederName, '" + aAreaId + "' AS AreaId, 0 AS LPPostId " +
                        "\tUNION " +
                        "\tSELECT LPFeederId, LPFeederName, AreaId, LPPostId FROM Tbl_LPFeeder " +
                        "\t) ",
                "LPFeederId=-1",
                "AreaId = '" + aAreaId + "'",
                "LPFeederId",
                "LPFeederName");

    }
}
