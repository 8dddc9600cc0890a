/*
 * Sets text, typeface and text color on Android form widgets, either on one view found by id
 * inside a parent or, through SetAllStyles, on every leaf of a view tree whose class name ends
 * with a given suffix. The overloads funnel into two workers: the first reads the widget's current
 * text and passes it to the second, which writes the text back, sets the typeface and parses the
 * color. mDefaultFontStyle is static, so changing it affects every later call from any caller.
 */
package com.lorvinex.taclibrary.Helpers;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

public class FormStyler {
    // -1 means the typeface is applied without an explicit style
    public static int mDefaultFontStyle = -1;
    public static void SetStyle(View aView, int aID) {
        SetStyle(aView, aID, null);
    }
    public static void SetStyle(View aView, int aID, Typeface aTypeFace) {
        SetStyle(aView, aID, aTypeFace, "");
    }
    public static void SetStyle(View aView, int aID, Typeface aTypeFace, String aColorString) {
        // View.NO_ID styles aView itself; any other id searches aView's subtree, and a miss leaves
        // lView null, which matches no branch, so nothing happens.
        View lView = aID == View.NO_ID ? aView : aView.findViewById(aID);
        // Each branch reads the current text so that the writing overload leaves it as it is;
        // views of any other type are skipped.
        if (lView instanceof Button) {
            Button lBtn = (Button)lView;
            String lText = lBtn.getText().toString();
            FormStyler.SetStyle(aView, aID, lText, aTypeFace, aColorString);
        } else if (lView instanceof EditText) {
            EditText lTxt = (EditText)lView;
            String lText = lTxt.getText().toString();
            FormStyler.SetStyle(aView, aID, lText, aTypeFace, aColorString);
        } else if (lView instanceof TextView) {
            TextView lTxt = (TextView)lView;
            String lText = lTxt.getText().toString();
            FormStyler.SetStyle(aView, aID, lText, aTypeFace, aColorString);
        } else if (lView instanceof CheckBox) {
            CheckBox lChk = (CheckBox)lView;
            String lText = lChk.getText().toString();
            FormStyler.SetStyle(aView, aID, lText, aTypeFace, aColorString);
        } else if (lView instanceof RadioButton) {
            RadioButton lRb = (RadioButton)lView;
            String lText = lRb.getText().toString();
            FormStyler.SetStyle(aView, aID, lText, aTypeFace, aColorString);
        }
    }
    public static void SetStyle(View aView, int aID, String aText, Typeface aTypeFace) {
        SetStyle(aView, aID, aText, aTypeFace, "");
    }
    /**
     * A null or unsupported view is a silent no-op. aColorString must not be null because its
     * length is read; an empty string leaves the color alone, and a value Color.parseColor cannot
     * read throws IllegalArgumentException to the caller.
     */
    public static void SetStyle(View aView, int aID, String aText, Typeface aTypeFace, String aColorString) {
        View lView = aID == View.NO_ID ? aView : aView.findViewById(aID);
        String lText = aText;
        // CheckBox and RadioButton are Buttons, so they take this branch; EditText is tested
        // before TextView because it is a TextView too.
        if (lView instanceof Button) {
            Button lBtn = (Button)lView;
            lBtn.setText(lText);
            if (aTypeFace != null) {
                if (mDefaultFontStyle == -1) {
                    lBtn.setTypeface(aTypeFace);
                }
                else
                    lBtn.setTypeface(aTypeFace, mDefaultFontStyle);
            }
            if (aColorString.length() > 0)
                lBtn.setTextColor(Color.parseColor(aColorString));
        } else if (lView instanceof EditText) {
            EditText lTxt = (EditText)lView;
            lTxt.setText(lText);
            if (aTypeFace != null) {
                if (mDefaultFontStyle == -1)
                    lTxt.setTypeface(aTypeFace);
                else
                    lTxt.setTypeface(aTypeFace, mDefaultFontStyle);
            }
            if (aColorString.length() > 0)
                lTxt.setTextColor(Color.parseColor(aColorString));
        } else if (lView instanceof TextView) {
            TextView lTxt = (TextView)lView;
            lTxt.setText(lText);
            if (aTypeFace != null) {
                if (mDefaultFontStyle == -1) {
                    lTxt.setTypeface(aTypeFace);
                } else {
                    lTxt.setTypeface(aTypeFace, mDefaultFontStyle);
                }
            }
            if (aColorString.length() > 0)
                lTxt.setTextColor(Color.parseColor(aColorString));
        }
    }
    /**
     * Walks the tree depth first; a child that is a ViewGroup is only descended into and never
     * styled itself. An empty aClassName matches every leaf; otherwise the fully qualified class
     * name must end with it, so "TextView" matches android.widget.TextView and also a class named
     * AppCompatTextView.
     */
    public static void SetAllStyles(ViewGroup aViewGroup, String aClassName, Typeface aTF, String aColorString) {
        int lCount = aViewGroup.getChildCount();
        for(int i=0;i < lCount;i++) {
            if(aViewGroup.getChildAt(i) instanceof ViewGroup)
                FormStyler.SetAllStyles((ViewGroup) aViewGroup.getChildAt(i), aClassName, aTF, aColorString);
            else
            {
                View lView = aViewGroup.getChildAt(i);
                if (aClassName.length() == 0 || lView.getClass().getName().endsWith(aClassName))
                    try {
                        // Passing the view's own id makes findViewById return the view itself, and
                        // a view without an id is styled as it is. The empty catch also swallows the
                        // ClassCastException from the cast below for children that are not
                        // TextViews, and the IllegalArgumentException from parseColor for an
                        // unknown color string.
                        FormStyler.SetStyle(lView, lView.getId(), aTF);
                        // The color is set here because SetStyle was given none, so a failing cast
                        // or parse skips only this leaf and the loop goes on.
                        if (aColorString.length() > 0)
                            ((TextView)lView).setTextColor(Color.parseColor(aColorString));
                    }
                    catch (Exception e) {
                    }
            }
        }
    }
}
