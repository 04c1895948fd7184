/*
 * Replacement for the NumericPageIndicator library (no registry serves it): a row under a
 * ViewPager showing "page i of N" by a text template (#i the page, #N the page count) between
 * buttons that turn the pager; the pager's page changes are forwarded to the given listener.
 */
package com.manuelpeinado.numericpageindicator;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lays out five TextViews in a row: first-page, previous, page label, next and last-page buttons.
 * setViewPager() takes the pager's only page-change listener slot, so other code must listen
 * through setOnPageChangeListener(), which receives every event passed on. update() runs after the
 * template, color and button setters and after each page selection, but does nothing until a pager
 * with an adapter is set; it fills only the first #i and #N of the template, colors those numbers,
 * and hides buttons that would not move. Clicks move the pager, clamped to the first and last
 * page.
 */
public class NumericPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private final TextView start, previous, page, next, end;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener listener;
    private String template = "#i / #N";
    private int pageNumberColor;
    private boolean showStartEnd = true, showChangePage = true;

    public NumericPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        start = addButton("«", 0);
        previous = addButton("‹", 1);
        page = addButton("", 0);
        next = addButton("›", 1);
        end = addButton("»", 0);
        pageNumberColor = page.getCurrentTextColor();
    }

    private TextView addButton(String text, float weight) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setPadding(2, 16, 2, 16);
        button.setTextSize(12);
        button.setOnClickListener(this);
        addView(button, new LayoutParams(weight == 0 ? LayoutParams.WRAP_CONTENT : 0, LayoutParams.WRAP_CONTENT, weight));
        return button;
    }

    public void setViewPager(ViewPager pager, int initialPage) {
        this.pager = pager;
        pager.setOnPageChangeListener(this);
        pager.setCurrentItem(initialPage);
        update();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setTextTemplate(String template) {
        this.template = template;
        update();
    }

    public void setShowStartEndButtons(boolean show) {
        showStartEnd = show;
        update();
    }

    public void setShowChangePageButtons(boolean show) {
        showChangePage = show;
        update();
    }

    public void setTypeface(Typeface typeface) {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTypeface(typeface);
        }
    }

    public void setTextColor(int color) {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(color);
        }
    }

    public void setPageNumberTextColor(int color) {
        pageNumberColor = color;
        update();
    }

    public void setShadowLayer(float radius, float dx, float dy, int color) {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setShadowLayer(radius, dx, dy, color);
        }
    }

    public void setPressedButtonColor(int color) {
        for (TextView button : new TextView[]{start, previous, next, end}) {
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
            background.addState(new int[0], new ColorDrawable(0));
            button.setBackground(background);
        }
    }

    public void setPreviousButtonText(String text) {
        previous.setText(text);
    }

    public void setNextButtonText(String text) {
        next.setText(text);
    }

    /**
     * Shows the page numbers in the template and only the buttons that lead to another page.
     */
    private void update() {
        if (pager == null || pager.getAdapter() == null) return;
        int current = pager.getCurrentItem(), count = pager.getAdapter().getCount();
        SpannableStringBuilder text = new SpannableStringBuilder(template);
        replace(text, "#i", String.valueOf(current + 1));
        replace(text, "#N", String.valueOf(count));
        page.setText(text);
        start.setVisibility(!showStartEnd ? GONE : current > 0 ? VISIBLE : INVISIBLE);
        previous.setVisibility(!showChangePage ? GONE : current > 0 ? VISIBLE : INVISIBLE);
        next.setVisibility(!showChangePage ? GONE : current < count - 1 ? VISIBLE : INVISIBLE);
        end.setVisibility(!showStartEnd ? GONE : current < count - 1 ? VISIBLE : INVISIBLE);
    }

    private void replace(SpannableStringBuilder text, String placeholder, String value) {
        int at = text.toString().indexOf(placeholder);
        if (at < 0) return;
        text.replace(at, at + placeholder.length(), value);
        text.setSpan(new ForegroundColorSpan(pageNumberColor), at, at + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void onClick(View view) {
        if (pager == null || pager.getAdapter() == null) return;
        int current = pager.getCurrentItem(), last = pager.getAdapter().getCount() - 1;
        if (view == start) pager.setCurrentItem(0);
        else if (view == previous) pager.setCurrentItem(Math.max(0, current - 1));
        else if (view == next) pager.setCurrentItem(Math.min(last, current + 1));
        else if (view == end) pager.setCurrentItem(last);
    }

    @Override
    public void onPageSelected(int position) {
        update();
        if (listener != null) listener.onPageSelected(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) listener.onPageScrollStateChanged(state);
    }
}
