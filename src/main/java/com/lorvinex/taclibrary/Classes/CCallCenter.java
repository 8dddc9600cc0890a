/*
 * Client for a call-center server over one TCP socket, exchanging tagged text encoded as
 * ISO-8859-1. Each public command (Connect, Login, LogOff, DirectLogOff, TransferToIVR,
 * Disconnect) runs its socket work in a CallCenterTask and spins until the shared mIsResultReady
 * flag is set, then returns mIsResultOK, so the calling thread blocks. After a successful Login a
 * background thread polls the input stream, posts received text to the Activity's UI thread, and
 * RunEvent turns it into CallCenterListener callbacks. Quiet periods make it send an <Idle>
 * message instead. Errors are not thrown to callers but left in mMessage.
 */
package com.lorvinex.taclibrary.Classes;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorvinex.taclibrary.Helpers.tacHelpers;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;

public class CCallCenter {

    private static final String TAG = "CCallCenter";
    private Context mContext = null;
    private int mPort;
    private String mIP;
    private InputStream mInputStream = null;
    private InputStreamReader mInputStreamReader = null;
    private InetAddress mServerAddress = null;
    private Socket mSocket = null;
    /**
     * Milliseconds; used as the connect and socket read timeout, as the reply wait in Login and
     * TransferToIVR, and as the quiet interval after which the receive thread sends <Idle>.
     */
    private int mTimeout = 5000;
    private boolean mIsConnected = false;
    private boolean mIsReceiveTimeout = false;
    private String mMessage = "";
    private DataOutputStream out;
    private BufferedReader in;
    /**
     * Written by CallCenterTask after mIsResultOK; because it is volatile, a spinning caller that
     * sees it true also sees the result written before it.
     */
    private volatile Boolean mIsResultReady = false;
    private Boolean mIsResultOK = false;
    /**
     * Ends the receive loop at its next check; set by Disconnect, a successful LogOff or
     * setmIsStopReceive.
     */
    private boolean mIsStopReceive = false;
    private boolean mIsWaitingForReceive = false;
    private CallCenterListener mCCListener = null;
    /**
     * Marks an OnRinging not yet closed, so the next call, hang-up or disconnect event reports
     * OnEndRinging once before its own callback.
     */
    private boolean mIsRinging = false;

    public CCallCenter(Context aContext, String aIP, int aPort) {
        mContext = aContext;
        mIP = aIP;
        mPort = aPort;
    }

