/*
 * Keeps outgoing SQL commands in two local tables, TblQueue for ordinary commands and
 * TblImageQueue for upload chunks, and run sends pending rows in QueueId order through
 * CTaskManager.tcpQueue. Each confirmed row gets Status 1, and a pass stops at the first failure
 * so later rows never overtake it. Replies are reduced by GetCommandResult, and the outcome drives
 * the counters, icons and error messages in CTaskManager. The same loop polls job monitoring data
 * every 15 seconds and runs one-off commands handed over by ImmediateRunCommand through shared
 * flag fields.
 */
package com.lorvinex.taclibrary.Classes;

import android.database.Cursor;
import android.util.Log;

import com.lorvinex.taclibrary.DataHelpers.CTableCreator;
import com.lorvinex.taclibrary.DataHelpers.DataSet;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.Helpers.tacDate;
import com.lorvinex.taclibrary.R;

public class CSendQueue implements Runnable {
  private static String TAG = "CSendQueue";

  private DataSet mTaskDataSet = null;
  private boolean mIsStop = false;
  private boolean mIsRunning = false;
  private int mTaskCount = 0;
  private int mUploadTaskCount = 0;
  /**
   * Last main-queue icon set, or -1 before any; a success only re-sets the online icon and clears
   * the error message when this differs.
   */
  private int mLastProgressState = -1;
  private int mLastProgressUploadState = -1;
  private long mLastUpdateMonitoring = 0;
  /**
   * Sent with each Homa monitoring request; "-2" until a reply arrives, then the CheckSum of the
   * stored monitoring table, or "0" when that table is empty.
   */
  private String mChecksumMonitoring = "-2";
  private String mImmediateRunCommand = "";
  /**
   * Raised by ImmediateRunCommand to hand over mImmediateRunCommand and lowered by run once
   * ImmadiateRunCommand has stored the reply; the caller waits on it.
   */
  private boolean mIsImmediateRunCommand = false;
  private boolean mIsReadyImmediateResultData = false;
  private String mImmediateRunCommandResultData = "";
  private String mErrorMessage = "";
  private boolean mIsFullCommand = false;

  public CSendQueue() {
    UpdateProgress();
  }

  public int getCount() {
    return mTaskCount;
  }

  public int getUploadCount() {
    return mUploadTaskCount;
  }

  public void Stop() {
    mIsStop = true;
  }

  public boolean IsRunning() {
    return mIsRunning;
  }

