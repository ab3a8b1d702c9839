/*
 * Drives DeviceConnectActivity under Robolectric against a faked Wi-Fi scan. setUp joins "Home"
 * and seeds seven scan results, openScanned starts the screen and broadcasts that results are
 * ready, and row, text and icon read the recycler rows it builds. The tests expect blank and
 * repeated SSIDs to fold into five name-sorted rows. A tap on a MOD row should add and enable a
 * WifiConfiguration matching its security, and the screen should finish with a result code once
 * the joined SSID changes or the password dialog is cancelled.
 */
package kr.co.pelvatix.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/**
 * The fixed height gives the list room to lay out all five rows, since
 * findViewHolderForAdapterPosition only returns holders for laid-out positions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class DeviceConnectActivityTest {
    /**
     * The application's WifiManager, whose shadow supplies the scan results and records the
     * configured and enabled networks that the tests check.
     */
    private WifiManager wifiManager;

    @Before
    public void setUp() {
        // Joined before the screen opens so that the "Home" row is marked connected; the SSID
        // carries the quotes that WifiInfo reports.
        TestDevice.joinWifi("\"Home\"");
        wifiManager = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        // Two "Home" BSSIDs on 2.4 and 5 GHz, one blank SSID, an open "Cafe", and MOD networks
        // secured by WPA, by WEP and not at all, with levels from -50 to -100 dBm.
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "00:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
                ShadowScanResult.newInstance("Home", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -70, 5180),
                ShadowScanResult.newInstance("", "00:00:00:00:00:03", "[ESS]", -60, 2412),
                ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:04", "[ESS]", -80, 2437),
                ShadowScanResult.newInstance("MOD-0001", "00:00:00:00:00:05", "[WPA-PSK-TKIP][ESS]", -60, 2462),
                ShadowScanResult.newInstance("MOD-0002", "00:00:00:00:00:06", "[WEP][ESS]", -70, 2462),
                ShadowScanResult.newInstance("MOD-0003", "00:00:00:00:00:07", "[ESS]", -100, 2462)));
    }

    /**
     * Advances the main looper clock by 100 ms, running posted work and any delayed callbacks that
     * fall due in that window.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static DeviceConnectActivity openScanned() {
        DeviceConnectActivity activity = Robolectric.setupActivity(DeviceConnectActivity.class);
        // The activity reads the scan list when its receiver gets this broadcast; idle delivers it
        // and lets the adapter refresh.
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        return activity;
    }

    private static RecyclerView.ViewHolder row(DeviceConnectActivity activity, int position) {
        // Yields null for a position that the RecyclerView has not laid out.
        return ((RecyclerView) activity.findViewById(R.id.recycleview_wifi)).findViewHolderForAdapterPosition(position);
    }

    private static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    private static int icon(RecyclerView.ViewHolder row) {
        // getCreatedFromResId reports the drawable resource the ImageView was set from, so icons
        // can be compared as R.drawable ids.
        return shadowOf(((ImageView) row.itemView.findViewById(R.id.item_img)).getDrawable()).getCreatedFromResId();
    }

    /** Waits, in real time, for the connection poll thread to end the screen. */
    private static void awaitFinish(Activity activity) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds, before the assertion below fails.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            // Each round idles the main looper so that work posted from the other thread gets to
            // run.
            idle();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listsScannedNetworksAndJoinsTheModOne() throws Exception {
        DeviceConnectActivity activity = openScanned();
        RecyclerView list = activity.findViewById(R.id.recycleview_wifi);
        // Seven results give five rows: the blank SSID is dropped and the two "Home" BSSIDs show
        // as one row.
        assertEquals(5, list.getAdapter().getItemCount());
        String[] names = {"Cafe", "Home", "MOD-0001", "MOD-0002", "MOD-0003"};
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], text(row(activity, i), R.id.item_title_main));
        }
        // Row 1 is "Home", the joined network; the unjoined "Cafe" has an empty subtitle.
        assertEquals("connected", text(row(activity, 1), R.id.item_title_sub));
        assertEquals("", text(row(activity, 0), R.id.item_title_sub));
        // The host reports every network at full level.
        assertEquals(R.drawable.signal_wifi_100, icon(row(activity, 0)));
        // "Home" is WPA2, so it gets the lock variant of the icon; the open "Cafe" does not.
        assertEquals(R.drawable.signal_wifi_lock_100, icon(row(activity, 1)));

        // Row 2 is MOD-0001, whose WPA-PSK capability should give a quoted SSID and WPA_PSK key
        // management.
        row(activity, 2).itemView.performClick();
        WifiConfiguration added = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"MOD-0001\"", added.SSID);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // The network that was just added must also be the one that was enabled.
        assertEquals(added.networkId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);

        // Moving the connection to MOD-0001 is what ends the screen with RESULT_OK and result
        // "101".
        TestDevice.joinWifi("\"MOD-0001\"");
        awaitFinish(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("101", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void modOnlySwitchAndRowsThatGiveAToast() {
        // Joined to MOD-0001 with the MOD-only switch on, three rows remain; MOD-0001 comes first,
        // is marked connected, and tapping it only raises a toast.
        TestDevice.joinWifi("\"MOD-0001\"");
        DeviceConnectActivity activity = openScanned();
        RecyclerView list = activity.findViewById(R.id.recycleview_wifi);
        ((SwitchCompat) activity.findViewById(R.id.switchMod)).setChecked(true);
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("connected", text(row(activity, 0), R.id.item_title_sub));
        row(activity, 0).itemView.performClick();
        assertEquals("Already connected to this MOD network.", ShadowToast.getTextOfLatestToast());

        ((SwitchCompat) activity.findViewById(R.id.switchMod)).setChecked(false);
        // With the switch off, row 0 is "Cafe" again; tapping a network that is not a MOD network
        // toasts and adds no configuration.
        idle();
        row(activity, 0).itemView.performClick();
        assertEquals("This is not a MOD network.", ShadowToast.getTextOfLatestToast());
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());

        // Leaving by back while joined to a MOD network sets result "101".
        activity.onBackPressed();
        assertEquals("101", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void leavingReleasesTheScanReceiver() {
        // Setup and then destroy: any receiver registered while the screen was open must be gone
        // afterwards.
        Robolectric.buildActivity(DeviceConnectActivity.class).setup().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void wifiSwitchTurnsWifiAndScanOff() {
        DeviceConnectActivity activity = openScanned();
        ((SwitchCompat) activity.findViewById(R.id.switchWifi)).setChecked(false);
        // Switching Wi-Fi off goes through WifiManager and also disables the scan button and
        // relabels the state text.
        assertEquals(false, wifiManager.isWifiEnabled());
        assertEquals(false, activity.findViewById(R.id.btnScan).isEnabled());
        assertEquals("Wi-Fi off", ((TextView) activity.findViewById(R.id.textWifi)).getText().toString());
    }

    /**
     * Opens a fresh screen, taps the given row, cancels the password dialog and expects result
     * "103", returning the configuration that the tap added.
     */
    private WifiConfiguration tapAndCancel(int position) throws Exception {
        DeviceConnectActivity activity = openScanned();
        row(activity, position).itemView.performClick();
        idle();
        // Takes the last entry because an earlier call in the same test leaves its own
        // configuration in the list.
        WifiConfiguration added = wifiManager.getConfiguredNetworks().get(wifiManager.getConfiguredNetworks().size() - 1);
        TestDevice.pressButton(DialogInterface.BUTTON_NEGATIVE);
        awaitFinish(activity);
        assertEquals("103", shadowOf(activity).getResultIntent().getStringExtra("result"));
        return added;
    }

    @Test
    public void wepAndOpenNetworksAreConfiguredAndCancelGives103() throws Exception {
        // Row 3 is MOD-0002, which scanned as WEP, so the stored entry should carry a WEP-104
        // group cipher and a first key slot.
        WifiConfiguration wep = tapAndCancel(3);
        assertEquals("\"MOD-0002\"", wep.SSID);
        assertTrue(wep.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104));
        assertEquals("\"\"", wep.wepKeys[0]);

        WifiConfiguration open = tapAndCancel(4);
        assertEquals("\"MOD-0003\"", open.SSID);
        // Row 4, MOD-0003, is open: key management NONE and no WEP key set.
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals(null, open.wepKeys[0]);
    }
}
