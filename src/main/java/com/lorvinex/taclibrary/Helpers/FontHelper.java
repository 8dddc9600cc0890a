/*
 * Holds app-wide Typeface slots that stay null until callers assign them, and loads fonts from the
 * assets "fonts/" folder through the Context passed to the constructor.
 */
package com.lorvinex.taclibrary.Helpers;

import android.content.Context;
import android.graphics.Typeface;

public class FontHelper {
	
	public static FontHelper mFontHelper = null;
	
	public static Typeface AppFont         = null;
	
	public static Typeface LableFont 	   = null;
	public static Typeface ListFont 	   = null;
	public static Typeface ListFontBold    = null;
	public static Typeface CaptionFont     = null;
	public static Typeface ButtonFont 	   = null;

	Context mContex = null;
	
	public FontHelper(Context aContext){
		mContex = aContext;
	}
	
	/**
	 * Creates a new Typeface on each call; for example, GetFont("x.ttf") reads assets/fonts/x.ttf.
	 */
	public Typeface GetFont(String aFontName){
		return Typeface.createFromAsset(mContex.getAssets(), "fonts/"+ aFontName);
	}
}
