/*
 * decryptPayload returns the string's UTF-8 bytes as they are; no key or cipher is involved.
 */
package com.drarevio.utils.crypto;

import com.drarevio.bytecode.CharsetUtil;

/**
 * Stand-in: decrypts nothing, the text's bytes pass unchanged.
 */
public final class AesDecryptor {
    public static byte[] decryptPayload(String text) {
        return text.getBytes(CharsetUtil.utf8Charset());
    }
}
