package com.britevel.sam.imoosho;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (see README): starts the app from its launcher activity under Robolectric,
 * with the badge stand-in in range and the update server stand-in answering, and prints what the
 * main screen holds. Not part of the test run.
 */
public class LaunchApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = (MainActivity) Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(android.app.Activity.class), launcher).setup().get();
        idle();
        StringBuilder screen = new StringBuilder("Main screen of " + launcher.getComponent().getShortClassName() + ":\n");
        print(main.getWindow().getDecorView(), "", screen);
        System.out.println(screen);
    }

    private void print(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? app.getResources().getResourceEntryName(view.getId()) : "";
        if (!id.isEmpty() || view instanceof TextView) {
            out.append(indent).append(view.getClass().getSimpleName()).append(id.isEmpty() ? "" : " #" + id)
                    .append(view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "").append('\n');
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent, out);
            }
        }
    }
}
