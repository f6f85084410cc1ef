/*
 * Sets up shared state when the process starts: it puts the application context and the
 * preferences helper in static fields for AppUtils to return, and initialises the drafts database.
 * It also keeps the fifteen expression icons that the text watcher looks up by code index.
 */
package com.britevel.sam.imoosho.base;

import android.app.Application;
import android.content.Context;

import com.britevel.sam.imoosho.R;
import com.britevel.sam.imoosho.Service.MooshoService;
import com.britevel.sam.imoosho.db.DraftsDatabaseHelper;
import com.britevel.sam.imoosho.utils.PrefsHelper;

import java.util.LinkedList;

public class BaseApplication extends Application {


    public static Context appContext = null;
    public static PrefsHelper prefs;
    public static LinkedList<String> history= new LinkedList<String>();

    private boolean ready = false;
    private MooshoService service = null;
    private int currentIndex;
    /**
     * The order matches getExpressionIndex's results from 0 to 14.
     */
    public static int[] emojiIcons = new int[]{
            R.mipmap.heart, R.mipmap.moon, R.mipmap.sun, R.mipmap.small,
            R.mipmap.small1, R.mipmap.time, R.mipmap.msg, R.mipmap.msg2,
            R.mipmap.cup, R.mipmap.good, R.mipmap.flash, R.mipmap.music,
            R.mipmap.right, R.mipmap.left, R.mipmap.timg
    };

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    @Override
    public void onCreate() {
        super.onCreate();


        // These static fields stay null until this runs, so AppUtils.getAppContext() and
        // getPrefs() return null before it.
        appContext = getApplicationContext();
        prefs = PrefsHelper.create();

        DraftsDatabaseHelper.initialize(this);
    }
}
