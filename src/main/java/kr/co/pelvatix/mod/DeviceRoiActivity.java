/*
 * Lets the user edit the region-of-interest settings of the device's two camera channels over
 * Wi-Fi, with each channel on its own swipe page. onCreate shows a wait dialog and fetches the
 * device config as JSON. listenerSetting parses it, builds the pager, then fetches the channel 0
 * image; that image's arrival fetches channel 1, which ends the wait and refreshes both views.
 * Leaving either posts the edited config at once or first asks, depending on a stored preference.
 * Every request first passes CheckMod, and every exit hands the caller a "result" code as a
 * string.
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;

import me.relex.circleindicator.CircleIndicator;

import java.net.HttpURLConnection;

public class DeviceRoiActivity extends AppCompatActivity {
    /**
     * Kept so that toasts and the wait dialog can be raised from inside the request callbacks.
     */
    private Context m_context;

    /**
     * Config as parsed from the device, null until the first GET succeeds; SetDeviceConfig
     * compares the edited channels against it to decide whether to post.
     */
    private DeviceConfig m_config = null;

    private WifiManager wifiManager;

    FragmentPagerAdapter adapterViewPager;
    SwipeViewPager vpPager;
    /**
     * One fragment per page, indexed by channel number; filled by SetViewPage, so the image
     * callbacks and SetDeviceConfig find nothing here before the config arrives.
     */
    FragmentDeviceRoi[] mFragChannels = new FragmentDeviceRoi[Define.RoiPageNum];
    /**
     * Channel images, stored by channel number as each reply comes in.
     */
    Bitmap[] mBitmaps = new Bitmap[Define.RoiPageNum];

    /**
     * When true, leaving posts any changes without the save dialog; only LoadEtcOption sets it.
     */
    private boolean m_bOnBackPressedAutoSendData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_roi_activity);
        setTitle(getString(R.string.title_roi));

        m_context = this;

        LoadEtcOption();
        wifiManager = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        MaterialToolbar topAppBar = findViewById(R.id.topAppBarRoi);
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

        // The wait stays up until both channel images have arrived, a request fails or the check
        // for the device's network fails.
        Define.Wait(m_context, Define._eProgressState.WaitGet);

        HttpGetDeviecConfig();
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
     * Gives RESULT_OK only when the code's last two digits are 01; for example 203 % 100 = 3 gives
     * RESULT_CANCELED. The code is put in as a string extra, not an int.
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

    /**
     * True only when the active network is Wi-Fi and its SSID contains Define.SsidKeyMode. On
     * false the activity is already finishing, so a caller must return without sending a request.
     */
    private boolean CheckMod() {
        boolean bDeviceCheck = false;

        wifiManager = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            // WifiInfo reports a readable SSID wrapped in double quotes; stripping them lets the
            // contains test run on the bare name.
            String strSsid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");

            if (strSsid.contains(Define.SsidKeyMode))
                bDeviceCheck = true;
        }

        // A failed check ends the wait, shows a toast and finishes with 203, RESULT_CANCELED.
        if (!bDeviceCheck) {
            Define.WaitEnd();
            Toast.makeText(this, getString(R.string.msg_check_mod_disable),
                    Toast.LENGTH_LONG).show();

            Intent intent = new Intent();
            intent.putExtra("result", String.valueOf(Define.StateSetRoiFailed));
            setResult(RESULT_CANCELED, intent);
            finish();
        }
        return bDeviceCheck;
    }

    /**
     * Builds the outgoing config from m_config with both channels replaced by what the fragments
     * now hold. If the serialized form is unchanged it shows a toast and exits with
     * StateSetRoiCancel; otherwise it posts the JSON and lets RequestPost choose the exit.
     */
    private void SetDeviceConfig() {
        DeviceConfig setConfig = new DeviceConfig(m_config);

        DeviceConfig.SubChannel channel_0 = mFragChannels[0].GetChannelData();
        DeviceConfig.SubChannel channel_1 = mFragChannels[1].GetChannelData();

        setConfig.setChannel_0(channel_0);
        setConfig.setChannel_1(channel_1);

        String resultSetting = setConfig.ToString();

        // ToString output is the comparison key, so any field that serializes differently counts
        // as a change.
        if (!m_config.ToString().equals(resultSetting)) {
            String szUrl = String.format("http://%s:%s/info.cgi?mode=store",
                    Define.ConnectIp, Define.ConnectPort);

            RequestJson json = new RequestJson(listenerSetting, Define._eModeHttp.SEND.toString());
            json.SetSendString(resultSetting);

            json.execute(szUrl);
        } else {
            Toast.makeText(m_context, getString(R.string.msg_not_change),
                    Toast.LENGTH_LONG).show();

            ExitActivity(Define.StateSetRoiCancel);
        }
    }

    /**
     * Handed to both fragments so that either one can switch the pager's swiping off or on.
     */
    Callback.MyEventSwipe listenerSwipe = new Callback.MyEventSwipe() {
        @Override
        public void SetSwipeUsed(boolean bUsed) {
            vpPager.setPagingEnabled(bUsed);
        }
    };

    /**
     * Must run after m_config is set, because it builds the adapter from that config and fills
     * mFragChannels, which the image callbacks index into.
     */
    private void SetViewPage(DeviceConfig deviceConfig) {
        vpPager = findViewById(R.id.vpPager);
        vpPager.setPagingEnabled(true);
        adapterViewPager = new MyPageAdapter(getSupportFragmentManager(), deviceConfig);
        vpPager.setAdapter(adapterViewPager);

        // instantiateItem returns the fragment the adapter manages at that position, creating it
        // through getItem or reusing one the fragment manager already holds, so these references
        // are the pages on screen.
        mFragChannels[0] = (FragmentDeviceRoi) adapterViewPager.instantiateItem(vpPager, 0);
        mFragChannels[1] = (FragmentDeviceRoi) adapterViewPager.instantiateItem(vpPager, 1);

        mFragChannels[0].SetCallback(listenerSwipe);
        mFragChannels[1].SetCallback(listenerSwipe);

        CircleIndicator indicator = findViewById(R.id.indicator);
        indicator.setViewPager(vpPager);

        // Keeps rotation in step across pages: when the two channels' rotate values differ and one
        // of them is normal, the new page gets the old page's value; two different non-normal
        // values are left alone.
        vpPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With two pages, the page just left is the other one: position 0 gives 1, and any
                // other position gives 0.
                int nOldPos = 0;

                if (position == 0)
                    nOldPos = 1;

                DeviceConfig.SubChannel oldConfig = mFragChannels[nOldPos].GetChannelData();
                DeviceConfig.SubChannel newConfig = mFragChannels[position].GetChannelData();

                Log.e("DeviceRoi", String.format("[CH:%02d] rotate [%s]  ->  [CH:%02d] rotate [%s] ",
                        nOldPos, oldConfig.rotate, position, newConfig.rotate));

                if (oldConfig.rotate.equals(newConfig.rotate)) {
                    Log.e("DeviceRoi", "same");
                } else {
                    // For example, moving from a page whose rotate is normal to one with another
                    // value passes normal to the new page's SetCheckCtrlRotate; the reverse move
                    // passes the old page's non-normal value.
                    if (oldConfig.rotate.equals(Define._eConfigRotate.normal.toString()) ||
                        newConfig.rotate.equals(Define._eConfigRotate.normal.toString())) {

                        Log.e("DeviceRoi", "change");
                        mFragChannels[position].SetCheckCtrlRotate(oldConfig.rotate);
                        super.onPageSelected(position);
                    } else {
                        Log.e("DeviceRoi", "not normal");
                    }
                }
            }
        });
    }

    /**
     * Pager adapter holding its own DeviceConfig built from the one passed in, from which it makes
     * a FragmentDeviceRoi for channel 0 or 1.
     */
    public static class MyPageAdapter extends FragmentPagerAdapter {
        private int NUM_ITEMS = Define.RoiPageNum;
        private DeviceConfig config;

        public MyPageAdapter(FragmentManager fragmentManager, DeviceConfig deviceConfig) {
            super(fragmentManager);
            config = new DeviceConfig(deviceConfig);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            // Only positions 0 and 1 map to a channel; any other position gets null.
            switch (position) {
                case 0:
                    fragment = FragmentDeviceRoi.newInstance(0, config.getChannel_0());
                    break;
                case 1:
                    fragment = FragmentDeviceRoi.newInstance(1, config.getChannel_1());
                    break;
                default:
                    break;
            }

            return fragment;
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            return "Page " + position;
        }

    }

    /**
     * Requests one channel's image, whose reply reaches listenerSetting.GetChannelImage with that
     * channel number. It is called for 0 after the config arrives and for 1 after channel 0's
     * image arrives.
     */
    private void HttpGetImage(int nChannel) {
        // Off the device's network nothing is requested: CheckMod has finished the activity.
        if (!CheckMod())
            return;

        String szUrl = String.format("http://%s:%s/camera.cgi?ch=%d",
                Define.ConnectIp, Define.ConnectPort, nChannel);

        RequestJson json = new RequestJson(listenerSetting, Define._eModeHttp.GET_IMAGE.toString());
        json.execute(szUrl);
    }

    private void HttpGetDeviecConfig() {
        if (!CheckMod())
            return;

        String szUrl = String.format("http://%s:%s/info.cgi?mode=config",
                Define.ConnectIp, Define.ConnectPort);

        RequestJson json = new RequestJson(listenerSetting, Define._eModeHttp.GET.toString());
        json.execute(szUrl);
    }


    /*******************************************************************************
     * DEVICE REQUEST
     *******************************************************************************/
    Callback.MyEventString listenerSetting = new Callback.MyEventString() {
        @Override
        public void GetString(int nRespons, String strData) {
            Log.e("DeviceRoi", "callback nRespons: " + nRespons);
            Log.e("DeviceRoi", "callback data: " + strData);

            // A non-200 code or a missing body leads to the error dialog, which finishes with 203.
            if (nRespons == HttpURLConnection.HTTP_OK && strData != null) {
                Gson gson = new Gson();
                m_config = gson.fromJson(strData, DeviceConfig.class);

                // Renaming "0" to the normal name makes onPageSelected's tests against normal
                // treat that channel as unrotated.
                if (m_config.getChannel_0().rotate.equals("0")) {
                    m_config.getChannel_0().rotate = Define._eConfigRotate.normal.toString();
                }

                if (m_config.getChannel_1().rotate.equals("0")) {
                    m_config.getChannel_1().rotate = Define._eConfigRotate.normal.toString();
                }

                Log.e("DeviceRoi", "get config end ");

                SetViewPage(m_config);

                Log.e("DeviceRoi", "SetViewPage end ");

                HttpGetImage(0);
            } else {
                Define.WaitEnd();
                AlertDialogRequestError(nRespons);
            }
        }

        @Override
        public void RequestPost(int nRespons, String strData) {
            Log.e("DeviceRoi", "RequestPost nRespons: " + nRespons);
            Log.e("DeviceRoi", "RequestPost data: " + strData);

            // Only HTTP 200 counts as stored and exits with StateSetRoiOK; any other code shows
            // the error dialog.
            if (nRespons == HttpURLConnection.HTTP_OK) {
                ExitActivity(Define.StateSetRoiOK);
            } else {
                AlertDialogRequestError(nRespons);
            }
        }

        @Override
        public void GetChannelImage(int nRespons, int nChannel, Bitmap bitmap) {
            // Needs both a 200 code and a decoded bitmap; a failure on either channel ends the
            // wait, shows the error dialog and stops the chain.
            if (nRespons == HttpURLConnection.HTTP_OK && bitmap != null) {
                Log.e("DeviceRoi", String.format("GetChannelImage : [ch : %02d] [ %d x %d ]",
                        nChannel, bitmap.getWidth(), bitmap.getHeight()));

                mBitmaps[nChannel] = bitmap;
                mFragChannels[nChannel].SetImage(mBitmaps[nChannel]);

                // The channel 1 request starts only after channel 0 succeeds, so the two requests
                // never overlap, and both views are refreshed together once both bitmaps are set.
                if (nChannel == 0) {
                    HttpGetImage(1);
                } else if (nChannel == 1) {
                    Define.WaitEnd();
                    mFragChannels[0].UpdateImgView();
                    mFragChannels[1].UpdateImgView();
                }
            } else {
                Define.WaitEnd();
                AlertDialogRequestError(nRespons);
            }
        }
    };

    /*******************************************************************************
     * ALERT DIALOG
     *******************************************************************************/

    public void AlertDialogBackPress() {
        // Save prompt: OK runs SetDeviceConfig and Cancel exits with StateSetRoiCancel; it can't
        // be dismissed, so one of the two must be chosen.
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
                    ExitActivity(Define.StateSetRoiCancel);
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

        // Shows the failure text with the code in brackets; for example, a 404 reply ends in
        // "[404]".
        String szMsg = String.format("%s [%d]",
                getString(R.string.msg_artdlg_requst_failed),
                nMsg);

        alertDialog.setMessage(szMsg);
        alertDialog.setTitle(getString(R.string.title_artdlg_requst));

        alertDialog.setNeutralButton(getString(R.string.str_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        // A request failure always ends with 203 and RESULT_CANCELED.
                        intent.putExtra("result", String.valueOf(Define.StateSetRoiFailed));
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }
                });

        alertDialog.setCancelable(false);
        alertDialog.show();
    }

}
