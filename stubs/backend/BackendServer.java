package backend;

import com.lorvinex.taclibrary.Classes.CConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stands in for the app's back-end server (a TCP server in front of a database of Homa.sp...
 * procedures), which can't be had. It speaks CTCPClient's protocol on 127.0.0.1 (Frames), parses
 * the exec texts (ExecCall) and runs each procedure (Procedures and its groups) against an
 * in-memory store built from stubs/backend/db/*.sql (Store).
 *
 * What the dispatch centre does by hand is done here by these rules:
 * - Open jobs (status New) of an area that no crew holds are handed to an on-call crew of that area
 *   when it goes on call and whenever it polls its job list; a New job so delivered becomes
 *   ReceivedInCarPC. Jobs a crew has not accepted go back to the area when it ends its on-call.
 * - A work permit asked for by spGetAllow is granted on the second poll; so is an invalidation.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=backend.BackendServer [-Dexec.args=port]
 */
public class BackendServer {
    /** The key CTCPClient.Connect encrypts its "<TabletHW>" handshake with, as the code passes it. */
    public static final String HANDSHAKE_KEY = "HANDSHAKE_PASSWORD_PLACEHOLDER";
    public static final String DB_FOLDER = "stubs/backend/db";

    private final int mPort;
    private final File mSqlFolder;
    private final Procedures mProcedures = new Procedures();
    private final Set<Socket> mSockets = Collections.synchronizedSet(new HashSet<>());
    private final SecureRandom mRandom = new SecureRandom();
    private Store mStore;
    private ServerSocket mServerSocket;
    private boolean mIsLogging = false;

    /** On CConfig.TCPPort (6833), with the store from stubs/backend/db. */
    public BackendServer() {
        this(CConfig.TCPPort, new File(DB_FOLDER));
    }

    /** aPort 0 takes a free port (see GetPort). */
    public BackendServer(int aPort, File aSqlFolder) {
        mPort = aPort;
        mSqlFolder = aSqlFolder;
    }

    public static void main(String[] args) throws Exception {
        BackendServer lServer = args.length > 0 ? new BackendServer(Integer.parseInt(args[0]), new File(DB_FOLDER)) : new BackendServer();
        lServer.mIsLogging = true;
        lServer.Start();
        System.out.println("Back-end replacement listening on 127.0.0.1:" + lServer.GetPort());
        Thread.currentThread().join();
    }

    public void Start() throws Exception {
        mStore = new Store(mSqlFolder);
        mServerSocket = new ServerSocket(mPort, 50, InetAddress.getByName("127.0.0.1"));
        Thread lAccept = new Thread(this::AcceptLoop, "backend-accept");
        lAccept.setDaemon(true);
        lAccept.start();
    }

    public void Stop() throws Exception {
        mServerSocket.close();
        synchronized (mSockets) {
            for (Socket lSocket : mSockets) lSocket.close();
        }
        mStore.close();
    }

    public int GetPort() {
        return mServerSocket.getLocalPort();
    }

    public Store GetStore() {
        return mStore;
    }

    private void AcceptLoop() {
        while (!mServerSocket.isClosed()) {
            try {
                Socket lSocket = mServerSocket.accept();
                mSockets.add(lSocket);
                Thread lThread = new Thread(() -> Serve(lSocket), "backend-client");
                lThread.setDaemon(true);
                lThread.start();
            } catch (IOException e) {
                // closed by Stop
            }
        }
    }

    /** One connection: the handshake hands out the session key, then one reply per command. */
    private void Serve(Socket aSocket) {
        String lKey = HANDSHAKE_KEY;
        String lHardwareId = "";
        try (Socket lSocket = aSocket) {
            InputStream lIn = lSocket.getInputStream();
            OutputStream lOut = lSocket.getOutputStream();
            while (true) {
                String lText = Frames.ReadCommand(lIn, lSocket, lKey);
                if (lText == null) break;
                if (lText.startsWith("<TabletHW>")) {
                    String lPassword = NewPassword();
                    Frames.WriteReply(lOut, lPassword, lKey);
                    lKey = lPassword;
                    lHardwareId = lText.substring(10);
                    Log(lText, "(session key)");
                } else {
                    String lReply = Execute(lText, lHardwareId).Encode();
                    Frames.WriteReply(lOut, lReply, lKey);
                    Log(lText, lReply);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            mSockets.remove(aSocket);
        }
    }

    private String NewPassword() {
        String lChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder lPassword = new StringBuilder();
        for (int i = 0; i < 24; i++) lPassword.append(lChars.charAt(mRandom.nextInt(lChars.length())));
        return lPassword.toString();
    }

    /** Runs one decoded command of tablet aHardwareId: "<SQL>" + exec text, or the "<SENDFILE>" row ending an upload. */
    public Reply Execute(String aText, String aHardwareId) {
        try {
            if (aText.contains("<SENDFILE>")) {
                synchronized (mStore) {
                    return UploadProcs.EndFile(aText, aHardwareId, mStore);
                }
            }
            if (!aText.startsWith("<SQL>")) return Reply.Error("unknown command");
            String lSql = aText.substring(5).trim();
            // The app may queue an empty command (e.g. an Erja text it did not need).
            if (lSql.isEmpty()) return Reply.Ok();
            ExecCall lCall = ExecCall.Parse(lSql);
            Procedures.Procedure lProcedure = mProcedures.Get(lCall.GetName());
            if (lProcedure == null) return Reply.Error("unknown procedure " + lCall.GetName());
            synchronized (mStore) {
                return lProcedure.Run(lCall, mStore);
            }
        } catch (Exception e) {
            return Reply.Error(String.valueOf(e.getMessage()).replace('\n', ' '));
        }
    }

    private void Log(String aText, String aReply) {
        if (mIsLogging)
            System.out.println("> " + aText + "\n< " + (aReply.length() > 200 ? aReply.substring(0, 200) + "..." : aReply));
    }
}
