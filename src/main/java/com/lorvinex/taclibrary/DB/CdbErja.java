/*
 * Registers three lookup queries through the inherited AddQuery, each keyed by table name with its
 * id column aliased as _id. Each query unions a placeholder row with id 0 and empty text onto the
 * table's rows, so lists built from them contain a blank choice; the first two sort by text,
 * placing that blank before any non-empty name.
 */
package com.lorvinex.taclibrary.DB;

import com.lorvinex.taclibrary.DataHelpers.DataProducer;

public class CdbErja extends DataProducer {
	public CdbErja(){
		String lQry = "SELECT ReferToId AS _id, * FROM (";
		lQry += "\tSELECT 0 AS ReferToId, '' AS ReferTo ";
		lQry += "\tUNION ";
		lQry += "\tSELECT ReferToId, ReferTo FROM Tbl_ReferTo ";
		lQry += "\t) ORDER BY ReferTo";
		AddQuery("Tbl_ReferTo", lQry, "", "", "ReferToId");

		lQry = "SELECT NetworkTypeId AS _id, * FROM (";
		lQry += "\tSELECT 0 AS NetworkTypeId, '' AS NetworkType ";
		lQry += "\tUNION ";
		lQry += "\tSELECT NetworkTypeId, NetworkType FROM Tbl_NetworkType ";
		lQry += "\t) ORDER BY NetworkType";
		AddQuery("Tbl_NetworkType", lQry, "", "", "NetworkTypeId");

		// Unlike the two above, this query has no ORDER BY, and each reason also carries its
		// NetworkTypeId.
		lQry = "SELECT ErjaReasonId AS _id, * FROM (";
		lQry += "\tSELECT 0 AS ErjaReasonId, '' AS ErjaReason, 0 AS NetworkTypeId ";
		lQry += "\tUNION ";
		lQry += "\tSELECT ErjaReasonId, ErjaReason, NetworkTypeId FROM Tbl_ErjaReason ";
		lQry += "\t)";
		AddQuery("Tbl_ErjaReason", lQry, "", "", "ErjaReasonId");
	}
}
