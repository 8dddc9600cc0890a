/*
 * Brings the local SQLite schema up to date when constructed, and sets four public flags that are
 * true when the matching table is missing, or, for Tbl_GenericPart, when it was dropped here. The
 * constructor runs a fixed sequence of steps, each in its own try block, so a failing statement is
 * logged and the rest still run. After those steps it registers queries for the tablet and its
 * active users. GetMaxUpdateDT reads the newest UpdateDT of a table, wiping the table first when
 * any stored value has an unexpected length. ClearDBData empties every Tbl-prefixed table except
 * those in a fixed keep list.
 */
package com.lorvinex.homa.DB;

import android.database.Cursor;
import android.util.Log;

import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.DataHelpers.DataProducer;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CdbLogin extends DataProducer
{
	final String TAG = "CdbLogin";
	
    /**
     * Set only by the constructor. It is true when Tbl_GenericPart has no columns, meaning it is
     * missing, or when it was dropped because GenericPartId was its primary key. It stays false if
     * the check throws.
     */
    public boolean IsRefreshGenericParts = false;
    public boolean IsRefreshAbility = false;
    /**
     * True only when Tbl_ErjaOperation does not exist, judged the same way as IsRefreshAbility.
     */
    public boolean IsRefreshErjaOperations = false;
    /**
     * True only when TblSpec does not exist, judged the same way as IsRefreshAbility.
     */
    public boolean IsRefreshSpecs = false;
    
    public CdbLogin() 
	{   
    	String lSQL;
    	Cursor lCr;
    	
    	/*~~~~~~~~~~~~~~~~~~~~ START BLOCK 00: DEFAULT TABLES ~~~~~~~~~~~~*/	
    	try{
    		// The rows are never read; this query only brings out, as a logged error, a TblQueue
    		// that cannot be queried.
    		lSQL = "SELECT * FROM TblQueue WHERE Status = '0'";
        	lCr = DatabaseHelper.ExecSQl(lSQL);
        	lCr.close();
    	}
    	catch(Exception ex){
    		Log.e(TAG,"CdbLogin: " + ex.getMessage());
    	}
    	try{
    		// ON CONFLICT REPLACE on ConfigId makes an insert with an existing id replace that row
    		// instead of failing.
    		lSQL = "CREATE TABLE IF NOT EXISTS Tbl_Config (ConfigId TEXT PRIMARY KEY ON CONFLICT REPLACE," +
    		"ConfigName TEXT, ConfigValue TEXT,ConfigText TEXT)";
    		DatabaseHelper.ExecNoneQuery(lSQL);
    	}
    	catch(Exception ex){
    		Log.e(TAG,"CdbLogin: " + ex.getMessage());
    	}
    	/*~~~~~~~~~~~~~~~~~~~~ END BLOCK 00: DEFAULT TABLES ~~~~~~~~~~~~*/	
    	
        /*~~~~~~~~~~~~~~~~~~~~ START BLOCK 55: REFRESHGENERICPARTS ~~~~~~~~~~~~*/		    
    	try{
        	// If Tbl_GenericPart exists
        	lSQL = "PRAGMA table_info('Tbl_GenericPart')";
        	// table_info returns one row per column and no rows for a missing table, so an empty
        	// cursor means the table does not exist.
        	lCr = DatabaseHelper.ExecSQl(lSQL);
        	
            if(lCr.getCount() > 0)
        	{
            	// Scans the column rows until GenericPartId is found. For example, columns
            	// GenericPartId (pk 1) and Name drop the table at the first row. GenericPartId
            	// with pk 0 keeps the table and leaves the flag false, as does a table without
            	// that column. Each row is read before the cursor advances, so this relies on the
            	// cursor already being on its first row.
            	while(lCr.isAfterLast() == false)
            	{
            		String lColName = DatabaseHelper.GetString(lCr, "name");
            		boolean lIsPK = DatabaseHelper.GetBoolean(lCr, "pk");
            		
	            	if(lColName.equals("GenericPartId"))
	    			{
	            		// If Column Exists and Primary Key
	            		if(lIsPK){
	            			lSQL = "DROP TABLE Tbl_GenericPart";
	                    	DatabaseHelper.ExecNoneQuery(lSQL);
	                    	
	                    	IsRefreshGenericParts = true;
	            		}
	            		
	    				break;
	    			}
	            	lCr.moveToNext();
            	}
        	}
        	else{
        		// If Table Not Exists
        		IsRefreshGenericParts = true;
        	}
        	lCr.close();
        	
    	}
    	catch(Exception ex){
    		Log.e(TAG,"CdbLogin: " + ex.getMessage());
    	}
    	/*~~~~~~~~~~~~~~~~~~~~ END BLOCK 55: REFRESHGENERICPARTS ~~~~~~~~~~~~*/		    
    	
    	
    	/*~~~~~~~~~~~~~~~~~~~~ START BLOCK 55: REFRESHABILITY ~~~~~~~~~~~~*/		    
    	try{
        	// If Tbl_TabletUserAbility exists
        	lSQL = "PRAGMA table_info('Tbl_TabletUserAbility')";
        	lCr = DatabaseHelper.ExecSQl(lSQL);
        	
        	// A count of 0 means no such table; any existing table has at least one column row and
        	// leaves the flag false.
        	IsRefreshAbility = lCr.getCount() == 0;
    	}
    	catch(Exception ex){
    		Log.e(TAG,"CdbLogin: " + ex.getMessage());
    	}
    	/*~~~~~~~~~~~~~~~~~~~~ END BLOCK 55: REFRESHABILITY ~~~~~~~~~~~~*/		
    	
    	/*~~~~~~~~~~~~~~~~~~~~ START BLOCK 55: REFRESHERJAOPERATIONS ~~~~~~~~~~~~*/		    
    	try{
        	// If Tbl_ErjaOperation exists
        	lSQL = "PRAGMA table_info('Tbl_ErjaOperation')";
        	lCr = DatabaseHelper.ExecSQl(lSQL);
        	
        	IsRefreshErjaOperations = lCr.getCount() == 0;
    	}
    	catch(Exception ex){
    		Log.e(TAG,"CdbLogin: " + ex.getMessage());
    	}
    	/*~~~~~~~~~~~~~~~~~~~~ END BLOCK 55: REFRESHERJAOPERATIONS ~~~~~~~~~~~~*/		

    	/*~~~~~~~~~~~~~~~~~~~~ START BLOCK 55: REFRESHSpecs ~~~~~~~~~~~~*/		    
    	try{
        	// If TblSpec exists
        	lSQL = "PRAGMA table_info('TblSpec')";
        	lCr = DatabaseHelper.ExecSQl(lSQL);
        	
        	IsRefreshSpecs = lCr.getCount() == 0;
    	}
    	catch(Exception ex){
    		Log.e(TAG,"CdbLogin: " + ex.getMessage());
    	}
    	/*~~~~~~~~~~~~~~~~~~~~ END BLOCK 55: REFRESHSpecs ~~~~~~~~~~~~*/		
    	
    	/*~~~~~~~~~~~~~~~~~~~~ START BLOCK 55: CREATE TBLTRACE ~~~~~~~~~~~~*/		
    	try{
    		// Columns declared without a type, such as TraceDT, GpsX and JobId, get no type
    		// affinity in SQLite and keep each value's own storage class.
    		lSQL = "CREATE TABLE IF NOT EXISTS TblTrace (TraceId INTEGER PRIMARY KEY AUTOINCREMENT, OnCallId INTEGER,TraceDT,GpsX,GpsY,IsValid BOOLEAN,JobId)";
    		DatabaseHelper.ExecNoneQuery(lSQL);
    	}
    	catch(Exception ex){
    		Log.e(TAG,"CdbLogin: " + ex.getMessage());
    	}
    	/*~~~~~~~~~~~~~~~~~~~~ END BLOCK 55: CREATE TBLTRACE ~~~~~~~~~~~~*/	
    	
        /*~~~~~~~~~~~~~~~~~~~~ START BLOCK 55: ALTER TABLES ~~~~~~~~~~~~*/		
    	try{
    		// The UPDATE below runs only when the ALTER succeeds, which is when LocalCode is
    		// missing. On later runs the ALTER throws for the duplicate column, and the catch
    		// skips the UpdateDT reset.
    		lSQL = "ALTER TABLE Tbl_LPPost ADD COLUMN LocalCode TEXT";
    		DatabaseHelper.ExecNoneQuery(lSQL);
    		
    		lSQL = "UPDATE Tbl_LPPost SET UpdateDT = NULL";
    		DatabaseHelper.ExecNoneQuery(lSQL);
    	}
    	catch(Exception ex){
    		Log.e(TAG,"CdbLogin: " + ex.getMessage());
    	}
    	/*~~~~~~~~~~~~~~~~~~~~ END BLOCK 55: ALTER TABLES ~~~~~~~~~~~~*/	
    	
        /*~~~~~~~~~~~~~~~~~~~~ START BLOCK 55: ALTER TABLES ~~~~~~~~~~~~*/		
    	try{
    		// The DROP runs only if adding SipNumber succeeds. Once the column exists, the ALTER
    		// throws and Tbl_Tablet is left in place.
    		lSQL = "ALTER TABLE Tbl_Tablet ADD COLUMN SipNumber TEXT";
    		DatabaseHelper.ExecNoneQuery(lSQL);
    		
    		lSQL = "DROP TABLE Tbl_Tablet";
    		DatabaseHelper.ExecNoneQuery(lSQL);
    	}
    	catch(Exception ex){
    		Log.e(TAG,"CdbLogin: " + ex.getMessage());
    	}
    	/*~~~~~~~~~~~~~~~~~~~~ END BLOCK 55: ALTER TABLES ~~~~~~~~~~~~*/	
    	
        /*~~~~~~~~~~~~~~~~~~~~ START BLOCK 55: Correct TblQueue ~~~~~~~~~~~~*/		
    	try{
    		// LIKE without a trailing % matches only pending commands whose text ends with
    		// 'aReadLoadAmper = '. Appending NULL gives that assignment a value, and the changed
    		// text no longer matches, so repeated runs do not append twice.
    		lSQL = "UPDATE TblQueue SET SQLCommand = SQLCommand || 'NULL' WHERE Status = 0 AND SQLCommand LIKE '%aReadLoadAmper = '";
    		DatabaseHelper.ExecNoneQuery(lSQL);
    	}
    	catch(Exception ex){
    		Log.e(TAG,"CdbLogin Correct TblQueue Error: " + ex.getMessage());
    	}
    	/*~~~~~~~~~~~~~~~~~~~~ END BLOCK 55: Correct TblQueue ~~~~~~~~~~~~*/	
    	
        /*~~~~~~~~~~~~~~~~~~~~ START BLOCK 55: delete from Tbl_Config where ConfigId = 3021 ~~~~~~~~~~~~*/		
    	try{
    		// ConfigId has TEXT affinity, so SQLite compares the numeric literal as text and
    		// matches the row stored as '3021'. That row is deleted on every construction.
    		lSQL = "delete from Tbl_Config where ConfigId = 3021";
    		DatabaseHelper.ExecNoneQuery(lSQL);
    	}
    	catch(Exception ex){
    		Log.e(TAG,"CdbLogin delete from Tbl_Config where ConfigId = 3021 Error: " + ex.getMessage());
    	}
    	/*~~~~~~~~~~~~~~~~~~~~ END BLOCK 55: delete from Tbl_Config where ConfigId = 3021 ~~~~~~~~~~~~*/	
    	 
    	
	    AddQuery("Tbl_Tablet",
	                "SELECT * FROM Tbl_Tablet",
	                "",
	                "HardwareId = '" + CStatus.AppHardwareID + "'",
	                "TabletId");
	
	    // The hardware-id condition above limits Tbl_Tablet to this device's row. Here the INNER
	    // JOIN drops users with no Tbl_Master row. MasterName combines the two names, so Name 'A'
	    // with UserName 'b' gives 'A (b)'. Only users whose IsActive equals '1' are kept.
	    AddQuery("Tbl_TabletUser",
	                "SELECT Tbl_TabletUser.*, Tbl_Master.Name || ' (' || UserName || ')' AS MasterName FROM Tbl_TabletUser " +
	                "INNER JOIN Tbl_Master ON Tbl_TabletUser.MasterId = Tbl_Master.MasterId",
	                "",
	                "Tbl_TabletUser.IsActive='1'",
	                "TabletUserId");
	}
    
    /**
     * Returns the greatest UpdateDT of aTableName wrapped in single quotes. It returns '' when the
     * table is empty, when every row was wiped as invalid, or when a query threw. The table name
     * is concatenated into the SQL as given.
     */
    public String GetMaxUpdateDT(String aTableName)
    {
    	String lLastUpdate = "";
    	Cursor lCr = null;
    	
    	try{
    		String lSQL;
    		
    		// If Wrong UpdateDT values, clear table
    		lSQL = "select UpdateDT from (select UpdateDT from " + aTableName + ") where length(UpdateDT) <>23 and length(UpdateDT) <>19 limit 1";
    		lCr = DatabaseHelper.ExecSQl(lSQL);

            if(lCr.getCount() > 0) {
                lSQL = "delete from " + aTableName;
                DatabaseHelper.ExecNoneQuery(lSQL);
            }

            lCr.close();
    		
    		// Select Last UpdateDT
    		lSQL = "SELECT UpdateDT FROM " + aTableName +  " ORDER BY UpdateDT DESC LIMIT 1";
		    lCr = DatabaseHelper.ExecSQl(lSQL);
		    	
		    if(lCr.getCount() > 0)
		    	lLastUpdate = DatabaseHelper.GetString(lCr, "UpdateDT");
		    
		    lCr.close();
    	}
    	catch(Exception ex){
    		Log.e(TAG,"GetMaxUpdateDT: " + ex.getMessage());
    	}
    	finally {
    		// Closes the cursor when an exception skipped the earlier close; on the normal path it
    		// was already closed above.
    		if(lCr != null)
    			lCr.close();
    	}
	
    	return "'" + lLastUpdate + "'";
    }
    
    /**
     * Deletes the rows, not the tables themselves, of every sqlite_master entry whose name starts
     * with Tbl, skipping the names in the keep list.
     */
    public void ClearDBData(){
    	Cursor lCr;
    	
    	try{
    		// LIKE is case-insensitive for ASCII and there is no type filter, so any entry whose
    		// name starts with Tbl in any letter case is listed. TblQueue matches too and is kept
    		// only because it is in the list.
    		String lSQL = "SELECT name FROM sqlite_master WHERE name LIKE 'Tbl%' ORDER BY name";
    		lCr = DatabaseHelper.ExecSQl(lSQL);
			
    		if(lCr.getCount() > 0){
    			String lLockTablesList = "Tbl_Tablet,Tbl_Version,TblQueue,Tbl_Config" +
    					",Tbl_Area,Tbl_City" +
    					",Tbl_DisconnectGroup,Tbl_DisconnectGroupSet,Tbl_DisconnectReason,Tbl_DisconnectReasonReason";
    			// contains() compares exact strings, so a table whose name differs from a list
    			// entry only in letter case is still cleared.
    			List<String> lLockTables = new ArrayList<String>(Arrays.asList(lLockTablesList.split(",")));
	 			 
    			// The do-while reads the first row before any move and stops once the cursor
    			// passes the last row.
    			do{
	 				String lTableName = DatabaseHelper.GetString(lCr, "name");
	 				
	 				if(!lLockTables.contains(lTableName))
	 					ClearTable(lTableName);
	 				
	 				lCr.moveToNext();
	 			}while (lCr.isAfterLast() == false);
    		}

		}
		catch(Exception ex){
			Log.e(TAG,"ClearDBData: " + ex.getMessage());
		}
		
    }
    
    /**
     * Each failure is caught and logged here, so ClearDBData carries on with the remaining names.
     */
    private void ClearTable(String aTableName){
    	String lSQL;
    	
		try{
			lSQL = "DELETE FROM " + aTableName;
			DatabaseHelper.ExecNoneQuery(lSQL);
		}
		catch(Exception ex){
			Log.e(TAG,"ClearTable: " + ex.getMessage());
		}
    }
    
    
}
