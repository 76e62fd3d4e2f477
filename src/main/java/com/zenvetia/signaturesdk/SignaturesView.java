/*
 * Implements a signature pad view that records finger strokes, smooths them through
 * SignatureLibrary and paints the result into an off-screen bitmap that onDraw copies to the
 * screen. onTouchEvent turns each touch sample into a Point, splitting long moves into steps whose
 * deltas fit in a byte. It sends every accepted point to the listener and appends it to a queue
 * (mTempPoints) and a full history (mDataPoints). A handler loop runs drawStroke every 30 ms; it
 * drains the queue into the library and stores the returned outlines in mPaths, so color, width or
 * text changes can rebuild the bitmap and repaint them. onSizeChanged must run first, because it
 * creates the bitmap canvas that the drawing methods use.
 */
package com.zenvetia.signaturesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.zenvetia.phone2pc.R;

import java.util.ArrayList;

/**
 * Touch, drawing and text state all live here and are used on the thread that created the view,
 * which is also where the handler loop runs.
 */
public class SignaturesView extends View {

    // Bitmap and canvas to draw to
    private Bitmap mBitmap;
    /**
     * Stays null until onSizeChanged, and drawString returns early while it is null. drawString
     * later rebinds it to a fresh bitmap with setBitmap, so strokes drawn afterwards land on the
     * new bitmap.
     */
    private Canvas mBitmapCanvas;
    private int mCurrentColor = Color.BLACK;
    /**
     * Distance from the top of mRegion to the text baseline, set by getBaseLine and read by
     * getTextXY and drawDate.
     */
    private float mBaseline = 0;
    /**
     * Width in pixels applied to mPaint and passed to SignatureLibrary; dots drawn with
     * mPointPaint use this value times the display density.
     */
    private float mCurrentPenWidth = 16.0f;

    // Time base of the current stroke and the previous accepted touch point
    private long mBaseTime;
    /**
     * The x/y deltas of the next MOVE point are measured against this point.
     */
    private Point mPrevPoint;

    // Last point added to the dirty rectangle
    private float mLastTouchX = 0;
    /**
     * resetDirtyRect builds each dirty rectangle from this previous pair and the new point.
     */
    private float mLastTouchY = 0;

    // The sign don't move to much so we can save the dirty rectangle
    // operation by just set a maximum line width.
    private float mMaxWidth = 25f;
    private float mXScale = 1.0f;
    private float mYScale = 1.0f;

    private boolean mIsNameFirst = true;
    private boolean mIsShowName = false;
    private boolean mIsShowDate = false;
    /**
     * False while the view still has zero size, so drawString and getRegion retry initEmptyRegion
     * later.
     */
    private boolean mInitSuccess = false;

    private String mUserName = "";
    private String mCurrentDate = "";
    private String mCurrentTime = "";
    /**
     * Rebuilt by getDrawString from the show flags; it stays empty when neither the name nor the
     * date is shown.
     */
    private String mDrawText = "";

    /**
     * Receives every queued point, including the intermediate points made by splitting long moves.
     */
    private OnStrokeFinishListener mListener = null;

    /**
     * update() grows these bounds by 8 * mMaxWidth, which is 200 px on each side.
     */
    private RectF mDirtyRect = new RectF();
    /**
     * Area that holds the name/date text; initEmptyRegion fills it in.
     */
    private RectF mRegion = null;
    /**
     * Bounds of the text at the size findTextSize picked; its width right-aligns the text inside
     * mRegion.
     */
    private RectF mTextBound = null;
    /**
     * Rectangle passed to setFontStyle, kept so initEmptyRegion can be retried with it once the
     * view has a size.
     */
    private Rect mTempRegion = null;
    /**
     * Created on the constructing thread, so mDrawStrokeRunnable and touch handling run on the
     * same thread.
     */
    private Handler mDrawStrokeHandler = new Handler();

