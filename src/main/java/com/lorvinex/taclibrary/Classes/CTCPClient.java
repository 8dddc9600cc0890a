/*
 * Runs a request/response exchange with a server over one TCP socket. Connect opens the socket
 * with 5 s timeouts and performs a handshake whose reply becomes the session password. runCommand
 * then sends a command through sendMessage (RC4-encoded, compressed when long, wrapped in <cmd>
 * tags) and polls the input stream until the reply contains </Res>. It passes that reply to
 * DecodeResult, which splits, decrypts and decompresses it. mIsRunning marks a command in flight
 * and is also the stop flag that stopClient clears, while mErrorMessage carries the last failure
 * text shown by isOK and getErrorMessage.
 */
package com.lorvinex.taclibrary.Classes;

import android.util.Log;

import com.lorvinex.taclibrary.Helpers.tacDate;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Calendar;

public class CTCPClient {

    /**
     * Upper-case hex digits indexed by nibble value, used by bytesToHex.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Raw reply text from the last runCommand, emptied on any failure.
     */
    private String incomingMessage = "";
    /**
     * Session password set by the handshake in Connect and used as the RC4 key for later commands.
     */
    private String mPassword = "";


    private BufferedReader in;
    private DataOutputStream out;
    private final static String TAG = "CTCPClient";
    private String ipNumber = "";
    private int port = -1;
    private InputStream mInputStream = null;
    private InputStreamReader mInputStreamReader = null;

    InetAddress mServerAddress = null;
    Socket mSocket = null;

    /**
     * Whether the socket is connected to the server
     */
    private boolean mIsConnected = false;
    /**
     * True while a command is in flight; runCommand refuses to start while it is set, and clearing
     * it ends the read loop.
     */
    private boolean mIsRunning = false;
    /**
     * Empty or null means no error.
     */
    private String mErrorMessage = "";

