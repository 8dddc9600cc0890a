/*
 * Static helpers shared across the library: MD5 hashing, view and spinner setup, time-based
 * numeric ids, byte array joining, regex shortcuts, asset sound playback, and storage through
 * DatabaseHelper. Bundles are kept as marshalled Parcel bytes in a bundles table keyed by name,
 * and named settings live in Tbl_Config; the SQL text built for both quotes every string value
 * through EscapeSql. Each id generator keeps its own static counter that wraps, so ids made within
 * the same second differ only by that counter. InitConfig makes the two server address settings
 * agree between Tbl_Config and the default SharedPreferences.
 */
package com.lorvinex.taclibrary.Helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class tacHelpers {

    /**
     * Sequence added to GetLongAutoInc results; values 0 to 9998 are used before it wraps to 0.
     */
    static private int mBaseLongId = 0;
    /**
     * Sequence added to GetIntAutoInc results; values 0 to 98 are used before it wraps to 0.
     */
    static private int mBaseIntId = 0;

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters, two per digest byte; returns an empty string if MD5 is unavailable.
     */
    public static final String md5(final String toEncrypt) {

        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF turns a negative byte such as -1 into 255 ("ff") instead of
                // the sign-extended "ffffffff"; the padding loop then turns a value such as 0x0a
                // from "a" into "0a".
                String h = Integer.toHexString(bytes[i] & 0xFF);
                while (h.length() < 2) h = "0" + h;
                sb.append(h);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Finds the TextView by id under aView and sets its text; any failure, such as a missing view
     * or a view of another type, is swallowed and leaves the screen unchanged.
     */
    public final static void setText(View aView, int aTextViewId, String aText) {

        try {
            TextView lTxt = aView.findViewById(aTextViewId);
            lTxt.setText(aText);
        } catch (Exception e) {
        }
    }

    /**
     * Converts density-independent pixels to pixels with the context's display metrics and drops
     * the fraction: at density 1.5, 10 dips gives 15, and 10.5 dips gives 15.75, which becomes 15.
     */
    public final static int ConvertDips(Context aContext, float dips) {

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, aContext.getResources().getDisplayMetrics());
    }

    /**
     * Builds a number whose digits are year, month, day, hour, minute and second followed by a
     * four-digit sequence, so the third call within one second ends in 0002.
     */
    public final static long GetLongAutoInc() {

        Calendar lDT = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so the +1 makes January 1; each later step shifts the
        // value two decimal digits left and adds the next field.
        long lYearMonth = (long) lDT.get(Calendar.YEAR) * 100 + lDT.get(Calendar.MONTH) + 1;
        long lYearMonthDay = lYearMonth * 100 + lDT.get(Calendar.DAY_OF_MONTH);
        long lYearMonthDayHour = lYearMonthDay * 100 + lDT.get(Calendar.HOUR_OF_DAY);
        long lYearMonthDayHourMin = lYearMonthDayHour * 100 + lDT.get(Calendar.MINUTE);
        long lYearMonthDayHourMinSec = 100 * lYearMonthDayHourMin + lDT.get(Calendar.SECOND);
        // Multiplying the fourteen timestamp digits by 10000 leaves room for the four-digit
        // counter, giving eighteen digits in all, which fits in a long.
        long lResult = 10000l * lYearMonthDayHourMinSec + mBaseLongId++;

        // Wrapping keeps the counter within four digits; more than 9999 calls within one second
        // would produce an id already returned.
        if (mBaseLongId >= 9999)
            mBaseLongId = 0;
        return lResult;
    }

    /**
     * Packs day, hour, minute, second and a two-digit counter into an int as DDHHmmsscc, e.g. day
     * 5 at 14:07:09 with counter 3 gives 514070903.
     */
    public final static int GetIntAutoInc() {

        Calendar lDT = Calendar.getInstance();
        int lDay = lDT.get(Calendar.DAY_OF_MONTH);
        // Capping the day keeps the result within int range: the largest value, 2023595998, is
        // below 2147483647, whereas day 31 would begin at 3100000000. Days 21 to 31 therefore all
        // encode as 20.
        if (lDay > 20)
            lDay = 20;
        int lDayHour = lDay * 100 + lDT.get(Calendar.HOUR_OF_DAY);
        int lDayHourMin = lDayHour * 100 + lDT.get(Calendar.MINUTE);
        int lDayHourMinSec = lDayHourMin * 100 + lDT.get(Calendar.SECOND);
        int lResult = lDayHourMinSec * 100 + mBaseIntId++;

        // Wrapping after 98 keeps the counter within its two digits.
        if (mBaseIntId >= 99)
            mBaseIntId = 0;
        return lResult;
    }

    /**
     * Returns a random version 4 UUID in its 36-character hyphenated form, or an empty string if
     * generation throws.
     */
    public final static String GetRandomUUID() {

        String lId = "";
        try
        {
            UUID lUUId = UUID.randomUUID() ;
            lId = lUUId.toString();
        }
        catch (Throwable e)
        {
        }
        return lId;
    }

    /**
     * Returns a new array holding aArray1 followed by aArray2; a null aArray1 counts as empty, so
     * {1,2} with {3} gives {1,2,3} and null with {5,6} gives {5,6}. aArray2 must not be null.
     */
    public final static byte[] MergeArrays(byte[] aArray1, byte[] aArray2) {

        boolean lIsNull = aArray1 == null;
        byte[] lArr;
        int lIndex2 = 0;

        if (!lIsNull) {
            lArr = new byte[aArray1.length + aArray2.length] ;
            System.arraycopy(aArray1, 0, lArr, 0, aArray1.length);
            // aArray2 is then copied in right after the first array's bytes, or from index 0 when
            // there is no first array.
            lIndex2 = aArray1.length;
        } else
            lArr = new byte[aArray2.length] ;
        System.arraycopy(aArray2, 0, lArr, lIndex2, aArray2.length);
        return lArr;
    }

    /**
     * Compiles aPattern on every call; the returned Matcher has not searched yet, so callers call
     * find or matches before reading groups.
     */
    public static Matcher getMatcher(String aString, String aPattern) {

        Pattern lPtrn = Pattern.compile(aPattern);
        return lPtrn.matcher(aString);
    }

    /**
     * Uses find, so the pattern may match anywhere: "abc123" with "\\d" gives true even though the
     * whole string is not digits.
     */
    public static boolean IsMatch(String aString, String aPattern) {

        Pattern lPtrn = Pattern.compile(aPattern);
        Matcher lMatcher = lPtrn.matcher(aString);
        return lMatcher.find();
    }

    /**
     * Replaces every match; Replacement follows Matcher.replaceAll rules, so $1 inserts a group
     * and a literal $ or backslash must be escaped.
     */
    public static String RegexReplace(String aString, String aPattern, String Replacement) {

        Pattern lPtrn = Pattern.compile(aPattern);
        Matcher lMatcher = lPtrn.matcher(aString);
        return lMatcher.replaceAll(Replacement);
    }

    public static String RemoveColon(String aText) {

        // Removes only a single trailing colon: "Name:" becomes "Name", "a::" becomes "a:", and
        // colons elsewhere stay.
        return aText.replaceAll("\\:$", "");
    }

    // Doubles single quotes so the value can be placed inside a SQL string literal
    private static String EscapeSql(String aValue) {

        // Null passes through as null; "O'Neil" becomes "O''Neil".
        return aValue == null ? null : aValue.replace("'", "''");
    }

    /**
     * Deletes any row already stored under the name, then inserts the bundle marshalled through a
     * Parcel into the value column, so the name ends up with one stored bundle. Only IOException
     * is caught here.
     */
    public static void SaveBundle(String name, Bundle bundle) {

        ByteArrayOutputStream valueStream = new ByteArrayOutputStream();
        try {
            Cursor lCr = DatabaseHelper.ExecSQl("SELECT * FROM bundles WHERE name = '" + EscapeSql(name) + "'");
            if (lCr.getCount() > 0) {
                DatabaseHelper.mDatabase.delete("bundles", "name = '" + EscapeSql(name) + "'", null);
            }
            ContentValues lCV = new ContentValues();
            lCV.put("name", name);
            Parcel p = Parcel.obtain();
            bundle.writeToParcel(p, 0);
            // marshall copies the Parcel's contents into a byte array, which is stored as a BLOB
            // and read back by LoadBundle and LoadBundles.
            valueStream.write(p.marshall());
            lCV.put("value", valueStream.toByteArray());

            DatabaseHelper.mDatabase.insert("bundles", null, lCV);

            valueStream.close();
        } catch (IOException e) {
            Log.e("error writing object", e.toString());
        }
    }

    /**
     * Rebuilds the bundle stored under aName, or returns null when no row matches or decoding
     * fails. No move method is called before getBlob, so this relies on the cursor from
     * DatabaseHelper.ExecSQl already sitting on a row.
     */
    public static Bundle LoadBundle(String aName) {

        Bundle lBl = null;
        try {
            Cursor lCr = DatabaseHelper.ExecSQl("SELECT * FROM bundles WHERE name = '" + EscapeSql(aName) + "'");
            if (lCr.getCount() > 0) {
                int lColIndex = lCr.getColumnIndex("value");
                byte[] lData = lCr.getBlob(lColIndex);
                Parcel p = Parcel.obtain();
                p.unmarshall(lData, 0, lData.length);
                // unmarshall leaves the read position at the end of the data; rewinding to 0 is
                // needed or readFromParcel would read nothing.
                p.setDataPosition(0);
                lBl = new Bundle();
                lBl.readFromParcel(p);
            }
        } catch (Exception ex) {
            lBl = null;
            Log.e("error reading bundle", ex.toString());
        }
        return lBl;
    }

    /**
     * Matches with SQL LIKE, so aLikeName may use % and _ wildcards: "order%" matches every name
     * starting with "order". Returns an empty array when nothing matches; if a row fails to
     * decode, the bundles read before it are still returned.
     */
    public static Bundle[] LoadBundles(String aLikeName) {

        ArrayList<Bundle> lBundles = new ArrayList<Bundle>();
        try {
            Cursor lCr = DatabaseHelper.ExecSQl("SELECT * FROM bundles WHERE name Like '" + EscapeSql(aLikeName) + "'");
            if (lCr.getCount() > 0) {
                do {
                    int lColIndex = lCr.getColumnIndex("value");
                    byte[] lData = lCr.getBlob(lColIndex);
                    Parcel p = Parcel.obtain();
                    p.unmarshall(lData, 0, lData.length);
                    p.setDataPosition(0);
                    Bundle lBl = new Bundle();
                    lBl.readFromParcel(p);
                    lBundles.add(lBl);
                    // Advancing before the isAfterLast test reads each row once, from the cursor's
                    // starting row to the last.
                    lCr.moveToNext();

                } while (!lCr.isAfterLast());
            }
        } catch (Exception ex) {
            Log.e("error reading bundle", ex.toString());
        }
        return lBundles.toArray(new Bundle[0]);
    }

    //region Spinner CustomAdapter

    static public void setSpinnerItems(Spinner aSpinner, int aArrayResourceId, Context aContext) {

        // Loads the string-array resource and hands it to the String[] overload.
        String[] lData = aContext.getResources().getStringArray(aArrayResourceId);
        setSpinnerItems(aSpinner, lData, aContext);
    }

    static public void setSpinnerItems(Spinner aSpinner, String[] aDataSource, Context aContext) {

        // Items are shown with the library's item_spinner layout and listed with the support
        // spinner dropdown layout.
        ArrayAdapter<String> lSpinnerAdapter = new ArrayAdapter<>(aContext, R.layout.item_spinner, aDataSource);
        lSpinnerAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        aSpinner.setAdapter(lSpinnerAdapter);
    }

    static public int getSpinnerItemCount(Spinner aSpinner) {

        // Stays 0 when the spinner has no adapter or reading its count fails.
        int lCount = 0;
        try {
            SpinnerAdapter lAdaper = aSpinner.getAdapter();
            lCount = lAdaper.getCount();

        } catch (Exception ex) {
            ex.getMessage();
        }
        return lCount;
    }

    /**
     * Filters the spinner's list as the user types: each text change trims the box's text and
     * passes it to the library SpinnerAdapter's filter. The spinner must hold that adapter type,
     * or the cast throws ClassCastException inside the listener.
     */
    static public void AssignSpinnerSearchBox(final Spinner aSpinner, EditText aSearchBox) {

        aSearchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                com.lorvinex.taclibrary.Adapters.SpinnerAdapter lPA = (com.lorvinex.taclibrary.Adapters.SpinnerAdapter) aSpinner.getAdapter();
                if (lPA != null) {
                    lPA.filter(s.toString().trim());
                }
            }
        });
    }

    //endregion

    public static MediaPlayer PlaySoundFromAsset(Context aContext, String aSoundName) {

        // Opens assets/sounds/ plus aSoundName, prepares it synchronously and starts playback,
        // returning the player so the caller can stop or release it. Returns null if the asset
        // cannot be opened, and an unstarted player if a later step fails.
        MediaPlayer lPlayer = null;

        try {
            AssetFileDescriptor lAFD = aContext.getAssets().openFd("sounds/" + aSoundName);

            lPlayer = new MediaPlayer();
            // Offset and length are passed because an asset descriptor points into the packaged
            // file rather than at a file of its own.
            lPlayer.setDataSource(lAFD.getFileDescriptor(), lAFD.getStartOffset(), lAFD.getLength());
            lPlayer.prepare();
            lPlayer.start();
        } catch (Exception ex) {
            ex.getMessage();
        }
        return lPlayer;
    }

    //region Tbl_Config

    public static String getConfig(String ConfigName) {

        // A missing setting reads as the empty string, which InitConfig treats as unset.
        return getConfig(ConfigName, "");
    }

    /**
     * Returns aDefaultValue when no row has that name or the query fails, otherwise the stored
     * ConfigValue of the one row LIMIT 1 returns.
     */
    public static String getConfig(String ConfigName, String aDefaultValue) {

        String lValue = aDefaultValue;

        try {
            String lSQL = "SELECT ConfigValue FROM Tbl_Config WHERE ConfigName='" + EscapeSql(ConfigName) + "' LIMIT 1";
            Cursor lCr = DatabaseHelper.ExecSQl(lSQL);
            if (lCr.getCount() > 0)
                lValue = DatabaseHelper.GetString(lCr, "ConfigValue");
            lCr.close();
        } catch (Exception ex) {
        }
        return lValue;
    }

    public static void setConfig(int ConfigId, String ConfigName, String ConfigValue) {

        try {
            // INSERT OR REPLACE overwrites a conflicting row rather than failing, and ConfigText
            // is set to null on each write; errors are ignored.
            String lSQL = "INSERT OR REPLACE INTO Tbl_Config(ConfigId,ConfigName,ConfigValue,ConfigText) VALUES('" + ConfigId + "','" + EscapeSql(ConfigName) + "','" + EscapeSql(ConfigValue) + "',null)";
            DatabaseHelper.ExecNoneQuery(lSQL);
        } catch (Exception ex) {
        }
    }

    /**
     * For each server address, an empty Tbl_Config value is filled from the preference (under ids
     * 1 and 2), and a non-empty one overwrites the preference. An empty preference is also written
     * to the table as empty, so the next run still treats it as unset.
     */
    public static void InitConfig(Context aContext) {
        SharedPreferences lPrefs = PreferenceManager.getDefaultSharedPreferences(aContext);

        String lIP = getConfig("LocalServerIP");

        if(lIP.equals("")){
            lIP = lPrefs.getString("LocalServerIP", "");
            setConfig(1, "LocalServerIP", lIP);
        }
        else{
            SharedPreferences.Editor editor = lPrefs.edit();
            editor.putString("LocalServerIP", lIP);
            // commit writes synchronously, so the preference is saved before the next setting is
            // handled.
            editor.commit();
        }

        lIP = getConfig("InternetServerIP");

        if(lIP.equals("")){
            lIP = lPrefs.getString("InternetServerIP", "");
            setConfig(2, "InternetServerIP", lIP);
        }
        else{
            SharedPreferences.Editor editor = lPrefs.edit();
            editor.putString("InternetServerIP", lIP);
            editor.commit();
        }
    }
    //endregion
}
