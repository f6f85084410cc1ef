/*
 * Updates the UI in response to two broadcast actions. One reloads a ConfigView's settings. The
 * other reads the stored image index, marks it selected in a ClassicImageFragment and then tells
 * the listener. Each constructor sets only one target, so a receiver acts only on the action whose
 * target it was given, and the no-argument one ignores both.
 */
package com.britevel.sam.imoosho.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.britevel.sam.imoosho.Fragment.ClassicImageFragment;
import com.britevel.sam.imoosho.view.ConfigView;

public class UpdateUiReceiver extends BroadcastReceiver {
    private ConfigView configView;

    private OnImageIndexListener listener;
    private ClassicImageFragment fragment;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("UPDATE_SETTINGS_FALG".equals(action)) {
            if (this.configView != null) {
                configView.loadSettings();
            }
        }
        if ("CLASSIC_IMG_SELECTED_FALG".equals(action)) {
            if (fragment != null) {
//                获取SharedPreferences里面的index
                int index = AppUtils.getPrefs().getInt(context, "image_index", 0);
                fragment.setSelected(index);
                // The listener may be null; the fragment is updated either way.
                if (listener != null) {
                    listener.onImageIndexChanged(index);
                }
            }
        }
    }

    public UpdateUiReceiver() {

    }

    public UpdateUiReceiver(ConfigView configView) {
        this.configView = configView;

    }

    public UpdateUiReceiver(ClassicImageFragment classicFragment, OnImageIndexListener listener) {
        this.fragment = classicFragment;
        this.listener = listener;
    }

    public interface OnImageIndexListener {
        void onImageIndexChanged(int index);
    }
}
