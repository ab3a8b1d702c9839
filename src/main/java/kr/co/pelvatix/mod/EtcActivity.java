/*
 * Shows the miscellaneous options screen from its layout and closes when the toolbar's navigation
 * icon is tapped.
 */
package kr.co.pelvatix.mod;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

public class EtcActivity extends AppCompatActivity {
    /**
     * Default shared preferences, the same store from which the device screens read their
     * back-press option.
     */
    private SharedPreferences sharedPreferences = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.etc_activity);
        setTitle(getString(R.string.title_etc));

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        MaterialToolbar topAppBar = findViewById(R.id.topAppBarEtc);
        topAppBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
