package callcenter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the call-center server CCallCenter talks to (an agent queue in front of a phone
 * exchange), which can't be had. Plain TCP on 127.0.0.1, ISO-8859-1 text, as CCallCenter reads it:
 * - <AgentLogin> ext, agentNo, password: "True", or "False:" and the reason.
 * - <AgentLogoff>: the agent of this connection leaves the queue (no answer).
 * - <DirectAgentLogoff> agentNo, password: logs that agent off wherever it is; its connection gets
 *   <AgentLoggedOut> (no answer to the sender).
 * - <BlindTransferToIVR> ext, ivrCode: the call on ext goes to the IVR: "OK", or the reason.
 * - <Idle> (keep-alive) and <OK> (after <CCNotFound>): nothing.
 * The exchange's side (a caller reaching the queue, the agent picking up) is Ring and Answer, which
 * send <Ringing> and <AgentBridge> to the agent. Stop
 * sends <CCNotFound> to every connection.
 */
public class CallCenterServer {

    private static final Pattern MESSAGE = Pattern.compile("^<(\\w+)>(.*?)</\\1>", Pattern.DOTALL);
    private static final Pattern VALUE = Pattern.compile("<Value>([^<]*)</Value>");

    /** One client connection and the agent logged in on it. */
    private static class Session {
        Socket mSocket;
        String mExt = null;
        String mAgentNo = null;
        String mCaller = null;
        boolean mIsBridged = false;
    }

    private final int mPort;
    private final Map<String, String> mAgents = new HashMap<>();
    private final List<Session> mSessions = new ArrayList<>();
    private ServerSocket mServerSocket;
    private int mLastCallId = 0;

    /** aPort 0 takes a free port (see GetPort). */
    public CallCenterServer(int aPort) {
        mPort = aPort;
    }

    public synchronized void AddAgent(String aAgentNo, String aPassword) {
        mAgents.put(aAgentNo, aPassword);
    }

    public void Start() throws IOException {
        mServerSocket = new ServerSocket(mPort, 50, InetAddress.getByName("127.0.0.1"));
        Thread lAccept = new Thread(this::AcceptLoop, "callcenter-accept");
        lAccept.setDaemon(true);
        lAccept.start();
    }

    public void Stop() throws IOException {
        mServerSocket.close();
        for (Session lSession : Sessions()) {
            Send(lSession, "<CCNotFound></CCNotFound>");
            lSession.mSocket.close();
        }
    }

    public int GetPort() {
        return mServerSocket.getLocalPort();
    }

    /** A caller reaches the queue: the first free logged-in agent rings. Its extension, or null. */
    public String Ring(String aCallerNumber) {
        for (Session lSession : Sessions()) {
            synchronized (this) {
                if (lSession.mAgentNo == null || lSession.mCaller != null)
                    continue;
                lSession.mCaller = aCallerNumber;
            }
            Send(lSession, "<Ringing>" + Value(lSession.mExt) + "</Ringing>");
            return lSession.mExt;
        }
        return null;
    }

    /** The agent on aExt picks up: <AgentBridge> ext, caller, agentNo, call id. */
    public boolean Answer(String aExt) {
        Session lSession = FindExt(aExt);
        String lCallId;
        synchronized (this) {
            if (lSession == null || lSession.mCaller == null || lSession.mIsBridged)
                return false;
            lSession.mIsBridged = true;
            lCallId = String.valueOf(++mLastCallId);
        }
        return Send(lSession, "<AgentBridge>" + Value(aExt) + Value(lSession.mCaller) + Value(lSession.mAgentNo)
                + Value(lCallId) + "</AgentBridge>");
    }

    private void AcceptLoop() {
        while (!mServerSocket.isClosed()) {
            try {
                Session lSession = new Session();
                lSession.mSocket = mServerSocket.accept();
                synchronized (this) {
                    mSessions.add(lSession);
                }
                Thread lThread = new Thread(() -> Serve(lSession), "callcenter-client");
                lThread.setDaemon(true);
                lThread.start();
            } catch (IOException e) {
                // closed by Stop
            }
        }
    }

