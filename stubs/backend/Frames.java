package backend;

import com.lorvinex.taclibrary.Classes.CEncrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stands in for the wire side of the back-end: the frames CTCPClient writes and reads.
 * Request: "<cmd>" + RC4(key, text | "<ZP>" + gzip(text)) + "</cmd>", bytes carried as ISO-8859-1.
 * Reply: "<Res>" + seg + "</EN>" + seg ... + "</Res>", each segment RC4 from a fresh key stream,
 * long segments as "<ZP>" + gzip, a segment may start with a 6-char "<<dd>>" marker.
 */
public class Frames {
    private static final String[] FORBIDDEN = {"</Res>", "<Res>", "</EN>", "<Test>", "</Test>"};
    private static final int SEGMENT_CHARS = 30000;
    private static final int COMPRESS_BYTES = 300;

    private static byte[] Gzip(byte[] aData) throws IOException {
        ByteArrayOutputStream lOut = new ByteArrayOutputStream();
        try (GZIPOutputStream lGz = new GZIPOutputStream(lOut)) {
            lGz.write(aData);
        }
        return lOut.toByteArray();
    }

    private static byte[] Gunzip(byte[] aData) throws IOException {
        try (GZIPInputStream lGz = new GZIPInputStream(new ByteArrayInputStream(aData))) {
            return lGz.readAllBytes();
        }
    }

    /**
     * Reads one "<cmd>...</cmd>" frame and returns its decoded text, or null when the peer closed.
     * The cipher text may hold "</cmd>" by chance, so a frame whose text does not decode to a known
     * kind waits briefly for more bytes before it is taken as it is.
     */
    public static String ReadCommand(InputStream aIn, java.net.Socket aSocket, String aKey) throws IOException {
        ByteArrayOutputStream lBuf = new ByteArrayOutputStream();
        byte[] lChunk = new byte[8192];
        int lWait = 0;
        while (true) {
            int lRead;
            try {
                aSocket.setSoTimeout(lWait);
                lRead = aIn.read(lChunk);
            } catch (SocketTimeoutException e) {
                return Decode(lBuf.toString(StandardCharsets.ISO_8859_1), aKey);
            }
            if (lRead < 0) return null;
            lBuf.write(lChunk, 0, lRead);
            String lFrame = lBuf.toString(StandardCharsets.ISO_8859_1);
            lWait = 0;
            if (lFrame.startsWith("<cmd>") && lFrame.endsWith("</cmd>")) {
                String lText = Decode(lFrame, aKey);
                if (IsKnownKind(lText)) return lText;
                lWait = 150;
            }
        }
    }

    private static boolean IsKnownKind(String aText) {
        return aText != null && (aText.startsWith("<TabletHW>") || aText.startsWith("<SQL>") || aText.contains("<SENDFILE>"));
    }

    private static String Decode(String aFrame, String aKey) {
        try {
            String lBody = aFrame;
            if (lBody.startsWith("<cmd>")) lBody = lBody.substring(5);
            if (lBody.endsWith("</cmd>")) lBody = lBody.substring(0, lBody.length() - 6);
            String lPlain = CEncrypt.RC4Decode(lBody, aKey);
            if (lPlain.startsWith("<ZP>"))
                return new String(Gunzip(lPlain.substring(4).getBytes(StandardCharsets.ISO_8859_1)), StandardCharsets.UTF_8);
            return new String(lPlain.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** Writes aText as one reply, cut into segments the client can split and decode on its own. */
    public static void WriteReply(OutputStream aOut, String aText, String aKey) throws IOException {
        StringBuilder lReply = new StringBuilder("<Res>");
        int lStart = 0;
        do {
            int lEnd = Math.min(aText.length(), lStart + SEGMENT_CHARS);
            if (lEnd < aText.length() && Character.isHighSurrogate(aText.charAt(lEnd - 1))) lEnd--;
            AppendSegments(lReply, aText.substring(lStart, lEnd), aKey);
            lStart = lEnd;
        } while (lStart < aText.length());
        lReply.append("</Res>");
        aOut.write(lReply.toString().getBytes(StandardCharsets.ISO_8859_1));
        aOut.flush();
    }

    /** Appends aText as one segment, or as two halves when its cipher text holds a frame mark. */
    private static void AppendSegments(StringBuilder aReply, String aText, String aKey) throws IOException {
        String lSegment = EncodeSegment(aText, aKey);
        boolean lIsClash = false;
        for (String lMark : FORBIDDEN) lIsClash |= lSegment.contains(lMark);
        if (lIsClash && aText.length() > 1) {
            int lMid = aText.length() / 2;
            if (Character.isHighSurrogate(aText.charAt(lMid - 1))) lMid++;
            AppendSegments(aReply, aText.substring(0, lMid), aKey);
            AppendSegments(aReply, aText.substring(lMid), aKey);
            return;
        }
        // A piece starting with "<<" loses its first 6 chars on the client, so give it a marker.
        if (lSegment.startsWith("<<")) aReply.append("<<00>>");
        aReply.append(lSegment).append("</EN>");
    }

    private static String EncodeSegment(String aText, String aKey) throws IOException {
        byte[] lPlain = aText.getBytes(StandardCharsets.UTF_8);
        String lLatin = new String(lPlain, StandardCharsets.ISO_8859_1);
        if (lPlain.length > COMPRESS_BYTES || lLatin.contains("<ZP>")) {
            byte[] lZip = Gzip(lPlain);
            if (!new String(lZip, StandardCharsets.ISO_8859_1).contains("<ZP>")) {
                byte[] lPayload = new byte[lZip.length + 4];
                System.arraycopy("<ZP>".getBytes(StandardCharsets.ISO_8859_1), 0, lPayload, 0, 4);
                System.arraycopy(lZip, 0, lPayload, 4, lZip.length);
                lPlain = lPayload;
            }
        }
        return CEncrypt.RC4Encode(lPlain, aKey);
    }
}
