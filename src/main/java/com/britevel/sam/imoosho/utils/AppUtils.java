/*
 * Static helpers used across the app. They give access to the context and preferences held by
 * BaseApplication, do a blocking HTTP GET download, check the network and clipboard, and read the
 * installed version name. They also handle expression codes: fifteen three-character strings made
 * of "./" followed by 0 to 9 or a to e. isExpressionCode recognises a code, getExpressionIndex
 * maps it to 0 to 14, and countTextLength counts each code as one unit. sendTextOrExpression walks
 * the text and passes each code or single character to the input callback, along with that unit
 * count.
 */
package com.britevel.sam.imoosho.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.britevel.sam.imoosho.Fragment.CharinputFragment;
import com.britevel.sam.imoosho.base.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUtils {

    public static Context getAppContext() {
        return BaseApplication.appContext;
    }

    public static PrefsHelper getPrefs() {
        return BaseApplication.prefs;
    }


    /**
     * 方法作用:基础的下载工程化方法!
     * 参数:url
     * 返回值:以byte[]的形式返回数据,失败时返回null
     */

    public static byte[] downloadBytes(String urlStr) {
        // Blocks until the whole body has been read in 1024-byte chunks, with a 5 second connect
        // timeout. It returns the body only on HTTP 200: any other status leaves bytes null, and
        // an exception while connecting or reading returns null.
        ByteArrayOutputStream baos = null;
        InputStream is = null;
        URL url;
        byte[] bytes = null;
        try {
            url = new URL(urlStr);
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            http.setRequestMethod("GET");
            http.setConnectTimeout(5 * 1000);
            http.setDoInput(true);
            http.connect();
            int code = http.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                baos = new ByteArrayOutputStream();
                is = http.getInputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                    baos.flush();
                }
                bytes = baos.toByteArray();
                try {
                    baos.close();
                    is.close();
                } catch (Exception e) {
                    // If closing fails, the bytes already read are still returned.
                    return bytes;
                }
                baos = null;
                is = null;
            }
        } catch (Exception e) {
            try {
                if (is != null) is.close();
            } catch (Exception ignored) {
            }
            return null;
        }
        return bytes;
    }

    public static boolean isExpressionCode(String code) {
        if (code.equals("./0")) {
            return true;
        } else if (code.equals("./1")) {
            return true;
        } else if (code.equals("./2")) {
            return true;
        } else if (code.equals("./3")) {
            return true;
        } else if (code.equals("./4")) {
            return true;
        } else if (code.equals("./5")) {
            return true;
        } else if (code.equals("./6")) {
            return true;
        } else if (code.equals("./7")) {
            return true;
        } else if (code.equals("./8")) {
            return true;
        } else if (code.equals("./9")) {
            return true;
        } else if (code.equals("./a")) {
            return true;
        } else if (code.equals("./b")) {
            return true;
        } else if (code.equals("./c")) {
            return true;
        } else if (code.equals("./d")) {
            return true;
        } else if (code.equals("./e")) {
            return true;
        }

        return false;
    }

    public static char getExpressionIndex(String code) {
        // Starts at 14, so a string that is not a code also gives 14, the same as "./e". The
        // callers shown here check isExpressionCode first. The char result is used directly as an
        // array index.
        char index = 14;
        if (code.equals("./0")) {
            index = 0;
        } else if (code.equals("./1")) {
            index = 1;
        } else if (code.equals("./2")) {
            index = 2;
        } else if (code.equals("./3")) {
            index = 3;
        } else if (code.equals("./4")) {
            index = 4;
        } else if (code.equals("./5")) {
            index = 5;
        } else if (code.equals("./6")) {
            index = 6;
        } else if (code.equals("./7")) {
            index = 7;
        } else if (code.equals("./8")) {
            index = 8;
        } else if (code.equals("./9")) {
            index = 9;
        } else if (code.equals("./a")) {
            index = 10;
        } else if (code.equals("./b")) {
            index = 11;
        } else if (code.equals("./c")) {
            index = 12;
        } else if (code.equals("./d")) {
            index = 13;
        } else if (code.equals("./e")) {
            index = 14;
        }
        return index;
    }

    /**
     * Returns the raw length minus 2 for every position where a code starts, so each code counts
     * as one unit. Example: "a./1b" has 5 chars and one code at index 1, so it gives 3.
     */
    public static int countTextLength(String text) {
        int len = text.length();
        int inputText_len = len;
        for (int i = 0; i < len; i++) {

            if (i + 3 <= len) {
                String sub = text.substring(i, i + 3);
                if (AppUtils.isExpressionCode(sub)) {
                    inputText_len = inputText_len - 2;
                }
            }
        }
        return inputText_len;
    }

    /**
     * Sends text one unit at a time. Each code goes to encodeFourChars as its index, and each
     * other UTF-16 char goes to encodeBytesWithChars as its UTF-8 bytes and their count. Both
     * calls also pass the total unit count and a serial number that starts at 1 and goes up by one
     * per unit. Example: "a./1" has 2 units, so 'a' is sent with serial 1, then code index 1 with
     * serial 2, both with total 2. A null callback skips the sends but the loop still runs.
     */
    public static void sendTextOrExpression(String text, CharinputFragment.CharinputCallback callback) {
        int len = text.length();

        int inputText_len = countTextLength(text);

        Log.d("sendTextOrExpression", "mLength:" + String.valueOf(len));
        Log.d("sendTextOrExpression", "inputText_len:" + String.valueOf(inputText_len) + ",mText:" + text);
        int nextFragmentSerialNumber = 0;
        for (int i = 0; i < len; i++) {
            nextFragmentSerialNumber++;
            boolean outOfBounds = true;

            if (i + 3 <= len) {
                String sub = text.substring(i, i + 3);
                if (isExpressionCode(sub)) {

                    if (callback != null)
                        callback.encodeFourChars(getExpressionIndex(sub), (char) 0, (char) inputText_len, (char) nextFragmentSerialNumber
                        );

                    // Skips the code's other two chars; the loop's own increment moves past the
                    // third.
                    i += 2;
                    outOfBounds = false;
                }
            }
            if (outOfBounds) {

                // A single char is sent whenever no code starts here, which includes the last two
                // positions, where a code cannot fit.
                String subtext = text.substring(i, i + 1);
                Log.d("sendTextOrExpression", "subtext:" + subtext);
                try {
                    byte[] bytes = subtext.getBytes("UTF-8");
                    if (callback != null)
                        callback.encodeBytesWithChars(bytes, (char) bytes.length, (char) 0, (char) inputText_len, (char) nextFragmentSerialNumber
                        );


                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d("sendTextOrExpression", "END");
    }

    public static boolean isNetworkConnected(Context context) {
        // Returns true only when there is an active network that is both available and connected.
        // A missing ConnectivityManager gives false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        } else {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                return info.isConnected();
            }
        }
        return false;
    }

    /**
     * 用包名来获取版本号
     */
    public static String getVersionName(Context context) {
        // Stays empty if the package lookup fails.
        String version = "";

        try {
            // The package name is fixed here, so the result is that package's version whichever
            // context is passed in.
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    "com.britevel.sam.imoosho", 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("msg", e.getMessage());
        }

        return version;
    }

    public static String getClipboardText() {
        // Reads only the first clip item as text. It returns null when there is no primary clip or
        // that item has no text.
        String inputText = null;
//        得到系统的剪贴板，通俗的将就是一个能存放任意数据的存储空间  
        ClipboardManager cmb = (ClipboardManager) getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
//        首先进行判断他是否有效.
        if (!cmb.hasPrimaryClip()) {
            return inputText;
        }

        // 粘贴板有数据,且有数据个数大于0个,那么将其getTexT()
        if (cmb.hasPrimaryClip() && cmb.getPrimaryClip().getItemCount() > 0) {
            ClipData.Item item = cmb.getPrimaryClip().getItemAt(0);
            CharSequence text = item.getText();
            inputText = text != null ? text.toString() : null;
            if (inputText != null) {
                return inputText;
            }
        }
        return inputText;
    }
}
