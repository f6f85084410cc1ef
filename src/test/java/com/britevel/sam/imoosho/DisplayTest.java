/*
 * Checks three things. Display settings are stored in preferences and written to the badge at
 * once. A tap is refused while a send is in progress. Classic images sent from the list or from
 * their detail page change both the frames the badge records and which item is selected.
 */
package com.britevel.sam.imoosho;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.britevel.sam.imoosho.base.BaseApplication;
import com.britevel.sam.imoosho.utils.HexUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 6 and 9: display settings and classic images. */
public class DisplayTest extends AppTestBase {

    private String frame(int index) {
        return HexUtil.bytesToHex(badge.frames.get(index));
    }

    /**
     * A down and an up at the same x act as a tap that lets the slider go at that point.
     */
    private static void release(View slider, float x) {
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        idle();
    }

    @Test
    public void settingsAreStoredSentAtOnceAndShownOnDetailPage() {
        launch();
        connect();
        click(R.id.icon_up_down);
        assertEquals(4, BaseApplication.prefs.getInt(app, "mode_index", 0));
        assertEquals("AA06000104" + "0B", frame(0));
        View light = view(R.id.seekBar_light);
        // Releasing at the far right stores level 2 and writes a second frame.
        release(light, light.getWidth() - 1);
        assertEquals(2, BaseApplication.prefs.getInt(app, "lightlevel", 0));
        assertEquals("AA07000103" + "0B", frame(1));

        // With the current index at 3 the tap is refused: the toast shows, the mode stays 4 and no
        // frame is written.
        app.setCurrentIndex(3);
        click(R.id.icon_stop);
        assertEquals("Please wait until the current send finishes", lastToast());
        assertEquals(4, BaseApplication.prefs.getInt(app, "mode_index", 0));
        assertEquals(2, badge.frames.size());

        // Back at index 0, the driving image's page shows the stored mode as selected.
        app.setCurrentIndex(0);
        click(R.id.e_driving_img);
        assertTrue(page().findViewById(R.id.icon_up_down).isSelected());
        assertFalse(page().findViewById(R.id.icon_stop).isSelected());
    }

    @Test
    public void classicImageIsSentAndKeptSelectedFromItsDetailPage() {
        launch();
        connect();
        click(R.id.i_love_u_click);
        click(R.id.btn_send_classic);
        // One send writes four frames, and the first two are checked.
        assertEquals(4, badge.frames.size());
        assertEquals("AA03000102" + "06", frame(0));
        assertEquals("AA06000100" + "07", frame(1));

        click(R.id.sin_img);
        View detail = page();
        assertEquals("Detail", title());
        detail.findViewById(R.id.send_classic_detail).performClick();
        idle();
        // The detail page's send writes four more, starting at frame 4.
        assertEquals("AA03000103" + "07", frame(4));
        assertEquals(8, badge.frames.size());

        detail.findViewById(R.id.bar_iv_left).performClick();
        idle();
        assertEquals("LED", title());
        // Back on the list, the image last sent from its detail page is the selected one.
        assertTrue(view(R.id.sin_click).isSelected());
        assertFalse(view(R.id.i_love_u_click).isSelected());
    }

    @Test
    public void detailPageFollowsADisconnectWhileOpen() {
        launch();
        connect();
        click(R.id.sin_img);
        View detail = page();
        // The disconnect happens on the input page while the detail page stays open, and the
        // detail page's send then reports that no badge is connected.
        click(R.id.input_connect);
        detail.findViewById(R.id.send_classic_detail).performClick();
        idle();
        assertEquals("No badge connected", lastToast());
    }
}
