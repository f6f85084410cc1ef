/*
 * Checks the time page against the badge: the page reads the badge's on/off range, shows it, and
 * sends it back with the switch state. The choose page edits the range, and sync sends the phone's
 * clock. frame returns the badge's recorded writes by index, and openTimePage reaches the page
 * through the top-right menu.
 */
package com.britevel.sam.imoosho;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.britevel.sam.imoosho.utils.HexUtil;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the badge's on/off time range and clock. */
public class TimeTest extends AppTestBase {

    private String frame(int index) {
        return HexUtil.bytesToHex(badge.frames.get(index));
    }

    private void openTimePage() {
        click(R.id.bar_iv_right);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_to_time).performClick();
        idle();
    }

    @Test
    public void timePageShowsBadgeRangeAndSwitchSendsIt() {
        launch();
        connect();
        openTimePage();
        assertEquals("Time", title());
        assertEquals("22:00--06:30", ((TextView) page().findViewById(R.id.time_text)).getText().toString());
        Switch onOff = page().findViewById(R.id.text_btn);
        assertTrue(onOff.isChecked());
        // Frame 0 is sent on opening: AA, command 04, length 0006, then 01, switch 01, and 22:00
        // and 06:30 as 16 00 06 1E. The last byte is the low byte of the sum of all bytes after
        // AA, 0x46 here; switching off turns 01 into 00 and the sum into 0x45.
        assertEquals("AA040006" + "0101160006" + "1E" + "46", frame(0));
        onOff.performClick();
        idle();
        assertEquals("AA040006" + "0100160006" + "1E" + "45", frame(1));
    }

    @Test
    public void chooseTimePageReturnsNewRange() {
        launch();
        connect();
        openTimePage();
        page().findViewById(R.id.choose_time_layout).performClick();
        idle();
        assertEquals("Choose time", title());
        TimePicker start = page().findViewById(R.id.timePick1);
        TimePicker end = page().findViewById(R.id.timePick2);
        assertEquals(6, (int) end.getCurrentHour());
        assertEquals(30, (int) end.getCurrentMinute());
        end.setCurrentHour(22);
        end.setCurrentMinute(0);
        View save = page().findViewById(R.id.bar_tv_right);
        // Start still shows 22:00 from the badge, so an end of 22:00 equals it and save stays
        // disabled until the start moves to 21.
        assertFalse(save.isEnabled());
        start.setCurrentHour(21);
        assertTrue(save.isEnabled());
        save.performClick();
        idle();
        assertEquals("Time", title());
        assertEquals("21:00--22:00", ((TextView) page().findViewById(R.id.time_text)).getText().toString());
    }

    @Test
    public void switchSendsRangeWhoseStartHourIsTheEndMinute() {
        launch();
        connect();
        openTimePage();
        page().findViewById(R.id.choose_time_layout).performClick();
        idle();
        ((TimePicker) page().findViewById(R.id.timePick1)).setCurrentMinute(6);
        ((TimePicker) page().findViewById(R.id.timePick1)).setCurrentHour(6);
        ((TimePicker) page().findViewById(R.id.timePick2)).setCurrentMinute(6);
        ((TimePicker) page().findViewById(R.id.timePick2)).setCurrentHour(22);
        page().findViewById(R.id.bar_tv_right).performClick();
        idle();
        page().findViewById(R.id.text_btn).performClick();
        idle();
        // A start of 06:06 and an end of 22:06 give 06 06 16 06; the first 20 hex characters cover
        // the header and data but not the check byte.
        assertEquals("AA040006" + "0100060616" + "06", frame(badge.frames.size() - 1).substring(0, 20));
    }

    @Test
    public void syncSendsPhoneDateTimeAndWeekday() {
        launch();
        connect();
        openTimePage();
        Date now = new Date();
        page().findViewById(R.id.sync_time).performClick();
        idle();
        String rtc = frame(1);
        // Date.getYear counts from 1900 and getMonth from 0, so the year field holds that offset
        // and the month gets 1 added. Minutes and seconds, at characters 18 to 22, are skipped.
        // Frame 1 is read because opening the page already sent frame 0.
        assertEquals(String.format("AA050008%04X%02X%02X%02X", now.getYear(), now.getMonth() + 1, now.getDate(), now.getHours()),
                rtc.substring(0, 18));
        assertEquals(String.format("%02X", now.getDay()), rtc.substring(22, 24));
    }
}