    /**
     * Used to copy the bitmap in onDraw, for straight lines and for outline paths; drawString
     * leaves its style at FILL.
     */
    private android.graphics.Paint mPaint = new android.graphics.Paint(android.graphics.Paint.DITHER_FLAG);
    /**
     * Used only for the dots drawn for single taps.
     */
    private android.graphics.Paint mPointPaint = new android.graphics.Paint(android.graphics.Paint.DITHER_FLAG);
    private TextPaint mTextPaint = null;

    /**
     * Raw points of the current stroke; cleared on DOWN and wrapped in a Stroke on UP.
     */
    private ArrayList<Point> mPoints = new ArrayList<>();
    private ArrayList<Stroke> mStrokes = new ArrayList<>();
    /**
     * Queue that drawStroke consumes one point at a time, removing each point from the head.
     */
    private ArrayList<Point> mTempPoints = new ArrayList<>();
    /**
     * Every queued point since the last clear; setPenWidth replays it to rebuild the outlines at a
     * new width.
     */
    private ArrayList<Point> mDataPoints = new ArrayList<>();
    /**
     * Outline paths of everything drawn so far; drawString repaints them onto a new bitmap.
     */
    private ArrayList<android.graphics.Path> mPaths = new ArrayList<>();
    private boolean mIsUP = false;
    private float mDensity = 1;
    private boolean mIsGetDensity = false;

    /**
     * ArrayList.clone makes a shallow copy, so the caller gets the same Path objects. It returns
     * null rather than an empty list when nothing has been drawn.
     */
    public ArrayList<android.graphics.Path> cloneDrawPath() {
        if (mPaths != null && mPaths.size() > 0) {
            return (ArrayList<android.graphics.Path>) mPaths.clone();
        } else {
            return null;
        }
    }

    /**
     * Default region: for a 900x1500 view it spans (600,1200)-(900,1500), a third of the width and
     * a fifth of the height at the bottom-right, then moves up and left by half the corner_size
     * dimension. A given rectangle is copied as is. With zero size, mRegion is left untouched.
     */
    private void initEmptyRegion(Rect tempRegion) {
        if (getWidth() == 0 || getHeight() == 0) {
            mInitSuccess = false;
            return;
        }
        mInitSuccess = true;
        float width = getWidth() / 3.0f;
        float height = getHeight() / 5.0f;
        float half = getResources().getDimension(R.dimen.corner_size) / 2;
        if (tempRegion == null) {
            mRegion.set(getWidth() - width,
                    getHeight() - height,
                    getWidth(),
                    getHeight());
            mRegion.offset(-half, -half);
        } else {
            mRegion.set(tempRegion);
        }
    }

