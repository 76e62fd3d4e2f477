/*
 * Draws a movable box holding one line of name and/or date-time text, with any supplied paths on
 * top, and lets a touch drag the box or resize it from its corners. setFontStyle must run once the
 * view has a size: it derives the minimum sizes from the view dimensions, places mRegion and fits
 * the text size. A caller passes touch points to isHit, which records in mHitDirect which corner
 * or the body was grabbed, and then to resizeOrMove, which reshapes or drags mRegion and re-fits
 * the text. The style and visibility setters rebuild the text and re-fit it through findTextSize,
 * which rebuilds mRegion around the measured text, anchored at its right and top edges.
 */
package com.zenvetia.signking.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.zenvetia.phone2pc.R;

import java.util.ArrayList;

/**
 * 这里是调尺寸的control.
 */
public class ResizeView extends View {
    /**
     * Set when setFontStyle is called with neither name nor date shown; the first later showDate
     * or showName then grows the text to the region width (findTextSize(false)) instead of keeping
     * the current size.
     */
    private boolean mIsFirstHideAll = false;
    /**
     * Toggled by show() and cleared by hideCorner(); it gates both the frame and handle drawing
     * and isHit, so touches are ignored while it is false.
     */
    private boolean mIsShowCorner = false;
    private Paint mStrokePaint = null;
    private Paint mFillPaint = null;
    private Paint mPathPaint = null;
    private TextPaint mTextPaint = null;

    /**
     * The text box in view coordinates; each fit rebuilds its left and bottom from the measured
     * text while keeping its right and top.
     */
    private RectF mRegion = null;
    /**
     * Scratch rectangle reused for handle ovals, hit areas and the move candidate, so onDraw and
     * touch handling do not allocate.
     */
    private RectF mTempRectF = null;
    /**
     * Last measured text bounds: the width right-aligns the text in drawString, and the height
     * sets the region bottom.
     */
    private RectF mTextBound = null;
    /**
     * Written by isHit and read by resizeOrMove; None (the initial value) and NotSet (after a
     * miss) both fall to the default branch and do nothing.
     */
    private Direct mHitDirect = Direct.None;
    /**
     * Handles are drawn with this radius and hit-tested within twice this distance of each corner.
     */
    private float mHalfSize = 10f;
    /**
     * Last touch point while moving; each move step offsets the box by the distance from this
     * point.
     */
    private PointF mPrevPoint = null;
    /**
     * Current text size, chosen by the searches over sizes 10 to 299.
     */
    private float mTextSize = 30f;
    private boolean mIsBold = false;
    private boolean mIsItalic = false;
    private boolean mIsUnderline = false;
    private boolean mIsNameFirst = true;
    private boolean mIsCanDrawString = false;
    private boolean mIsShowName = false;
    private boolean mIsShowDate = false;
    private String mUserName = "";
    private String mCurrentDate = "";
    private String mDrawText = "";
    private String mCurrentTime = "";
    /**
     * Offset from the region top down to the text baseline, computed by getBaseLine before every
     * drawText.
     */
    private float mBaseline;
    private float mMaxHeight;
    /**
     * One third of the view width, set in setFontStyle; corner drags never make the box narrower
     * than this.
     */
    private float mMinWidth;
    private float mMinHeight;
    /**
     * Kept as the caller's list, not copied, and drawn with mPathPaint after the text.
     */
    private ArrayList<Path> mDrawPath = null;


    /**
     * Which part of the box the current touch grabbed, as decided by isHit.
     */
    private enum Direct {
        LeftTop,
        RightTop,
        LeftBottom,
        RightBottom,
        MoveRect,
        NotSet,
        None
    }

    public ResizeView(Context context) {
        super(context);
        init();
    }

    public ResizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ResizeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private RectF mFixedRegion = null;

    /**
     * Init all objects.
     */
    private void init() {
        // Uses a hardware layer; the handle size comes from the corner_size dimension, so the
        // handle size is set by the resource.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mHalfSize = getResources().getDimension(R.dimen.corner_size) / 2;
        mRegion = new RectF();
        mTempRectF = new RectF();
        mTextBound = new RectF();
        mFixedRegion = new RectF();
        mTextBound.setEmpty();
        mRegion.setEmpty();
        mStrokePaint = new Paint();
        mStrokePaint.setStrokeWidth(5);
        mStrokePaint.setColor(0xFF3297B3);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mPrevPoint = new PointF();

        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(0xFF3297B3);

        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
    }


