/*
 * Builds a SELECT from a table name or a given query, runs it through DatabaseHelper, and keeps
 * the cursor along with an ok flag and error text. The fixed filter always stays in the WHERE
 * clause; the changeable filter is ANDed onto it and can be replaced through ReQuery. A TOP or
 * LIMIT count in the query can be cut out and re-added at the end.
 */
package com.lorvinex.taclibrary.DataHelpers;

import android.database.Cursor;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataHolder {
	private final String TAG = "DataHolder";
	private String mQuery = "";
	private String mFilter = "";
	private String mFixFilter = "";
	private String mSortClause = "";
	private String mGroupByClause = "";
	private String mLimit = "";
	private Cursor mCursor = null;
	private Boolean mIsOK = false;
	private String mError = "";
	private Boolean mIsCheckLimit = true;
	public DataHolder(String aTableName, String aQuery, String aFilter, String aFixFilter, String aPKIdName, Boolean aIsCheckLimit) {
        mIsCheckLimit = aIsCheckLimit;
 		// A key name of _id or _pkid means the query already supplies the id column.
 		// Otherwise "aPKIdName AS _id" is inserted after the first "SELECT ".
 		boolean lIsContain_id = aPKIdName.equals("_id") || aPKIdName.equals("_pkid");
		if(aQuery.equals("")) {
			mQuery = "SELECT " + (lIsContain_id ? "" : aPKIdName + " AS _id, ") + "* FROM " + aTableName;
		} else {
			mQuery = aQuery;
			if (!lIsContain_id)
				mQuery = aQuery.replaceFirst("SELECT ", "SELECT " + aPKIdName + " AS _id, ");
		}
		CheckLimit();
		if(!aFixFilter.equals("")) {
			mFilter = mFixFilter = aFixFilter;
		}
		// Fixed filter A=1 with filter B=2 gives A=1 AND (B=2); with no fixed filter the result is
		// just B=2.
		if(!aFilter.equals("")) {
			if (!mFixFilter.equals("")) {
				mFilter += " AND (";
			}
			mFilter += aFilter;
			if (!mFixFilter.equals("")) {
				mFilter += ")";
			}
		}
		RunQuery();
	}

	/**
	 * Same as the constructor above, plus optional GROUP BY and ORDER BY clauses given without
	 * their keywords.
	 */
	public DataHolder(String aTableName, String aQuery, String aFilter, String aFixFilter, String aPKIdName, String aSortClause, String aGroupByClause, Boolean aIsCheckLimit) {
        mIsCheckLimit = aIsCheckLimit;
		boolean lIsContain_id = aPKIdName.equals("_id") || aPKIdName.equals("_pkid");
        if(aQuery.equals("")) {
            mQuery = "SELECT " + (lIsContain_id ? "" : aPKIdName + " AS _id, ") + "* FROM " + aTableName;
		} else {
            mQuery = aQuery;
			if (!lIsContain_id)
                mQuery = aQuery.replaceFirst("SELECT ", "SELECT " + aPKIdName + " AS _id, ");
        }
		CheckLimit();
        if(!aFixFilter.equals("")) {
			mFilter = mFixFilter = aFixFilter;
        }
        if(!aFilter.equals("")) {
			if (!mFixFilter.equals("")) {
				mFilter += " AND (";
            }
			mFilter += aFilter;
			if (!mFixFilter.equals("")) {
				mFilter += ")";
            }
        }
		if(!aGroupByClause.equals("")) {
			mGroupByClause = aGroupByClause;
        }
		if(!aSortClause.equals("")) {
			mSortClause = aSortClause;
        }
        RunQuery();
    }
    private void CheckLimit() {
		if(mIsCheckLimit) {
			// Only the first match is taken; the match is case-sensitive, and any whitespace right
			// after the number is removed along with it.
			Pattern lPtrn = Pattern.compile("(TOP|LIMIT) [\\d]+(\\s)*");
			Matcher lMth = lPtrn.matcher(mQuery);
			if (lMth.find()) {
				String lTopN = lMth.group();
				mQuery = mQuery.replace(lTopN, "");
				// SELECT TOP 10 * FROM T becomes SELECT * FROM T with mLimit set to 10; LIMIT 5
				// yields 5.
				mLimit = lTopN.replace("TOP ", "").replace("LIMIT", "").replace(" ", "");
			}
		}
    }
    public Boolean IsOK(){
		return mIsOK;
	}
	public String getError(){
		return mError;
	}
    public String getQuery(){
        return mQuery;
    }
    public String getFilter(){
        return mFilter;
    }
    public Cursor getCursor(){
		return mCursor;
	}
	public Boolean RunQuery() {
		Boolean lRet = false;
		try {
			 // Clauses are appended in the order WHERE, GROUP BY, ORDER BY, LIMIT, so the base
			 // query must end at a point where WHERE can follow.
			 String lSQL = mQuery + (!mFilter.equals("") ? " WHERE " : "") + mFilter;
			 if (!mGroupByClause.equals(""))
			 	lSQL += " GROUP BY " + mGroupByClause;
			if (!mSortClause.equals(""))
				lSQL += " ORDER BY " + mSortClause;
			if (!mLimit.equals(""))
				lSQL += " LIMIT " + mLimit;
			Log.d(TAG, "RunQuery: " + lSQL);
			mCursor = DatabaseHelper.ExecSQl(lSQL);
			lRet = true;
			mIsOK = true;
			mError = "";
		} catch (Exception ex) {
			mIsOK = false;
			mError = ex.getMessage();
		}
		return lRet;
	}
	public void ReQuery() {ReQuery("");}
	public void ReQuery(String aFilter) {
		// Starting again from the fixed filter drops any earlier changeable filter; an empty
		// argument leaves just the fixed one.
		mFilter = mFixFilter;
		if(!"".equals(aFilter)) {
			if(!mFixFilter.equals(""))
				mFilter += " AND (";
			mFilter += aFilter;
			if(!mFixFilter.equals(""))
				mFilter += ")";
		}
    	RunQuery();
	}
}
