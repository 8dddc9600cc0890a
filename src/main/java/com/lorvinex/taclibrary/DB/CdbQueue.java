/*
 * Creates two queue tables when they are absent and registers a TblQueue query with the condition
 * Status = '0' plus a query for the largest QueueId. The constructor stores that query's row count
 * in CStatus.MaxSendQueueCount and seeds an in-memory id counter from the stored maximum; a
 * failure there ends up in mErrorMessage.
 */
package com.lorvinex.taclibrary.DB;

import android.database.Cursor;

import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.DataHelpers.DataProducer;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;

public class CdbQueue extends DataProducer {
	private int mLastQueueId = -1;
	public CdbQueue(){
		try {
			String lSQL;
			//Check TblQueue Exist
			try {
				// ON CONFLICT REPLACE on the key means inserting an existing QueueId overwrites
				// that row.
				lSQL = "CREATE TABLE IF NOT EXISTS TblQueue (QueueId INTEGER PRIMARY KEY ASC ON CONFLICT REPLACE AUTOINCREMENT,"
						+ "DEDate,DETime,UserId,SQLCommand,Status,IsShowInProgress INTEGER)";
				DatabaseHelper.ExecNoneQuery(lSQL);
			} catch (Throwable th) {}

			//Check TblImageQueue Exist
			try {
				lSQL = "CREATE TABLE IF NOT EXISTS TblImageQueue (QueueId INTEGER PRIMARY KEY ASC ON CONFLICT REPLACE AUTOINCREMENT,"
						+ "DEDate,DETime,UserId,SQLCommand,Status)";
				DatabaseHelper.ExecNoneQuery(lSQL);
			} catch (Throwable th) {}

			{
				// Zero-padding and keeping the last nine characters turns QueueId 42 into
				// '000000042', so these text keys compare in numeric order.
				AddQuery("TblQueue",
						"SELECT substr( '0000000000' || cast(QueueId as nvarchar(100)),-9) AS _pkid, * FROM TblQueue"
						+ "", "", "Status = '0'", "_pkid", "substr( '0000000000' || cast(QueueId as nvarchar(100)),-9)");
				Cursor lCr = GetTable("TblQueue");
				CStatus.MaxSendQueueCount = lCr.getCount();
			}
			AddQuery("ViewMaxId", "SELECT MAX(QueueId) AS MaxId FROM TblQueue", "", "", "MAX(QueueId)");
			mLastQueueId = GetLastId();
		} catch (Throwable e1) {
			mErrorMessage = e1.getMessage();
		}
	}
	public int GetLastId() {return GetLastId(false);}
	/**
	 * Returns -1 if reading the cursor throws; passing true re-runs the query instead of reusing
	 * the cached cursor.
	 */
	public int GetLastId(boolean aIsRefresh) {
		int lMaxId = -1;
		try {
			Cursor lCr = null;
			if (aIsRefresh)
				lCr = ReQuery("ViewMaxId");
			else
				lCr = GetTable("ViewMaxId");
			lMaxId = DatabaseHelper.GetInt(lCr, "MaxId");
		} catch (Throwable e) {}
		return lMaxId;
	}
	/**
	 * Pre-increments, so a seed of 41 hands out 42; the counter is not written back to the table.
	 */
	public int GetNewQueueId(){
		return ++mLastQueueId;
	}
	public void SetLastQueueId(int aQueueId){
		mLastQueueId = aQueueId;
	}
}