    /**
     * Sets the paths to draw.
     * @param drawPath path.
     * @param width stroke width of path.
     * @param color color.
     */
    public void setDrawPath(ArrayList<Path> drawPath, int width, int color) {

        // A null or empty list is ignored, so any earlier paths and paint stay in use.
        if (drawPath == null || drawPath.size() <= 0) {
            return;
        } else {
            mPathPaint = new Paint();
            mPathPaint.setStrokeWidth(width * 1);
            mPathPaint.setColor(color);
            mPathPaint.setStyle(Paint.Style.FILL);
            mPathPaint.setStrokeJoin(Paint.Join.ROUND);
            mPathPaint.setStrokeCap(Paint.Cap.ROUND);
            mDrawPath = drawPath;
            invalidate();
        }
    }

    /**
     * Draws the frame and handles first, then the text, then the paths, so the paths lie on top.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (getWidth() <= 0)
            return;

        if (getWidth() == 0 || getHeight() == 0)
            return;

        // Until setFontStyle places the region, or whenever a fit leaves it empty, nothing is
        // drawn, not even the paths.
        if (mRegion.isEmpty()) {
            return;
        }

        // Each handle is a filled circle of diameter 2 * mHalfSize centred on a corner of the
        // region.
        if (mIsShowCorner && (mIsShowDate || mIsShowName)) {
            float left = mRegion.left;
            float top = mRegion.top;
            float right = mRegion.right;
            float bottom = mRegion.bottom;
            canvas.drawRect(mRegion, mStrokePaint);

            mTempRectF.set(left - mHalfSize, top - mHalfSize, left + mHalfSize, top + mHalfSize);
            canvas.drawOval(mTempRectF, mFillPaint);

            mTempRectF.set(right - mHalfSize, top - mHalfSize, right + mHalfSize, top + mHalfSize);
            canvas.drawOval(mTempRectF, mFillPaint);

            mTempRectF.set(left - mHalfSize, bottom - mHalfSize, left + mHalfSize, bottom + mHalfSize);
            canvas.drawOval(mTempRectF, mFillPaint);

            mTempRectF.set(right - mHalfSize, bottom - mHalfSize, right + mHalfSize, bottom + mHalfSize);
            canvas.drawOval(mTempRectF, mFillPaint);
        }

        // Because && binds tighter than ||, the text is drawn whenever the name is shown, or when
        // the date is shown and setFontStyle has run.
        if (mIsCanDrawString && mIsShowDate || mIsShowName) {
            drawString(canvas);
        }


        // mPathPaint is created in the same call that sets mDrawPath, so it exists whenever paths
        // exist.
        if (mDrawPath != null) {
            for (Path path : mDrawPath) {
                canvas.drawPath(path, mPathPaint);
            }
        }
    }

    /**
     * get draw string.
     */
    private void getDrawString() {
        // Builds the text from the flags. With both shown it joins name, date and time with
        // spaces, in an order set by mIsNameFirst, and leaves the name out if it is empty; with
        // the date only it is "date time"; with the name only it is the name; with neither it is
        // empty. For example, name "A", date "D", time "T" with the name first gives "A D T".
        mDrawText = "";

        if (mIsShowDate & mIsShowName) {
            if (mUserName.length() > 0) {
                if (mIsNameFirst) {
                    mDrawText = mUserName + " " + mCurrentDate + " " + mCurrentTime;
                } else {
                    mDrawText = mCurrentDate + " " + mCurrentTime + " " + mUserName;
                }
            } else {
                mDrawText = mCurrentDate + " " + mCurrentTime;
            }
        } else {
            if (mIsShowDate) {
                mDrawText = mCurrentDate + " " + mCurrentTime;
            } else {
                if (mIsShowName) {
                    mDrawText = mUserName;
                }
            }
        }
    }


