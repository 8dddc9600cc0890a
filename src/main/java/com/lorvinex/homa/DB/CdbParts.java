/*
 * Makes sure TblJobParts and TblJobParts_Temp exist and adds Masrafi and PartPrice to any existing
 * copies that lack them. It then registers two queries: the parts of one job within one part
 * scope, and factories per generic part with a blank entry. Every schema statement discards its
 * own Throwable, so each later step still runs.
 */
package com.lorvinex.homa.DB;

import com.lorvinex.homa.Classes.CAppEnums;
import com.lorvinex.taclibrary.DataHelpers.DataProducer;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;

public class CdbParts extends DataProducer
{


    public CdbParts(long aJobId, CAppEnums.PartScopes aPartScope)
    {
        String lSQL;

        try{
            // Integer quantity columns per part row, keyed by a text GUID. ON CONFLICT REPLACE
            // turns an insert with an existing JobPartGuid into a full replacement of that row.
            lSQL = "CREATE TABLE IF NOT EXISTS TblJobParts (JobPartGuid TEXT PRIMARY KEY ON CONFLICT REPLACE," +
                    "JobId INTEGER," +
                    "GenericPartId INTEGER," +
                    "Mansubeh_Used_Draft INTEGER," +
                    "Mansubeh_Used_NoDraft INTEGER," +
                    "Mansubeh_New_Draft INTEGER," +
                    "Mansubeh_New_NoDraft INTEGER," +
                    "Masrafi INTEGER," +
                    "Barkenar INTEGER," +
                    "Zayeaat INTEGER," +
                    "Serghat INTEGER," +
                    "Comments," +
                    "FactoryId INTEGER," +
                    "BuildYear INTEGER," +
                    "PartPrice INTEGER)";
            DatabaseHelper.ExecNoneQuery(lSQL);
        }
        catch (Throwable ex){}

        try{
            // Same columns as TblJobParts, plus a trailing IsDelete flag.
            lSQL = "CREATE TABLE IF NOT EXISTS TblJobParts_Temp (JobPartGuid TEXT PRIMARY KEY ON CONFLICT REPLACE," +
                    "JobId INTEGER," +
                    "GenericPartId INTEGER," +
                    "Mansubeh_Used_Draft INTEGER," +
                    "Mansubeh_Used_NoDraft INTEGER," +
                    "Mansubeh_New_Draft INTEGER," +
                    "Mansubeh_New_NoDraft INTEGER," +
                    "Masrafi INTEGER," +
                    "Barkenar INTEGER," +
                    "Zayeaat INTEGER," +
                    "Serghat INTEGER," +
                    "Comments," +
                    "FactoryId INTEGER," +
                    "BuildYear INTEGER," +
                    "PartPrice INTEGER," +
                    "IsDelete BOOLEAN)";
            DatabaseHelper.ExecNoneQuery(lSQL);
        }
        catch (Throwable ex){}

        try{
            // On a table just created above, the column already exists, so the ALTER throws and
            // the error is ignored. Only an existing table lacking the column gains it, added at
            // the end of its column list.
            lSQL = "ALTER TABLE TblJobParts_Temp ADD COLUMN Masrafi INTEGER";
            DatabaseHelper.ExecNoneQuery(lSQL);
        }
        catch (Throwable ex){}

        try{
            lSQL = "ALTER TABLE TblJobParts ADD COLUMN Masrafi INTEGER";
            DatabaseHelper.ExecNoneQuery(lSQL);
        }
        catch (Throwable ex){}

        try{
            lSQL = "ALTER TABLE TblJobParts_Temp ADD COLUMN PartPrice INTEGER";
            DatabaseHelper.ExecNoneQuery(lSQL);
        }
        catch (Throwable ex){}

        try{
            lSQL = "ALTER TABLE TblJobParts ADD COLUMN PartPrice INTEGER";
            DatabaseHelper.ExecNoneQuery(lSQL);
        }
        catch (Throwable ex){}


        // PartScopeId is compared to the enum's value as quoted text, and the join drops parts
        // that are missing from Tbl_GenericPart. IsDelete = 0 excludes both deleted rows and rows
        // where IsDelete is NULL.
        AddQuery(
                "ViewParts",
                "SELECT * FROM TblJobParts_Temp t1 INNER JOIN Tbl_GenericPart t2 ON t1.GenericPartId = t2.GenericPartId",
                "",
                "t1.JobId = " + aJobId + " AND t2.PartScopeId = '" + aPartScope.getValue() + "'  AND IsDelete = 0",
                "t1.GenericPartId");

        // Adds a blank entry with FactoryId 0 and aliases FactoryId as _id for Android cursor
        // adapters. Only links whose IsDeleted equals the text '0' are kept. The outer SELECT
        // lists only _id, FactoryId and Factory, so GenericPartId is not in the result.
        AddQuery(
                "ViewFactory",
                "SELECT FactoryId AS _id, FactoryId, Factory FROM " +
                        "\t(" +
                        "\t\tSELECT 0 AS FactoryId, '' AS Factory, 0 AS GenericPartId" +
                        "\t\tUNION" +
                        "\t\tSELECT Tbl_PartFactory.FactoryId, Tbl_Factory.Factory, Tbl_PartFactory.GenericPartId" +
                        "\t\tFROM Tbl_PartFactory INNER JOIN Tbl_Factory ON Tbl_PartFactory.FactoryId = Tbl_Factory.FactoryId" +
                        "\t\tWHERE Tbl_PartFactory.IsDeleted = '0'" +
                        "\t)",
                "FactoryId=-1",
                "",
                "FactoryId");
    }


}
