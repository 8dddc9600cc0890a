package com.lorvinex.taclibrary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * The dial pad of InCallScreenActivity. Its buttons call the activity's onDigitClick,
 * onCallClick and onDeclineClick from the layout.
 */
public class DialpadFragment extends Fragment {
    View mView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_dialpad, container, false);
        return mView;
    }
}
