package backend;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the back-end's stored procedures: the table from procedure name to handler.
 * Each group is one class with a static Register(Procedures) that adds its procedures; to add a
 * group, add its file and one line below.
 */
public class Procedures {
    public interface Procedure {
        Reply Run(ExecCall aCall, Store aStore) throws Exception;
    }

    private final Map<String, Procedure> mProcedures = new HashMap<>();

    public Procedures() {
        SyncProcs.Register(this);
        PasswordProcs.Register(this);
        OnCallProcs.Register(this);
        JobProcs.Register(this);
        ReportProcs.Register(this);
        ErjaProcs.Register(this);
        UndoneProcs.Register(this);
        AllowProcs.Register(this);
        MapProcs.Register(this);
        UploadProcs.Register(this);
    }

    /** aName as the app writes it, e.g. "Homa.spEkipStartMove;2"; brackets and case do not matter. */
    public void Add(String aName, Procedure aProcedure) {
        mProcedures.put(ExecCall.NormaliseName(aName), aProcedure);
    }

    public Procedure Get(String aName) {
        return mProcedures.get(ExecCall.NormaliseName(aName));
    }
}
