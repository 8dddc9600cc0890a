/*
 * Hosts the keys page for one step of a multi-step job. It reads the job id, step number and
 * feeder id from the launching intent and places an MPRequestFragmentKeys built from them into the
 * frame.
 */
package com.lorvinex.homa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class MultiStepKeyActivity extends AppCompatActivity {
    Context mContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multistep_key);
        // Touches outside the window do not close the screen.
        setFinishOnTouchOutside(false);
        mContext = this;

        Intent lIntent = getIntent();
        long lJobId = lIntent.getLongExtra("JobId", 0);
        // The step number arrives as a long extra, so it is read as a long and narrowed to int;
        // reading it with getIntExtra would return the default 0.
        int lStepNumber = (int) lIntent.getLongExtra("StepNumber", 0);
        // The feeder id is sent as an int, so an int read matches it.
        int lMPFeederId = lIntent.getIntExtra("MPFeederId", 0);

        // A recreated screen gets its keys page back from the system, so it is added only once.
        if (savedInstanceState != null) return;
        Fragment lFragment = new MPRequestFragmentKeys(lJobId, "MPKeys", lMPFeederId, lStepNumber);
        FragmentTransaction lFTrans = getSupportFragmentManager().beginTransaction();
        lFTrans.add(R.id.frame_multistep,lFragment);
        lFTrans.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
