/*
 * Static data layer over one shared SQLiteDatabase held in mDatabase. LoadDatabse opens or creates
 * the file under external storage, the query and transaction methods run SQL on it, and the typed
 * getters read columns from the returned cursors, turning read errors into fallback values. The
 * spinner helpers bind such cursors to Spinner widgets through SpinnerAdapter and select rows by
 * their "_id" column. getSelectQueryWithEmptyRow builds SQL that adds a blank row for those
 * spinners. LoadDatabse must succeed before any other database call, since each one dereferences
 * mDatabase.
 */
package com.lorvinex.taclibrary.DataHelpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.lorvinex.taclibrary.Adapters.SpinnerAdapter;
import com.lorvinex.taclibrary.R;

import java.io.File;
import java.util.HashMap;

public class DatabaseHelper {
	/**
	 * Null until LoadDatabse opens a database; CloseDatabase closes it but leaves the reference in
	 * place.
	 */
	public static SQLiteDatabase mDatabase = null;
	
	/**
	 * Places the cursor on its first row so callers can read columns at once. On an empty result
	 * moveToFirst returns false and the cursor has no current row, so check getCount. The caller
	 * owns the cursor and must close it.
	 */
	public static Cursor ExecSQl(String aSQL){
		Cursor lCr = mDatabase.rawQuery(aSQL, null);
		lCr.moveToFirst();
		return lCr;
	}
	
	/**
	 * For statements that return no rows, such as INSERT, UPDATE or DDL; SQL errors propagate as
	 * exceptions.
	 */
	public static void ExecNoneQuery(String aSQL){
		mDatabase.execSQL(aSQL);
	}

	/**
	 * Must be paired with exactly one CommitTransaction or RollbackTransaction on the same thread.
	 */
	public static void BeginTransaction(){
		mDatabase.beginTransaction();
	}
	
	public static void CommitTransaction(){
		// Marking the transaction successful before ending it is what makes endTransaction commit;
		// without this call the changes are discarded.
		mDatabase.setTransactionSuccessful();
		mDatabase.endTransaction();
	}
	
	public static void RollbackTransaction(){
		// Ending without setTransactionSuccessful rolls back every change made since
		// BeginTransaction.
		mDatabase.endTransaction();
	}
	
	/**
	 * The table name is concatenated into the SQL unquoted, so it must be a plain identifier. The
	 * cursor is left on its first row and belongs to the caller.
	 */
	public static Cursor LoadTable(String aTableName){
		String    lSQL    = "SELECT * FROM " + aTableName;
	    Cursor lCr     = mDatabase.rawQuery(lSQL, null);
		lCr.moveToFirst();
		return lCr;
	}
	
	public static HashMap<String, Cursor> LoadTables(String aTableNames){
	    Cursor lCr     = null;
		HashMap<String, Cursor> lCursors = new HashMap<String, Cursor>(); 
		// Limit -1 keeps trailing empty entries. Names are not trimmed, so "Books, Authors"
		// queries and keys " Authors" with its leading space. A repeated name leaves only its last
		// cursor in the map.
		String[] lTables = aTableNames.split(",", -1);
		for (String lTable : lTables) {
			String    lSQL = "SELECT * FROM " + lTable;
		    lCr     = mDatabase.rawQuery(lSQL, null);
		    lCr.moveToFirst();
			lCursors.put(lTable, lCr);
		}
		return lCursors;
	}
	
