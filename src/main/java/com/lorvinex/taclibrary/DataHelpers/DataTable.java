package com.lorvinex.taclibrary.DataHelpers;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mimics a .NET ADO DataTable object in Java.<br>
 * If you are familiar with the .NET ADO DataTable object, this will come
 * very naturally to you.
 *
 */
public class DataTable {
    private String mTableName = "";
    /**
     * Rows are kept in a TreeMap keyed by the primary key string, so iteration and index order
     * follow string order: "10" comes before "9".
     */
    private TreeMap<String, DataRow> mRows = null;
    private String mPkName = "";
    private String mMessage = "";

    public DataTable(String aTableName, String aPrimaryKeyName) {
        mRows = new TreeMap<>();
        mTableName = aTableName;
        mPkName = aPrimaryKeyName;
    }

    /** Returns the table name. */
    public String getTableName() {
        return mTableName;
    }

    /** Returns the table's primary key name. */
    public String getPrimaryKeyName() {
        return mPkName;
    }

    /** Sets the table name. */
    public void setTableName(String aTableName) {
        mTableName = aTableName;
    }

    /** Returns the last error message, if any. */
    public String getLastMessage() {
        return mMessage;
    }

    /** Gets the number of rows. */
    public int getCount() {
        return mRows.size();
    }

    /** Gets the primary key name. */
    public String PrimaryKeyName() {
        return mPkName;
    }

    /**
     * Adds the given row.
     *
     * @return The given row.
     */
    public DataRow AddRow(DataRow aRow) {
        return AddRow(aRow, DataRow.RowStates.Added);
    }

    /**
     * Adds the given row. If a row with the same primary key exists, its data
     * is merged with the given row's data.
     *
     * @return The added or updated row.
     */
    public DataRow AddRow(DataRow aRow, DataRow.RowStates aNewRowState) {
        DataRow lRow = null;
        try {
            String lPKId;
            ContentValues lCV = aRow.getData();
            // Rows whose key column is absent are not added, and null is returned.
            Object lPk = lCV.getAsString(mPkName);
            if (lPk != null) {
                lPKId = (String) lPk;
                if (mRows.containsKey(lPKId) == false) {
                    aRow.setRowState(aNewRowState);
                    mRows.put(lPKId, aRow);
                    aRow.setParentTable(this);
                    lRow = aRow;
                } else {
                    // The given row object is not stored. Its values are merged into the existing
                    // row: matching columns are overwritten and the others are kept.
                    lRow = mRows.get(lPKId);
                    // Re-adding an existing key as Added marks it Modified, because the row
                    // already exists. Other states are applied as given.
                    lRow.setRowState(aNewRowState == DataRow.RowStates.Added ? DataRow.RowStates.Modified : aNewRowState);
                    ContentValues lCvCurrent = lRow.getData();
                    lCvCurrent.putAll(lCV);
                }
            }
        } catch (Exception ignored) {
        }
        return lRow;
    }

    /**
     * Adds the given row by a ContentValues object. Determines the primary key
     * based on the column name given when this DataTable object was
     * constructed.
     *
     * @return The added or updated row.
     */
    public DataRow AddRow(ContentValues aRecord) {
        return AddRow(aRecord, DataRow.RowStates.Added);
    }

    /**
     * Adds the given row by a ContentValues object. Determines the primary key
     * based on the column name given when this DataTable object was
     * constructed.
     *
     * @return The added or updated row.
     */
    public DataRow AddRow(ContentValues aRecord, DataRow.RowStates aNewRowState) {
        DataRow lRow = null;
        try {
            String lPKId;
            Object lPk = aRecord.getAsString(mPkName);
            if (lPk != null) {
                lPKId = (String) lPk;
                if (mRows.containsKey(lPKId) == false) {
                    // A new DataRow is built from the record. An existing row merges the record's
                    // values the same way as AddRow(DataRow, ...).
                    lRow = new DataRow(aRecord);
                    lRow.setRowState(aNewRowState);
                    mRows.put(lPKId, lRow);
                    lRow.setParentTable(this);
                } else {
                    lRow = mRows.get(lPKId);
                    lRow.setRowState(aNewRowState == DataRow.RowStates.Added ? DataRow.RowStates.Modified : aNewRowState);
                    ContentValues lCV = lRow.getData();
                    lCV.putAll(aRecord);
                }
            } else
                lRow = null;
        } catch (Exception ignored) {
        }
        return lRow;
    }

