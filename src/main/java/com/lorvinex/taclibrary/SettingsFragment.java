/*
 * Preference fragment that only calls the base onCreate and loads no preferences itself.
 */
package com.lorvinex.taclibrary;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
