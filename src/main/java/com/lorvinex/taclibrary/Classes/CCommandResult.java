package com.lorvinex.taclibrary.Classes;

import android.os.Handler;
import android.os.Looper;

import com.lorvinex.taclibrary.DataHelpers.CTableCreator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one server command at once through the send queue thread (CSendQueue.ImmediateRunCommand).
 * runCommand(String) and runQuery(String) wait for the reply and return it; runCommand(String,
 * boolean) and RunTableCommand run in the background and report to OnRunFinish on the UI thread.
 * An error reply gives the row {IsOK: "-1", ErrorDesc: message}; no reply gives no row.
 */
public class CCommandResult {
    private static final String NoAnswerMessage = "پاسخی از سرور دریافت نشد";

    private OnRunFinish mOnRunFinish = null;
    private String mTableCommand = "";
    private String mTableName = "";
    private String mKeyField = "";

    public interface OnRunFinish {
        void OnMakeTableFinish(String aErrorMessage);

        void OnRunCommandFinished(JSONObject aResult);
    }

    public CCommandResult() {
    }

    public CCommandResult(OnRunFinish aOnRunFinish) {
        mOnRunFinish = aOnRunFinish;
    }

    /**
     * Null when the task manager has not started the send queue.
     */
    private CSocketData RunImmediate(String aCommand, boolean aIsFullCommand) {
        CSendQueue lSendQueue = CTaskManager.mSendQueue;
        if (lSendQueue == null)
            return null;
        return lSendQueue.ImmediateRunCommand(aCommand, aIsFullCommand);
    }

    /**
     * One JSONObject per row of the reply, keyed by field name.
     */
    private JSONArray GetRows(CSocketData aSocketData) {
        JSONArray lRows = new JSONArray();
        if (aSocketData == null || aSocketData.getData() == null)
            return lRows;
        String[] lFields = aSocketData.getFieldList().split("\t", -1);
        String[] lData = aSocketData.getData();
        try {
            for (int i = 0; i + lFields.length <= lData.length; i += lFields.length) {
                JSONObject lRow = new JSONObject();
                for (int j = 0; j < lFields.length; j++)
                    lRow.put(lFields[j], lData[i + j]);
                lRows.put(lRow);
            }
        } catch (JSONException ex) {
            ex.getMessage();
        }
        return lRows;
    }

    private JSONObject GetFirstRow(JSONArray aRows) {
        JSONObject lRow = aRows.optJSONObject(0);
        return lRow == null ? new JSONObject() : lRow;
    }

    public JSONObject runCommand(String aCommand) {
        return GetFirstRow(GetRows(RunImmediate(aCommand, false)));
    }

    public JSONArray runQuery(String aCommand) {
        return GetRows(RunImmediate(aCommand, false));
    }

    /**
     * aIsFullCommand true sends the command without the "<SQL> " prefix. The first row goes to
     * OnRunCommandFinished.
     */
    public void runCommand(final String aCommand, final boolean aIsFullCommand) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject lResult = GetFirstRow(GetRows(RunImmediate(aCommand, aIsFullCommand)));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnRunFinish != null)
                            mOnRunFinish.OnRunCommandFinished(lResult);
                    }
                });
            }
        }).start();
    }

    public void SetTableCommand(String aCommand, String aTableName, String aKeyField) {
        mTableCommand = aCommand;
        mTableName = aTableName;
        mKeyField = aKeyField;
    }

    /**
     * Makes the local table from the reply's columns, with aKeyField as its key, and adds the
     * rows, as CReadServerDataQueue does for a table it loads. OnMakeTableFinish gets "" when the
     * table is made, else the error.
     */
    public void RunTableCommand() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String lErrorMessage = "";
                try {
                    CSocketData lSD = RunImmediate(mTableCommand, false);
                    if (lSD == null || lSD.getData() == null) {
                        lErrorMessage = (lSD == null || lSD.getErrorMassage().isEmpty()) ? NoAnswerMessage : lSD.getErrorMassage();
                    } else if (lSD.getRecordCount() < 0) {
                        lErrorMessage = lSD.getData()[1];
                    } else {
                        CTableCreator lTC = new CTableCreator(mTableName, lSD.getFieldList(), mKeyField, null);
                        lTC.CreateTableFromColumnList();
                        if (lSD.getRecordCount() > 0)
                            lTC.AddRowFromValueListGroup(lSD.getData());
                    }
                } catch (Exception ex) {
                    lErrorMessage = ex.toString();
                }
                final String lError = lErrorMessage;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnRunFinish != null)
                            mOnRunFinish.OnMakeTableFinish(lError);
                    }
                });
            }
        }).start();
    }
}
