package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the back-end's SQL front: parses the "exec Homa.spX ..." texts the app sends.
 * Names lose their brackets and case and keep a ";2" suffix. Arguments are positional or
 * "@name = value"; values are 'text' ('' escaped), N'text', NULL, true/false (as 1/0), numbers,
 * bare words or nothing. Block comments are skipped. A missing value, NULL and null give null.
 */
public class ExecCall {
    private String mName = "";
    private final List<String> mArgs = new ArrayList<>();
    private final Map<String, String> mNamed = new LinkedHashMap<>();
    private String mText;
    private int mPos;

    private ExecCall(String aText) {
        mText = aText;
    }

    public static String NormaliseName(String aName) {
        return aName.replace("[", "").replace("]", "").trim().toLowerCase(Locale.ROOT);
    }

    /** Throws IllegalArgumentException when aText is not one exec statement. */
    public static ExecCall Parse(String aText) {
        ExecCall lCall = new ExecCall(aText);
        lCall.ParseStatement();
        return lCall;
    }

    public String GetName() {
        return mName;
    }

    /** Named arguments in the order sent, keys in lower case without '@'. */
    public Map<String, String> GetNamed() {
        return mNamed;
    }

    /** The named argument aName (without '@', any case), or null. */
    public String Get(String aName) {
        return mNamed.get(aName.toLowerCase(Locale.ROOT));
    }

    /** The positional argument at aPos (from 0), or null. */
    public String Get(int aPos) {
        return aPos < mArgs.size() ? mArgs.get(aPos) : null;
    }

    /** A number, or null for NULL, nothing and '' (the app sends '' for an id it does not have). */
    public static Long ToLong(String aValue) {
        return aValue == null || aValue.trim().isEmpty() ? null : new java.math.BigDecimal(aValue.trim()).longValue();
    }

    public Long GetLong(String aName) {
        return ToLong(Get(aName));
    }

    public Long GetLong(int aPos) {
        return ToLong(Get(aPos));
    }

    private void ParseStatement() {
        SkipSpace();
        String lWord = ReadWord();
        if (!lWord.equalsIgnoreCase("exec") && !lWord.equalsIgnoreCase("execute"))
            throw new IllegalArgumentException("unknown command");
        SkipSpace();
        StringBuilder lName = new StringBuilder();
        while (mPos < mText.length()) {
            char c = mText.charAt(mPos);
            if (c == '[') {
                int lEnd = mText.indexOf(']', mPos);
                if (lEnd < 0) throw new IllegalArgumentException("bad name");
                lName.append(mText, mPos + 1, lEnd);
                mPos = lEnd + 1;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == ';') {
                lName.append(c);
                mPos++;
            } else break;
        }
        mName = NormaliseName(lName.toString());
        if (mName.isEmpty()) throw new IllegalArgumentException("no procedure name");
        SkipSpace();
        if (mPos >= mText.length()) return;
        while (true) {
            SkipSpace();
            String lArgName = null;
            if (mPos < mText.length() && mText.charAt(mPos) == '@') {
                mPos++;
                lArgName = ReadWord().toLowerCase(Locale.ROOT);
                SkipSpace();
                if (mPos >= mText.length() || mText.charAt(mPos) != '=')
                    throw new IllegalArgumentException("'=' expected after @" + lArgName);
                mPos++;
                SkipSpace();
            }
            String lValue = ReadValue();
            if (lArgName != null) mNamed.put(lArgName, lValue);
            else mArgs.add(lValue);
            SkipSpace();
            if (mPos >= mText.length()) return;
            if (mText.charAt(mPos) != ',') throw new IllegalArgumentException("',' expected at " + mPos);
            mPos++;
        }
    }

    private String ReadValue() {
        if (mPos >= mText.length() || mText.charAt(mPos) == ',') return null;
        char c = mText.charAt(mPos);
        if ((c == 'N' || c == 'n') && mPos + 1 < mText.length() && mText.charAt(mPos + 1) == '\'') {
            mPos++;
            c = '\'';
        }
        if (c == '\'') {
            StringBuilder lValue = new StringBuilder();
            mPos++;
            while (true) {
                if (mPos >= mText.length()) throw new IllegalArgumentException("unclosed quote");
                char q = mText.charAt(mPos++);
                if (q == '\'') {
                    if (mPos < mText.length() && mText.charAt(mPos) == '\'') {
                        lValue.append('\'');
                        mPos++;
                    } else return lValue.toString();
                } else lValue.append(q);
            }
        }
        int lStart = mPos;
        while (mPos < mText.length() && mText.charAt(mPos) != ',' && !Character.isWhitespace(mText.charAt(mPos))
                && !mText.startsWith("/*", mPos))
            mPos++;
        String lWord = mText.substring(lStart, mPos);
        if (lWord.equalsIgnoreCase("null")) return null;
        if (lWord.equalsIgnoreCase("true")) return "1";
        if (lWord.equalsIgnoreCase("false")) return "0";
        return lWord;
    }

    private String ReadWord() {
        int lStart = mPos;
        while (mPos < mText.length() && (Character.isLetterOrDigit(mText.charAt(mPos)) || mText.charAt(mPos) == '_'))
            mPos++;
        return mText.substring(lStart, mPos);
    }

    private void SkipSpace() {
        while (mPos < mText.length()) {
            if (Character.isWhitespace(mText.charAt(mPos))) mPos++;
            else if (mText.startsWith("/*", mPos)) {
                int lEnd = mText.indexOf("*/", mPos + 2);
                mPos = lEnd < 0 ? mText.length() : lEnd + 2;
            } else return;
        }
    }
}
