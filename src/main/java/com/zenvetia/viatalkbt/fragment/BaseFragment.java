/*
 * Declares the operations each content fragment must implement, so a host can refresh it, pass key
 * presses to it, and read or set its output text and mode.
 */
package com.zenvetia.viatalkbt.fragment;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    public abstract void updateContent();

    public abstract boolean onKeyDown(int keyCode);
    public abstract void clearOutputText();
    public abstract void showKeyboard();
    public abstract void showDialog(int resId);
    public abstract void setMode(int mode);
    public abstract String getOutText();
    public abstract void setOutText(String s);
}
