/*
 * Shows a panel of seven mode icons and two seek bars for light and speed, restores their state
 * from stored preferences, and reports each change to the hosting context when that context
 * implements DeviceConfigListener. Only the two-argument constructor inflates the layout and wires
 * the listeners, and initViews must run before bindListeners because both use the views it looks
 * up. A change is accepted only while the application's current index is 0; otherwise a
 * please-wait toast is shown and neither the preference nor the listener is touched. Light and
 * speed reach the listener as progress plus one, while the preferences keep the raw progress.
 */
package com.britevel.sam.imoosho.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britevel.sam.imoosho.R;
import com.britevel.sam.imoosho.base.BaseApplication;
import com.britevel.sam.imoosho.utils.AppUtils;
import com.britevel.sam.imoosho.utils.ToastUtil;

public class ConfigView extends RelativeLayout implements View.OnClickListener{

    private Context context;
    private View rootView;
    /**
     * Indexed by mode number: slot i holds the icon whose click sets modeIndex to i, so the order
     * here must match the case values in onClick.
     */
    private TextView[] modeIcons = new TextView[7];
    private CustomSeekbar lightSeekBar, speedSeekBar;
    /**
     * Selected mode, 0 to 6, kept as a char so it can be passed straight to setMode and the
     * listener; it is stored in preferences as an int.
     */
    private char modeIndex;



    public ConfigView(Context context) {
        super(context);

    }

