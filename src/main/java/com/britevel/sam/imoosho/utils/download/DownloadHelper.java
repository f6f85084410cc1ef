/*
 * prepare must run before downloadApk, which needs the DownloadManager that prepare stores, and
 * register must run for the completion broadcast to reach the receiver. downloadApk records the
 * target file and the download id in static fields. The receiver compares each completed id with
 * the stored one and calls install. install checks the file's md5 against the "md5" preference
 * before starting the package installer. The instance methods only cover the download manager's
 * enabled state and its settings page.
 */
package com.britevel.sam.imoosho.utils.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.britevel.sam.imoosho.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks whether the system's download manager can be used, and opens its settings page when it
 * cannot. Downloads the new APK through DownloadManager and hands the finished file to the
 * installer when its md5 matches the one the update server gave.
 */
public class DownloadHelper {
    private static final String TAG = "DownloadHelper";
    private static final String DOWNLOAD_MANAGER_PACKAGE = "com.android.providers.downloads";
    private static DownloadHelper instance;
    private final Context context;
    private static DownloadManager downloadManager;
    /**
     * -1 means no download has started, and the receiver ignores both -1 and any id other than
     * this one.
     */
    private static long downloadId = -1;
    private static File apkFile;

    /**
     * Hears every completed download on the device, but only the one that downloadApk started
     * leads to install.
     */
    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id != -1 && id == downloadId) {
                install(context);
            }
        }
    };

    private DownloadHelper(Context context) {
        // The application context is kept so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context builds the instance, and later contexts are ignored.
     */
    public static synchronized DownloadHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadHelper(context);
        }
        return instance;
    }

    public boolean isDownloadManagerEnabled() {
        try {
            // Any state except the three disabled ones counts as usable, the default state
            // included.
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
        // Needed because the stored context is the application context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void register(Context context) {
        context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    public static void unregister(Context context) {
        context.unregisterReceiver(receiver);
    }

    public static void prepare(Context context) {
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public static void downloadApk(Context context, String url, String title, String name) {
        // The file name comes from the name argument, and a leftover file at that path is deleted
        // so it is not what install later checks.
        apkFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name + ".apk");
        apkFile.delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationUri(Uri.fromFile(apkFile));
        // Overwriting the id means only the latest download's completion triggers install.
        downloadId = downloadManager.enqueue(request);
    }

    private static void install(Context context) {
        String md5 = AppUtils.getPrefs().getString(context, "md5", "");
        // md5Of gives lower-case hex, so the case of the stored value does not matter.
        if (!apkFile.exists() || !md5.equalsIgnoreCase(md5Of(apkFile))) {
            Log.e(TAG, "downloaded apk missing or its md5 does not match " + md5);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static String md5Of(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            // Reads 8 KB at a time, so the whole APK is never held in memory.
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            // Sign 1 reads the digest as positive, and %032x pads to 32 digits, so a digest
            // starting with byte 0x0F still begins "0f".
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
