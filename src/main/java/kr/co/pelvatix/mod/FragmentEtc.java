/*
 * Shows a preference screen loaded from the etc_fragment resource; no code reads or changes its
 * values.
 */
package kr.co.pelvatix.mod;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class FragmentEtc extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.etc_fragment);
    }
}
