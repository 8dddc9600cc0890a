/*
 * Background loop that records the last GPS fix about every ten seconds while an on-call id is
 * set. Each record queues a Homa.spAddTrace command through CTaskManager and also inserts the
 * point into the local TblTrace table, which is pruned of rows older than half an hour. The stop
 * and pause flags inherited from CGpsTracer control the loop, and mPKId supplies the job id
 * attached to each point.
 */
package com.lorvinex.homa.Classes;

import android.content.ContentValues;
import android.util.Log;

import com.lorvinex.taclibrary.Classes.CGpsService;
import com.lorvinex.taclibrary.Classes.CGpsTracer;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.Classes.CTaskManager;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;

public class CHomaGpsTracer extends CGpsTracer implements Runnable{
    private static String TAG = "CHomaGpsTracer";

    /**
     * Once mPKId is empty, later traces are sent with JobId 0.
     */
    public void ClearJobId(){
        mPKId = "";
    }

    public void run() {
        mIsRunning = true;
        mIsStop = false;
        Log.d(TAG, "CGpsTracer Thread started...");

        // Start in the past so the first trace is saved without waiting
        long lLastSaveTrace = System.currentTimeMillis() - 30001L;

        while (true) {
            long lCurTime = System.currentTimeMillis();
            try {
                long lDiff = lCurTime - lLastSaveTrace;
                long lOnCallId = CStatus.OnCallId;
                // lLastSaveTrace is reset before the work starts, so a failing pass still waits
                // ten seconds before the next try. Between passes the loop polls every 500 ms.
                if (lOnCallId > 0 && lDiff >= 10000L && !mIsStop && !mIsPause) {
                    lLastSaveTrace = System.currentTimeMillis();

                    CGpsService.GpsInfo lGPSInfo = CGpsService.getLastLocation();
                    String lJobId = "0";
                    // Parsing rejects a non-numeric mPKId with NumberFormatException. The outer
                    // catch records it in mHasError, and that point is skipped.
                    if (!this.mPKId.isEmpty())
                        lJobId = String.valueOf(Long.parseLong(this.mPKId));

                    String lMiladiDate = lGPSInfo.GPSDateTime.getMiladiDate();
                    Log.d(TAG, String.format("run: AddTrace DateTime: %s", lMiladiDate));

                    // Doubling single quotes keeps the date inside its SQL string literal.
                    String lSendCommand = "exec Homa.spAddTrace " +
                            "@TraceDateTime = '" + lMiladiDate.replace("'", "''") + "'" +
                            ",@OnCallId = " + String.valueOf(lOnCallId) +
                            ",@JobId = " + lJobId +
                            ",@gpsX = " + String.valueOf(lGPSInfo.Longitude) +
                            ",@gpsY = " + String.valueOf(lGPSInfo.Latitude) +
                            ",@IsValid = " + (CStatus.IsValidGPSTime() ? "1" : "0");

                    // Removing comment delimiters from the provider text stops it from closing or
                    // opening a comment inside the command.
                    lSendCommand += String.format(" /*Provider: %s*/",
                            String.valueOf(lGPSInfo.Provider).replace("*/", "").replace("/*", ""));

                    CTaskManager.AddTask(lSendCommand, CGpsService.getLastLocation().GPSDateTime, false);

                    //Save Data
                    try {
                        ContentValues lCV = new ContentValues();
                        lCV.put("OnCallId", lOnCallId);
                        lCV.put("TraceDT", lMiladiDate);
                        lCV.put("GpsX", lGPSInfo.Longitude);
                        lCV.put("GpsY", lGPSInfo.Latitude);
                        lCV.put("IsValid", CStatus.IsValidGPSTime());
                        lCV.put("JobId", lJobId);
                        DatabaseHelper.mDatabase.insert("TblTrace", null, lCV);
                        //Delete old traces
                        String lSQL = "DELETE FROM TblTrace WHERE (CAST((strftime('%s', DATETIME ('now','localtime')) - strftime('%s', DATETIME (replace(TraceDT, '/', '-')))) as float) / 60 / 60) > 0.5";
                        DatabaseHelper.ExecNoneQuery(lSQL);
                    } catch (Exception ex) {
                        // Local storage errors are swallowed, so they do not set mHasError; the
                        // server task has already been queued.
                        ex.getMessage();
                    }
                }
            } catch (Exception e) {
                mHasError = true;
                mLastError = e.toString();
            }
            try {
                if (!mIsStop) {
                    Thread.sleep(500);
                }

            } catch (InterruptedException e) {
            }
            // When stopping, the sleep is skipped and the loop exits right after the current pass.
            if (mIsStop)
                break;
        }
        mIsRunning = false;
        Log.d(TAG, "CGpsTracer Thread stoped.//");
    }
}
