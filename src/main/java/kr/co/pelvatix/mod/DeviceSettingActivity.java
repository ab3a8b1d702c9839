/*
 * Edits the device's general settings through the FragmentDeviceSetting in the layout. When
 * CheckMod finds the device's Wi-Fi, onCreate fetches the config as JSON; listenerSetting parses
 * it into m_config and hands it to the fragment. Leaving either posts the fragment's config
 * directly or asks first, depending on the stored back-press preference, and the post is skipped
 * when nothing has changed. Each exit returns a "result" code as a string, together with RESULT_OK
 * or RESULT_CANCELED.
 */
package kr.co.pelvatix.mod;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

public class DeviceSettingActivity extends AppCompatActivity {

    /**
     * Config as fetched, null until the GET succeeds; SetDeviceConfig checks for null before
     * comparing.
     */
    private DeviceConfig m_config = null;
    /**
     * Fragment found by id in the layout; it may be null, which GetString checks.
     */
    private FragmentDeviceSetting m_deviceFrag = null;
    private WifiManager wifiManager;

    /**
     * When true, leaving posts any changes without the save dialog; it is read once, in onCreate.
     */
    private boolean m_bOnBackPressedAutoSendData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_setting_activity);
        setTitle(getString(R.string.title_setting));

        LoadEtcOption();

        // Looked up with the framework getFragmentManager, not getSupportFragmentManager.
        m_deviceFrag =
                (FragmentDeviceSetting) getFragmentManager().findFragmentById(R.id.frag_setting);

        // Must come after the lookup, because the reply handler passes the config to m_deviceFrag.
        GetDeviecConfig();

        MaterialToolbar topAppBar = findViewById(R.id.topAppBarSetting);
        // The toolbar's back arrow takes the same path as onBackPressed.
        topAppBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_bOnBackPressedAutoSendData)
                    SetDeviceConfig();
                else
                    AlertDialogBackPress();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (m_bOnBackPressedAutoSendData)
            SetDeviceConfig();
        else
            AlertDialogBackPress();
    }

    private void LoadEtcOption() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Without the key the field keeps false, so the save dialog is the default.
        if (pref.contains("switch_pref_key_etc_mod_backpressed_apply")) {
            m_bOnBackPressedAutoSendData = pref.getBoolean("switch_pref_key_etc_mod_backpressed_apply",
                    false);
        }
    }

    /**
     * Gives RESULT_OK only when the code's last two digits are 01; 302 % 100 = 2, so
     * StateSetConfigCancel gives RESULT_CANCELED.
     */
    private void ExitActivity(int nResult) {
        Intent intent = new Intent();
        intent.putExtra("result", String.valueOf(nResult));

        if (nResult % 100 == 1)
            setResult(RESULT_OK, intent);
        else
            setResult(RESULT_CANCELED, intent);

        finish();
    }

    private void SetDeviceConfig() {
        // Before the fetched config has arrived nothing can have changed, so it leaves with 302.
        if (m_config == null) {
            ExitActivity(Define.StateSetConfigCancel);
            return;
        }

        // The fragment's current config is compared with m_config through their ToString output.
        DeviceConfig config = m_deviceFrag.GetConfig();

        String resultSetting = config.ToString();

        // The config is posted only when its serialized form differs from the fetched one;
        // otherwise a toast is shown and the activity exits with 302.
        if (!m_config.ToString().equals(resultSetting)) {
            String szUrl = String.format("http://%s:%s/info.cgi?mode=store",
                    Define.ConnectIp, Define.ConnectPort);

            RequestJson json = new RequestJson(listenerSetting, Define._eModeHttp.SEND.toString());
            json.SetSendString(resultSetting);

            json.execute(szUrl);
        } else {
            Toast.makeText(this, getString(R.string.msg_not_change), Toast.LENGTH_LONG).show();
            ExitActivity(Define.StateSetConfigCancel);
        }
    }

    /**
     * True only on Wi-Fi whose SSID, with quotes stripped, contains Define.SsidKeyMode. On false
     * it has already shown a toast and finished with StateSetConfigFailed, and no wait dialog is
     * open here to end.
     */
    private boolean CheckMod() {
        boolean bDeviceCheck = false;

        wifiManager = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            String strSsid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");

            if (strSsid.contains(Define.SsidKeyMode))
                bDeviceCheck = true;
        }

        if (!bDeviceCheck) {
            Toast.makeText(this, getString(R.string.msg_check_mod_disable),
                    Toast.LENGTH_LONG).show();

            Intent intent = new Intent();
            intent.putExtra("result", String.valueOf(Define.StateSetConfigFailed));
            setResult(RESULT_CANCELED, intent);
            finish();
        }
        return bDeviceCheck;
    }

    private void GetDeviecConfig() {
        // Off the device's network nothing is requested: CheckMod has finished the activity.
        if (!CheckMod())
            return;

        String szUrl = String.format("http://%s:%s/info.cgi?mode=config",
                Define.ConnectIp, Define.ConnectPort);

        RequestJson json = new RequestJson(listenerSetting, Define._eModeHttp.GET.toString());
        json.execute(szUrl);
    }

    Callback.MyEventString listenerSetting = new Callback.MyEventString() {
        @Override
        public void GetString(int nRespons, String strData) {
            Log.e("DeviceSetting", "GetString nRespons: " + nRespons);
            Log.e("DeviceSetting", "GetString data: " + strData);

            // Only a 200 reply with a body is parsed; otherwise the error dialog ends the screen
            // with StateSetConfigFailed.
            if (nRespons == HttpURLConnection.HTTP_OK && strData != null) {
                Gson gson = new Gson();
                m_config = gson.fromJson(strData, DeviceConfig.class);

                // Skipped when no fragment was found, but m_config is still stored.
                if (m_deviceFrag != null)
                    m_deviceFrag.SetConfig(m_config);
            } else {
                AlertDialogRequestError(nRespons);
            }
        }

        @Override
        public void RequestPost(int nRespons, String strData) {
            Log.e("DeviceSetting", "RequestPost nRespons: " + nRespons);
            Log.e("DeviceSetting", "RequestPost data: " + strData);

            // Only HTTP 200 counts as stored and exits with StateSetConfigOK; any other code shows
            // the error dialog.
            if (nRespons == HttpURLConnection.HTTP_OK) {
                ExitActivity(Define.StateSetConfigOK);
            } else {
                AlertDialogRequestError(nRespons);
            }
        }

        // This screen sends no image request, so the callback does nothing.
        @Override
        public void GetChannelImage(int nRespons, int nChannel, Bitmap bitmap) {

        }
    };

    /*******************************************************************************
     * ALERT DIALOG
     *******************************************************************************/

    public void AlertDialogBackPress() {
        // Save prompt: OK posts through SetDeviceConfig and Cancel exits with
        // StateSetConfigCancel; it can't be dismissed any other way.
        AlertDialog.Builder alertDialog =
                new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);

        alertDialog.setTitle(
                getString(R.string.title_artdlg_save_setting));

        alertDialog.setMessage(
                getString(R.string.msg_artdlg_save_setting));

        alertDialog.setNeutralButton(getString(R.string.str_ok),
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SetDeviceConfig();
            }
        });

        alertDialog.setNegativeButton(getString(R.string.str_cancel),
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ExitActivity(Define.StateSetConfigCancel);
            }
        });

        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    public void AlertDialogRequestError(int nMsg) {
        // A reply that comes after the user has left is dropped: the screen can't show a dialog.
        if (isFinishing())
            return;

        AlertDialog.Builder alertDialog =
                new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);

        // Shows the failure text with the response code in brackets.
        String szMsg = String.format("%s [%d]",
                getString(R.string.msg_artdlg_requst_failed),
                nMsg);

        alertDialog.setMessage(szMsg);
        alertDialog.setTitle(getString(R.string.title_artdlg_requst));

        // Every request failure ends here: OK returns StateSetConfigFailed with RESULT_CANCELED.
        alertDialog.setNeutralButton(getString(R.string.str_ok),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.putExtra("result", String.valueOf(Define.StateSetConfigFailed));
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            });

        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    public void AlertDialogConfigEnd(String szData) {
        // Exit prompt: Yes returns StateSetConfigOK with RESULT_OK, and No returns
        // StateSetConfigCancel with RESULT_CANCELED; it can't be dismissed any other way.
        AlertDialog.Builder alertDialog =
                new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);

        alertDialog.setMessage(
                getString(R.string.msg_setting_artdlg_exit));

        alertDialog.setTitle(getString(R.string.title_setting));

        alertDialog.setPositiveButton(getString(R.string.str_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.putExtra("result", String.valueOf(Define.StateSetConfigOK));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });

        alertDialog.setNeutralButton(getString(R.string.str_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.putExtra("result", String.valueOf(Define.StateSetConfigCancel));
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }
                });

        alertDialog.setCancelable(false);
        alertDialog.show();

    }
}
