/*
 * Turns soft-keyboard input into key reports without storing any text. showKeyboard focuses the
 * view and asks the input method to show. The input method then uses onCreateInputConnection,
 * whose connection sends commitText, sendKeyEvent and deleteSurroundingText into reportDown and
 * reportUp. Those two forward to whatever listener is set at that moment, so the listener can be
 * swapped or cleared at any time.
 */
package com.zenvetia.viatalkbt.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.zenvetia.viatalkbt.main.Define;

/**
 * A view without content of its own that takes the soft keyboard's input and hands every key to
 * an OnPPKeyListener as it comes, instead of keeping the text: committed text as a string, Enter
 * as the modifier byte 0x0A and Delete as 0xFF (followed by a key-up with KEYCODE_DEL).
 */
public class KeyboardView extends View {

    public interface OnPPKeyListener {
        /**
         * oriString is the committed text (null for Enter and Delete); modifiers is {0x0A} for
         * Enter, {(byte) 0xFF} for Delete and empty otherwise.
         */
        void onPPKeyDown(String oriString, byte[] modifiers);

        void onPPKeyUp(int keyCode);
    }

    /**
     * One empty array is shared by every plain-text report, so no array is allocated per key.
     */
    private static final byte[] NO_MODIFIER = new byte[0];

    private OnPPKeyListener mListener;

    public KeyboardView(Context context) {
        this(context, null);
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both flags let requestFocus in showKeyboard succeed in touch mode as well. Without
        // focus, the input method does not bind to this view.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Null stops the reports; keys typed meanwhile are dropped.
     */
    public void setOnPPKeyListener(OnPPKeyListener listener) {
        mListener = listener;
    }

    /**
     * Takes the focus and raises the soft keyboard for this view's own input connection.
     */
    public void showKeyboard() {
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT is a request, not a demand: the input method may decline to show, and
            // nothing here retries.
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // True marks this view as accepting text, which is what makes the input method ask it for
        // an input connection.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // No extract UI keeps the input method from opening its full-screen editor, which would
        // have no text to show because this view keeps none.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE;
        // Not a full editor: composing text is held in a scratch buffer and, once finished, comes
        // back through sendKeyEvent. performEditorAction sends Enter through sendKeyEvent too.
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                // The scratch buffer is cleared on every commit, so composing text does not pile
                // up across commits; the committed text is reported below, not kept.
                Editable composing = getEditable();
                if (composing != null) {
                    composing.clear();
                }
                // A committed newline becomes a complete Enter press: a down with 0x0A, then an up
                // with KEYCODE_ENTER. Empty text reports nothing.
                if ("\n".contentEquals(text)) {
                    reportDown(null, new byte[]{0x0A});
                    reportUp(KeyEvent.KEYCODE_ENTER);
                } else if (text != null && text.length() > 0) {
                    reportDown(text.toString(), NO_MODIFIER);
                }
                return true;
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                int keyCode = event.getKeyCode();
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        // Key-down only reports the down; its up comes as a separate ACTION_UP
                        // event below. commitText and deleteSurroundingText, by contrast, send
                        // both.
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            reportDown(null, new byte[]{0x0A});
                        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                            reportDown(null, new byte[]{Define.Keyboard.DELETE});
                        } else if (event.getUnicodeChar() != 0) {
                            // Character.toChars gives two chars (a surrogate pair) for a code
                            // point above 0xFFFF, so the string can have length 2.
                            reportDown(new String(Character.toChars(event.getUnicodeChar())),
                                    NO_MODIFIER);
                        }
                        break;
                    case KeyEvent.ACTION_UP:
                        reportUp(keyCode);
                        break;
                    // A multi-character event is reported as one down carrying the whole string,
                    // with no matching up.
                    case KeyEvent.ACTION_MULTIPLE:
                        if (event.getCharacters() != null) {
                            reportDown(event.getCharacters(), NO_MODIFIER);
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Only text before the cursor counts; afterLength is ignored. For example,
                // beforeLength 3 sends three Delete down/up pairs in a row, and 0 sends nothing.
                for (int i = 0; i < beforeLength; i++) {
                    reportDown(null, new byte[]{Define.Keyboard.DELETE});
                    reportUp(KeyEvent.KEYCODE_DEL);
                }
                return true;
            }
        };
    }

    private void reportDown(String oriString, byte[] modifiers) {
        if (mListener != null) {
            mListener.onPPKeyDown(oriString, modifiers);
        }
    }

    private void reportUp(int keyCode) {
        if (mListener != null) {
            mListener.onPPKeyUp(keyCode);
        }
    }
}
