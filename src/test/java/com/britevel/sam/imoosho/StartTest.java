/*
 * Checks the main screen after launch, the path a refused permission takes, and the handling of
 * the back key. Robolectric neither runs started activities nor passes results between them. So
 * the tests build PermissionsActivity from the recorded intent and hand its result code to the
 * main activity themselves. Back is sent as a key event straight to onKeyDown and followed by
 * idle, so posted fragment changes finish before the title or history is read.
 */
package com.britevel.sam.imoosho;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.britevel.sam.imoosho.base.BaseApplication;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 13: the main screen, permissions and back navigation. */
public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsMainScreenAndBindsService() {
        launch();
        assertEquals("LED", text(R.id.bar_tv_title_center));
        assertEquals(View.VISIBLE, view(R.id.bar_iv_right).getVisibility());
        TabLayout tabs = view(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        // Only the selected first tab shows its indicator; the second tab's indicator is invisible
        // but keeps its space.
        assertTabLabel(tabs, 0, "Text", View.VISIBLE);
        assertTabLabel(tabs, 1, "Classic images", View.INVISIBLE);
        // Launch binds exactly one service connection.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        click(R.id.bar_iv_right);
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        assertEquals("Time", ((TextView) menu.getContentView().findViewById(R.id.tv_to_time)).getText().toString());
        assertEquals("Help", ((TextView) menu.getContentView().findViewById(R.id.tv_to_help)).getText().toString());
        assertEquals("About", ((TextView) menu.getContentView().findViewById(R.id.tv_to_abouts)).getText().toString());
    }

    private static void assertTabLabel(TabLayout tabs, int index, String label, int indicator) {
        LinearLayout tab = (LinearLayout) tabs.getTabAt(index).getCustomView();
        assertEquals(label, ((TextView) tab.getChildAt(0)).getText().toString());
        assertEquals(indicator, tab.getChildAt(1).getVisibility());
    }

    @Test
    public void refusedPermissionsCloseTheApp() {
        // Denying coarse location makes launch ask through PermissionsActivity for a result.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        launch();
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PermissionsActivity.class.getName(), asked.getComponent().getClassName());

        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, asked).setup().get();
        // One denied result among the three is enough for PermissionsActivity to finish; once main
        // receives its result code, main finishes too.
        permissions.onRequestPermissionsResult(0, MainActivity.PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(permissions.isFinishing());
        shadowOf(main).receiveResult(asked, shadowOf(permissions).getResultCode(), null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backClosesPushedPagesThenAsksBeforeExit() {
        launch();
        click(R.id.drafts);
        // BaseApplication.history holds the root page plus each pushed page, so opening Drafts
        // makes two entries and back returns to one.
        assertEquals(2, BaseApplication.history.size());
        assertEquals("Drafts", title());

        back();
        assertEquals(1, BaseApplication.history.size());
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());

        click(R.id.e_driving_img);
        assertEquals("Detail", title());
        back();
        assertEquals("LED", title());

        // Back at the root does not finish the activity; it shows an exit dialog, and only that
        // dialog's confirm button closes the activity.
        back();
        assertFalse(main.isFinishing());
        SweetAlertDialog exit = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    private void back() {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
