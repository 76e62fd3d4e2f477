/*
 * View that draws a centre line and one vertical bar per value from a shared list, each bar scaled
 * so that 32767 reaches the top and bottom edges. While running, a runnable that reposts itself on
 * the view's message queue drives the redraws. Another thread changes the synchronized list, and
 * onDraw locks the same list while it iterates.
 */
package com.zenvetia.viatalkbt.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Scrolling amplitude plot. The owner appends peak values (0..32767) to getRecList() and drops the
 * oldest; between startView() and stopView() the view redraws itself about 20 times a second,
 * one vertical bar per value, setMaxSize values across the width, newest on the right.
 */
public class AudioWaveView extends View {

    /**
     * 50 ms between frames, about 20 frames per second.
     */
    private static final long FRAME_MS = 50;

    /**
     * Synchronized so that adds and removes from the recording thread do not race with drawing.
     * Iterating still needs the explicit lock that onDraw takes.
     */
    private final List<Short> mRecList = Collections.synchronizedList(new ArrayList<Short>());
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mMaxSize = 100;
    private boolean mIsRunning = false;

    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            // Checking the flag ends the loop even if one post is still queued when stopView runs.
            if (mIsRunning) {
                invalidate();
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public AudioWaveView(Context context) {
        this(context, null);
    }

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    public void setWaveColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /** Number of values across the width. */
    public void setMaxSize(int maxSize) {
        // Clamped to at least 1 so the step division in onDraw never divides by zero.
        mMaxSize = Math.max(1, maxSize);
        invalidate();
    }

    /** The values shown; safe to change from the recording thread. */
    public List<Short> getRecList() {
        return mRecList;
    }

    public void startView() {
        // The guard keeps a second refresh loop from starting and doubling the frame rate.
        if (!mIsRunning) {
            mIsRunning = true;
            post(mRefresh);
        }
    }

    public void stopView() {
        mIsRunning = false;
        removeCallbacks(mRefresh);
        // One last redraw shows the final state after the loop has stopped.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float step = (float) getWidth() / mMaxSize;
        canvas.drawLine(0, centerY, getWidth(), centerY, mPaint);
        synchronized (mRecList) {
            int size = mRecList.size();
            // The newest value sits at the right edge.
            float x = getWidth() - step * (size - 1);
            // Example: width 300 and maxSize 100 give step 3; with 4 values the bars sit at 291,
            // 294, 297 and 300. Values beyond maxSize start left of 0 and are clipped off.
            for (int i = 0; i < size; i++, x += step) {
                // abs draws negative peaks the same as positive ones. A value of 32767 gives a
                // half-height equal to centerY.
                float h = Math.abs((float) mRecList.get(i)) / Short.MAX_VALUE * centerY;
                canvas.drawLine(x, centerY - h, x, centerY + h, mPaint);
            }
        }
    }
}
