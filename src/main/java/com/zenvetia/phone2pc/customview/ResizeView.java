/*
 * Draws a text stamp (user name, date and time, or both) right-aligned inside a movable, resizable
 * rectangle, with optional corner handles, and fills a set of paths on top. setFontStyle must run
 * first, after layout, because it reads the view size to set the default region and the minimum
 * width. isHit records which handle or body a touch falls on in mHitDirect, and resizeOrMove reads
 * that to drag a corner or move the box. The findTextSize overloads share mRegion, mTextBound,
 * mTextPaint and mDrawText: they search text sizes upward from 10 and usually snap the region to
 * the text's bounds.
 */
package com.zenvetia.phone2pc.customview;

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

public class ResizeView extends View {

    /**
     * Radius of each drawn corner handle; init replaces it with half of the corner_size dimension,
     * and hit boxes in isHit use twice this radius.
     */
    private float mHalfSize = 10;
    /**
     * Last size that fit; findTextSize(true) tries it first before searching again.
     */
    private float mTextSize = 30;

    /**
     * Set when setFontStyle starts with both name and date hidden, so the first showDate/showName
     * that turns one on does a fresh size search instead of reusing mTextSize.
     */
    private boolean mIsFirstHideAll = false;
    private boolean mIsShowCorner = false;
    private boolean mIsBold = false;
    private boolean mIsItalic = false;
    private boolean mIsUnderline = false;

    private boolean mIsNameFirst = true;
    /**
     * Set only by setFontStyle; until then onDraw skips a date-only stamp but still draws the
     * name.
     */
    private boolean mIsCanDrawString = false;

    private boolean mIsShowName = false;
    private boolean mIsShowDate = false;

    private String mUserName = "";
    private String mCurrentDate = "";
    private String mDrawText = "";
    private String mCurrentTime = "";

    private ArrayList<Path> mDrawPath = null;

    /**
     * Stamp rectangle in view coordinates; empty until setFontStyle fills it, and onDraw draws
     * nothing while it is empty.
     */
    private RectF mRegion = null;
    /**
     * Scratch rectangle reused for handles, hit boxes and move candidates so drawing and touch
     * handling allocate nothing.
     */
    private RectF mTempRectF = null;
    /**
     * Size of mDrawText at the current text size; its height is the font's line height, not the
     * glyph extent (see getTextBounds).
     */
    private RectF mTextBound = null;
    private RectF mFixedRegion = null;

    private Paint mStrokePaint = null;
    private Paint mFillPaint = null;
    private Paint mPathPaint = null;

    private PointF mPrevPoint = null;

    private TextPaint mTextPaint = null;

    /**
     * None until the first hit test, NotSet after a miss; resizeOrMove has no case for either, so
     * it does nothing then.
     */
    private Direct mHitDirect = Direct.None;
    /**
     * Offset from mRegion.top to the text baseline, refreshed by getBaseLine before each draw.
     */
    private float mBaseline;

    public ResizeView(Context context) {
        super(context);
        init();
    }

    public ResizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ResizeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setLayerType(LAYER_TYPE_HARDWARE, null);
        // Halved so each handle spans mHalfSize on every side of its corner.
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
     * Only a non-empty list replaces the paths and paint; null or empty keeps the previous paths
     * on screen. The list is kept by reference, so later changes to it appear on the next redraw,
     * and the FILL style fills each path in the given color.
     */
    public void setDrawPath(ArrayList<Path> path, int brushBase, int color) {
        if (path != null && path.size() > 0) {
            mPathPaint = new Paint();
            mPathPaint.setStrokeWidth(1*brushBase);
            mPathPaint.setColor(color);
            mPathPaint.setStyle(Paint.Style.FILL);
            mPathPaint.setStrokeJoin(Paint.Join.ROUND);
            mPathPaint.setStrokeCap(Paint.Cap.ROUND);
            mDrawPath = path;
            invalidate();
        }
    }

