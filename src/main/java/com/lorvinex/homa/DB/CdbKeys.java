/*
 * Prepares the job key tables and registers queries over them, with the key view bound to the job
 * and step given to the constructor. Both key tables are keyed by JobKeyGuid with replace on
 * conflict, and every schema error is ignored.
 */
package com.lorvinex.homa.DB;

import com.lorvinex.taclibrary.DataHelpers.DataProducer;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;

public class CdbKeys extends DataProducer {

	public CdbKeys(long aJobId, int aStepNumber) {
		
		super();
		
		String lSQL;
		
		try {
			lSQL = "CREATE TABLE IF NOT EXISTS TblJobKeys (JobKeyGuid TEXT PRIMARY KEY ON CONFLICT REPLACE," +
					"JobId INTEGER,StepNumber INTEGER,MPFeederKeyId INTEGER,KeyStatus TEXT," +
					"KeyInfo TEXT)";
			DatabaseHelper.ExecNoneQuery(lSQL);		
		} catch (Throwable e) {}
		
		try {
			lSQL = "CREATE TABLE IF NOT EXISTS TblJobKeys_Temp (JobKeyGuid TEXT PRIMARY KEY ON CONFLICT REPLACE," +
					"JobId INTEGER,StepNumber INTEGER,MPFeederKeyId INTEGER,KeyStatus TEXT," +
					"KeyInfo TEXT,IsDelete BOOLEAN)";
			DatabaseHelper.ExecNoneQuery(lSQL);		
		} catch (Throwable e) {}

		// Each ALTER fails and is ignored when the column already exists
		try {
			lSQL = "ALTER TABLE TblJobKeys ADD COLUMN IsFinalKeyState BOOLEAN";
			DatabaseHelper.ExecNoneQuery(lSQL);
		} catch (Throwable e) {}

		try {
			lSQL = "ALTER TABLE TblJobKeys_Temp ADD COLUMN IsFinalKeyState BOOLEAN";
			DatabaseHelper.ExecNoneQuery(lSQL);		
		} catch (Throwable e) {}
		
		AddQuery("Tbl_MPCloserType",
				"SELECT * FROM Tbl_MPCloserType",
				"",
				"IsDeleted IN (0,'0')",
				"MPCloserTypeId");

		// IFNULL(NULLIF(StepNumber,''),0) reads a null or empty StepNumber as 0, so such rows
		// match when aStepNumber is 0. aJobId and aStepNumber are written into the text, so
		// another job or step needs a new instance.
		AddQuery("ViewKeys",
				"SELECT * FROM TblJobKeys_Temp t1 INNER JOIN Tbl_MPFeederKey t2 ON t1.MPFeederKeyId = t2.MPFeederKeyId",
				"",
				"t1.JobId = " + aJobId + " AND IFNULL(NULLIF(StepNumber,''),0) = " + aStepNumber + " AND IsDelete = 0",
				"t1.MPFeederKeyId");
	}

}