    public ConfigView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // Attaches the inflated layout to this view itself, so the child ids are found under
        // rootView.
        rootView = View.inflate(getContext(), R.layout.view_config, this);
        initViews();
        bindListeners();

    }

    public ConfigView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    private void initViews(){

        modeIcons[0] = rootView.findViewById(R.id.icon_stop);
        modeIcons[1] = rootView.findViewById(R.id.icon_splash);
        modeIcons[2] = rootView.findViewById(R.id.icon_right_left);
        modeIcons[3] = rootView.findViewById(R.id.icon_left_right);
        modeIcons[4] = rootView.findViewById(R.id.icon_up_down);
        modeIcons[5] = rootView.findViewById(R.id.icon_down_up);
        modeIcons[6] = rootView.findViewById(R.id.icon_center);


        lightSeekBar = rootView.findViewById(R.id.seekBar_light);
        speedSeekBar = rootView.findViewById(R.id.seekBar_speed);

        // Runs only once the views have been found, since it sets progress and selection on them.
        loadSettings();

    }

    /**
     * Public so the host can re-read the stored values; a missing key gives progress 0 and mode 0,
     * which selects the stop icon, and a stored mode outside 0 to 6 leaves every icon unselected.
     */
    public void loadSettings(){
        lightSeekBar.setProgress(AppUtils.getPrefs().getInt(AppUtils.getAppContext(), "lightlevel", 0));
        speedSeekBar.setProgress(AppUtils.getPrefs().getInt(AppUtils.getAppContext(), "speedlevel", 0));
        modeIndex = (char) AppUtils.getPrefs().getInt(AppUtils.getAppContext(), "mode_index", 0);
        for (int i = 0; i < modeIcons.length; i++){
            if (i == modeIndex){
                modeIcons[i].setSelected(true);
            }else {
                modeIcons[i].setSelected(false);
            }
        }
    }

    private void bindListeners(){
        modeIcons[0].setOnClickListener(this);
        modeIcons[1].setOnClickListener(this);
        modeIcons[2].setOnClickListener(this);
        modeIcons[3].setOnClickListener(this);
        modeIcons[4].setOnClickListener(this);
        modeIcons[5].setOnClickListener(this);
        modeIcons[6].setOnClickListener(this);

        lightSeekBar.setResponseOnTouch(new CustomSeekbar.OnResponseTouchListener() {
            @Override
            public void onProgressChanged(int progress) {
                if (((BaseApplication) context.getApplicationContext()).getCurrentIndex() == 0) {
                    // The progress is shifted by one before it is sent, so progress 0 reaches the
                    // listener as level 1, while the unshifted value is saved and loadSettings
                    // restores the same position.
                    notifyLight((char) (progress + 1));
                    AppUtils.getPrefs().putInt(AppUtils.getAppContext(), "lightlevel", progress);
                }else {
                    ToastUtil.showToast(getResources().getString(R.string.please_wait));
                }
            }
        });
        speedSeekBar.setResponseOnTouch(new CustomSeekbar.OnResponseTouchListener() {
            @Override
            public void onProgressChanged(int progress) {
                if (((BaseApplication) context.getApplicationContext()).getCurrentIndex() == 0) {
                    notifySpeed((char) (progress + 1));
                    AppUtils.getPrefs().putInt(AppUtils.getAppContext(), "speedlevel", progress);
                }else {
                    ToastUtil.showToast(getResources().getString(R.string.please_wait));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

        // Looked up on each click so that saveMode checks the application's current index at that
        // moment.
        BaseApplication baseApplication = (BaseApplication) context.getApplicationContext();

        // Each case sets the mode to the slot its icon occupies in modeIcons; for example,
        // icon_up_down is slot 4.
        switch (v.getId()){
            case R.id.icon_stop:
                modeIndex = 0x00;
                saveMode(baseApplication);
                break;
            case R.id.icon_splash:
                modeIndex = 0x01;
                saveMode(baseApplication);
                break;
            case R.id.icon_right_left:
                modeIndex = 0x02;
                saveMode(baseApplication);
                break;
            case R.id.icon_left_right:
                modeIndex = 0x03;
                saveMode(baseApplication);
                break;
            case R.id.icon_up_down:
                modeIndex = 0x04;
                saveMode(baseApplication);
                break;
            case R.id.icon_down_up:
                modeIndex = 0x05;
                saveMode(baseApplication);
                break;
            case R.id.icon_center:
                modeIndex = 0x06;
                saveMode(baseApplication);
                break;
            default:
                break;
        }
    }

    private void saveMode(BaseApplication app){
        // onClick has already updated modeIndex even when this check fails, so the field can
        // differ from the saved mode and the highlighted icon until the next accepted click or
        // loadSettings.
        if (app.getCurrentIndex() == 0) {
            AppUtils.getPrefs().putInt(AppUtils.getAppContext(), "mode_index", modeIndex);
            setMode(modeIndex);
        }else {
            ToastUtil.showToast(getResources().getString(R.string.please_wait));
        }
    }

    /**
     * Highlights only the icon at index and clears the rest, then passes the index on; unlike the
     * seek bar values, the mode is sent unshifted.
     */
    public void setMode(char index){
        for (int i = 0; i < modeIcons.length; i++){
            if (i == index){
                modeIcons[i].setSelected(true);
            }else {
                modeIcons[i].setSelected(false);
            }
        }

        // The context receives the call only if it implements the interface; otherwise the change
        // is only shown and saved.
        if (this.context instanceof DeviceConfigListener){
            ((DeviceConfigListener)this.context).onDeviceConfigTextMode(index);
        }
    }

    public void notifyLight(char index){
        if (this.context instanceof DeviceConfigListener){
            ((DeviceConfigListener)this.context).onDeviceConfigLight(index);
        }
    }

    public void notifySpeed(char index){
        if (this.context instanceof DeviceConfigListener){
            ((DeviceConfigListener)this.context).onDeviceConfigSpeed(index);
        }
    }

    /**
     * Implemented by the context passed to the constructor; it receives a mode from 0 to 6, or
     * light and speed levels that start at 1.
     */
    public interface DeviceConfigListener{

        void onDeviceConfigTextMode(char modeIndex);
        void onDeviceConfigLight(char lightIndex);
        void onDeviceConfigSpeed(char speedIndex);
    }
}