    /**
     * Rebuilds the text on every draw so a new time from resetTime shows up; x is the region right
     * minus the text width, so the text is right-aligned to the box.
     */
    private void drawString(Canvas canvas) {
        getDrawString();
        getBaseLine();
        canvas.drawText(mDrawText, mRegion.right - mTextBound.width(), mRegion.top + mBaseline, mTextPaint);
    }

    /**
     * With false, it grows the size from 10 for as long as the text fits within the region width
     * and the view height without passing the bottom of the view, then shrinks the region to the
     * text. With true, it keeps the current size if the text fits inside the view from the current
     * right edge; otherwise it runs the same search, also bounded by the region height. If size 10
     * already fails, the old size and bounds are kept.
     */
    private float findTextSize(boolean limitHeight) {
        getDrawString();
        Rect textBound = new Rect();
        if (!limitHeight) {
            for (int i = 10; i < 300; i++) {
                mTextPaint.setTextSize(i);
                getTextBounds(textBound);
                if (textBound.width() <= mRegion.width() && textBound.height() <= getHeight() && mRegion.top + textBound.height() <= getHeight()) {
                    mTextSize = i;
                    mTextBound.set(textBound);
                } else {
                    break;
                }
            }
            // For example, with right = 900 and a final text width of 280, the left edge becomes
            // 620; top stays, and bottom becomes top plus the text height.
            mRegion.set(mRegion.right - mTextBound.width(), mRegion.top, mRegion.right, mRegion.top + mTextBound.height());
        } else {
            mTextPaint.setTextSize(mTextSize);
            getTextBounds(textBound);
            mTextBound.set(textBound);

            // Right plus the negated width is the new left edge, which must stay at or beyond 0.
            if (mTextBound.width() < getWidth() && mRegion.right + (-mTextBound.width()) >= 0 && mRegion.top + mTextBound.height() < getHeight()) {
                mRegion.set(mRegion.right - mTextBound.width(), mRegion.top, mRegion.right, mRegion.top + mTextBound.height());
            } else {
                for (int i = 10; i < 300; i++) {
                    mTextPaint.setTextSize(i);
                    getTextBounds(textBound);
                    if (textBound.width() <= mRegion.width() && textBound.height() <= mRegion.height() && mRegion.top + textBound.height() <= getHeight()) {
                        mTextSize = i;
                        mTextBound.set(textBound);
                    } else {
                        break;
                    }
                }
                mRegion.set(mRegion.right - mTextBound.width(), mRegion.top, mRegion.right, mRegion.top + mTextBound.height());
            }
        }
        // The search loop leaves the paint at the first size that failed, so the chosen size is
        // set again before returning.
        mTextPaint.setTextSize(mTextSize);
        return mTextSize;
    }

    /**
     * The width comes from the glyph bounds, while the height is the font ascent-to-descent span
     * rounded up, so the height does not depend on which characters are present; top is set to 0.
     */
    private void getTextBounds(Rect textBound) {
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        mTextPaint.getTextBounds(mDrawText, 0, mDrawText.length(), textBound);
        int h = (int) Math.ceil(metrics.descent - metrics.ascent);
        textBound.set(textBound.left, 0, textBound.right, h);
    }

    /**
     * With top ≤ ascent < 0 and descent ≤ bottom, this reduces to -ascent + (bottom - descent);
     * for example top -30, ascent -28, descent 7, bottom 8 gives 38 - 7 - 2 = 29.
     */
    private void getBaseLine() {
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        float h = Math.abs(metrics.bottom - metrics.top);
        float baseline = h - metrics.descent - Math.abs(metrics.top - metrics.ascent);
        mBaseline = baseline;
    }

    /**
     * Searches upward from size 10 while the text is strictly narrower than the given width, stays
     * left of the view's right edge from the region left, and fits the view height from the region
     * top. It updates only the size and mTextBound; callers set mRegion themselves.
     */
    private float findTextSize(float width) {
        getDrawString();
        Rect textBound = new Rect();
        for (int i = 10; i < 300; i++) {
            mTextPaint.setTextSize(i);
            if (i == 127) {
                getTextBounds(textBound);
            }
            getTextBounds(textBound);
            if (textBound.width() < width && mRegion.left + textBound.width() < getWidth() && textBound.height() < getHeight() && mRegion.top + textBound.height() < getHeight()) {
                mTextSize = i;
                mTextPaint.setTextSize(i);
                mTextBound.set(textBound);
            } else {
                break;
            }
        }
        mTextPaint.setTextSize(mTextSize);
        return mTextSize;
    }

