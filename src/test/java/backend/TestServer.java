package backend;

import com.lorvinex.taclibrary.Classes.CConfig;

import org.junit.rules.ExternalResource;

import java.io.File;

/**
 * JUnit rule: the back-end replacement on 127.0.0.1 at a free port with a fresh store, for one
 * test (@Rule) or class (@ClassRule). CConfig.TCPPort points at it while it runs.
 * Seed tablets: TAB-0001 confirmed, TAB-0002 under review; users user1/1234 and user2/5678.
 */
public class TestServer extends ExternalResource {
    public static final String CONFIRMED_HW = "TAB-0001";
    public static final String UNCONFIRMED_HW = "TAB-0002";

    private BackendServer mServer;
    private int mOldPort;

    @Override
    protected void before() throws Throwable {
        mServer = new BackendServer(0, new File(BackendServer.DB_FOLDER));
        mServer.Start();
        mOldPort = CConfig.TCPPort;
        CConfig.TCPPort = mServer.GetPort();
    }

    @Override
    protected void after() {
        CConfig.TCPPort = mOldPort;
        try {
            mServer.Stop();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Takes the server down; Restart brings it back on the same port, with a fresh store. */
    public void Stop() throws Exception {
        mServer.Stop();
    }

    public void Restart() throws Exception {
        mServer = new BackendServer(mServer.GetPort(), new File(BackendServer.DB_FOLDER));
        mServer.Start();
    }

    public int GetPort() {
        return mServer.GetPort();
    }

    public Store GetStore() {
        return mServer.GetStore();
    }
}
