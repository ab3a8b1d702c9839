/*
 * Home screen with four cards that open the connect, ROI, settings and extra screens, plus two
 * labels showing Wi-Fi and device link state. onCreate builds the cards, requests location
 * permissions, prompts to turn on GPS and registers a WifiReceiver. The receiver's callback sets
 * m_bConnectedWifi and m_bConnectedMod; the device counts as connected only when Wi-Fi is up and
 * the reported string contains Define.SsidKeyMode. UpdateUiByModConnect enables the ROI and
 * settings cards only while the device is connected. onActivityResult turns the outcome of the ROI
 * and settings screens into toasts, and onDestroy unregisters the receiver registered in onCreate.
 */
package kr.co.pelvatix.mod;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code passed with the location permission request.
     */
    private final int PERMISSIONS_REQUEST_RESULT = 1;

    /**
     * Card layout IDs by position, matching viewCard, both image arrays and the cases in InitCard:
     * 0 connect, 1 ROI, 2 settings, 3 extra screen.
     */
    int m_pCardView [] = {
            R.id.card1, R.id.card2, R.id.card3, R.id.card4
    };
    View viewCard [] = new View[4];

    static SharedPreferences sharedPreferences;

    /**
     * Image per card position while the card is enabled.
     */
    int [] m_arCardEnable = {
            R.drawable.card_wifi_search,
            R.drawable.card_roi,
            R.drawable.card_set_setting,
            R.drawable.card_phone_setting
    };

    /**
     * Image per card position while the card is disabled.
     */
    int [] m_arCardDisnable = {
            R.drawable.card_wifi_search_dis,
            R.drawable.card_roi_dis,
            R.drawable.card_set_setting_dis,
            R.drawable.card_phone_setting_dis
    };

    /**
     * Both start false, so the first UI update shows disconnected and disables cards 1 and 2 until
     * the receiver reports a state.
     */
    boolean m_bConnectedMod = false;
    boolean m_bConnectedWifi = false;

    LocationManager locationManager;

    private WifiReceiver receiverWifi = null;
    private WifiManager wifiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Each view is looked up before InitCard, which reads viewCard at the same index.
        for (int idx = 0; idx < 4; idx++) {
            viewCard[idx] = findViewById(m_pCardView[idx]);
            InitCard(idx);
        }

        InsertPermissions();

        // Must be set before mOnGPSClick, which queries it.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mOnGPSClick();

        // Read by StartInitWifiCheck to get the current SSID.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        TextView textViewVersion = findViewById(R.id.textViewVersion);

        textViewVersion.setText("Version : " + getAppVersionName());

        // The callback is set before registerReceiver so that any broadcast delivered after
        // registration reaches listenerNetwork.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        receiverWifi = new WifiReceiver();
        receiverWifi.SetCallback(listenerNetwork);

        registerReceiver(receiverWifi, intentFilter);

        // Shows the disconnected state from the initial flags until the receiver reports.
        SetStateWifi(m_bConnectedWifi);
        UpdateUiByModConnect(m_bConnectedMod);
    }

    @Override
    protected void onResume() {

        Log.e("vmobile", "onResume");
        super.onResume();
    }

    @Override
    protected void onStop() {
        Log.e("vmobile", "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.e("vmobile", "onDestroy");

        // Pairs with registerReceiver in onCreate; the receiver must be unregistered before the
        // activity is destroyed.
        unregisterReceiver(receiverWifi);
        super.onDestroy();
    }

    /**
     * Returns versionName, or "" when the package lookup fails.
     */
    public String getAppVersionName() {

        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }

        return packageInfo.versionName;
    }

    /**
     * Sets a card's image, title and explanation by position and gives it a click handler that
     * starts the matching screen with a request code that onActivityResult checks. nIdx is final
     * so the listener can capture it.
     */
    private void InitCard(final int nIdx) {
        ImageButton imageButton = viewCard[nIdx].findViewById(R.id.card_image);
        imageButton.setImageResource(m_arCardEnable[nIdx]);

        TextView textViewCardTitle = viewCard[nIdx].findViewById(R.id.textViewCardTitle);
        TextView textViewCardExplain = viewCard[nIdx].findViewById(R.id.textViewCardExplain);

        switch (nIdx) {
            case 0: {
                textViewCardTitle.setText(R.string.title_connect);
                textViewCardExplain.setText(R.string.msg_explain_connect);
                break;
            }
            case 1: {
                textViewCardTitle.setText(R.string.title_roi);
                textViewCardExplain.setText(R.string.msg_explain_roi);
                break;
            }
            case 2: {
                textViewCardTitle.setText(R.string.title_setting);
                textViewCardExplain.setText(R.string.msg_explain_setting);
                break;
            }
            case 3: {
                textViewCardTitle.setText(R.string.title_etc);
                textViewCardExplain.setText(R.string.msg_explain_etc);
                break;
            }
        }

        if (nIdx == 0) {
            textViewCardTitle.setText(R.string.title_connect);
        }

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nIdx == 0) {
                    Intent regScanIntent = new Intent(MainActivity.this, DeviceConnectActivity.class);
                    startActivityForResult(regScanIntent, Define.RequestCodeConnect);
                }
                else if (nIdx == 1) {
                    Intent regRoiIntent = new Intent(MainActivity.this, DeviceRoiActivity.class);
                    startActivityForResult(regRoiIntent, Define.RequestCodeRoi);
                }
                else if (nIdx == 2) {
                    Intent regSetIntent = new Intent(MainActivity.this, DeviceSettingActivity.class);
                    startActivityForResult(regSetIntent, Define.RequestCodeSetting);
                }
                else if (nIdx == 3) {
                    Intent regEtcIntent = new Intent(MainActivity.this, EtcActivity.class);
                    startActivityForResult(regEtcIntent, Define.RequestCodeEtc);
                }
            }
        });
    }
    /**
     * Shows the Wi-Fi label as connected or disconnected with matching background.
     */
    private void SetStateWifi(boolean bConntected) {
        Button selecedButton = findViewById(R.id.labelMainStateWifi);

        if (bConntected) {
            selecedButton.setBackgroundResource(R.drawable.button_round);
            selecedButton.setText(getString(R.string.str_state_wifi) + " : " + getString(R.string.str_connected));
        }
        else {
            selecedButton.setBackgroundResource(R.drawable.button_round_disable);
            selecedButton.setText(getString(R.string.str_state_wifi) + " : " + getString(R.string.str_disconnected));
        }
    }
    /**
     * Same as SetStateWifi for the device label.
     */
    private void SetStateMod(boolean bConntected) {
        Button selecedButton = findViewById(R.id.labelMainStateMod);

        if (bConntected) {
            selecedButton.setBackgroundResource(R.drawable.button_round);
            selecedButton.setText(getString(R.string.str_state_mod) + " : " + getString(R.string.str_connected));
        }
        else {
            selecedButton.setBackgroundResource(R.drawable.button_round_disable);
            selecedButton.setText(getString(R.string.str_state_mod) + " : " + getString(R.string.str_disconnected));
        }
    }
    /**
     * setEnabled(false) also blocks clicks, so a disabled card cannot start its screen until
     * re-enabled.
     */
    private void SetEnableCard(int nPositionCardIdx, boolean bEnable) {
        ImageButton imageButton = viewCard[nPositionCardIdx].findViewById(R.id.card_image);
        LinearLayout layoutCard = viewCard[nPositionCardIdx].findViewById(R.id.card_layout);
        imageButton.setEnabled(bEnable);
        if (bEnable) {
            imageButton.setImageResource(m_arCardEnable[nPositionCardIdx]);
            layoutCard.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackgroundCard));
        }
        else {
            imageButton.setImageResource(m_arCardDisnable[nPositionCardIdx]);
            layoutCard.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackgroundCardDisable));
        }
    }
    /**
     * Requests only the location permissions not yet granted; with both granted no request is
     * made.
     */
    public void InsertPermissions(){
        ArrayList<String> mArrayPermissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mArrayPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mArrayPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!mArrayPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, mArrayPermissions.toArray(new String[mArrayPermissions.size()]), PERMISSIONS_REQUEST_RESULT);
        }
    }
    /**
     * When the GPS provider is off, shows a dialog that cannot be dismissed; its only button opens
     * location settings. With GPS on, nothing happens.
     */
    public void mOnGPSClick () {

        if( !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ){
            new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle(getString(R.string.title_alrt_gps_check))
                    .setMessage(getString(R.string.msg_gps_check))
                    .setPositiveButton(getString(R.string.str_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    startActivity(intent);

                                    // The activity ends here, so this dialog offers no way to keep
                                    // the home screen open with GPS off.
                                    finish();
                                }
                            })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Connected: all four cards enabled. Otherwise cards 0 and 3 stay usable so the user can still
     * connect or open the extra screen, while 1 and 2 are disabled.
     */
    private void UpdateUiByModConnect(boolean bModConenct) {
        //UPDATE UI
        SetStateMod(bModConenct);
        if (bModConenct) {
            //ENABLE ALL
            for (int idx = 0; idx < 4; idx++) {
                SetEnableCard(idx, true);
            }
        }
        else {
            //DISABLE ROI, CONFIG CARD
            SetEnableCard(0, true);
            SetEnableCard(1, false);
            SetEnableCard(2, false);
            SetEnableCard(3, true);
        }
    }

    /**
     * Resets both flags, then rebuilds them from the active network: Wi-Fi whose SSID contains
     * Define.SsidKeyMode sets both true, Wi-Fi with another SSID sets only the Wi-Fi flag, and
     * mobile data or no network (null info) leaves both false.
     */
    private void StartInitWifiCheck() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo myNetworkInfo = connectivityManager.getActiveNetworkInfo();

        m_bConnectedMod = false;
        m_bConnectedWifi = false;

        if (null != myNetworkInfo) {
            if (myNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                m_bConnectedWifi = true;

                String strSSID = wifiManager.getConnectionInfo().getSSID();

                Log.e("vmobile", "get strSSID : " + strSSID);
                // contains is used rather than equals, so quotes or extra text around the SSID do
                // not stop a match.
                if (strSSID.contains(Define.SsidKeyMode)) {
                    Log.e("vmobile", "contains OK ");
                    m_bConnectedMod = true;
                }
            }
        }

        SetStateWifi(m_bConnectedWifi);
        UpdateUiByModConnect(m_bConnectedMod);
    }

    /**
     * Applies the same rule as StartInitWifiCheck to values from the receiver; strMsg is read only
     * when bStateWifi is true, so it may be null otherwise.
     */
    Callback.MyEventNetworkState listenerNetwork = new Callback.MyEventNetworkState() {
        @Override
        public void GetStateWifi(boolean bStateWifi, String strMsg) {
            m_bConnectedWifi = bStateWifi;
            m_bConnectedMod = false;
            if (m_bConnectedWifi) {
                if (strMsg.contains(Define.SsidKeyMode)) {
                    Log.e("vmobile", "contains OK ");
                    m_bConnectedMod = true;
                }
            }
            SetStateWifi(m_bConnectedWifi);
            UpdateUiByModConnect(m_bConnectedMod);
        }
    };

    /**
     * The ROI and settings screens must return an Intent whose extras hold a "result" string, even
     * when cancelled, because data, its extras and strResult are used without null checks. A
     * non-OK result shows the network-failure toast only when result equals the matching failed
     * state code as a string, and the cancel toast otherwise.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String strResult = "";
        switch (requestCode) {
            // The connect and extra screens produce no toast.
            case Define.RequestCodeConnect : {
                break;
            }
            case Define.RequestCodeRoi : {
                strResult = data.getExtras().getString("result");
                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, getString(R.string.str_complete), Toast.LENGTH_LONG).show();
                }
                else {
                    String strResult2 = getString(R.string.str_cancel);
                    // With resultCode RESULT_CANCELED and result equal to
                    // String.valueOf(Define.StateSetRoiFailed), the toast shows
                    // str_failed_network.
                    if (strResult.equals(String.valueOf(Define.StateSetRoiFailed))) {
                        strResult2 = getString(R.string.str_failed_network);
                    }
                    Toast.makeText(this, strResult2, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case Define.RequestCodeSetting : {
                strResult = data.getExtras().getString("result");
                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, getString(R.string.str_complete), Toast.LENGTH_LONG).show();
                }
                else {
                    String strResult2 = getString(R.string.str_cancel);
                    // Same check for the settings screen, using Define.StateSetConfigFailed.
                    if (strResult.equals(String.valueOf(Define.StateSetConfigFailed))) {
                        strResult2 = getString(R.string.str_failed_network);
                    }
                    Toast.makeText(this, strResult2, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case Define.RequestCodeEtc : { break; }
        }
    }
}