    /**
     * The hit areas are squares of half-side 2 * mHalfSize around each corner, tested in the order
     * LT, RT, LB, RB and then the body, so a corner wins where it overlaps the body. Only a body
     * hit records mPrevPoint as the start of a drag. With the handles hidden it returns false and
     * leaves mHitDirect as it was.
     */
    public boolean isHit(float x, float y) {
        if (mIsShowCorner) {
            float left = mRegion.left;
            float top = mRegion.top;
            float right = mRegion.right;
            float bottom = mRegion.bottom;

            mTempRectF.set(left - mHalfSize * 2, top - mHalfSize * 2, left + mHalfSize * 2, top + mHalfSize * 2);
            if (mTempRectF.contains(x, y)) {
                mHitDirect = Direct.LeftTop;
                return true;
            }

            mTempRectF.set(right - mHalfSize * 2, top - mHalfSize * 2, right + mHalfSize * 2, top + mHalfSize * 2);
            if (mTempRectF.contains(x, y)) {
                mHitDirect = Direct.RightTop;
                return true;
            }

            mTempRectF.set(left - mHalfSize * 2, bottom - mHalfSize * 2, left + mHalfSize * 2, bottom + mHalfSize * 2);
            if (mTempRectF.contains(x, y)) {
                mHitDirect = Direct.LeftBottom;
                return true;
            }

            mTempRectF.set(right - mHalfSize * 2, bottom - mHalfSize * 2, right + mHalfSize * 2, bottom + mHalfSize * 2);
            if (mTempRectF.contains(x, y)) {
                mHitDirect = Direct.RightBottom;
                return true;
            }

            mTempRectF.set(mRegion);
            if (mTempRectF.contains(x, y)) {
                mPrevPoint.set(x, y);
                mHitDirect = Direct.MoveRect;
                return true;
            }

            mHitDirect = Direct.NotSet;
            return false;
        }
        return false;
    }

