/*
 * Holds a moment as a Calendar and formats it as Gregorian (Miladi) or Shamsi strings. The
 * current-time and six-field constructors may move the instant so that its fields read as GMT+3:30
 * wall time, depending on a config flag read through tacHelpers; other paths take the Calendar as
 * given. Static helpers convert both ways: Gregorian fields go to DateConverter and come back as a
 * ShamsiDateModel picked apart by ShamsiTypes, while fixed-width Shamsi strings are parsed and
 * handed to PersianDate. Both Shamsi-string parsers catch every exception and yield null or an
 * empty string.
 */
package com.lorvinex.taclibrary.Helpers;

import android.util.Log;

import com.lorvinex.taclibrary.Classes.ShamsiDateModel;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Wraps a Calendar. The current-time and date-time constructors run setTimeZone, so a date-time
 * built from explicit fields can come out shifted; a date built from year, month and day is not.
 */
public class tacDate {
    private static final String TAG = "tacDate";
    /**
     * Picks what MiladiToShamsi returns: single fields come back unpadded, dt_FullDate as
     * yyyy/MM/dd, dt_FullDateTime adds HH:mm:ss, and dt_None gives an empty string.
     */
    public enum ShamsiTypes { dt_None, dt_Year, dt_Month, dt_Day, dt_Hour, dt_Minute, dt_Second, dt_FullDate, dt_FullDateTime }
    private Calendar mCLD = null;
    private TimeZone mTimeZone = null;
    public tacDate() {
        mCLD = Calendar.getInstance();
        setTimeZone();
    }
    public tacDate(int aMiladiYear, int aMiladiMonth, int aMiladiDay) {
        mCLD = Calendar.getInstance();
        // The month is taken 1-based and moved to Calendar's 0-based month; set leaves the
        // millisecond field at the current time's value, so two dates built from the same fields
        // can differ by a few milliseconds.
        mCLD.set(aMiladiYear, aMiladiMonth-1, aMiladiDay, 0, 0,0);
    }
    public tacDate(int aMiladiYear, int aMiladiMonth, int aMiladiDay, int aHour, int aMinute, int aSecond) {
        mCLD = Calendar.getInstance();
        mCLD.set(aMiladiYear, aMiladiMonth-1, aMiladiDay, aHour, aMinute,aSecond);
        setTimeZone();
    }
    // When the time is not taken from the server, shift the local time to GMT+3:30
    private void setTimeZone() {
        // The shift runs only when the config value is "false" in any letter case; with the
        // default "True" the Calendar keeps the device's own zone.
        if (tacHelpers.getConfig("Homa_IsGetTimeFromServer", "True").equalsIgnoreCase("false")) {
            String lIsSummerTime = tacHelpers.getConfig("Homa_IsSummerTime", "False");
            Log.d(TAG, "setTimeZone: IsSummerTime:" + lIsSummerTime);
            int lGMT35Seconds = 12600;
            Log.d(TAG, "setTimeZone: lGMT35Seconds:" + lGMT35Seconds);
            // The zone's offset on this date, so daylight time counts only while it applies.
            int lTotalSeconds = mCLD.getTimeZone().getOffset(mCLD.getTimeInMillis()) / 1000;
            Log.d(TAG, "setTimeZone: lTotalSeconds:" + lTotalSeconds );
            // Example: on a device at UTC+4:30 the offset is 16200, lDiff is 3600 and one hour is
            // taken off the instant, so a wall time of 12:00 reads as 11:00; on a UTC device lDiff
            // is -12600 and 3.5 hours are added, so 12:00 reads as 15:30.
            if (lTotalSeconds != lGMT35Seconds) {
                long lMilis = mCLD.getTimeInMillis();
                long lDiff = lTotalSeconds - lGMT35Seconds;
                mCLD.setTimeInMillis(lMilis - lDiff * 1000);
            }
        }
    }
    public int getYear() {
        return mCLD.get(Calendar.YEAR);
    }
    public int getMonth() {
        return mCLD.get(Calendar.MONTH) + 1;
    }
    public int getDay() {
        return mCLD.get(Calendar.DAY_OF_MONTH);
    }
    public int getHours() {
        return mCLD.get(Calendar.HOUR_OF_DAY);
    }
    public int getMinutes() {
        return mCLD.get(Calendar.MINUTE);
    }
    public int getSeconds() {
        return mCLD.get(Calendar.SECOND);
    }
    /**
     * Pads each part to two digits, so 9 hours 5 minutes gives "09:05"; getFullTime does the same
     * and adds seconds.
     */
    public String getTime() {
        int lHour = getHours();
        int lMin = getMinutes();
        return ((lHour < 10 ? "0" : "") + lHour + ":" + (lMin<10 ? "0" : "") + lMin);
    }
    public String getFullTime() {
        int lHour = getHours();
        int lMin = getMinutes();
        int lSec = getSeconds();
        return ((lHour < 10 ? "0" : "") + lHour + ":" + (lMin< 10 ? "0" : "") + lMin + ":" + (lSec<10 ? "0" : "") + lSec);
    }
    public String getShamsiYear() {
        return tacDate.MiladiToShamsi(mCLD, ShamsiTypes.dt_Year);
    }
    public String getShamsiMonth() {
        return tacDate.MiladiToShamsi(mCLD, ShamsiTypes.dt_Month);
    }
    public String getShamsiDay() {
        return tacDate.MiladiToShamsi(mCLD, ShamsiTypes.dt_Day);
    }
    public String getShamsiDate() {
        return tacDate.MiladiToShamsi(mCLD);
    }
    public String getMiladiDateOnly() { return getMiladiDateOnly("/"); }
    public String getMiladiDateOnly(String aDateSeparator) {
        int lYear = getYear();
        int lMonth = getMonth();
        int lDay = getDay();
        // Years below 100 get a "20" prefix, so year 24 prints as 2024; month and day are
        // zero-padded, giving for example 2024/03/07 with the default separator.
        return ((lYear<100 ? "20" : "") + Integer.toString(lYear) + aDateSeparator +
                (lMonth<10 ? "0" : "") + Integer.toString(lMonth) + aDateSeparator +
                (lDay<10 ? "0" : "") + Integer.toString(lDay));
    }
    public String getMiladiDate() {
        return getMiladiDate("/");
    }
    public String getMiladiDate(String aDateSeparator) {
        int lYear = getYear();
        int lMonth = getMonth();
        int lDay = getDay();
        int lHour = getHours();
        int lMin = getMinutes();
        int lSec = getSeconds();
        return ((lYear<100 ? "20" : "") + Integer.toString(lYear) + aDateSeparator +
                (lMonth<10 ? "0" : "") + Integer.toString(lMonth) + aDateSeparator +
                (lDay<10 ? "0" : "") + Integer.toString(lDay) + " " +
                (lHour<10 ? "0" : "") + Integer.toString(lHour) + ":" +
                (lMin<10 ? "0" : "") + Integer.toString(lMin) + ":" +
                (lSec<10 ? "0" : "") + Integer.toString(lSec));
    }
    /**
     * Calendar.getTime builds a new Date, so changing the result does not move this object's date.
     */
    public Date getMiladiDT() {
        return mCLD.getTime();

    }
    public tacDate DataAdd(int field, int amount) {
        // Works on a clone, so this object keeps its date; field is a Calendar constant such as
        // Calendar.DAY_OF_MONTH, and a negative amount goes back in time.
        Calendar lCLD = (Calendar)mCLD.clone();
        lCLD.add(field, amount);
        // The copy is already shifted, so it is taken as it is and not shifted again.
        tacDate lRet = new tacDate();
        lRet.setCalendar(lCLD);
        return lRet;
    }
    public Calendar getCalendar() {
        return (Calendar)mCLD.clone();
    }
    /**
     * Stores the caller's Calendar itself, so later changes to it show through this object.
     */
    public void setCalendar(Calendar aCLD) {
        mCLD = aCLD;
    }
    public static String CurrentShamsiDate() {
        tacDate lDT = new tacDate();
        return MiladiToShamsi(lDT.getCalendar(), ShamsiTypes.dt_FullDate);
    }
    public static String CurrentShamsiDate(ShamsiTypes aRetType) {
        tacDate lDT = new tacDate();
        return MiladiToShamsi(lDT.getCalendar(), aRetType);
    }
    public static String MiladiToShamsi (Date aMiladiDate) {
        return MiladiToShamsi(aMiladiDate, ShamsiTypes.dt_FullDate);
    }
    public static String MiladiToShamsi (Date aMiladiDate, ShamsiTypes aRetType) {
        // The fields come from the deprecated Date getters, which read the instant in the default
        // time zone; milliseconds stay at the current time's value.
        Calendar c = Calendar.getInstance();
        // Date.getYear() counts from 1900 and getDate() is the day of the month
        c.set(aMiladiDate.getYear() + 1900, aMiladiDate.getMonth(), aMiladiDate.getDate(), aMiladiDate.getHours(), aMiladiDate.getMinutes(), aMiladiDate.getSeconds());
        return MiladiToShamsi(c, aRetType);
    }
    public static String MiladiToShamsi (Calendar aCalendar) {
        return MiladiToShamsi(aCalendar, ShamsiTypes.dt_FullDate);
    }
    public static String MiladiToShamsi (Calendar aCalendar, ShamsiTypes aRetType) {
        Calendar c = aCalendar;
        Integer y = c.get(Calendar.YEAR);
        Integer m = c.get(Calendar.MONTH) + 1;
        Integer d = c.get(Calendar.DAY_OF_MONTH);
        Integer h = c.get(Calendar.HOUR_OF_DAY);
        Integer min = c.get(Calendar.MINUTE);
        Integer sec = c.get(Calendar.SECOND);

        // DateConverter gets the 1-based month and the time fields; the switch below only formats
        // its result.
        ShamsiDateModel lShamsi = DateConverter.MiladiToShamsi(y, m, d, h, min, sec);
        String ret = "";
        switch (aRetType) {
            case dt_None:
                break;
            case dt_Year:
                ret = String.valueOf(lShamsi.Year);
                break;
            case dt_Month:
                ret = String.valueOf(lShamsi.Month);
                break;
            case dt_Day:
                ret = String.valueOf(lShamsi.Day);
                break;
            case dt_Hour:
                ret = String.valueOf(lShamsi.Hour);
                break;
            case dt_Minute:
                ret = String.valueOf(lShamsi.Minute);
                break;
            case dt_Second:
                ret = String.valueOf(lShamsi.Second);
                break;
            case dt_FullDate:
                // String.format uses the default locale here, so the digits follow that locale's
                // number formatting.
                ret = String.format("%04d/%02d/%02d", lShamsi.Year, lShamsi.Month, lShamsi.Day);
                break;
            case dt_FullDateTime:
                ret = String.format("%04d/%02d/%02d %02d:%02d:%02d", lShamsi.Year, lShamsi.Month, lShamsi.Day, lShamsi.Hour, lShamsi.Minute, lShamsi.Second);
                break;
        }
        return ret;
    }
    public static Date GetMiladiFromShamsi(String aShamsiDate) {
        return GetMiladiFromShamsi(aShamsiDate, "");
    }
    public static Date GetMiladiFromShamsi(String aShamsiDate, String aTime) {
        Date lDT = null;
        try {
            // Expects exactly "yyyy/MM/dd" and reads it by position: the characters at index 4 and
            // 7 are not checked, so "1402-07-05" parses the same as "1402/07/05". Any other length
            // returns null.
            if (aShamsiDate.length() == 10) {
                int lYear = Integer.parseInt(aShamsiDate.substring(0, 4));
                int lMonth = Integer.parseInt(aShamsiDate.substring(5, 7));
                int lDay = Integer.parseInt(aShamsiDate.substring(8, 10));
                int lHour = 0;
                int lMinute = 0;
                // A time that is not exactly "HH:mm" is ignored, and hour and minute stay 0.
                if (aTime.length() == 5) {
                    lHour = Integer.parseInt(aTime.substring(0, 2));
                    lMinute = Integer.parseInt(aTime.substring(3, 5));
                }
                PersianDate lPD = new PersianDate();
                lPD.initJalaliDate(lYear, lMonth, lDay, lHour, lMinute, 0);
                lDT = lPD.toDate();
            }
        } catch (Exception ex) {
            // A null or non-numeric input lands here, and the method returns null.
            ex.getMessage();
        }
        return lDT;
    }
    public static String ShamsiToMiladi(String aShamsiDate) {
        return ShamsiToMiladi(aShamsiDate, "");
    }
    public static String ShamsiToMiladi(String aShamsiDate, String aTime) {
        String lMDate = "";
        try {
            // Unlike GetMiladiFromShamsi, a time that is neither empty nor five characters is an
            // error, which the catch turns into an empty result.
            if (aShamsiDate.length() != 10) return "";
            int lYear = Integer.parseInt(aShamsiDate.substring(0, 4));
            int lMonth = Integer.parseInt(aShamsiDate.substring(5, 7));
            int lDay = Integer.parseInt(aShamsiDate.substring(8, 10));
            int lHour = 0;
            int lMinute = 0;
            if (aTime.length() == 5) {
                lHour = Integer.parseInt(aTime.substring(0, 2));
                lMinute = Integer.parseInt(aTime.substring(3, 5));
            } else if (!aTime.isEmpty()) {
                throw new Exception("the time is incorrect");
            }
            PersianDate lPD = new PersianDate();
            lPD.initJalaliDate(lYear, lMonth, lDay, lHour, lMinute, 0);
            // Only the date goes through PersianDate; the hour and minute printed below are the
            // input values.
            int lMYear = lPD.getGrgYear();
            int lMMonth = lPD.getGrgMonth();
            int lMDay = lPD.getGrgDay();
            String lMM = String.valueOf(lMMonth);
            if (lMMonth < 10) lMM = "0" + lMM;
            String lDD = String.valueOf(lMDay);
            if (lMDay < 10) lDD = "0" + lDD;
            String lHH = String.valueOf(lHour);
            if (lHour < 10) lHH = "0" + lHH;
            String lMi = String.valueOf(lMinute);
            if (lMinute < 10) lMi = "0" + lMi;
            // The year is printed unpadded, while month, day, hour and minute are zero-padded, so
            // month 9 and minute 5 give "09" and "05".
            if (aTime.length() == 5) {
                lMDate = String.format("%s/%s/%s %s:%s", lMYear, lMM, lDD, lHH, lMi);
            } else {
                lMDate = String.format("%s/%s/%s", lMYear, lMM, lDD);
            }
        } catch (Exception ex) {
            // lMDate is assigned only after every step succeeds, so any failure returns an empty
            // string.
            ex.getMessage();
        }
        return lMDate;
    }

}
