/*
 * Shows one classic image in detail, with a send button that passes the image index to
 * ClassicImageCallback when connected and always stores it in preferences under "image_index". The
 * image resource and the initial connection state come from the arguments bundle handed to
 * onGetBundle. ClassicImageFragment later calls afterConnectDo and afterDisconnectDo on this page
 * when the connection changes. Going back broadcasts two actions so the other screens refresh,
 * then removes this page's history entry and pops the back stack.
 */
package com.britevel.sam.imoosho.Fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.britevel.sam.imoosho.R;
import com.britevel.sam.imoosho.base.BaseApplication;
import com.britevel.sam.imoosho.base.BaseFragment;
import com.britevel.sam.imoosho.utils.AppUtils;
import com.britevel.sam.imoosho.utils.ToastUtil;
import com.britevel.sam.imoosho.view.ConfigView;

public class ClassicImageDetailFragment extends BaseFragment implements View.OnClickListener {

    private ImageView imageView_back;
    private ImageView imageView_detail;
    private TextView textView_title;
    private TextView send_classic;

    private ConfigView configView;

    /**
     * The image index given to the constructor; it stays 0, and the callback stays null, when the
     * no-argument constructor is used.
     */
    private char classic;
    private boolean isConneced = false;

    private ClassicImageFragment.ClassicImageCallback classicCallBack;

    public ClassicImageDetailFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public ClassicImageDetailFragment( ClassicImageFragment.ClassicImageCallback classicCallBack,
                                       char classic) {
        this.classicCallBack = classicCallBack;
        this.classic = classic;
    }

    @Override
    protected void initWidgets() {

        imageView_back = (ImageView) view.findViewById(R.id.bar_iv_left);
        imageView_back.setVisibility(View.VISIBLE);

        textView_title = (TextView) view.findViewById(R.id.bar_tv_title_center);
        textView_title.setText(getString(R.string.detail));

        imageView_detail = (ImageView) view.findViewById(R.id.detail_classic_img);

        configView = (ConfigView) view.findViewById(R.id.detail_config_view);

        send_classic = (TextView) view.findViewById(R.id.send_classic_detail);

    }

    @Override
    protected void initListener() {
        imageView_back.setOnClickListener(this);
        send_classic.setOnClickListener(this);
    }

    @Override
    protected int setContentViewId() {
        return R.layout.activity_classic_image_detail;
    }


    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);

        // The connection flag is applied through afterConnectDo or afterDisconnectDo, so the send
        // button's background matches the state.
        if (bundle != null) {
            int res = bundle.getInt("classic_image");
            isConneced = bundle.getBoolean("isConnected");

            imageView_detail.setImageResource(res);

            if (isConneced) {
                afterConnectDo();
            } else {
                afterDisconnectDo();
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_iv_left:

                //还原界面
                Intent intent1 = new Intent("UPDATE_SETTINGS_FALG");
                // The first action is the one CharinputFragment's receiver listens for; the second
                // is the one ClassicImageFragment's receiver listens for.
                getActivity().sendBroadcast(intent1);

                Intent intent = new Intent("CLASSIC_IMG_SELECTED_FALG");
                getActivity().sendBroadcast(intent);

                // Removes the history entry that ClassicImageFragment.toDetail added before the
                // back stack is popped.
                BaseApplication.history.pollLast();
                getActivity().onBackPressed();
                break;
            case R.id.send_classic_detail:

                if (isConneced) {
                    if (classicCallBack != null) {
                        classicCallBack.onClassicSelected(classic);

                    }
                } else {
                    ToastUtil.showToast(getString(R.string.not_connect_device));
                }

                // The index is saved even when no device is connected; ClassicImageFragment reads
                // this key at setup.
                AppUtils.getPrefs().putInt(getContext(), "image_index", classic);

                break;
            default:
                break;
        }
    }

    /**
     * 连接成功执行的程序
     */
    public void afterConnectDo() {
        isConneced = true;
        // background2 marks the button as usable, and background marks it as disconnected.
        send_classic.setBackground(ContextCompat.getDrawable(
                AppUtils.getAppContext(), R.drawable.background2));
    }

    /**
     * 断开连接成功执行的程序
     */
    public void afterDisconnectDo() {
        isConneced = false;
        send_classic.setBackground(ContextCompat.getDrawable(
                AppUtils.getAppContext(), R.drawable.background));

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
}
