package com.lorvinex.taclibrary.Classes;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;

import com.lorvinex.taclibrary.DB.CdbQueue;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.Helpers.Strings;
import com.lorvinex.taclibrary.Helpers.tacDate;
import com.lorvinex.taclibrary.Helpers.tacHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;

/**
 * Static hub of the library's server work: the two TCP clients, the command manager and send
 * queue threads, the GPS tracer, the timer of the job screens, the progress menu items and the
 * job update listener. Initialize starts it and Close stops it.
 */
public class CTaskManager {
    private static final String TAG = "CTaskManager";
    /**
     * Bytes of a file per TblImageQueue row; each chunk goes to the server as hex text.
     */
    private static final int FileChunkSize = 8192;

    public static CTCPClient tcpQueue = null;
    public static CTCPClient tcpReadQueue = null;
    public static CCommandManager CommandManager = null;
    public static CGpsTracer gpsTracer = null;
    public static CNetworkConnectionDetector mNetworkConnectionDetector = null;
    public static Timer TaskTimer = null;
    public static OnJobUpdateListener JobUpdateListener = null;

    public static CProgressHandler ProgressHandler = new CProgressHandler();
    public static CProgressHandler SyncProgressHandler = new CProgressHandler();
    public static CProgressHandler UploadProgressHandler = new CProgressHandler();
    public static CProgressHandler SipPhoneProgressHandler = new CProgressHandler();

    static CSendQueue mSendQueue = null;
    private static Thread mSendQueueThread = null;
    private static Thread mGpsTracerThread = null;
    private static Context mContext = null;
    private static boolean mIsInitialized = false;
    private static String mLastErrorMessage = "";
    private static String mUploadLastErrorMessage = "";

    public interface OnTaskManagerInitializedListener {
        void OnInitialized();
    }

    public interface OnJobUpdateListener {
        void OnUpdateJobs();
    }

