/*
 * Creates a fragment that keeps its layout resource id in its arguments Bundle. onCreateView
 * inflates that layout, and because the id lives in the arguments it is still there when the
 * system recreates the fragment.
 */
package com.lorvinex.taclibrary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A screen page that shows the layout it was made for.
 */
public class TACFragment extends Fragment {
    private static final String ARG_LAYOUT = "LayoutResId";

    public static TACFragment newInstance(int aLayoutResId) {
        TACFragment lFragment = new TACFragment();
        Bundle lArgs = new Bundle();
        lArgs.putInt(ARG_LAYOUT, aLayoutResId);
        lFragment.setArguments(lArgs);
        return lFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireArguments throws IllegalStateException when the fragment has no arguments, for
        // example when it was built without newInstance.
        return inflater.inflate(requireArguments().getInt(ARG_LAYOUT), container, false);
    }
}
