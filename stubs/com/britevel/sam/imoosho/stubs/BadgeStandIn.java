package com.britevel.sam.imoosho.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Bluetooth LE LED badge, a device that cannot be had here. It plays the badge
 * on Robolectric's Bluetooth shadows: it answers running LE scans with its name, offers service
 * fff0 with fff1 (write and notify, descriptor 2902) and fff2 (read: its 5-byte time setting:
 * switch 0x10 or 0x11, start hour, minute, end hour, minute), and keeps every frame written to
 * it in order. Like a radio, it answers each request a moment later, on the main looper.
 */
public class BadgeStandIn {
    public static final String ADDRESS = "C8:FD:19:4A:2B:01";
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID READ = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final List<byte[]> frames = new ArrayList<>();
    public final BluetoothGattCharacteristic fff1 = new BluetoothGattCharacteristic(WRITE,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    public final BluetoothGattCharacteristic fff2 = new BluetoothGattCharacteristic(READ,
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothDevice device;
    /**
     * Every answer is posted to the main looper, so callbacks run only when a test idles that
     * looper; Android delivers real GATT callbacks on a binder thread by default.
     */
    private final Handler radio = new Handler(Looper.getMainLooper());

    public BadgeStandIn(String name, byte... timeSetting) {
        fff1.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        fff2.setValue(timeSetting);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                accept(gatt);
            }
        });
    }

    /** Sends its advertisement to every LE scan that is running. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(
                shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            // The scan record is an empty array and the signal is fixed at -60, whereas a real LE
            // scan passes the advertised bytes.
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    public boolean notifying() {
        byte[] value = fff1.getDescriptor(CONFIG).getValue();
        return value != null && value[0] == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0];
    }

    private void accept(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        final BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                later(new Runnable() {
                    public void run() {
                        app.onConnectionStateChange(gatt, status, newState);
                    }
                });
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                later(new Runnable() {
                    public void run() {
                        app.onServicesDiscovered(gatt, status);
                    }
                });
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic c, final int status) {
                frames.add(c.getValue().clone());
                later(new Runnable() {
                    public void run() {
                        app.onCharacteristicWrite(gatt, c, status);
                    }
                });
            }

            @Override
            public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic c, final int status) {
                later(new Runnable() {
                    public void run() {
                        app.onCharacteristicRead(gatt, c, status);
                    }
                });
            }
        });
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(fff1);
        service.addCharacteristic(fff2);
        shadow.addDiscoverableService(service);
        later(new Runnable() {
            public void run() {
                shadow.notifyConnection(ADDRESS);
            }
        });
    }

    private void later(Runnable answer) {
        radio.post(answer);
    }
}
