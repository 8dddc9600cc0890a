/*
 * Maintenance helpers for database files kept in the LorvinexDB folder of external storage. One
 * deletes and reloads a database file. The other reads the RowId and data rows stored in tbl_Patch
 * for one AppNo and hands them, together with a target file and a progress dialog, to
 * CMakeAppFileTask.
 */
package com.lorvinex.taclibrary.DB;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.lorvinex.taclibrary.Classes.CMakeAppFileTask;
import com.lorvinex.taclibrary.Classes.CProgressDialog;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.R;

import java.io.File;

public class DBTools {
  private static final String DBPath = "LorvinexDB";
  /**
   * Deletes the database file under external storage /LorvinexDB, then reloads it through
   * LoadDatabse. Returns LoadDatabse's result, or the exception message.
   */
  public static String CleanDatabase(String aDBName) {
    String lErr = "";
    try {
      String lFilePath = Environment.getExternalStorageDirectory() + "/" + DBPath + "/" + aDBName;
      File file = new File(lFilePath);
      // A missing file is not an error; the delete result is ignored and the database is reloaded
      // either way.
      if (file.exists())
        file.delete();
      lErr = DatabaseHelper.LoadDatabse(DBPath, aDBName);
    } catch (Exception ex) {
      lErr = ex.getMessage();
    }
    return lErr;
  }

  public static void InstallAppFromDB(Context aContext, String aAPKFileName, int aAppNo, String aProgressMessage) {
    Throwable t = null;
    try {
      File file;
      try {
        String lFilePath = Environment.getExternalStorageDirectory() + "/" + DBPath + "/" + aAPKFileName;
        file = new File(lFilePath);
      } catch (Throwable e1){
        t = e1;
        // A failure while building the path shows an error with a fixed English title and stops
        // before any query runs.
        DialogBox.ShowError(aContext, t.getMessage(), "Error");
        return;
      }
      try {
        // Casting RowId to int orders the chunks numerically, so row 10 follows row 9 instead of
        // falling between rows 1 and 2 as text would.
        String lSQL = "SELECT RowId,data from tbl_Patch where AppNo='" + aAppNo + "' order by cast(RowId as int)";
        Cursor lCr = DatabaseHelper.ExecSQl(lSQL);
        CProgressDialog lPrgs = new CProgressDialog(aContext);
        // The dialog is set so that back presses and outside touches do not dismiss it.
        lPrgs.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        lPrgs.setMessage(aProgressMessage + " ...");
        lPrgs.setCancelable(false);
        lPrgs.setCanceledOnTouchOutside(false);
        CMakeAppFileTask lAFT = new CMakeAppFileTask(aContext, lCr, file, lPrgs);
        lAFT.execute();
        return;
      } catch (Throwable th) {
        th.getMessage();
        return;
      }
    } catch (Exception ex) {
      try {
        DialogBox.ShowError(aContext, ex.getMessage(), aContext.getString(R.string.word_error));
        return;
      } catch (Throwable e1) {
        t = e1;
      }
    } catch (Throwable th) {
      try {
        DialogBox.ShowError(aContext, th.getMessage(), aContext.getString(R.string.word_error));
        return;
      } catch (Throwable e1) {
        t = e1;
      }
    }
    DialogBox.ShowError(aContext, t.getMessage(), "Error");
  }
}
