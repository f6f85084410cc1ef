/*
 * Runs the text-input screen: it sends typed text to a connected device through CharinputCallback,
 * saves drafts to the database up to a cap of 20, opens the drafts screen, and at setup checks a
 * remote update endpoint on a background thread. isConnected is set to true only in afterConnectDo
 * and set to false only in afterDisconnectDo, and these two also pass the new state on to the last
 * opened drafts screen. onClick reads that flag to choose between connecting, disconnecting,
 * syncing or showing a toast. Every status message goes through showNormalPop, which reuses one
 * inflated view and dismisses each popup after 2 seconds. initListener uses views looked up in
 * initWidgets, so it must run after it.
 */
package com.britevel.sam.imoosho.Fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.umeng.analytics.MobclickAgent;
import com.britevel.sam.imoosho.MainActivity;
import com.britevel.sam.imoosho.R;
import com.britevel.sam.imoosho.db.Draft;
import com.britevel.sam.imoosho.db.DraftsDatabaseHelper;
import com.britevel.sam.imoosho.activity.DeviceActivity;
import com.britevel.sam.imoosho.base.BaseApplication;
import com.britevel.sam.imoosho.base.BaseFragment;
import com.britevel.sam.imoosho.utils.AppUtils;
import com.britevel.sam.imoosho.utils.DensityUtil;
import com.britevel.sam.imoosho.utils.ThreadUtil;
import com.britevel.sam.imoosho.utils.ToastUtil;
import com.britevel.sam.imoosho.utils.UpdateUiReceiver;
import com.britevel.sam.imoosho.utils.download.DownloadHelper;
import com.britevel.sam.imoosho.view.ConfigView;
import com.britevel.sam.imoosho.view.CustomCircle;
import com.britevel.sam.imoosho.view.CustomPopWindow;
import com.britevel.sam.imoosho.view.InputView;

import org.json.JSONObject;

import java.util.List;

/**
 * 字符输入界面的fragment
 */
public class CharinputFragment extends BaseFragment implements View.OnClickListener {

    private InputView inputView;
    private ConfigView configView;
    private TextView textView_device_name;
    private TextView textView_connect;
    private TextView btn_synctext;

    private View pop_view;
    private ImageView imageView_pop_iv;
    private TextView textView_pop_tv;

    /**
     * Request code for the device picker; onActivityResult reads the picked device's name and
     * address under this code.
     */
    public static final int REQUEST_CODE_BACK = 16;
    /**
     * Used as both the request code and the result code by the branch in onActivityResult that
     * restores text from the drafts screen.
     */
    public static final int REQUST_CODE = 33;

    /**
     * onClick reads this to choose between connect and disconnect, and to allow syncing.
     */
    private boolean isConnected = false;//判断设备是否已连接

    /**
     * Set from the device picker result only when the returned name is non-empty; the disconnect
     * command is skipped while this is null.
     */
    private String DEVICE_ADDRESS = null;
    private String DEVICE_NAME = null;

    /**
     * Null when the no-argument constructor is used; connect and disconnect commands are then
     * skipped.
     */
    private CharinputCallback charinputCallBack;
    private UpdateUiReceiver uiReceiver;

    private Handler mHandler;

    private CustomCircle customCircle;

    private CustomPopWindow customPopWindow;

    private ScrollView mScrollView;

    /**
     * The drafts screen opened last, kept so that connection changes can be passed to it.
     */
    private DraftsFragment draftsFragment;

    /**
     * Leaves charinputCallBack null, so no device commands are sent from this instance.
     */
    public CharinputFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public CharinputFragment(CharinputCallback charinputCallBack) {
        this.charinputCallBack = charinputCallBack;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }

