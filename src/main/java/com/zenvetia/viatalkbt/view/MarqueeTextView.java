/*
 * Extends Button so that setMarqueeEnable can switch a single line of text between endless
 * scrolling and an end ellipsis. All constructors chain to the three-argument one.
 */
package com.zenvetia.viatalkbt.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Text that scrolls sideways when it does not fit. It extends Button (a TextView) because the same
 * layout ids are cast to Button in some places and to MarqueeTextView in others; without a style
 * of its own it draws as a plain TextView.
 */
public class MarqueeTextView extends Button {

    public MarqueeTextView(Context context) {
        this(context, null);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        // The default style attribute is textViewStyle, not Button's, so no button background or
        // padding applies unless the layout sets one.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * True makes the text a single line that scrolls endlessly; false ends it with an ellipsis.
     */
    public void setMarqueeEnable(boolean enable) {
        // Both marquee and ellipsis work on a single line, so this is set in either case.
        setSingleLine(true);
        if (enable) {
            setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // -1 repeats the scroll without limit.
            setMarqueeRepeatLimit(-1);
        } else {
            setEllipsize(TextUtils.TruncateAt.END);
        }
        // The marquee runs only while the view is selected (or focused).
        setSelected(enable);
    }
}