    /**
     * Corner drags use only x, because the box height always follows the text height; y matters
     * only when moving.
     */
    public void resizeOrMove(float x, float y) {
        float dx = 0;
        float dy = 0;
        float left = 0;
        float top = 0;
        float right = 0;
        float bottom = 0;

        switch (mHitDirect) {
            case LeftTop:

                // x is clamped to [mHalfSize, right]; a width below mMinWidth then pushes x
                // further left. For example, right 600, mMinWidth 200 and x 500 give dx 100, so x
                // becomes 400.
                if (x > mRegion.right) {
                    x = mRegion.right;
                } else {
                    if (x < mHalfSize) {
                        x = mHalfSize;
                    }
                }

                if (mRegion.left != x) {

                    dx = mRegion.right - x;
                    if (dx < mMinWidth) {
                        x = mRegion.right - mMinWidth;
                    }
                    // The text is fitted to the new width, but the box keeps the finger's left
                    // edge, so the text can be narrower than the box.
                    findTextSize(mRegion.right - x);
                    mRegion.set(x, mRegion.top, mRegion.right, mRegion.top + mTextBound.height());
                    postInvalidate();
                }
                break;

            case RightTop:
                // x is clamped to [left + mHalfSize, view width] before the minimum-width rule is
                // applied.
                if (x < mRegion.left + mHalfSize) {
                    x = mRegion.left + mHalfSize;
                } else {
                    if (x > getWidth()) {
                        x = getWidth();
                    }
                }

                if (mRegion.right != x) {

                    dx = x - mRegion.left;
                    if (dx < mMinWidth) {
                        x = mRegion.left + mMinWidth;
                    }

                    findTextSize(x - mRegion.left);
                    mRegion.set(mRegion.left, mRegion.top, x, mRegion.top + mTextBound.height());
                    postInvalidate();
                }
                break;

            case LeftBottom:
                // Unlike the top-left handle, x is clamped here to [0, right - mHalfSize].
                if (x > mRegion.right - mHalfSize) {
                    x = mRegion.right - mHalfSize;
                } else {
                    if (x < 0) {
                        x = 0;
                    }
                }

                if (mRegion.left != x) {

                    dx = mRegion.right - x;
                    if (dx < mMinWidth) {
                        x = mRegion.right - mMinWidth;
                    }
                    findTextSize(mRegion.right - x);
                    mRegion.set(x, mRegion.top, mRegion.right, mRegion.top + mTextBound.height());
                    postInvalidate();
                }
                break;

            case RightBottom:
                if (x < mRegion.left + mHalfSize) {
                    x = mRegion.left + mHalfSize;
                } else {
                    if (x > getWidth()) {
                        x = getWidth() - 1;
                    }
                }

                if (mRegion.right != x) {
                    dx = x - mRegion.left;
                    if (dx < mMinWidth) {
                        x = mRegion.left + mMinWidth;
                    }
                    findTextSize(x - mRegion.left);
                    // Unlike the other corners, the right edge becomes left plus the fitted text
                    // width, so the box hugs the text rather than the finger.
                    mRegion.set(mRegion.left, mRegion.top, mRegion.left + mTextBound.width(), mRegion.top + mTextBound.height());
                    postInvalidate();
                }
                break;

            case MoveRect:
                // The box is offset by the distance since the last point and then pushed back
                // inside the view; the checks use the edges before clamping. For example, in a
                // 1000-wide view, a 200-wide box at left 850 moved by +20 has right 1070, so left
                // becomes 800.
                dx = x - mPrevPoint.x;
                dy = y - mPrevPoint.y;
                mTempRectF.set(mRegion);
                mTempRectF.offset(dx, dy);

                left = mTempRectF.left;
                top = mTempRectF.top;
                right = mTempRectF.right;
                bottom = mTempRectF.bottom;

                if (left < 0) {
                    mTempRectF.offsetTo(0, mTempRectF.top);
                }

                // This runs after the left clamp, so for a box wider than the view the right clamp
                // wins.
                if (right > getWidth()) {
                    mTempRectF.offsetTo(getWidth() - mTempRectF.width(), mTempRectF.top);
                }

                if (top < 0) {
                    mTempRectF.offsetTo(mTempRectF.left, 0);
                }

                if (bottom > getHeight()) {
                    mTempRectF.offsetTo(mTempRectF.left, getHeight() - mTempRectF.height());
                }

                if (!mRegion.equals(mTempRectF)) {
                    mRegion.set(mTempRectF);
                    postInvalidate();
                }

                // Updated even when the box did not move, so the next delta is measured from the
                // current finger position.
                mPrevPoint.x = x;
                mPrevPoint.y = y;
                break;

            default:
                break;
        }
    }

    public void setBold(boolean isBold) {
        if (mIsBold != isBold) {
            mIsBold = isBold;
            // The typeface is chosen from both flags; only turning bold on re-fits the size and
            // region, while turning it off keeps them.
            if (mIsItalic) {
                if (isBold) {
                    mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                } else {
                    mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                }
            } else {
                if (isBold) {
                    mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                } else {
                    mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }
            }

            if (isBold) {
                findTextSize(false);
            }

            invalidate();
        }
    }

