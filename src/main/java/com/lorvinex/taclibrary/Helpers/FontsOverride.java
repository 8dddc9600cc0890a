package com.lorvinex.taclibrary.Helpers;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's default faces (DEFAULT, MONOSPACE, SERIF, SANS_SERIF), so views
 * that use it show aNewTypeface instead.
 */
public class FontsOverride {

    public static void setDefaultFont(Context aContext, String aStaticTypefaceFieldName, Typeface aNewTypeface) {
        try {
            Field lField = Typeface.class.getDeclaredField(aStaticTypefaceFieldName);
            lField.setAccessible(true);
            lField.set(null, aNewTypeface);
        } catch (Exception ex) {
            ex.getMessage();
        }
    }
}
