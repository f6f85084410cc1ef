package com.britevel.sam.imoosho.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SharedPrefenceHelper class that manages all access to our
 * app prefs.
 */
public class PrefsHelper {
    /**
     * Every accessor opens the preferences file with this name in private mode.
     */
    public String prefName;

    private PrefsHelper(String pName) {
        this.prefName = pName;
    }

    /**
     * The only factory, so all callers share the single "iMooSho" file.
     */
    public static PrefsHelper create() {
        return new PrefsHelper("iMooSho");
    }


    /**
     * put String into SharedPreferences.
     *
     * @param context the application context
     * @param key     the String label of the SharedPreferences
     * @param value   the String value of the SharedPreferences
     * @return the boolean value if the data was saved successfully.
     */
    public boolean putString(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString(key, value);
        // commit writes before returning, on the calling thread, and returns false when the write
        // fails.
        return e.commit();
    }

    /**
     * get String into SharedPreferences.
     *
     * @param context    the application context
     * @param key        the String label of the SharedPreferences
     * @param defaultVal in case we failed to find Data about the key!
     * @return the String value of the SharedPreferences
     */

    public String getString(Context context, String key, String defaultVal) {
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // Returns defaultVal when the key is absent. SharedPreferences throws ClassCastException
        // if the key holds another type, and the same holds for the int and long getters.
        return pref.getString(key, defaultVal);
    }

    /**
     * put int into SharedPreferences.
     *
     * @param context the application context
     * @param key     the String label of the SharedPreferences
     * @param value   the int value to being saved!
     * @return the boolean value if the data was saved successfully.
     */

    public boolean putInt(Context context, String key, int value) {
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putInt(key, value);
        return e.commit();
    }

    /**
     * get int value from SharedPreferences.
     *
     * @param context    the application context
     * @param key        the String label of the SharedPreferences
     * @param defaultVal if we have no data about the Key,just take the value!
     * @return the int value of this key!
     */
    public int getInt(Context context, String key, int defaultVal) {
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // UpdateUiReceiver relies on the default here (0) when no image index has been saved.
        return pref.getInt(key, defaultVal);
    }

    /**
     * put long value into SharedPreferences.
     *
     * @param context the application context
     * @param key     the String label of the SharedPreferences
     * @param value   the long value of the SharedPreferences
     * @return the boolean value if the data was saved successfully.
     */

    public boolean putLong(Context context, String key, long value) {
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putLong(key, value);
        return e.commit();
    }

    /**
     * get long value from SharedPreferences.
     *
     * @param context    the application context
     * @param key        the String label of the SharedPreferences
     * @param defaultVal if we have no data about the Key,just take the value!
     * @return the long value of this key!
     */

    public long getLong(Context context, String key, long defaultVal) {
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return pref.getLong(key, defaultVal);
    }

}