    /** Reads the connection's messages as they come and answers each. */
    private void Serve(Session aSession) {
        StringBuilder lText = new StringBuilder();
        byte[] lBuffer = new byte[4096];
        try (Socket lSocket = aSession.mSocket) {
            InputStream lIn = lSocket.getInputStream();
            int lRead;
            while ((lRead = lIn.read(lBuffer)) > 0) {
                lText.append(new String(lBuffer, 0, lRead, StandardCharsets.ISO_8859_1));
                while (true) {
                    int lStart = lText.indexOf("<");
                    if (lStart < 0) {
                        lText.setLength(0);
                        break;
                    }
                    lText.delete(0, lStart);
                    if (lText.indexOf("<Idle>") == 0 || lText.indexOf("<OK>") == 0) {
                        lText.delete(0, lText.indexOf(">") + 1);
                        continue;
                    }
                    Matcher lMatcher = MESSAGE.matcher(lText);
                    if (!lMatcher.find())
                        break;
                    List<String> lValues = new ArrayList<>();
                    Matcher lValue = VALUE.matcher(lMatcher.group(2));
                    while (lValue.find())
                        lValues.add(lValue.group(1));
                    String lCommand = lMatcher.group(1);
                    lText.delete(0, lMatcher.end());
                    String lReply = Execute(aSession, lCommand, lValues);
                    if (lReply != null)
                        Send(aSession, lReply);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            synchronized (this) {
                mSessions.remove(aSession);
            }
        }
    }

    /** Runs one message of aSession; the answer to send back, or null. */
    private String Execute(Session aSession, String aCommand, List<String> aValues) {
        Session lLoggedOut = null;
        synchronized (this) {
            switch (aCommand) {
                case "AgentLogin":
                    if (aValues.size() < 3 || !aValues.get(2).equals(mAgents.get(aValues.get(1))))
                        return "False:agent number or password is wrong";
                    aSession.mExt = aValues.get(0);
                    aSession.mAgentNo = aValues.get(1);
                    return "True";
                case "AgentLogoff":
                    aSession.mAgentNo = null;
                    return null;
                case "DirectAgentLogoff":
                    if (aValues.size() < 2 || !aValues.get(1).equals(mAgents.get(aValues.get(0))))
                        return null;
                    for (Session lSession : mSessions) {
                        if (aValues.get(0).equals(lSession.mAgentNo)) {
                            lSession.mAgentNo = null;
                            lLoggedOut = lSession;
                        }
                    }
                    break;
                case "BlindTransferToIVR":
                    Session lSession = aValues.size() < 2 ? null : FindExt(aValues.get(0));
                    if (lSession == null || !lSession.mIsBridged)
                        return "no call to transfer on this extension";
                    lSession.mCaller = null;
                    lSession.mIsBridged = false;
                    return "OK";
                default:
                    return "unknown message " + aCommand;
            }
        }
        if (lLoggedOut != null)
            Send(lLoggedOut, "<AgentLoggedOut></AgentLoggedOut>");
        return null;
    }

    private synchronized List<Session> Sessions() {
        return new ArrayList<>(mSessions);
    }

    private synchronized Session FindExt(String aExt) {
        for (Session lSession : mSessions) {
            if (lSession.mAgentNo != null && aExt.equals(lSession.mExt))
                return lSession;
        }
        return null;
    }

    private static String Value(String aValue) {
        return "<Value>" + aValue + "</Value>";
    }

    private static boolean Send(Session aSession, String aText) {
        try {
            synchronized (aSession) {
                OutputStream lOut = aSession.mSocket.getOutputStream();
                lOut.write(aText.getBytes(StandardCharsets.ISO_8859_1));
                lOut.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
