/*
 * Exercises the drafts flows of the main activity under Robolectric and checks both the screen and
 * the rows that DraftsDatabaseHelper holds. store and stored seed and read the table directly, so
 * a test can reach a state such as a full list without clicking. list forces a layout so that rows
 * can be found by position. Tests call launch first, connect where frames must reach the badge,
 * and idle after any step whose effects are posted.
 */
package com.britevel.sam.imoosho;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.britevel.sam.imoosho.activity.EditDraftsActivity;
import com.britevel.sam.imoosho.db.Draft;
import com.britevel.sam.imoosho.db.DraftsDatabaseHelper;
import com.britevel.sam.imoosho.view.InputView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 and 8: drafts, their page and their edit page. */
public class DraftsTest extends AppTestBase {

    /**
     * The tests treat this result as the whole table: each size check compares it with how many
     * drafts they stored or saved.
     */
    private static List<Draft> stored() {
        return DraftsDatabaseHelper.getInstance().queryDrafts(null, null, null);
    }

    /**
     * Inserts through the helper rather than through the save button, so there is no toast or page
     * change and rows can be seeded before launch.
     */
    private static void store(String... contents) {
        for (String content : contents) {
            Draft draft = new Draft();
            draft.setContent(content);
            DraftsDatabaseHelper.getInstance().insertDraft(draft);
        }
    }

    @Test
    public void saveStoresEachContentOnceUpToTwenty() {
        launch();
        ((EditText) view(R.id.input_et)).setText("Hello");
        click(R.id.save);
        assertEquals("Saved", ((TextView) shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.connect_pop_tv)).getText().toString());
        // A second save of the unchanged text must not add a row.
        click(R.id.save);
        assertEquals(1, stored().size());

        // With the saved "Hello" this makes 20 rows, the limit; the next distinct text is refused
        // with a toast and the count stays at 20.
        for (int i = 1; i < 20; i++) {
            store("draft " + i);
        }
        ((EditText) view(R.id.input_et)).setText("one more");
        click(R.id.save);
        assertEquals("Drafts are full: delete some first", lastToast());
        assertEquals(20, stored().size());
    }

    /**
     * Measuring and laying out by hand at 480 by 4000 pixels makes the RecyclerView bind its rows
     * now, so getChildAt(i) reaches the row at position i.
     */
    private RecyclerView list() {
        RecyclerView list = page().findViewById(R.id.drafts_recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    @Test
    public void draftsPageSendsTheSelectedDraftAndRestoresATappedOne() {
        store("Hi", "Yo./2");
        launch();
        connect();
        click(R.id.drafts);
        RecyclerView list = list();
        // Two drafts give three items, one more than the drafts; the extra is the add footer,
        // which sits at child 1 when only one draft is stored.
        assertEquals(3, list.getAdapter().getItemCount());
        list.getChildAt(1).findViewById(R.id.drafts_item_click).performClick();
        assertTrue(list.getChildAt(1).findViewById(R.id.drafts_item_click).isSelected());
        page().findViewById(R.id.drafts_send_device).performClick();
        idle();
        // "Yo./2" sends one frame each for Y, o and the emoji code, then three setting frames: 3 +
        // 3.
        assertEquals(3 + 3, badge.frames.size());

        // Tapping a row's content rather than its selector returns to the main page with that
        // draft's text in the input.
        list.getChildAt(0).findViewById(R.id.drafts_content).performClick();
        idle();
        assertEquals("LED", title());
        assertEquals("Hi", text(R.id.input_et));
    }

    @Test
    public void draftsPageSendsAfterConnectingWhileOpen() {
        store("Hi");
        launch();
        click(R.id.drafts);
        connect();
        list().getChildAt(0).findViewById(R.id.drafts_item_click).performClick();
        page().findViewById(R.id.drafts_send_device).performClick();
        idle();
        // Connecting after the page is open still lets it send: "Hi" gives two glyph frames plus
        // three setting frames.
        assertEquals(3 + 2, badge.frames.size());
    }

    @Test
    public void footerBoxAddsNewDraftsOnly() {
        store("Hi");
        launch();
        click(R.id.drafts);
        RecyclerView list = list();
        list.getChildAt(1).findViewById(R.id.drafts_add_item).performClick();
        InputView box = list.getChildAt(1).findViewById(R.id.drafts_input_view);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.saveView.performClick();
        assertEquals("The content cannot be empty", lastToast());
        box.inputEditText.setText("Hi");
        box.saveView.performClick();
        assertEquals("This draft already exists", lastToast());
        box.inputEditText.setText("New");
        box.saveView.performClick();
        assertEquals(2, stored().size());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, box.getVisibility());
    }

    @Test
    public void editPageDeletesSelectedDraftsAfterConfirm() {
        store("one", "two", "three");
        launch();
        click(R.id.drafts);
        page().findViewById(R.id.bar_tv_right).performClick();
        // Robolectric records the started activity instead of running it, so the edit page is
        // built from the recorded intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        EditDraftsActivity edit = Robolectric.buildActivity(EditDraftsActivity.class, intent).setup().get();
        edit.findViewById(R.id.bar_tv_right).performClick();
        assertEquals("Select the drafts to delete", lastToast());

        RecyclerView list = edit.findViewById(R.id.drafts_recyclerView);
        // Rows 0 and 2 hold "one" and "three" in the order they were stored, so "two" is the draft
        // expected to remain.
        list.getChildAt(0).findViewById(R.id.drafts_item_click).performClick();
        list.getChildAt(2).findViewById(R.id.drafts_item_click).performClick();
        edit.findViewById(R.id.bar_tv_right).performClick();
        SweetAlertDialog confirm = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // Deletion waits for this dialog's confirm button; idle lets its posted work finish before
        // the table is read.
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle();
        assertEquals(1, stored().size());
        assertEquals("two", stored().get(0).getContent());
    }
}
