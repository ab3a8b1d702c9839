/*
 * Tests DeviceSettingActivity against a local ModDevice. Settings fetched from the device fill the
 * preference fragment, and a changed camera mode saved through the back-press dialog shows up in
 * the device's stored config with result "301". Leaving before the reply gives "302"; being off
 * the MOD network, or a failed request, gives "303".
 */
package kr.co.pelvatix.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.SwitchPreference;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import moddevice.ModDevice;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingActivityTest {
    /**
     * A fresh device per test, started in setUp and stopped in tearDown.
     */
    private ModDevice device;

    @Before
    public void setUp() throws Exception {
        device = TestDevice.start();
        TestDevice.joinWifi("\"MOD-0001\"");
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void showsTheFetchedSettingsAndPostsAChange() {
        DeviceSettingActivity activity = Robolectric.setupActivity(DeviceSettingActivity.class);
        FragmentDeviceSetting fragment =
                (FragmentDeviceSetting) activity.getFragmentManager().findFragmentById(R.id.frag_setting);
        ListPreference cameraMode = (ListPreference) fragment.findPreference("list_pref_key_general_camera_mode");
        // The preference stays null until the fetched settings arrive, which await waits for.
        TestDevice.await(() -> cameraMode.getValue() != null);
        // The summary shows the label of the stored mode, not its raw value.
        assertEquals("720p 30 fps", cameraMode.getSummary().toString());
        assertEquals("20", ((ListPreference) fragment.findPreference("list_pref_key_sound_vol")).getValue());
        assertEquals(true, ((SwitchPreference) fragment.findPreference("switch_pref_key_sound_use")).isChecked());

        // Calls the change listener directly, as a user choice would, with the value "1080p30".
        cameraMode.getOnPreferenceChangeListener().onPreferenceChange(cameraMode, "1080p30");
        activity.onBackPressed();
        TestDevice.pressButton(DialogInterface.BUTTON_NEUTRAL);
        TestDevice.await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("301", shadowOf(activity).getResultIntent().getStringExtra("result"));
        DeviceConfig stored = new Gson().fromJson(device.getConfig(), DeviceConfig.class);
        assertEquals("1080p30", stored.getGeneral().camera_mode);
        // The volume is unchanged at 20 after the save.
        assertEquals(20, stored.getSound().sound_vol);
    }

    @Test
    public void offTheModNetworkNothingIsSentAndLeavingBeforeTheReplyGives302() {
        TestDevice.joinWifi("\"Home\"");
        DeviceSettingActivity off = Robolectric.setupActivity(DeviceSettingActivity.class);
        // Off the MOD network the screen finishes with "303" and queues no request.
        assertEquals("303", shadowOf(off).getResultIntent().getStringExtra("result"));
        assertFalse(TestDevice.network.hasQueuedTasks());

        TestDevice.joinWifi("\"MOD-0001\"");
        DeviceSettingActivity early = Robolectric.setupActivity(DeviceSettingActivity.class);
        // The network executor is never run here, so the fetch has not replied when back is
        // pressed; this gives "302".
        early.onBackPressed();
        TestDevice.pressButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("302", shadowOf(early).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void failedRequestShowsTheErrorAndGives303() {
        // With the device stopped, the error dialog comes up and closing it gives RESULT_CANCELED
        // with "303".
        device.stop();
        DeviceSettingActivity activity = Robolectric.setupActivity(DeviceSettingActivity.class);
        TestDevice.await(TestDevice::errorShown);
        TestDevice.pressButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("303", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }
}
