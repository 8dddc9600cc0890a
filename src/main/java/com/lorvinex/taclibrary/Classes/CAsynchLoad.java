/*
 * Runs a CReadServerDataQueue load off the UI thread and hands the queue's ErrorMessage to an
 * optional listener back on the UI thread. The queue, icon and listener are fixed at construction,
 * and the execute parameters are ignored.
 */
package com.lorvinex.taclibrary.Classes;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

public class CAsynchLoad extends AsyncTask<String, String, String> {

    final static private String TAG = "CAsynchLoad";

    private CReadServerDataQueue mRSDQ = null;
    private OnAsyncLoadFinish mOnAsyncLoadFinish = null;
    private Drawable mSynchIcon = null;

    public interface OnAsyncLoadFinish {
        void OnFinish(String aErrorMessage);
    }

    public CAsynchLoad(CReadServerDataQueue aRSDQ, Drawable aSynchIcon, OnAsyncLoadFinish aOnFinishListener) {
        mRSDQ = aRSDQ;
        mSynchIcon = aSynchIcon;
        mOnAsyncLoadFinish = aOnFinishListener;
    }

    @Override
    protected String doInBackground(String... params) {
        Log.d(TAG, "CAsynchLoad doInBackground");
        // Blocks this background thread until the queue finishes, so the ErrorMessage returned
        // next belongs to this run.
        mRSDQ.LoadServerDataFromList(mSynchIcon);
        return mRSDQ.ErrorMessage;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        Log.d(TAG, "In onProgressUpdate");
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        //Code to run on the UI thread after the background processing completes
        Log.d(TAG, "CAsynchLoad onPostExecute: <" + "START>" + result + "<" + "END>");
        if (mOnAsyncLoadFinish != null) {
            mOnAsyncLoadFinish.OnFinish(result);
        }
    }

    /**
     * Stops the queue's own work instead of cancelling this task, so onPostExecute still delivers
     * the queue's message.
     */
    public void Cancel() {
        mRSDQ.CancelOperation();
    }
}
