package com.lorvinex.taclibrary.Classes;

/**
 * A Persian (Shamsi) date and time, as DateConverter.MiladiToShamsi gives it.
 */
public class ShamsiDateModel {
    public int Year;
    public int Month;
    public int Day;
    public int Hour;
    public int Minute;
    public int Second;
}