    /**
     * Removes a row from the current DataTable collection. This has no effect on the actual permanent data.
     *
     * @param aRow Row to be removed.
     * @return True or False
     */
    public boolean RemoveRow(DataRow aRow) {
        try {
            String lPkValue;
            // A row without a key value makes toString throw, so false is returned.
            lPkValue = aRow.getItemValue(mPkName).toString();
            return RemoveRow(lPkValue);
        } catch (Throwable e) {
            return false;
        }
    }

    /** Removes the row from the data table. */
    public Boolean RemoveRow(String aPrimaryKeyId) {
        try {
            if (mRows.containsKey(aPrimaryKeyId) == false)
                return false;
            mRows.remove(aPrimaryKeyId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Marks the row as deleted. */
    public Boolean DeleteRow(String aPrimaryKeyId) {
        try {
            if (mRows.containsKey(aPrimaryKeyId) == false)
                return false;
            DataRow lRow = mRows.get(aPrimaryKeyId);
            // The row only changes state; it stays in the table until SaveTable removes it.
            lRow.setRowState(DataRow.RowStates.Deleted);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Updates the given row with a ContentValues object based on the primary key column.
     *
     * @param aRecord ContentValues groups of data.
     * @return True or False
     */
    public Boolean UpdateRow(ContentValues aRecord) {
        try {
            String lPKId;
            Object lPk = aRecord.getAsString(mPkName);
            if (lPk == null)
                return false;
            lPKId = (String) lPk;
            // Only existing rows are updated. An unknown key returns false and adds nothing.
            if (mRows.containsKey(lPKId) == false)
                return false;
            DataRow lRow = mRows.get(lPKId);
            lRow.setRowState(DataRow.RowStates.Modified);
            ContentValues lCV = lRow.getData();
            lCV.putAll(aRecord);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Clears the data rows. */
    public void Clear() {
        try {
            Set<String> lKeys = mRows.keySet();
            for (String lKey : lKeys)
            {
                DataRow lRow = mRows.get(lKey);
                lRow.Clear();
            }
        } catch (Exception ignored) {}
        mRows.clear();
    }

    /** Populates the data table with a Cursor object. */
    public void FillFromCursor(Cursor aCr)
    {
        // Loaded rows are UnChanged, so SaveTable skips them until they change. Duplicate keys in
        // the cursor merge into one row. The cursor is left after its last row.
        aCr.moveToFirst();
        while (aCr.isAfterLast() == false) {
            DataRow lRow = new DataRow(aCr);
            AddRow(lRow, DataRow.RowStates.UnChanged);
            aCr.moveToNext();
        }
    }

    /** Returns a row by index in the collection. */
    public DataRow getRowbyIndex(int aRowIndex) {
        DataRow lRet = null;
        try {
            // The index follows key sort order. An index out of range returns null and sets the
            // last message.
            lRet = (DataRow) mRows.values().toArray()[aRowIndex];
        } catch (Exception ex) {
            mMessage = ex.getMessage();
        }
        return lRet;
    }

    /** Returns the requested row. */
    public DataRow getRow(String aPrimaryKeyId) {
        DataRow lRet = null;
        try {
            if (mRows.containsKey(aPrimaryKeyId))
                lRet = mRows.get(aPrimaryKeyId);
        } catch (Exception ex) {
            mMessage = ex.getMessage();
        }
        return lRet;
    }

    /** Returns a specific value from the given row. */
    public Object getRowItemValue(String aPrimaryKeyId, String aColumnName) {
        Object lRet = null;
        try {
            if (mRows.containsKey(aPrimaryKeyId)) {
                DataRow lRow = mRows.get(aPrimaryKeyId);
                ContentValues lCV = lRow.getData();
                lRet = lCV.get(aColumnName);
            }
        } catch (Exception ex) {
            mMessage = ex.getMessage();
        }
        return lRet;
    }

    /** Returns a list of primary keys. */
    public Set<String> getPrimaryKeys() {
        // This is the map's own key view, so rows added or removed later show through it.
        return mRows.keySet();
    }

    /** Returns a collection of all data rows. */
    public Collection<DataRow> getAllRows() {
        return mRows.values();
    }

    /** Returns an array of all the DataRows */
    public DataRow[] getAllDataRows()
    {
        DataRow[] lRows = new DataRow[mRows.size()];
        int i = 0;
        for (DataRow lRow : mRows.values()) {
            lRows[i++] = lRow;
        }
        return lRows;
    }

    /**
     * Retrieves a set of data from the table, given the SQL WHERE clause that would be used to query the data table.
     *
     * Conditions are joined with AND; each condition is a column, one of the operators
     * =, &lt;, &gt;, &lt;=, &gt;= or IS, and a value. OR is not supported.
     *
     * @param aWhere SQL WHERE clause syntax
     * @return Array of DataRow objects
     */
    public DataRow[] getRows(String aWhere)
    {
        DataRow[] lResult;

        // An empty clause returns every row, including rows in the None state that the filtered
        // path skips.
        if (aWhere.isEmpty()) {
            lResult = new DataRow[mRows.size()];
            int i = 0;
            for (DataRow lRow : mRows.values()) {
                lResult[i++] = lRow;
            }
            return lResult;
        }
        aWhere = RemoveTableNames((aWhere));
        Pattern lPtrn;
        Matcher lMth;
        // Example: "a = '1' AND b >= 2" gives the clauses "a = '1'" and "b >= 2".
        String[] lClause = aWhere.split("(?i) and ");
        String[] lCols = new String[lClause.length];
        String[] lVals = new String[lClause.length];
        String[] lOpts = new String[lClause.length];
        int i = 0;
        String lOpt = "=";
        for (String lStr : lClause) {
            lStr = lStr.trim();
            // Example: "b >= 2" splits into "b" and "2" with operator ">=". "x IS null" splits
            // into "x" and "null" with operator "is".
            String[] lColVal = lStr.split("(?i)\\s*(<=|>=|=|[\\s]+is[\\s]+|<|>)\\s*");
            lPtrn = Pattern.compile("(?i)\\s*(<=|>=|=|[\\s]+is[\\s]+|<|>)\\s*");
            lMth = lPtrn.matcher(lStr);
            if (lMth.find())
                lOpt = lMth.group().replaceAll("\\s*", "").toLowerCase();
            // A clause that does not split into exactly two parts leaves a null column, which the
            // filter skips.
            if (lColVal.length == 2) {
                String lCol = lColVal[0];
                String lVal = lColVal[1];
                // Quotes are removed only when both ends are quoted: "'abc'" becomes "abc".
                if (lVal.startsWith("'") && lVal.endsWith("'"))
                    lVal = lVal.replaceAll("(^'|'$)", "");
                lCols[i] = lCol;
                lVals[i] = lVal;
                lOpts[i] = lOpt;
            }
            ++i;
        }
        lResult = getRows(lCols, lVals, lOpts);
        return lResult;
    }

    /**
     * Retrieves a set of data from the table, given the given column names and values.
     *
     * @param aColumns The given column names.
     * @param aValues The given values.
     * @param aOperators The operators.
     * @return Array of DataRow objects
     */
    public DataRow[] getRows(String[] aColumns, String[] aValues, String[] aOperators)
    {
        DataRow[] lResult = null;
        Object lValue1;
        String lOpt;
        String lCol;
        String lValue2;
        Boolean lFinalFound = true;
        ArrayList<DataRow> lRows = new ArrayList<DataRow>();
        try {
            for (DataRow lRow : mRows.values())
            {
                // Rows in the None state never match.
                if (lRow.RowState() == DataRow.RowStates.None) continue; //skip empty rows
                Boolean lIsFound = true;
                boolean lIsLoop = false;
                // Make sure each of the conditions are true.
                for (int i = 0; i < aColumns.length; i++)
                {
                    lCol = aColumns[i];
                    if (lCol != null) {
                        lIsLoop = true;
                        lValue1 = lRow.getItemValue(lCol);
                        lValue2 = aValues[i];
                        lOpt = "=";
                        if (aOperators != null)
                            if (aOperators.length > i)
                                lOpt = aOperators[i];
                        // "is" matches only a null column value; the given value is not compared.
                        if (lOpt.equals("is")) {
                            lIsFound = lIsFound && (lValue1 == null);
                        } else if (lValue1 != null) {
                            // Comparisons use strings, so "10" < "9" is true and numbers of
                            // different lengths do not order numerically.
                            if (lOpt.equals("=")) // EQUAL TO =
                                lIsFound = lIsFound && (lValue1.toString().compareTo(lValue2) == 0);
                            else if (lOpt.equals("<")) // LESS THAN <
                                lIsFound = lIsFound && (lValue1.toString().compareTo(lValue2) < 0);
                            else if (lOpt.equals(">")) // GREATER THAN >
                                lIsFound = lIsFound && (lValue1.toString().compareTo(lValue2) > 0);
                            else if (lOpt.equals("<=")) // LESS THAN OR EQUAL TO <=
                                lIsFound = lIsFound && (lValue1.toString().compareTo(lValue2) <= 0);
                            else if (lOpt.equals(">=")) // GREATER THAN OR EQUAL TO >=
                                lIsFound = lIsFound && (lValue1.toString().compareTo(lValue2) >= 0);
                            else { // Unknown Conditional
                                lIsFound = false;
                            }
                        } else {
                            // A null column value matches only a null given value.
                            lIsFound = lIsFound && (lValue2 == null);
                        }
                        if (lIsFound == false) break; // on failure, break out and go to the next row.
                    }
                }
                // lIsLoop stays false when every column is null, so with no usable condition no
                // row matches.
                if (lIsLoop && lIsFound)
                    lRows.add(lRow);
            }
        } catch (Exception ignored){}

        // No match gives an empty array.
        if(lRows.size() > 0 ) {
            try {
                lResult = new DataRow[lRows.size()];
                int i = 0;
                for (DataRow lRow : lRows) {
                    lResult[i++] = lRow;
                }
                lRows.clear();
            } catch (Exception ex) {
                String lErr = ex.toString();
                String lMsg = "Error: " + lErr;
            }
        }
        else
            lResult = new DataRow[0];
        return lResult;
    }

    /** Strips "table." prefixes from column names in the given clause. */
    private String RemoveTableNames(String aStr) {
        try {
            // An alphanumeric run followed by a dot and a name, outside quotes, is removed:
            // "t.col = 1" becomes "col = 1", while 12.5 and 'a.b' are kept.
            Pattern lPtrn = Pattern.compile("(?i)[a-zA-Z0-9]+\\.(?=[a-zA-Z_])(?=(?:[^']*'[^']*')*[^']*$)");
            Matcher lMth = lPtrn.matcher(aStr);
            if (lMth.find())
            {
                lMth.group();
                boolean lIsEmpty = lMth.group().isEmpty();
                if (lIsEmpty) return aStr;
                return lMth.replaceAll("");
            }
            return aStr;
        } catch (Throwable e) {
            return aStr;
        }
    }
}
