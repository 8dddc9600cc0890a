package com.lorvinex.taclibrary.DataHelpers;

import android.database.Cursor;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Keeps one DataHolder per user-defined table name, plus the arguments needed to rebuild it.
 * Errors inside cursor calls are caught and saved in mErrorMessage, and the caller gets null.
 */
public class DataProducer {
    private HashMap<String, DataHolder> mCursors = null;
    private HashMap<String, ProducerTableInfo> mTablesInfo = null;
    protected String mErrorMessage = "";
    private boolean mIsFetchNewRow = true;

    public DataProducer()
    {
        mCursors = new HashMap<String, DataHolder>();
        // LinkedHashMap keeps table infos in the order the tables were registered.
        mTablesInfo = new LinkedHashMap<String, ProducerTableInfo>();
    }

    public String getErrorMessage()
    {
        return mErrorMessage;
    }

    /***
     * Use this function to add new Query and register it.
     * <remarks>you can use ordinary select query or subquery (must put it in brackets)
     *          e.g. "(SELECT ColA,ColB FROM Table1 WHERE ...)"
     *  </remarks>
     *
     * @param aTableName string user defined table name
     * @param aQuery string sql query
     * @param aFilter string add this filter clause to query
     * @param aFixFilter string this filter clause always should use
     * @param aPKIdName string primary key name
     * @return Boolean is query executed successfully
     */
    public Boolean AddQuery(String aTableName, String aQuery, String aFilter, String aFixFilter, String aPKIdName) {
        return AddQuery(aTableName, aQuery, aFilter, aFixFilter, aPKIdName, "", "", true);
    }

    /***
     * if you don't want database server to check number of records returned by query, override it here
     *
     * @param aTableName string user defined table name
     * @param aQuery string sql query
     * @param aFilter string add this filter clause to query
     * @param aFixFilter string this filter clause always should use
     * @param aPKIdName string primary key name
     * @param aIsCheckLimit Boolean if you don't check it server don't limit returned records
     * @return Boolean is query executed successfully
     */
    public Boolean AddQuery(String aTableName, String aQuery, String aFilter, String aFixFilter, String aPKIdName, Boolean aIsCheckLimit) {
        return AddQuery(aTableName, aQuery, aFilter, aFixFilter, aPKIdName, "", "", aIsCheckLimit);
    }

    /***
     * if you want use an other sort field use this format
     * e.g. "Field1 ASC, Field2 DESC, ..."
     *
     * @param aTableName string user defined table name
     * @param aQuery string sql query
     * @param aFilter string add this filter clause to query
     * @param aFixFilter string this filter clause always should use
     * @param aPKIdName string primary key name
     * @param aSortClause string define custom sort clause
     * @return Boolean is query executed successfully
     */
    public Boolean AddQuery(String aTableName, String aQuery, String aFilter, String aFixFilter, String aPKIdName, String aSortClause) {
        return AddQuery(aTableName, aQuery, aFilter, aFixFilter, aPKIdName, aSortClause, "", true);
    }

    /***
     *  if you want use an other sort field use this format
     * e.g. "Field1 ASC, Field2 DESC, ..."
     *
     * @param aTableName string user defined table name
     * @param aQuery string sql query
     * @param aFilter string add this filter clause to query
     * @param aFixFilter string this filter clause always should use
     * @param aPKIdName string primary key name
     * @param aSortClause string define custom sort clause
     * @param aIsCheckLimit bool if you don't check it server don't limit returned records
     * @return Boolean is query executed successfully
     */
    public Boolean AddQuery(String aTableName, String aQuery, String aFilter, String aFixFilter, String aPKIdName, String aSortClause, Boolean aIsCheckLimit) {
        return AddQuery(aTableName, aQuery, aFilter, aFixFilter, aPKIdName, aSortClause, "", aIsCheckLimit);
    }

