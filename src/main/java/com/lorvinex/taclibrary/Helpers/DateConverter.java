package com.lorvinex.taclibrary.Helpers;

import com.lorvinex.taclibrary.Classes.ShamsiDateModel;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Gregorian (Miladi) <-> Persian (Shamsi) dates through day numbers (days since 1970/01/01).
 * Shamsi leap years follow the 33-year cycle, which matches the calendar for 1210..1629 AP;
 * 1 Farvardin 1403 is 2024/03/20.
 */
public class DateConverter {
    // year % 33 of the leap years in each cycle
    private static final int[] LEAP_YEARS_33 = {1, 5, 9, 13, 17, 22, 26, 30};
    private static final long DAY_MILLIS = 86400000L;

    public static ShamsiDateModel MiladiToShamsi(int aYear, int aMonth, int aDay, int aHour, int aMinute, int aSecond) {
        int[] lShamsi = DaysToShamsi(MiladiToDays(aYear, aMonth, aDay));
        ShamsiDateModel lModel = new ShamsiDateModel();
        lModel.Year = lShamsi[0];
        lModel.Month = lShamsi[1];
        lModel.Day = lShamsi[2];
        lModel.Hour = aHour;
        lModel.Minute = aMinute;
        lModel.Second = aSecond;
        return lModel;
    }

    static long MiladiToDays(int aYear, int aMonth, int aDay) {
        Calendar lCLD = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        lCLD.clear();
        lCLD.set(aYear, aMonth - 1, aDay);
        return Math.floorDiv(lCLD.getTimeInMillis(), DAY_MILLIS);
    }

    /** {year, month, day} of a day number */
    static int[] DaysToMiladi(long aDays) {
        Calendar lCLD = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        lCLD.setTimeInMillis(aDays * DAY_MILLIS);
        return new int[]{lCLD.get(Calendar.YEAR), lCLD.get(Calendar.MONTH) + 1, lCLD.get(Calendar.DAY_OF_MONTH)};
    }

    static long ShamsiToDays(int aYear, int aMonth, int aDay) {
        // the first six months have 31 days, the next five 30 and Esfand 29 or 30
        int lDayOfYear = (aMonth <= 7 ? (aMonth - 1) * 31 : 186 + (aMonth - 7) * 30) + aDay - 1;
        return MiladiToDays(2024, 3, 20) + DaysBeforeYear(aYear) - DaysBeforeYear(1403) + lDayOfYear;
    }

    /** {year, month, day} of a day number */
    static int[] DaysToShamsi(long aDays) {
        int lYear = 1403 + (int) Math.floor((aDays - ShamsiToDays(1403, 1, 1)) / 365.2422);
        while (ShamsiToDays(lYear, 1, 1) > aDays) lYear--;
        while (ShamsiToDays(lYear + 1, 1, 1) <= aDays) lYear++;
        int lDayOfYear = (int) (aDays - ShamsiToDays(lYear, 1, 1));
        if (lDayOfYear < 186)
            return new int[]{lYear, lDayOfYear / 31 + 1, lDayOfYear % 31 + 1};
        return new int[]{lYear, (lDayOfYear - 186) / 30 + 7, (lDayOfYear - 186) % 30 + 1};
    }

    // days of the years 1..aYear-1 counted by the 33-year rule
    private static long DaysBeforeYear(int aYear) {
        long lYears = aYear - 1;
        long lLeaps = Math.floorDiv(lYears, 33) * LEAP_YEARS_33.length;
        long lRest = Math.floorMod(lYears, 33);
        for (int lLeap : LEAP_YEARS_33) {
            if (lLeap <= lRest) lLeaps++;
        }
        return lYears * 365 + lLeaps;
    }
}
