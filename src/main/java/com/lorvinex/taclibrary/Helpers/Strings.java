package com.lorvinex.taclibrary.Helpers;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

/**
 * Text helpers for numbers typed with a Persian or Arabic keyboard and for search results.
 */
public class Strings {

    /**
     * Persian (U+06F0..) and Arabic (U+0660..) digits become 0-9 and the Arabic decimal separator
     * a dot; the other characters stay and outer blanks go. For example " ۱۲٫۵" becomes "12.5".
     * null gives "".
     */
    public static String GetNumericValue(String aText) {
        if (aText == null) return "";
        StringBuilder lSB = new StringBuilder(aText.length());
        for (int i = 0; i < aText.length(); i++) {
            char c = aText.charAt(i);
            if (c >= '\u06F0' && c <= '\u06F9')
                c = (char) ('0' + (c - '\u06F0'));
            else if (c >= '\u0660' && c <= '\u0669')
                c = (char) ('0' + (c - '\u0660'));
            else if (c == '\u066B')
                c = '.';
            lSB.append(c);
        }
        return lSB.toString().trim();
    }

    /**
     * True when the text, in any of those digits, is not a number (e.g. empty).
     */
    public static boolean isBadNumber(String aText) {
        return !isNumeric(GetNumericValue(aText));
    }

    /**
     * A plain decimal number of ASCII digits with an optional sign and fraction: "12", "-3", "0.5".
     */
    public static boolean isNumeric(String aText) {
        return aText != null && aText.matches("[-+]?[0-9]+(\\.[0-9]+)?");
    }

    /**
     * The text with every occurrence of aSearchWord, ignoring case, in bold.
     */
    public static SpannableStringBuilder GetBoldSearchWord(String aText, String aSearchWord) {
        SpannableStringBuilder lSsb = new SpannableStringBuilder(aText == null ? "" : aText);
        if (aText == null || aSearchWord == null || aSearchWord.isEmpty())
            return lSsb;
        int lLen = aSearchWord.length();
        for (int i = 0; i + lLen <= aText.length(); i++) {
            if (aText.regionMatches(true, i, aSearchWord, 0, lLen)) {
                lSsb.setSpan(new StyleSpan(Typeface.BOLD), i, i + lLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i += lLen - 1;
            }
        }
        return lSsb;
    }
}