    /**
     * Creates a client for the given server address and port.
     */
    public CTCPClient(String ipNumber, int port) {
        this.ipNumber = ipNumber;
        this.port = port;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    /**
     * While a command is running on entry, polls every millisecond until CTaskManager.tcpQueue
     * reports not running or 30 s pass; returns true on timeout or on any thrown error.
     */
    public boolean WaitToEndRunning() {
        boolean lIsTimeout = false;
        try {
            if (isRunning()) {
                tacDate lDT = new tacDate();
                lDT.getMiladiDT().getTime();

                do {
                    long lCurrentMillis = Calendar.getInstance().getTime().getTime();
                    // Elapsed time is measured from the tacDate taken before the loop.
                    if (lCurrentMillis - lDT.getMiladiDT().getTime() > 30000) lIsTimeout = true;
                    Thread.sleep(1);
                }
                while (CTaskManager.tcpQueue.isRunning() && !lIsTimeout);

            }
        } catch (Throwable e) {
            lIsTimeout = true;
        }
        return lIsTimeout;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Returns the last raw response received from the server
     */
    public String getResult() {
        return incomingMessage;
    }

    public Boolean isOK() {
        // clearErrorMessage sets null, which counts as OK here just like an empty string.
        return mErrorMessage == null || mErrorMessage.equals("");
    }

    public void clearErrorMessage() {
        mErrorMessage = null;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Each byte becomes two hex digits, high nibble first; masking with 0xFF maps the signed byte
     * to 0–255, so byte -1 gives v = 255 and "FF", and byte 0x3A gives "3A".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Sends the message entered by client to the server
     *
     * @param aCommand text entered by client
     */
    public boolean sendMessage(String aCommand) throws Exception {
        return sendMessage(aCommand, mPassword);
    }

    /**
     * Returns true only after the bytes are written and flushed, and false without sending when
     * the stream was never opened or the socket reports not connected.
     */
    private boolean sendMessage(String aCommand, String aPassword) throws Exception {

        boolean lIsOK = false;

        if (out != null && !mSocket.isConnected()) {

        } else {

            if (out == null) {

            } else {
                // Caller-supplied <cmd> tags are removed so the frame gets exactly one pair around
                // the encoded payload.
                aCommand = aCommand.replace("<cmd>", "");
                aCommand = aCommand.replace("</cmd>", "");

                byte[] lBytes;

                // Long commands are compressed and marked with <ZP>
                if (aCommand.length() > 300) {

                    // Commands over 300 characters are compressed and prefixed with the four bytes
                    // <ZP> before RC4 encoding, so the marker is visible once the payload is
                    // decrypted.
                    lBytes = CEncrypt.compress(aCommand);
                    byte[] lZipped = new byte[lBytes.length + 4];
                    System.arraycopy("<ZP>".getBytes(), 0, lZipped, 0, 4);
                    System.arraycopy(lBytes, 0, lZipped, 4, lBytes.length);

                    aCommand = CEncrypt.RC4Encode(lZipped, aPassword);

                    lBytes = ("<cmd>" + aCommand + "</cmd>").getBytes("ISO-8859-1");

                } else {
                    // Short commands are RC4-encoded from their UTF-8 bytes without compression.
                    aCommand = CEncrypt.RC4Encode(aCommand.getBytes("UTF8"), aPassword);

                    // ISO-8859-1 maps each char of the encoded string to a single byte.
                    lBytes = ("<cmd>" + aCommand + "</cmd>").getBytes("ISO-8859-1");
                }

                out.write(lBytes);
                out.flush();

                lIsOK = true;
            }
        }
        return lIsOK;
    }

    public String readMessage() {
        // Uses a 200 ms quiet period.
        return readMessage(200);
    }

    /**
     * Reads until no data arrives within aTimeout ms; returns all chunks read.
     */
    public String readMessage(int aTimeout) {
        String lData = "";
        String lIncomingMessage = "";
        try {
            while (true) {
                // The clock restarts each round, so aTimeout bounds the silence between chunks
                // rather than the total time; with 200 ms, chunks arriving 50 ms apart are all
                // collected, and the call returns about 200 ms after the last chunk.
                long lStartTime = System.currentTimeMillis();
                int lAvailable = 0;
                while (lAvailable == 0) {
                    lAvailable = mInputStream.available();
                    if (lAvailable == 0) {
                        long lDiff = System.currentTimeMillis() - lStartTime;
                        if (lDiff > aTimeout) break;
                        Thread.sleep(5);
                    }
                }

                int lBytesRead = 0;

                if (lAvailable > 0) {
                    byte[] lBytes = new byte[lAvailable];
                    lBytesRead = mInputStream.read(lBytes, 0, lAvailable);
                    // ISO-8859-1 keeps each byte as one char, so binary data survives
                    // concatenation.
                    lData = new String(lBytes, "ISO-8859-1");
                }

                if (lBytesRead > 0) {
                    lIncomingMessage += lData;
                }

                // A round with no data ends the read; exceptions also return whatever was gathered
                // so far.
                if (lAvailable <= 0)
                    return lIncomingMessage;
            }
        } catch (SocketTimeoutException e) {
            return lIncomingMessage;
        } catch (Exception e) {
            return lIncomingMessage;
        }
    }

    /**
     * Stops the running command loop
     */
    public void stopClient() {
        Log.d(TAG, "Client stopped!");
        // runCommand polls this flag, so an in-flight command stops and its partial reply is
        // dropped.
        mIsRunning = false;
    }


    public boolean Connect() {
        return Connect(ipNumber, port);
    }

    public boolean Connect(String ipNumber, int port) {
        boolean lIsOK = false;
        // An open connection is closed first, so a fresh socket and handshake replace it.
        if (mIsConnected) Disconnect();

        // An empty address or a negative port keeps the stored value.
        if (ipNumber.length() > 0) this.ipNumber = ipNumber;
        if (port > -1) this.port = port;

        try {
            mServerAddress = InetAddress.getByName(this.ipNumber);
            mSocket = new Socket();
            // Both the read timeout and the connect timeout are 5000 ms.
            mSocket.setSoTimeout(5000);
            mSocket.connect(new InetSocketAddress(mServerAddress, this.port), 5000);
            out = new DataOutputStream(mSocket.getOutputStream());

            mInputStream = mSocket.getInputStream();
            mInputStreamReader = new InputStreamReader(mInputStream, "utf-8");
            in = new BufferedReader(mInputStreamReader);

            // Marked connected before the handshake because runCommand would otherwise call
            // Connect again.
            mIsConnected = true;
            lIsOK = true;

            // Handshake: the server returns the session password
            String lReply = runCommand("<TabletHW>" + CStatus.AppHardwareID, "HANDSHAKE_PASSWORD_PLACEHOLDER", null, null, 65000);
            mPassword = "DEFAULT_PASSWORD_PLACEHOLDER";
            if (!lReply.isEmpty()) {
                mPassword = lReply;
            }

        } catch (Exception ex) {
            // Failures leave lIsOK false and keep the exception message for getErrorMessage.
            mErrorMessage = ex.getMessage();
        } catch (Throwable t) {
            mErrorMessage = t.getMessage();
        }

        return lIsOK;
    }

    /**
     * Closes the writer, the reader and the socket in that order; if a close throws, the rest are
     * skipped, mIsConnected keeps its value and false is returned.
     */
    public boolean Disconnect() {
        boolean lIsOK = false;

        try {
            out.close();
            in.close();
            mSocket.close();
            mIsConnected = false;
            lIsOK = true;
        } catch (Throwable e) {
        }

        return lIsOK;
    }

    public String runCommand(String aCommand, String aTableName, CReadServerDataQueue.OnDataSynchListener aOnDataSynch) {
        // Default reply timeout is 35 s.
        return runCommand(aCommand, mPassword, aTableName, aOnDataSynch, 35000);
    }

    public String runCommand(String aCommand, String aTableName, CReadServerDataQueue.OnDataSynchListener aOnDataSynch, int aTimeout) {
        return runCommand(aCommand, mPassword, aTableName, aOnDataSynch, aTimeout);
    }

    /**
     * Synchronized, so concurrent callers run one after another on this client.
     */
    private synchronized String runCommand(String aCommand, String aPassword, String aTableName, CReadServerDataQueue.OnDataSynchListener aOnDataSynch, int aTimeout) {

        mErrorMessage = "";

        if (!mIsConnected) {
            Connect();
            // A new connection gets a new session password from its handshake, so the caller's key
            // is replaced.
            aPassword = mPassword;
        }

        if (!mIsConnected) {
            // The connection error from Connect is embedded in a localized message.
            mErrorMessage = String.format("ارتباط با سرور برقرار نشد: %s", mErrorMessage);
            return "";
        } else if (mIsRunning) {
            mErrorMessage = "The query is already running.";
            return "";
        } else {
            mIsRunning = true;
        }

        try {
            // Each blocking read waits at most 5 s; the polling loop below enforces aTimeout.
            mSocket.setSoTimeout(5000);

            sendMessage(aCommand, aPassword);
            incomingMessage = "";

            // Reads chunk by chunk until the reply contains </Res>; any round that yields no bytes
            // (timeout, stop or read error) falls through to the failure path.
            while (true) {
                int lBytesRead = 0;
                String lData = "";
                int lAvailable = 0;
                try {
                    long lStartTime = System.currentTimeMillis();
                    // Polls every 5 ms and stops when data is available, when stopClient clears
                    // mIsRunning, or when aTimeout ms have passed.
                    while (lAvailable == 0 && mIsRunning) {
                        Thread.sleep(5);
                        lAvailable = mInputStream.available();
                        long lDiff = System.currentTimeMillis() - lStartTime;
                        if (lDiff > aTimeout) break;
                    }

                    if (mIsRunning && lAvailable > 0) {
                        byte[] lBytes = new byte[lAvailable];
                        lBytesRead = mInputStream.read(lBytes, 0, lAvailable);

                        lData = new String(lBytes, "ISO-8859-1");

                        // Progress markers "<<xx>>" are reported to the listener
                        if (aOnDataSynch != null && lData.indexOf("<<") >= 0) {
                            // Only the first marker in a chunk is checked: '>>' must begin at most
                            // five characters after '<<', and the two chars after '<<' are
                            // reported; for example, '<<42>>' gives lMarkEnd 4 and progress "42".
                            int lMarkStart = lData.indexOf("<<");
                            int lMarkEnd = lData.indexOf(">>", lMarkStart);
                            lMarkEnd -= lMarkStart;

                            if (lMarkEnd > 0 && lMarkEnd <= 5) {
                                String lProgress = lData.substring(lMarkStart + 2, lMarkStart + 4);
                                if (aOnDataSynch != null) aOnDataSynch.OnUpdateGetData(aTableName, lProgress);
                            }
                        }

                    } else {
                        Log.d(TAG, "runCommand: error -- mSocket not response in 30 seconds on command: " + aCommand);
                    }
                } catch (SocketTimeoutException e) {
                    Log.d(TAG, "Socket timeout expired !");
                } catch (Throwable t) {
                    Log.d(TAG, "Socket Read Error: " + t.getMessage());
                }

                if (mIsRunning && lBytesRead > 0) {
                    incomingMessage += lData;
                    // </Res> ends the reply; until it appears, chunks keep being appended.
                    if (incomingMessage.contains("</Res>")) {
                        break;
                    }
                    if (!mIsRunning) {
                        break;
                    }
                    continue;
                }

                // Reaching here means no data arrived. The partial reply is dropped, a localized
                // connection-lost error is set, and the socket is closed so the next command
                // reconnects.
                incomingMessage = "";
                mErrorMessage = "\u0628\u0647 \u0639\u0644\u062a \u0642\u0637\u0639 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631\u060c \u0628\u0627\u0631\u06af\u0632\u0627\u0631\u06cc \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0627\u0645\u06a9\u0627\u0646\u067e\u0630\u064a\u0631 \u0646\u0645\u06cc\u200c\u0628\u0627\u0634\u062f.";
                Disconnect();
                break;
            }

        } catch (Exception e) {
            incomingMessage = "";
            mErrorMessage = "\u0628\u0647 \u0639\u0644\u062a \u0642\u0637\u0639 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631\u060c \u0628\u0627\u0631\u06af\u0632\u0627\u0631\u06cc \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0627\u0645\u06a9\u0627\u0646\u067e\u0630\u064a\u0631 \u0646\u0645\u06cc\u200c\u0628\u0627\u0634\u062f.";
            Disconnect();
            Log.d(TAG, "runCommand: Error", e);
        } finally {
            // Clears the busy flag even after errors, so the next command is accepted.
            mIsRunning = false;
        }

        // Decoded with the same key that was used to send the command.
        return DecodeResult(incomingMessage, aPassword);

    }

    /**
     * Strips the <Res> and <Test> wrappers, then decodes each segment separated by </EN> on its
     * own and concatenates the results.
     */
    private String DecodeResult(String aRes, String aPassword) {
        String lResult = "";
        try {
            aRes = aRes.replace("<Test>", "");
            aRes = aRes.replace("</Test>", "");
            aRes = aRes.replace("</Res>", "");
            aRes = aRes.replace("<Res>", "");

            String[] lParts = aRes.split("</EN>");
            for (String lPart : lParts) {
                // A leading progress marker such as '<<42>>' is six characters, so those six are
                // cut before decoding.
                if (lPart.indexOf("<<") == 0) lPart = lPart.substring(6, lPart.length());

                lPart = CEncrypt.RC4Decode(lPart, aPassword);
                if (lPart.indexOf("<ZP>") >= 0) {
                    lPart = lPart.replace("<ZP>", "");
                    // After <ZP> is removed, chars are turned back into raw bytes for
                    // decompression.
                    byte[] lBytes = lPart.getBytes("ISO-8859-1");

                    lPart = CEncrypt.decompress(lBytes);
                } else {
                    // Uncompressed text was sent as UTF-8; ISO-8859-1 restores the original bytes
                    // so they can be read as UTF-8.
                    lPart = new String(lPart.getBytes("ISO-8859-1"), "UTF8");
                }

                lResult += lPart;
            }
        } catch (Exception e) {
            // Any decode failure empties the result and closes the connection.
            mErrorMessage = e.getMessage();
            lResult = "";
            Disconnect();
            Log.d(TAG, "DecodeResult: Error", e);
        }
        return lResult;
    }

}
