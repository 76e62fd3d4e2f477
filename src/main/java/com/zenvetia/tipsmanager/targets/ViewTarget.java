/*
 * Holds a view id and one lookup scope, and resolves the view again on every getView call, so a
 * view that is inflated after the target is built is still found. The root-view constructor does
 * not store its Context argument.
 */
package com.zenvetia.tipsmanager.targets;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * The view a tip points at, looked up by id when the tip is shown: in the activity's content, or
 * under the given root view.
 */
public class ViewTarget {

    private final int mViewId;
    private final Activity mActivity;
    private final View mRoot;

    public ViewTarget(int viewId, Activity activity) {
        mViewId = viewId;
        mActivity = activity;
        mRoot = null;
    }

    public ViewTarget(int viewId, Context context, View root) {
        mViewId = viewId;
        mActivity = null;
        mRoot = root;
    }

    /**
     * The target view, or null when it cannot be found.
     */
    public View getView() {
        // The root is checked first. With neither a root nor an activity, for example a null
        // activity passed to the first constructor, the result is null.
        if (mRoot != null) {
            return mRoot.findViewById(mViewId);
        }
        return mActivity != null ? mActivity.findViewById(mViewId) : null;
    }
}
