package com.lorvinex.taclibrary.DataHelpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Mimics a .NET ADO DataSet object in Java.<br>
 * If you are familiar with the .NET ADO DataSet object, this will come very
 * naturally to you.
 *
 */
public class DataSet {
    /**
     * Tables are keyed by name, so a DataSet holds at most one table per name.
     */
    private HashMap<String,DataTable> mTables = null;

    public DataSet() {
        mTables = new HashMap<>();
    }

    public int getCount() {
        return mTables.size();
    }

    /** Adds the given DataTable object. */
    public void AddTable(DataTable aTable) {
        String lTableName = aTable.getTableName();
        // Adding a table under a name already present does nothing; the existing table is kept.
        if (mTables.containsKey(lTableName))
            return;
        mTables.put(lTableName, aTable);
    }

    /** Adds the given DataTable object under the given name. */
    public void AddTable(String aTableName, DataTable aTable) {
        if (mTables.containsKey(aTableName))
            return;
        // The table is renamed so its own name always matches the key it is stored under.
        aTable.setTableName(aTableName);
        mTables.put(aTableName, aTable);
    }

    /** Removes a DataTable from the DataSet. */
    public void RemoveTable(String aTableName) {
        if (mTables.containsKey(aTableName))
            mTables.remove(aTableName);
    }

    /** Gets a table by name. */
    public DataTable getTable(String aTableName) {
        DataTable lTbl = null;
        try {
            if (mTables.containsKey(aTableName))
                lTbl = mTables.get(aTableName);
        } catch (Exception ignored) {}
        return lTbl;
    }

    /** Clears the data from each table and removes them. */
    public void Clear() {
        try {
            Set<String> lKeys = mTables.keySet();
            for (String lKey : lKeys) {
                DataTable lTbl = mTables.get(lKey);
                lTbl.Clear();
            }
        } catch (Exception ignored) {}
        mTables.clear();
    }

    /** Determines if the given table name is handled within the data set. */
    public Boolean Contains(String aTableName) {
        return mTables.containsKey(aTableName);
    }

