/*
 * Hosts the main screen, which has a text-input page and a classic-image page in a ViewPager tied
 * to a TabLayout with custom tab views. A dropdown menu leads to time settings, help and about.
 * Each page gets a callback that forwards every call to mainTabsCallBack when one is set. The
 * encode methods discard the host's result and return an empty array. setUiAfterConnect and
 * setUiAfterDisConnect push connection state to both pages and to any open time-settings page.
 * isConnect remembers that state for a time-settings page opened later.
 */
package com.britevel.sam.imoosho.Fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.britevel.sam.imoosho.MainActivity;
import com.britevel.sam.imoosho.R;
import com.britevel.sam.imoosho.activity.HelpAboutsActivity;
import com.britevel.sam.imoosho.adapter.MyViewPagerAdapter;
import com.britevel.sam.imoosho.base.BaseApplication;
import com.britevel.sam.imoosho.base.BaseFragment;
import com.britevel.sam.imoosho.utils.AppUtils;
import com.britevel.sam.imoosho.utils.DensityUtil;
import com.britevel.sam.imoosho.view.CustomPopWindow;

public class MainTabsFragment extends BaseFragment implements TabLayout.OnTabSelectedListener, View.OnClickListener {
    private static final String TAG = "MainTabsFragment";
    private MainTabsCallBack mainTabsCallBack;
    private TextView textView_title;
    private ImageView imageView_bar_right;
    private View more_view;
    /**
     * Id of the menu item chosen last, highlighted the next time the popup opens. It starts at 0,
     * which matches no item.
     */
    private int menueItemIndext;
    private CustomPopWindow customPopWindow;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private MyViewPagerAdapter myViewPagerAdapter;
    private CharinputFragment charinputfragment;
    private ClassicImageFragment classicImageFragment;
    private TimeSettingFragment timeSettingFragment;
    private boolean isConnect = false;
    /**
     * Leaves mainTabsCallBack null, so every forwarded call is skipped.
     */
    public MainTabsFragment() {
    }

    @SuppressLint("ValidFragment")
    public MainTabsFragment(MainTabsCallBack mainTabsCallBack) {
        this.mainTabsCallBack = mainTabsCallBack;
    }

