/*
 * Places children in rows that wrap. onMeasure and onLayout walk the children in the same order,
 * skip GONE ones and use the same break rule: a new row starts when the row already holds a child
 * and the next child, with its horizontal margins, would pass the inner width. onMeasure adds up
 * the row heights and keeps the widest row. onLayout places each child from the start edge.
 */
package com.lorvinex.taclibrary.Tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows, from the start side (right in RTL), and starts a new row when
 * the next child does not fit. A MATCH_PARENT child takes a whole row.
 */
public class FlowLayout extends ViewGroup {

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(int aWidth, int aHeight) {
            super(aWidth, aHeight);
        }

        public LayoutParams(Context aContext, AttributeSet aAttrs) {
            super(aContext, aAttrs);
        }

        public LayoutParams(ViewGroup.LayoutParams aSource) {
            super(aSource);
        }
    }

    public FlowLayout(Context aContext) {
        super(aContext);
    }

    public FlowLayout(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
    }

    @Override
    protected void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
        int lMode = MeasureSpec.getMode(aWidthMeasureSpec);
        // With an UNSPECIFIED width there is no limit, so every child stays on one row.
        int lMaxWidth = lMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(aWidthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int lRowWidth = 0, lRowHeight = 0, lWidth = 0, lHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View lChild = getChildAt(i);
            if (lChild.getVisibility() == GONE) continue;
            // widthUsed is 0, so each child may take the whole inner width and a MATCH_PARENT
            // child fills a row by itself.
            measureChildWithMargins(lChild, aWidthMeasureSpec, 0, aHeightMeasureSpec, 0);
            LayoutParams lLP = (LayoutParams) lChild.getLayoutParams();
            int lChildWidth = lChild.getMeasuredWidth() + lLP.leftMargin + lLP.rightMargin;
            int lChildHeight = lChild.getMeasuredHeight() + lLP.topMargin + lLP.bottomMargin;
            // The lRowWidth > 0 test gives an over-wide child a row of its own instead of an empty
            // row before it. For example, with a limit of 300 and three children 120 wide, the
            // third sees 240 + 120 > 300 and opens a second row.
            if (lRowWidth > 0 && lRowWidth + lChildWidth > lMaxWidth) {
                lWidth = Math.max(lWidth, lRowWidth);
                lHeight += lRowHeight;
                lRowWidth = 0;
                lRowHeight = 0;
            }
            lRowWidth += lChildWidth;
            lRowHeight = Math.max(lRowHeight, lChildHeight);
        }
        // The last row is never closed inside the loop, so it is counted here.
        lWidth = Math.max(lWidth, lRowWidth) + getPaddingLeft() + getPaddingRight();
        lHeight += lRowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(lWidth, getSuggestedMinimumWidth()), aWidthMeasureSpec),
                resolveSize(Math.max(lHeight, getSuggestedMinimumHeight()), aHeightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean aChanged, int aLeft, int aTop, int aRight, int aBottom) {
        boolean lIsRtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        int lMaxWidth = aRight - aLeft - getPaddingLeft() - getPaddingRight();
        int lX = 0, lY = getPaddingTop(), lRowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View lChild = getChildAt(i);
            if (lChild.getVisibility() == GONE) continue;
            LayoutParams lLP = (LayoutParams) lChild.getLayoutParams();
            int lWidth = lChild.getMeasuredWidth();
            int lHeight = lChild.getMeasuredHeight();
            int lChildWidth = lWidth + lLP.leftMargin + lLP.rightMargin;
            if (lX > 0 && lX + lChildWidth > lMaxWidth) {
                lX = 0;
                lY += lRowHeight;
                lRowHeight = 0;
            }
            // In RTL, x counts from the right inner edge, and leftMargin is added back because
            // lChildWidth includes both margins. For example, with width 400, right padding 10, lX
            // 100 and an 80 px child with 5 px margins, left is 400 - 10 - 100 - 90 + 5 = 205 and
            // right is 285.
            int lLeft = lIsRtl ? aRight - aLeft - getPaddingRight() - lX - lChildWidth + lLP.leftMargin
                    : getPaddingLeft() + lX + lLP.leftMargin;
            int lTop = lY + lLP.topMargin;
            lChild.layout(lLeft, lTop, lLeft + lWidth, lTop + lHeight);
            lX += lChildWidth;
            // Row height includes the vertical margins, as in onMeasure, so both methods agree on
            // where each row starts.
            lRowHeight = Math.max(lRowHeight, lHeight + lLP.topMargin + lLP.bottomMargin);
        }
    }

    /**
     * Only FlowLayout.LayoutParams pass this check. ViewGroup then turns other params into them
     * through generateLayoutParams, which keeps the casts in onMeasure and onLayout valid.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams aParams) {
        return aParams instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet aAttrs) {
        return new LayoutParams(getContext(), aAttrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams aParams) {
        return new LayoutParams(aParams);
    }
}
