/*
 * Hex text of a byte array, two upper-case digits per byte, with null giving "".
 */
package com.britevel.sam.imoosho.utils;

public class HexUtil {

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking stops sign extension, so byte -86 prints "AA".
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }
}
