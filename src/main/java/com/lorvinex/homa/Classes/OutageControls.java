/*
 * Holds a view and a Bundle of its data. SaveDataToBundle returns that same Bundle, creating an
 * empty one if it is null, and LoadDataFromBundle copies a given Bundle's entries into it.
 */
package com.lorvinex.homa.Classes;

import android.os.Bundle;
import android.view.View;

public class OutageControls {
    protected View mView;
    public Bundle mData;

    public OutageControls(View aView) {
        mData = new Bundle();
        mView = aView;
    }

    public OutageControls(View aView, Bundle aBundle) {
        mData = aBundle;
        mView = aView;
    }

    public Bundle SaveDataToBundle() {
        if (mData == null)
            mData = new Bundle();
        return mData;
    }

    public void LoadDataFromBundle(Bundle aBundle) {
        if (aBundle != null)
            mData.putAll(aBundle);
    }
}
