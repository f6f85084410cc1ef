package com.britevel.sam.imoosho.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Writes the QR image to code/qrcode.jpg under external storage, the file that the about page
     * shares.
     */
    public static void saveQrCodeFile(Context context, Bitmap bitmap) {
        save(bitmap, new File(Environment.getExternalStorageDirectory(), "code/qrcode.jpg"));
    }

    /**
     * Saves the image among the phone's pictures and tells the media scanner about it.
     */
    public static void saveToPhone(Context context, Bitmap bitmap) {
        File file = save(bitmap, new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "qrcode_" + System.currentTimeMillis() + ".jpg"));
        if (file != null) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
    }

    private static File save(Bitmap bitmap, File file) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