    /**
     * Draws in layers: the frame and handles first, then the text, then the paths over both, so
     * paths cover the stamp where they overlap.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() <= 0 || getWidth() == 0 || getHeight() == 0 || mRegion.isEmpty()) {
            return;
        }
        if (mIsShowCorner && (mIsShowDate || mIsShowName)) {
            float left = mRegion.left;
            float top = mRegion.top;
            float right = mRegion.right;
            float bottom = mRegion.bottom;
            // Draw Region
            canvas.drawRect(mRegion, mStrokePaint);
            // Draw Left Top
            mTempRectF.set(left - mHalfSize, top - mHalfSize, left + mHalfSize, top + mHalfSize);
            canvas.drawOval(mTempRectF, mFillPaint);
            // Draw Right Top
            mTempRectF.set(right - mHalfSize, top - mHalfSize, right + mHalfSize, top + mHalfSize);
            canvas.drawOval(mTempRectF, mFillPaint);
            // Draw Left Bottom
            mTempRectF.set(left - mHalfSize, bottom - mHalfSize, left + mHalfSize, bottom + mHalfSize);
            canvas.drawOval(mTempRectF, mFillPaint);
            // Draw Right Bottom
            mTempRectF.set(right - mHalfSize, bottom - mHalfSize, right + mHalfSize, bottom + mHalfSize);
            canvas.drawOval(mTempRectF, mFillPaint);
        }

        // The name is drawn whenever it is shown, the date only once setFontStyle has set
        // mIsCanDrawString.
        if ((mIsCanDrawString && mIsShowDate) || mIsShowName) {
            drawString(canvas);
        }
        // mPathPaint is created in the same call that sets mDrawPath, so it is present whenever
        // this list is.
        if (mDrawPath != null) {
            for (Path path : mDrawPath) {
                canvas.drawPath(path, mPathPaint);
            }
        }
    }

    /**
     * Builds the stamp text from the flags. With name "Kim", date "D" and time "T" it yields "Kim
     * D T" if mIsNameFirst, otherwise "D T Kim". An empty name gives just "D T", and neither flag
     * leaves the empty string.
     */
    private void getDrawString() {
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
        } else if (mIsShowDate) {
            mDrawText = mCurrentDate + " " + mCurrentTime;
        } else if (mIsShowName) {
            mDrawText = mUserName;
        }
    }

    /**
     * Rebuilt on every draw so a new time from resetTime appears. x puts the text's right end at
     * the region's right edge, and y is the region top plus the baseline offset.
     */
    private void drawString(Canvas canvas) {
        getDrawString();
        getBaseLine();
        canvas.drawText(mDrawText, mRegion.right - mTextBound.width(), mRegion.top + mBaseline, mTextPaint);
    }

    /**
     * With isLastSize it first tries mTextSize and keeps it if the text fits the view width, its
     * left end stays at or right of 0, and its bottom stays inside the view. Otherwise it searches
     * sizes 10 to 299 upward, keeping the last size that fits and stopping at the first that does
     * not. If text 12 px wide per size unit meets a 300 px region, sizes up to 25 fit (300 px) and
     * 26 (312 px) stops the loop. If even size 10 fails, mTextSize and mTextBound keep their
     * earlier values.
     */
    private float findTextSize(boolean isLastSize) {
        getDrawString();
        float fitSize = 0;
        Rect textBound = new Rect();
        int minSize = 10;
        int maxSize = 300;

        if (isLastSize) {
            mTextPaint.setTextSize(mTextSize);
            getTextBounds(textBound);
            mTextBound.set(textBound);
            // Use Last Size
            if (mTextBound.width() < getWidth() && mRegion.right + (-mTextBound.width()) >= 0 && mRegion.top + mTextBound.height() < getHeight()) {
                mRegion.set(mRegion.right - mTextBound.width(), mRegion.top, mRegion.right, mRegion.top + mTextBound.height());
            } else { // Last Size Fail Find New Size
                // Fallback search: it is bounded by the region's own width and height and by the
                // view bottom.
                for (int i = minSize; i < maxSize; i++) {
                    float textSize = i;
                    mTextPaint.setTextSize(textSize);
                    getTextBounds(textBound);
                    if (textBound.width() <= mRegion.width() && textBound.height() <= mRegion.height() && mRegion.top + textBound.height() <= getHeight()) {
                        fitSize = textSize;
                        mTextSize = fitSize;
                        mTextBound.set(textBound);
                    } else {
                        break;
                    }
                }
                // The region keeps its right and top edges and shrinks or grows to exactly the
                // text box, so it always hugs the text after a size search.
                mRegion.set(mRegion.right - mTextBound.width(), mRegion.top, mRegion.right, mRegion.top + mTextBound.height());
            }
        } else {
            // Fresh search: it is limited by the region width and the view height, not the region
            // height, so the text may grow taller than the current box.
            for (int i = minSize; i < maxSize; i++) {
                float textSize = i;
                mTextPaint.setTextSize(textSize);
                getTextBounds(textBound);
                if (textBound.width() <= mRegion.width() && textBound.height() <= getHeight() && mRegion.top + textBound.height() <= getHeight()) {
                    fitSize = textSize;
                    mTextSize = fitSize;
                    mTextBound.set(textBound);
                } else {
                    break;
                }
            }
            mRegion.set(mRegion.right - mTextBound.width(), mRegion.top, mRegion.right, mRegion.top + mTextBound.height());
        }

        // Resets the paint, because the loop may have left it at the size that failed.
        mTextPaint.setTextSize(mTextSize);

        return mTextSize;
    }

    /**
     * Keeps the glyph's horizontal extent but sets top 0 and height ceil(descent - ascent), so
     * "ace" and "Ag" at one size compare with the same height. With ascent -28.5 and descent 7.2
     * the height is ceil(35.7) = 36.
     */
    private void getTextBounds(Rect rect) {
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        mTextPaint.getTextBounds(mDrawText, 0, mDrawText.length(), rect);
        // This method's bound is the exact pixels which will be renderred, including the descend part, so we don't need it.
        int height = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
        // We only interest in its height of each line's height: no x-dimension offset & no vertical offset.
        rect.set(rect.left, 0, rect.right, height);
    }

    /**
     * This reduces to bottom - descent - ascent. With top -32, ascent -28, descent 7 and bottom 8
     * it gives 40 - 7 - 4 = 29 px below the region top.
     */
    private void getBaseLine() {
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        mBaseline = Math.abs(fontMetrics.bottom - fontMetrics.top) - fontMetrics.descent - Math.abs(fontMetrics.top - fontMetrics.ascent);
    }

    /**
     * Used for corner drags and setFontStyle: it searches sizes 10 to 299 with strict limits. The
     * text must be narrower than width, must not pass the view's right edge from mRegion.left, and
     * must end above the view bottom. It only sets mTextSize and mTextBound; the caller reshapes
     * mRegion.
     */
    private float findTextSize(float width) {
        getDrawString();
        float fitSize = 0;
        Rect textBound = new Rect();
        int minSize = 10;
        int maxSize = 300;
        for (int i = minSize; i < maxSize; i++) {
            float textSize = i;
            mTextPaint.setTextSize(textSize);
            if (i == 127) {
                getTextBounds(textBound);
            }
            getTextBounds(textBound);
            if (textBound.width() < width && mRegion.left + textBound.width() < getWidth()
                    && textBound.height() < getHeight() && mRegion.top + textBound.height() < getHeight()) {
                fitSize = textSize;
                mTextSize = fitSize;
                mTextPaint.setTextSize(textSize);
                mTextBound.set(textBound);
            } else {
                break;
            }
        }
        mTextPaint.setTextSize(mTextSize);
        return mTextSize;
    }

    /**
     * Only works while handles are shown; otherwise it returns false and leaves mHitDirect as it
     * was. Corner boxes are squares of side 4*mHalfSize centered on each corner, tested left-top,
     * right-top, left-bottom, right-bottom, so on a small region an earlier corner wins where
     * boxes overlap. A hit inside the region starts a move from that point.
     */
    public boolean isHit(float x, float y) {
        if (mIsShowCorner) {
            float left = mRegion.left;
            float top = mRegion.top;
            float right = mRegion.right;
            float bottom = mRegion.bottom;

            // LeftTop
            mTempRectF.set(left - mHalfSize * 2, top - mHalfSize * 2, left + mHalfSize * 2, top + mHalfSize * 2);
            if (mTempRectF.contains(x, y)) {
                mHitDirect = Direct.LeftTop;
                return true;
            }
            // RightTop
            mTempRectF.set(right - mHalfSize * 2, top - mHalfSize * 2, right + mHalfSize * 2, top + mHalfSize * 2);
            if (mTempRectF.contains(x, y)) {
                mHitDirect = Direct.RightTop;
                return true;
            }
            // LeftBottom
            mTempRectF.set(left - mHalfSize * 2, bottom - mHalfSize * 2, left + mHalfSize * 2, bottom + mHalfSize * 2);
            if (mTempRectF.contains(x, y)) {
                mHitDirect = Direct.LeftBottom;
                return true;
            }
            // RightBottom
            mTempRectF.set(right - mHalfSize * 2, bottom - mHalfSize * 2, right + mHalfSize * 2, bottom + mHalfSize * 2);
            if (mTempRectF.contains(x, y)) {
                mHitDirect = Direct.RightBottom;
                return true;
            }
            // The body is tested only after every corner box misses, so touches near a corner
            // resize rather than move.
            mTempRectF.set(mRegion);
            // MoveRect
            if (mTempRectF.contains(x, y)) {
                mPrevPoint.set(x, y);
                mHitDirect = Direct.MoveRect;
                return true;
            }
            mHitDirect = Direct.NotSet;
        }

        return false;
    }

    /**
     * Corner drags use only x: the height always follows the fitted text height, and the width is
     * kept at least mMinWidth. With a 900 px view, mMinWidth is 300; dragging left-top from right
     * edge 800 to x=600 leaves 200, so x becomes 500 and the text is fitted to 300 px. Moving
     * shifts by the change since the last point and clamps the box inside the view.
     */
    public void resizeOrMove(float x, float y) {
        switch (mHitDirect) {
            case LeftTop:
                if (x > mRegion.right) {
                    x = mRegion.right;
                } else if (x < mHalfSize) {
                    x = mHalfSize;
                }

                if (mRegion.left != x) {
                    // Enforces the minimum width after clamping, so x can end up to the left of
                    // mHalfSize here.
                    if (mRegion.right - x < mMinWidth) {
                        x = mRegion.right - mMinWidth;
                    }
                    findTextSize(mRegion.right - x);
                    mRegion.set(x, mRegion.top, mRegion.right, mRegion.top + mTextBound.height());
                    // postInvalidate lets this be called from a non-UI thread.
                    postInvalidate();
                }
                break;
            case RightTop:
                if (x < mRegion.left + mHalfSize) {
                    x = mRegion.left + mHalfSize;
                } else if (x > getWidth()) {
                    x = getWidth();
                }
                if (mRegion.right != x) {
                    if (x - mRegion.left < mMinWidth) {
                        x = mRegion.left + mMinWidth;
                    }
                    findTextSize(x - mRegion.left);
                    mRegion.set(mRegion.left, mRegion.top, x, mRegion.top + mTextBound.height());
                    postInvalidate();
                }
                break;
            case LeftBottom:
                if (x > mRegion.right - mHalfSize) {
                    x = mRegion.right - mHalfSize;
                } else if (x < 0) {
                    x = 0;
                }

                if (mRegion.left != x) {
                    if (mRegion.right - x < mMinWidth) {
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
                } else if (x > getWidth()) {
                    x = getWidth() - 1;
                }
                if (mRegion.right != x) {
                    if (x - mRegion.left < mMinWidth) {
                        x = mRegion.left + mMinWidth;
                    }
                    findTextSize(x - mRegion.left);
                    // Unlike the other corners, the right edge becomes left plus the fitted text
                    // width rather than x, so the box snaps to the text.
                    mRegion.set(mRegion.left, mRegion.top, mRegion.left + mTextBound.width(), mRegion.top + mTextBound.height());
                    postInvalidate();
                }
                break;
            case MoveRect:
                // The delta from the previous point, not the touch-down point, so each call moves
                // by the latest finger step.
                float offX = x - mPrevPoint.x;
                float offY = y - mPrevPoint.y;
                mTempRectF.set(mRegion);
                mTempRectF.offset(offX, offY);
                float left = mTempRectF.left;
                float top = mTempRectF.top;
                float right = mTempRectF.right;
                float bottom = mTempRectF.bottom;

                // Each side is clamped separately; a box larger than the view ends flush with the
                // right or bottom edge, since those checks come later.
                if (left < 0) {
                    mTempRectF.offsetTo(0, mTempRectF.top);
                }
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

                // Updated even when nothing moved, so an edge-blocked drag does not build up
                // hidden offset.
                mPrevPoint.x = x;
                mPrevPoint.y = y;
                break;
        }
    }

    /**
     * The typeface combines both style flags. A new size is searched only when bold is turned on,
     * because the wider glyphs may no longer fit; turning it off keeps the current size.
     */
    public void setBold(boolean isBold) {
        if (mIsBold != isBold) {
            mIsBold = isBold;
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

    /**
     * Mirrors setBold: the typeface follows both flags, and the size is searched again only when
     * italic is turned on.
     */
    public void setItalic(boolean isItalic) {
        if (mIsItalic != isItalic) {
            mIsItalic = isItalic;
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

    /**
     * The size is searched again only when the underline is added.
     */
    public void setHasUnderline(boolean isUnderline) {
        if (mIsUnderline != isUnderline) {
            mIsUnderline = isUnderline;
            mTextPaint.setUnderlineText(mIsUnderline);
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

    /**
     * Null, empty or unchanged names are ignored, so the name cannot be cleared here. A new name
     * triggers a fresh size search against the current region.
     */
    public void resetUserName(String userName) {
        if (userName != null && userName.length() > 0) {
            if (!mUserName.equals(userName)) {
                mUserName = userName;
                findTextSize(false);
                invalidate();
            }
        }
    }

    /**
     * No size search: mTextBound keeps the old width, so drawString still places the new text by
     * the previous width.
     */
    public void resetTime(String time) {
        mCurrentTime = time;
        invalidate();
    }

    public void show() {
        mIsShowCorner = !mIsShowCorner;
        invalidate();
    }

    /**
     * Derived from the view size inside setFontStyle. mMinWidth is a third of the width and limits
     * corner drags; mMinHeight is a fifth of the height and sets the default box height.
     */
    private float mMaxHeight;
    private float mMinWidth;
    private float mMinHeight;

    /**
     * Must run after layout, because every size here comes from getWidth and getHeight. With no
     * region, a 900x600 view and mHalfSize 10, the box is (600,480,900,600) shifted to
     * (590,470,890,590), keeping the handles inside the view. If nothing is shown, sizing is
     * deferred via mIsFirstHideAll; otherwise the text is fitted to the region width without
     * reshaping the region.
     */
    public void setFontStyle(boolean isBold, boolean isItalic, boolean isUnderline, String userName,
                             String currentDate, String currentTime, boolean isNameFirst, Rect region,
                             boolean isShowDate, boolean isShowName) {
        mIsShowName = isShowName;
        mIsShowDate = isShowDate;

        mMaxHeight = getHeight() / 2.0f;
        mMinWidth = getWidth() / 3.0f;
        mMinHeight = getHeight() / 5.0f;

        mIsBold = isBold;
        mIsItalic = isItalic;
        mIsUnderline = isUnderline;
        if (mIsBold && mIsItalic) {
            mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        } else if (mIsBold) {
            mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else if (mIsItalic) {
            mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        } else {
            mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }

        mTextPaint.setUnderlineText(mIsUnderline);
        mUserName = userName;
        mCurrentDate = currentDate;
        mCurrentTime = currentTime;
        mIsNameFirst = isNameFirst;
        if (region == null) {
            mRegion.set(getWidth() - mMinWidth, getHeight() - mMinHeight,
                    getWidth(), getHeight());
            mRegion.offset(-mHalfSize, -mHalfSize);
        } else {
            mRegion.set(region);
        }
        mIsCanDrawString = true;

        if (!mIsShowDate & !mIsShowName) {
            mIsFirstHideAll = true;
        } else {
            findTextSize(mRegion.width());
        }
    }

    /**
     * When both parts are hidden, it briefly enables both so the region is sized for the full
     * name-date-time text at the last size, then restores the flags. It returns the live mRegion
     * object, so changes made by the caller move the stamp.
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

    /**
     * Only reorders the same pieces, so no size search is made.
     */
    public void setIsNameFirst(boolean isNameFirst) {
        if (mIsNameFirst != isNameFirst) {
            mIsNameFirst = isNameFirst;
            invalidate();
        }
    }

    /**
     * Turning the date on after everything started hidden runs a fresh search; later changes reuse
     * the last size with fallback. When both parts end up hidden, the size is left as is.
     */
    public void showDate(boolean isShowDate) {
        if (isShowDate != mIsShowDate){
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

    /**
     * Same rules as showDate, applied to the name flag.
     */
    public void showName(boolean isShowName) {
        if (isShowName != mIsShowName){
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

    /**
     * Which part of the stamp the last hit test matched: a corner, the body (MoveRect), a miss
     * (NotSet), or no test yet (None).
     */
    private enum Direct {
        LeftTop, RightTop, LeftBottom, RightBottom, MoveRect, NotSet, None
    }
}
