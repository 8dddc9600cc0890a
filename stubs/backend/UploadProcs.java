package backend;

import com.lorvinex.taclibrary.Classes.CEncrypt;

import java.io.ByteArrayOutputStream;

/**
 * Stands in for the back-end's file upload (CTaskManager.SendFile): chunks come as
 * exec Homa.spAddFileChunk @aFileGuid, @aChunkNo, @aData = '<hex>', then one "<SENDFILE>" row,
 * FileGuid \t OnCallId \t JobId \t FileTypeId (1 Voice, 2 Picture, 3 Video, 4 TabletDB) \t name \t
 * chunk count, joins them in chunk order into the file. A whole tablet database clears that tablet's
 * GetDBStatusId, so its next sync does not send it again.
 */
public class UploadProcs {
    public static void Register(Procedures aProcs) {
        aProcs.Add("Homa.spAddFileChunk", (aCall, aStore) -> {
            aStore.Exec("MERGE INTO FileChunk (FileGuid, ChunkNo, Data) KEY (FileGuid, ChunkNo) VALUES (?, ?, ?)",
                    aCall.Get("aFileGuid"), aCall.GetLong("aChunkNo"), aCall.Get("aData"));
            return Reply.Ok();
        });
    }

    /** The "<SENDFILE>" row of tablet aHardwareId. */
    public static Reply EndFile(String aText, String aHardwareId, Store aStore) throws Exception {
        String[] lFields = aText.substring(aText.indexOf("<SENDFILE>") + 10).split("\t", -1);
        if (lFields.length < 6) throw new Exception("bad <SENDFILE> row");
        Reply lChunks = aStore.Query("SELECT Data FROM FileChunk WHERE FileGuid = ? ORDER BY ChunkNo", lFields[0]);
        ByteArrayOutputStream lData = new ByteArrayOutputStream();
        for (int i = 0; i < lChunks.GetRowCount(); i++)
            lData.write(CEncrypt.HexTobytes(lChunks.GetValue(i, "Data")));
        aStore.Exec("MERGE INTO UploadFile (FileGuid, OnCallId, JobId, FileTypeId, FileName, ChunkCount, Data, ReceivedDT) KEY (FileGuid)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, LOCALTIMESTAMP(3))", lFields[0], ExecCall.ToLong(lFields[1]), ExecCall.ToLong(lFields[2]),
                ExecCall.ToLong(lFields[3]), lFields[4], ExecCall.ToLong(lFields[5]), lData.toByteArray());
        aStore.Exec("DELETE FROM FileChunk WHERE FileGuid = ?", lFields[0]);
        if ("4".equals(lFields[3]))
            aStore.Exec("UPDATE Tbl_Tablet SET GetDBStatusId = 0, UpdateDT = LOCALTIMESTAMP(3) WHERE HardwareId = ?", aHardwareId);
        return Reply.Ok();
    }
}
