/*
 * Scans for Bluetooth Low Energy devices whose name contains "moosho" in any letter case, lists
 * them, and hands the chosen device's address and name back to the calling activity. Each onResume
 * starts a scan that lasts SCAN_PERIOD milliseconds. Each onPause stops the scan and clears both
 * device lists, so every visit starts empty. The scan callback fills mBluetoothDevices and the
 * adapter, and swaps the search animation for the list. The delayed runnable in scanLeDevice ends
 * the scan and shows the failure state if nothing matched. The search button calls stopSeach or
 * startSearch, depending on mSanning.
 */
package com.britevel.sam.imoosho.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.britevel.sam.imoosho.R;
import com.britevel.sam.imoosho.base.BaseActivity;
import com.britevel.sam.imoosho.utils.ToastUtil;
import com.britevel.sam.imoosho.view.CustomCircle;

import java.util.ArrayList;
import java.util.List;

public class DeviceActivity extends BaseActivity implements View.OnClickListener {

    private TextView textView_title;
    private ImageView imageView_back;
    private ListView listView_device_list;
    private TextView textView_search;

    /**
     * 配对设备列表
     */
    private List<BluetoothDevice> mBluetoothDevices;

    private View device_view;
    /**
     * Stops scanning after 3.6 seconds.
     */
    private static final long SCAN_PERIOD = 3600;
    /**
     * Holds only the scan timeout runnable. scanLeDevice removes all its callbacks before every
     * start or stop.
     */
    private Handler mHandler;
    /**
     * Request code for the system prompt that asks to enable Bluetooth. onActivityResult matches
     * on it.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * True from startLeScan until the timeout or an explicit stop. onClick reads it to decide
     * whether the search button cancels the scan or restarts it.
     */
    private boolean mSanning;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Created only when a Bluetooth adapter exists. It lists the same matches as
     * mBluetoothDevices.
     */
    private DeviceListAdapter mLeDeviceListAdapter;

    private  CustomCircle customCircle;
    private LinearLayout linearLayout_fail_warn;

    /**
     * Starts a fresh scan each time the activity comes to the foreground, including the first time
     * it is shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
        startSearch();

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
        // The animation and the scan, with its pending timeout, are stopped before the lists are
        // emptied. This means a paused screen has no scan running.
        customCircle.stop();
        scanLeDevice(false);
        // Both lists are cleared, so the scan timeout judges only what the next scan finds.
        mBluetoothDevices.clear();
        mLeDeviceListAdapter.clearDevices();
        mLeDeviceListAdapter.notifyDataSetChanged();
    }

    @Override
    protected int setContentViewResId() {
        return R.layout.activity_device;
    }

    /**
     * Looks up the views. It ends the activity when the phone lacks BLE or a Bluetooth adapter,
     * and asks the user to turn Bluetooth on if it is off.
     */
    @Override
    protected void initWidgets(Bundle savedInstanceState) {
        textView_title=(TextView)findViewById(R.id.bar_tv_title_center);
        textView_title.setText(R.string.connect_device);
        imageView_back=(ImageView)findViewById(R.id.bar_iv_left);
        imageView_back.setVisibility(View.VISIBLE);
        customCircle =(CustomCircle)findViewById(R.id.diffuseView);
        linearLayout_fail_warn=(LinearLayout)findViewById(R.id.device_fail_warn);
        listView_device_list=(ListView)findViewById(R.id.device_listView);
        device_view=findViewById(R.id.device_view);
        textView_search=(TextView)findViewById(R.id.btn_search_text);

          /*通过判断蓝牙版本是否支持 蓝牙4.0*/
        mHandler = new Handler();
        // Collects every matching device found since the last pause. An empty list at the
        // timeout means a failed search.
        mBluetoothDevices = new ArrayList<>();

        // Use this check to determine whether BLE is supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            ToastUtil.showToast(getString(R.string.ble_not_supported));
            finish();
        }