    /***
     *  if you want use an other sort field use this format
     * e.g. "Field1 ASC, Field2 DESC, ..."
     *
     * @param aTableName string user defined table name
     * @param aQuery string sql query
     * @param aFilter string add this filter clause to query
     * @param aFixFilter string this filter clause always should use
     * @param aPKIdName string primary key name
     * @param aSortClause string define custom sort clause
     * @param aGroupByClause string define custom groupby clause
     * @param aIsCheckLimit bool if you don't check it server don't limit returned records
     * @return Boolean is query executed successfully
     */
    public Boolean AddQuery(String aTableName, String aQuery, String aFilter, String aFixFilter, String aPKIdName, String aSortClause, String aGroupByClause, Boolean aIsCheckLimit) {
        DataHolder lDH = new DataHolder(aTableName, aQuery, aFilter, aFixFilter, aPKIdName, aSortClause, aGroupByClause, aIsCheckLimit);
        Boolean lIsOK = lDH.IsOK();
        if (lIsOK) {
            mCursors.put(aTableName, lDH);
            mTablesInfo.put(aTableName, new ProducerTableInfo(aTableName, aQuery, aFixFilter, aPKIdName, aSortClause, aGroupByClause));
        } else {
            mCursors.put(aTableName, null);
            mTablesInfo.put(aTableName, new ProducerTableInfo(aTableName, aQuery, aFixFilter, aPKIdName, aSortClause, aGroupByClause));
        }
        mTablesInfo.get(aTableName).IsCheckLimit = aIsCheckLimit;
        return lIsOK;
    }

    /***
     * ReExecute query without filter
     *
     * @param aTableName string user defined table name
     * @return Cursor new cursor
     */
    public Cursor ReQuery(String aTableName) {
        return ReQuery(aTableName, "");
    }

    /***
     * ReExecute query with new filter
     *
     * @param aTableName string user defined table name
     * @param aFilter string add new filter to old query
     * @return Cursor new cursor
     */
    public Cursor ReQuery(String aTableName, String aFilter) {
        Cursor lCr = null;
        try {
            // An unregistered name returns null and leaves mErrorMessage unchanged.
            if (mCursors.containsKey(aTableName)) {
                DataHolder lDH = mCursors.get(aTableName);
                if (lDH != null) {
                    lDH.ReQuery(aFilter);
                } else {
                    // AddQuery always puts into mTablesInfo together with mCursors, so lPInfo is
                    // not null here.
                    ProducerTableInfo lPInfo = mTablesInfo.get(aTableName);
                    // The limit flag is the one this table was registered with.
                    lDH = new DataHolder(aTableName, lPInfo.Query, aFilter, lPInfo.FixFilter, lPInfo.PkName, lPInfo.SortClause, lPInfo.GroupByClause, lPInfo.IsCheckLimit);
                    if (lDH.IsOK()) {
                        mCursors.put(aTableName, lDH);
                    }
                }
                // If the holder is still not OK, null is returned. A failed rebuild is not stored,
                // so the next call tries to rebuild again.
                if (lDH.IsOK()) {
                    lCr = mCursors.get(aTableName).getCursor();
                }
            }
        } catch (Exception e) {
            mErrorMessage = e.getMessage();
        }
        return lCr;
    }

    /***
     *  return old cursor with new filter value
     *
     * @param aTableName  string user defined table name
     * @param aFilter string add new filter to old query
     * @return Cursor new cursor
     */
    public Cursor GetTable(String aTableName, String aFilter) {
        // An empty filter returns the current cursor without running the query again. Any other
        // filter runs the query again. aFilter must not be null.
        if (aFilter.isEmpty()) {
            return GetTable(aTableName);
        } else {
            return ReQuery(aTableName, aFilter);
        }
    }

    /***
     *  return old cursor
     *
     * @param aTableName  string user defined table name
     * @return Cursor old cursor
     */
    public Cursor GetTable(String aTableName) {
        Cursor lCr = null;
        try {
            if (mCursors.containsKey(aTableName)) {
                DataHolder lDH = mCursors.get(aTableName);
                // Never runs the query again, so a table whose query failed yields null until a
                // ReQuery succeeds.
                if (lDH != null && lDH.IsOK()) {
                    lCr = mCursors.get(aTableName).getCursor();
                }
            }
        } catch (Exception ex) {
            mErrorMessage = ex.getMessage();
        }
        return lCr;
    }

    /***
     *  remove prior filters and reset query
     *
     * @param aTableName  string user defined table name
     * @return Cursor new cursor
     */
    public Cursor RemoveFilter(String aTableName) {
        return ReQuery(aTableName, "");
    }

    /**
     * Set only by FetchRow. It keeps its old value when the cursor is null, or when no row is
     * found and adding is not allowed.
     */
    public boolean isFetchNewRow()
    {
        return mIsFetchNewRow;
    }

