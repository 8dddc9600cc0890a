package com.lorvinex.taclibrary.Helpers;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class tacDateTest {

  @Test
  public void miladiToShamsiAcrossALeapYear() {
    assertEquals("1403/01/01", new tacDate(2024, 3, 20, 12, 0, 0).getShamsiDate());
    assertEquals("1402/12/29", new tacDate(2024, 3, 19, 12, 0, 0).getShamsiDate());
    assertEquals("1403/12/30", new tacDate(2025, 3, 20, 12, 0, 0).getShamsiDate());
    assertEquals("1404/01/01", new tacDate(2025, 3, 21, 12, 0, 0).getShamsiDate());
    assertEquals("1357/11/22", new tacDate(1979, 2, 11, 12, 0, 0).getShamsiDate());
  }

  @Test
  public void shamsiToMiladiAcrossALeapYear() {
    assertEquals("2024/03/20", tacDate.ShamsiToMiladi("1403/01/01"));
    assertEquals("2025/03/20 14:05", tacDate.ShamsiToMiladi("1403/12/30", "14:05"));
    assertEquals("2025/03/21", tacDate.ShamsiToMiladi("1404/01/01"));
    assertEquals("2000/01/01", tacDate.ShamsiToMiladi("1378/10/11"));

    Calendar lCLD = Calendar.getInstance();
    lCLD.setTime(tacDate.GetMiladiFromShamsi("1403/12/30", "14:05"));
    assertEquals("2025/03/20 14:05:00", new tacDate(lCLD.get(Calendar.YEAR), lCLD.get(Calendar.MONTH) + 1,
        lCLD.get(Calendar.DAY_OF_MONTH), lCLD.get(Calendar.HOUR_OF_DAY), lCLD.get(Calendar.MINUTE),
        lCLD.get(Calendar.SECOND)).getMiladiDate());
  }
}
