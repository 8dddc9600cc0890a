package backend;

/**
 * Stands in for the back-end's password procedure. The app sends the new password already
 * encrypted (CEncrypt.AesEncrypt); it is stored as the user's EnPassword and UpdateDT moves on,
 * so the next spGetTabletUser sync carries it to the tablets, where login checks it offline.
 */
public class PasswordProcs {
    public static void Register(Procedures aProcs) {
        aProcs.Add("Homa.spChangePassword", PasswordProcs::ChangePassword);
    }

    /** exec Homa.spChangePassword @AreaUserId = 44,@Password = '<AES hex>' */
    private static Reply ChangePassword(ExecCall aCall, Store aStore) throws Exception {
        String lPassword = aCall.Get("Password");
        if (lPassword == null || lPassword.isEmpty()) throw new Exception("no password");
        int lCount = aStore.Exec("UPDATE Tbl_TabletUser SET EnPassword = ?, UpdateDT = LOCALTIMESTAMP(3) WHERE AreaUserId = ?",
                lPassword, aCall.GetLong("AreaUserId"));
        if (lCount == 0) throw new Exception("user " + aCall.Get("AreaUserId") + " not found");
        return Reply.Ok();
    }
}
