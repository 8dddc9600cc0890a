/*
 * Runs queued SQL commands one at a time on a dedicated thread, through the shared TCP client held
 * in CTaskManager.tcpReadQueue, and records each outcome on the queued TableListItem. Any thread
 * can call addCommand, while run() takes the head of the queue, waits up to the timeout while the
 * TCP client is busy, sends the command prefixed with "<SQL>", marks the item finished with its
 * result or error, notifies the listener and then removes the item. The loop repeats until Stop()
 * is called, after which the thread stays inside Looper.loop().
 */
package com.lorvinex.taclibrary.Classes;

import android.os.Looper;
import android.util.Log;

import com.lorvinex.taclibrary.Helpers.tacDate;

import java.util.Calendar;
import java.util.concurrent.ConcurrentLinkedDeque;

public class CCommandManager implements Runnable {
    private static String TAG = "CCommandManager";
    /**
     * FIFO queue of pending commands; the head is the command being run and stays here until it is
     * finished.
     */
    private final ConcurrentLinkedDeque<TableListItem> mCommands = new ConcurrentLinkedDeque<>();
    /**
     * Set by Stop() and checked only at the end of each loop pass.
     */
    private boolean mIsStop = false;
    private boolean mIsRunning = false;
    /**
     * Timeout in milliseconds for waiting on a busy TCP client; the constructor replaces this
     * default.
     */
    private int mTimeout = 300000;
    private OnCommandExecuteListener mOnCommandExecuteListener = null;

    public CCommandManager(int aTimeout) {
        // Converts seconds to milliseconds, e.g. 60 becomes 60000; values above 2147483 overflow
        // int.
        this.mTimeout = aTimeout * 1000;
    }

    /**
     * The count includes the command currently being run, because it is removed only after it
     * completes.
     */
    public int getCount() {
        int lSize = mCommands.size();
        if (lSize < 0) lSize = 0;
        return lSize;
    }

    public void Stop() {
        // Does not interrupt a running command; the loop exits after its current pass.
        mIsStop = true;
    }

    public boolean IsStoped() {
        return mIsStop;
    }

    public boolean IsRunning() {
        return mIsRunning;
    }

    public void addCommand(TableListItem aCommandItem) {
        // Appends to the tail, so commands run in the order they were added.
        mCommands.add(aCommandItem);
    }

    @Override
    public void run() {
        // Gives this thread a Looper; Android allows only one per thread, so run() can't be
        // started twice on the same thread.
        Looper.prepare();
        try {
            mIsRunning = true;
            Log.d(TAG, "CommandManager Thread started...");
            CTCPClient lTCP = CTaskManager.tcpReadQueue;
            do {
                boolean lIsOK = false;
                try {
                    // peekFirst rather than pollFirst keeps the item queued and counted while it
                    // runs.
                    TableListItem lCommandItem = mCommands.peekFirst();
                    if (lCommandItem != null) {
                        String lCommand = "<SQL>" + lCommandItem.Command;
                        boolean lIsTimeout = false;
                        // Wait until the shared TCP client is free, or give up after the timeout
                        if (lTCP.isRunning()) {
                            tacDate lDT = new tacDate();
                            long lStartTime = lDT.getMiladiDT().getTime();
                            do {
                                long lCurrentMillis = Calendar.getInstance().getTime().getTime();
                                // Elapsed wait is the current clock minus the time lDT reports;
                                // once it exceeds mTimeout the wait ends as a timeout.
                                long lDiff = lCurrentMillis - lDT.getMiladiDT().getTime();
                                if (lDiff > mTimeout) {
                                    lIsTimeout = true;
                                }
                                // Polls the client's busy state every 10 ms.
                                Thread.sleep(10);
                            } while (lTCP.isRunning() && !lIsTimeout);
                        }

                        if (!lIsTimeout) {
                            long lStartMillis = Calendar.getInstance().getTime().getTime();
                            String lResult = lTCP.runCommand(lCommand, lCommandItem.TableName, lCommandItem.mOnDataSynch);
                            long lElapsed = Calendar.getInstance().getTime().getTime() - lStartMillis;
                            // An empty result or a client error counts as failure, and the
                            // client's error message becomes both the result and the item's
                            // errorMessage.
                            if (lResult.isEmpty() || !lTCP.isOK()) {
                                lIsOK = false;
                                lResult = lTCP.getErrorMessage();
                                lCommandItem.errorMessage = lTCP.getErrorMessage();
                                Log.d(TAG, "run command fail: <" + lCommand + ">: " + lTCP.getErrorMessage());
                            } else {
                                // A result starting with "-1" carries an error message from the server
                                if (lResult.startsWith("-1")) {
                                    lIsOK = false;
                                    // Removes only the leading marker, e.g. "-1Table missing"
                                    // becomes "Table missing", which is kept as the result and the
                                    // error.
                                    lResult = lResult.replaceFirst("-1", "");
                                    lCommandItem.errorMessage = lResult;
                                } else {
                                    lIsOK = true;
                                }
                                Log.d(TAG, "run: runCommand OK: <" + lCommand + ">");
                            }
                            lCommandItem.isOK = lIsOK;
                            lCommandItem.ResultData = lResult;
                            // isFinished is set last, after isOK and ResultData are filled in.
                            lCommandItem.isFinished = true;
                        } else {
                            // On timeout the command is never sent; the fixed message goes into
                            // ResultData and errorMessage is not set.
                            lCommandItem.isOK = false;
                            lCommandItem.ResultData = "runCommand Error: tcpReadQueue timeout expired.";
                            lCommandItem.isFinished = true;
                            Log.d(TAG, "runCommand Error: tcpReadQueue timeout expired.");
                        }

                        if (mOnCommandExecuteListener != null) {
                            // Called on this thread before the item is removed, so getCount()
                            // still includes it during the callback.
                            mOnCommandExecuteListener.OnExecute(lCommandItem);
                        }

                        if (!mCommands.isEmpty()) {
                            // Removes the item peeked above; run() is the only shown method that
                            // takes items off the queue.
                            mCommands.removeFirst();
                        }
                    }
                } catch (Exception e) {
                    // The failed command is finished with its error and leaves the queue
                    TableListItem lFailedItem = mCommands.pollFirst();
                    // On this path the listener is not called and ResultData is left unchanged.
                    if (lFailedItem != null) {
                        lFailedItem.isOK = false;
                        lFailedItem.errorMessage = e.getMessage();
                        lFailedItem.isFinished = true;
                    }
                }
                try {
                    // Sleeps 10 ms only after a failure or when the queue was empty, so successful
                    // commands run back to back and an idle queue is polled every 10 ms.
                    if (!mIsStop && !lIsOK) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                }
            } while (!mIsStop);
            Log.d(TAG, "CommandManager Thread stoped.//");
            mIsRunning = false;
        } finally {
            // Runs even if the loop throws, and blocks the thread in its message loop until the
            // Looper is quit.
            Looper.loop();
        }
    }

    public void setOnCommandExecuteListener(OnCommandExecuteListener aOnCommandExecuteListener) {
        this.mOnCommandExecuteListener = aOnCommandExecuteListener;
    }

    /**
     * Receives each item after it is marked finished, on the command thread.
     */
    public interface OnCommandExecuteListener {
        void OnExecute(TableListItem aCommandItem);
    }
}
