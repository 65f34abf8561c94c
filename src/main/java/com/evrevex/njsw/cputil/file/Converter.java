/*
 * Renders the first len bytes of an array as lowercase hex, two digits per byte, in array order.
 */
package com.evrevex.njsw.cputil.file;

/**
 * 字节与字符串的转换
 */
public class Converter {

    /**
     * 前 len 个字节的十六进制字符串（小写）
     */
    public static String getHexString(byte[] bytes, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            // Masking with 0xFF keeps negative bytes from printing with an ffffff prefix.
            sb.append(String.format("%02x", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
