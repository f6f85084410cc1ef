/*
 * Opens the help and about pages from the main menu and checks which bundled HTML page their
 * WebView loads. It also checks what the about page's QR image offers on a long press. open drives
 * the menu and builds the resulting activity, and page reads the last URL that the WebView shadow
 * recorded.
 */
package com.britevel.sam.imoosho;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.britevel.sam.imoosho.activity.HelpAboutsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: help and about pages. */
public class HelpAboutTest extends AppTestBase {

    /**
     * Robolectric only records the intent that the menu entry starts, so the page activity is
     * built from that intent here.
     */
    private HelpAboutsActivity open(int entry) {
        launch();
        click(R.id.bar_iv_right);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(HelpAboutsActivity.class, intent).setup().get();
    }

    private static String page(HelpAboutsActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.help_webView)).getLastLoadedUrl();
    }

    @Test
    public void helpPageFollowsTheLocale() throws Exception {
        // The page name follows the default locale when the activity is built, so the locale is
        // set before each open: Chinese gives help_CN and US gives help_US.
        java.util.Locale.setDefault(java.util.Locale.SIMPLIFIED_CHINESE);
        HelpAboutsActivity help = open(R.id.tv_to_help);
        assertEquals("file:///android_asset/help_CN.html", page(help));
        assertNotNull(app.getAssets().open("help_CN.html"));
        java.util.Locale.setDefault(java.util.Locale.US);
        assertEquals("file:///android_asset/help_US.html", page(open(R.id.tv_to_help)));
    }

    @Test
    public void aboutShowsQrCodeThatCanBeSharedOrSaved() {
        HelpAboutsActivity about = open(R.id.tv_to_abouts);
        assertEquals("file:///android_asset/about_US.html", page(about));
        ImageView code = about.findViewById(R.id.help_code);
        assertEquals(300, ((BitmapDrawable) code.getDrawable()).getBitmap().getWidth());

        code.performLongClick();
        LinearLayout items = ShadowDialog.getLatestDialog().findViewById(R.id.sheet_items);
        assertEquals(2, items.getChildCount());
        // Item 0 shares: the chooser wraps a send intent whose stream is the QR image written to
        // code/qrcode.jpg on external storage, and that file must not be empty.
        items.getChildAt(0).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(image.toString().endsWith("/code/qrcode.jpg"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "code/qrcode.jpg").length() > 0);

        code.performLongClick();
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.sheet_items)).getChildAt(1).performClick();
        assertEquals("Saved into the phone's pictures", lastToast());
        assertEquals(1, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list().length);
    }
}
