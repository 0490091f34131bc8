/*
 * Small static helpers with no shared state, giving an MD5 hex digest, the app version name, the
 * device model and the Android release.
 */
package com.caldalor.zbj.tool;

import android.content.Context;
import android.os.Build;

import com.caldalor.zbj.utils.Util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SysUtils {

    /** Lower-case hex MD5 of the string's UTF-8 bytes. */
    public static String MD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // BigInteger with signum 1 reads the 16 digest bytes as a non-negative number, and
            // %032x pads the leading zeros back, so the result is always 32 hex characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getApplicationVersion(Context context) {
        return Util.getVerName(context);
    }

    public static String getProductModel() {
        return Build.MODEL;
    }

    public static String getProductModelVersion() {
        return Build.VERSION.RELEASE;
    }
}
