/*
 * Prepares the local job tables and registers the named queries that read them. The constructor
 * creates or widens each table, catching every error from these schema statements so a repeated
 * run on an existing database does no harm, then calls AddQuery for the job lists, lookup lists
 * and crew tables. Jobs arrive in TblJobMonitoring and are merged into Tbl_MyJobs by the SQL
 * strings the public methods return; these methods do not run the SQL. Statuses are kept apart in
 * Tbl_MyJobStatus, keyed by JobId, so replacing Tbl_MyJobs rows leaves them intact.
 */
package com.lorvinex.homa.DB;

import com.lorvinex.homa.Classes.CAppEnums;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.DataHelpers.DataProducer;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;

public class CdbJob extends DataProducer {
	
	public CdbJob() {

		String lSQL;
		
		// Each ALTER fails and is ignored when the column already exists
		try {
			// A new table already has SpecialInfo and SpecialInfoColor, so the first ALTER below
			// throws, and because both ALTERs share this try, the SpecialInfoColor ALTER runs only
			// when the SpecialInfo one succeeds.
			lSQL = "CREATE TABLE IF NOT EXISTS Tbl_MyJobs (JobId INTEGER PRIMARY KEY ASC ON CONFLICT REPLACE," +
					"OutageTypeId INTEGER,RequestId INTEGER,ErjaRequestId INTEGER,AreaId INTEGER,ReferToId INTEGER," +
					"JobStatusId INTEGER,DataEntryDT,DataEntryDatePersian,DataEntryTime,IsDuplicate BOOLEAN," +
					"DuplicatedRequestId INTEGER,OutageType,JobStatus,ReferTo,RequestNumber INTEGER," +
					"SubscriberName,Telephone,Mobile,IsTamir,Score INTEGER,MPFeederId INTEGER," +
					"LPPostId INTEGER,LPFeederId INTEGER,IsRemoved BOOLEAN,RequestInfo TEXT," +
					"DisconnectDT,DisconnectDatePersian,DisconnectTime,SpecialInfo TEXT,SpecialInfoColor TEXT," +
					"Priority INTEGER,IsSendFromControlCenter BOOLEAN,NetworkTypeId INTEGER,ErjaReasonId INTEGER)";
			DatabaseHelper.ExecNoneQuery(lSQL);
			lSQL = "ALTER TABLE Tbl_MyJobs ADD COLUMN SpecialInfo TEXT";
			DatabaseHelper.ExecNoneQuery(lSQL);
			lSQL = "ALTER TABLE Tbl_MyJobs ADD COLUMN SpecialInfoColor TEXT";
			DatabaseHelper.ExecNoneQuery(lSQL);
		} catch (Throwable e) {}

		try {
			lSQL = "ALTER TABLE Tbl_MyJobs ADD COLUMN Priority INTEGER";
			DatabaseHelper.ExecNoneQuery(lSQL);
		} catch (Throwable e) {}

		try {
			lSQL = "ALTER TABLE Tbl_MyJobs ADD COLUMN IsSendFromControlCenter BOOLEAN";
			DatabaseHelper.ExecNoneQuery(lSQL);
		} catch (Throwable e) {}

		try {
			lSQL = "ALTER TABLE Tbl_MyJobs ADD COLUMN NetworkTypeId INTEGER";
			DatabaseHelper.ExecNoneQuery(lSQL);
		} catch (Throwable e) {}

		try {
			lSQL = "ALTER TABLE Tbl_MyJobs ADD COLUMN ErjaReasonId INTEGER";
			DatabaseHelper.ExecNoneQuery(lSQL);
		} catch (Throwable e) {}

		// Runs before TblJobMonitoring is registered, because UpdateMyJobsQuery selects
		// SpecialInfo and SpecialInfoColor from that table.
		AddNewMonitoringColumns();

		try {
			lSQL = "CREATE TABLE IF NOT EXISTS TblEkipStartMove (EkipStartMoveId INTEGER PRIMARY KEY ASC ON CONFLICT REPLACE," +
				"OnCallId INTEGER,JobId INTEGER,StartMoveDT,StartMoveDatePersian,StartMoveTime," +
				"CallStatusId INTEGER,Comment,IsEndWork BOOLEAN,EndWorkReason," +
				"MasterId INTEGER,Member1Id INTEGER,Member2Id INTEGER,Member3Id INTEGER,Member4Id INTEGER)";
			DatabaseHelper.ExecNoneQuery(lSQL);
		} catch (Throwable e) {}

		try {
			lSQL = "ALTER TABLE TblEkipStartMove ADD COLUMN MasterId INTEGER";
			DatabaseHelper.ExecNoneQuery(lSQL);
		} catch (Throwable e) {}

		try {
			lSQL = "ALTER TABLE TblEkipStartMove ADD COLUMN Member1Id INTEGER";
			DatabaseHelper.ExecNoneQuery(lSQL);
		} catch (Throwable e) {}

		try {
			lSQL = "ALTER TABLE TblEkipStartMove ADD COLUMN Member2Id INTEGER";
			DatabaseHelper.ExecNoneQuery(lSQL);
		} catch (Throwable e) {}

		try {
			lSQL = "ALTER TABLE TblEkipStartMove ADD COLUMN Member3Id INTEGER";
			DatabaseHelper.ExecNoneQuery(lSQL);
		} catch (Throwable e) {}

		try {
			lSQL = "ALTER TABLE TblEkipStartMove ADD COLUMN Member4Id INTEGER";
			DatabaseHelper.ExecNoneQuery(lSQL);
		} catch (Throwable e) {}

		try {
			// The CREATE has no Comment column, so the ALTER after it adds Comment to new and
			// older tables alike, while the IsDisconnectMPFeeder and IsAbilityOK ALTERs below only
			// succeed on tables created without them.
			lSQL = "CREATE TABLE IF NOT EXISTS TblEkipArrive (EkipArriveId INTEGER PRIMARY KEY ASC ON CONFLICT REPLACE," +
					"OnCallId INTEGER,JobId INTEGER,ArriveDT,ArriveDatePersian,ArriveTime,EstimatedConnectDT," +
					"OutageTypeId INTEGER,DisconnectGroupId INTEGER,DisconnectGroupSetId INTEGER,GpsX REAL,GpsY REAL," +
					"ErjaNetworkTypeId INTEGER,ErjaReasonId INTEGER,IsDisconnectMPFeeder BOOLEAN,IsAbilityOK BOOLEAN)";
			DatabaseHelper.ExecNoneQuery(lSQL);
			lSQL = "ALTER TABLE TblEkipArrive ADD COLUMN Comment TEXT";
			DatabaseHelper.ExecNoneQuery(lSQL);
		} catch (Throwable e) {}

		try {
			lSQL = "ALTER TABLE TblEkipArrive ADD COLUMN IsDisconnectMPFeeder BOOLEAN";
			DatabaseHelper.ExecNoneQuery(lSQL);
		} catch (Throwable e) {}

		try {
			lSQL = "ALTER TABLE TblEkipArrive ADD COLUMN IsAbilityOK BOOLEAN";
			DatabaseHelper.ExecNoneQuery(lSQL);
		} catch (Throwable e) {}

		try {
			lSQL = "CREATE TABLE IF NOT EXISTS TblEkipUndoneWork (EkipUndoneWorkId INTEGER PRIMARY KEY ASC ON CONFLICT REPLACE," +
					"OnCallId INTEGER,JobId INTEGER,DataEntryDT,DataEntryDatePersian,DataEntryTime," +
					"UndoneWorkReasonId INTEGER,Comment)";
			DatabaseHelper.ExecNoneQuery(lSQL);
		} catch (Throwable e) {}

		try {
			lSQL = "CREATE TABLE IF NOT EXISTS TblEkipUndoneWorkInfo (EkipUndoneWorkId INTEGER PRIMARY KEY ASC ON CONFLICT REPLACE," +
					"UndoneRadioId INTEGER, UndoneWorkReasonTypeId INTEGER, RelatedAreaId INTEGER," +
					"DuplicateRequestId INTEGER,DuplicateRequestInfo TEXT,UndoneReasonId INTEGER," +
					"ReferToId INTEGER, NetworkTypeId INTEGER, ErjaReasonId INTEGER," +
					"SubscriptionCode,SubscriberFileNo,SubscriberRamz,SerialNo_Contor,SerialNo_Polomb,SerialNo_Polomb_New)";
			DatabaseHelper.ExecNoneQuery(lSQL);
			lSQL = "ALTER TABLE TblEkipUndoneWorkInfo ADD COLUMN SerialNo_Polomb_New";
			DatabaseHelper.ExecNoneQuery(lSQL);
		} catch (Throwable e) {}

		try {
			// IsErjaWithDC is not in the CREATE above, so this ALTER is what adds it, even on a
			// new table.
			lSQL = "ALTER TABLE TblEkipUndoneWorkInfo ADD COLUMN IsErjaWithDC BOOLEAN";
			DatabaseHelper.ExecNoneQuery(lSQL);
		}
		catch (Throwable e) {}

		try {
			// Has no IF NOT EXISTS, so every run after the first throws and the catch ignores it.
			lSQL = "CREATE TABLE bundles (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value BLOB)";
			DatabaseHelper.ExecNoneQuery(lSQL);
		}
		catch (Throwable e) {}	

		try {
			lSQL = "CREATE TABLE IF NOT EXISTS TblRequestAllow (JobId INTEGER PRIMARY KEY ASC ON CONFLICT REPLACE," +
					"AllowStatusId INTEGER)";
			DatabaseHelper.ExecNoneQuery(lSQL);
		}
		catch (Throwable e) {}	

		try {
			lSQL = "CREATE TABLE IF NOT EXISTS Tbl_MyJobStatus (JobId INTEGER PRIMARY KEY ON CONFLICT REPLACE," +
					"JobStatusId INTEGER, JobStatus TEXT)";
			DatabaseHelper.ExecNoneQuery(lSQL);
		}
		catch (Throwable e) {}	

		// Copy the status of jobs that have no entry in Tbl_MyJobStatus yet
		try {
			// The LEFT JOIN with the IS NULL test picks only jobs that have no status row yet: a
			// job with JobId 7 and no row gets its JobStatusId and JobStatus copied, while a job
			// that already has a row keeps its stored status.
			lSQL = "INSERT INTO Tbl_MyJobStatus(JobId,JobStatusId,JobStatus) " +
				"SELECT t1.JobId,t1.JobStatusId,t1.JobStatus FROM Tbl_MyJobs t1 " +
				"LEFT JOIN Tbl_MyJobStatus t2 on t1.JobId = t2.JobId " +
				"WHERE t2.JobId IS NULL";
			DatabaseHelper.ExecNoneQuery(lSQL);
		}
		catch (Throwable e) {}

		AddQuery("TblJobMonitoring", "SELECT * FROM TblJobMonitoring", "", "", "JobId");
		
		// IFNULL gives a job with no status row the status id 1. The query leaves out rejected
		// jobs and jobs flagged by MarkRemovedJobsQuery, and the last argument orders by Score,
		// then Priority, both descending.
		AddQuery("Tbl_MyJobs",
				"SELECT * FROM " + 
				"(SELECT t1.*, " + 
				"IFNULL(t2.JobStatusId,1) AS CurrentJobStatusId, " + 
				"t2.JobStatus AS CurrentJobStatus " + 
				"FROM Tbl_MyJobs t1 " + 
				"LEFT JOIN Tbl_MyJobStatus t2 ON t1.JobId = t2.JobId " + 
				"WHERE (CurrentJobStatusId <> " + CAppEnums.JobStatus.Rejected.getValue() + " " + 
				"OR CurrentJobStatusId IS NULL) " +
				"AND IsRemoved = 0)",
				"",
				"",
				"JobId",
				"Score DESC, Priority DESC");

		// The UNION adds a row with id 0 and empty text to the stored rows, and IsDeleted IN
		// (0,'0') matches the flag whether it is stored as an integer or as text.
		AddQuery("Tbl_CallStatus",
				"SELECT * FROM " + 
						"(SELECT 0 AS CallStatusId, '' AS CallStatus, 0 AS IsDeleted " + 
						"UNION SELECT CallStatusId, CallStatus, IsDeleted FROM Tbl_CallStatus)",
						"", 
						"IsDeleted IN (0,'0')",
						"CallStatusId");
		
		// _id repeats AreaId under a second name. The WHERE keeps rows whose IsCenter is 0 or '0',
		// and the added blank row passes because its IsCenter is 0.
		AddQuery("Tbl_Area",
				"SELECT AreaId AS _id, * FROM " + 
				"(\tSELECT 0 AS AreaId, '' AS Area, 0 AS IsCenter, 0 AS Server121Id " + 
				"\tUNION " +
				"\tSELECT AreaId, Area, IsCenter, Server121Id FROM Tbl_Area " + 
				"\t) WHERE IsCenter IN (0,'0') ORDER BY Server121Id, IsCenter DESC, Area",
				"",
				"",
				"AreaId");

		AddQuery("Tbl_ReferTo",
				"SELECT ReferToId AS _id, * FROM " + 
				"(\tSELECT 0 AS ReferToId, '' AS ReferTo "  + 
				"\tUNION " + 
				"\tSELECT ReferToId, ReferTo FROM Tbl_ReferTo " + 
				"\t) ORDER BY ReferTo",
				"",
				"",
				"ReferToId");

		AddQuery("Tbl_NetworkType",
				"SELECT NetworkTypeId AS _id, * FROM " + 
				"(\tSELECT 0 AS NetworkTypeId, '' AS NetworkType " + 
				"\tUNION " +
				"\tSELECT NetworkTypeId, NetworkType FROM Tbl_NetworkType " + 
				"\t) ORDER BY NetworkType",
				"",
				"",
				"NetworkTypeId");

		AddQuery("Tbl_ErjaReason",
				"SELECT ErjaReasonId AS _id, * FROM " + 
				"(\tSELECT 0 AS ErjaReasonId, '' AS ErjaReason, 0 AS NetworkTypeId " + 
				"\tUNION " +
				"\tSELECT ErjaReasonId, ErjaReason, NetworkTypeId FROM Tbl_ErjaReason " + 
				"\t)",
				"",
				"",
				"ErjaReasonId");

		AddQuery("Tbl_UndoneReason",
				"SELECT UndoneReasonId AS _id, * FROM " + 
				"(\tSELECT 0 AS UndoneReasonId, '' AS UndoneReason "  + 
				"\tUNION " + 
				"\tSELECT UndoneReasonId, UndoneReason FROM Tbl_UndoneReason " + 
				"\t) ORDER BY UndoneReason",
				"",
				"",
				"UndoneReasonId");

		// Registered under a name that differs from the table it reads, and takes only reasons
		// whose EquipId is neither null nor empty, plus the blank row with id 0.
		AddQuery("Tbl_TajhizUndoneWorkReason",
				"SELECT UndoneWorkReasonId AS _id, * FROM ( " +
				"\tSELECT 0 AS UndoneWorkReasonId, '' AS UndoneWorkReason " + 
				"\tUNION " +
				"\tSELECT UndoneWorkReasonId, UndoneWorkReason FROM Tbl_UndoneWorkReason WHERE NOT EquipId IS NULL AND EquipId <> '' " + 
				"\t) ORDER BY UndoneWorkReasonId ",
				"",
				"",
				"UndoneWorkReasonId");

		AddQuery("TblEkipStartMove", "SELECT * FROM TblEkipStartMove", "", "", "EkipStartMoveId");
		AddQuery("TblEkipArrive", "SELECT * FROM TblEkipArrive", "", "", "EkipArriveId");
		AddQuery("TblEkipUndoneWork", "SELECT * FROM TblEkipUndoneWork", "", "", "EkipUndoneWorkId");

		// The blank row uses id -1 here, and the condition leaves out ids '2' and '6' and any rows
		// flagged as deleted.
		AddQuery("Tbl_OutageType",
				"SELECT * FROM " + 
				"(SELECT -1 AS OutageTypeId, '' AS OutageType, 0 AS IsDeleted " + 
				" UNION " + 
				"SELECT OutageTypeId, OutageType, IsDeleted FROM Tbl_OutageType)",
				"",
				"NOT OutageTypeId IN ('2','6') AND IsDeleted IN (0,'0')", 
				"OutageTypeId");

		AddQuery("Tbl_DisconnectGroup",
				"SELECT * FROM " + 
				"(SELECT -1 AS DisconnectGroupId, '' AS DisconnectGroup " + 
				"UNION " +
				"SELECT DisconnectGroupId, DisconnectGroup FROM Tbl_DisconnectGroup)",
				"DisconnectGroupId=-1",
				"",
				"DisconnectGroupId");

		// The recursive cnt yields x = 0 and x = 1 before LIMIT 2 stops it, so two blank rows with
		// id -1 are added, one with IsWanted '0' and one with IsWanted '1'.
		AddQuery("Tbl_DisconnectGroupSet",
				"SELECT * FROM " + 
				"(WITH RECURSIVE cnt(x) AS " + 
				"(SELECT 0 UNION ALL SELECT x+1 FROM cnt LIMIT 2) " +
				"SELECT -1 AS DisconnectGroupSetId,'' AS DisconnectGroupSet,0 AS DisconnectGroupId,CAST(x as Text) AS IsWanted " + 
				"FROM cnt " + 
				"UNION " +
				"SELECT DisconnectGroupSetId,DisconnectGroupSet,DisconnectGroupId,IsWanted " +
				"FROM Tbl_DisconnectGroupSet )",
				"DisconnectGroupSetId=-1",
				"",
				"DisconnectGroupSetId",
				false);

		// CStatus.AreaId is read once, when this constructor runs, and written into the SQL text,
		// so a later change to it does not reach this query.
		AddQuery("Tbl_Master",
				"SELECT * FROM " + 
				"(SELECT -1 AS MasterId, '' AS Name " + 
				"UNION " +
				"SELECT MasterId, Name FROM Tbl_Master WHERE ApplicationId = '1' AND AreaId = '" + CStatus.AreaId + "')",
				"",
				"",
				"MasterId");

	}
	
