/*
 * Lets the user pick a start and end time on two 24-hour TimePickers, seeded from four fragment
 * arguments. The chosen range is reported through TimeSetCallBack when save is tapped. The picker
 * listeners keep the four fields up to date and disable save whenever start equals end. The back
 * arrow leaves without reporting.
 */
package com.britevel.sam.imoosho.Fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.britevel.sam.imoosho.R;
import com.britevel.sam.imoosho.base.BaseApplication;
import com.britevel.sam.imoosho.base.BaseFragment;

public class TimeChooseFragment extends BaseFragment implements View.OnClickListener {
    private ImageView imageView_back;
    private TextView textView_save;
    private TextView textView_title;
    private TimePicker startPick;
    private TimePicker endPick;
    private int mStartHoure;
    private int mStartMinu ;
    private int mEndHoure;
    private int mEndMinu ;
    private static final String TAG = "TimeChooseFragment";
    private TimeSetCallBack mSendTimesCallBack;

    public TimeChooseFragment() {
    }

    @SuppressLint("ValidFragment")
    public TimeChooseFragment(TimeSetCallBack mSendTimesCallBack) {
        this.mSendTimesCallBack = mSendTimesCallBack;
    }

    public interface TimeSetCallBack {
        void saveTimeRange(int startHoure,int startMinu,int endHoure,int endMinu);
    }


    @Override
    protected int setContentViewId() {
        return R.layout.activity_choose_time;
    }

    @Override
    protected void initWidgets() {
        // Arguments must be set, with keys startHour, startMinu, endHour and endMinu. A missing
        // key reads as 0.
        Bundle arguments = getArguments();
        mStartHoure = arguments.getInt("startHour");
        mStartMinu = arguments.getInt("startMinu");
        mEndHoure = arguments.getInt("endHour");
        mEndMinu = arguments.getInt("endMinu");

        textView_title = (TextView) view.findViewById(R.id.bar_tv_title_center);
        textView_title.setText(R.string.time_choose);

        imageView_back = (ImageView) view.findViewById(R.id.bar_iv_left);
        imageView_back.setVisibility(View.VISIBLE);
        textView_save = (TextView) view.findViewById(R.id.bar_tv_right);
        textView_save.setText(R.string.save);
        textView_save.setVisibility(View.VISIBLE);
        textView_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the fields rather than reading the pickers, which works because the
                // listeners copy every change into them. It then goes back the same way as the
                // back arrow, but through onBackPressed.
                mSendTimesCallBack.saveTimeRange(mStartHoure,mStartMinu,mEndHoure,mEndMinu);
                BaseApplication.history.pollLast();
                getActivity().onBackPressed();
            }
        });
//设置时间选择器
        startPick = (TimePicker) view.findViewById(R.id.timePick1);
        endPick = (TimePicker) view.findViewById(R.id.timePick2);
        // The pickers are seeded before their listeners are attached, so seeding does not change
        // the save state. A range passed in as 8:00–8:00 keeps save enabled until a picker moves.
        startPick.setCurrentHour(mStartHoure);
        startPick.setCurrentMinute(mStartMinu);
        endPick.setCurrentHour(mEndHoure);
        endPick.setCurrentMinute(mEndMinu);
        startPick.setIs24HourView(true);
        endPick.setIs24HourView(true);
        startPick.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                mStartHoure = hourOfDay;
                mStartMinu = minute;
                // Equal times would give an empty range. For example, with start 22:30, moving the
                // end to 22:30 disables save, and moving it on to 22:31 enables it again.
                if (mStartHoure ==mEndHoure &&mStartMinu ==mEndMinu){
                    textView_save.setEnabled(false);
                }else {
                    textView_save.setEnabled(true);
                }
            }
        });
        endPick.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                mEndHoure = hourOfDay;
                mEndMinu =  minute;
                if (mStartHoure ==mEndHoure &&mStartMinu ==mEndMinu){
                    textView_save.setEnabled(false);
                }else {
                    textView_save.setEnabled(true);
                }
            }
        });
    }

    @Override
    protected void initListener() {
        imageView_back.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_iv_left:
                // Leaves without calling the callback, so any changed times are discarded. The
                // history entry is dropped to match the fragment leaving the back stack.
                BaseApplication.history.pollLast();
                getFragmentManager().popBackStack();
                break;
        }
    }
}
