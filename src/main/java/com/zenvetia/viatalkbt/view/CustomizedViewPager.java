/*
 * Gates ViewPager's touch handling on one flag. When paging is off, both touch handlers return
 * false without calling the parent, so drags reach the child views and the pager never scrolls by
 * touch.
 */
package com.zenvetia.viatalkbt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping between pages can be turned off, so a page can keep horizontal drags for
 * itself. Pages can still be changed from code.
 */
public class CustomizedViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public CustomizedViewPager(Context context) {
        super(context);
    }

    public CustomizedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuit: with paging off, the parent's intercept is never called, so it tracks no
        // part of the gesture.
        return mPagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mPagingEnabled && super.onTouchEvent(ev);
    }
}
