package com.britevel.sam.imoosho.utils.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/**
 * Checks whether the system's download manager can be used, and opens its settings page when it
 * cannot.
 */
public class DownloadHelper {
    private static final String DOWNLOAD_MANAGER_PACKAGE = "com.android.providers.downloads";
    private static DownloadHelper instance;
    private final Context context;

    private DownloadHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DownloadHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadHelper(context);
        }
        return instance;
    }

    public boolean isDownloadManagerEnabled() {
        try {
            int state = context.getPackageManager().getApplicationEnabledSetting(DOWNLOAD_MANAGER_PACKAGE);
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
        } catch (IllegalArgumentException e) {
            // The download manager is not installed.
            return false;
        }
    }

    public void openDownloadSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + DOWNLOAD_MANAGER_PACKAGE));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
