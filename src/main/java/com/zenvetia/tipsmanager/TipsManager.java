/*
 * Plays its TipsWindow list as a chain: each window's dismiss callback shows the next one. Running
 * past the end clears the playing flag and notifies the handler.
 */
package com.zenvetia.tipsmanager;

import android.os.Handler;

import com.zenvetia.viatalkbt.R;

import java.util.ArrayList;

/**
 * Shows its tips one after the other, each until it is tapped away. When the last one is gone it
 * posts R.id.click_tips to the handler, if one was given. play() can be called again to replay
 * the same tips.
 */
public class TipsManager {

    private final Handler mHandler;
    private final ArrayList<TipsWindow> mTipsList = new ArrayList<>();
    private int mIndex = 0;
    private boolean mIsPlaying = false;

    public TipsManager() {
        this(null);
    }

    public TipsManager(Handler handler) {
        mHandler = handler;
    }

    public void add(TipsWindow tipsWindow) {
        mTipsList.add(tipsWindow);
    }

    public void play() {
        // A second play() while tips are showing is ignored rather than starting a parallel chain.
        if (mIsPlaying) {
            return;
        }
        mIsPlaying = true;
        mIndex = 0;
        showNext();
    }

    private void showNext() {
        if (mIndex < mTipsList.size()) {
            // mIndex moves on before show, so the callback continues from the following tip; an
            // empty list goes straight to the end branch.
            mTipsList.get(mIndex++).show(new Runnable() {
                @Override
                public void run() {
                    showNext();
                }
            });
            return;
        }
        // Cleared before the message is sent, so the handler can call play() again.
        mIsPlaying = false;
        if (mHandler != null) {
            mHandler.sendEmptyMessage(R.id.click_tips);
        }
    }
}