	/**
	 * %1$s puts the column list in twice, as the target columns and as the selected ones, so both
	 * tables need every listed column. IsRemoved is outside the list and set to 0, which brings
	 * back a flagged job that shows up again, and an existing job with the same JobId is replaced
	 * by its monitoring row.
	 */
	public String UpdateMyJobsQuery() {
		String lQuery = String.format("INSERT OR REPLACE INTO Tbl_MyJobs (%1$s,IsRemoved) SELECT %1$s, 0 FROM TblJobMonitoring",
				"JobId,OutageTypeId,RequestId,ErjaRequestId,AreaId,ReferToId," +
				"JobStatusId,DataEntryDT,DataEntryDatePersian,DataEntryTime,IsDuplicate," +
				"DuplicatedRequestId,OutageType,JobStatus,ReferTo,RequestNumber," +
				"SubscriberName,Telephone,Mobile,IsTamir,Score,MPFeederId," +
				"LPPostId,LPFeederId,RequestInfo,DisconnectDT,DisconnectDatePersian,DisconnectTime" +
				",SpecialInfo,SpecialInfoColor,Priority,IsSendFromControlCenter,NetworkTypeId,ErjaReasonId");
		return lQuery;
	}
	
	public String MarkRemovedJobsQuery() {
		// Jobs missing from TblJobMonitoring are flagged rather than deleted, which drops them
		// from the Tbl_MyJobs query.
		return "UPDATE Tbl_MyJobs SET IsRemoved = 1 WHERE NOT JobId IN (SELECT JobId FROM TblJobMonitoring)";
	}
	