    public void setItalic(boolean isItalic) {
        if (mIsItalic != isItalic) {
            mIsItalic = isItalic;
            // Mirrors setBold: the typeface is built from both flags, and only enabling italic
            // re-fits the text.
            if (mIsBold) {
                if (isItalic) {
                    mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                } else {
                    mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
            } else {
                if (isItalic) {
                    mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                } else {
                    mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }
            }

            if (isItalic) {
                findTextSize(false);
            }

            invalidate();
        }
    }

    public void setHasUnderline(boolean hasUnderline) {
        if (mIsUnderline != hasUnderline) {
            mIsUnderline = hasUnderline;
            mTextPaint.setUnderlineText(mIsUnderline);
            // Only enabling the underline re-fits the text; disabling it keeps the current size
            // and region.
            if (mIsUnderline) {
                findTextSize(false);
            }
            invalidate();
        }
    }

    public void hideCorner() {
        if (mIsShowCorner) {
            mIsShowCorner = false;
            invalidate();
        }
    }

    public void resetUserName(String userName) {
        // A null, empty or unchanged name is ignored, so this method cannot clear the name.
        if (userName != null && userName.length() > 0 && !mUserName.equals(userName)) {
            mUserName = userName;
            findTextSize(false);
            invalidate();
        }
    }

    public void resetTime(String aStrTime) {
        // No re-fit is done; the text keeps its current size and stays right-aligned to the box.
        mCurrentTime = aStrTime;
        invalidate();
    }

    /**
     * Toggles the handles, and with them whether isHit reacts to touches.
     */
    public void show() {
        mIsShowCorner = !mIsShowCorner;
        invalidate();
    }

    /**
     * Must run after layout, since the minimum sizes come from getWidth() and getHeight(); with a
     * zero size they would all be zero.
     */
    public void setFontStyle(boolean isBold, boolean isItalic, boolean hasUnderline, String userName, String currentDate, String currentTime, boolean isNameFirst, Rect rect, boolean isShowDate, boolean isShowName) {
        mIsShowName = isShowName;
        mIsShowDate = isShowDate;
        mMaxHeight = getHeight() / 2f;
        mMinWidth = getWidth() / 3f;
        mMinHeight = getHeight() / 5f;
        mIsBold = isBold;
        mIsItalic = isItalic;
        mIsUnderline = hasUnderline;
        if (mIsBold && mIsItalic) {
            mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        } else {
            if (mIsBold) {
                mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                if (mIsItalic) {
                    mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                } else {
                    mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }
            }
        }

        mTextPaint.setUnderlineText(mIsUnderline);
        mUserName = userName;
        mCurrentDate = currentDate;
        mCurrentTime = currentTime;
        mIsNameFirst = isNameFirst;

        // With no rect, a default box of mMinWidth x mMinHeight sits in the bottom-right corner,
        // inset by mHalfSize so the handles stay on screen. For example, a 900x1500 view with
        // mHalfSize 10 gives (590, 1190, 890, 1490).
        if (rect == null) {
            mRegion.set(getWidth() - mMinWidth, getHeight() - mMinHeight, getWidth(), getHeight());
            mRegion.offset(-mHalfSize, -mHalfSize);
        } else {
            mRegion.set(rect);
        }


        mIsCanDrawString = true;

        // With both hidden, no fit is done now; the first later show grows the text to the region
        // width.
        if (!isShowName & !isShowDate) {
            mIsFirstHideAll = true;
        } else {
            // This search does not move mRegion, so the box keeps the given or default bounds
            // until the next fit.
            findTextSize(mRegion.width());
        }
    }


    /**
     * When both are hidden, it turns both on for a moment so the region is sized for the full
     * text, then restores the flags. It returns the live mRegion, not a copy.
     */
    public RectF getDateAndNameRegion() {
        if (!mIsShowName && !mIsShowDate) {
            mIsShowDate = true;
            mIsShowName = true;
            findTextSize(true);
            mIsShowDate = false;
            mIsShowName = false;
        }
        return mRegion;
    }

    public void setIsNameFirst(boolean isNameFirst) {
        if (mIsNameFirst != isNameFirst) {
            mIsNameFirst = isNameFirst;
            invalidate();
        }

    }

    public void showDate(boolean isShowDate) {
        // Hiding the last item leaves the region unchanged; the first show after an initial
        // hide-all grows the text, and later shows keep the size if it still fits.
        if (isShowDate != mIsShowDate) {
            mIsShowDate = isShowDate;

            if (mIsShowDate || mIsShowName) {
                if (mIsFirstHideAll) {
                    mIsFirstHideAll = false;
                    findTextSize(false);
                } else {
                    findTextSize(true);
                }
            }
            invalidate();
        }
    }

    public void showName(boolean isShowName) {
        // Follows the same sizing rules as showDate.
        if (isShowName != mIsShowName) {
            mIsShowName = isShowName;

            if (mIsShowDate || mIsShowName) {
                if (mIsFirstHideAll) {
                    mIsFirstHideAll = false;
                    findTextSize(false);
                } else {
                    findTextSize(true);
                }
            }

            invalidate();
        }
    }
}
