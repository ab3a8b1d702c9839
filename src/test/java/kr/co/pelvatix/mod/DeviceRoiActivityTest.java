/*
 * Runs DeviceRoiActivity against a local ModDevice while the phone is joined to a MOD network,
 * with TestDevice.await pumping the main looper and the paused network executor until frames and
 * dialogs settle. Tests rotate and drag a channel page's ROI overlay, check that the pager refuses
 * swipes during a drag, then save through the back-press dialog and read the device's stored
 * config back with Gson. Zone values act as a 0–100 scale across the frame. Other tests cover
 * rotation carrying to the next page, edge resizing, a channel turned off, results 201, 202 and
 * 203, and a failed request.
 */
package kr.co.pelvatix.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import moddevice.ModDevice;

@RunWith(RobolectricTestRunner.class)
public class DeviceRoiActivityTest {
    /**
     * A fresh device per test, so each test starts from the device's initial config.
     */
    private ModDevice device;

    @Before
    public void setUp() throws Exception {
        // start also points Define's address and port at this device and routes AsyncTask work
        // through TestDevice.network.
        device = TestDevice.start();
        // A MOD-named SSID is needed, or the screen sends no request and finishes with "203".
        TestDevice.joinWifi("\"MOD-0001\"");
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * Opens the screen and waits until channel 1's frame has arrived and the latest dialog, the
     * progress dialog, has closed.
     */
    private DeviceRoiActivity openWithFrames() {
        DeviceRoiActivity activity = Robolectric.setupActivity(DeviceRoiActivity.class);
        TestDevice.await(() -> activity.mBitmaps[1] != null && !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    /**
     * Presses rotate-clockwise on a page and returns its zone once the overlay is laid out taller
     * than wide, showing that the rotated frame is in place.
     */
    private static DeviceConfig.SubSubRedZone rotateCw(FragmentDeviceRoi page) {
        page.getView().findViewById(R.id.btnRotateCw).performClick();
        CustomView overlay = page.getView().findViewById(R.id.viewOverlay);
        TestDevice.await(() -> overlay.getHeight() > overlay.getWidth());
        return overlay.GetRoi();
    }

    @Test
    public void rotateAndDragThenSavePostsTheChannel() {
        DeviceRoiActivity activity = openWithFrames();
        FragmentDeviceRoi page = activity.mFragChannels[0];
        DeviceConfig.SubSubRedZone zone = rotateCw(page);
        // 10,20 40x30 turned clockwise
        assertEquals("50 10 30 40", zone.left + " " + zone.top + " " + zone.width + " " + zone.height);

        CustomView overlay = page.getView().findViewById(R.id.viewOverlay);
        // At 65% across and 30% down the touch lies inside the rotated zone (50–80 by 10–50) and
        // away from its edges, so the drag moves the zone instead of resizing it.
        float x = overlay.getWidth() * 0.65f, y = overlay.getHeight() * 0.3f;
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A tenth of the width is 10 units, which moves left from 50 to 60, as checked on the
        // stored zone below.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + overlay.getWidth() / 10f, y, 0));
        MotionEvent swipe = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // While a finger is down on the overlay, the pager must refuse a touch; after ACTION_UP it
        // takes the same event again.
        assertFalse(activity.vpPager.onTouchEvent(swipe));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(activity.vpPager.onTouchEvent(swipe));

        activity.onBackPressed();
        // The neutral button of the dialog shown on back is the one that saves here, giving
        // RESULT_OK and result "201".
        TestDevice.pressButton(DialogInterface.BUTTON_NEUTRAL);
        TestDevice.await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("201", shadowOf(activity).getResultIntent().getStringExtra("result"));
        // device.getConfig returns the stored config as JSON in the shape of DeviceConfig.
        DeviceConfig.SubChannel stored = new Gson().fromJson(device.getConfig(), DeviceConfig.class).getChannel_0();
        assertEquals("cw", stored.rotate);
        assertEquals(60, stored.red_zone_00.left);
        assertEquals(10, stored.red_zone_00.top);

        // The device now serves channel 0 turned clockwise: upright, so tall under CW and wide under Normal
        View reopened = openWithFrames().mFragChannels[0].getView();
        CustomView shown = reopened.findViewById(R.id.viewOverlay);
        TestDevice.await(() -> shown.getHeight() > shown.getWidth());
        // btnRotateNomal sets rotation back to normal, after which the upright frame shows wide.
        reopened.findViewById(R.id.btnRotateNomal).performClick();
        TestDevice.await(() -> shown.getWidth() > shown.getHeight());
    }

    @Test
    public void rotationFollowsToThePageShownNextAndCentreResetsTheZone() {
        DeviceRoiActivity activity = openWithFrames();
        rotateCw(activity.mFragChannels[0]);
        // Paging to channel 1 should carry over the clockwise rotation chosen on channel 0.
        activity.vpPager.setCurrentItem(1);
        FragmentDeviceRoi page = activity.mFragChannels[1];
        assertEquals("cw", page.GetChannelData().rotate);

        page.getView().findViewById(R.id.btnRoiMoveCenter).performClick();
        // The centred zone arrives after the looper and network have run, so the test waits for
        // its width to change.
        TestDevice.await(() -> page.GetChannelData().red_zone_00.width == 30);
        DeviceConfig.SubSubRedZone zone = page.GetChannelData().red_zone_00;
        // A 30-wide zone centred gives (100 − 30) / 2 = 35 on each axis.
        assertEquals("35 35 30 30", zone.left + " " + zone.top + " " + zone.width + " " + zone.height);
    }

    @Test
    @Config(qualifiers = "w600dp-h900dp")
    public void touchNearAnEdgeResizesTheZone() {
        DeviceRoiActivity activity = openWithFrames();
        CustomView overlay = activity.mFragChannels[0].getView().findViewById(R.id.viewOverlay);
        // 10,20 40x30: on its right edge, which then follows the finger
        float x = overlay.getWidth() * 0.5f, y = overlay.getHeight() * 0.35f;
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving by a tenth of the width drags the right edge by 10, so width grows from 40 to 50
        // while left stays at 10.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + overlay.getWidth() / 10f, y, 0));
        DeviceConfig.SubSubRedZone zone = overlay.GetRoi();
        assertEquals("10 20 50 30", zone.left + " " + zone.top + " " + zone.width + " " + zone.height);
        // Past the view's border the edge stays where it last fitted
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, overlay.getWidth() + 20f, y, 0));
        zone = overlay.GetRoi();
        assertEquals("10 20 50 30", zone.left + " " + zone.top + " " + zone.width + " " + zone.height);
    }

    @Test
    public void channelOffTurnsItsControlsOff() {
        DeviceRoiActivity activity = openWithFrames();
        View page = activity.mFragChannels[0].getView();
        // Unchecking the channel turns off its use flag and disables its ROI checkbox and rotate
        // button.
        page.findViewById(R.id.checkChannelUsed).performClick();
        assertFalse(activity.mFragChannels[0].GetChannelData().use);
        assertFalse(page.findViewById(R.id.checkRoiUsed).isEnabled());
        assertFalse(page.findViewById(R.id.btnRotateCw).isEnabled());
    }

    @Test
    public void leavingUnchangedGives202AndTheOptionSavesWithoutAsking() {
        DeviceRoiActivity activity = openWithFrames();
        activity.onBackPressed();
        // With no change made, the same dialog button gives "202" instead of "201".
        TestDevice.pressButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("202", shadowOf(activity).getResultIntent().getStringExtra("result"));

        // With this preference on, back saves at once without a dialog; rotating channel 1 gives
        // it something to save.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("switch_pref_key_etc_mod_backpressed_apply", true).commit();
        DeviceRoiActivity auto = openWithFrames();
        rotateCw(auto.mFragChannels[1]);
        auto.onBackPressed();
        TestDevice.await(auto::isFinishing);
        assertEquals("201", shadowOf(auto).getResultIntent().getStringExtra("result"));
        assertEquals("cw", new Gson().fromJson(device.getConfig(), DeviceConfig.class).getChannel_1().rotate);
    }

    @Test
    public void notOnModNetworkGives203() {
        TestDevice.joinWifi("\"Home\"");
        DeviceRoiActivity activity = Robolectric.setupActivity(DeviceRoiActivity.class);
        // Off the MOD network, setup alone finishes the screen with "203" and a toast.
        assertTrue(activity.isFinishing());
        assertEquals("203", shadowOf(activity).getResultIntent().getStringExtra("result"));
        assertEquals("Connect to a MOD network first.", ShadowToast.getTextOfLatestToast());
        // No request was queued and no progress dialog is left showing.
        assertFalse(TestDevice.network.hasQueuedTasks());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedRequestShowsTheErrorThenHomeSaysNetworkFailed() {
        // With the device stopped, the first request fails.
        device.stop();
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // Started through MainActivity's startActivityForResult so that the result can later be
        // handed back to it.
        home.startActivityForResult(new Intent(home, DeviceRoiActivity.class), Define.RequestCodeRoi);
        Intent started = shadowOf(home).getNextStartedActivity();
        DeviceRoiActivity activity = Robolectric.buildActivity(DeviceRoiActivity.class, started).setup().get();
        // Waits for the error dialog; its neutral button then ends the screen with
        // RESULT_CANCELED.
        TestDevice.await(TestDevice::errorShown);
        TestDevice.pressButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // Handing the result to the home screen makes it toast "Network failed".
        shadowOf(home).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertEquals("Network failed", ShadowToast.getTextOfLatestToast());
    }
}
