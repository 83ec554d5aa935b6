/*
 * Static decode that ignores both the bytes and the key and returns an empty string.
 */
package com.drarevio.utils.crypto;

/**
 * Stand-in: decodes nothing, every hidden string is "".
 */
public final class StringDecoder {
    public static String decode(byte[] data, int key) {
        return "";
    }
}
