/*
 * Lists nearby Wi-Fi networks and joins one whose SSID contains Define.SsidKeyMode, then tells the
 * calling screen whether the phone ended up on that network. onCreate wires the views, registers
 * the broadcast receiver and scans at once if Wi-Fi is already active; the receiver turns scan
 * results into the sorted, de-duplicated ItemWifi rows through TolistScanData. Tapping a row runs
 * listenerWifi and then connectWiFi, which adds and enables a WifiConfiguration and starts
 * QueryThreadCheck. That thread checks CheckDevice_N_Wifi once a second and updates a modal
 * dialog, then finishes the activity with an OK or failed result. m_bScanStart, m_strCheckSSID and
 * m_bThreadExit are shared by the UI thread, the receiver and the polling thread.
 */
package kr.co.pelvatix.mod;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceConnectActivity extends AppCompatActivity {
    private SharedPreferences sharedPreferences = null;

    /**
     * Latest raw scan results. Null until the first accepted SCAN_RESULTS_AVAILABLE broadcast, and
     * UpdateList does nothing while it is null.
     */
    private List<ScanResult> scanDatas = null;

    private TextView titleWifi = null;
    private SwitchCompat switchWifi = null;
    private SwitchCompat switchModOnly = null;

    private MaterialButton btnScan = null;

    /**
     * SSID that was connected when the screen opened, with its quotes removed. It stays "" unless
     * the active network was Wi-Fi, and a row whose SSID equals it gets the "connected" state
     * text.
     */
    private String m_strSsidCurrnetConect = "";

    /**
     * When true, TolistScanData keeps only SSIDs containing Define.SsidKeyMode. It starts from the
     * saved preference and then follows the switch.
     */
    private boolean m_bViewModOnly;
    /**
     * Set by WifiScan just before startScan. Cleared once results are processed or the check
     * dialog is cancelled. While it is false the receiver ignores every broadcast, so scans this
     * screen did not ask for are dropped.
     */
    private boolean m_bScanStart;

    private WifiManager wifiManager;
    /**
     * Backs the adapter. Tap positions index straight into it, so each change is followed by
     * notifyDataSetChanged.
     */
    private ArrayList<ItemWifi> mArrayList;
    private CustomAdapter mAdapter;

    private DeviceConfig mDeviceConfig;
    /**
     * Created once in onCreate and reused for every connection attempt. It is shown, updated and
     * dismissed from the polling thread through runOnUiThread.
     */
    public AlertDialog mTryToCheckWifi = null;
    public int m_nWifiCheckCnt = 0;
    /**
     * Set by the dialog's Cancel button and read by QueryThreadCheck once per second.
     * StartCheckWifi resets it for each new attempt.
     */
    public boolean m_bThreadExit = false;
    /**
     * Raw SSID of the network being joined, set by connectWiFi and polled by QueryThreadCheck.
     */
    public String m_strCheckSSID = "";
    /**
     * Built on the polling thread and read later inside a posted runnable.
     */
    public String mStrMsgCheckWifi = "";

    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_connect_activity);
        this.setTitle(getString(R.string.title_connect));

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        titleWifi = findViewById(R.id.textWifi);
        switchWifi = findViewById(R.id.switchWifi);
        btnScan = findViewById(R.id.btnScan);

        switchModOnly = findViewById(R.id.switchMod);
        // If the preference was never saved, m_bViewModOnly keeps its default of false.
        if (sharedPreferences.contains("switch_pref_key_etc_mod_view_mod")) {
            m_bViewModOnly = sharedPreferences.getBoolean("switch_pref_key_etc_mod_view_mod", false);
        }
        switchModOnly.setChecked(m_bViewModOnly);

        MaterialToolbar myToolbar = findViewById(R.id.topAppBarConnect);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's back arrow ends the screen with the same OK result as the back
                // key.
                ExitActivity(Define.StateSetConnectOK);
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recycleview_wifi);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(mLinearLayoutManager);
        mArrayList = new ArrayList<>();

        mAdapter = new CustomAdapter(mArrayList);
        // The adapter reports row taps with the adapter position, which listenerWifi uses as an
        // index into mArrayList.
        mAdapter.SetCallback(listenerWifi);

        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
                mLinearLayoutManager.getOrientation()));

        // WiFi관련 부분
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Registered once for the screen's life and released in onDestroy.
        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(receiver, intentFilter);

        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scanning is only allowed while the Wi-Fi switch is on; otherwise a toast asks
                // the user to turn it on.
                if (switchWifi.isChecked()) {
                    WifiScan();
                }
                else {
                    Toast.makeText(DeviceConnectActivity.this, getString(R.string.msg_wifi_scannig_switch_on), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Only an active network changes the initial switch state. With no active network, the
        // switch and the scan button keep their layout defaults.
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (activeNetwork != null) { // connected to the internet
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiInfo info = wifiManager.getConnectionInfo();
                // getSSID returns the name wrapped in quotes, while ScanResult.SSID has none.
                // Stripping them lets the two be compared, e.g. "\"Home\"" becomes Home.
                m_strSsidCurrnetConect = info.getSSID().replace("\"", "");
                titleWifi.setText(getString(R.string.connect_wifi_on));
                // Set before the switch listener is attached further down. That way this initial
                // state neither toggles the radio nor starts a second scan.
                switchWifi.setChecked(true);
                btnScan.setEnabled(true);

                WifiScan();
            }
            else {
                titleWifi.setText(getString(R.string.connect_wifi_off));
                switchWifi.setChecked(false);
                btnScan.setEnabled(false);
            }
        }

        switchWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                // Turning the switch on enables the radio and rescans at once; turning it off
                // disables the radio and the scan button.
                if (bChecked) {
                    titleWifi.setText(getString(R.string.connect_wifi_on));
                    wifiManager.setWifiEnabled(true);
                    btnScan.setEnabled(true);

                    WifiScan();
                }
                else {
                    titleWifi.setText(getString(R.string.connect_wifi_off));
                    wifiManager.setWifiEnabled(false);
                    btnScan.setEnabled(false);
                }
            }
        });

        switchModOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                // Re-filters the cached scan results without scanning again.
                m_bViewModOnly = bChecked;
                UpdateList();
            }
        });

        MakeTryDlgCheckWifi();
    }

    /**
     * Rebuilds the rows from cached scanDatas, so it has no effect before the first scan has
     * delivered results.
     */
    private void UpdateList() {
        if (scanDatas != null) {
            TolistScanData(m_bViewModOnly);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void WifiListClear() {
        mArrayList.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The list is emptied first so stale rows are not tapped while the scan runs. The flag is set
     * before startScan so the receiver accepts the result broadcast, and that broadcast closes the
     * waiting indicator through Define.WaitEnd.
     */
    private void WifiScan() {
        WifiListClear();

        m_bScanStart = true;
        wifiManager.startScan();

        Define.Wait(this, Define._eProgressState.WaitScanning);
    }

    /**
     * Rebuilds mArrayList from scanDatas. Hidden networks with an empty SSID are skipped, and in
     * mod-only mode so are non-mod SSIDs. When several access points share a name, only the first
     * one in scan order is kept. The rows are then sorted by ItemWifi's own ordering. Callers must
     * notify the adapter afterwards.
     */
    private void TolistScanData(boolean bViewModOnly) {
        mArrayList.clear();
        String strLevel = "";
        Log.e("vmobile", "onReceive SCAN_RESULTS_AVAILABLE_ACTION [" + scanDatas.size() + "]");
        for (ScanResult scanResult : scanDatas) {
            String strSsid = scanResult.SSID;
            String strSecurity = "";
            String strStateText = "";

            if (strSsid.equals("")) {
                continue;
            }

            if ((bViewModOnly) && !strSsid.contains(Define.SsidKeyMode)) {
                continue;
            }

            // detect the security level
            strSecurity = scanResult.capabilities;
            // Maps the RSSI into five buckets, 0 for weakest up to 4 for strongest, which
            // GetWifiImg turns into an icon.
            int level = WifiManager.calculateSignalLevel(scanResult.level, 5);
            int nImgId = GetWifiImg(strSecurity, level);

            // The comparison uses the name captured in onCreate, so the state text does not follow
            // connection changes made later.
            if (strSsid.equals(m_strSsidCurrnetConect)) {
                strStateText = getString(R.string.str_connected);
            }

            boolean isIncluded = false;

            for (ItemWifi i : mArrayList) {
                if (i.getSSID().equals(strSsid)) {
                    isIncluded = true;
                    break;
                }
            }

            // 이미 검색된 SSID는 중복하여 표시하지 않는다.
            if (!isIncluded) {
                strLevel = String.format("Wifi [%d] [%s]", level, strSsid);
                Log.e("vmobile", strLevel);
                ItemWifi wifiAdd = new ItemWifi(nImgId, strSsid, strStateText, scanResult);
                mArrayList.add(wifiAdd);
            }
        }
        Collections.sort(mArrayList);
    }

    /**
     * A network counts as locked when its capabilities mention WEP or WPA; WPA2 already contains
     * "WPA". Levels 4, 3, 2 and 1 map to the 100, 70, 50 and 30 icons. For example,
     * "[WPA2-PSK-CCMP][ESS]" at level 3 gives signal_wifi_lock_070. Level 0, or any other value,
     * falls through to signal_wifi_000 for both locked and open networks.
     */
    private int GetWifiImg(String strSecurity, int level) {
        boolean bLock = strSecurity.contains("WEP") || strSecurity.contains("WPA") || strSecurity.contains("WPA2");

        if (bLock) {
            if (level == 4) {
                return R.drawable.signal_wifi_lock_100;
            }

            if (level == 3) {
                return R.drawable.signal_wifi_lock_070;
            }

            if (level == 2) {
                return R.drawable.signal_wifi_lock_050;
            }

            if (level == 1) {
                return R.drawable.signal_wifi_lock_030;
            }
        }
        else {
            if (level == 4) {
                return R.drawable.signal_wifi_100;
            }

            if (level == 3) {
                return R.drawable.signal_wifi_070;
            }

            if (level == 2) {
                return R.drawable.signal_wifi_050;
            }

            if (level == 1) {
                return R.drawable.signal_wifi_030;
            }
        }

        return R.drawable.signal_wifi_000;
    }


    /**
     * Only mod SSIDs may be joined. A tap on the network that is already connected just shows a
     * toast. Any other mod network is joined with an empty password.
     */
    Callback.MyEventWifi listenerWifi = new Callback.MyEventWifi() {
        @Override
        public void onItemSelected(View v, int position) {
            ItemWifi itemWifi = mArrayList.get(position);
            String strSsid = itemWifi.getSSID();

            if (!strSsid.contains(Define.SsidKeyMode)) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_wifi_not_mod), Toast.LENGTH_SHORT).show();
                return;
            }

            if (CheckDevice_N_Wifi(strSsid)) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_wifi_already_mod), Toast.LENGTH_SHORT).show();
                return;
            }

            connectWiFi(itemWifi.getScanResult(), "");
        }
    };

    /**
     * Builds a WifiConfiguration from the scan capabilities. WEP is tested first, then WPA (which
     * also matches WPA2), and anything else is treated as open. The SSID is wrapped in quotes, the
     * form this API uses for plain-text names. The addNetwork result is only logged; the code then
     * searches the saved networks for that quoted name. If no entry matches, no polling starts and
     * the screen stays open. Any exception finishes the screen with the failed result.
     */
    public void connectWiFi(ScanResult result, String wiFiPassword) {
        try {
            Log.e("vmobile", "Item clicked, SSID " + result.SSID + " Security : " + result.capabilities);
            m_strCheckSSID = result.SSID;

            WifiConfiguration wc = new WifiConfiguration();
            wc.SSID = "\"".concat(m_strCheckSSID).concat("\"");
            wc.status = WifiConfiguration.Status.DISABLED;
            wc.priority = 40;

            if (result.capabilities.toUpperCase().contains("WEP")) {
                Log.e("vmobile", "Configuring WEP");
                wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

                // An all-hex password is stored raw as a hex key, and anything else is quoted as
                // an ASCII key. For example, "0A1B2C3D4E" stays as is, while "key!!" becomes
                // "\"key!!\"". An empty password fails the regex, because + needs at least one
                // character, and so becomes "\"\"".
                if (wiFiPassword.matches("^[0-9a-fA-F]+$")) {
                    wc.wepKeys[0] = wiFiPassword;
                }
                else {
                    wc.wepKeys[0] = "\"".concat(wiFiPassword).concat("\"");
                }

                // Transmits with key slot 0, the only slot that is filled.
                wc.wepTxKeyIndex = 0;

            }
            else if (result.capabilities.toUpperCase().contains("WPA")) {
                Log.e("vmobile", "Configuring WPA");
                wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                // The quotes mark the value as a passphrase rather than a raw hex key.
                wc.preSharedKey = "\"" + wiFiPassword + "\"";

            }
            else {
                Log.e("vmobile", "Configuring OPEN network");
                wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wc.allowedAuthAlgorithms.clear();
                wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            }

            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);

            int res = wm.addNetwork(wc);
            Log.e("vmobile", "Add result " + res);
            List<WifiConfiguration> list = wm.getConfiguredNetworks();

            // Matches the same quoted form given to wc.SSID. The break stops after the first
            // match, so only one polling thread is started.
            for (WifiConfiguration i : list) {
                if (i.SSID != null && i.SSID.equals("\"".concat(m_strCheckSSID).concat("\""))) {
                    wm.disconnect();
                    // Passing true tells WifiManager to disable the other saved networks, so the
                    // device attaches to this one.
                    wm.enableNetwork(i.networkId, true);
                    wm.reconnect();
                    StartCheckWifi();
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            ExitActivity(Define.StateSetConnectFailed);
        }
    }

    /**
     * The status is sent back as a string in the "result" extra. StateSetConnectOK maps to
     * RESULT_OK and every other status to RESULT_CANCELED. This runs on the UI thread and also at
     * the end of QueryThreadCheck.
     */
    private void ExitActivity(int nResult) {
        Intent intent = new Intent();
        intent.putExtra("result", String.valueOf(nResult));

        if (nResult == Define.StateSetConnectOK) {
            setResult(RESULT_OK, intent);
        }
        else {
            setResult(RESULT_CANCELED, intent);
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        // ExitActivity sets the result and calls finish before the default back handling runs.
        ExitActivity(Define.StateSetConnectOK);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the single registerReceiver call in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are processed only while a scan started from this screen is pending.
            // Network-state changes are logged and nothing more.
            if (!m_bScanStart) {
                return;
            }

            String action = intent.getAction();
            Log.e("vmobile", "onReceive start : " + action + "\n");

            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Reads the results, rebuilds the rows and closes the waiting indicator. Clearing
                // the flag makes later scan broadcasts ignored until the next WifiScan.
                scanDatas = wifiManager.getScanResults();
                TolistScanData(m_bViewModOnly);
                mAdapter.notifyDataSetChanged();

                Define.WaitEnd();
                m_bScanStart = false;
            }
            else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                Log.e("vmobile", "NETWORK_STATE_CHANGED_ACTION: ");
            }

            Log.e("vmobile", "onReceive End : " + action + "\n");
        }
    };


    /**
     * Returns true only when the active network is Wi-Fi and its SSID, with quotes removed, equals
     * strSSID exactly. For example, a connection to "\"Home\"" matches Home but not Home2. It is
     * called on the UI thread by the tap handler and on the polling thread every second.
     */
    public boolean CheckDevice_N_Wifi(String strSSID) {
        Log.e("vmobile", "strSSID : " + strSSID);
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (activeNetwork != null) { // connected to the internet
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                String strSSIDCheck = wifiManager.getConnectionInfo().getSSID();
                Log.e("vmobile", "get strSSID : " + strSSIDCheck);
                // The connected SSID still carries its quotes, which are stripped before it is
                // compared whole.
                if (strSSIDCheck.replace("\"", "").equals(strSSID)) {
                    Log.e("vmobile", "contains OK ");
                    return true;
                }
                else {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside touches; only Cancel closes it. Cancel
     * sets the exit flag, so the polling thread stops at its next tick and the screen finishes
     * with the failed result.
     */
    private void MakeTryDlgCheckWifi() {
        mTryToCheckWifi = new AlertDialog.Builder(this).setMessage(getString(R.string.msg_wifi_connect_check)).setCancelable(false)
                .setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        m_bThreadExit = true; // 쓰레드 종료 변수
                        Log.e("vmobile", " cancel ");
                        Toast.makeText(getApplicationContext(), getString(R.string.str_cancel), Toast.LENGTH_SHORT).show();
                        m_bScanStart = false;
                    }
                })
                .create();
    }

    /**
     * Posted to the UI thread so that callers on any thread can use it.
     */
    public void ShowTryDlgCheckWifi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTryToCheckWifi.show();
            }
        });
    }

    /**
     * Called from the polling thread, so the dismiss is posted to the UI thread.
     */
    public void HideTryDlgCheckWifi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTryToCheckWifi.dismiss();
            }
        });
    }

    /**
     * An empty strSsid gives the plain message, -1 drops the counter, and anything else gives
     * "[SSID] message  n/20 sec", e.g. 5/20. The 20 is Define._LIMIT_WIFI_CHECK_SEC, which
     * QueryThreadCheck counts to.
     */
    public void MsgTryDlgCheckWifi(String strSsid, int nCurCount) {
        Log.e("vmobile", "MsgTryDlgCheckWifi start");
        mStrMsgCheckWifi = "";

        // An empty SSID gives the bare message. Otherwise the SSID is prefixed, and a count of -1
        // leaves out the counter.
        if (strSsid.isEmpty()) {
            mStrMsgCheckWifi = getString(R.string.msg_wifi_connect_check);
        }
        else if (nCurCount == -1) {
            mStrMsgCheckWifi = String.format("[%s]%s", strSsid, getString(R.string.msg_wifi_connect_check));
        }
        else {
            mStrMsgCheckWifi = String.format("[%s] %s  %d/%d %s", strSsid, getString(R.string.msg_wifi_connect_check), nCurCount,
                    Define._LIMIT_WIFI_CHECK_SEC, getString(R.string.str_sec));
        }

        if (!mStrMsgCheckWifi.isEmpty()) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The field is read when the runnable runs, not when it is posted, so a newer
                    // call can replace the text first and the latest message is the one shown.
                    mTryToCheckWifi.setMessage(mStrMsgCheckWifi);
                }
            });
        }

        Log.e("vmobile", "MsgTryDlgCheckWifi end");
    }

    /**
     * The exit flag is reset before the thread starts, so a Cancel from an earlier attempt does
     * not stop the new one.
     */
    private void StartCheckWifi() {
        ShowTryDlgCheckWifi();

        m_nWifiCheckCnt = 0;
        m_bThreadExit = false;

        QueryThreadCheck mThreadCheck = new QueryThreadCheck();
        mThreadCheck.start();
    }

    /**
     * Sleeps one second before each check, so the first check happens after about a second, and it
     * makes at most Define._LIMIT_WIFI_CHECK_SEC checks. Each tick tests the cancel flag, then the
     * connection, then updates the counter text. With a limit of 20, a match on the third check
     * exits OK after about 3 s, while no match shows 1/20 through 20/20 and then exits failed. An
     * interrupted sleep also ends the loop as a failure.
     */
    class QueryThreadCheck extends Thread {
        public void run() {
            boolean bConnect = false;
            int nCnt = 0;

            for (int i = 0; i < Define._LIMIT_WIFI_CHECK_SEC; i++) {
                try {
                    Thread.sleep(1000);
                }
                catch (Exception e) {
                    break;
                }

                nCnt = i + 1;

                if (m_bThreadExit) {
                    break;
                }

                if (CheckDevice_N_Wifi(m_strCheckSSID)) {
                    bConnect = true;
                    break;
                }
                MsgTryDlgCheckWifi(m_strCheckSSID, nCnt);
            }

            // The dialog is hidden for every outcome before the activity finishes.
            HideTryDlgCheckWifi();

            if (bConnect) {
                ExitActivity(Define.StateSetConnectOK);
            }
            else {
                ExitActivity(Define.StateSetConnectFailed);
            }
        }
    }
}
