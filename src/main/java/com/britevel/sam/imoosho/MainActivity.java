/*
 * Hosts the main tab screen and turns its requests into byte frames sent to a device through the
 * bound MooshoService. Frames are built by static native methods from the moosho_jni library. Most
 * writes are queued on the shared TaskQueue singleton, and the queue is marked ready again on
 * connect and on each command reply broadcast. Connection, discovery and reply events arrive as
 * local broadcasts from the service. A time-setting reply is saved to default SharedPreferences
 * before the stored ReadCallback fires. Back presses go first to the current fragment and then
 * through the tag stack in BaseApplication.history.
 */
package com.britevel.sam.imoosho;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.umeng.analytics.MobclickAgent;
import com.britevel.sam.imoosho.Fragment.ClassicImageDetailFragment;
import com.britevel.sam.imoosho.Fragment.MainTabsFragment;
import com.britevel.sam.imoosho.Service.MooshoService;
import com.britevel.sam.imoosho.base.BaseApplication;
import com.britevel.sam.imoosho.base.BaseFragment;
import com.britevel.sam.imoosho.utils.AppUtils;
import com.britevel.sam.imoosho.utils.TaskQueue;
import com.britevel.sam.imoosho.view.ConfigView;

public class MainActivity extends AppCompatActivity implements ConfigView.DeviceConfigListener {
    final static String TAG = "MainActivity";
    /**
     * Passed to PermissionsActivity and matched in onActivityResult; a result code of 1 for this
     * request closes the activity.
     */
    private final static int REQUEST_CODE = 0;
    // 设置需要的权限
    final static String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    private PermissionsChecker mPermissionsChecker;
    private FragmentManager fragmentManager;
    private MainTabsFragment mainTabsFragment;
    /**
     * Holds a value only between onServiceConnected and onServiceDisconnected. The queued write
     * runnables read it when they run, not when they are enqueued.
     */
    private MooshoService mService = null;
    // Code to manage Service lifecycle.
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((MooshoService.LocalBinder) rawBinder).getService();
            Log.d(TAG, "onServiceConnected mService= " + mService);
            // If the service cannot initialize, the activity finishes, because every device
            // operation here goes through mService.
            if (!mService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };
    private SharedPreferences mSharedPreferences;
    //发送任务队列
    private TaskQueue mWorkQueue = TaskQueue.getInstance();
    /**
     * Handles the service's local broadcasts. Each action is tested by its own if, and since the
     * action strings differ, one intent runs only one branch.
     */
    private final BroadcastReceiver MooshoStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "FFF2 action  =" + action);
            if (action.equals("com.britevel.sam.imoosho.ACTION_GATT_CONNECTED")) {
                Log.d(TAG, "Action:ACTION_GATT_CONNECTED");
                if (mainTabsFragment != null) {
                    mainTabsFragment.setUiAfterConnect();
                }
                // Sets the shared queue's ready flag; the two command-reply branches below set it
                // again for each reply.
                mWorkQueue.setReady(true);
            }

            if (action.equals("com.britevel.sam.imoosho.ACTION_GATT_DISCONNECTED")) {
                if (mainTabsFragment != null) {
                    // Pending queued writes are dropped on disconnect, but only when the tab
                    // fragment exists.
                    if (mWorkQueue != null)
                        mWorkQueue.getTasks().clear();
                    mainTabsFragment.setUiAfterDisConnect();
                }
            }

            if (action.equals("com.britevel.sam.imoosho.ACTION_GATT_SERVICES_DISCOVERED")) {
                Log.d(TAG, "o==========ACTION_GATT_SERVICES_DISCOVERED==========\n" +
                        Thread.currentThread().getName());
                // Notifications are switched on only after service discovery has been reported.
                mService.enableNotification(true);
            }

            if (action.equals("com.britevel.sam.imoosho.DEVICE_DOES_NOT_SUPPORT_PRIVATEPROFILE")) {
                mService.disconnect();
            }

            if (action.equals("com.britevel.sam.imoosho.BROADCAST_INTENT_COMMAND_RECEIVED_TIME")) {
                // The reply marks the queue ready whatever its payload, so a bad reply does not
                // leave the flag cleared.
                mWorkQueue.setReady(true);
                byte[] data = intent.getByteArrayExtra("characteristic");
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                // Exactly five bytes map in order to switch, start hour, start minute, end hour
                // and end minute. For example {1,22,0,7,30} stores switchbtn 1, starthour 22,
                // startminu 0, endhour 7 and endminu 30. Bytes are signed, so a byte above 127 is
                // stored as a negative int. A null or other-length payload stores zeros in all
                // five keys.
                if (data != null && data.length == 5) {
                    editor.putInt("switchbtn", data[0]);
                    editor.putInt("starthour", data[1]);
                    editor.putInt("startminu", data[2]);
                    editor.putInt("endhour", data[3]);
                    editor.putInt("endminu", data[4]);
                    // commit writes synchronously, so the callback below can read the new values
                    // at once.
                    editor.commit();
                    // mReadCallBack is the callback stored by onFff2Read before it queued the
                    // read.
                    mReadCallBack.onReadFinished();
                } else {
                    editor.putInt("switchbtn", 0);
                    editor.putInt("starthour", 0);
                    editor.putInt("startminu", 0);
                    editor.putInt("endhour", 0);
                    editor.putInt("endminu", 0);
                    editor.commit();
                    mReadCallBack.onReadFinished();
                }
            }

            if (action.equals("com.britevel.sam.imoosho.BROADCAST_INTENT_COMMAND_RECEIVED")) {
                mWorkQueue.setReady(true);
                if (intent.getExtras() != null) {
                    String command = intent.getExtras().getString("TEXT_WRITE_FINIDH_FALG");
                    // The extra key and the value it must equal are the same string. A match
                    // resends the stored mode, light and speed settings.
                    if ("TEXT_WRITE_FINIDH_FALG".equals(command)) {
                        SendModeLightSpeed();
                    }
                }
            }

        }
    };
    /**
     * Listens for system Bluetooth state changes. When the adapter turns off, the service is
     * closed if it is bound; a missing state extra reads as 0.
     */
    private BroadcastReceiver mStatusReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            if (mService != null) {
                                mService.close();
                            }
                            break;
                    }
                    break;
            }
        }
    };
    private ReadCallback mReadCallBack;
    /**
     * Given to MainTabsFragment in onCreate. Each send method builds its frame at once on the
     * calling thread and queues only the write.
     */
    private MainTabsFragment.MainTabsCallBack mainTabsCallBack = new MainTabsFragment.MainTabsCallBack() {
        @Override
        public void sendStrings(String device_address, String flag) {
            if (mService != null) {
                // Unknown flags are ignored, and nothing is sent while the service is unbound.
                if ("CONNECT_LED_DEVICE".equals(flag)) {
                    Log.d(TAG, "to connect device");
                    mService.connect(device_address);
                } else if ("DISCONNECT_LED_DEVICE_FALG".equals(flag)) {
                    Log.d(TAG, "to disconnect device");
                    mService.disconnect();
                }
            }
        }

        @Override
        public byte[] sendBytesWithChars(byte[] bytes, char index, char speed, char light, char specialbyte) {
            //载入字库
            AssetManager mgr = getResources().getAssets();
            // Both font files are loaded before the frame is built and freed right after it is
            // queued. The frame is built before the fonts are freed, so the queued runnable holds
            // only finished bytes.
            InitFont(mgr, "Font_11.bin");
            InitAscFont(mgr, "ASC_11.bin");
            // A speed of '\0' is sent as 1; any other value passes through unchanged.
            final byte[] output = GetFontFrame(bytes, speed == '\0' ? (char) 1 : speed, light, specialbyte);

            Log.d(TAG, "output len =" + output.length);

            mWorkQueue.enqueue(new Runnable() {
                @Override
                public void run() {
                    mService.writeData(output);
                }
            });
            //清空字库
            ExitFont();
            ExitAscFont();
            // Returns an empty array; the frame itself goes only through the queue.
            return new byte[0];
        }

        @Override
        public byte[] sendFourChars(char index, char speed, char light, char specialByte) {
            // Same '\0' to 1 speed rule as for text frames.
            final byte[] output = GetExpFrame(index, speed == '\0' ? (char) 1 : speed, light, specialByte);

            Log.d(TAG, "output len =" + output.length);
            mWorkQueue.enqueue(new Runnable() {
                @Override
                public void run() {
                    mService.writeData(output);
                }
            });
            return new byte[0];
        }

        @Override
        public void sendClassicChar(char index) {
            final byte[] output = GetPhotoFrame(index);

            Log.d(TAG, index + ",classic len =" + output.length);

            mWorkQueue.enqueue(new Runnable() {
                @Override
                public void run() {
                    mService.writeData(output);
                }
            });
            //发送单片机配置命令
            SendModeLightSpeed();
        }

        @Override
        public byte[] sendSixChars(char a, char b, char c, char d, char e, char f) {

            final byte[] output = GetShowTimeFrame(a, b, c, d, e, f);

            mWorkQueue.enqueue(new Runnable() {
                @Override
                public void run() {
                    mService.writeData(output);
                }
            });
            return new byte[0];
        }

        @Override
        public byte[] sendSevenInts(int year, int month, int day, int hour, int minute, int second, int week) {

            // Each int is narrowed to char, which keeps only its low 16 bits, before it reaches
            // the native builder.
            final byte[] output = GetRTCFrame((char) year, (char) month, (char) day, (char) hour, (char) minute, (char) second, (char) week);
            mWorkQueue.enqueue(new Runnable() {
                @Override
                public void run() {
                    mService.writeData(output);
                }
            });
            return new byte[0];
        }

        @Override
        public void onFff2Read(ReadCallback callback) {
            // The callback is stored before the read is queued. The reply is handled in the
            // time-setting branch of MooshoStatusChangeReceiver.
            mReadCallBack = callback;
            mWorkQueue.enqueue(new Runnable() {
                @Override
                public void run() {
                    mService.readTimeSetting();
                }
            });
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobclickAgent.setDebugMode(true);
        MobclickAgent.openActivityDurationTrack(false);

        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        mPermissionsChecker = new PermissionsChecker(this);
        //清空history
        BaseApplication.history.clear();

        fragmentManager = getSupportFragmentManager();
        mainTabsFragment = new MainTabsFragment(mainTabsCallBack);
        //提交fragment
        fragmentManager.beginTransaction().replace(R.id.main_container, mainTabsFragment, mainTabsFragment.getMTag()).commitAllowingStateLoss();
        BaseApplication.history.add(mainTabsFragment.getMTag());
        // Binding starts here, so mService stays null until onServiceConnected runs later.
        service_init();
        ((BaseApplication) getApplicationContext()).setCurrentIndex(0);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mStatusReceive, filter);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);

        // 缺少权限时, 进入权限配置页面
        if (mPermissionsChecker.lacksAnyPermission(PERMISSIONS)) {
            // The check runs on every resume, so permissions revoked while paused send the user
            // back to the permission screen.
            startPermissionsActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    private void startPermissionsActivity() {
        PermissionsActivity.startActivityForResult(this, REQUEST_CODE, PERMISSIONS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 权限页面返回结果为1时, 关闭页面
        if (requestCode == REQUEST_CODE
                && resultCode == 1) {
            // Any other result code keeps the activity open.
            finish();
        }
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. If the current fragment's onBack returns false, goBack
        // pops the tag stack or asks to exit.
        boolean flag = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (backCurrentFragment()) {
                    flag = true;
                } else {
                    goBack();
                    flag = true;
                }
                break;
            default:
                flag = super.onKeyDown(keyCode, event);
                break;
        }
        return flag;
    }

    private void goBack() {
        int size = BaseApplication.history.size();
        Log.d(TAG, "mFragments.size()" + size);
        // With one tag left, the user must confirm before the activity finishes. Otherwise the
        // last tag is removed and the fragment back stack is popped. An empty history also pops
        // the back stack.
        if (size != 1) {
            if (BaseApplication.history.size() > 0) {
                BaseApplication.history.pollLast();
            }
            fragmentManager.popBackStackImmediate();
        } else {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.sure_exit))
                    .setConfirmText(getString(R.string.confirm))
                    .setCancelText(getString(R.string.cancel))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            finish();
                        }
                    }).show();
        }
    }

    /**
     * 返回当前Fragment
     */
    public BaseFragment getCurrentFrament() {
        BaseFragment baseFragment = null;
        // The last tag in history names the fragment treated as current; an empty history gives
        // null.
        if (BaseApplication.history.size() > 0)
            baseFragment = (BaseFragment) fragmentManager.findFragmentByTag(BaseApplication.history.peekLast());
        return baseFragment;
    }

    /**
     * 回退fragment
     */
    public boolean backCurrentFragment() {
        boolean flag = false;
        BaseFragment baseFragment = getCurrentFrament();
        if (baseFragment != null) {
            Log.d(TAG, baseFragment.getMTag());
            // Leaving the classic image detail sends two global broadcasts before the fragment's
            // own onBack runs.
            if (baseFragment instanceof ClassicImageDetailFragment) {
                sendBroadcast(new Intent("UPDATE_SETTINGS_FALG"));
                sendBroadcast(new Intent("CLASSIC_IMG_SELECTED_FALG"));
            }
            flag = baseFragment.onBack();
        }
        return flag;
    }

    private void service_init() {
        Intent bindIntent = new Intent(this, MooshoService.class);
        // BIND_AUTO_CREATE creates the service if needed. The receiver is registered with
        // LocalBroadcastManager, so it gets only in-app local broadcasts.
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(MooshoStatusChangeReceiver, makeGattUpdateIntentFilter());
    }

    private void SendModeLightSpeed() {
        //发送单片机配置命令
        int int_para = AppUtils.getPrefs().getInt(getBaseContext(), "lightlevel", 0) + 1;
        // Light and speed levels are stored zero-based and sent one-based; a stored lightlevel of
        // 2 becomes char 3. The mode index is sent as stored.
        int index_light = int_para;
        char char_light = (char) (int_para);
        int_para = AppUtils.getPrefs().getInt(getBaseContext(), "speedlevel", 0) + 1;
        int index_speed = int_para;
        char char_speed = (char) (int_para);
        int_para = AppUtils.getPrefs().getInt(getBaseContext(), "mode_index", 0);
        char char_mode = (char) int_para;

        final byte[] mode_output = SetTextMode(char_mode);
        final byte[] light_output = SetLightLevel(char_light);
        final byte[] speed_output = SetSpeedLevel(char_speed);

        // By this point int_para holds the mode index, not the speed.
        Log.d(TAG, int_para + ",mode_output len =" + mode_output.length + "\n" + index_speed + ",speed_output len=" + speed_output.length + "\n" + index_light + ",light_output len=" + light_output.length);

        // The three commands are queued in order: mode, then light, then speed.
        mWorkQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                mService.writeData(mode_output);
            }
        });

        mWorkQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                mService.writeData(light_output);
            }
        });

        mWorkQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                mService.writeData(speed_output);
            }
        });
    }


    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.britevel.sam.imoosho.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.britevel.sam.imoosho.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.britevel.sam.imoosho.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.britevel.sam.imoosho.DEVICE_DOES_NOT_SUPPORT_PRIVATEPROFILE");
        intentFilter.addAction("com.britevel.sam.imoosho.BROADCAST_INTENT_COMMAND_RECEIVED");
        intentFilter.addAction("com.britevel.sam.imoosho.BROADCAST_INTENT_COMMAND_RECEIVED_TIME");
        return intentFilter;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds and unregisters what onCreate set up and drops any writes still queued.
        if (mServiceConnection != null)
            unbindService(mServiceConnection);
        if (MooshoStatusChangeReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(MooshoStatusChangeReceiver);
        if (mWorkQueue != null)
            mWorkQueue.getTasks().clear();
        if (mStatusReceive != null) {
            unregisterReceiver(mStatusReceive);
        }
    }

    /**
     * 如果点击的不是EditText的区域，隐藏键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On ACTION_DOWN outside the focused EditText the keyboard is hidden, and the event is
        // still dispatched normally. Other actions go to the window first and fall back to
        // onTouchEvent.
        boolean flag = false;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            //获取当前获取焦点的View
            View view = getCurrentFocus();
            //触摸位置为当前EditText的区域时，返回false，获取EdiText焦点
            if (isShouldHideInput(view, ev)) {
                //隐藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
            //是否将这个事件发送给父类处理
            flag = super.dispatchTouchEvent(ev);
        } else {
            flag = getWindow().superDispatchTouchEvent(ev) ? true : onTouchEvent(ev);
        }
        return flag;
    }

    /**
     * localPosition[0] < event.getX() < localPosition[0]+ View.getWidth() ->> EditText X轴方向范围
     * localPosition[1] < event.getY() < localPosition[1]+ View.getHeight() ->> EditText Y轴方向范围
     */
    public boolean isShouldHideInput(View view, MotionEvent ev) {
        boolean flag = false;
        // Bounds are strict, so a touch exactly on an edge counts as outside. A focused view that
        // is not an EditText never hides the keyboard.
        if (view != null && (view instanceof EditText)) {
            int localPosition[] = {0, 0};
            //获取当前获取焦点的控件的左上角坐标
            view.getLocationInWindow(localPosition);
            int left = localPosition[0];
            int top = localPosition[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            if (!(ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom)) {
                flag = true;
            }
        }
        return flag;
    }

    @Override
    public void onDeviceConfigTextMode(char index) {
        // Unlike the tab callbacks, these three config handlers write directly, not through
        // mWorkQueue.
        final byte[] output = SetTextMode(index);
        Log.d(TAG, index + ",textmode output len =" + output.length);
        mService.writeData(output);
    }

    @Override
    public void onDeviceConfigLight(char index) {
        final byte[] output = SetLightLevel(index);
        Log.d(TAG, (int) index + ",lightlevel output len =" + output.length);
        mService.writeData(output);
    }

    @Override
    public void onDeviceConfigSpeed(char index) {
        final byte[] output = SetSpeedLevel(index);
        Log.d(TAG, (int) index + ",speedlevel output len =" + output.length);
        mService.writeData(output);
    }

    public interface ReadCallback {
        public void onReadFinished();
    }

    /**
     * Native frame builders; their bytes are passed unchanged to MooshoService.writeData.
     */
    public static native byte[] GetFontFrame(byte[] bytearray, char speed, char light, char specialbyte);

    public static native byte[] GetExpFrame(char id, char speed, char light, char specialbyte);

    public static native byte[] GetPhotoFrame(char id);

    public static native byte[] GetShowTimeFrame(char h, char m, char s, char style, char color, char zhorew);

    public static native byte[] GetRTCFrame(char year, char month, char day, char hour, char minute, char second, char week);

    public static native boolean InitFont(AssetManager mgr, String font_file);

    public static native boolean InitAscFont(AssetManager mgr, String font_file);

    public static native boolean ExitFont();

    public static native boolean ExitAscFont();

    public static native String HelloLoad();

    public static native byte[] SetTextMode(char modeindex);

    public static native byte[] SetLightLevel(char levelindex);

    public static native byte[] SetSpeedLevel(char levelindex);

    static {

        Log.d(TAG, "Load moosho jni lib");
        // Loaded in the static initializer, so the native methods can be called as soon as the
        // class is initialized.
        System.loadLibrary("moosho_jni");
    }
}
