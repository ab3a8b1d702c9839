/*
 * Forwards Wi-Fi connectivity changes to a callback. On each network-state broadcast it reports
 * whether a Wi-Fi network is connected and, if so, its SSID. SetCallback must be called before the
 * first matching broadcast arrives, because onReceive calls the callback without a null check.
 */
package kr.co.pelvatix.mod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiReceiver extends BroadcastReceiver {
    WifiManager wifiManager = null;
    private Callback.MyEventNetworkState callback = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            boolean bConnect = networkInfo.isConnected();
            boolean isWifi = false;
            String strSSID = "";

            // A disconnected or non-Wi-Fi state is reported as (false, "").
            if (bConnect && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                isWifi = true;

                if(wifiManager == null)
                    wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // getSSID usually returns the network name wrapped in double quotes.
                strSSID = wifiInfo.getSSID();
            }

            Log.d("WifiReceiver", "Network : " + bConnect + " | Wifi :" + isWifi + "| SSID : " + strSSID);
            callback.GetStateWifi(isWifi, strSSID);
        }
    }

    public void SetCallback(Callback.MyEventNetworkState _callback) {
        callback =  _callback;
    }
}
