/*
 * Holds a Gregorian date and a time of day. The date is set from a Shamsi date through
 * DateConverter's day numbers, and toDate turns the whole into a Date in the device's time zone.
 */
package com.lorvinex.taclibrary.Helpers;

import java.util.Calendar;
import java.util.Date;

/**
 * A Persian (Jalali) date and time with its Gregorian equivalent.
 */
public class PersianDate {
    private int mGrgYear, mGrgMonth, mGrgDay;
    private int mHour, mMinute, mSecond;

    public PersianDate initJalaliDate(int aYear, int aMonth, int aDay, int aHour, int aMinute, int aSecond) {
        // The conversion goes Shamsi, then day number, then Gregorian. For example, 1403/1/1 gives
        // 2024/3/20, the anchor ShamsiToDays counts from.
        int[] lGrg = DateConverter.DaysToMiladi(DateConverter.ShamsiToDays(aYear, aMonth, aDay));
        mGrgYear = lGrg[0];
        mGrgMonth = lGrg[1];
        mGrgDay = lGrg[2];
        mHour = aHour;
        mMinute = aMinute;
        mSecond = aSecond;
        return this;
    }

    public int getGrgYear() {
        return mGrgYear;
    }

    public int getGrgMonth() {
        return mGrgMonth;
    }

    public int getGrgDay() {
        return mGrgDay;
    }

    /** the date and time in the device's time zone */
    public Date toDate() {
        Calendar lCLD = Calendar.getInstance();
        // clear drops the current time's milliseconds, so the Date carries only the fields set
        // below.
        lCLD.clear();
        lCLD.set(mGrgYear, mGrgMonth - 1, mGrgDay, mHour, mMinute, mSecond);
        return lCLD.getTime();
    }
}