    /***
     * Return table of query
     *
     * @param aDs DataSet dataset that holds cursor
     * @param aTblName string user defined table name
     * @return DataTable
     */
    public DataTable FetchTable(DataSet aDs, String aTblName) {
        return  FetchTable(aDs, aTblName, "");
    }

    /***
     * Return table of query
     *
     * @param aDs DataSet dataset that holds cursor
     * @param aTblName string user defined table name
     * @param aWhereClause table filter cause
     * @return DataTable
     */
    public DataTable FetchTable(DataSet aDs, String aTblName, String aWhereClause) {
        return  FetchTable(aDs, aTblName, aWhereClause, false);
    }

    /***
     * Return table of query
     *
     * @param aDs DataSet dataset that holds cursor
     * @param aTblName string user defined table name
     * @param aWhereClause table filter cause
     * @param aIsForceReadCursor bool reload data from cursor
     * @return DataTable
     */
    public DataTable FetchTable(DataSet aDs, String aTblName, String aWhereClause, boolean aIsForceReadCursor) {
        return  FetchTable(aDs, aTblName, aWhereClause, aIsForceReadCursor, true);
    }

    /***
     * Return table of query
     *
     * @param aDs DataSet dataset that holds cursor
     * @param aTblName string user defined table name
     * @param aWhereClause table filter cause
     * @param aIsForceReadCursor bool reload data from cursor
     * @return DataTable
     */
    public DataTable FetchTable(DataSet aDs, String aTblName, String aWhereClause, boolean aIsForceReadCursor, boolean aIsForceIfWhereIsEmpty) {
        // lPInfo is null for an unregistered name, and that fails below when aDs does not already
        // hold the table.
        ProducerTableInfo lPInfo = mTablesInfo.get(aTblName);
        DataTable lTbl = null;
        if(aDs.Contains(aTblName))
            lTbl = aDs.getTable(aTblName);
        else {
            lTbl = new DataTable(aTblName, lPInfo.PkName);
            aDs.AddTable(lTbl);
        }
        DataRow[] lRows = null;
        // Cached rows are searched only when a read is not forced. With an empty where clause,
        // they are searched only when aIsForceIfWhereIsEmpty is false.
        if (!aIsForceReadCursor) {
            if(!aWhereClause.isEmpty() || !aIsForceIfWhereIsEmpty) {
                lRows = lTbl.getRows(aWhereClause);
            }
        }
        // With the defaults (no forced read, aIsForceIfWhereIsEmpty true) and an empty where
        // clause, the cache is skipped. GetTable then returns the existing cursor, and its rows
        // are loaded into lTbl.
        if (lRows == null || lRows.length == 0){
            Cursor lCr;
            // GetTable with a non-empty filter also runs the query again, so the two paths differ
            // only for an empty where clause. A forced read with aIsForceIfWhereIsEmpty false gets
            // the existing cursor.
            if(aIsForceReadCursor && (!aWhereClause.isEmpty() || aIsForceIfWhereIsEmpty)) {
                lCr = ReQuery(aTblName, aWhereClause);
            } else {
                lCr = GetTable(aTblName, aWhereClause);
            }

            // A null or empty cursor leaves lTbl as it was.
            if(lCr != null && lCr.getCount()>0){
                lTbl.FillFromCursor(lCr);
            }
        }
        return lTbl;
    }

    /***
     * Fetch a data row from DataSet or provide a default data row filled with defaultPKValue, primary key name of DB table
     *
     * @param aDs DataSet dataset that holds cursor
     * @param aTblName string user defined table name
     * @param aWhereClause table filter cause
     * @param aDefaultPKValue string PrimaryKeyName value
     * @return DataRow
     */
    public DataRow FetchRow(DataSet aDs, String aTblName, String aWhereClause, String aDefaultPKValue) {
        return FetchRow(aDs, aTblName, aWhereClause, aDefaultPKValue, true);
    }