    @Override
    protected void initWidgets() {

        // Created while initWidgets runs and used only to post the 2-second popup dismissals.
        mHandler = new Handler();

        mScrollView = (ScrollView) view.findViewById(R.id.scrollview);

        /**inputView*/

        inputView = (InputView) view.findViewById(R.id.char_input_view);

        textView_device_name = (TextView) view.findViewById(R.id.input_device_name);

        textView_connect = (TextView) view.findViewById(R.id.input_connect);

        btn_synctext = (TextView) view.findViewById(R.id.btn_sync_text);

        btn_synctext.setText(R.string.synctext);

        /**configView*/
        configView = (ConfigView) view.findViewById(R.id.input_char_config_view);

        /**pop*/
        pop_view = View.inflate(getContext(), R.layout.connect_popwindow, null);

        customCircle = (CustomCircle) pop_view.findViewById(R.id.custom_loading);

        textView_pop_tv = (TextView) pop_view.findViewById(R.id.connect_pop_tv);

        imageView_pop_iv = (ImageView) pop_view.findViewById(R.id.connect_pop_image);

        /**receiver*/
        uiReceiver = new UpdateUiReceiver(configView);
        // The receiver gets the config view and listens for the same action string that
        // ClassicImageDetailFragment broadcasts on back; onDestroy unregisters it.
        getContext().registerReceiver(uiReceiver, new IntentFilter("UPDATE_SETTINGS_FALG"));


        // Registered here and unregistered in onDestroy, so the two calls stay paired for the
        // fragment's lifetime.
        DownloadHelper.register(getContext());//注册监听器
        DownloadHelper.prepare(getContext());//初始化下载配置

        // The update check is skipped entirely when there is no network at setup.
        if (AppUtils.isNetworkConnected(AppUtils.getAppContext())) {
            checkVersion();
        }

    }

