/*
 * Creates a table and fills it from tab-separated text. The constructor turns a tab-separated
 * column list into the comma list used by the CREATE TABLE statement and by every INSERT. It also
 * records the column count that slices flat value arrays into rows. Rows are written with INSERT
 * OR REPLACE, a batch runs in one transaction, and progress is posted to the optional listener on
 * the main thread.
 */
package com.lorvinex.taclibrary.DataHelpers;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class CTableCreator {
	private static final String TAG = "CTableCreator";
	private String mTableName = "";
	private String mColumnList = "";
	private String mPrimaryKeyName = "";
	private int mColumnCount;
	/**
	 * This internal relay is never null. It checks the public listener at each call and posts to
	 * the main looper, so progress raised on a worker thread reaches the listener on the UI
	 * thread.
	 */
	private OnProgressListener mOnProgressListener = new OnProgressListener();
	private class OnProgressListener implements OnTableCreateListener {
		@Override
		public void OnProgress(final int aCurrentValue, final int aMaxValue, final String aTableName) {
			if (mOnTableCreateListener != null)
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						mOnTableCreateListener.OnProgress(aCurrentValue, aMaxValue, aTableName);
					}
				});
			}
		}
	public OnTableCreateListener mOnTableCreateListener = null;

	public interface OnTableCreateListener {
		public void OnProgress(int aCurrentValue, int aMaxValue, String aTableName);
	}

	public CTableCreator(String aTableName, String aColumnList, String aPrimaryKeyName, OnTableCreateListener aOnTableCreateListener)
	{
		mTableName = aTableName;
		mColumnList = aColumnList.replace("\t", ",");
		mPrimaryKeyName = aPrimaryKeyName;
		// The -1 limit keeps trailing empties, so a list ending in a tab counts an empty last
		// column, and the count is never zero.
		mColumnCount = aColumnList.split("\t", -1).length;
		mOnTableCreateListener = aOnTableCreateListener;
	}
	public String GetDDLString() {
		String lDDL = "";
		try {
			String lColumns = mColumnList;
			// A comma-separated key list becomes a composite PRIMARY KEY clause. A single name is
			// made a TEXT primary key in place by replaceFirst, which treats the name as a regular
			// expression and matches it only as a whole column name.
			if (mPrimaryKeyName.trim().length() > 0) {
				String[] lPKs = mPrimaryKeyName.split(",", -1);
				if (lPKs.length > 1) {
					String lPkClause = "";
					for (String lPk : lPKs)
						lPkClause += (lPkClause.length() > 0 ? ", " : "") + lPk;
					lPkClause = ",PRIMARY KEY (" + lPkClause + ")";
					lColumns += lPkClause;
				} else
					lColumns = lColumns.replaceFirst("(?<![^,])" + mPrimaryKeyName + "(?![^,])", mPrimaryKeyName + " TEXT PRIMARY KEY ON CONFLICT REPLACE");
			}
			// Columns Id,Name with key Id give CREATE TABLE IF NOT EXISTS T(Id TEXT PRIMARY KEY ON
			// CONFLICT REPLACE,Name); key A,B appends ,PRIMARY KEY (A, B).
			lDDL = "CREATE TABLE IF NOT EXISTS " + mTableName + "(" + lColumns + ")";
		} catch (Throwable th) {}
		return lDDL;
	}

	public void CreateTableFromColumnList() {
		try {
			String lDDL = GetDDLString();
			Cursor lCr = DatabaseHelper.ExecSQl(lDDL);
			lCr.close();
		} catch (Throwable e) {Log.d(TAG, "CreateTableFromColumnList: " + e.getMessage());}
	}

	public String AddRowFromValueList(String aValueList) {
		String lRowStr = "";
		try {
			// Values map to columns by position, so their count must match the column count. Each
			// value is quoted with its quotes doubled, turning O'Brien into 'O''Brien'.
			String[] lFields = aValueList.split("\t", -1);
			StringBuilder lValuesBuilder = new StringBuilder();
			for (int i = 0; i < lFields.length; i++) {
				if (i > 0)
					lValuesBuilder.append(",");
				lValuesBuilder.append("'").append(lFields[i].replace("'", "''")).append("'");
			}
			String lValues = lValuesBuilder.toString();
			String lFieldList = mColumnList;
			String lSQL = "INSERT OR REPLACE INTO " + mTableName + "(" + lFieldList + ") VALUES (" + lValues + ") ";
			DatabaseHelper.ExecNoneQuery(lSQL);
			lRowStr = lSQL;
		} catch (Throwable e) {Log.d(TAG, "AddRowFromValueList: " + e.getMessage());}
		return lRowStr;
	}

	public boolean AddRowFromValueListGroup(String[] aValueListGroup) {
		boolean lIsOK = true;
		String[] lValueListArray = aValueListGroup;
		try {
			// Values that do not fill a whole row are ignored; for example, 7 values over 3
			// columns give 2 rows.
			int lMax = (lValueListArray.length / mColumnCount);
			if (mOnProgressListener != null)
				mOnProgressListener.OnProgress(0, lMax, mTableName);
			DatabaseHelper.BeginTransaction();
			// The step is rows/50 with a floor of 1: 120 rows give a step of 2, reporting 1, 3, 5
			// and so on, while under 100 rows report every row.
			int ProgressStep = lMax / 50;
			if (ProgressStep <= 0)
				ProgressStep = 1;
			for (int i = 0; i < lMax; i++) {
				if (mOnProgressListener != null && i % ProgressStep == 0)
					mOnProgressListener.OnProgress(i+1, lMax, mTableName);
				String[] lCols = new String[mColumnCount];
				System.arraycopy(lValueListArray, i * mColumnCount, lCols, 0, mColumnCount);
				String lValueList = TextUtils.join("\t", lCols);
				// A failing row is only logged inside AddRowFromValueList; it neither stops the
				// batch nor makes this method return false.
				AddRowFromValueList(lValueList);
			}
			DatabaseHelper.CommitTransaction();
			if (mOnProgressListener != null)
				mOnProgressListener.OnProgress(lMax, lMax, mTableName);
		} catch (Throwable e) {
			lIsOK = false;
		}
		return lIsOK;
	}
}