    /***
     * Fetch a data row from DataSet or provide a default data row filled with defaultPKValue, primary key name of DB table
     *
     * @param aDs DataSet dataset that holds cursor
     * @param aTblName string user defined table name
     * @param aWhereClause table filter cause
     * @param aDefaultPKValue string PrimaryKeyName value
     * @param aIsAddNewIfNotExists if its false function return null
     * @return DataRow
     */
    public DataRow FetchRow(DataSet aDs, String aTblName, String aWhereClause, String aDefaultPKValue, boolean aIsAddNewIfNotExists) {
        ProducerTableInfo lPInfo = mTablesInfo.get(aTblName);
        return FetchRow(aDs, aTblName, lPInfo.PkName, aWhereClause, aDefaultPKValue, aIsAddNewIfNotExists);
    }

    /***
     * Fetch data row from Db that holds aWhereClause condition. if fail fill a data row with aDefaultPKValue
     *
     * @param aDs DataSet dataset that holds cursor
     * @param aTblName string user defined table name
     * @param aPkName string primary key name
     * @param aWhereClause table filter cause
     * @param aDefaultPKValue string PrimaryKeyName value
     * @return DataRow
     */
    public DataRow FetchRow(DataSet aDs, String aTblName, String aPkName, String aWhereClause, String aDefaultPKValue) {
        return FetchRow(aDs, aTblName, aPkName, aWhereClause, aDefaultPKValue, true);
    }

    /***
     * Fetch data row from Db that holds aWhereClause condition. if fail fill a data row with aDefaultPKValue
     *
     * @param aDs DataSet dataset that holds cursor
     * @param aTblName string user defined table name
     * @param aPkName string primary key name
     * @param aWhereClause table filter cause
     * @param aDefaultPKValue string PrimaryKeyName value
     * @param aIsAddNewIfNotExists bool if its false function return null
     * @return DataRow DataRow or null
     */
    public DataRow FetchRow(DataSet aDs, String aTblName, String aPkName, String aWhereClause, String aDefaultPKValue, boolean aIsAddNewIfNotExists) {
        DataRow lRow = null;
        DataTable lTbl;
        if(aDs.Contains(aTblName))
            lTbl = aDs.getTable(aTblName);
        else {
            lTbl = new DataTable(aTblName, aPkName);
            aDs.AddTable(lTbl);
        }

        // Rows already held by the DataSet take priority. The database is queried only when none
        // of them match.
        DataRow[] lRows = lTbl.getRows(aWhereClause);
        if (lRows != null && lRows.length>0) {
            mIsFetchNewRow = false;
            lRow = lRows[0];
        } else {
            DataRow.RowStates lRowState = DataRow.RowStates.UnChanged;
            Cursor lCr = GetTable(aTblName, aWhereClause);
            if (lCr != null) {
                if (lCr.getCount()>0) {
                    mIsFetchNewRow = false;
                    // The cursor may sit anywhere after earlier reads, so it is put on the first
                    // result. Only the first match is used.
                    lCr.moveToPosition(0);
                    lRow = new DataRow(lCr);
                } else {
                    if(aIsAddNewIfNotExists) {
                        lRowState = DataRow.RowStates.Added;
                        mIsFetchNewRow = true;
                        // The cursor has no row, so every column read fails inside DataRow and is
                        // stored as "". Only the primary key then gets aDefaultPKValue. For
                        // example, columns Id and Name with default "0" give Id="0" and Name="".
                        lRow = new DataRow(lCr);
                        lRow.setItemValue(aPkName, aDefaultPKValue);
                    }
                }

                if (lRow != null) {
                    // AddRow's return value replaces lRow, so the caller gets the instance the
                    // table holds, in state Added or UnChanged.
                    lRow = lTbl.AddRow(lRow, lRowState);
                }
            }
        }
        // Null when the cursor is null, or when nothing matches and aIsAddNewIfNotExists is false.
        return lRow;
    }

    /**
     * Snapshot of the AddQuery arguments. The filter is not kept, so a rebuilt holder uses the
     * filter passed to ReQuery.
     */
    private class ProducerTableInfo {
        public ProducerTableInfo(String aTableName, String aQuery, String aFixFilter, String aPKIdName, String aSortClause, String aGroupByClause) {
            TableName = aTableName;
            Query = aQuery;
            FixFilter = aFixFilter;
            PkName = aPKIdName;
            SortClause = aSortClause;
            GroupByClause = aGroupByClause;
        }

        public String TableName = "";
        public String PkName = "";
        public String Query = "";
        public String FixFilter = "";
        public String SortClause = "";
        public String GroupByClause = "";
        public Boolean IsCheckLimit = true;
    }
}
