/*
 * Tests MainActivity. The home screen shows four titled cards, the version and a disconnected MOD
 * label, and its ROI card image stays disabled until a NETWORK_STATE_CHANGED broadcast reports a
 * connected Wi-Fi with a MOD-named SSID. The settings card then starts DeviceSettingActivity. With
 * GPS off, the screen requests both location permissions, and the positive button of its dialog
 * opens location settings and finishes the screen.
 */
package kr.co.pelvatix.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The order must match the order in which the activity requests them, since the lists are
     * compared with equals.
     */
    private static final List<String> PERMISSIONS =
            Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);

    @Test
    public void homeScreenShowsCardsAndFollowsTheModNetwork() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        int[] cards = {R.id.card1, R.id.card2, R.id.card3, R.id.card4};
        String[] titles = {"Connect", "ROI", "Settings", "Options"};
        for (int i = 0; i < 4; i++) {
            TextView title = activity.findViewById(cards[i]).findViewById(R.id.textViewCardTitle);
            assertEquals(titles[i], title.getText().toString());
        }
        assertEquals("Version : 1.0", ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString());
        assertEquals("MOD : disconnected", ((Button) activity.findViewById(R.id.labelMainStateMod)).getText().toString());
        // The ROI card stays disabled while no MOD network is joined.
        assertFalse(activity.findViewById(R.id.card2).findViewById(R.id.card_image).isEnabled());

        WifiManager wifiManager = activity.getApplicationContext().getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("MOD-0001");
        // The connection info must be set before the broadcast so that the receiver reads the MOD
        // SSID.
        shadowOf(wifiManager).setConnectionInfo(info);
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The extra reports a connected Wi-Fi network; idle delivers the broadcast to the
        // activity's receiver.
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("MOD : connected", ((Button) activity.findViewById(R.id.labelMainStateMod)).getText().toString());
        assertTrue(activity.findViewById(R.id.card2).findViewById(R.id.card_image).isEnabled());
        activity.findViewById(R.id.card3).findViewById(R.id.card_image).performClick();
        assertEquals(DeviceSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void asksForLocationAndWithGpsOffItsDialogOpensLocationSettings() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // GPS is turned off before launch, so creating the screen leads to the location dialog.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Both coarse and fine location are requested, in that order.
        assertEquals(PERMISSIONS, Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the system location settings and finishes the home screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }
}
