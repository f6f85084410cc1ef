/*
 * Bound service that owns a single BLE GATT connection to a device exposing service fff0, with
 * characteristic fff1 for writes and fff2 for reads. Clients bind through LocalBinder, call
 * initialize, then connect, and after the services-discovered broadcast use enableNotification,
 * writeData and readTimeSetting. Every state change and result goes back as a local broadcast
 * whose action names the event and whose extras carry any bytes. connectionAction keeps the last
 * connection state so writes and reads are refused after a disconnect, and writeCount counts write
 * completions against the application's current index to detect the end of a multi-packet write.
 * Unbinding closes the GATT and resets both counters.
 */
package com.britevel.sam.imoosho.Service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.britevel.sam.imoosho.R;
import com.britevel.sam.imoosho.base.BaseApplication;
import com.britevel.sam.imoosho.utils.AppUtils;
import com.britevel.sam.imoosho.utils.HexUtil;
import com.britevel.sam.imoosho.utils.ToastUtil;

import java.util.UUID;

public class MooshoService extends Service {
    private final static String TAG = "MooshoService";

    /**
     * The fff0, fff1 and fff2 UUIDs are 16-bit IDs on the Bluetooth base UUID; 0x2902 is the
     * standard Client Characteristic Configuration descriptor that switches notifications on the
     * device.
     */
    public final static UUID serviceUuid = UUID
            .fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public final static UUID writeCharUuid = UUID
            .fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public final static UUID readCharUuid = UUID
            .fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public final static UUID descriptorUuid = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private String bluetoothAddress;
    private BluetoothGatt bluetoothGatt;
    /**
     * Action string of the last connection event; it stays null until the first state change,
     * which lets writes and reads through.
     */
    private String connectionAction;
    /**
     * Number of onCharacteristicWrite callbacks since the last reset.
     */
    private int writeCount = 0;
    private final IBinder binder = new LocalBinder();
    /**
     * The application's current index holds how many write completions to expect; 0 means no count
     * is being tracked.
     */
    private BaseApplication application = ((BaseApplication) AppUtils.getAppContext());

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing drops the GATT and address, and the two resets make the next bind start counting
        // writes from zero.
        close();
        this.writeCount = 0;
        application.setCurrentIndex(0);
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        public MooshoService getService() {
            return MooshoService.this;
        }
    }

    private void logE(final String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Must succeed before connect, which refuses a null adapter; the manager is fetched once and
     * reused, while the adapter is fetched on every call.
     */
    public boolean initialize() {
        Log.d(TAG, "ble initialize");
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.d(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        if (this.bluetoothAdapter == null) {
            Log.d(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }
    /**
     * Clearing bluetoothAddress as well stops connect from trying to reuse a closed GATT.
     */
    public void close() {
        Log.d(TAG, "close");
        if (bluetoothGatt != null) {
            Log.w(TAG, "mBluetoothGatt closed");
            bluetoothAddress = null;
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }
    /**
     * Returns true once a connection attempt has started; the real outcome arrives later in
     * onConnectionStateChange.
     */
    public boolean connect(String address) {
        Log.d(TAG, "connect"+address);
        if (bluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized .");
            return false;
        }
        // Ongoing discovery is cancelled before connecting, since scanning and connecting share
        // the radio.
        this.bluetoothAdapter.cancelDiscovery();
        if (address == null) {
            Log.w(TAG, "unspecified address.");
            return false;
        }

        // Same address with a live GATT object: asks that object to reconnect instead of opening a
        // new client.
        if (bluetoothAddress != null && address.equals(bluetoothAddress)
                && bluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (bluetoothGatt.connect()) {
                Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection  success.");
                return true;
            } else {
                Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection  failure.");
                return false;
            }
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // Closes any older GATT client first so only one is held at a time.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        // autoConnect false makes this a direct connection attempt; events go to gattCallback.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        bluetoothAddress = address;
        return true;
    }

    /**
     * Only requests the disconnect; the GATT object is kept, so connect with the same address can
     * reuse it, and the result comes through onConnectionStateChange.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
    }

    /**
     * Receives the asynchronous GATT events and turns each into a local broadcast.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // connectionAction is checked by writeData and readTimeSetting to
                // refuse I/O after a disconnect.
                connectionAction = "com.britevel.sam.imoosho.ACTION_GATT_CONNECTED";
                broadcastUpdate(connectionAction, null);
                Log.i(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                Log.i(TAG, "Attempting to start service discovery:"
                        + bluetoothGatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect also drops any write count in progress, so a later write sequence
                // starts from zero.
                connectionAction = "com.britevel.sam.imoosho.ACTION_GATT_DISCONNECTED";
                writeCount=0;
                application.setCurrentIndex(0);
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(connectionAction, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "mBluetoothGatt = " + bluetoothGatt);
                broadcastUpdate("com.britevel.sam.imoosho.ACTION_GATT_SERVICES_DISCOVERED",
                        null);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // Only values from fff2 are forwarded, as raw bytes under the key "characteristic".
            if (characteristic.getUuid().equals(readCharUuid)) {
                Bundle bundle = new Bundle();
                bundle.putByteArray("characteristic", characteristic.getValue());
                broadcastUpdate(
                        "com.britevel.sam.imoosho.BROADCAST_INTENT_COMMAND_RECEIVED_TIME",
                        bundle);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // The increment of writeCount sits inside the log expression, so it runs on every
            // callback.
            int length =application.getCurrentIndex();
            logE("onCharacteristicWrite " + ++writeCount
                    + " ,inputLength" + length + "\n"
                    + characteristic.getUuid().toString() + " --> "+ HexUtil.bytesToHex(characteristic.getValue())+" --> "+status);
            // For example with an index of 3, the first two completions broadcast with no extras
            // and the third resets both counters and broadcasts the finish flag.
            if (length != 0 && length == writeCount) {
                writeCount = 0;
                application.setCurrentIndex(0);
                Bundle bundle = new Bundle();
                bundle.putString("TEXT_WRITE_FINIDH_FALG", "TEXT_WRITE_FINIDH_FALG");
                broadcastUpdate(
                        "com.britevel.sam.imoosho.BROADCAST_INTENT_COMMAND_RECEIVED", bundle);
            } else {
                broadcastUpdate(
                        "com.britevel.sam.imoosho.BROADCAST_INTENT_COMMAND_RECEIVED", null);
                // With no expected count, the counter is cleared after each completion so it
                // cannot build up.
                if(length == 0){
                    writeCount=0;
                }
            }
        }

        //当特征值改变时，该方法被回调
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            logE("onCharacteristicChanged "+ gatt.getDevice().getName()+" "+characteristic.getUuid().toString()+" --> "+ HexUtil.bytesToHex(characteristic.getValue()));
            // The changed value is only logged; the broadcast carries no extras.
            broadcastUpdate("com.britevel.sam.imoosho.ACTION_DATA_AVAILABLE", null);
        }
    };

    /**
     * LocalBroadcastManager delivers the intent only to receivers inside this app process.
     */
    private void broadcastUpdate(final String action, final Bundle bundle) {
        final Intent intent = new Intent(action);
        if (bundle != null)
            intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Works on the descriptor of fff1; a missing service or characteristic is broadcast as
     * unsupported, while a missing descriptor leaves the call doing nothing.
     */
    public void enableNotification(boolean enable) {
        if (bluetoothGatt == null) {
            logE("FFF0 mBluetoothGatt  is null!");
            return;
        }
        BluetoothGattService fff0Service = bluetoothGatt.getService(serviceUuid);
        if (fff0Service == null) {
            logE("FFF0 service not found!");
            this.broadcastUpdate(
                    "com.britevel.sam.imoosho.DEVICE_DOES_NOT_SUPPORT_PRIVATEPROFILE", null);
            return;
        }
        BluetoothGattCharacteristic fff1Char = fff0Service
                .getCharacteristic(writeCharUuid);
        if (fff1Char == null) {
            logE("FFF1 charateristic not found!");
            this.broadcastUpdate(
                    "com.britevel.sam.imoosho.DEVICE_DOES_NOT_SUPPORT_PRIVATEPROFILE", null);
            return;
        }
        BluetoothGattDescriptor descriptor = fff1Char
                .getDescriptor(descriptorUuid);
        if (descriptor != null) {
            if (enable) {
                Log.w(TAG, "BLE_CHAR1_UUID enable--->");
                // The local flag makes Android deliver notifications to onCharacteristicChanged,
                // and the descriptor write tells the device to send them; both steps are needed.
                bluetoothGatt.setCharacteristicNotification(fff1Char, true);//设置监听
                descriptor
                        .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                bluetoothGatt.writeDescriptor(descriptor);
            } else if (!enable) {
                Log.w(TAG, "BLE_CHAR1_UUID disable--->");
                bluetoothGatt.setCharacteristicNotification(fff1Char, false);//取消监听
                descriptor
                        .setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                bluetoothGatt.writeDescriptor(descriptor);
            }
        }
    }

    /**
     * Refuses with a toast when the last event was a disconnect or no GATT exists; the toast
     * helper posts to the main thread because callers may be off it.
     */
    public void writeData(byte[] value) {
        Log.d(TAG, "writeFFF1Characteristic:len= " + value.length);
        if (connectionAction != null
                && connectionAction
                .equals("com.britevel.sam.imoosho.ACTION_GATT_DISCONNECTED")) {
            ToastUtil.showToastOnMainThread(getString(R.string.warning_connect));
            return;
        }
        if (bluetoothGatt == null) {
            ToastUtil.showToastOnMainThread(getString(R.string.warning_connect));
            return;
        }
        BluetoothGattService fff0Service = this.bluetoothGatt
                .getService(serviceUuid);
        logE("mBluetoothGatt -->"+bluetoothGatt);
        if (fff0Service == null) {
            logE("ble service not found!");
            this.broadcastUpdate(
                    "com.britevel.sam.imoosho.DEVICE_DOES_NOT_SUPPORT_PRIVATEPROFILE", null);
            return;
        }
        BluetoothGattCharacteristic fff1Char = fff0Service
                .getCharacteristic(writeCharUuid);
        if (fff1Char == null) {
            logE("FFF1Char charateristic not found!");
            this.broadcastUpdate(
                    "com.britevel.sam.imoosho.DEVICE_DOES_NOT_SUPPORT_PRIVATEPROFILE", null);
            return;
        }
        fff1Char.setValue(value);
        // The boolean only says whether the request was queued; completion arrives in
        // onCharacteristicWrite, which drives writeCount.
        boolean status = bluetoothGatt.writeCharacteristic(fff1Char);
        Log.d(TAG, "write FFF1Char - status=" + status);
    }

    /**
     * Same guards as writeData, but reports them as false; true only means the read was started,
     * and the value arrives through onCharacteristicRead as the received-time broadcast.
     */
    public boolean readTimeSetting() {
        logE("readFFF2Characteristic -->");
        if (connectionAction != null
                && connectionAction
                .equals("com.britevel.sam.imoosho.ACTION_GATT_DISCONNECTED")) {
            ToastUtil.showToastOnMainThread(getString(R.string.warning_connect));
            return false;
        }
        {
            logE("readFFF2Characteristic -->mBluetoothGatt ="
                    + bluetoothGatt);
            if (bluetoothGatt == null) {
                ToastUtil.showToastOnMainThread(getString(R.string.warning_connect));
                return false;
            }
            BluetoothGattService fff0Service = this.bluetoothGatt
                    .getService(serviceUuid);
            logE("readFFF2Characteristic -->" + fff0Service);
            if (fff0Service == null) {
                logE("ble service not found!");
                this.broadcastUpdate(
                        "com.britevel.sam.imoosho.DEVICE_DOES_NOT_SUPPORT_PRIVATEPROFILE",
                        null);
                return false;
            }
            BluetoothGattCharacteristic fff2Char = fff0Service
                    .getCharacteristic(readCharUuid);
            logE("readFFF2Characteristic --> FFF2Char = " + fff2Char);
            if (fff2Char == null) {
                logE("FFF2Char charateristic not found!");
                this.broadcastUpdate(
                        "com.britevel.sam.imoosho.DEVICE_DOES_NOT_SUPPORT_PRIVATEPROFILE",
                        null);
                return false;
            }
            logE("readFFF2Characteristic --> FFF2Char = " + fff2Char);
            logE("readFFF2 FFF2Char charateristic is running!");
            boolean status = bluetoothGatt.readCharacteristic(fff2Char);
            logE("readFFF2Characteristic --> FFF2Char = " + status);
            return status;
        }

    }
}
