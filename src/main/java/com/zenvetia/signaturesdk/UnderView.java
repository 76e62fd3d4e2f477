/*
 * Draws the text stamp saved by setDate onto a white box in onDraw. Nothing appears until a
 * non-empty text, a position and a paint have all been set.
 */
package com.zenvetia.signaturesdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The layer under SignaturesView that draws the name/date stamp, the way SignaturesView.drawDate
 * would: a white box behind the text, then the text, with its left end and baseline at xy.
 */
public class UnderView extends View {

    private String mText = "";
    /**
     * Kept by reference: if the caller later changes this array, the stamp moves on the next
     * redraw.
     */
    private float[] mXY = null;
    private TextPaint mTextPaint = null;
    private Paint mWhitePaint = new Paint();

    public UnderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWhitePaint.setColor(Color.WHITE);
        mWhitePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * text, xy and textPaint come from SignaturesView (getDrawText, getTextXY, getTextPaint); the
     * text paint is copied so later changes to it show only on the next call. paint (the pen
     * paint) is not needed: like drawDate, the stamp is drawn with the text paint.
     */
    public void setDate(String text, float[] xy, TextPaint textPaint, Paint paint) {
        mText = text != null ? text : "";
        mXY = xy;
        // A null paint clears the stamp's paint, so onDraw then draws nothing.
        mTextPaint = textPaint != null ? new TextPaint(textPaint) : null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mText.length() > 0 && mXY != null && mTextPaint != null) {
            // Same box as SignaturesView.drawDate: text width from its bounds, height the baseline
            // from the font metrics.
            Rect bounds = new Rect();
            mTextPaint.getTextBounds(mText, 0, mText.length(), bounds);
            Paint.FontMetrics f = mTextPaint.getFontMetrics();
            // For top -30, ascent -28, descent 7, bottom 8: 38 - 7 - 2 = 29, so the box runs from
            // 29 px above the baseline down to it.
            float baseline = Math.abs(f.bottom - f.top) - f.descent - Math.abs(f.top - f.ascent);
            // The box starts at x and is as wide as the text bounds, with no padding.
            canvas.drawRect(mXY[0], mXY[1] - baseline, mXY[0] + bounds.width(), mXY[1], mWhitePaint);
            canvas.drawText(mText, mXY[0], mXY[1], mTextPaint);
        }
    }
}