    public SignaturesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Setup paint with color and stroke styles
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPointPaint.setStrokeJoin(Paint.Join.ROUND);
        mPointPaint.setStrokeCap(Paint.Cap.ROUND);
        // Starts the drawing loop before any size is known; drawStroke returns at once while the
        // queue is empty.
        mDrawStrokeHandler.postDelayed(mDrawStrokeRunnable, 50);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        mTextPaint = new TextPaint();
        mRegion = new RectF();
        mTextBound = new RectF();
    }

    /**
     * Has an empty body, so the messages passed to it are discarded.
     */
    private void log(String msg) {
    }

    public void setUserName(String name) {
        mUserName = name;
    }

    /**
     * Stores the text style, content and layout, then recomputes mRegion; nothing is redrawn here.
     * Bold and italic together select BOLD_ITALIC, and only one of them selects BOLD or ITALIC.
     */
    public void setFontStyle(boolean isBold, boolean isItalic, boolean isUnderLine, String userName,
                             String date, String time, boolean isNameFirst, Rect tempRegion, boolean isShowDate, boolean isShowName) {
        mIsShowName = isShowName;
        mIsShowDate = isShowDate;
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(android.graphics.Paint.Align.LEFT);
        if (isBold && isItalic) {
            mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        } else if (isBold) {
            mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else if (isItalic) {
            mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        } else {
            mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }

        mTextPaint.setUnderlineText(isUnderLine);
        mUserName = userName;
        mCurrentDate = date;
        mCurrentTime = time;
        mIsNameFirst = isNameFirst;
        mTempRegion = tempRegion;
        initEmptyRegion(tempRegion);
    }

    /**
     * Acts only on a real change; it rebuilds the bitmap and repaints all stored paths.
     */
    public void showDate(boolean isChecked) {
        if (isChecked != mIsShowDate) {
            mIsShowDate = isChecked;
            drawString(true, true, true);
        }
    }

    /**
     * Only recomputes mDrawText and draws nothing.
     */
    public void showDate() {
        getDrawString();
    }

    public void showName(boolean isChecked) {
        if (isChecked != mIsShowName) {
            mIsShowName = isChecked;
            drawString(true, true, true);
        }
    }

    //是否重绘路径   是否重建bitmap   是否更新view
    private void drawString(boolean re, boolean reString, boolean update) {
        if (!mInitSuccess) {
            initEmptyRegion(mTempRegion);
        }
        if (mBitmapCanvas == null) {
            return;
        }
        boolean isDataChanged = false;
        getDrawString();
        if (reString) {
            // The fill style set here stays on mPaint, so later drawPath calls with mPaint fill
            // the closed outline paths.
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.TRANSPARENT);
            // The fresh transparent bitmap drops every earlier pixel, so the stored paths reappear
            // only when re is true. The text is measured but not painted here.
            mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mBitmapCanvas.setBitmap(mBitmap);
            mPaint.setColor(mCurrentColor);
            isDataChanged = true;
        }
        if (mDrawText.length() > 0) {
            findTextSize();
            getBaseLine();
            isDataChanged = true;
        }
        if (re) {
            mPaint.setColor(mCurrentColor);
            for (Path mPath : mPaths) {
                mBitmapCanvas.drawPath(mPath, mPaint);
            }
            isDataChanged = true;
        }
        if (isDataChanged & update) {
            invalidate();
        }
    }

    public String getDrawText() {
        return mDrawText;
    }

    /**
     * Example: region right 880 and text width 240 give x = 640, so the text ends at the right
     * edge of the region.
     */
    public float[] getTextXY() {
        return new float[]{mRegion.right - mTextBound.width(), mRegion.top + mBaseline};
    }

    public TextPaint getTextPaint() {
        return mTextPaint;
    }

    public Paint getPaint() {
        return mPaint;
    }

    /**
     * Paints a white box from the region top down to the baseline behind the text, then draws the
     * text onto the bitmap itself.
     */
    public void drawDate() {
        if (mDrawText.length() > 0) {
            findTextSize();
            getBaseLine();
            Paint wPaint = new Paint();
            wPaint.setColor(Color.WHITE);
            wPaint.setStyle(Paint.Style.FILL);
            mBitmapCanvas.drawRect(mRegion.right - mTextBound.width(), mRegion.top,
                    mRegion.right, mRegion.top + mBaseline, wPaint);
            invalidate();
            mBitmapCanvas.drawText(mDrawText, mRegion.right - mTextBound.width(),
                    mRegion.top + mBaseline, mTextPaint);
            invalidate();
        }
    }

    /**
     * Rebuilds the bitmap and repaints the stored paths in the current color.
     */
    public void reDraw() {
        setPenColor(mCurrentColor);
    }

    /**
     * Only stores the values; the next call that rebuilds mDrawText picks them up.
     */
    public void updateTime(String date, String time) {
        mCurrentDate = date;
        mCurrentTime = time;
    }

    /**
     * Parts are joined with single spaces. When both name and date are shown but the name is
     * empty, only the date and time appear. When only the name is shown and it is empty, the text
     * is empty.
     */
    private void getDrawString() {
        mDrawText = "";
        if (mIsShowDate && mIsShowName) {
            //显示签名时间和签名人
            if (mUserName.length() > 0) {
                if (mIsNameFirst) {
                    mDrawText = mUserName + " " + mCurrentDate + " " + mCurrentTime;
                } else {
                    mDrawText = mCurrentDate + " " + mCurrentTime + " " + mUserName;
                }
            } else {
                mDrawText = mCurrentDate + " " + mCurrentTime;
            }
        } else if (mIsShowName) {
            //只显示签名人
            mDrawText = mUserName;
        } else if (mIsShowDate) {
            //只显示签名时间
            mDrawText = mCurrentDate + " " + mCurrentTime;
        }
    }

    /**
     * Tries every integer size from 10 to 299 and stops at the first one whose bounds overflow the
     * region width or the view. The last size that fit is kept; for example, if size 41 is 298 px
     * wide and 42 is 305 px in a 300 px region, the result is 41. If even size 10 fails, the size
     * stays 10 and mTextBound is not updated.
     */
    private float findTextSize() {
        getDrawString();
        Rect textBounds = new Rect();
        float targetSize = 10;
        for (int i = 10; i < 300; i++) {
            mTextPaint.setTextSize(i);
            getTextBounds(textBounds);
            if (textBounds.width() < mRegion.width() &&
                    mRegion.left + textBounds.width() < getWidth() &&
                    textBounds.height() < getHeight() &&
                    mRegion.top + textBounds.height() < getHeight()) {
                mTextPaint.setTextSize(i);
                targetSize = i;
                mTextBound.set(textBounds);
            } else {
                break;
            }
        }
        mTextPaint.setTextSize(targetSize);
        return targetSize;
    }

    /**
     * The width comes from the real glyph extent, but the height is replaced by the full line
     * height ceil(descent - ascent) with top at 0. This makes the fit test independent of which
     * glyphs the text has.
     */
    private void getTextBounds(Rect bounds) {
        Paint.FontMetrics f = mTextPaint.getFontMetrics();
        mTextPaint.getTextBounds(mDrawText, 0, mDrawText.length(), bounds);
        int height = (int) Math.ceil(f.descent - f.ascent);
        bounds.set(bounds.left, 0, bounds.right, height);
    }

    /**
     * Since top <= ascent < 0, this reduces to bottom - descent - ascent. Example: top -30, ascent
     * -28, descent 7, bottom 8 give 38 - 7 - 2 = 29.
     */
    private void getBaseLine() {
        Paint.FontMetrics f = mTextPaint.getFontMetrics();
        mBaseline = Math.abs(f.bottom - f.top) - f.descent - Math.abs(f.top - f.ascent);
    }

    /**
     * Any resize discards the drawing: the old bitmap is recycled, a blank one is created, and
     * clear() empties the stored paths and history.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                Bitmap.Config.ARGB_8888);
        mBitmapCanvas = new Canvas(mBitmap);
        DisplayMetrics dmetrics = getResources().getDisplayMetrics();
        int width = dmetrics.widthPixels;
        int height = dmetrics.heightPixels;
        if (width >= height) {
            // Passing the longer display side gives the library the same value in either
            // orientation.
            SignatureLibrary.initializePPSDH(width);
        } else {
            SignatureLibrary.initializePPSDH(height);
        }
        clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing once gc() has recycled the bitmap.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            canvas.drawBitmap(mBitmap, 0, 0, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        float eventX = event.getX();
        float eventY = event.getY();

        switch (event.getAction()) {
            // The time base is taken from DOWN, so this point's time becomes 0 and later points
            // count milliseconds from the start of the stroke.
            case MotionEvent.ACTION_DOWN:
                mIsUP = false;
                mPoints.clear();
                // Coordinates are truncated to short before any delta is computed.
                Point pd = new Point((short) eventX, (short) eventY, event.getPressure(), event.getEventTime());
                pd.isDown = true;
                mBaseTime = pd.time;
                pd.time = 0;
                mPoints.add(pd);
                mTempPoints.add(pd);
                mDataPoints.add(pd);
                onStrokeFinish(pd);
                mPrevPoint = pd;
                break;
            case MotionEvent.ACTION_MOVE:
                Point pm = new Point((short) eventX, (short) eventY, event.getPressure(), event.getEventTime());
                pm.time -= mBaseTime;
                mPoints.add(pm);
                float countX = 0.0F;
                float countY = 0.0F;
                // The narrowing casts wrap for deltas beyond ±127; the long-move branch below
                // overwrites these values.
                pm.dx = (byte) (pm.x - mPrevPoint.x);
                pm.dy = (byte) (pm.y - mPrevPoint.y);
                float lineX = Math.abs(pm.x - mPrevPoint.x);
                float lineY = Math.abs(pm.y - mPrevPoint.y);
                // If both deltas are under 2 px, the point stays in mPoints but is not queued or
                // sent, and mPrevPoint does not move, so small moves add up until they pass the
                // threshold.
                if (lineX < 2.0F && lineY < 2.0F) {
                    // Too close to the previous point, keep it as the reference
                    break;
                } else if (lineX > 127.0F || lineY > 127.0F) {
                    // Deltas must fit in a byte, so long moves are split into intermediate points
                    float x1 = pm.x - mPrevPoint.x;
                    // Example: from (0,0) to (300,100), x dominates, so each step is (127, 42.33).
                    // Points are made at (127,42.33) and (254,84.67), then pm with deltas (46,15).
                    // If the remaining distance reaches exactly zero, pm itself is not queued,
                    // because the last step already lands on it.
                    float y2 = pm.y - mPrevPoint.y;
                    float startPointX = mPrevPoint.x;
                    float startPixelY = mPrevPoint.y;
                    float slope;
                    if (x1 != 0.0F) {
                        slope = y2 / x1;
                        if (Math.abs(x1 / 127.0F) >= Math.abs(y2 / 127.0F)) {
                            if (x1 < 0.0F) {
                                countX = (float) (127.0D * -1.0D);
                            } else {
                                countX = 127.0F;
                            }
                            countY = slope * countX;
                        } else {
                            if (y2 < 0.0F) {
                                countY = (float) (127.0D * -1.0D);
                            } else {
                                countY = 127.0F;
                            }
                            // Here y dominates, so the y step is ±127 and the x step is scaled by
                            // the slope.
                            countX = countY / slope;
                        }
                        while (Math.abs(x1) >= 127.0F || Math.abs(y2) >= 127.0F) {
                            x1 = x1 - countX;
                            y2 = y2 - countY;
                            startPointX += countX;
                            startPixelY += countY;
                            // Intermediate points carry only coordinates and deltas, not pressure
                            // or time.
                            Point point = new Point(startPointX, startPixelY);
                            point.dx = (byte) countX;
                            point.dy = (byte) countY;
                            mTempPoints.add(point);
                            mDataPoints.add(point);
                            onStrokeFinish(point);
                            if (Math.abs(x1) < 127.0F && Math.abs(y2) < 127.0F &&
                                    (Math.abs(x1) > 0 || Math.abs(y2) > 0)) {
                                pm.dx = (byte) ((int) pm.x - startPointX);
                                pm.dy = (byte) ((int) pm.y - startPixelY);
                                mTempPoints.add(pm);
                                mDataPoints.add(pm);
                                onStrokeFinish(pm);
                            }
                        }
                    } else {
                        // Vertical move: only y is stepped. Example: dy -300 gives points at -127
                        // and -254, then pm with dy -46.
                        if (y2 < 0.0F) {
                            countY = (float) (127.0D * -1.0D);
                        } else {
                            countY = 127.0F;
                        }
                        while (Math.abs(y2) >= 127.0F) {
                            y2 = y2 - countY;
                            startPixelY += countY;
                            Point point = new Point(startPointX, startPixelY);
                            point.dy = (byte) countY;
                            mTempPoints.add(point);
                            mDataPoints.add(point);
                            onStrokeFinish(point);
                            if (Math.abs(y2) < 127.0F && Math.abs(y2) > 0) {
                                pm.dy = (byte) ((int) pm.y - startPixelY);
                                mTempPoints.add(pm);
                                mDataPoints.add(pm);
                                onStrokeFinish(pm);
                            }
                        }
                    }
                } else {
                    // A move of 2 to 127 px on each axis is queued directly with the deltas
                    // computed above.
                    mTempPoints.add(pm);
                    mDataPoints.add(pm);
                    onStrokeFinish(pm);
                }
                // The reference advances only for moves that pass the 2 px threshold.
                mPrevPoint = pm;
                break;

            case MotionEvent.ACTION_UP:
                mIsUP = true;
                Point pu = new Point((short) eventX, (short) eventY, event.getPressure(), event.getEventTime());
                pu.time -= mBaseTime;
                pu.isUp = true;
                mPoints.add(pu);
                mTempPoints.add(pu);
                mDataPoints.add(pu);
                Stroke stroke = new Stroke(mPoints);
                stroke.isUp = true;
                mStrokes.add(stroke);
                // These are set after pu is queued, but the queues hold the same object, so they
                // also see -1.
                pu.dx = -1;
                pu.dy = -1;
                onStrokeFinish(pu);
                break;
            default:
                break;
        }
        // Returning true consumes every event, which keeps MOVE and UP events coming to this view.
        return true;
    }

    public void setOnStrokeFinishListener(OnStrokeFinishListener listener) {
        mListener = listener;
    }

    /**
     * clear() does not empty mPoints, so this stays true after a clear.
     */
    public boolean hasPoint() {
        return mPoints.size() > 0;
    }

    // Set up the dirty rectangle to be slightly bigger than the annotation itself .
    // This in turn speeds up screen refresh as we only refresh that part of the screen.
    private void update() {
        invalidate((int) (mDirtyRect.left - mMaxWidth * 8),
                (int) (mDirtyRect.top - mMaxWidth * 8),
                (int) (mDirtyRect.right + mMaxWidth * 8),
                (int) (mDirtyRect.bottom + mMaxWidth * 8));
    }

    /**
     * Called once per queued point, not once per stroke.
     */
    public interface OnStrokeFinishListener {
        void onSendPoint(Point point);
    }

    private void onStrokeFinish(Point point) {
        if (mListener != null) {
            mListener.onSendPoint(point);
        }
    }

    /**
     * The else-if is enough because left never exceeds right, so one coordinate cannot fall
     * outside both sides.
     */
    private void expandDirtyRect(float historicalX, float historicalY) {
        if (historicalX < mDirtyRect.left) {
            mDirtyRect.left = historicalX;
        } else if (historicalX > mDirtyRect.right) {
            mDirtyRect.right = historicalX;
        }

        if (historicalY < mDirtyRect.top) {
            mDirtyRect.top = historicalY;
        } else if (historicalY > mDirtyRect.bottom) {
            mDirtyRect.bottom = historicalY;
        }
    }

    /**
     * Example: last (10,50) and new (40,20) give (10,20)-(40,50). In drawStroke each call replaces
     * the rectangle, so only the last pair is kept.
     */
    private void resetDirtyRect(float eventX, float eventY) {
        mDirtyRect.left = Math.min(mLastTouchX, eventX);
        mDirtyRect.right = Math.max(mLastTouchX, eventX);
        mDirtyRect.top = Math.min(mLastTouchY, eventY);
        mDirtyRect.bottom = Math.max(mLastTouchY, eventY);
        mLastTouchX = eventX;
        mLastTouchY = eventY;
    }

    /**
     * Rebuilds a blank bitmap and invalidates the view; mTempPoints, mPoints and mStrokes are left
     * as they are.
     */
    public void clear() {
        if (mPaths.size() > 0) {
            mPaths.clear();
        }
        if (mDataPoints.size() > 0) {
            mDataPoints.clear();
        }
        drawString(false, true, true);

    }

    /**
     * Rebuilds the bitmap, repainting the stored paths in the new color when there are any.
     */
    public void setPenColor(int color) {
        mCurrentColor = color;
        if (mPaths.size() > 0) {
            drawString(true, true, true);
        } else {
            drawString(false, true, true);
        }
    }

    /**
     * Only stores the color and width; nothing is redrawn.
     */
    public void initWidthAndColor(int width, int color) {
        mCurrentColor = color;
        mPaint.setColor(mCurrentColor);
        mCurrentPenWidth = width * 1;
        SignatureLibrary.setStrokeWidth(width);
        mPaint.setStrokeWidth(mCurrentPenWidth);
    }

    public RectF getRegion() {
        if (!mInitSuccess) {
            initEmptyRegion(mTempRegion);
        }
        RectF temp = new RectF(mRegion);
        float a = temp.left, b = temp.top, c = temp.right, d = temp.bottom;
        // Clamps a copy to the view: negative edges become 0 and edges past the size become size -
        // 1, so a right edge of 920 in a 900 px view becomes 899.
        temp.set(a < 0 ? 0 : a, b < 0 ? 0 : b, c > getWidth() ? getWidth() - 1 : c, d > getHeight() ? getHeight() - 1 : d);
        return temp;
    }

    /**
     * Rebuilding the outlines at the new width means replaying the whole point history through the
     * library. The bitmap is rebuilt without invalidating, and drawStroke then refills mPaths and
     * invalidates the whole view.
     */
    public void setPenWidth(int width) {
        log("setPenWidth = " + width);
        mCurrentPenWidth = width * 1;
        mPaint.setStrokeWidth(mCurrentPenWidth);
        SignatureLibrary.setStrokeWidth(width);
        if (mPaths.size() > 0) {
            mPaths.clear();
            drawString(true, true, false);
            drawStroke(mDataPoints);
        }
    }

    /**
     * After this the loop stops and onDraw draws nothing.
     */
    public void gc() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mDrawStrokeHandler.removeCallbacks(mDrawStrokeRunnable);
    }

    /**
     * Average of xdpi and ydpi divided by 160; 320 dpi on both axes gives 2. Cached after the
     * first call.
     */
    private float getDensity() {
        if (mIsGetDensity) {
            return mDensity;
        } else {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            mDensity = (metrics.xdpi + metrics.ydpi) / 320;
            mIsGetDensity = true;
            return mDensity;
        }
    }

    /**
     * When given a list, it replays a copy of that list and repaints the whole view. When given
     * null, it drains a snapshot of mTempPoints and removes the head point for each one processed.
     * New points are only appended, so the removals stay aligned with the snapshot. After each
     * point is fed to the library, any finished strokes are turned into closed paths, drawn and
     * kept in mPaths.
     */
    private void drawStroke(ArrayList<Point> points) {
        ArrayList<Point> tempList;
        boolean dataChangeed = false;
        boolean updateAll = false;
        boolean removePoint = false;
        if (points != null && points.size() > 0) {
            tempList = (ArrayList<Point>) points.clone();
            updateAll = true;
        } else {
            if (mTempPoints.size() == 0) {
                return;
            } else {
                tempList = (ArrayList<Point>) mTempPoints.clone();
            }
            removePoint = true;
        }
        SignatureLibrary.setStrokeWidth((int) mCurrentPenWidth);
        float density = getDensity();
        // Dots are scaled by density, while the outlines use the raw pen width.
        mPointPaint.setStrokeWidth(density * mCurrentPenWidth);
        mPointPaint.setColor(mCurrentColor);
        Paint paint = new Paint();
        // The int cast drops any fractional part of the width.
        paint.setStrokeWidth((int)mCurrentPenWidth);
        paint.setColor(mCurrentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Point p : tempList) {
            if (p.isDown) {
                SignatureLibrary.touchBegin(p.x, p.y);
            } else if (p.isUp) {
                SignatureLibrary.touchEnd(p.x, p.y);
                updateAll = true;
            } else {
                SignatureLibrary.touchMove(p.x, p.y);
            }
            ArrayList<SDHStroke> strokes = new ArrayList<>();
            SignatureLibrary.getDrawStrokes(strokes);
            if (strokes.size() > 0) {
                dataChangeed = true;
                if (strokes.size() > 0) {
                    for (SDHStroke stroke : strokes) {
                        Path path = new Path();
                        ArrayList<SDHSegment> segments = stroke.segments;
                        if (stroke.isShortLine) {
                            SDHPoint startPoint = segments.get(0).curve1Point;
                            // The code reads segments 0 to 3 of every returned stroke.
                            SDHPoint endPoint = segments.get(3).curve1Point;
                            // Equal end points mean a tap: a dot is drawn, and a circle of half
                            // the dot width is stored so repaints reproduce it.
                            if (startPoint.x == endPoint.x && startPoint.y == endPoint.y) {
                                mBitmapCanvas.drawPoint(startPoint.x, startPoint.y, mPointPaint);
                                path.addCircle(startPoint.x, startPoint.y, mPointPaint.getStrokeWidth() / 2, Path.Direction.CW);
                            } else {
                                mBitmapCanvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, mPaint);
                                Path line = new Path();
                                line.moveTo(startPoint.x, startPoint.y);
                                line.lineTo(endPoint.x, endPoint.y);
                                // getFillPath turns the stroked line into its filled outline, so
                                // the stored path can be filled like the curve outlines.
                                paint.getFillPath(line, path);
                                resetDirtyRect(startPoint.x, startPoint.y);
                                resetDirtyRect(endPoint.x, endPoint.y);
                            }
                            Log.d("SDHStroke", "isShortLine");
                        } else {
                            Log.d("SDHStroke", "!isShortLine");
                            // The outline follows the curve1 points forward through segments 0 to
                            // 3, crosses to segment 3's curve2 point, and returns through the
                            // curve2 points to segment 0.
                            SDHPoint startPoint = segments.get(0).curve1Point;
                            path.moveTo(startPoint.x, startPoint.y);
                            resetDirtyRect(startPoint.x, startPoint.y);

                            SDHPoint endPoint = segments.get(3).curve1Point;
                            SDHPoint controlPoint1 = segments.get(1).curve1Point;
                            SDHPoint controlPoint2 = segments.get(2).curve1Point;
                            path.cubicTo(controlPoint1.x, controlPoint1.y, controlPoint2.x, controlPoint2.y, endPoint.x, endPoint.y);
                            resetDirtyRect(controlPoint1.x, controlPoint1.y);
                            resetDirtyRect(controlPoint2.x, controlPoint2.y);
                            resetDirtyRect(endPoint.x, endPoint.y);
                            startPoint = stroke.segments.get(3).curve2Point;
                            path.lineTo(startPoint.x, startPoint.y);

                            endPoint = segments.get(0).curve2Point;
                            controlPoint1 = segments.get(2).curve2Point;
                            controlPoint2 = segments.get(1).curve2Point;
                            path.cubicTo(controlPoint1.x, controlPoint1.y, controlPoint2.x, controlPoint2.y, endPoint.x, endPoint.y);
                            resetDirtyRect(controlPoint1.x, controlPoint1.y);
                            resetDirtyRect(controlPoint2.x, controlPoint2.y);
                            resetDirtyRect(endPoint.x, endPoint.y);
                        }
                        path.close();
                        mPaths.add(path);
                        // Each path is drawn twice: stroked with the local paint, then with
                        // mPaint, which fills it.
                        mBitmapCanvas.drawPath(path, paint);
                        mBitmapCanvas.drawPath(path, mPaint);
                    }
                    strokes.clear();
                }
            }
            if (removePoint) {
                mTempPoints.remove(0);
            }
        }
        tempList.clear();
        if (dataChangeed) {
            // The whole view is refreshed for a replay or when the snapshot held an UP point;
            // otherwise only the inflated dirty rectangle is refreshed.
            if (updateAll) {
                invalidate();
            } else {
                update();
            }
        }
    }

    /**
     * Reposts itself every 30 ms; only gc() removes it.
     */
    private Runnable mDrawStrokeRunnable = new Runnable() {
        @Override
        public void run() {
            drawStroke(null);
            mDrawStrokeHandler.postDelayed(mDrawStrokeRunnable, 30);
        }
    };
}