  /**
   * Stores the command as a pending row (Status 0) stamped with the current date, time and
   * CStatus.TabletUserId, with IsShowInProgress as 1 or 0. If any step throws, it returns false
   * and the counter is not raised.
   */
  public boolean addTask(String SQLCommand, boolean aIsShowInProgress) {
    String lSQL;
    tacDate lDT = new tacDate();

    try {
      String lIsShowInProgress = "1";
      if (!aIsShowInProgress)
        lIsShowInProgress = "0";

      // Single quotes are doubled so the command fits in the quoted SQL literal, e.g. it's becomes
      // it''s.
      String lEscaped = SQLCommand.replace("'", "''");
      lSQL = "insert INTO TblQueue (DEDate,DETime,UserId,SQLCommand,Status,IsShowInProgress) VALUES ('" + lDT.getMiladiDateOnly() + "','" + lDT.getFullTime() + "'," +
              String.valueOf(CStatus.TabletUserId) + ",'" + lEscaped + "',0," + lIsShowInProgress + ")";
      DatabaseHelper.ExecNoneQuery(lSQL);

      mTaskCount++;
      UpdateProgress();
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Same scheme as addTask into TblImageQueue; the upload display is not refreshed here, only when
   * run starts or UpdateUploadStatus runs.
   */
  public boolean addUploadChunk(String SQLCommand) {
    String lSQL;
    tacDate lDT = new tacDate();

    try {
      String lEscaped = SQLCommand.replace("'", "''");
      lSQL = "insert INTO TblImageQueue (DEDate,DETime,UserId,SQLCommand,Status) VALUES ('" + lDT.getMiladiDateOnly() + "','" + lDT.getFullTime() + "'," +
              String.valueOf(CStatus.TabletUserId) + ",'" + lEscaped + "',0)";
      DatabaseHelper.ExecNoneQuery(lSQL);

      mUploadTaskCount++;

      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  public void UpdateProgress() {
    CTaskManager.SetProgress(mTaskCount);
  }

  public void UpdateUploadProgress() {
    CTaskManager.SetUploadProgress(mUploadTaskCount);
  }

  /**
   * Yields "OK" when the first column is IsOK (any case) and its first value is "1", the second
   * value when that value differs, and "" without an IsOK column. E.g. "1\t1\tIsOK\t1" gives "OK";
   * the error stream "-1\tTimeout" parses to columns IsOK, ErrorDesc with data ["-1","Timeout"],
   * giving "Timeout".
   */
  public String GetCommandResult(String aCommandResult) {
    String[] lColumnList;
    String lResult = "";
    String[] lDataList;
    String lData;
    CSocketData lSD;

    lData = aCommandResult;
    lSD = new CSocketData("");
    lSD.GetDataFromStreamStr(lData);
    lColumnList = lSD.getFieldList().split("\t", -1);
    lDataList = lSD.getData();

    if (lSD.getFieldCount() >= 1) {
      if (lColumnList[0].toUpperCase().equals("ISOK")) {
        if (lDataList[0].toLowerCase().equals("1"))
          lResult = "OK";
        else
          lResult = lDataList[1];
      }
    }

    return lResult;
  }

  /**
   * Lowers the counter only when the update did not throw.
   */
  private boolean UpdateStatus(String aQueueId) {
    String lSQL;
    try {
      lSQL = "update TblQueue set Status=1 where QueueId=" + aQueueId;
      DatabaseHelper.ExecNoneQuery(lSQL);

      mTaskCount--;
      UpdateProgress();

      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  private boolean UpdateUploadStatus(String aQueueId) {
    String lSQL;
    try {
      lSQL = "update TblImageQueue set Status=1 where QueueId=" + aQueueId;
      DatabaseHelper.ExecNoneQuery(lSQL);

      mUploadTaskCount--;
      UpdateUploadProgress();

      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Sends up to 10 pending rows prefixed with "<SQL>" and returns how many were confirmed by a
   * reply of "OK" or "true". A failure, or true from WaitToEndRunning, ends the pass and leaves
   * the row pending. A result of zero or less lets run give the image queue a turn.
   */
  private int CheckMainQueue() {
    int lRunCount = 0;
    String lSQL;
    String lQuery;
    String lResult;
    boolean lIsTimeout;
    Cursor lCr = null;
    String lQueueId;

    try {
      lSQL = "select * from TblQueue where Status=0 order by QueueId limit 10";
      lCr = DatabaseHelper.ExecSQl(lSQL);
      lCr.moveToFirst();

      while (!lCr.isAfterLast()) {
        lRunCount++;
        lQueueId = DatabaseHelper.GetString(lCr, "QueueId");
        lQuery = "<SQL>" + DatabaseHelper.GetString(lCr, "SQLCommand");
        DatabaseHelper.GetString(lCr, "Status");

        lIsTimeout = CTaskManager.tcpQueue.WaitToEndRunning();
        if (!lIsTimeout) {
          lResult = CTaskManager.tcpQueue.runCommand(lQuery, null, null);

          lResult = GetCommandResult(lResult);
          if (lResult.toUpperCase().equals("OK") || lResult.toLowerCase().equals("true")) {
            if (mLastProgressState != R.drawable.ic_queue_online) {
              CTaskManager.SetProgressIcon(R.drawable.ic_queue_online);
              mLastProgressState = R.drawable.ic_queue_online;
              CTaskManager.SetErrorMessage("");
            }

            UpdateStatus(lQueueId);
            lCr.moveToNext();
          } else {
            // The failed row was counted on entry, so it is taken back out.
            lRunCount--;
            // A non-empty reply is a server error; an empty one is treated as offline, which also
            // marks the upload icon offline.
            if (!lResult.isEmpty()) {
              CTaskManager.SetErrorMessage(lResult);
              mLastProgressState = R.drawable.ic_queue_online_error;
              CTaskManager.SetProgressIcon(R.drawable.ic_queue_online_error);
            } else {
              mLastProgressState = R.drawable.ic_queue_offline;
              CTaskManager.SetProgressIcon(R.drawable.ic_queue_offline);
              mLastProgressUploadState = R.drawable.ic_upload_offline;
              CTaskManager.SetUploadProgressIcon(R.drawable.ic_upload_offline);
            }
            // Replaces the message set above: cleared for an empty reply, else the failed command
            // followed by the reply.
            if (lResult.isEmpty())
              CTaskManager.SetErrorMessage(lResult);
            else
              CTaskManager.SetErrorMessage(lQuery + "\n" + lResult);
            break;
          }
        } else
          break;
      }
    } catch (Exception ex) {
      CTaskManager.SetProgressIcon(R.drawable.ic_queue_online_error);
      CTaskManager.SetErrorMessage(ex.toString());
      Log.d(TAG, "Task Manager Error: " + ex.toString());
      lRunCount--;
    } finally {
      if (lCr != null)
        lCr.close();
    }

    return lRunCount;
  }

  /**
   * Sends up to SendCount pending chunks; rows containing "<SENDFILE>" go unchanged, the rest get
   * "<SQL>". The count is not lowered on failure, so a pass whose first row fails still returns 1.
   */
  private int CheckImageQueue(int SendCount) {
    int lRunCount = 0;
    String lSQL;
    String lQuery;
    String lResult;
    boolean lIsTimeout;
    Cursor lCr = null;
    String lQueueId;
    boolean lIsFinshedSendFile;

    try {
      lSQL = "select * from TblImageQueue where Status=0 order by QueueId limit " + String.valueOf(SendCount);
      lCr = DatabaseHelper.ExecSQl(lSQL);
      lCr.moveToFirst();

      while (!lCr.isAfterLast()) {
        lRunCount++;
        lQueueId = DatabaseHelper.GetString(lCr, "QueueId");
        lQuery = DatabaseHelper.GetString(lCr, "SQLCommand");
        lIsFinshedSendFile = false;
        if (lQuery.indexOf("<SENDFILE>") < 0)
          lQuery = "<SQL>" + lQuery;
        else
          lIsFinshedSendFile = true;

        DatabaseHelper.GetString(lCr, "Status");

        lIsTimeout = CTaskManager.tcpQueue.WaitToEndRunning();
        if (!lIsTimeout) {
          lResult = CTaskManager.tcpQueue.runCommand(lQuery, null, null);

          lResult = GetCommandResult(lResult);
          if (lResult.toUpperCase().equals("OK") || lResult.toLowerCase().equals("true")) {
            // Deletes the SENDFILE row and every lower QueueId; those were already confirmed,
            // since rows are sent strictly in order.
            if (lIsFinshedSendFile) {
              lSQL = "delete from TblImageQueue where QueueId <=" + lQueueId;
              DatabaseHelper.ExecNoneQuery(lSQL);
            }

            if (mLastProgressUploadState != R.drawable.ic_upload_online) {
              CTaskManager.SetUploadProgressIcon(R.drawable.ic_upload_online);
              mLastProgressUploadState = R.drawable.ic_upload_online;
              CTaskManager.SetUploadErrorMessage("");
            }

            // Still runs after the delete, so the counter drops once for the SENDFILE row.
            UpdateUploadStatus(lQueueId);
            lCr.moveToNext();
          } else {
            if (!lResult.isEmpty()) {
              CTaskManager.SetUploadErrorMessage(lResult);
              mLastProgressUploadState = R.drawable.ic_upload_error;
              CTaskManager.SetUploadProgressIcon(R.drawable.ic_upload_error);
            } else {
              mLastProgressUploadState = R.drawable.ic_upload_offline;
              CTaskManager.SetUploadProgressIcon(R.drawable.ic_upload_offline);
            }

            if (lResult.isEmpty())
              CTaskManager.SetErrorMessage(lResult);
            else
              CTaskManager.SetErrorMessage(lQuery + "\n" + lResult);
            break;
          }
        } else
          break;
      }
    } catch (Exception ex) {
      CTaskManager.SetUploadProgressIcon(R.drawable.ic_upload_error);
      CTaskManager.SetUploadErrorMessage(ex.getMessage());
      Log.d(TAG, "Task Manager Error: " + ex.toString());
    } finally {
      if (lCr != null)
        lCr.close();
    }

    return lRunCount;
  }

  /**
   * Every more than 15 seconds while CStatus.OnCallId is positive, asks Homa.spGetMonitoring for
   * job data with the last checksum. Unless the reply's only column is "Res" or its first value is
   * "-1", TblJobMonitoring is dropped, rebuilt from the reply, CTaskManager.sendJobUpadteEvent is
   * called and the new checksum kept. Errors are swallowed.
   */
  private void UpdateMonitoring() {
    try {
      long lCurrentMills = System.currentTimeMillis();
      long lDiff = lCurrentMills - mLastUpdateMonitoring;
      if (CStatus.OnCallId > 0 && lDiff > 15000) {
        // Taken before the request, so a failed call still waits another 15 seconds.
        mLastUpdateMonitoring = System.currentTimeMillis();

        try {
          String lMSQL = "<SQL>exec Homa.spGetMonitoring " + String.valueOf(CStatus.OnCallId) + "," + mChecksumMonitoring;
          String lData = CTaskManager.tcpQueue.runCommand(lMSQL, null, null);

          String lTableName = "TblJobMonitoring";
          CSocketData lSD = new CSocketData(lTableName);
          String lColumnList;
          String[] lDataArray;

          lSD.GetDataFromStreamStr(lData);
          lColumnList = lSD.getFieldList();
          if (!lColumnList.equals("Res")) {
            lDataArray = lSD.getData();
            if (!lDataArray[0].equals("-1")) {
              int lRecordCount = lSD.getRecordCount();

              // A missing table makes the drop fail, ignored so the first poll can create it.
              try {
                String lSQL = "drop table " + lTableName;
                DatabaseHelper.ExecNoneQuery(lSQL);
              } catch (Throwable ex) {
              }

              CTableCreator lTC = new CTableCreator(lTableName, lColumnList, "JobId", null);
              lTC.CreateTableFromColumnList();

              if (lRecordCount > 0)
                lTC.AddRowFromValueListGroup(lDataArray);

              CTaskManager.sendJobUpadteEvent();

              String lSQL = "SELECT CheckSum FROM " + lTableName + " LIMIT 1";
              Cursor lCr = DatabaseHelper.ExecSQl(lSQL);
              if (lCr.getCount() > 0)
                mChecksumMonitoring = DatabaseHelper.GetString(lCr, "CheckSum");
              else
                mChecksumMonitoring = "0";

              lCr.close();
            }
          }
        } catch (Exception ex) {
        }
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Same rebuild for the operator app, via OPR.spGetMonitoring with CStatus.OPRMonitoringRowNumber
   * instead of a checksum.
   */
  private void UpdateMonitoringOPR() {
    try {
      long lCurrentMills = System.currentTimeMillis();
      long lDiff = lCurrentMills - mLastUpdateMonitoring;
      if (CStatus.OnCallId > 0 && lDiff > 15000) {
        mLastUpdateMonitoring = System.currentTimeMillis();

        String lMSQL = "<SQL>exec OPR.spGetMonitoring " + String.valueOf(CStatus.OnCallId) + "," + CStatus.OPRMonitoringRowNumber;

        String lData = CTaskManager.tcpQueue.runCommand(lMSQL, null, null);

        String lTableName = "TblJobMonitoring";
        CSocketData lSD = new CSocketData(lTableName);
        String lColumnList;
        String[] lDataArray;

        lSD.GetDataFromStreamStr(lData);
        // Advances after every request that returns, whether or not the table is rebuilt.
        CStatus.OPRMonitoringRowNumber++;
        lColumnList = lSD.getFieldList();

        if (!lColumnList.equals("Res")) {
          lDataArray = lSD.getData();
          if (!lDataArray[0].equals("-1")) {
            int lRecordCount = lSD.getRecordCount();

            try {
              String lSQL = "drop table " + lTableName;
              DatabaseHelper.ExecNoneQuery(lSQL);
            } catch (Throwable ex) {
            }

            CTableCreator lTC = new CTableCreator(lTableName, lColumnList, "JobId", null);
            lTC.CreateTableFromColumnList();

            if (lRecordCount > 0)
              lTC.AddRowFromValueListGroup(lDataArray);

            CTaskManager.sendJobUpadteEvent();
          }
        }
      }
    } catch (Exception ex) {
      ex.getMessage();
    }
  }

  /**
   * Runs on the queue thread. If the reply is empty while tcpQueue reports an error, or the call
   * throws, that text becomes both result and mErrorMessage.
   */
  private void ImmadiateRunCommand() {
    mErrorMessage = "";
    String lMSQL = "";
    try {
      if (!mIsFullCommand)
        lMSQL += "<SQL> ";

      lMSQL += mImmediateRunCommand;
      mImmediateRunCommandResultData = CTaskManager.tcpQueue.runCommand(lMSQL, null, null, 20000);
      if (mImmediateRunCommandResultData.equals("")) {
        if (!CTaskManager.tcpQueue.getErrorMessage().equals(""))
          mErrorMessage = mImmediateRunCommandResultData = CTaskManager.tcpQueue.getErrorMessage();
      }
    } catch (Exception ex) {
      mErrorMessage = mImmediateRunCommandResultData = ex.getMessage();
    }

    // Set last; the waiting caller reads the result once the queue thread then lowers
    // mIsImmediateRunCommand.
    mIsReadyImmediateResultData = true;
  }

  /**
   * Loops until Stop: first a pending immediate command, then the monitoring poll chosen by
   * CStatus.AppPackageName, then the main queue. The image queue runs only when the main queue
   * confirmed nothing, and the thread rests only when nothing was sent.
   */
  @Override public void run() {
    int lRunCount;
    int lWaited;
    String lSQL;
    Cursor lCr = null;
    long lStartMillis;
    long lDiff;

    mIsRunning = true;

    Log.d(TAG, "SendQueue Thread started...");

    // Backdating 20 seconds exceeds the 15-second interval, so the first pass polls at once.
    mLastUpdateMonitoring = System.currentTimeMillis() - 20000; //20 second

    try {
      // Counters start from rows left pending earlier; a failure keeps the old count.
      lSQL = "select count(*) as Cnt from TblQueue where Status=0 ";
      lCr = DatabaseHelper.ExecSQl(lSQL);

      mTaskCount = Integer.parseInt(DatabaseHelper.GetString(lCr, "Cnt"));
      lCr.close();

      UpdateProgress();
    } catch (Exception ex) {
    }

    try {
      lSQL = "select count(*) as Cnt from TblImageQueue where Status=0 ";
      lCr = DatabaseHelper.ExecSQl(lSQL);

      mUploadTaskCount = Integer.parseInt(DatabaseHelper.GetString(lCr, "Cnt"));
      lCr.close();

      UpdateUploadProgress();
    } catch (Exception ex) {
    }

    do {
      if (mIsImmediateRunCommand) {
        ImmadiateRunCommand();
        mIsImmediateRunCommand = false;
      }

      if (CStatus.AppPackageName.equals("com.lorvinex.homa"))
        UpdateMonitoring();
      else if (CStatus.AppPackageName.equals("com.lorvinex.operator"))
        UpdateMonitoringOPR();

      lRunCount = CheckMainQueue();
      if (lRunCount <= 0) {
        lStartMillis = System.currentTimeMillis();
        // Up to 10 more chunks follow only when this one took under 400 ms, e.g. 250 ms triggers
        // the batch, 600 ms waits for the next pass.
        lRunCount = CheckImageQueue(1);

        lDiff = System.currentTimeMillis() - lStartMillis;
        if (lRunCount > 0 && lDiff < 400) {
          lRunCount = CheckImageQueue(10);
        }

        lDiff = System.currentTimeMillis() - lStartMillis;
      }

      try {
        if (!mIsStop && lRunCount <= 0) {
          lWaited = 0;
          // About one second in 1 ms steps, cut short when an immediate command arrives.
          while (lWaited++ < (1000)) {
            if (!mIsStop)
              Thread.sleep(1);
            if (mIsImmediateRunCommand)
              break;
          }
        }
      } catch (InterruptedException e) {
      }
    } while (!mIsStop);

    Log.d(TAG, "SendQueue Thread ended.//");

    mIsRunning = false;
  }

  synchronized public CSocketData ImmediateRunCommand(String aCommand) {
    return ImmediateRunCommand(aCommand, false);
  }

  /**
   * Blocks until the queue thread has run the command, so it returns only while run loops on
   * another thread; synchronized so one request at a time uses the shared fields. The reply
   * becomes a CSocketData named "Res" carrying mErrorMessage; an exception before that yields
   * null.
   */
  synchronized public CSocketData ImmediateRunCommand(String aCommand, boolean aIsFullCommand) {
    CSocketData lSocketData = null;

    try {
      String lData;
      String lCommand;

      lCommand = CTaskManager.MakeStdNumber(aCommand);

      mIsFullCommand = aIsFullCommand;
      mIsReadyImmediateResultData = false;
      mImmediateRunCommandResultData = "";

      mImmediateRunCommand = lCommand;
      // Raised last, after command and reset result are in place, so the queue thread never sees a
      // half-prepared request.
      mIsImmediateRunCommand = true;

      // Wait until the queue thread has produced the result and lowered the flag, so it cannot
      // lower the flag of the next command
      while (mIsImmediateRunCommand)
        Thread.sleep(1);

      lData = mImmediateRunCommandResultData;
      Thread.sleep(10);
      mIsFullCommand = false;
      mIsReadyImmediateResultData = false;
      mIsImmediateRunCommand = false;
      mImmediateRunCommandResultData = "";
      mIsImmediateRunCommand = false;
      lSocketData = new CSocketData("Res");
      lSocketData.GetDataFromStreamStr(lData);
      lSocketData.setErrorMassage(mErrorMessage);

      return lSocketData;
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      mIsFullCommand = false;
    }
    return lSocketData;
  }
}
