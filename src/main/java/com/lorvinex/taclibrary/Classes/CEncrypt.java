/*
 * Static helpers that turn strings and bytes into transport forms and back. RC4 uses the
 * password's bytes as the key, and ABDRC4Encode adds a reversible XOR pass on top of it. AES-CBC
 * uses the fixed key and sends a random IV as a hex prefix. The class also converts to and from
 * hex, compresses with GZIP, and wraps text between random markers that RemoveDumpString checks.
 * Binary data is carried in ISO-8859-1 strings, so each byte maps to one char and back unchanged.
 */
package com.lorvinex.taclibrary.Classes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CEncrypt {
    /**
     * Its default-charset bytes are the AES key, which must be 16, 24 or 32 bytes long or cipher
     * init throws.
     */
    public static String encryptionKey = "YOUR_32_BYTE_ENCRYPTION_KEY_HERE";
    /**
     * Lookup table for uppercase hex output.
     */
    private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    private static SecretKey generateKey(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Uses the password's default-charset bytes directly as key material, with no hashing or
        // derivation.
        return new SecretKeySpec(password.getBytes(), "SHA");
    }

    private static byte[] encryptMsg(byte[] message, SecretKey secret) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidParameterSpecException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException {
        // RC4 is a stream cipher, so the output has the same length as the input.
        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(Cipher.ENCRYPT_MODE, secret);
        return cipher.doFinal(message);
    }

    private static String decryptMsg(byte[] cipherText, SecretKey secret) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidParameterSpecException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(Cipher.DECRYPT_MODE, secret);
        // ISO-8859-1 turns each decrypted byte into one char in the range 0-255.
        return new String(cipher.doFinal(cipherText), "ISO-8859-1");
    }

    /**
     * Reads two hex chars per byte, e.g. "1F" gives (1<<4)+15 = 31; an odd length throws on the
     * last pair, and a non-hex char gives -1 from Character.digit, which goes into the byte
     * instead of being rejected.
     */
    public static byte[] HexTobytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * RC4 followed by MyXorEncode; any failure returns null. ABDRC4Decode reverses the steps in
     * the opposite order.
     */
    public static String ABDRC4Encode(byte[] message, String password) {
        try {
            SecretKey sKey = generateKey(password);
            byte[] RC = encryptMsg(message, sKey);
            RC = MyXorEncode(RC);
            return new String(RC, "ISO-8859-1");
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Undoes the XOR pass first, then RC4; any failure returns "" rather than null.
     */
    public static String ABDRC4Decode(String message, String password) {
        String RC = "";
        try {
            SecretKey sKey = generateKey(password);
            byte[] s = message.getBytes("ISO-8859-1");
            s = MyXorDecode(s);
            RC = decryptMsg(s, sKey);
        } catch (Throwable e) {
        }
        return RC;
    }

    /**
     * Modifies the array in place and returns the same array: it undoes MyXorEncode's second loop
     * from the top down, then its first loop from the bottom up, e.g. [3,58] gives back [1,2];
     * arrays of length 0 or 1 are returned unchanged.
     */
    public static byte[] MyXorDecode(byte[] s) {
        try {
            int i, j;
            int l = s.length;
            for (i = 0; i < l - 1; i++) {
                j = l - i - 2;
                s[j + 1] = (byte) (s[j + 1] ^ s[j] ^ 59);
            }
            for (i = 0; i < l - 1; i++) {
                s[i] = (byte) (s[i] ^ s[i + 1]);
            }
        } catch (Throwable e) {
        }
        return s;
    }

    /**
     * In place: first each byte is XORed with the already-updated byte after it, from the end
     * backwards, then each byte from the second on is XORed with the updated byte before it and
     * with 59. For example, [1,2] first becomes [3,2] and then [3,58].
     */
    public static byte[] MyXorEncode(byte[] s) {
        try {
            int i, j;
            int l = s.length;
            for (i = 0; i < l - 1; i++) {
                j = l - i - 2;
                s[j] = (byte) (s[j + 1] ^ s[j]);
            }
            for (i = 0; i < l - 1; i++) {
                s[i + 1] = (byte) (s[i + 1] ^ s[i] ^ 59);
            }
        } catch (Throwable e) {
        }
        return s;
    }

    /**
     * Each byte is masked to 0-255 and written high nibble first, e.g. -1 gives "FF" and 10 gives
     * "0A".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Plain RC4 with no XOR pass; any failure returns null.
     */
    public static String RC4Encode(byte[] message, String password) {
        try {
            SecretKey sKey = generateKey(password);
            byte[] RC = encryptMsg(message, sKey);
            return new String(RC, "ISO-8859-1");
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Any failure returns "" rather than null.
     */
    public static String RC4Decode(String message, String password) {
        String RC = "";
        try {
            SecretKey sKey = generateKey(password);
            byte[] s = message.getBytes("ISO-8859-1");
            RC = decryptMsg(s, sKey);
        } catch (Throwable e) {
        }
        return RC;
    }

    public static byte[] compress(String string) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream(string.length());
        GZIPOutputStream gos = new GZIPOutputStream(os);
        // Encodes with the platform default charset; decompress reads UTF-8, so the two match when
        // the default is UTF-8, as it is on Android.
        gos.write(string.getBytes());
        gos.close();
        byte[] compressed = os.toByteArray();
        os.close();
        return compressed;
    }

    public static String decompress(byte[] compressed) throws IOException {
        ByteArrayInputStream is = new ByteArrayInputStream(compressed);
        // Reads through a 32-byte buffer until end of stream and collects the output in memory.
        GZIPInputStream gis = new GZIPInputStream(is, 32);
        int bytesRead;
        byte[] data = new byte[32];
        ByteArrayOutputStream bRes = new ByteArrayOutputStream();
        while ((bytesRead = gis.read(data)) != -1) {
            bRes.write(data, 0, bytesRead);
        }
        gis.close();
        is.close();

        return new String(bRes.toByteArray(), "UTF8");
    }

    public static String AesDecrypt(String aMessage) throws IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        // Expects the hex output of AesEncrypt; input shorter than 16 bytes (32 hex chars) makes
        // the data length negative and throws.
        byte[] message = HexTobytes(aMessage);
        byte[] ivByte;
        byte[] key = encryptionKey.getBytes();
        byte[] data = new byte[message.length - 16];
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

        // The first 16 bytes hold the IV, the rest is the cipher text
        System.arraycopy(message, 16, data, 0, data.length);

        ivByte = new byte[16];
        System.arraycopy(message, 0, ivByte, 0, 16);
        IvParameterSpec ivSpec = new IvParameterSpec(ivByte);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

        byte[] decrypted = cipher.doFinal(data);
        return new String(decrypted);
    }

    public static String AesEncrypt(String aText) throws Exception {
        try {
            byte[] plaintext = aText.getBytes();
            byte[] decodedKey = encryptionKey.getBytes();
            SecretKey secretKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            // Initialising without an IV makes the provider create a random one, and getIV() below
            // returns it.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            byte[] ciphertext = cipher.doFinal(plaintext);
            byte[] iv = cipher.getIV();
            byte[] combinedIvCt = new byte[iv.length + ciphertext.length];

            System.arraycopy(iv, 0, combinedIvCt, 0, iv.length);
            System.arraycopy(ciphertext, 0, combinedIvCt, iv.length, ciphertext.length);

            // Output is hex of IV followed by ciphertext; e.g. a 5-byte text pads to one 16-byte
            // block, giving 32 bytes and 64 hex chars.
            return bytesToHex(combinedIvCt);
        } catch (Exception ex) {
            throw new Exception(ex);
        }
    }

    /**
     * Builds a 12-char marker from "<", 10 random digits and ">", and puts it on both ends, e.g.
     * "<4710293856>SELECT 1<4710293856>". Each digit is the first char of |nextInt()|, and
     * Integer.MIN_VALUE stays negative, which gives "-".
     */
    public static String AddDumpString(String s) {
        String Dump = "";
        Random Rn = new Random();
        for (int i = 0; i <= 9; i++) {
            int j = Rn.nextInt();
            if (j < 0)
                j = -j;
            Dump = Dump + String.valueOf(j).substring(0, 1);
        }
        Dump = "<" + Dump + ">";
        return Dump + s + Dump;
    }

    /**
     * Treats the first 12 chars as the marker, so shorter input throws. The marker must appear
     * again at index 1 or later of the rest, so an empty payload fails. The result is the text
     * with the first and last 12 chars cut off, and any failed check returns the quoted error
     * string instead.
     */
    public static String RemoveDumpString(String s) {
        String Dump = s.substring(0, 12);
        if (!Dump.substring(0, 1).equals("<")) {
            return "'SQL CheckSum Error'";
        }
        if (!Dump.substring(11, 12).equals(">")) {
            return "'SQL CheckSum Error'";
        }
        if (s.substring(12).indexOf(Dump) <= 0) {
            return "'SQL CheckSum Error'";
        }
        return s.substring(12, s.length() - 12);
    }
}
