/*
 * Checks tacDate's conversions between Miladi and Shamsi dates around the turn of Shamsi year
 * 1403, and that local device time is moved to Tehran time exactly once. The last test changes the
 * default time zone and DatabaseHelper's static database, so it restores both in finally for the
 * tests that follow.
 */
package com.lorvinex.taclibrary.Helpers;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class tacDateTest {

  @Test
  public void miladiToShamsiAcrossALeapYear() {
    // 1403 begins on 2024/03/20; the day before is still the 29th of the last month of 1402.
    assertEquals("1403/01/01", new tacDate(2024, 3, 20, 12, 0, 0).getShamsiDate());
    assertEquals("1402/12/29", new tacDate(2024, 3, 19, 12, 0, 0).getShamsiDate());
    // Here the last month of 1403 has a 30th day, so 2025/03/20 maps to 1403/12/30 and the new
    // year starts a day later.
    assertEquals("1403/12/30", new tacDate(2025, 3, 20, 12, 0, 0).getShamsiDate());
    assertEquals("1404/01/01", new tacDate(2025, 3, 21, 12, 0, 0).getShamsiDate());
    assertEquals("1357/11/22", new tacDate(1979, 2, 11, 12, 0, 0).getShamsiDate());
  }

  @Test
  public void shamsiToMiladiAcrossALeapYear() {
    assertEquals("2024/03/20", tacDate.ShamsiToMiladi("1403/01/01"));
    // The two-argument form appends the given time unchanged after the date; 1378/10/11 below
    // checks a date that lands on 2000/01/01.
    assertEquals("2025/03/20 14:05", tacDate.ShamsiToMiladi("1403/12/30", "14:05"));
    assertEquals("2025/03/21", tacDate.ShamsiToMiladi("1404/01/01"));
    assertEquals("2000/01/01", tacDate.ShamsiToMiladi("1378/10/11"));

    Calendar lCLD = Calendar.getInstance();
    // GetMiladiFromShamsi returns a Date; Calendar months start at 0, hence the +1 when it is
    // formatted back through tacDate.
    lCLD.setTime(tacDate.GetMiladiFromShamsi("1403/12/30", "14:05"));
    assertEquals("2025/03/20 14:05:00", new tacDate(lCLD.get(Calendar.YEAR), lCLD.get(Calendar.MONTH) + 1,
        lCLD.get(Calendar.DAY_OF_MONTH), lCLD.get(Calendar.HOUR_OF_DAY), lCLD.get(Calendar.MINUTE),
        lCLD.get(Calendar.SECOND)).getMiladiDate());
  }

  /** Local time (Homa_IsGetTimeFromServer False) on a device in a zone with daylight time, in winter. */
  @Test
  public void localTimeShiftsToTehranOnce() {
    TimeZone lZone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    DatabaseHelper.mDatabase = SQLiteDatabase.create(null);
    try {
      DatabaseHelper.ExecNoneQuery("CREATE TABLE Tbl_Config (ConfigId TEXT PRIMARY KEY, ConfigName TEXT, ConfigValue TEXT, ConfigText TEXT)");
      tacHelpers.setConfig(14, "Homa_IsGetTimeFromServer", "False");
      // a GPS fix at 12:00 Berlin time (GMT+1 in January) is 14:30 in Tehran
      tacDate lFix = new tacDate(2024, 1, 15, 12, 0, 0);
      assertEquals("2024/01/15 14:30:00", lFix.getMiladiDate());
      // Adding 30 minutes gives 15:00, so the zone shift is not applied a second time to the
      // derived date.
      assertEquals("2024/01/15 15:00:00", lFix.DataAdd(Calendar.MINUTE, 30).getMiladiDate());
      // A date-only tacDate stays at midnight with no shift.
      assertEquals("2024/01/15 00:00:00", new tacDate(2024, 1, 15).getMiladiDate());
    } finally {
      DatabaseHelper.CloseDatabase();
      DatabaseHelper.mDatabase = null;
      TimeZone.setDefault(lZone);
    }
  }
}
