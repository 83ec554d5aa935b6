/*
 * Process-wide singleton that maps an integer id to a string; getString ignores the id and returns
 * an empty string.
 */
package com.drarevio.utils.crypto;

/**
 * Stand-in: decodes nothing, every hidden string is "".
 */
public final class ResourceStrings {
    private static final ResourceStrings instance = new ResourceStrings();

    public static ResourceStrings getInstance() {
        return instance;
    }

    public String getString(int id) {
        return "";
    }
}
