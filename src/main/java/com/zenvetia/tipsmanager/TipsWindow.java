/*
 * Each tip draws itself in its own full-screen translucent Dialog whose only content is a
 * TipsView. On every draw the view finds the target's current position relative to itself, clips
 * that region out of the background and outlines it. It then lays the title and description out in
 * a box. A qualifying tap dismisses the dialog, whose listener runs the callback TipsManager
 * passed to show.
 */
package com.zenvetia.tipsmanager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;

import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.ViewTarget;

/**
 * One tip: a full-screen overlay that dims the screen (or paints the given background), leaves a
 * rectangle or circle around the target view clear and outlined, and shows the title and
 * description in a dark box below the target (or above it, or at the given screen position). A
 * tap dismisses it: anywhere when setButtonDismiss(true), otherwise on the target only.
 */
public class TipsWindow {

    private final Context mContext;
    private String mTitle;
    private String mDescription;
    private ViewTarget mMainTarget;
    /**
     * When false no hole or outline is drawn, but the target still steers text placement and the
     * tap test.
     */
    private boolean mMainTargetVisible = true;
    /**
     * Default: a tap anywhere closes the tip.
     */
    private boolean mDismissOnAnyTap = true;
    private FocusRegionType mDrawType = FocusRegionType.RECT;
    /**
     * A null background leaves the screen undimmed, but the outline and text are still drawn.
     */
    private Drawable mBackground = new ColorDrawable(0xB0000000);
    /**
     * While null, the box is placed relative to the target, or centred when there is none.
     */
    private Point mTipsHolderPosition;

    public TipsWindow(Context context) {
        mContext = context;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setMainTarget(ViewTarget target) {
        mMainTarget = target;
    }

    public void setMainTargetVisible(boolean visible) {
        mMainTargetVisible = visible;
    }

    public void setButtonDismiss(boolean dismissOnAnyTap) {
        mDismissOnAnyTap = dismissOnAnyTap;
    }

    public void setDrawType(FocusRegionType type) {
        mDrawType = type;
    }

    public void setBackgroundDrawable(Drawable drawable) {
        mBackground = drawable;
    }

    /**
     * Top-left corner of the text box, in screen coordinates.
     */
    public void setTipsHolderPosition(Point point) {
        mTipsHolderPosition = point;
    }

    /**
     * Shows the tip; onDismiss runs once it is gone.
     */
    void show(final Runnable onDismiss) {
        final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // The view needs the dialog so it can dismiss it on a tap.
        dialog.setContentView(new TipsView(mContext, dialog));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Runs on every dismissal, the back key included, so the chain of tips continues
                // however the tip is closed.
                onDismiss.run();
            }
        });
        dialog.show();
    }

    private class TipsView extends View {
        private final Dialog mDialog;
        private final float mDensity;
        private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        TipsView(Context context, Dialog dialog) {
            super(context);
            mDialog = dialog;
            mDensity = context.getResources().getDisplayMetrics().density;
            mStrokePaint.setStyle(Paint.Style.STROKE);
            mStrokePaint.setStrokeWidth(2 * mDensity);
            mStrokePaint.setColor(Color.WHITE);
            mBoxPaint.setColor(0xDD202020);
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setTextSize(16 * mDensity);
        }

        /** The target's bounds in this view's coordinates, or null without a target. */
        private Rect targetRect() {
            // Read on each draw and tap, so a target that has moved or resized is tracked; a
            // ViewTarget without a view gives null.
            View target = mMainTarget != null ? mMainTarget.getView() : null;
            if (target == null) {
                return null;
            }
            int[] own = new int[2];
            int[] pos = new int[2];
            getLocationOnScreen(own);
            target.getLocationOnScreen(pos);
            int left = pos[0] - own[0];
            // Screen-position difference: with this view at (0, 0) on screen and the target at
            // (100, 300), the rect starts at (100, 300).
            int top = pos[1] - own[1];
            return new Rect(left, top, left + target.getWidth(), top + target.getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Rect target = targetRect();
            Path hole = null;
            if (target != null && mMainTargetVisible) {
                hole = new Path();
                float pad = 4 * mDensity;
                if (mDrawType == FocusRegionType.CIRCLE) {
                    // Example: a 200 by 100 target at density 2 has a pad of 8 px and a radius of
                    // 108 px, enough to cover the longer side.
                    float radius = Math.max(target.width(), target.height()) / 2f + pad;
                    hole.addCircle(target.exactCenterX(), target.exactCenterY(), radius, Path.Direction.CW);
                } else {
                    hole.addRect(new RectF(target.left - pad, target.top - pad,
                            target.right + pad, target.bottom + pad), Path.Direction.CW);
                }
                canvas.save();
                // clipOutPath (API 26 and later) keeps the background from painting inside the
                // hole, so the target shows through.
                canvas.clipOutPath(hole);
            }
            if (mBackground != null) {
                mBackground.setBounds(0, 0, getWidth(), getHeight());
                mBackground.draw(canvas);
            }
            if (hole != null) {
                // The clip is dropped first so the outline is drawn on the edge of the hole.
                canvas.restore();
                canvas.drawPath(hole, mStrokePaint);
            }
            drawText(canvas, target);
        }

        private void drawText(Canvas canvas, Rect target) {
            SpannableStringBuilder text = new SpannableStringBuilder();
            if (mTitle != null && mTitle.length() > 0) {
                text.append(mTitle);
                // The span is set before the description is appended, so only the title is bold.
                text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);
            }
            if (mDescription != null && mDescription.length() > 0) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(mDescription);
            }
            int margin = (int) (16 * mDensity);
            // Four margins come off the width: two outside the box and two of padding inside. At
            // 1080 px wide and density 3 the margin is 48 px, the text 888 px and the box 984 px.
            int width = getWidth() - 4 * margin;
            if (text.length() == 0 || width <= 0) {
                return;
            }
            StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), mTextPaint, width).build();
            float boxWidth = layout.getWidth() + 2 * margin;
            float boxHeight = layout.getHeight() + 2 * margin;
            float x = margin;
            float y;
            if (mTipsHolderPosition != null) {
                int[] own = new int[2];
                getLocationOnScreen(own);
                // x is clamped to keep the box inside the view horizontally; y is taken as given.
                x = Math.max(0, Math.min(mTipsHolderPosition.x - own[0], getWidth() - boxWidth));
                y = mTipsHolderPosition.y - own[1];
            } else if (target == null) {
                y = (getHeight() - boxHeight) / 2;
            } else if (target.bottom + margin + boxHeight <= getHeight()) {
                y = target.bottom + margin;
            } else {
                y = Math.max(0, target.top - margin - boxHeight);
            }
            canvas.drawRoundRect(new RectF(x, y, x + boxWidth, y + boxHeight), margin / 2f, margin / 2f, mBoxPaint);
            canvas.save();
            canvas.translate(x + margin, y + margin);
            layout.draw(canvas);
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only the finger lifting is tested, at its position.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Rect target = targetRect();
                // Without a target and with any-tap off, no tap closes the tip; only the back key
                // does.
                if (mDismissOnAnyTap || (target != null && target.contains((int) event.getX(), (int) event.getY()))) {
                    mDialog.dismiss();
                }
            }
            // Consuming every event, the down included, is what makes the matching up arrive here.
            return true;
        }
    }
}
