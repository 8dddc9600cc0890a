/*
 * Measures the configured server's speed on a background thread. It opens one connection and times
 * it, then sends the same small SQL command TestCount times over that connection and sums the
 * round-trip times. onPostExecute hands the listener one of two messages: on success, the server,
 * the connect time and the mean reply time; on failure, the client's error message.
 */
package com.lorvinex.taclibrary.Classes;

import android.os.AsyncTask;

/**
 * Speed test of the configured server: on a new connection it times TestCount round trips of a
 * small command. OnFinishTest runs on the UI thread with the mean time, or the error.
 */
public class CTestTCPCommand extends AsyncTask<Void, Void, Boolean> {
    private static final int TestCount = 10;
    private OnFinishTestListener mOnFinishTestListener = null;
    private String mMessage = "";

    public interface OnFinishTestListener {
        void OnFinishTest(Boolean isOK, String ipMessage);
    }

    public CTestTCPCommand() {
    }

    public void setOnFinishTestLitener(OnFinishTestListener aOnFinishTestListener) {
        mOnFinishTestListener = aOnFinishTestListener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String lServerIP = CTaskManager.GetServerIP(CTaskManager.GetContext());
        CTCPClient lTCP = new CTCPClient(lServerIP, CConfig.TCPPort);
        long lStartMillis = System.currentTimeMillis();
        lTCP.Connect();
        boolean lIsOK = lTCP.isConnected();
        long lConnectMillis = System.currentTimeMillis() - lStartMillis;
        long lCommandMillis = 0;
        // Because the loop condition tests lIsOK, a failed connect skips every command. The first
        // empty reply also stops the loop and counts as failure.
        for (int i = 0; lIsOK && i < TestCount; i++) {
            lStartMillis = System.currentTimeMillis();
            lIsOK = !lTCP.runCommand("<SQL>exec Homa.spGetServerDateTime", null, null).isEmpty();
            lCommandMillis += System.currentTimeMillis() - lStartMillis;
        }
        // The mean uses integer division, so 10 rounds totalling 347 ms report 34 ms.
        if (lIsOK)
            mMessage = String.format("سرور %s\nزمان اتصال: %d میلی\u200cثانیه\nمیانگین زمان پاسخ %d فرمان: %d میلی\u200cثانیه",
                    lServerIP, lConnectMillis, TestCount, lCommandMillis / TestCount);
        else
            mMessage = lTCP.getErrorMessage();
        // Disconnect runs on both the success and the failure path, after the error message has
        // been read.
        lTCP.Disconnect();
        return lIsOK;
    }

    @Override
    protected void onPostExecute(Boolean aIsOK) {
        if (mOnFinishTestListener != null)
            mOnFinishTestListener.OnFinishTest(aIsOK, mMessage);
    }
}