        // Initializes a Bluetooth adapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            ToastUtil.showToast(getString(R.string.error_bluetooth_not_supported));
            finish();
        }else{

            // The user's answer to this prompt arrives in onActivityResult. A refusal shows the
            // failure state there.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }

            mLeDeviceListAdapter = new DeviceListAdapter();
            listView_device_list.setAdapter(mLeDeviceListAdapter);
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        imageView_back.setOnClickListener(this);
        textView_search.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            failSearch();
            scanLeDevice(false);
        }else{
         super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * CallBack 扫描蓝牙地址LeScanCallBack
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallBack = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // Runs for each advertisement received. Devices with no name are skipped. Otherwise
            // both sides are upper-cased, so for example "iMoosho-01" becomes "IMOOSHO-01" and
            // matches "MOOSHO".
            if (bluetoothDevice != null && bluetoothDevice.getName() != null) {
                if (bluetoothDevice.getName().toUpperCase().contains("moosho".toUpperCase())) {
                    // Each match hides the search circle and the search button and shows the list.
                    device_view.setVisibility(View.VISIBLE);
                    listView_device_list.setVisibility(View.VISIBLE);
                    customCircle.setVisibility(View.GONE);
                    textView_search.setVisibility(View.GONE);
                    // BluetoothDevice equality compares hardware addresses. Repeated
                    // advertisements from one device therefore keep a single entry in each list.
                    if (!mBluetoothDevices.contains(bluetoothDevice)) {
                        mBluetoothDevices.add(bluetoothDevice);
                    }
                    mLeDeviceListAdapter.addDevice(bluetoothDevice);
                    mLeDeviceListAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * @param enable 开启/停止扫描标志位
     */
    private void scanLeDevice(final boolean enable) {
        // A timeout left from an earlier scan must not stop this one.
        mHandler.removeCallbacksAndMessages(null);
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The timeout ends the scan itself. failSearch only updates the views.
                    mSanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                    // Failure is judged on all devices found since the last pause.
                    if (mBluetoothDevices.size() <= 0) {
                        failSearch();
                    }
                }
            }, SCAN_PERIOD);
            mSanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallBack);
        } else {
            mSanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallBack);
        }
    }


    @Override
    public void onClick(View v) {
        // The back button finishes without setting a result, so the caller gets Activity's default
        // RESULT_CANCELED.
        switch (v.getId()) {
            case R.id.bar_iv_left:
                finish();
                break;
            case R.id.btn_search_text:
                // The same button cancels a running scan or starts a new one, based on mSanning.
                if(mSanning){
                    stopSeach();
                    Log.e(getMTag(),"---btn_search_text-- customCircle.stop()");
                }else {
                    customCircle.start();
                    startSearch();
                    Log.e(getMTag(),"---btn_search_text-- customCircle.start()");
                }

                break;
        }
    }

    /**
     * Restores the searching text and colours, hides the failure warning, and starts a timed scan.
     * Devices already found since the last pause stay listed.
     */
    private void startSearch(){
        textView_search.setText(getString(R.string.cancel_search));
        customCircle.setText_warn(getString(R.string.searching));
        customCircle.setCoreColor(ContextCompat.getColor(getBaseContext(), R.color.searching_core));
        customCircle.setColor(ContextCompat.getColor(getBaseContext(), R.color.searching));
        linearLayout_fail_warn.setVisibility(View.GONE);
        customCircle.start();
        scanLeDevice(true);

    }
    /**
     * A user cancel. It shows the stopped text but keeps the searching colours and leaves the
     * failure warning hidden.
     */
    private void stopSeach(){
        textView_search.setText(getString(R.string.again_search));
        customCircle.setText_warn(getString(R.string.stop_search));
        customCircle.stop();
        scanLeDevice(false);

    }


    /**
     * Switches to the failure colours and text and shows the warning. It does not stop the scan
     * itself: the timeout has already stopped it, and onActivityResult stops it right after.
     */
    private void failSearch(){
        textView_search.setText(getString(R.string.again_search));
        customCircle.setText_warn(getString(R.string.fail_search));
        customCircle.setCoreColor(ContextCompat.getColor(getBaseContext(), R.color.search_fail_core));
        customCircle.setColor(ContextCompat.getColor(getBaseContext(), R.color.search_fail));
        linearLayout_fail_warn.setVisibility(View.VISIBLE);
        customCircle.stop();
    }




    /**
     * DeviceListAdapter 配对的蓝牙设备列表
     */

    private class DeviceListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<BluetoothDevice> devices;

        public DeviceListAdapter() {
            super();
            devices = new ArrayList<>();
            inflater = DeviceActivity.this.getLayoutInflater();
        }

        /**
         * Ignores a device already held, comparing by address.
         */
        public void addDevice(BluetoothDevice device) {
            if (!devices.contains(device)) {
                devices.add(device);
            }
        }

        public void clearDevices() {
            devices.clear();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are simply positions.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            DeviceViewHolder holder;
            if (view == null) {
                holder=new DeviceViewHolder();
                view = inflater.inflate(R.layout.listitem_device, null);
                holder.connectLayout=(RelativeLayout) view.findViewById(R.id.rl_device_connect);
                holder.nameView=(TextView)view.findViewById(R.id.device_name);
                holder.connectView=(TextView)view.findViewById(R.id.device_connect);
                view.setTag(holder);
            }else{
                holder=(DeviceViewHolder)view.getTag();
            }
            final BluetoothDevice device = devices.get(position);
            final String deviceName = device.getName();
            if (deviceName != null && deviceName.length() > 0) {
                String fixedString=deviceName.length()>12? deviceName.substring(0,12):deviceName;
                holder.nameView.setText(fixedString);

            }
            // The listener is set again on every bind, so it always captures the device now at
            // this position.
            holder.connectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e(getMTag(), device.getAddress() + "," + device.getName());
                    Intent intent = new Intent();
                    intent.putExtra("device_address", device.getAddress());
                    intent.putExtra("device_name", device.getName());
                    // Result code 1 carries the extras "device_address" and "device_name" back to
                    // the caller.
                    DeviceActivity.this.setResult(1, intent);
                    finish();
                }
            });
            return view;
        }
    }
    static class DeviceViewHolder {
        RelativeLayout connectLayout;
        TextView nameView,connectView;
    }

}
