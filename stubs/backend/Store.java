package backend;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the back-end's database: an in-memory H2 store, built fresh on each start by
 * running every *.sql file of one folder (stubs/backend/db) in name order. Table and column names
 * keep their case, so a SELECT * returns the names the app reads. All calls hold the store's lock.
 */
public class Store implements AutoCloseable {
    private static final AtomicInteger mCounter = new AtomicInteger();
    private final Connection mConnection;

    public Store(File aSqlFolder) throws SQLException {
        mConnection = DriverManager.getConnection("jdbc:h2:mem:backend" + mCounter.incrementAndGet()
                + ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        File[] lFiles = aSqlFolder.listFiles((aDir, aName) -> aName.endsWith(".sql"));
        if (lFiles == null || lFiles.length == 0) throw new SQLException("no *.sql files in " + aSqlFolder.getAbsolutePath());
        Arrays.sort(lFiles);
        for (File lFile : lFiles)
            Exec("RUNSCRIPT FROM ? CHARSET 'UTF-8'", lFile.getAbsolutePath());
    }

    private PreparedStatement Prepare(String aSql, Object[] aArgs, boolean aIsKeys) throws SQLException {
        PreparedStatement lSt = aIsKeys ? mConnection.prepareStatement(aSql, Statement.RETURN_GENERATED_KEYS)
                : mConnection.prepareStatement(aSql);
        for (int i = 0; i < aArgs.length; i++) lSt.setObject(i + 1, aArgs[i]);
        return lSt;
    }

    /** The rows of aSql, columns in select order: put the key column first. */
    public synchronized Reply Query(String aSql, Object... aArgs) throws SQLException {
        try (PreparedStatement lSt = Prepare(aSql, aArgs, false); ResultSet lRs = lSt.executeQuery()) {
            return Reply.FromResultSet(lRs);
        }
    }

    /** The first column of the first row, or null. */
    public synchronized Object Value(String aSql, Object... aArgs) throws SQLException {
        try (PreparedStatement lSt = Prepare(aSql, aArgs, false); ResultSet lRs = lSt.executeQuery()) {
            return lRs.next() ? lRs.getObject(1) : null;
        }
    }

    public synchronized int Exec(String aSql, Object... aArgs) throws SQLException {
        try (PreparedStatement lSt = Prepare(aSql, aArgs, false)) {
            return lSt.executeUpdate();
        }
    }

    /** Runs an INSERT and returns the generated key. */
    public synchronized long Insert(String aSql, Object... aArgs) throws SQLException {
        try (PreparedStatement lSt = Prepare(aSql, aArgs, true)) {
            lSt.executeUpdate();
            try (ResultSet lRs = lSt.getGeneratedKeys()) {
                lRs.next();
                return lRs.getLong(1);
            }
        }
    }

    /**
     * The app's last UpdateDT ("yyyy-MM-dd HH:mm:ss[.fff]") as a time; '' or null gives the
     * earliest time, so every row is newer.
     */
    public static Timestamp Since(String aMaxUpdateDT) {
        if (aMaxUpdateDT == null || aMaxUpdateDT.trim().isEmpty()) return new Timestamp(0);
        return Timestamp.valueOf(aMaxUpdateDT.trim());
    }

    @Override
    public synchronized void close() throws SQLException {
        mConnection.close();
    }
}
