/*
 * Returns the lowercase hex MD5 digest of a string's UTF-8 bytes, or an empty string for blank
 * input or any failure; the 16-byte digest becomes 32 characters.
 */
package com.solrafen.snappii.utils;

import android.util.Log;

import java.security.MessageDigest;

import org.apache.commons.lang3.StringUtils;

public class Md5 {

    private static final String TAG = Md5.class.getSimpleName();

    private static String convertToHex(byte[] data) {
        String hex;
        if ((data == null) || (data.length == 0)) {
            hex = "";
        } else {
            StringBuilder buffer = new StringBuilder();
            for (byte aData : data) {
                // The unsigned shift and mask yield the high nibble even for negative bytes: 0xA3
                // gives 0xA, written 'a', and the next pass writes the low nibble '3'.
                int halfbyte = (aData >>> 4) & 0x0F;
                int two_halfs = 0;
                do {
                    if ((0 <= halfbyte) && (halfbyte <= 9))
                        buffer.append((char) ('0' + halfbyte));
                    else
                        buffer.append((char) ('a' + (halfbyte - 10)));
                    halfbyte = aData & 0x0F;
                } while (two_halfs++ < 1);
            }
            hex = buffer.toString();
        }
        return hex;
    }

    public static String md5(String value) {
        String hash;

        if (StringUtils.isBlank(value)) {
            hash = "";
        } else {
            try {
                MessageDigest hashEngine = MessageDigest.getInstance("MD5");
                byte[] bytes = value.getBytes("UTF-8");
                hashEngine.update(bytes, 0, bytes.length);
                hash = convertToHex(hashEngine.digest());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                hash = "";
            }
        }
        return hash;
    }
}
