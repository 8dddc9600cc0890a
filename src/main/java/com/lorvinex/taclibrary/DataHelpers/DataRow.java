/*
 * Holds one record's column values as strings in a ContentValues, together with a row state that
 * the setters move to Modified, except that a row in Added state stays Added. Rows are built from
 * ContentValues or from a cursor's current position, and the "_id" column is always dropped. A
 * parent table is kept only when the row has a value for that table's primary key, and
 * RejectChanges uses it to reload the row from the database by that key.
 */
package com.lorvinex.taclibrary.DataHelpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DataRow {
    /**
     * None marks a row with no valid data, for example after rejecting an added row.
     */
    public enum RowStates {
        None,
        UnChanged,
        Added,
        Modified,
        Deleted
    }
            
    private ContentValues mCV = null;
    private RowStates mState = RowStates.None;
    private DataTable mTblParent = null;

    public DataRow()
    {
        mCV = new ContentValues();
    }

    /**
     * Keeps the given ContentValues itself, so removing "_id" also changes the caller's object.
     */
    public DataRow(ContentValues aRowValues)
    {
        mCV = aRowValues;
        mState = RowStates.UnChanged;
        if(mCV.containsKey("_id"))
            mCV.remove("_id");
    }

    /**
     * Reads only the cursor's current position, so the caller must move the cursor first.
     */
    public DataRow(Cursor aCr){
        mCV = new ContentValues();
        mState = RowStates.UnChanged;
        String[] lColNames = aCr.getColumnNames();
        for(String lColName: lColNames) {
            try{
                if(!lColName.equals("_id")){
                    int lColIndex = aCr.getColumnIndex(lColName);
                    try{
                        String lValue = aCr.getString(lColIndex);
                        mCV.put(lColName, lValue);
                    } catch (Throwable ex){
                        // A column whose read fails is stored as an empty string, so every cursor
                        // column except "_id" ends up in the row.
                        mCV.put(lColName, "");
                    }
                }

            }catch (Exception ex)
            {

            }
        }
    }

    public void setParentTable(DataTable aTbl)
    {
        // getItemValue returns null both for a missing column and for one stored as null, so
        // neither case sets the parent.
        if(getItemValue(aTbl.getPrimaryKeyName()) != null)
            mTblParent = aTbl;
    }

    public RowStates RowState()
    {
        return mState;
    }

    public int ColumnCount()
    {
        return mCV.size();
    }

    public void setData(ContentValues aRowValues)
    {
        mCV = aRowValues;
        mState = RowStates.Modified;
        if(mCV.containsKey("_id"))
            mCV.remove("_id");
    }

    /**
     * Merges into the existing values: columns missing from the cursor keep their old values, and
     * a column that fails to read is skipped.
     */
    public void setData(Cursor aCr){
        if(mCV == null)
            mCV = new ContentValues();
        mState = RowStates.Modified;
        String[] lColNames = aCr.getColumnNames();
        for(String lColName: lColNames) {
            try{
                if(!lColName.equals("_id")){
                    int lColIndex = aCr.getColumnIndex(lColName);
                    String lValue = aCr.getString(lColIndex);
                    mCV.put(lColName, lValue);
                }
            }catch (Exception ex){

            }
        }
    }

    public ContentValues getData(){
        return mCV;
    }

    public Object getItemValue(String aColumnName)
    {
        Object lRet = null;
        if(mCV.containsKey(aColumnName))
            lRet = mCV.get(aColumnName);
        return lRet;
    }

    public void setItemValue(String aColumnName, Object aValue)
    {
        // Values are stored in text form, so 5 becomes "5".
        mCV.put(aColumnName, aValue.toString());
        if(mState != RowStates.Added)
            mState = RowStates.Modified;
    }

    public void setItemValueNull(String aColumnName)
    {
        mCV.putNull(aColumnName);
        if(mState != RowStates.Added)
            mState = RowStates.Modified;
    }

    public void Clear() {
        // Only the values are emptied; the row state stays the same.
        mCV.clear();
    }

    public void setRowState(RowStates aRowState)
    {
        mState = aRowState;
    }

    public void delete()
    {
        mState = RowStates.Deleted;
    }

    public void RejectChanges(SQLiteDatabase aDataBase)
    {
        if(mTblParent != null){
            try{
                String lPkName = mTblParent.PrimaryKeyName();
                String lPkValue = getItemValue(lPkName).toString();
                // An added row has nothing to reload, so it falls back to None.
                if(RowState() == RowStates.Added || RowState() == RowStates.None){
                    setRowState(RowStates.None);
                }else if(RowState() == RowStates.Modified || RowState() == RowStates.Deleted){
                    Cursor lCr = aDataBase.query(mTblParent.getTableName(),
                            null,
                            lPkName + " = ?", new String[] { lPkValue },
                            null, null, null);

                    if (lCr.moveToFirst()) {
                        setData(lCr);
                        setRowState(RowStates.UnChanged);
                    }else{
                        // If no database row matches the key, the row counts as gone and becomes
                        // None.
                        setRowState(RowStates.None);
                    }
                    lCr.close();
                }
            }catch (Throwable ex){

            }
        }else{
            // Without a parent table there is no key to reload by, so only the state is reset.
            setRowState(RowStates.UnChanged);
        }
    }
}
