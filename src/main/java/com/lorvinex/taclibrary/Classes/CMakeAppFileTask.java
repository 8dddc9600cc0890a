/*
 * AsyncTask runs these steps in order: onPreExecute sizes and shows the dialog on the UI thread,
 * doInBackground decodes each row on a worker thread and reports a running count, and
 * onPostExecute turns the returned string into either the install or an error dialog. The empty
 * string is the only success value passed from the background step to the UI step.
 */
package com.lorvinex.taclibrary.Classes;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes the app's tbl_Patch chunks (cursor of RowId, data; data in hex), in the cursor's order,
 * into the APK file while the progress dialog counts them, then starts its installer. The cursor
 * is closed here.
 */
public class CMakeAppFileTask extends AsyncTask<Void, Integer, String> {
    private static final String TAG = "CMakeAppFileTask";

    private final Context mContext;
    private final Cursor mCursor;
    private final File mFile;
    private final CProgressDialog mProgressDialog;

    public CMakeAppFileTask(Context aContext, Cursor aCursor, File aFile, CProgressDialog aProgressDialog) {
        mContext = aContext;
        mCursor = aCursor;
        mFile = aFile;
        mProgressDialog = aProgressDialog;
    }

    @Override
    protected void onPreExecute() {
        // Max is the row count, so the last value that publishProgress sends equals it once every
        // row is written.
        mProgressDialog.setMax(mCursor.getCount());
        mProgressDialog.setProgress(0);
        mProgressDialog.show();
    }

    @Override
    protected String doInBackground(Void... aParams) {
        String lError = "";
        try {
            File lFolder = mFile.getParentFile();
            if (lFolder != null && !lFolder.exists())
                lFolder.mkdirs();
            // The stream is closed by try-with-resources before the finally closes the cursor, and
            // opening it truncates any file already at that path.
            try (FileOutputStream lOut = new FileOutputStream(mFile)) {
                int lDataIndex = mCursor.getColumnIndexOrThrow("data");
                int lCount = 0;
                // from the first row, wherever the cursor stands
                for (boolean lHasRow = mCursor.moveToFirst(); lHasRow; lHasRow = mCursor.moveToNext()) {
                    lOut.write(CEncrypt.HexTobytes(mCursor.getString(lDataIndex)));
                    // The pre-increment sends 1 for the first row, so three rows publish 1, 2 and
                    // 3.
                    publishProgress(++lCount);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "doInBackground: " + ex);
            lError = ex.toString();
        } finally {
            mCursor.close();
        }
        return lError;
    }

    @Override
    protected void onProgressUpdate(Integer... aValues) {
        mProgressDialog.setProgress(aValues[0]);
    }

    @Override
    protected void onPostExecute(String aError) {
        mProgressDialog.dismiss();
        try {
            // A non-empty error is rethrown so that it reaches the same error dialog as a failure
            // of InstallApp.
            if (!aError.isEmpty())
                throw new Exception(aError);
            CFileManager.InstallApp(mFile.getAbsolutePath(), mContext);
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage(), mContext.getString(R.string.word_error));
        }
    }
}