    @Override
    protected void initWidgets() {
        textView_title = (TextView) view.findViewById(R.id.bar_tv_title_center);
        imageView_bar_right = (ImageView) view.findViewById(R.id.bar_iv_right);
        mTabLayout = (TabLayout) view.findViewById(R.id.tabs);
        mViewPager = (ViewPager) view.findViewById(R.id.main_vp);

        textView_title.setText(R.string.led);
        imageView_bar_right.setImageResource(R.drawable.nav_more);
        imageView_bar_right.setVisibility(View.VISIBLE);

        // The pages are nested in this fragment, so they go through the child fragment manager.
        myViewPagerAdapter = new MyViewPagerAdapter(getChildFragmentManager());
        // The two pages are created here, so setUiAfterConnect and setUiAfterDisConnect can only
        // run after initWidgets.
        charinputfragment = new CharinputFragment(charinputCallBack);
        classicImageFragment = new ClassicImageFragment(sendClassicCallBack);
        myViewPagerAdapter.addFragment(charinputfragment);
        myViewPagerAdapter.addFragment(classicImageFragment);
        mViewPager.setAdapter(myViewPagerAdapter);
        // ViewPager 与 TabLayout 绑定在一起
        mTabLayout.setupWithViewPager(mViewPager);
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
    protected void initListener() {
        imageView_bar_right.setOnClickListener(this);
        mTabLayout.addOnTabSelectedListener(this);
    }

    @Override
    protected void initMState() {
        super.initMState();
        setTabView();
    }

    @Override
    protected int setContentViewId() {
        return R.layout.fragment_main_tabs;
    }

    /**
     * Runs after setupWithViewPager has created one tab per page. Each custom view holds a
     * TextView at child 0 and an indicator image at child 1, and onTabSelected and onTabUnselected
     * depend on that order.
     */
    private void setTabView() {
        // 添加自定义 View
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            LinearLayout linearLayout = new LinearLayout(AppUtils.getAppContext());
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            TabLayout.Tab tab = mTabLayout.getTabAt(i);

            TextView textView = new TextView(AppUtils.getAppContext());
            textView.setTextSize(16f);
            textView.setGravity(Gravity.CENTER);
            linearLayout.addView(textView);

            ImageView imageView = new ImageView(AppUtils.getAppContext());
            imageView.setImageResource(R.mipmap.title_sel);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Tab 0 starts highlighted with its indicator showing, and tab 1 starts in the plain
            // colour with its indicator hidden. This matches the pager opening on page 0.
            if (i == 0) {
                textView.setText(R.string.show_char);
                textView.setTextColor(ContextCompat.getColor(AppUtils.getAppContext(), R.color.tabIndicatorColor));
            }
            if (i == 1) {
                textView.setText(R.string.classic_image);
                textView.setTextColor(ContextCompat.getColor(AppUtils.getAppContext(), R.color.tabTextColor));
                imageView.setVisibility(View.INVISIBLE);
            }
            // The indicator gets a 2 dp gap below the text, converted to pixels.
            layoutParams.topMargin = DensityUtil.dpToPx(AppUtils.getAppContext(), 2.0f);

            imageView.setLayoutParams(layoutParams);
            linearLayout.addView(imageView);
            tab.setCustomView(linearLayout);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_iv_right:
                showMore(v);
                break;
            // Opens time settings with the connection state known now and an empty argument
            // bundle. Its tag is pushed onto the shared history, and it is added over
            // main_container in the activity's fragment manager with a back-stack entry while this
            // fragment is hidden. The reference is kept so that later connection changes reach it.
            case R.id.tv_to_time:
                menueItemIndext = R.id.tv_to_time;
                timeSettingFragment = new TimeSettingFragment(charinputCallBack,isConnect);
                BaseApplication.history.add(timeSettingFragment.getMTag());
                Bundle bundle = new Bundle();
                timeSettingFragment.setArguments(bundle);
                // commitAllowingStateLoss lets the transaction go through even after the activity
                // has saved its state, at the cost of it not being restored.
                getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(timeSettingFragment.getMTag()).add(R.id.main_container, timeSettingFragment, timeSettingFragment.getMTag()).hide(this).show(timeSettingFragment).commitAllowingStateLoss();
                customPopWindow.dismiss();
                break;
            case R.id.tv_to_help:
                menueItemIndext = R.id.tv_to_help;
                // Help and about open the same activity and differ only by the flag extra, 1 for
                // help and 2 for about.
                Intent helpIntent = new Intent(getActivity(), HelpAboutsActivity.class);
                Bundle bundleHelp = new Bundle();
                bundleHelp.putInt("flag", 1);
                helpIntent.putExtras(bundleHelp);
                startActivity(helpIntent);
                customPopWindow.dismiss();
                break;
            case R.id.tv_to_abouts:
                menueItemIndext = R.id.tv_to_abouts;
                Intent abouIntent = new Intent(getActivity(), HelpAboutsActivity.class);
                Bundle bundlea = new Bundle();
                bundlea.putInt("flag", 2);
                abouIntent.putExtras(bundlea);
                startActivity(abouIntent);
                customPopWindow.dismiss();
                break;
        }
    }

    /**
     * A new menu view is inflated on each call, so its listeners and the highlight of the last
     * chosen item are set again every time.
     */
    private void showMore(View view) {
        more_view = getActivity().getLayoutInflater().inflate(R.layout.menu_item, null);
        more_view.findViewById(R.id.tv_to_time).setOnClickListener(this);
        more_view.findViewById(R.id.tv_to_help).setOnClickListener(this);
        more_view.findViewById(R.id.tv_to_abouts).setOnClickListener(this);
        if (menueItemIndext == R.id.tv_to_help) {
            more_view.findViewById(R.id.tv_to_help).setSelected(true);
        } else if (menueItemIndext == R.id.tv_to_abouts) {
            more_view.findViewById(R.id.tv_to_abouts).setSelected(true);
        } else if (menueItemIndext == R.id.tv_to_time) {
            more_view.findViewById(R.id.tv_to_time).setSelected(true);
        }

        // The popup is 160 × 173 dp and is not touchable outside its bounds, and it is kept so
        // that a menu click can dismiss it.
        customPopWindow = new CustomPopWindow.PopupWindowBuilder(getActivity())
                .setDimBackground(true)
                .setContentView(more_view)
                .setOutsideTouchable(false)
                .setDimBackground(true)
                .setDimAlpha(1.0f)
                .setSize(DensityUtil.dpToPx(AppUtils.getAppContext(), 160f), DensityUtil.dpToPx(AppUtils.getAppContext(), 173f))
                .build()
                .showAsDropDown(view, 0, 0, 5);
    }

