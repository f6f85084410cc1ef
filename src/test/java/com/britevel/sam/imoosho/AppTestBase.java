package com.britevel.sam.imoosho;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.britevel.sam.imoosho.Service.MooshoService;
import com.britevel.sam.imoosho.activity.DeviceActivity;
import com.britevel.sam.imoosho.base.BaseApplication;
import com.britevel.sam.imoosho.stubs.BadgeStandIn;
import com.britevel.sam.imoosho.stubs.UpdateServerStandIn;
import com.britevel.sam.imoosho.utils.TaskQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone the app runs on in every test: Bluetooth LE on, the permissions granted, the badge
 * stand-in in range and the update setting pointed at the update server stand-in, which holds the
 * app's own version.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected BaseApplication app;
    protected BadgeStandIn badge;
    protected UpdateServerStandIn updates;
    protected File apks;
    protected MainActivity main;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUpPhone() throws Exception {
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(MainActivity.PERMISSIONS);
        // The app's singletons outlive one test's application: start each test afresh.
        reset("com.britevel.sam.imoosho.db.DraftsDatabaseHelper", "instance");
        reset("com.britevel.sam.imoosho.utils.download.DownloadHelper", "instance");
        com.britevel.sam.imoosho.db.DraftsDatabaseHelper.initialize(app);
        TaskQueue.getInstance().getTasks().clear();
        TaskQueue.getInstance().setReady(false);
        // Android creates the bound service; Robolectric needs to be given it.
        MooshoService service = Robolectric.setupService(MooshoService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MooshoService.class), service.onBind(null));
        badge = new BadgeStandIn("iMoosho-Badge-0001", (byte) 0x11, (byte) 22, (byte) 0, (byte) 6, (byte) 30);
        apks = temp.newFolder("apks");
        new File(apks, "imoosho_V1.0.apk").createNewFile();
        startUpdates(false);
    }

    @After
    public void tearDown() {
        close();
        updates.stop();
    }

    /** The receivers of a closed MainActivity must not hear what comes after it. */
    private void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    protected void startUpdates(boolean force) throws Exception {
        if (updates != null) {
            updates.stop();
        }
        updates = new UpdateServerStandIn(apks, force);
        BaseApplication.prefs.putString(app, "update_url", updates.start(0));
    }

    private static void reset(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        if (f.get(null) instanceof java.io.Closeable) {
            ((java.io.Closeable) f.get(null)).close();
        }
        f.set(null, null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on background threads. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected MainActivity launch() {
        close();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        return main;
    }

    /** The page on top. */
    protected View page() {
        return main.getCurrentFrament().getView();
    }

    /** The title of the page on top. */
    protected String title() {
        return ((TextView) page().findViewById(R.id.bar_tv_title_center)).getText().toString();
    }

    protected <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Scans from the input page, picks the badge and waits until it is connected. */
    protected DeviceActivity connect() {
        click(R.id.input_connect);
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        DeviceActivity devices = Robolectric.buildActivity(DeviceActivity.class, scan).setup().get();
        badge.advertise();
        android.widget.ListView list = devices.findViewById(R.id.device_listView);
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.rl_device_connect).performClick();
        shadowOf(main).receiveResult(scan, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
        idle();
        return devices;
    }
}