	public String EmptyMyJobsQuery() {
		return "DELETE FROM Tbl_MyJobs";
	}
	
	public String EmptyMyJobStatusQuery() {
		return "DELETE FROM Tbl_MyJobStatus";
	}
	
	public String RemoveInvalidMyJobsStatusQuery() {
		// Reads IsRemoved, so a flagged job's status is deleted only if MarkRemovedJobsQuery has
		// already run, and statuses whose JobId is absent from Tbl_MyJobs are deleted too.
		return "DELETE FROM Tbl_MyJobStatus WHERE NOT JobId IN (SELECT JobId FROM Tbl_MyJobs WHERE IsRemoved = 0)";
	}
	
	public String UpdateMyJobsStatus() {
		// Same statement the constructor runs: it adds status rows only for jobs that lack one and
		// leaves stored statuses as they are.
		return "INSERT INTO Tbl_MyJobStatus(JobId,JobStatusId,JobStatus) " +
				"SELECT t1.JobId,t1.JobStatusId,t1.JobStatus FROM Tbl_MyJobs t1 " +
				"LEFT JOIN Tbl_MyJobStatus t2 on t1.JobId = t2.JobId " +
				"WHERE t2.JobId IS NULL";
	}
	
	public void AddNewMonitoringColumns() {
		// Both ALTERs share one try, so once SpecialInfo exists and its ALTER throws, the
		// SpecialInfoColor ALTER is not attempted.
		try {
			String lSQL = "ALTER TABLE TblJobMonitoring ADD COLUMN SpecialInfo TEXT";
			DatabaseHelper.ExecNoneQuery(lSQL);
			lSQL = "ALTER TABLE TblJobMonitoring ADD COLUMN SpecialInfoColor TEXT";
			DatabaseHelper.ExecNoneQuery(lSQL);
		} catch (Throwable e) {}
	}
}
