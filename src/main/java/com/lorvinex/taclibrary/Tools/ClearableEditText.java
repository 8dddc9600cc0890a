/*
 * Adds a clear icon to an EditText as its end compound drawable while the field holds text. A
 * TextWatcher shows or hides the icon after every change and keeps the other three compound
 * drawables as they are. onTouchEvent works out which side the icon is on from the layout
 * direction and empties the field when a touch ends over it.
 */
package com.lorvinex.taclibrary.Tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

/**
 * An EditText with a clear icon at its end side while it holds text; touching the icon empties it.
 */
public class ClearableEditText extends AppCompatEditText {

    private Drawable mClearIcon;

    public ClearableEditText(Context aContext) {
        super(aContext);
        Init();
    }

    public ClearableEditText(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
        Init();
    }

    private void Init() {
        mClearIcon = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel);
        // setCompoundDrawablesRelative draws a drawable within its own bounds, so the bounds are
        // set here as a square the size of the text.
        if (mClearIcon != null)
            mClearIcon.setBounds(0, 0, (int) getTextSize(), (int) getTextSize());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ShowClearIcon(s.length() > 0);
            }
        });
        // Sets the starting state for any text the field already holds when Init runs, since the
        // watcher above only sees later changes.
        ShowClearIcon(getText() != null && getText().length() > 0);
    }

    private void ShowClearIcon(boolean aIsVisible) {
        Drawable[] lDrawables = getCompoundDrawablesRelative();
        setCompoundDrawablesRelative(lDrawables[0], lDrawables[1], aIsVisible ? mClearIcon : null, lDrawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent aEvent) {
        Drawable lEnd = getCompoundDrawablesRelative()[2];
        if (lEnd != null && aEvent.getAction() == MotionEvent.ACTION_UP) {
            // The hit area is the icon plus the drawable padding plus the end padding, measured
            // from the end edge. For example, in a 600 px wide LTR field with a 40 px icon, 8 px
            // drawable padding and 12 px end padding, any x from 540 on hits the icon.
            int lIconWidth = lEnd.getBounds().width() + getCompoundDrawablePadding() + getPaddingEnd();
            boolean lIsOnIcon = getLayoutDirection() == LAYOUT_DIRECTION_RTL
                    ? aEvent.getX() <= lIconWidth : aEvent.getX() >= getWidth() - lIconWidth;
            if (lIsOnIcon) {
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(aEvent);
    }
}
