/*
 * Arranges the visible children in rows that wrap when the next child would pass the inner width.
 * onMeasure and onLayout walk the children with the same row-breaking rule, so the positions
 * onLayout sets fit the height onMeasure reported. onLayout relies on the sizes that onMeasure
 * left on each child.
 */
package com.renlano.words;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the width is used up. A child's
 * layout params give the spacing after it: width is the horizontal gap, height the vertical one.
 */
public class LibPredicateLayout extends ViewGroup {

    public LibPredicateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, row_height = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = child.getLayoutParams();
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // A child only wraps when its row already holds something (x > 0), so a child wider
            // than the row gets a row of its own. Example: width 300, children 120 wide with a gap
            // of 10. The first two end at x 260, and the third starts a new row because 260 + 120
            // > 300.
            if (x > 0 && x + child.getMeasuredWidth() > width) {
                x = 0;
                y += row_height;
                row_height = 0;
            }
            x += child.getMeasuredWidth() + lp.width;
            // A row is as tall as its tallest child plus that child's vertical gap. The row's
            // height is added to y only when a later row starts, and once more at the end.
            row_height = Math.max(row_height, child.getMeasuredHeight() + lp.height);
        }

        // Takes the whole given width; the height is the bottom of the last row plus padding,
        // resolved against the parent's spec.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(y + row_height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, row_height = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = child.getLayoutParams();
            if (x > 0 && x + child.getMeasuredWidth() > width) {
                x = 0;
                y += row_height;
                row_height = 0;
            }
            child.layout(getPaddingLeft() + x, getPaddingTop() + y,
                    getPaddingLeft() + x + child.getMeasuredWidth(), getPaddingTop() + y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + lp.width;
            row_height = Math.max(row_height, child.getMeasuredHeight() + lp.height);
        }
    }
}
