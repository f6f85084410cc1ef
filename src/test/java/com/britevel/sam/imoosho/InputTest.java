package com.britevel.sam.imoosho;

import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.britevel.sam.imoosho.utils.AppUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the input box counts 64 chars, an emoji code as one. */
public class InputTest extends AppTestBase {

    private EditText input;

    private void type(String text) {
        input.getText().insert(input.getSelectionStart(), text);
        idle();
    }

    @Test
    public void emojiFromPopupCountsAsOneAndShowsItsIcon() {
        launch();
        input = view(R.id.input_et);
        type("ab");
        click(R.id.input_char_expression);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        GridView grid = popup.getContentView().findViewById(R.id.expression_pop_gridview);
        shadowOf(grid).populateItems();
        assertEquals(15, grid.getCount());
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        idle();

        assertEquals("ab./3", input.getText().toString());
        assertEquals(1, input.getText().getSpans(0, 5, ImageSpan.class).length);
        assertEquals("3/64", text(R.id.input_char_show));
        assertEquals(View.VISIBLE, view(R.id.input_delete_char).getVisibility());
        click(R.id.input_delete_char);
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, view(R.id.input_char_show).getVisibility());
    }

    @Test
    public void overflowIsCutOrRevertedWithToast() {
        launch();
        input = view(R.id.input_et);
        String sixtyThree = new String(new char[63]).replace('\0', 'x');
        type(sixtyThree + "./1");
        assertEquals("64/64", text(R.id.input_char_show));
        assertEquals(66, input.length());

        type("y");
        assertEquals(sixtyThree + "./1", input.getText().toString());
        assertEquals("At most 64 characters", lastToast());

        input.setSelection(input.length());
        type("a long pasted line");
        assertEquals(sixtyThree + "./1", input.getText().toString());
    }

    @Test
    public void invalidCharsAreRefused() {
        launch();
        input = view(R.id.input_et);
        type("ok");
        type("a\u0001");
        assertEquals("ok", input.getText().toString());
        assertEquals("These characters are not supported", lastToast());
    }

    @Test
    public void countTreatsEachCodeAsOneChar() {
        assertEquals(4, AppUtils.countTextLength("ab./1./2"));
        assertEquals(3, AppUtils.countTextLength("./f"));
        assertTrue(AppUtils.isExpressionCode("./e"));
        assertEquals(10, AppUtils.getExpressionIndex("./a"));
    }
}
