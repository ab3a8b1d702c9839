/*
 * Tests EtcActivity. Clicking the first two rows of its preference list turns on two switch
 * preferences kept in the default SharedPreferences, and pressing the toolbar's image button
 * finishes the screen. A DeviceConnectActivity opened afterwards starts with its MOD-only switch
 * already on, read from the stored preference.
 */
package kr.co.pelvatix.mod;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EtcActivityTest {
    @Test
    public void switchesAreKeptAndModOnlyStartsConnectNarrowed() {
        EtcActivity activity = Robolectric.setupActivity(EtcActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.frag_etc);
        // android.R.id.list is the ListView that PreferenceFragment shows its preferences in.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int position = 0; position < 2; position++) {
            // performItemClick with a freshly built row view acts like a tap, toggling each switch
            // from off to on.
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("switch_pref_key_etc_mod_view_mod", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("switch_pref_key_etc_mod_backpressed_apply", false));

        ViewGroup toolbar = activity.findViewById(R.id.topAppBarEtc);
        // Clicks every ImageButton in the toolbar; the navigation button is one of them and closes
        // the screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) child.performClick();
        }
        assertTrue(activity.isFinishing());

        // A new connect screen reads the view_mod preference set above.
        DeviceConnectActivity connect = Robolectric.setupActivity(DeviceConnectActivity.class);
        assertTrue(((SwitchCompat) connect.findViewById(R.id.switchMod)).isChecked());
    }
}
