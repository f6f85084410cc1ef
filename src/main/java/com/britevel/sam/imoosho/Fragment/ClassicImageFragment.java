/*
 * Lists four classic images. Tapping an image's click view selects its index, and tapping the
 * image itself opens a detail page for it. The selected index image_index is loaded from
 * preferences at setup, changed by taps and by a broadcast receiver, and sent through
 * ClassicImageCallback when the send button is pressed while connected. afterConnectDo and
 * afterDisconnectDo update the send button and pass the state on to the last opened detail page.
 */
package com.britevel.sam.imoosho.Fragment;

import android.annotation.SuppressLint;
import android.content.IntentFilter;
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
import com.britevel.sam.imoosho.utils.UpdateUiReceiver;

/**
 * 经典图片fragment
 */
public class ClassicImageFragment
        extends BaseFragment implements View.OnClickListener {

    private ImageView imageView_e_driving;
    private ImageView imageView_i_u;
    private ImageView imageView_i_love_u;
    private ImageView imageView_sin;


    /**
     * Slots 0 to 3 match the image indexes used in onClick and in setSelected.
     */
    private ImageView[] imageViews_classic_click;
    private TextView send_classic_img;

    private ClassicImageCallback classicCallBack;

    private UpdateUiReceiver uiReceiver;


    //默认选择第一张图片
    char image_index = 0;

    private boolean isConnected = false;
    // The detail page last opened, told of connection changes while it is shown.
    private ClassicImageDetailFragment classicImageDetailFragment;

    public ClassicImageFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public ClassicImageFragment(ClassicImageCallback classicCallBack) {
        this.classicCallBack = classicCallBack;
    }

    @Override
    protected void initWidgets() {

        //初始化
        imageViews_classic_click = new ImageView[4];
        imageViews_classic_click[0] = (ImageView) view.findViewById(R.id.e_driving_click);
        imageViews_classic_click[1] = (ImageView) view.findViewById(R.id.i_u_click);
        imageViews_classic_click[2] = (ImageView) view.findViewById(R.id.i_love_u_click);
        imageViews_classic_click[3] = (ImageView) view.findViewById(R.id.sin_click);

        imageView_e_driving = (ImageView) view.findViewById(R.id.e_driving_img);
        imageView_i_u = (ImageView) view.findViewById(R.id.i_u_img);
        imageView_i_love_u = (ImageView) view.findViewById(R.id.i_love_u_img);
        imageView_sin = (ImageView) view.findViewById(R.id.sin_img);

        //btn
        send_classic_img = (TextView) view.findViewById(R.id.btn_send_classic);

        //获得默认数值
        image_index = (char) AppUtils.getPrefs().getInt(getContext(), "image_index", 0);
        // The saved index defaults to 0; a stored value outside 0 to 3 leaves no view selected.
        setSelected(AppUtils.getPrefs().getInt(getContext(), "image_index", 0));


        //接受广播
        uiReceiver = new UpdateUiReceiver(this,
                new UpdateUiReceiver.OnImageIndexListener() {
                    @Override
                    public void onImageIndexChanged(int index) {
                        image_index = (char) index;
                    }
                });

        // The listener only updates image_index, not the highlighted view. The receiver is
        // unregistered in onDestroy.
        getContext().registerReceiver(uiReceiver, new IntentFilter("CLASSIC_IMG_SELECTED_FALG"));
    }

    @Override
    protected void initListener() {


        // The click views are looked up in initWidgets, so this must run after it.
        for (int i = 0; i < imageViews_classic_click.length; i++) {
            imageViews_classic_click[i].setOnClickListener(this);
        }


        imageView_e_driving.setOnClickListener(this);
        imageView_i_u.setOnClickListener(this);
        imageView_i_love_u.setOnClickListener(this);
        imageView_sin.setOnClickListener(this);

        send_classic_img.setOnClickListener(this);
    }

    @Override
    protected int setContentViewId() {
        return R.layout.fragment_classic_image;
    }

    @Override
    public void onClick(View v) {
        // Image ids open the detail page with their drawable and index, and click ids select that
        // index. For example, tapping i_u_click sets the index to 1 and highlights only slot 1.
        switch (v.getId()) {
            case R.id.e_driving_img:
                toDetail(R.mipmap.e_driving, (char) 0);
                break;
            case R.id.e_driving_click:
                image_index = 0;
                setSelected(image_index);
                break;
            case R.id.i_u_img:
                toDetail(R.mipmap.i_u, (char) 1);
                break;
            case R.id.i_u_click:
                image_index = 1;
                setSelected(image_index);
                break;
            case R.id.i_love_u_img:
                toDetail(R.mipmap.i_live_u, (char) 2);
                break;
            case R.id.i_love_u_click:
                image_index = 2;
                setSelected(image_index);
                break;
            case R.id.sin_img:
                toDetail(R.mipmap.sin, (char) 3);
                break;
            case R.id.sin_click:
                image_index = 3;
                setSelected(image_index);
                break;
            case R.id.btn_send_classic://发送
                // Unlike the detail page, the index is saved to preferences only when a device is
                // connected.
                if (isConnected) {
                    if (classicCallBack != null) {
                        classicCallBack.onClassicSelected(image_index);
                    }

                    AppUtils.getPrefs().putInt(getContext(), "image_index", image_index);
                } else {
                    ToastUtil.showToast(getString(R.string.not_connect_device));
                }

                break;
            default:
                break;
        }
    }


    /**
     * 动态添加fragment 传递数据
     *
     * @param image: 传递图片的res
     * @param index: 对应的图片的下标
     */
    private void toDetail(int image, char index) {

        // Each call replaces the stored detail page, so only the latest one receives connection
        // updates. It is added on top of this fragment, which is hidden rather than removed, and
        // its tag is recorded in history.
        classicImageDetailFragment =
                new ClassicImageDetailFragment(classicCallBack, index);
        //添加到历史记录
        BaseApplication.history.add(classicImageDetailFragment.getMTag());
        //动态添加fragment
        Bundle bundle = new Bundle();
        bundle.putInt("classic_image", image);
        // The detail page starts with this fragment's current connection state.
        bundle.putBoolean("isConnected", isConnected);

        classicImageDetailFragment.setArguments(bundle);


        getActivity().getSupportFragmentManager().beginTransaction().
                addToBackStack(classicImageDetailFragment.getMTag()).
                add(R.id.main_container, classicImageDetailFragment, classicImageDetailFragment.getMTag()).
                hide(ClassicImageFragment.this).
                show(classicImageDetailFragment).
                commitAllowingStateLoss();
    }

    /**
     * 设置选中的图片
     */
    public void setSelected(int i) {
        // Exactly one view is marked selected when i is 0 to 3; for i = 2, only the third view is
        // selected.
        for (int j = 0; j < imageViews_classic_click.length; j++) {
            if (j == i) {
                imageViews_classic_click[j].setSelected(true);
            } else {
                imageViews_classic_click[j].setSelected(false);
            }
        }
    }


    /**
     * fragment 通信接口 用于选取下标
     */
    public interface ClassicImageCallback {
        /**
         * 发送选中的经典图片下标
         */
        void onClassicSelected(char image_index);
    }

    /**
     * 连接成功执行的程序
     */
    public void afterConnectDo() {
        isConnected = true;
        send_classic_img.setBackground(ContextCompat.getDrawable(
                AppUtils.getAppContext(), R.drawable.background2));
        // Forwards the change so an open detail page updates its own button and flag.
        if (classicImageDetailFragment != null) {
            classicImageDetailFragment.afterConnectDo();
        }
    }

    /**
     * 断开连接成功执行的程序
     */
    public void afterDisconnectDo() {
        isConnected = false;
        send_classic_img.setBackground(ContextCompat.getDrawable(
                AppUtils.getAppContext(), R.drawable.background));
        // Forwards the disconnect the same way as afterConnectDo.
        if (classicImageDetailFragment != null) {
            classicImageDetailFragment.afterDisconnectDo();
        }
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
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in initWidgets.
        if (uiReceiver != null) {
            getContext().unregisterReceiver(uiReceiver);
        }
    }
}
