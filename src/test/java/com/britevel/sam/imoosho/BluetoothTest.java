/*
 * Runs MainActivity and DeviceActivity against the badge set up in AppTestBase. Scanning from the
 * input page starts DeviceActivity for a result. The test builds that activity from the recorded
 * intent and hands its result back by hand. The tests cover filtering of scan results, the input
 * page's connected state, clearing of the write queue on disconnect, closing the GATT connection
 * when Bluetooth goes off, and the scan timeout.
 */
package com.britevel.sam.imoosho;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.britevel.sam.imoosho.activity.DeviceActivity;
import com.britevel.sam.imoosho.utils.TaskQueue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 3: find the badge, connect and disconnect. */
public class BluetoothTest extends AppTestBase {

    @Test
    public void scanListsOnlyBadgesAndConnects() {
        launch();
        click(R.id.input_connect);
        // Robolectric only records the started intent, so the device page is built here from it.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        DeviceActivity devices = Robolectric.buildActivity(DeviceActivity.class, scan).setup().get();
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(other).setName("Headphones");
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            // Another device answers the scan with no advertisement data.
            callback.onLeScan(other, -50, new byte[0]);
        }
        badge.advertise();
        // Advertising twice checks that one badge gives one row.
        badge.advertise();
        ListView list = devices.findViewById(R.id.device_listView);
        shadowOf(list).populateItems();
        // Only the badge is listed: the other device is left out and the repeat is merged.
        assertEquals(1, list.getCount());
        // The list shows the name cut to twelve characters, while the input page later shows it in
        // full.
        assertEquals("iMoosho-Badg", ((TextView) list.getChildAt(0).findViewById(R.id.device_name)).getText().toString());

        list.getChildAt(0).findViewById(R.id.rl_device_connect).performClick();
        assertTrue(devices.isFinishing());
        // Delivers the device page's result to MainActivity as the system would.
        shadowOf(main).receiveResult(scan, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
        idle();

        assertEquals("iMoosho-Badge-0001", text(R.id.input_device_name));
        assertEquals("Disconnect", text(R.id.input_connect));
        assertEquals(shadowOf(app.getDrawable(R.drawable.background2)).getCreatedFromResId(),
                shadowOf(view(R.id.btn_sync_text).getBackground()).getCreatedFromResId());
        // Connecting also turns on notifications at the badge.
        assertTrue(badge.notifying());
    }

    @Test
    public void disconnectDropsPendingWrites() {
        launch();
        connect();
        // Added straight to the list, so the task waits without running.
        TaskQueue.getInstance().getTasks().add(new Runnable() {
            public void run() {
            }
        });
        click(R.id.input_connect);
        assertEquals("Connect", text(R.id.input_connect));
        // Disconnecting clears the queue as well as the connection.
        assertTrue(TaskQueue.getInstance().getTasks().isEmpty());
    }

    @Test
    public void bluetoothOffClosesTheConnection() {
        launch();
        connect();
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(com.britevel.sam.imoosho.stubs.BadgeStandIn.ADDRESS)).getBluetoothGatts().get(0);
        // Bluetooth is reported off through the system state broadcast.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void scanWithNothingFoundShowsFailure() {
        launch();
        click(R.id.input_connect);
        DeviceActivity devices = Robolectric.buildActivity(DeviceActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("Cancel search", ((TextView) devices.findViewById(R.id.btn_search_text)).getText().toString());
        // 3.6 seconds of main-looper time runs past the scan's timeout, after which the failure
        // notice shows and the scan callback is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        assertEquals(View.VISIBLE, devices.findViewById(R.id.device_fail_warn).getVisibility());
        assertEquals("Search again", ((TextView) devices.findViewById(R.id.btn_search_text)).getText().toString());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanAfterPauseStartsAfresh() {
        launch();
        click(R.id.input_connect);
        ActivityController<DeviceActivity> controller = Robolectric.buildActivity(DeviceActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        badge.advertise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Pausing ends the first scan, and resuming starts a new one with its own timeout.
        controller.pause();
        controller.resume();
        // The first scan's timeout is due now; the new scan runs on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // Nothing answers the new scan, whatever the first one found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.device_fail_warn).getVisibility());
    }
}
