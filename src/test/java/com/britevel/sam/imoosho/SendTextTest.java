package com.britevel.sam.imoosho;

import android.widget.EditText;

import com.britevel.sam.imoosho.utils.HexUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 5: Sync sends one frame per char or emoji code, then mode, light and speed. */
public class SendTextTest extends AppTestBase {

    @Test
    public void syncSendsGlyphFramesOnePerAcknowledgement() {
        launch();
        connect();
        ((EditText) view(R.id.input_et)).setText("A你./1");
        view(R.id.btn_sync_text).performClick();
        // The next write waits for the badge's acknowledgement of this one.
        assertEquals(1, badge.frames.size());
        idle();
        assertEquals(6, badge.frames.size());
        // 'A' from ASC_11.bin: speed 1, count 3, serial 1, a 6 by 12 cell.
        assertEquals("AA010011" + "0103010" + "60C" + "000000708888F8888888" + "0000" + "39", hex(0));
        // '你' from Font_11.bin: a 15 by 18 cell of 2-byte rows; its first stroke rows.
        assertEquals("AA010029" + "0103020F12" + "0000" + "1100" + "1100" + "1200" + "23FC", hex(1).substring(0, 38));
        // Emoji ./1: id 1, speed 1, count 3, serial 3.
        assertEquals("AA020004" + "01010303" + "0E", hex(2));
        // Then mode 0, light level 1 and speed level 1.
        assertEquals("AA060001000" + "7", hex(3));
        assertEquals("AA07000101" + "09", hex(4));
        assertEquals("AA08000101" + "0A", hex(5));
    }

    private String hex(int frame) {
        return HexUtil.bytesToHex(badge.frames.get(frame));
    }

    @Test
    public void syncRefusesEmptyTextNoConnectionAndBusy() {
        launch();
        click(R.id.btn_sync_text);
        assertEquals("Connect a badge first", lastToast());
        connect();
        click(R.id.btn_sync_text);
        assertEquals("The content cannot be empty", lastToast());
        ((EditText) view(R.id.input_et)).setText("Hi");
        app.setCurrentIndex(5);
        click(R.id.btn_sync_text);
        assertEquals("Please wait until the current send finishes", lastToast());
        assertEquals(0, badge.frames.size());
    }
}
