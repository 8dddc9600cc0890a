package com.lorvinex.taclibrary.Classes;

/**
 * State shared by the GPS trace loop (a subclass that implements Runnable) and its owner: the
 * job the traces belong to, and the stop/pause/error flags.
 */
public class CGpsTracer {
    protected volatile String mPKId = "";
    protected boolean mIsRunning = false;
    protected volatile boolean mIsStop = false;
    protected volatile boolean mIsPause = false;
    protected boolean mHasError = false;
    protected String mLastError = "";

    /** Following traces carry this job id. */
    public void SetTraceInfo(String aPKId) {
        mPKId = aPKId;
    }

    public void ClearPKId() {
        mPKId = "";
    }
}
