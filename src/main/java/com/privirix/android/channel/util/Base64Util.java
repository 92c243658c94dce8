/*
 * Encodes a string's UTF-8 bytes as Base64 on one line, since NO_WRAP adds no line breaks.
 */
package com.privirix.android.channel.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class Base64Util {
    private Base64Util() {

    }

    public static String stringToBase64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
