package com.lorvinex.taclibrary.Classes;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Checks that the configured server answers: a new connection to it must make the handshake.
 * OnFinishTest runs on the UI thread with the server's address on success, else the error.
 */
public class CTestConnection extends AsyncTask<Void, Void, Boolean> {
    private Context mContext;
    private OnFinishTestListener mOnFinishTestListener = null;
    private String mMessage = "";

    public interface OnFinishTestListener {
        void OnFinishTest(Boolean isOK, String ipMessage);
    }

    public CTestConnection(Context aContext) {
        mContext = aContext;
    }

    public void setOnFinishTestLitener(OnFinishTestListener aOnFinishTestListener) {
        mOnFinishTestListener = aOnFinishTestListener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String lServerIP = CTaskManager.GetServerIP(mContext);
        CTCPClient lTCP = new CTCPClient(lServerIP, CConfig.TCPPort);
        // Connect also makes the handshake; a failed handshake leaves the client disconnected.
        lTCP.Connect();
        boolean lIsOK = lTCP.isConnected();
        mMessage = lIsOK ? lServerIP + ":" + CConfig.TCPPort : lTCP.getErrorMessage();
        lTCP.Disconnect();
        return lIsOK;
    }

    @Override
    protected void onPostExecute(Boolean aIsOK) {
        if (mOnFinishTestListener != null)
            mOnFinishTestListener.OnFinishTest(aIsOK, mMessage);
    }
}