    /**
     * 判断版本
     */
    private void checkVersion() {
        // The network call runs off the main thread; showUpdateApp and the toast helper post their
        // UI work back to the main thread.
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                // The endpoint is read from preferences under "update_url", falling back to the
                // built-in default.
                String address = AppUtils.getPrefs().getString(AppUtils.getAppContext(), "update_url", "https://203.0.113.10/appUpdate/app/getNewApp");

                // A null response skips everything below, so no prompt or toast is shown.
                byte[] response = AppUtils.downloadBytes(address);
                if (response != null) {
                    try {
                        String result = new String(response, "utf-8");
                        Log.d(getMTag(), result);
                        JSONObject wholeData = new JSONObject(result);
                        boolean success = wholeData.optBoolean("success");

                        // If the response has no "data" object, the calls below throw and the
                        // catch at the end swallows it, so nothing is stored or shown.
                        JSONObject data = wholeData.optJSONObject("data");

                        String md5 = data.optString("md5");
                        // md5 and url are written to preferences before the success flag is
                        // checked.
                        AppUtils.getPrefs().putString(AppUtils.getAppContext(),
                                "md5", md5);

                        String apkUrl = data.optString("url");

                        AppUtils.getPrefs().putString(AppUtils.getAppContext(),
                                "url", apkUrl);

                        String version = data.optString("version");

                        int status = data.optInt("status");


                        // Status 0 offers an optional update, status 1 starts the download without
                        // asking, and any other status does nothing.
                        if (success) {
                            if (status == 0) {
                                String verName = AppUtils.getVersionName(AppUtils.getAppContext());
                                // The local name gets a "V" prefix before it is compared with the
                                // server string: local "1.2" becomes "V1.2", which differs from
                                // "V1.3", so the prompt appears. The test is plain string
                                // inequality, so any difference triggers it, not only a newer
                                // version.
                                verName = "V" + verName;

                                Log.d(getMTag(), "verName-->" + verName);

                                if (!verName.equals(version)) {

                                    // getString needs an attached fragment, and this runs later on
                                    // a background thread.
                                    if (isAdded()) {
                                        String message = getString(R.string.current_version) + verName +
                                                getString(R.string.discover_new_version) + version +
                                                getString(R.string.sure_update);
                                        showUpdateApp(apkUrl, message);
                                    }
                                }
                            } else if (status == 1) {
                                //强制用户更新
                                download(apkUrl);
                            }
                        } else {
                            //服务器错误
                            ToastUtil.showToastOnMainThread(getString(R.string.service_error));
                        }


                    } catch (Exception e) {
                        // Decoding and JSON errors are only printed; the check ends silently.
                        e.printStackTrace();
                    }
                }
            }
        });


    }

    /**
     * 告诉用户有最新的版本
     */
    private void showUpdateApp(final String apkUrl, final String message) {
        // The dialog is built on the main thread because checkVersion calls this from a background
        // thread.
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.warnning))
                        .setContentText(message)
                        .setConfirmText(getString(R.string.update))
                        .setCancelText(getString(R.string.cancel))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog dialog) {
                                dialog.dismissWithAnimation();

                                // The dialog is dismissed first, then the download is started
                                // through the same path as a forced update.
                                download(apkUrl);
                            }
                        })
                        .show();
            }
        });
    }

    private void download(String url) {
        // When the system download manager is disabled, no download starts; the user is sent to
        // its settings instead.
        if (DownloadHelper.getInstance(AppUtils.getAppContext())
                .isDownloadManagerEnabled()) {
            DownloadHelper.downloadApk(AppUtils.getAppContext(), url, "ledsign更新", "com.ledsign.led");
        } else {
            DownloadHelper.getInstance(AppUtils.getAppContext()).openDownloadSettings();
        }

    }

    @Override
    public void onDestroy() {
        if (uiReceiver != null) {
            // Pairs with the registration in initWidgets.
            getContext().unregisterReceiver(uiReceiver);
        }
        DownloadHelper.unregister(getContext());
        super.onDestroy();
    }

    @Override
    protected void initListener() {

        // draftsView and saveView belong to InputView; their ids are matched in onClick.
        inputView.draftsView.setOnClickListener(this);
        inputView.saveView.setOnClickListener(this);
        textView_connect.setOnClickListener(this);
        btn_synctext.setOnClickListener(this);
    }

    @Override
    protected int setContentViewId() {
        return R.layout.fragment_charinput;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.input_connect:
                // A disconnect only sends the command; isConnected stays true until
                // afterDisconnectDo runs.
                if (isConnected) {
                    if (charinputCallBack != null && DEVICE_ADDRESS != null) {
                        charinputCallBack.sendDeviceCommand(DEVICE_ADDRESS, "DISCONNECT_LED_DEVICE_FALG");
                    }
                } else {
                    /**去连接设备*/
                    Intent intent = new Intent(getActivity(), DeviceActivity.class);
                    // The chosen device comes back in onActivityResult under REQUEST_CODE_BACK.
                    startActivityForResult(intent, REQUEST_CODE_BACK);
                }
                break;
            case R.id.btn_sync_text:

                // Syncing needs three things: a connection, non-empty text, and an application
                // current index of 0.
                if (isConnected) {
                    //获得当前文字
                    String current_text = inputView.inputEditText.getText().toString();

                    if (current_text != null && !"".equals(current_text)) {
                        //可以同步文字了

                        BaseApplication application = (BaseApplication) getActivity().getApplicationContext();

                        int i = application.getCurrentIndex();

                        // Any nonzero index counts as busy and only shows please_wait.
                        if (i == 0) {//空闲

                            // A nonzero selection length is stored as the current index, so while
                            // it stays nonzero a later tap counts as busy; for example,
                            // selectedLength 5 makes the next tap show please_wait.
                            if (inputView.selectedLength != 0) {
                                //重置应用程序的currentindex
                                application.setCurrentIndex(inputView.selectedLength);
                            }

                            /**char指令发送*/
                            /**调取共通的发送文本的方法*/
                            AppUtils.sendTextOrExpression(current_text, charinputCallBack);
                        } else {
                            //繁忙状态
                            if (isAdded()) {
                                ToastUtil.showToast(getString(R.string.please_wait));
                            }

                        }
                    } else {
                        ToastUtil.showToast(getString(R.string.content_not_empty));
                    }
                } else {
                    ToastUtil.showToast(getString(R.string.must_connect));
                }

                break;
            case R.id.drafts://草稿箱

                onDeviceInputDrafts();

                break;
            case R.id.save://保存

                /**先检查草稿数量*/
                int current_draft_numbers = DraftsDatabaseHelper.getInstance().queryDrafts(
                        null, null, null).size();

                // All drafts are counted before saving; with 20 already stored, the save is
                // refused and the user is asked to delete some.
                if (current_draft_numbers >= 20) {
                    //保存不了 提示用户
                    ToastUtil.showToast(getString(R.string.delete_drafts));
                    return;
                } else {

                    String current_text = inputView.inputEditText.getText().toString();

                    if (current_text != null && !"".equals(current_text)) {
                        /**可以保存在草稿箱里面 同时有个提示*/

                        onDeviceInputSave(current_text);

                    } else {
                        ToastUtil.showToast(getString(R.string.content_not_empty));
                    }
                }

                break;
            default:
                break;
        }
    }


    /**
     * 用于打开草稿箱界面
     */
    public void onDeviceInputDrafts() {

        /**第一步动态添加draftsfragment*/

        draftsFragment = new DraftsFragment(charinputCallBack, isConnected);
        //设置目标fragment 用于回传结果
        draftsFragment.resultTarget = CharinputFragment.this;
        /**记录到历史 隐藏当前界面并显示草稿箱*/
        BaseApplication.history.add(draftsFragment.getMTag());
        getActivity().getSupportFragmentManager().beginTransaction().
                addToBackStack(draftsFragment.getMTag()).
                add(R.id.main_container, draftsFragment, draftsFragment.getMTag())
                .hide(CharinputFragment.this)
                .show(draftsFragment).
                commitAllowingStateLoss();
    }

    /**
     * 用于保存当前的文件
     */
    public void onDeviceInputSave(String current_text) {
        /**保存输入文本到草稿箱*/
        Draft draft = new Draft();
        draft.setContent(current_text);

        // After inserting, the drafts are queried by the same content to check that the save
        // worked.
        DraftsDatabaseHelper.getInstance().insertDraft(draft);

        //查询是否保存成功
        List<Draft> drafts = DraftsDatabaseHelper.getInstance().queryDrafts(
                new String[]{"drafts_id", "content"},
                "content = ?",
                new String[]{draft.getContent()}

        );
        // The saved popup appears whenever the query returns a list and the fragment is attached.
        if (drafts != null) {
            if (isAdded()) {
                showNormalPop(getString(R.string.saved), R.mipmap.success, null);
            }

        }

    }


    /**
     * activity回调
     * 根据返回不同界面的数据进行相应的工作
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_BACK) {
            //从扫描界面返回
            if (data != null) {
                // The picker returns the device name and address as string extras; a null data
                // intent skips the whole branch.
                String device_name = data.getStringExtra("device_name");

                String device_address = data.getStringExtra("device_address");

                // The name and address are stored only when the name is non-empty, but the connect
                // command below still uses the returned address.
                if (device_name != null && !"".equals(device_name)) {

                    DEVICE_NAME = device_name;

                    DEVICE_ADDRESS = device_address;


                }

                /**连接设备*/
                if (charinputCallBack != null) {
                    if (isAdded()) {
                        // The connecting flag makes showNormalPop show the spinner instead of an
                        // image, so resource 0 is never set on the image view.
                        showNormalPop(getString(R.string.connecting), 0,
                                "CONNECTTING_LED_DEVICE_FALG");
                    }

                    // isConnected is not changed here; it changes only in afterConnectDo or
                    // afterDisconnectDo.
                    charinputCallBack.sendDeviceCommand(device_address, "CONNECT_LED_DEVICE");
                }

            }
        } else if (requestCode == REQUST_CODE && resultCode == REQUST_CODE) {
            /**从草稿箱fragment中返回*/

            SpannableStringBuilder s = (SpannableStringBuilder) data.getCharSequenceExtra("content");

            inputView.inputEditText.setText(s);

            /**使光标到达最后*/
            Selection.setSelection(inputView.inputEditText.getText(), s.length());
        }

    }


    /**
     * 连接成功执行的程序
     */
    public void afterConnectDo() {
        isConnected = true;
        textView_connect.setText(R.string.to_disconect);

        btn_synctext.setBackground(ContextCompat.getDrawable(
                AppUtils.getAppContext(), R.drawable.background2));

        // DEVICE_NAME stays null until a device with a non-empty name has been picked, and the
        // label is then left unchanged.
        if (DEVICE_NAME != null) {
            textView_device_name.setText(DEVICE_NAME);
        }

        if (isAdded()) {
            showNormalPop(getString(R.string.sucess_connect), R.mipmap.success, null);
        }

        // The drafts screen is kept in step so it can enable or disable its own sending.
        if (draftsFragment != null) {
            draftsFragment.changeUi(isConnected);
        }
    }

    /**
     * 断开连接成功执行的程序
     */
    public void afterDisconnectDo() {
        // If the device was connected, this is a disconnect, and the flag is cleared only while
        // the fragment is attached. If it was not connected, the call is treated as a failed
        // connection attempt.
        if (isConnected) {

            if (isAdded()) {
                textView_connect.setText(R.string.to_connect);

                btn_synctext.setBackground(ContextCompat.getDrawable(
                        AppUtils.getAppContext(), R.drawable.background));

                showNormalPop(getString(R.string.disconnecting), R.mipmap.success, null);

                isConnected = false;
            }

        } else if (isConnected == false) {
            /**连接失败*/
            if (isAdded()) {
                showNormalPop(getString(R.string.fail_connect), R.mipmap.failure, null);
            }

        }

        // The drafts screen is passed the flag as it stands after the branch above.
        if (draftsFragment != null) {
            draftsFragment.changeUi(isConnected);
        }
    }


    /**
     * 显示连接时的pop
     */
    private void showNormalPop(String warn, int resId, String flag) {
        /**设置customcircle*/
        if ("CONNECTTING_LED_DEVICE_FALG".equals(flag)) {
            //正在连接，隐藏imageview和text
            imageView_pop_iv.setVisibility(View.GONE);
            textView_pop_tv.setVisibility(View.GONE);

            customCircle.setVisibility(View.VISIBLE);

            customCircle.setText_warn(getString(R.string.connecting));
            customCircle.start();

        } else {

            customCircle.stop();
            customCircle.setVisibility(View.GONE);

            imageView_pop_iv.setVisibility(View.VISIBLE);
            imageView_pop_iv.setImageResource(resId);

            textView_pop_tv.setVisibility(View.VISIBLE);
            textView_pop_tv.setText(warn);
        }


        /**设置popwindow*/
        ViewGroup viewGroup = (ViewGroup) pop_view.getParent();
        // A view can have only one parent, so pop_view is removed from the previous popup's
        // container before it is reused.
        if (viewGroup != null) {
            viewGroup.removeAllViews();
        }

        // Any popup still showing is closed so that only one is visible at a time.
        if (customPopWindow != null) {
            customPopWindow.dismiss();
        }

        // The size is 230 by 150 dp, converted to pixels for the current screen density.
        customPopWindow = new CustomPopWindow.PopupWindowBuilder(getActivity())
                .setContentView(pop_view)
                .setOutsideTouchable(true)
                .setDimBackground(true)
                .setDimAlpha(1.0f)
                .setSize(DensityUtil.dpToPx(getContext(), 230.0f), DensityUtil.dpToPx(getContext(), 150.0f))
                .build();

        // The popup is centered over this fragment's root view.
        customPopWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

        // Each delay dismisses its own popup, not a newer one shown meanwhile.
        final CustomPopWindow shown = customPopWindow;
        // Dismissal happens 2000 ms after showing, on the handler created in initWidgets.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                shown.dismiss();
            }
        }, 2000);


    }


    /**
     * fragment 通信接口 用于调取发送指令程序
     */
    public interface CharinputCallback {
        /**
         * 调取程序发送命令
         * flag:CONNECT_LED_DEVICE连接指定设备
         * DISCONNECT_LED_DEVICE_FALG:断开指定设备
         */
        void sendDeviceCommand(String device_address, String flag);


        /**
         * 四个字符
         */
        byte[] encodeFourChars(char c1, char c2, char c3, char c4);

        /**
         * 六个字符
         */
        byte[] encodeSixChars(char c1, char c2, char c3, char c4, char c5, char c6);

        /**
         * 7个整数
         */
        byte[] encodeSevenInts(int year, int month, int day,
                               int hour, int minute, int second, int week);


        /**
         * 字节数组+4个字符
         */
        byte[] encodeBytesWithChars(byte[] bytesbeforeChars, char s1, char s2, char d1, char d2);


        /**
         * 发送进度查询指令
         */
        void onDeviceStatus(MainActivity.ReadCallback readCallback);

    }


}