    /**
     * Starts what is not running yet and connects both clients to the server in the background.
     * The listener is called on the UI thread once both are connected; isInitialized is true from
     * then on. Without a connection the queues keep their rows until a later call connects.
     */
    public static void Initialize(Context aContext, final OnTaskManagerInitializedListener aListener) {
        mContext = aContext.getApplicationContext();
        if (tcpQueue == null) {
            String lServerIP = GetServerIP(mContext);
            tcpQueue = new CTCPClient(lServerIP, CConfig.TCPPort);
            tcpReadQueue = new CTCPClient(lServerIP, CConfig.TCPPort);
        }
        if (CommandManager == null) {
            CommandManager = new CCommandManager(300);
            new Thread(CommandManager, "TACCommandManager").start();
        }
        if (mSendQueueThread == null) {
            mSendQueueThread = new Thread(GetSendQueue(), "TACSendQueue");
            mSendQueueThread.start();
        }
        if (mGpsTracerThread == null && gpsTracer instanceof Runnable) {
            mGpsTracerThread = new Thread((Runnable) gpsTracer, "TACGpsTracer");
            mGpsTracerThread.start();
        }
        if (TaskTimer == null)
            TaskTimer = new Timer("TACTaskTimer");

        final CTCPClient lQueue = tcpQueue;
        final CTCPClient lReadQueue = tcpReadQueue;
        // The handshake is network work, so it may not run on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String lServerIP = GetServerIP(mContext);
                if (Connect(lQueue, lServerIP) && Connect(lReadQueue, lServerIP)) {
                    mIsInitialized = true;
                    if (aListener != null)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                aListener.OnInitialized();
                            }
                        });
                } else
                    Log.d(TAG, "Initialize: no connection to " + lServerIP + ": " + lQueue.getErrorMessage());
            }
        }, "TACConnect").start();
    }

    /**
     * Connects aClient to the address now set unless it is connected. runCommand is synchronized
     * on the client, so this does not run into a command of another thread.
     */
    private static boolean Connect(CTCPClient aClient, String aServerIP) {
        synchronized (aClient) {
            if (!aClient.isConnected())
                aClient.Connect(aServerIP, CConfig.TCPPort);
            return aClient.isConnected();
        }
    }

    /**
     * The local server address, or the internet one when no local one is set. Each is read like
     * SettingsActivity shows it: Tbl_Config first, then the shared preference.
     */
    static String GetServerIP(Context aContext) {
        String lServerIP = GetServerSetting(aContext, "LocalServerIP");
        if (lServerIP.isEmpty())
            lServerIP = GetServerSetting(aContext, "InternetServerIP");
        return lServerIP;
    }

    private static String GetServerSetting(Context aContext, String aName) {
        String lValue = tacHelpers.getConfig(aName);
        if (lValue.isEmpty() && aContext != null)
            lValue = PreferenceManager.getDefaultSharedPreferences(aContext).getString(aName, "");
        return lValue.trim();
    }

    static Context GetContext() {
        return mContext;
    }

    public static boolean isInitialized() {
        return mIsInitialized;
    }

    public static void Close() {
        mIsInitialized = false;
        if (mSendQueue != null)
            mSendQueue.Stop();
        mSendQueue = null;
        mSendQueueThread = null;
        if (CommandManager != null)
            CommandManager.Stop();
        CommandManager = null;
        if (gpsTracer != null)
            gpsTracer.mIsStop = true;
        mGpsTracerThread = null;
        if (TaskTimer != null) {
            TaskTimer.cancel();
            TaskTimer.purge();
        }
        TaskTimer = null;
        if (tcpQueue != null)
            tcpQueue.Disconnect();
        if (tcpReadQueue != null)
            tcpReadQueue.Disconnect();
        tcpQueue = null;
        tcpReadQueue = null;
    }

    private static CSendQueue GetSendQueue() {
        if (mSendQueue == null) {
            // Makes TblQueue and TblImageQueue when they are missing.
            new CdbQueue();
            mSendQueue = new CSendQueue();
        }
        return mSendQueue;
    }

    /**
     * Queues an SQL command for the server in TblQueue. Callers pass "" when they have nothing to
     * send; that is not queued.
     */
    public static void AddTask(String aCommand) {
        AddTask(aCommand, null, true);
    }

    /**
     * aIsShowInProgress false keeps the row out of the progress count. The row is stamped with
     * the time it is queued, not with aDate.
     */
    public static void AddTask(String aCommand, tacDate aDate, boolean aIsShowInProgress) {
        if (aCommand == null || aCommand.trim().isEmpty())
            return;
        GetSendQueue().addTask(aCommand, aIsShowInProgress);
    }

    /**
     * Queues the file in TblImageQueue: one Homa.spAddFileChunk command per chunk, the bytes as
     * hex, then the <SENDFILE> row that tells the server the file is complete:
     * FileGuid, OnCallId, JobId, FileTypeId, file name and chunk count, tab separated. A relative
     * path is taken under the LorvinexDB folder, as CFileManager does.
     */
    public static void SendFile(long aOnCallId, long aJobId, CEnums.FileTypes aFileType, String aFilePath) {
        File lFile = new File(aFilePath);
        if (!lFile.isAbsolute())
            lFile = new File(Environment.getExternalStorageDirectory() + "/LorvinexDB", aFilePath);
        String lFileGuid = tacHelpers.GetRandomUUID();
        CSendQueue lSendQueue = GetSendQueue();
        int lChunkNo = 0;
        try (DataInputStream lIn = new DataInputStream(new FileInputStream(lFile))) {
            // The whole file is read before the first chunk is queued: the chunks go into the
            // local database, and that is the file itself when the tablet's database is sent.
            byte[] lData = new byte[(int) lFile.length()];
            lIn.readFully(lData);
            for (int lOffset = 0; lOffset < lData.length; lOffset += FileChunkSize) {
                lChunkNo++;
                lSendQueue.addUploadChunk("exec Homa.spAddFileChunk @aFileGuid = '" + lFileGuid + "',@aChunkNo = " + lChunkNo +
                        ",@aData = '" + CEncrypt.bytesToHex(Arrays.copyOfRange(lData, lOffset, Math.min(lData.length, lOffset + FileChunkSize))) + "'");
            }
            lSendQueue.addUploadChunk("<SENDFILE>" + lFileGuid + "\t" + aOnCallId + "\t" + aJobId + "\t" + aFileType.getValue() +
                    "\t" + lFile.getName() + "\t" + lChunkNo);
            lSendQueue.UpdateUploadProgress();
        } catch (Exception ex) {
            SetUploadErrorMessage(ex.getMessage());
        }
    }

    /**
     * Runs on the local database the scripts the server put in Tbl_SQLScript (text in column
     * SQLScript), in SQLScriptId order. TblSQLScriptLog keeps the SQLScriptId and UpdateDT of
     * each script that ran, so a script runs once unless the server changes it.
     */
    public static void CheckSQLScript() {
        ArrayList<String[]> lScripts = new ArrayList<>();
        try {
            DatabaseHelper.ExecNoneQuery("CREATE TABLE IF NOT EXISTS TblSQLScriptLog (SQLScriptId TEXT, UpdateDT TEXT, PRIMARY KEY (SQLScriptId, UpdateDT))");
            Cursor lCr = DatabaseHelper.ExecSQl("SELECT SQLScriptId, UpdateDT, SQLScript FROM Tbl_SQLScript S WHERE NOT EXISTS " +
                    "(SELECT 1 FROM TblSQLScriptLog L WHERE L.SQLScriptId = S.SQLScriptId AND L.UpdateDT = S.UpdateDT) ORDER BY CAST(SQLScriptId AS INTEGER)");
            while (!lCr.isAfterLast()) {
                lScripts.add(new String[]{DatabaseHelper.GetString(lCr, "SQLScriptId"), DatabaseHelper.GetString(lCr, "UpdateDT"),
                        DatabaseHelper.GetString(lCr, "SQLScript")});
                lCr.moveToNext();
            }
            lCr.close();
        } catch (Exception ex) {
            Log.d(TAG, "CheckSQLScript: " + ex.getMessage());
        }
        for (String[] lScript : lScripts) {
            try {
                if (!lScript[2].trim().isEmpty())
                    DatabaseHelper.ExecNoneQuery(lScript[2]);
            } catch (Exception ex) {
                Log.d(TAG, "CheckSQLScript: script " + lScript[0] + ": " + ex.getMessage());
            }
            try {
                DatabaseHelper.mDatabase.execSQL("INSERT OR REPLACE INTO TblSQLScriptLog (SQLScriptId, UpdateDT) VALUES (?, ?)",
                        new Object[]{lScript[0], lScript[1]});
            } catch (Exception ex) {
                Log.d(TAG, "CheckSQLScript: " + ex.getMessage());
            }
        }
    }

    /**
     * Persian and Arabic digits become 0-9, so the server reads numbers typed on a Persian
     * keyboard.
     */
    public static String MakeStdNumber(String aText) {
        return Strings.GetNumericValue(aText);
    }

    public static void sendJobUpadteEvent() {
        if (JobUpdateListener != null)
            JobUpdateListener.OnUpdateJobs();
    }

    public static void UpdateSendQueueProgress() {
        if (mSendQueue != null)
            mSendQueue.UpdateProgress();
    }

    public static void UpdateUploadSendQueueProgress() {
        if (mSendQueue != null)
            mSendQueue.UpdateUploadProgress();
    }

    /**
     * The count of rows left to send shows as the title of the send queue menu item.
     */
    public static void SetProgress(int aCount) {
        SetMenuItem(ProgressHandler, String.valueOf(aCount), 0);
    }

    public static void SetUploadProgress(int aCount) {
        SetMenuItem(UploadProgressHandler, String.valueOf(aCount), 0);
    }

    public static void SetProgressIcon(int aIconId) {
        SetMenuItem(ProgressHandler, null, aIconId);
    }

    public static void SetUploadProgressIcon(int aIconId) {
        SetMenuItem(UploadProgressHandler, null, aIconId);
    }

    public static void SetSipPhoneProgressIcon(int aIconId) {
        SetMenuItem(SipPhoneProgressHandler, null, aIconId);
    }

    /**
     * Menu items may only be changed on the UI thread, and the queue thread calls the setters.
     */
    private static void SetMenuItem(final CProgressHandler aProgressHandler, final String aTitle, final int aIconId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MenuItem lItem = aProgressHandler.menuProgressBar;
                if (lItem == null)
                    return;
                if (aTitle != null)
                    lItem.setTitle(aTitle);
                if (aIconId != 0)
                    lItem.setIcon(aIconId);
            }
        });
    }

    /**
     * The send queue menu item shows it when tapped.
     */
    public static void SetErrorMessage(String aMessage) {
        mLastErrorMessage = aMessage == null ? "" : aMessage;
    }

    public static String GetLastErrorMessage() {
        return mLastErrorMessage;
    }

    public static void SetUploadErrorMessage(String aMessage) {
        mUploadLastErrorMessage = aMessage == null ? "" : aMessage;
    }

    public static String GetUploadLastErrorMessage() {
        return mUploadLastErrorMessage;
    }
}
