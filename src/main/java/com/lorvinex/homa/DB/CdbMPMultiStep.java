/*
 * Creates two tables if they are absent: TblMPMultiStep and TblMPMultiStep_Temp, which has the
 * same columns plus IsDelete. Both key rows by a text GUID with ON CONFLICT REPLACE, so writing an
 * existing GUID replaces the whole row. The class registers no queries. Each CREATE sits in its
 * own try whose catch discards any Throwable without logging, so a failed first statement still
 * lets the second run.
 */
package com.lorvinex.homa.DB;

import com.lorvinex.taclibrary.DataHelpers.DataProducer;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;

public class CdbMPMultiStep extends DataProducer
{
    public CdbMPMultiStep()
    {
        String lSQL;


        try{
            // ConnectDatePersian, ConnectTime and Comments have no declared type, so SQLite gives
            // them no affinity and keeps each value as stored. IF NOT EXISTS leaves an existing
            // table untouched, so columns added to this statement would not reach a table that
            // already exists.
            lSQL = "CREATE TABLE IF NOT EXISTS TblMPMultiStep (MPMultiStepGuid TEXT PRIMARY KEY ON CONFLICT REPLACE," +
                                                            "JobId INTEGER," +
                                                            "StepNumber INTEGER," +
                                                            "ConnectDatePersian," +
                                                            "ConnectTime," +
                                                            "CurrentValue FLOAT," +
                                                            "IsNotConnect BOOLEAN," +
                                                            "IsManovr BOOLEAN," +
                                                            "MPPostId INTEGER," +
                                                            "MPFeederId INTEGER," +
                                                            "OffTransCount INTEGER, " +
                                                            "OnTransCount INTEGER," +
                                                            "Comments," +
                                                            "OCEFRelayActionId INTEGER)";
            DatabaseHelper.ExecNoneQuery(lSQL);
        }
        catch (Throwable ex){}

        try{
            // The first fourteen columns match TblMPMultiStep in name and order, with IsDelete
            // added last.
            lSQL = "CREATE TABLE IF NOT EXISTS TblMPMultiStep_Temp (MPMultiStepGuid TEXT PRIMARY KEY ON CONFLICT REPLACE," +
                                                                "JobId INTEGER," +
                                                                "StepNumber INTEGER," +
                                                                "ConnectDatePersian," +
                                                                "ConnectTime," +
                                                                "CurrentValue FLOAT," +
                                                                "IsNotConnect BOOLEAN," +
                                                                "IsManovr BOOLEAN," +
                                                                "MPPostId INTEGER," +
                                                                "MPFeederId INTEGER," +
                                                                "OffTransCount INTEGER, " +
                                                                "OnTransCount INTEGER," +
                                                                "Comments," +
                                                                "OCEFRelayActionId INTEGER," +
                                                                "IsDelete BOOLEAN)";
            DatabaseHelper.ExecNoneQuery(lSQL);
        }
        catch (Throwable ex){}
    }

}