    /**
     * Drops rows that were added and reloads modified or deleted rows from the
     * database (dropping them if they no longer exist there). Every processed
     * row is then marked as unchanged.
     */
    public void RejectChanges(SQLiteDatabase aDataBase, String aTableName) {
        try {
            String lTbn;
            String lPkName;
            DataTable lTbl;
            DataRow lRow;
            SQLiteDatabase lDb = aDataBase;
            Set<String> lPKs;
            String lPkId;
            lTbn = aTableName;
            // An unknown table name does nothing.
            if (mTables.containsKey(lTbn) == false)
                return;
            lTbl = mTables.get(lTbn);
            lPKs = lTbl.getPrimaryKeys();
            lPkName = lTbl.PrimaryKeyName();
            // A copy is iterated because dropped rows leave the table's live key set.
            for (String s : new ArrayList<>(lPKs)) {
                lPkId = s;
                lRow = lTbl.getRow(lPkId);
                // Rows in the Added or None state have no database copy to restore, so they are
                // dropped.
                if (lRow.RowState() == DataRow.RowStates.Added || lRow.RowState() == DataRow.RowStates.None)
                    lTbl.RemoveRow(lPkId);
                else if (lRow.RowState() == DataRow.RowStates.Modified || lRow.RowState() == DataRow.RowStates.Deleted) {
                    Cursor lCr = lDb.query(aTableName, null, lPkName + " = ?", new String[]{lPkId}, null, null, null);
                    // A modified or deleted row that no longer exists in the database is dropped
                    // rather than restored.
                    if (lCr.moveToFirst())
                        lRow.setData(lCr);
                    else
                        lTbl.RemoveRow(lPkId);
                    lCr.close();
                }
                // This runs for every processed row, including rows just removed from the table.
                lRow.setRowState(DataRow.RowStates.UnChanged);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Saves changes for given table.<br>
     * The "_id" and "_pkid" columns are not written to the database.
     */
    public String SaveTable(SQLiteDatabase aDataBase, String aTableName) {
        // An empty key name means the table's own primary key name and the row map keys are used.
        return SaveTable(aDataBase, aTableName, "");
    }

    /**
     * Saves changes for given table.<br>
     * The "_id" and "_pkid" columns are not written to the database.
     *
     * @return The error message, or an empty string on success.
     */
    public String SaveTable(SQLiteDatabase aDataBase, String aTableName, String aPkName) {
        String lTbn;
        DataTable lTbl;
        DataRow lRow;
        SQLiteDatabase lDb = aDataBase;
        Set<String> lPKs;
        String lPkId;
        String lPkName;
        String lPkidCol = "_pkid";
        String lErr = ""; //If there was no error.
        ArrayList<String> lDelKeys;
        ContentValues lCV = null;
        ContentValues lTempCV = new ContentValues();
        try {
            lTbn = aTableName;
            lTbl = mTables.get(lTbn);
            lPKs = lTbl.getPrimaryKeys();
            lPkName = lTbl.PrimaryKeyName();
            // A non-empty aPkName overrides the table's key column, and each row's key value is
            // then read from that column instead of the map key.
            if (aPkName.isEmpty() == false) lPkName = aPkName;
            lDelKeys = new ArrayList<>();
            for (String lPrKeyId : lPKs) {
                lRow = lTbl.getRow(lPrKeyId);
                if (lRow.RowState() == DataRow.RowStates.UnChanged) continue;
                lCV = lRow.getData();
                if (aPkName.isEmpty()) lPkId = lPrKeyId;
                else
                    lPkId = lCV.getAsString(aPkName);
                // "_id" and "_pkid" are held in lTempCV and removed from the values written to the
                // database, then put back after the write.
                if (lCV.containsKey("_id"))
                    lTempCV.put("_id", lCV.getAsString("_id"));
                lCV.remove("_id");
                if (lCV.containsKey(lPkidCol))
                    lTempCV.put(lPkidCol, lCV.getAsString(lPkidCol));
                lCV.remove(lPkidCol);
                if (lRow.RowState() == DataRow.RowStates.Added) {
                    lDb.insert(aTableName, null, lCV);
                    lRow.setRowState(DataRow.RowStates.UnChanged);
                } else if (lRow.RowState() == DataRow.RowStates.Modified) {
                    // This method never writes "_pkid", so a TblQueue row keyed by "_pkid" is
                    // matched on "QueueId" instead. The replacement stays in effect for the
                    // remaining rows.
                    if ("TblQueue".equals(aTableName) && lPkidCol.equals(lPkName))
                        lPkName = "QueueId";
                    String[] lCols = {lPkName};
                    String lWhere = lPkName + " = ?";
                    String[] lWhereArgs = {String.valueOf(lPkId)};
                    // The existence check decides between update and insert. A modified row
                    // missing from the database is inserted, and a failed insert throws, so it is
                    // reported as an error.
                    Cursor lCr = lDb.query(aTableName, lCols, lWhere, lWhereArgs, null, null, null);
                    if (lCr.getCount() > 0) {
                        lDb.update(aTableName, lCV, lWhere, lWhereArgs);
                    } else
                        lDb.insertOrThrow(aTableName, null, lCV);
                    lCr.close();
                    lRow.setRowState(DataRow.RowStates.UnChanged);
                }
                // This is a separate check, not an else branch. Deleted rows are removed from the
                // database and cleared, and their keys are collected.
                if (lRow.RowState() == DataRow.RowStates.Deleted) {
                    lDb.delete(aTableName, lPkName + " = ?", new String[]{String.valueOf(lPkId)});
                    lRow.Clear();
                    lDelKeys.add(lPrKeyId);
                }
                // Restore the columns that were kept out of the database write.
                lCV.putAll(lTempCV);
                lTempCV.clear();
            }
            // Removal waits until after the loop because lPKs is the table's live key set, and
            // removing from it while iterating would break the loop.
            for (String lPk : lDelKeys) {
                lTbl.RemoveRow(lPk);
            }
        } catch (Exception ex) {
            // The first exception stops the remaining rows. Rows already written stay written and
            // marked UnChanged. getMessage may return null.
            lErr = ex.getMessage();
        } finally {
            // This restores the held columns when an exception occurs between removing them and
            // putting them back.
            if (lCV != null && lTempCV.size() > 0)
                lCV.putAll(lTempCV);
        }
        return lErr;
    }

    /**
     * Saves change for the given row.<br>
     * The "_id" and "_pkid" columns are not written to the database.
     *
     * @return The error message, or an empty string on success.
     */
    public String SaveRow(SQLiteDatabase aDataBase, DataRow aRow, String aTableName, String aPkName) {
        String lTbn;
        DataTable lTbl;
        DataRow lRow;
        SQLiteDatabase lDb = aDataBase;
        String lPkId;
        String lPkName;
        String lErr = ""; //If there was no error.
        ArrayList<String> lDelKeys;
        ContentValues lCV = null;
        ContentValues lTempCV = new ContentValues();
        try {
            lTbn = aTableName;
            lTbl = mTables.get(lTbn);
            lPkName = lTbl.PrimaryKeyName();
            if (aPkName.isEmpty() == false) lPkName = aPkName;
            lDelKeys = new ArrayList<>();
            lRow = aRow;
            if (lRow.RowState() != DataRow.RowStates.UnChanged) {
                lCV = lRow.getData();
                // The key value is always read from the key column (the table's own key when
                // aPkName is empty). Unlike SaveTable, the map key is not used.
                lPkId = lCV.getAsString(lPkName);
                if (lCV.containsKey("_id"))
                    lTempCV.put("_id", lCV.getAsString("_id"));
                lCV.remove("_id");
                if (lCV.containsKey("_pkid"))
                    lTempCV.put("_pkid", lCV.getAsString("_pkid"));
                lCV.remove("_pkid");
                if (lRow.RowState() == DataRow.RowStates.Added) {
                    lDb.insert(aTableName, null, lCV);
                    lRow.setRowState(DataRow.RowStates.UnChanged);
                } else if (lRow.RowState() == DataRow.RowStates.Modified) {
                    if ("TblQueue".equals(aTableName) && "_pkid".equals(lPkName))
                        lPkName = "QueueId";
                    Cursor lCr = lDb.query(aTableName, new String[]{lPkName}, lPkName + " = ?", new String[]{String.valueOf(lPkId)}, null, null, null);
                    if (lCr.getCount() > 0)
                        lDb.update(aTableName, lCV, lPkName + " = ?", new String[]{String.valueOf(lPkId)});
                    else
                        lDb.insertOrThrow(aTableName, null, lCV);
                    lCr.close();
                    lRow.setRowState(DataRow.RowStates.UnChanged);
                }
                if (lRow.RowState() == DataRow.RowStates.Deleted) {
                    lDb.delete(aTableName, lPkName + " = ?", new String[]{String.valueOf(lPkId)});
                    lRow.Clear();
                    // The row is removed from the table by the key value read from its data.
                    lDelKeys.add(lPkId);
                }
                // Restore the columns that were kept out of the database write.
                lCV.putAll(lTempCV);
                lTempCV.clear();
            }
            for (String lPk : lDelKeys) {
                lTbl.RemoveRow(lPk);
            }
        } catch (Exception ex) {
            lErr = ex.getMessage();
        } finally {
            if (lCV != null && lTempCV.size() > 0)
                lCV.putAll(lTempCV);
        }
        return lErr;
    }

}
