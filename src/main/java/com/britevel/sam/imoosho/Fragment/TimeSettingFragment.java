/*
 * Shows a start–end time range and an on/off switch for it, and sends both, or a clock-sync packet
 * of the current time, to the connected device through the CharinputCallback. The constructor
 * registers readCallBack, so when the device read finishes the stored range and switch code are
 * loaded from default SharedPreferences into the view. Picking a range opens TimeChooseFragment,
 * which reports back through mSendTimesCallBack. The four range fields are shared by all these
 * paths, and isConnected gates every send. initWidgets must have run before readCallBack,
 * setConnected or saveTimeRange fire, since they touch the views directly.
 */
package com.britevel.sam.imoosho.Fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.britevel.sam.imoosho.MainActivity;
import com.britevel.sam.imoosho.R;
import com.britevel.sam.imoosho.base.BaseApplication;
import com.britevel.sam.imoosho.base.BaseFragment;
import com.britevel.sam.imoosho.utils.AppUtils;
import com.britevel.sam.imoosho.utils.ToastUtil;

import java.util.Date;

public class TimeSettingFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Leaves callBack and mSharedPreferences unset, so the null checks before each send skip every
     * send, and readCallBack is never registered.
     */
    public TimeSettingFragment(){
    }
    @SuppressLint("ValidFragment")
    public TimeSettingFragment(CharinputFragment.CharinputCallback callBack,boolean isConnected) {
        this.callBack=callBack;
        this.isConnected=isConnected;
        // Instance field initializers run before this body, so readCallBack is already built when
        // it is handed to onDeviceStatus.
        this.callBack.onDeviceStatus(readCallBack);
        mSharedPreferences=PreferenceManager.getDefaultSharedPreferences(BaseApplication.appContext);
    }
    private static final String TAG = "TimeSettingActivity";
    private TextView textView_title;
    private ImageView imageView_back;
    private Button sync_time;
    private TextView time_text;
    private RelativeLayout choose_time_layout;
    private Switch mSwitch;
    /**
     * Last state the user gave the switch; saveTimeRange resends the new range only while this is
     * true.
     */
    private boolean mIsChecked = false;
    private boolean isConnected;
    /**
     * Start and end hour and minute of the range, all 0 until readCallBack or saveTimeRange fills
     * them.
     */
    private  int mStartHour,mStartMinu,mEndHoure,mEndMinu;
    private CharinputFragment.CharinputCallback callBack;
    /**
     * Switch code read from preferences: 0x10 means off and 0x11 means on, and any other value
     * disables the switch.
     */
    private int swtichbtn;
    private SharedPreferences mSharedPreferences;


    @Override
    protected void initListener() {
        imageView_back.setOnClickListener(this);
    }

    @Override
    protected int setContentViewId() {
        return R.layout.activity_adjust_time;
    }
    //活动连接状态
    public void setConnected(boolean connect) {
        this.isConnected = connect;
        if(this.isConnected){
            mSwitch.setEnabled(true);
            sync_time.setBackground(ContextCompat.getDrawable(AppUtils.getAppContext(),R.drawable.background2));
        }else{
            mSwitch.setEnabled(false);
            sync_time.setBackground(ContextCompat.getDrawable(AppUtils.getAppContext(),R.drawable.background));
        }
    }
    //初始化控件
    @Override
    protected void initWidgets() {
            textView_title = (TextView) view.findViewById(R.id.bar_tv_title_center);
            textView_title.setText(R.string.adjust_time);
            imageView_back = (ImageView) view.findViewById(R.id.bar_iv_left);
            imageView_back.setVisibility(View.VISIBLE);
            time_text = (TextView) view.findViewById(R.id.time_text);
            choose_time_layout = (RelativeLayout) view.findViewById(R.id.choose_time_layout);
            choose_time_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chooser gets the current range and connection flag as arguments, and its
                    // tag goes into history so the back arrow can pop it again.
                    TimeChooseFragment timeChooseFragment=new TimeChooseFragment(mSendTimesCallBack);
                    BaseApplication.history.add(timeChooseFragment.getMTag());
                    Bundle bundle=new Bundle();
                    bundle.putBoolean("isConnected",isConnected);
                    bundle.putInt("startHour",mStartHour);
                    bundle.putInt("startMinu",mStartMinu);
                    bundle.putInt("endHour",mEndHoure);
                    bundle.putInt("endMinu",mEndMinu);
                    timeChooseFragment.setArguments(bundle);
                    // Adds the chooser over this fragment, hides this one and puts the step on the
                    // back stack under the same tag, so going back shows this fragment again;
                    // commitAllowingStateLoss avoids an exception if the activity state was
                    // already saved.
                    getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(timeChooseFragment.getMTag()).add(R.id.main_container,timeChooseFragment,timeChooseFragment.getMTag()).hide(TimeSettingFragment.this).show(timeChooseFragment).commitAllowingStateLoss();
                }
            });
            mSwitch=(Switch)view.findViewById(R.id.text_btn);
            mSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // When disconnected only a toast is shown and nothing is sent.
                    if(!isConnected) {
                        ToastUtil.showToast(getString(R.string.must_connect));
                        return;
                    }else{
                        // The second char is the on/off flag (1 on, 0 off); for example turning on
                        // with 22:30–06:00 sends (1, 1, 22, 30, 6, 0).
                        if(isChecked)   {
                            mIsChecked = isChecked;
                            // A range whose start equals its end is not sent; only a log line and
                            // a toast follow.
                            if((mStartHour == mEndHoure) && (mStartMinu == mEndMinu)){
                                Log.e(TAG, "(mStartHoure == mEndHoure) && (mStartMinu == mEndMinu)");
                                ToastUtil.showToast(getString(R.string.must_connect));
                            }else if((mStartHour == mEndHoure) && (mStartMinu == mEndMinu)){
                                Log.e(TAG, "error 11111");
                            }else{
                                if(callBack!=null){
                                    callBack.encodeSixChars((char)1,(char)1,(char)mStartHour,(char)mStartMinu,(char)mEndHoure,(char)mEndMinu);
                                }
                            }
                        }else{
                            // mIsChecked follows the switch even when the range is not sent.
                            mIsChecked = isChecked;
                            if((mStartHour == mEndHoure) && (mStartMinu == mEndMinu)){
                                Log.e(TAG, "(mStartHoure == mEndHoure) && (mStartMinu == mEndMinu)");
                                ToastUtil.showToast(getString(R.string.must_connect));
                            }else if((mStartHour == mEndHoure) && (mStartMinu == mEndMinu)){
                                Log.e(TAG, "error 11111");
                            }else {
                                if (callBack != null) {
                                    callBack.encodeSixChars((char) 1, (char) 0, (char) mStartHour, (char) mStartMinu, (char) mEndHoure, (char) mEndMinu);
                            }
                        }
                        }
                        Log.e(TAG,"mSwitch");
                    }
                }
            });
            sync_time = (Button)view. findViewById(R.id.sync_time);
            sync_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isConnected){
                        ToastUtil.showToast(getString(R.string.must_connect));
                    }else{
                        getCurrentTimePackage();
                    }
                }
            });
            // Initial state matches setConnected, with an extra toast when no device is connected.
            if(isConnected){
                mSwitch.setEnabled(true);
                sync_time.setBackground(ContextCompat.getDrawable(AppUtils.getAppContext(), R.drawable.background2));

            }else{
                ToastUtil.showToast(getString(R.string.must_connect));
                mSwitch.setEnabled(false);
                sync_time.setBackground(ContextCompat.getDrawable(AppUtils.getAppContext(),R.drawable.background));
            }
    }
    /**
     * Pads to two digits, so 7 gives "07" and 12 gives "12".
     */
    private String num2String(int digit){
        return digit < 10 ? ("0" + digit) : ("" + digit);
    }
    //发送同步时间包
    public void getCurrentTimePackage() {
        // The deprecated Date getters use local time: getYear is the year minus 1900, getMonth is
        // 0-based (hence the +1) and getDay is the weekday with 0 for Sunday.
        Date t = new Date();
        int year = t.getYear();
        int month = t.getMonth()+1;
        int date = t.getDate();
        int hour = t.getHours();
        int minute = t.getMinutes();
        int second = t.getSeconds();
        int week = t.getDay();
        if(callBack!=null){
            // Arguments go in GetRTCFrame's order: year, month, date, hour, minute, second, week.
            callBack.encodeSevenInts(year,month,date,hour,minute,second,week);
        }
    }
    /**
     * Runs when MainActivity reports the device read as finished, and only acts while connected;
     * missing preference keys read as 0.
     */
    private MainActivity.ReadCallback readCallBack =new MainActivity.ReadCallback() {
        @Override
        public void onReadFinished() {
                if (isConnected) {
                    swtichbtn = mSharedPreferences.getInt("switchbtn", 0);
                    mStartHour = mSharedPreferences.getInt("starthour", 0);
                    mStartMinu = mSharedPreferences.getInt("startminu", 0);
                    mEndHoure = mSharedPreferences.getInt("endhour", 0);
                    mEndMinu = mSharedPreferences.getInt("endminu", 0);
                    // For example 22, 30, 6, 0 shows "22:30--06:00".
                    time_text.setText(num2String(mStartHour) + ":" + num2String(mStartMinu) + "--" + num2String(mEndHoure) + ":" + num2String(mEndMinu));
                    Log.e(TAG, "swtichbtn = " + swtichbtn);
                    // A code of 0, which is also the value when the key is missing, lands here and
                    // greys out the switch and the sync button.
                    if ((swtichbtn != 0x10) && (swtichbtn != 0x11)) {
                        mSwitch.setEnabled(false);
                        ToastUtil.showToast(getString(R.string.time_notice));
                        sync_time.setBackground(ContextCompat.getDrawable(AppUtils.getAppContext(), R.drawable.background));
                    } else {
                        switch (swtichbtn) {
                            case 0x10:
                                Log.d(TAG, "OFF");
                                // If this changes the checked state, the switch listener runs and
                                // sends the range back to the device with the matching flag.
                                mSwitch.setChecked(false);
                                break;
                            case 0x11:
                                Log.d(TAG, "ON");
                                mSwitch.setChecked(true);
                                break;
                            default:
                                break;
                        }
                    }
                }

        }
    };
    /**
     * Called by TimeChooseFragment with the picked range; it stores and shows it, and resends it
     * with the on flag only if connected and the switch was last on.
     */
    private TimeChooseFragment.TimeSetCallBack mSendTimesCallBack=new TimeChooseFragment.TimeSetCallBack() {
        @Override
        public void saveTimeRange(int startHour, int startMinu, int endHoure, int endMinu) {
            mStartHour = startHour;
            mStartMinu = startMinu;
            mEndHoure = endHoure;
            mEndMinu = endMinu;
            time_text.setText(num2String(mStartHour) + ":" + num2String(mStartMinu) + "--" + num2String(mEndHoure) + ":" + num2String(mEndMinu));
            if(isConnected) {
                if (mIsChecked) {
                    if (callBack != null) {
                        callBack.encodeSixChars((char)1, (char)1,(char)mStartHour, (char)mStartMinu, (char)mEndHoure, (char)mEndMinu);
                    }
                }
            }
        }
    };
    @Override
    public void onClick(View v) {
        // Removing the last history entry together with the back-stack pop keeps history in step
        // with the fragment stack.
        switch (v.getId()) {
            case R.id.bar_iv_left:
                BaseApplication.history.pollLast();
                getFragmentManager().popBackStack();
                break;
        }
    }
}
