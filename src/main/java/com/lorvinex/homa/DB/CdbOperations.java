/*
 * Creates TblJobOperations and its _Temp copy if absent, the copy adding IsDelete, and registers a
 * ViewOperations query for the job passed to the constructor. Errors from the CREATE statements
 * are silently discarded.
 */
package com.lorvinex.homa.DB;

import com.lorvinex.taclibrary.DataHelpers.DataProducer;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;

public class CdbOperations extends DataProducer
{
    public CdbOperations(long aJobId)
    {
        String lSQL;

        try{
            lSQL = "CREATE TABLE IF NOT EXISTS TblJobOperations (JobOperationGuid TEXT PRIMARY KEY ON CONFLICT REPLACE," +
                                                                     "JobId INTEGER," +
                                                                     "ErjaOperationId INTEGER)";
           DatabaseHelper.ExecNoneQuery(lSQL);
        }
        catch (Throwable ex){}

        try{
            lSQL = "CREATE TABLE IF NOT EXISTS TblJobOperations_Temp (JobOperationGuid TEXT PRIMARY KEY ON CONFLICT REPLACE," +
                                                                         "JobId INTEGER," +
                                                                        "ErjaOperationId INTEGER," +
                                                                        "IsDelete BOOLEAN)";
            DatabaseHelper.ExecNoneQuery(lSQL);
        }
        catch (Throwable ex){}


        // The INNER JOIN drops rows whose ErjaOperationId has no Tbl_ErjaOperation match. IsDelete
        // = 0 excludes rows set to 1 and also rows whose IsDelete is NULL. aJobId is embedded in
        // the condition as a number.
        AddQuery(
                "ViewOperations",
                "SELECT * FROM TblJobOperations_Temp t1 INNER JOIN Tbl_ErjaOperation t2 ON t1.ErjaOperationId = t2.ErjaOperationId",
                "",
                "t1.JobId = " + aJobId + " AND IsDelete = 0",
                "t1.ErjaOperationId");
    }

}
