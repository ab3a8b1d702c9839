package kr.co.pelvatix.mod;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import moddevice.ModDevice;

/** Puts the phone on a Wi-Fi network and the app on the device stand-in, and waits for replies. */
final class TestDevice {
    /** Runs the app's requests when the test lets the network answer, after the screen's frame. */
    static PausedExecutorService network;

    private TestDevice() {}

    static ModDevice start() throws Exception {
        // As on Android, URLConnection.getContent hands on an image body as its stream; the JVM's
        // own handler would give an ImageProducer instead. The factory can be set once a JVM.
        try {
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test
        }
        network = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(network);
        ModDevice device = new ModDevice(0, "admin", "secret").start();
        Define.ConnectIp = "127.0.0.1";
        Define.ConnectPort = String.valueOf(device.getPort());
        return device;
    }

    static void joinWifi(String ssid) {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    /** Presses a button of the latest dialog. */
    static void pressButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True once the request error dialog has come up over the progress dialog. */
    static boolean errorShown() {
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        return dialog != null && !(dialog instanceof ProgressDialog)
                && shadowOf((AlertDialog) dialog).getMessage().toString().startsWith("The request to the device failed.");
    }

    /**
     * Lets time pass on the main looper, then the requests sent meanwhile be answered, until the
     * condition holds; at most 1000 rounds.
     */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            network.runAll();
        }
        assertTrue(condition.getAsBoolean());
    }
}
