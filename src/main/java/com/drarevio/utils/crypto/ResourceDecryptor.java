/*
 * Reads a raw resource or a file fully into a byte array and returns those bytes as they are. Both
 * paths share readAll, which copies in 4 KB chunks until the end of the stream and always closes
 * it. I/O errors, including a missing file, come out as unchecked RuntimeExceptions that wrap the
 * IOException.
 */
package com.drarevio.utils.crypto;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in: decrypts nothing, the bytes of the raw resource or file pass unchanged. A read
 * failure comes out as a RuntimeException.
 */
public final class ResourceDecryptor {
    public static byte[] loadEncryptedResource(Resources res, int id) {
        // openRawResource itself throws Resources.NotFoundException for an unknown id.
        return readAll(res.openRawResource(id));
    }

    public static byte[] loadEncryptedFile(String path) {
        try {
            return readAll(new FileInputStream(path));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] readAll(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            try {
                int n;
                // Reading until -1, rather than while the count is positive, keeps the loop going
                // over zero-length reads.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }
}
