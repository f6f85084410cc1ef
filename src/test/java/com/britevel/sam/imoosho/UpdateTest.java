/*
 * Runs the start-up update check against the update server and Robolectric's download manager. The
 * server's answer depends on which imoosho apk files sit in apks: newerApk adds V1.1, and deleting
 * V1.0 produces the service error. Tests launch, then use await until the asynchronous check shows
 * its effect. They follow the download by its single request id through to the install intent.
 */
package com.britevel.sam.imoosho;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.provider.Settings;

import com.britevel.sam.imoosho.base.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the update check at start, against the update server stand-in. */
public class UpdateTest extends AppTestBase {
    private static final String DOWNLOADS = "com.android.providers.downloads";
    private ShadowDownloadManager downloads;

    /**
     * Installs a package under the download provider's name so that the download manager appears
     * present and enabled; the forced-update test later disables it.
     */
    @Before
    public void installDownloadManager() {
        PackageInfo info = new PackageInfo();
        info.packageName = DOWNLOADS;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = DOWNLOADS;
        shadowOf(app.getPackageManager()).installPackage(info);
        downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private File newerApk() throws Exception {
        File apk = new File(apks, "imoosho_V1.1.apk");
        Files.write(apk.toPath(), "new version".getBytes("UTF-8"));
        return apk;
    }

    /**
     * Asserts that exactly one download was queued and returns its id, which is used to match the
     * request and the completion broadcast.
     */
    private long onlyDownload() {
        Cursor cursor = ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        cursor.close();
        return id;
    }

    @Test
    public void newerVersionAsksThenDownloadsAndInstalls() throws Exception {
        File apk = newerApk();
        launch();
        await(() -> ShadowDialog.getLatestDialog() != null);
        SweetAlertDialog ask = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        ask.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle();
        long id = onlyDownload();
        String check = BaseApplication.prefs.getString(app, "update_url", null);
        // The apk URL is the stored check URL with its path replaced by apk/imoosho_V1.1.apk.
        assertEquals(check.replace("appUpdate/app/getNewApp", "apk/imoosho_V1.1.apk"),
                shadowOf(downloads.getRequest(id)).getUri().toString());

        // The system finishes the download into the file the app asked for.
        File target = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "com.ledsign.led.apk");
        // Robolectric fetches nothing, so the test puts the file where the app asked for it and
        // then sends the completion broadcast with the same id.
        Files.copy(apk.toPath(), target.toPath());
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(target.getPath(), install.getData().getPath());
    }

    @Test
    public void forcedUpdateDownloadsAtOnceOrOpensDisabledDownloadSettings() throws Exception {
        newerApk();
        startUpdates(true);
        launch();
        await(() -> downloads.getRequestCount() == 1);
        // A forced update queues the download without asking, so no dialog appears.
        assertNull(ShadowDialog.getLatestDialog());

        // Finishing the first run, disabling the download provider and clearing recorded starts
        // means the next started activity comes from the second launch, which opens the app's
        // settings page instead of downloading.
        main.finish();
        app.getPackageManager().setApplicationEnabledSetting(DOWNLOADS, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        shadowOf(app).clearNextStartedActivities();
        launch();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void serverWithoutAppShowsServiceError() throws Exception {
        new File(apks, "imoosho_V1.0.apk").delete();
        launch();
        await(() -> "The update service failed".equals(lastToast()));
    }
}
