/*
 * Parses a tab-separated reply: record count, field count, that many field names, then all values
 * row after row in one flat array.
 */
package com.lorvinex.taclibrary.Classes;

public class CSocketData {
  private String mTableName = "";
  private int mRecordCount = 0;
  private int mFieldCount = 0;
  private String mFieldList = "";
  private String[] mDataArray = null;
  private String mErrorMessage = "";

  public CSocketData(String aTableName) {
    mTableName = aTableName;
  }

  public int getFieldCount() {
    return mFieldCount;
  }

  public int getRecordCount()
  {
    return mRecordCount;
  }

  public String getFieldList() {
    return mFieldList;
  }

  public String[] getData() {
    return mDataArray;
  }

  /**
   * E.g. "2\t2\tA\tB\t1\tx\t2\ty" gives 2 records, fields "A\tB" and data [1,x,2,y]. Parse errors
   * are swallowed, keeping whatever was set.
   */
  public String GetDataFromStreamStr(String aStream) {
    String[] lSections;
    String lData = "";
    int lIndex;
    try {
      lSections = aStream.split("\t", -1);
      mRecordCount = Integer.valueOf(lSections[0]);

      if (mRecordCount > -1) {
        mFieldCount = Integer.valueOf(lSections[1]);

        lIndex = 2;
        lData = "";
        while (lIndex < (mFieldCount + 2))
        {
          lData = lData.concat(lData != "" ? "\t" : "").concat(lSections[lIndex]);
          lIndex++;
        }

        mFieldList = lData;
        // Values fill the rest: 8 sections - 2 - 2 fields = 4 in the example.
        mDataArray = new String[lSections.length - 2 - mFieldCount];
        System.arraycopy(lSections, mFieldCount + 2, mDataArray, 0, mDataArray.length);

        return lData;
      } else {
        // Negative record count: the stream carries an error result
        mFieldCount = 2;
        mFieldList = "IsOK\tErrorDesc";
        lData = "False\t" + lSections[1];
        mDataArray = new String[2];
        // Data holds the negative count and the error text, so GetCommandResult returns the text.
        System.arraycopy(lSections, 0, mDataArray, 0, mDataArray.length);

        return lData;
      }
    } catch (Throwable e) {

    }

    return lData;
  }

  public String getErrorMassage() {
    return mErrorMessage;
  }

  public void setErrorMassage(String aErrorMassage) {
    mErrorMessage = aErrorMassage;
  }
}