	/**
	 * Returns an empty string on success or an error text on failure, so callers test the result
	 * instead of catching exceptions. Example: path "tac/db" and name "lib.db" open <external
	 * storage>/tac/db/lib.db, creating the folders and the file if needed.
	 */
	public static String LoadDatabse(String aDatabasePath, String aDatabaseName){
		String lRet = "";
		try {
			String           lDBDir   = Environment.getExternalStorageDirectory() + "/" + aDatabasePath;
			File             lF       = new File(lDBDir);
	        if (!lF.exists()){
	           // If mkdirs fails the open is skipped, the fixed message is returned and mDatabase
	           // keeps its previous value.
	           if (!lF.mkdirs()) lRet =  "Database path error.";
	        }
	        if (lRet.equals("")) mDatabase = SQLiteDatabase.openDatabase(lF.getPath() + "/" + aDatabaseName, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
		} catch (Exception ex) {
			lRet =  ex.getMessage();
		}
        return lRet;
	}
	
	public static void CloseDatabase(){
		try {
			// Any error while closing is ignored, and the static reference is not cleared.
			if (mDatabase != null && mDatabase.isOpen()) mDatabase.close(); 
		} catch (Throwable ex) {
		} finally {
		}
	}
	
	/**
	 * Returns "" for an empty cursor, a SQL NULL, the text "null" in any letter case, or any
	 * exception, so callers never get null. Reads the cursor's current row and does not move the
	 * cursor.
	 */
	public static String GetString(Cursor aCursor, String aColumnName){
		String lRet = null;
		try {
			if (aCursor.getCount() > 0){
				int lIndex = aCursor.getColumnIndex(aColumnName);
				lRet = aCursor.getString(lIndex);
			}
			if (lRet == null) lRet = ""; 
			if (lRet.toLowerCase().equals("null")) return "";
			return lRet;
		} catch (Exception ex) {
			lRet = "";
		} finally {
		}
		return lRet;
	}
	
	/**
	 * -1 is returned on failure, so a stored -1 cannot be told apart from an error.
	 */
	public static int GetInt(Cursor aCursor, String aColumnName){
		int lRet = -1;
		try {
			int lIndex = aCursor.getColumnIndex(aColumnName);
			lRet = aCursor.getInt(lIndex);
		} catch (Exception ex) {
			lRet = -1;
		} finally {
		}
		return lRet;
	}
	
	/**
	 * Three-state result: true for the text "true" in any case or exactly "1"; false for SQL NULL
	 * or any other text, such as "yes" or "2"; null if reading throws.
	 */
	public static Boolean GetBoolean(Cursor aCursor, String aColumnName){
		Boolean lRet = null;
		try {
			int lIndex = aCursor.getColumnIndex(aColumnName);
			
			if (!aCursor.isNull(lIndex)) { 
				String lValue = aCursor.getString(lIndex);
				lRet = ((lValue.toLowerCase().equals("true") || lValue.equals("1")) ? true : false);
			} else {
				lRet = false;
			}
			
		} catch (Exception ex) {
			lRet = null;
		} finally {
		}
		return lRet;
	}
	
	/**
	 * Works like the two-argument form, but SQL NULL and read errors give aDefaultValue instead of
	 * false and null.
	 */
	public static Boolean GetBoolean(Cursor aCursor, String aColumnName, boolean aDefaultValue){
		Boolean lRet = aDefaultValue;
		try {
			int lIndex = aCursor.getColumnIndex(aColumnName);
			
			if (!aCursor.isNull(lIndex)) { 
				String lValue = aCursor.getString(lIndex);
				lRet = ((lValue.toLowerCase().equals("true") || lValue.equals("1")) ? true : false);
			}
			
		} catch (Exception ex) {
			lRet = aDefaultValue;
		} finally {
		}
		return lRet;
	}
	
	/**
	 * Same -1 fallback on error as GetInt.
	 */
	public static long GetLong(Cursor aCursor, String aColumnName){
		long lRet = -1;
		try {
			int lIndex = aCursor.getColumnIndex(aColumnName);
			lRet = aCursor.getLong(lIndex);
		} catch (Exception ex) {
			lRet = -1;
		} finally {
		}
		return lRet;
	}
	
	/**
	 * Same -1 fallback on error as GetInt; a stored -1.0 looks the same.
	 */
	public static double GetDouble(Cursor aCursor, String aColumnName){
		double lRet = -1;
		try {
			int lIndex = aCursor.getColumnIndex(aColumnName);
			lRet = aCursor.getDouble(lIndex);
		} catch (Exception ex) {
			lRet = -1;
		} finally {
		}
		return lRet;
	}
	
	public static float GetFloat(Cursor aCursor, String aColumnName){
		float lRet = -1;
		try {
			int lIndex = aCursor.getColumnIndex(aColumnName);
			lRet = aCursor.getFloat(lIndex);
		} catch (Exception ex) {
			lRet = -1;
		} finally {
		}
		return lRet;
	}
	
	public static short GetShort(Cursor aCursor, String aColumnName){
		short lRet = -1;
		try {
			int lIndex = aCursor.getColumnIndex(aColumnName);
			lRet = aCursor.getShort(lIndex);
		} catch (Exception ex) {
			lRet = -1;
		} finally {
		}
		return lRet;
	}
	
	/**
	 * Matches on the "_id" column when items are cursors, as with the cursor adapters set up
	 * below, and on the adapter item id otherwise. If no item matches, id holds the last item's id
	 * and the first item is selected. With an empty spinner id stays -1, so setSelection(0) is
	 * called unless _id is -1.
	 */
	public static void setSpinnerItemById(Spinner spinner, long _id) {
	    long id = -1;
	    int spinnerCount = spinner.getCount();
	    for (int i = 0; i < spinnerCount; i++) {
	    	Object lObj = spinner.getItemAtPosition(i);
	        if (lObj instanceof Cursor) {
	        	Cursor lCr = (Cursor) lObj;
	        	id = lCr.getLong(lCr.getColumnIndex("_id"));
	        } else {
		    	id = spinner.getItemIdAtPosition(i);
	        }
	        if (id == _id) {
		    	spinner.setSelection(i);
	            break;
	        }
	    }
	    if (id != _id) {
	    	// if itemId not found, go to first item
	    	spinner.setSelection(0);
	    }
	}
	
	public static void setSpinnerItems(Spinner aSpinner, Cursor aCrData, String aDisplayDataField, Context aContext){
		setSpinnerItems(aSpinner, aCrData, aDisplayDataField, aContext, null);
	}
	
	/**
	 * The cursor must contain an "_id" column, as CursorAdapter requires. aDisplayDataField is the
	 * column shown in android.R.id.text1 in both the closed view and the drop-down. The search
	 * box, when given, is passed on to SpinnerAdapter.
	 */
	public static void setSpinnerItems(Spinner aSpinner, Cursor aCrData, String aDisplayDataField, Context aContext, EditText aSearchBox){
		SimpleCursorAdapter lSpinnerAdapter = new SpinnerAdapter(aSpinner, aContext, 
				R.layout.support_simple_spinner_dropdown_item, 
				aCrData, 
				new String[] {aDisplayDataField}, 
				new int[] {android.R.id.text1}, 
				CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, aSearchBox);
		lSpinnerAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		aSpinner.setAdapter(lSpinnerAdapter);
	}
	
	/**
	 * The shorter overloads fill the omitted arguments with "", which turns off the parent-id and
	 * extra-field parts and adds no name suffix.
	 */
	public static String getSelectQueryWithEmptyRow(String aTableName, String aFieldName){
		return getSelectQueryWithEmptyRow(aTableName, aFieldName, "", "", "");
	}

	public static String getSelectQueryWithEmptyRow(String aTableName, String aFieldName, String aParentIdField){
		return getSelectQueryWithEmptyRow(aTableName, aFieldName, aParentIdField, "", "");
	}

	public static String getSelectQueryWithEmptyRow(String aTableName, String aFieldName, String aParentIdField, String aNameSuffix){
		return getSelectQueryWithEmptyRow(aTableName, aFieldName, aParentIdField, aNameSuffix, "");
	}
	
	/**
	 * Example: table "Book", field "Book", no parent, suffix "Name" and extras "Pages,Year" give
	 * SELECT BookId AS _id, * FROM (SELECT 0 AS BookId, '' AS BookName, NULL AS Pages, NULL AS
	 * Year UNION SELECT BookId, BookName, Pages,Year FROM Book). The result holds a blank row with
	 * id 0 besides the real rows. The table needs columns named <field>Id and <field><suffix>.
	 */
	public static String getSelectQueryWithEmptyRow(String aTableName, String aFieldName, String aParentIdField, String aNameSuffix, String aExtraFields){
	    String lSQL = "";
	    // First row (empty)
	    lSQL += "SELECT " + aFieldName + "Id AS _id, * FROM (";
	    // The column names of this first SELECT become those of the whole UNION, and the outer
	    // SELECT renames <field>Id to _id for CursorAdapter.
	    lSQL += "SELECT 0 AS " + aFieldName + "Id, '' AS " + aFieldName + aNameSuffix;
	    if (!aParentIdField.isEmpty()) lSQL += ", 0 AS " + aParentIdField;
	    // A comma is put in front and then every comma becomes ", NULL AS ". This gives one NULL
	    // placeholder per extra field, so both halves of the UNION have the same column count.
	    if (!aExtraFields.isEmpty()) lSQL += ("," + aExtraFields).replace(",", ", NULL AS ");

	    // Other Rows
	    lSQL += " UNION ";
	    // UNION also drops duplicate rows, and this query does not fix the row order.
	    lSQL += "SELECT " + aFieldName + "Id, " + aFieldName + aNameSuffix;
	    if (!aParentIdField.isEmpty()) lSQL += ", " + aParentIdField;
	    if (!aExtraFields.isEmpty()) lSQL += ", " + aExtraFields;
	    lSQL += " FROM " + aTableName;
	    lSQL += ")";
	    
	    return lSQL;
	}

}
