/*
 * Shows short toasts on the application context, and showToastOnMainThread lets background code do
 * so by posting showToast through ThreadUtil.
 */
package com.britevel.sam.imoosho.utils;

import android.widget.Toast;

public class ToastUtil {

    /**
     * Must be called on the main thread.
     */
    public static void showToast(String text) {
        Toast.makeText(AppUtils.getAppContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showToastOnMainThread(final String text) {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                showToast(text);
            }
        });
    }
}