    public CCallCenter(Context aContext, String aIP, int aPort, CallCenterListener aCCListener) {
        mContext = aContext;
        mIP = aIP;
        mPort = aPort;
        mCCListener = aCCListener;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public boolean isIsReceiveTimeout() {
        return mIsReceiveTimeout;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isWaitingForEvent() {
        return mIsWaitingForReceive;
    }

    public void setTimeout(int aTimeout) {
        mTimeout = aTimeout;
    }

    public void setmIsStopReceive() {
        mIsStopReceive = true;
    }

    /**
     * Wraps one parameter as <Value>text</Value>, inserting the text as given with no escaping.
     */
    private String CCValue(String aParameterValue) {
        return String.format("<Value>%s</Value>", aParameterValue);
    }

    /**
     * Writes only when Connect has created the stream and the socket is still open and connected.
     * Otherwise it returns false with mMessage empty; a write exception leaves its text in
     * mMessage.
     */
    private boolean SendMessage(String aMessage) {
        boolean lIsOK = false;
        mMessage = "";
        try {
            if ((out != null) && (!mSocket.isClosed()) && (mSocket.isConnected())) {
                byte[] lBytes = aMessage.getBytes(StandardCharsets.ISO_8859_1);
                out.write(lBytes);
                out.flush();
                lIsOK = true;
            }
        } catch (Exception ex) {
            mMessage = ex.getMessage();
        }
        return lIsOK;
    }

    private String ReceiveMessage(int aTimeout) {
        String lResult = "";
        int lAvailable = 0;
        int lBytesRead = 0;
        mMessage = "";
        mIsReceiveTimeout = false;
        try {

            long lStartTime = System.currentTimeMillis();
            // Polls every 5 ms until bytes arrive or aTimeout ms pass; with aTimeout 0 the stream
            // is checked once, after the first sleep.
            do {
                Thread.sleep(5);
                lAvailable = mInputStream.available();
                long lDiff = System.currentTimeMillis() - lStartTime;
                if (lDiff >= aTimeout)
                    break;
            }
            while (lAvailable == 0);
            if (lAvailable > 0) {
                byte[] lBytes = new byte[lAvailable];
                // Reads only the bytes available at that moment, so the result is whatever has
                // arrived so far.
                lBytesRead = mInputStream.read(lBytes, 0, lAvailable );
                lResult = new String(lBytes, StandardCharsets.ISO_8859_1);
                // Removes <test> and </test> tags case-insensitively, together with any whitespace
                // after them; for example "<test>OK</test>" becomes "OK".
                lResult = lResult.replaceAll("(?i)</*test>\\s*", "");
            }
        } catch (SocketTimeoutException ste) {
            Log.d(TAG, "Socket timeout expired !");
        } catch (Throwable t) {
            Log.d(TAG, "Socket Read Error: " + t.getMessage());
        }
        try {
            // A zero-wait call never sets mIsReceiveTimeout; otherwise reading nothing sets the
            // flag and a fixed user message that the commands pass on as their error.
            if ((lBytesRead <= 0) && (aTimeout > 0)) {
                mIsReceiveTimeout = true;
                mMessage = "\u0628\u0647 \u0639\u0644\u062a \u0642\u0637\u0639 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631\u060c \u0628\u0627\u0631\u06af\u0632\u0627\u0631\u06cc \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0627\u0645\u06a9\u0627\u0646\u067e\u0630\u064a\u0631 \u0646\u0645\u06cc\u200c\u0628\u0627\u0634\u062f.";
            }
        } catch (Exception ex) {
            mMessage = ex.getMessage();
        }
        return lResult;
    }

    /**
     * Returns the name in the leading tag followed by the text of each <Value> element in order.
     * For example "<Ringing><Value>101</Value></Ringing>" gives [Ringing, 101]. A message that
     * does not start with a tag gives an empty list.
     */
    private ArrayList<String> GetResultParams(String aMessage) {
        ArrayList<String> lParams = new ArrayList<String>(5);
        try {
            Matcher lMatcher = tacHelpers.getMatcher(aMessage,"^<[^\\>]+>");
            if (lMatcher.find()) {
                String lParam = lMatcher.group();
                lParam = lParam.replaceAll("(<|>)", "");
                lParams.add(lParam);
                lMatcher = tacHelpers.getMatcher(aMessage,"<Value>[^<]*</Value>");
                while (lMatcher.find()) {
                    lParam = lMatcher.group();
                    lParam = lParam.replaceAll("<[/]*Value>", "");
                    lParams.add(lParam);
                }
            }
        }catch (Exception ex){
            String lMsg = ex.getMessage();
        }
        return lParams;
    }

    private void BeginReceive(){
        mMessage = "";
        // The loop runs on its own thread so listener events keep arriving after Login returns.
        Thread lThread = new Thread(new Runnable() {
            public void run() {
                int lAvailable = 0;
                mIsWaitingForReceive = true;
                // Clearing the stop flag here discards any stop request made before this thread
                // began running.
                mIsStopReceive = false;
                try {
                    while (!mIsStopReceive) {
                        lAvailable = 0;
                        long lStartTime = System.currentTimeMillis();
                        // Polls every 500 ms. After mTimeout ms with no data the inner loop gives
                        // up, and the empty string passed to RunEvent triggers an <Idle> exchange
                        // on this thread.
                        while ((lAvailable == 0) && (!mIsStopReceive)) {
                            Thread.sleep(500);
                            lAvailable = mInputStream.available();
                            long lDiff = System.currentTimeMillis() - lStartTime;
                            if (lDiff > mTimeout)
                                break;
                        }
                        if (lAvailable > 0) {
                            byte[] lBytes = new byte[lAvailable];
                            mInputStream.read(lBytes, 0, lAvailable );
                            String lResult = new String(lBytes, StandardCharsets.ISO_8859_1);
                            // Parsing and listener calls for received data happen on the UI thread
                            // through DoOnReceived.
                            DoOnReceived(lResult);
                        }
                        else{
                            RunEvent("");
                        }
                    }
                } catch (SocketTimeoutException ste) {
                    mMessage = "Socket timeout expired !";
                } catch (Throwable t) {
                    mMessage = "Socket Read Error: " + t.getMessage();
                } finally {
                    // Cleared however the loop ends, so isWaitingForEvent tells whether the reader
                    // is still running; a read failure is kept only in mMessage.
                    mIsWaitingForReceive = false;
                }
            }
        });
        lThread.start();
    }

    /**
     * Requires mContext to be an Activity; the cast throws otherwise.
     */
    private void DoOnReceived(String aMessage){
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RunEvent(aMessage);
            }
        });
    }

    /**
     * Handles one event. An empty message sends <Idle>, waits up to 500 ms, and posts any reply
     * back through DoOnReceived as a new event. A non-empty message is split by GetResultParams,
     * and its first item selects the callback. A missing listener, an empty parameter list, too
     * few parameters for the command (Ringing needs 2, AgentBridge 5) or an exception from a
     * callback all go to mMessage and OnError.
     */
    private void RunEvent(String aMessage) {
        try {
            ArrayList<String> lParams = null;
            if (mCCListener == null)
                throw new Exception("CCListener not found.");
            if (!aMessage.isEmpty()){
                lParams = GetResultParams(aMessage);
            }
            else{
                SendMessage("<Idle>");
                String lReply = ReceiveMessage(500);
                // The idle reply is handled as its own event, so a timeout text from this short
                // wait is dropped.
                mMessage = "";
                if (!lReply.isEmpty()) DoOnReceived(lReply);
            }
            if (!aMessage.isEmpty())
            {
                if ((lParams != null) && (lParams.size() > 0)) {
                    // Commands other than the five checked below are ignored.
                    String lCommand = lParams.get(0);
                    if (lCommand.equals("Ringing")) {
                        mIsRinging = true;
                        mCCListener.OnRinging(lParams.get(1));
                    } else if (lCommand.equals("AgentBridge")) {
                        if (mIsRinging) {
                            mIsRinging = false;
                            mCCListener.OnEndRinging();
                        }
                        // Passes the second to fourth <Value> texts; the first value is not used
                        // for this command.
                        mCCListener.OnNewCall(lParams.get(2), lParams.get(3), lParams.get(4));
                    } else if (lCommand.equals("Hangedup") ||
                            lCommand.equals("Leave")) {
                        if (mIsRinging) {
                            mIsRinging = false;
                            mCCListener.OnEndRinging();
                        }
                        mCCListener.OnEndCall();
                    } else if (lCommand.equals("CCNotFound")){
                        if (mIsRinging) {
                            mIsRinging = false;
                            mCCListener.OnEndRinging();
                        }
                        // Acknowledges with <OK> before reporting the disconnect, while
                        // AgentLoggedOut below sends an empty write instead.
                        SendMessage("<OK>");
                        mCCListener.OnDisconnect();
                    } else if (lCommand.equals("AgentLoggedOut")){
                        if (mIsRinging) {
                            mIsRinging = false;
                            mCCListener.OnEndRinging();
                        }
                        SendMessage("");
                        mCCListener.OnDisconnect();
                    }
                }
                else if (lParams != null) {
                    throw new Exception("Result parameters not found.");
                }
            }
        }
        catch (Exception ex){
            mMessage = ex.getMessage();
            if (mCCListener != null){
                mCCListener.OnError(mMessage);
            }
        }
    }

    /**
     * Opens a new socket only when none is open and connected, so repeated calls reuse the link;
     * mIsConnected becomes true on success either way.
     */
    public boolean Connect(){
        mMessage = "";
        mIsResultReady = false;
        CallCenterTask lCCT = new CallCenterTask();
        lCCT.execute(new CCDoAction() {
            @Override
            public Boolean DoAction(String... aParams) {
                boolean lIsOK = false;
                try {
                    if ((mSocket == null) || (mSocket.isClosed()) || (!mSocket.isConnected())) {
                        mSocket = new Socket();
                        mSocket.setSoTimeout(mTimeout);
                        mServerAddress = InetAddress.getByName(mIP);
                        mSocket.connect(new InetSocketAddress(mServerAddress, mPort), mTimeout);
                        out = new DataOutputStream(mSocket.getOutputStream());
                        mInputStream = mSocket.getInputStream();
                        // Replies are read as raw bytes from mInputStream; the reader built here
                        // is only closed later by Disconnect.
                        mInputStreamReader = new InputStreamReader(mInputStream, "utf-8");
                        in = new BufferedReader(mInputStreamReader);
                    }
                    mIsConnected = true;
                    lIsOK = true;
                }
                catch (Exception ex){
                    mMessage = ex.getMessage();
                }
                return lIsOK;
            }
        });
        // Spins until the task sets mIsResultReady, blocking the calling thread for the whole
        // connect attempt.
        while (!mIsResultReady){
        }
        return mIsResultOK;
    }

    /**
     * When connected, sends an empty write and closes the streams and socket. It then stops the
     * receive loop and, only on success, calls OnDisconnect on the caller's thread.
     */
    public boolean Disconnect(){
        mMessage = "";
        mIsResultReady = false;
        CallCenterTask lCCT = new CallCenterTask();
        lCCT.execute(new CCDoAction() {
            @Override
            public Boolean DoAction(String... aparams) {
                boolean lIsOK = false;
                try {
                    if (mSocket != null && (mSocket.isConnected())) {
                        SendMessage("");
                        out.close();
                        in.close();
                        mSocket.close();
                    }
                    mIsConnected = false;
                    mIsStopReceive = true;
                    lIsOK = true;
                }
                catch (Exception ex){
                    mMessage = ex.getMessage();
                }
                return lIsOK;
            }
        });
        while (!mIsResultReady){
        }
        boolean lIsOK = mIsResultOK;
        if (lIsOK && mCCListener != null) mCCListener.OnDisconnect();
        return lIsOK;
    }

    /**
     * Sends AgentLogin with extension, agent number and password as <Value> elements, then waits
     * mTimeout ms for a reply. A reply containing True succeeds. Any other reply of six or more
     * characters fails with its text after the first six as the message, and an empty reply fails
     * with the timeout text.
     */
    public boolean Login(String aExt, String aAgentNo, String aPassword) {
        mMessage = "";
        mIsResultReady = false;
        CallCenterTask lCCT = new CallCenterTask(aExt, aAgentNo, aPassword);
        lCCT.execute(new CCDoAction() {
            @Override
            public Boolean DoAction(String... aParams) {
                boolean lIsOK = false;
                try {
                    String lExt = aParams[0];
                    String lAgentNo = aParams[1];
                    String lPassword = aParams[2];
                    // Each command is terminated by \n\r in that order.
                    String lSendStr = String.format("<AgentLogin>%s%s%s</AgentLogin>\n\r",
                            CCValue(lExt),
                            CCValue(lAgentNo),
                            CCValue(lPassword));
                    boolean lIsSend = SendMessage(lSendStr);
                    if (lIsSend) {
                        String lResult = ReceiveMessage(mTimeout);
                        // A missing reply marks the link down, and Disconnect follows once the
                        // task returns.
                        if (mIsReceiveTimeout) mIsConnected = false;
                        if (!lResult.isEmpty()) {
                            if (!lResult.contains("True")) {
                                if (lResult.length() >= 6)
                                    throw new Exception(lResult.substring(6));
                            }
                        } else throw new Exception(mMessage);
                    }
                    lIsOK = lIsSend;
                }
                catch (Exception ex){
                    mMessage = ex.getMessage();
                }
                return lIsOK;
            }
        });
        while (!mIsResultReady){
        }
        boolean lIsOK = mIsResultOK;
        // Disconnect clears mMessage, so the login error is saved and restored around it.
        if (mIsReceiveTimeout) {
            String lMsg = mMessage;
            Disconnect();
            mMessage = lMsg;
        }
        // The receive thread starts only after a successful login.
        if (lIsOK) BeginReceive();
        return lIsOK;
    }

    /**
     * Sends AgentLogoff, drains any reply already waiting without really waiting, and stops the
     * receive loop. It returns true even when the send did not happen.
     */
    public boolean LogOff(){
        mMessage = "";
        mIsResultReady = false;
        CallCenterTask lCCT = new CallCenterTask();
        lCCT.execute(new CCDoAction() {
            @Override
            public Boolean DoAction(String... aparams) {
                boolean lIsOK = false;
                try {
                    String lSendStr = String.format("<AgentLogoff></AgentLogoff>\n\r");
                    boolean lIsSend = SendMessage(lSendStr);
                    if (lIsSend) {
                        ReceiveMessage(0);
                        if (mIsReceiveTimeout) mIsConnected = false;
                    }
                    lIsOK = true;
                }
                catch (Exception ex){
                    mMessage = ex.getMessage();
                }
                if (lIsOK)
                    mIsStopReceive = true;
                return lIsOK;
            }
        });
        while (!mIsResultReady){
        }
        boolean lIsOK = mIsResultOK;
        if (mIsReceiveTimeout){
            Disconnect();
        }
        return lIsOK;
    }

    /**
     * Sends DirectAgentLogoff with agent number and password and reports only whether the write
     * succeeded; no reply is read.
     */
    public boolean DirectLogOff(String aAgentNo, String aPassword){
        mMessage = "";
        mIsResultReady = false;
        CallCenterTask lCCT = new CallCenterTask(aAgentNo, aPassword);
        lCCT.execute(new CCDoAction() {
            @Override
            public Boolean DoAction(String... aparams) {
                boolean lIsOK = false;
                String lAgentNo = aparams[0];
                String lPassword = aparams[1];
                try {
                    String lSendStr = String.format("<DirectAgentLogoff>%s%s</DirectAgentLogoff>\n\r",
                            CCValue(lAgentNo),
                            CCValue(lPassword));
                    lIsOK = SendMessage(lSendStr);
                }
                catch (Exception ex){
                    mMessage = ex.getMessage();
                }
                return lIsOK;
            }
        });
        while (!mIsResultReady){
        }
        return mIsResultOK;
    }

    /**
     * Sends BlindTransferToIVR and waits mTimeout ms for a reply that must begin with OK. Any
     * other reply becomes the error message, an empty one fails with the timeout text, and a
     * one-character reply fails through the substring exception.
     */
    public boolean TransferToIVR(String aSourceExtension, String aIVRCode){
        mMessage = "";
        mIsResultReady = false;
        CallCenterTask lCCT = new CallCenterTask(aSourceExtension, aIVRCode);
        lCCT.execute(new CCDoAction() {
            @Override
            public Boolean DoAction(String... aparams) {
                boolean lIsOK = false;
                String lSourceExtension = aparams[0];
                String lIVRCode = aparams[1];
                try {
                    String lSendStr = String.format("<BlindTransferToIVR>%s%s</BlindTransferToIVR>\n\r",
                            CCValue(lSourceExtension),
                            CCValue(lIVRCode));
                    boolean lIsSend = SendMessage(lSendStr);
                    if (lIsSend) {
                        String lResult = ReceiveMessage(mTimeout);
                        if (!lResult.isEmpty()) {
                            if (!lResult.substring(0, 2).equals("OK")) {
                                throw new Exception(lResult);
                            }
                        } else throw new Exception(mMessage);
                    }
                    lIsOK = lIsSend;
                }
                catch (Exception ex){
                    mMessage = ex.getMessage();
                }
                return lIsOK;
            }
        });
        while (!mIsResultReady){
        }
        return mIsResultOK;
    }

    /**
     * Runs one CCDoAction in the background with the constructor's strings as its parameters. It
     * publishes the outcome through mIsResultOK and mIsResultReady, fields that every task of this
     * object shares.
     */
    private class CallCenterTask extends AsyncTask<CCDoAction, Void, Void> {

        private String[] mParams;

        public CallCenterTask(String ...aParams){
            mParams = aParams;
            mIsResultReady = false;
        }

        protected Void doInBackground(CCDoAction... action) {
            mIsResultReady = false;
            // A null action counts as failure, so the waiting caller still wakes.
            if (action[0] != null) {
                mIsResultOK = action[0].DoAction(mParams);
            }
            else {
                mIsResultOK = false;
            }
            if (!mIsResultOK){
            }
            mIsResultReady = true;
            return null;
        }
    }

    /**
     * Callbacks driven by RunEvent, plus OnDisconnect from a successful Disconnect; OnError also
     * receives exceptions thrown by the other callbacks.
     */
    public interface CallCenterListener {
        void OnRinging(String aExt);
        void OnNewCall(String aParam1, String aParam2, String aParam3);
        void OnEndCall();
        void OnError(String aMessage);
        void OnDisconnect();
        void OnEndRinging();
    }

    public void setCallCenterListener(CallCenterListener aCCListener){
        mCCListener = aCCListener;
    }

    /**
     * One command's socket work; it receives the strings given to CallCenterTask and returns
     * whether it succeeded.
     */
    private interface CCDoAction{
        Boolean DoAction(String ...aParams);
    }
}