    /**
     * Forwards page requests to the host. Whatever the host's send methods return is ignored, so
     * callers always receive an empty byte array.
     */
    private CharinputFragment.CharinputCallback charinputCallBack = new CharinputFragment.CharinputCallback() {
        @Override
        public void sendDeviceCommand(String device_address, String flag) {
            if (mainTabsCallBack != null)
                mainTabsCallBack.sendStrings(device_address, flag);
        }

        @Override
        public byte[] encodeFourChars(char char_1, char char_2, char char_3, char char_4) {
            if (mainTabsCallBack != null)
                mainTabsCallBack.sendFourChars(char_1, char_2, char_3, char_4);
            return new byte[0];
        }

        @Override
        public byte[] encodeSixChars(char char_1, char char_2, char char_3, char char_4, char char_5, char char_6) {
            if (mainTabsCallBack != null)
                mainTabsCallBack.sendSixChars(char_1, char_2, char_3, char_4, char_5, char_6);
            return new byte[0];
        }

        @Override
        public byte[] encodeSevenInts(int year, int month, int day, int hour, int minute, int second, int week) {
            if (mainTabsCallBack != null) {
                mainTabsCallBack.sendSevenInts(year, month, day, hour, minute, second, week);
            }
            return new byte[0];
        }

        @Override
        public byte[] encodeBytesWithChars(byte[] bytes, char char_1, char char_2, char char_3, char char_4) {
            if (mainTabsCallBack != null) {
                mainTabsCallBack.sendBytesWithChars(bytes, char_1, char_2, char_3, char_4);
            }
            return new byte[0];
        }

        @Override
        public void onDeviceStatus(MainActivity.ReadCallback readCallback) {
            // Logged at error level so it shows even when lower log levels are filtered.
            Log.e(TAG, "readFFF2Characteristic");
            if (mainTabsCallBack != null) {
                mainTabsCallBack.onFff2Read(readCallback);
            }
        }
    };

    private ClassicImageFragment.ClassicImageCallback sendClassicCallBack = new ClassicImageFragment.ClassicImageCallback() {

        @Override
        public void onClassicSelected(char image_index) {
            if (mainTabsCallBack != null)
                mainTabsCallBack.sendClassicChar(image_index);
        }
    };

    /**
     * Implemented by the host that passes itself to the one-argument constructor. It receives
     * everything the pages ask to send or read.
     */
    public interface MainTabsCallBack {
        void sendStrings(String device_address, String flag);

        void sendClassicChar(char image_index);

        byte[] sendFourChars(char char_1, char char_2, char char_3, char char_4);

        byte[] sendSixChars(char char_1, char char_2, char char_3, char char_4, char char_5, char char_6);

        byte[] sendSevenInts(int year, int month, int day, int hour, int minute, int second, int week);

        byte[] sendBytesWithChars(byte[] bytes, char char_1, char char_2, char char_3, char char_4);

        void onFff2Read(MainActivity.ReadCallback readCallback);
    }

    /**
     * Updates both pages and, if it was ever opened, the time-settings page. isConnect keeps the
     * state so a time-settings page opened later starts with it.
     */
    public void setUiAfterConnect() {
        charinputfragment.afterConnectDo();
        classicImageFragment.afterConnectDo();
        if (timeSettingFragment!=null){
            timeSettingFragment.setConnected(true);
        }
        isConnect = true;
    }

    public void setUiAfterDisConnect() {
        charinputfragment.afterDisconnectDo();
        classicImageFragment.afterDisconnectDo();
        if (timeSettingFragment!=null) {
            timeSettingFragment.setConnected(false);
        }
        isConnect = false;
    }

    /**
     * Uses the child order set in setTabView: it recolours the text at child 0 and shows the
     * indicator at child 1.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // 选中了 tab 的逻辑
        if (tab.getCustomView() instanceof LinearLayout) {
            LinearLayout customView = (LinearLayout) tab.getCustomView();
            ((TextView) customView.getChildAt(0)).setTextColor(ContextCompat.getColor(AppUtils.getAppContext(), R.color.tabIndicatorColor));
            customView.getChildAt(1).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // 取消了 tab 的逻辑
        if (tab.getCustomView() instanceof LinearLayout) {
            LinearLayout customView = (LinearLayout) tab.getCustomView();
            ((TextView) customView.getChildAt(0)).setTextColor(ContextCompat.getColor(AppUtils.getAppContext(), R.color.tabTextColor));
            customView.getChildAt(1).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reselecting a tab changes nothing, since its look is already the selected one.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }






}
