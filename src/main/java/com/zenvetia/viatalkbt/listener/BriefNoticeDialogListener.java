/*
 * Callbacks a dialog raises for black-screen toggles, quit and stop events, page-change swipes and
 * pointer actions.
 */
package com.zenvetia.viatalkbt.listener;

public interface BriefNoticeDialogListener {
    void onBlackButtonClick(boolean isBlack);

    void onQuitButtonClick(int startEnd);
    void onDialogStop(int startEnd);
    void onPageChangedGesture(boolean isLeft);

    void onPointingAction(int pointingx, int pointingy, int downupMove, int brushType);
}
