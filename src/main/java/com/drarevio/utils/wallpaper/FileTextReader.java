/*
 * Reads a whole text file into one String, using the platform default charset.
 */
package com.drarevio.utils.wallpaper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class FileTextReader {

    /**
     * Joins lines with \n and drops the final line terminator, so "a\nb\n" and "a\r\nb" both give
     * "a\nb", and an empty file gives "".
     */
    private static String readStream(final InputStream is) throws IOException {
        final BufferedReader br = new BufferedReader(new InputStreamReader(is));
        final StringBuilder sb = new StringBuilder();
        boolean isFirstLine = true;
        try {
            String line;
            while((line = br.readLine()) != null) {
                if (isFirstLine) {
                    isFirstLine = false;
                }
                else {
                    sb.append("\n");
                }
                sb.append(line);
            }
        }
        finally {
            // Closing the reader also closes the underlying stream; readFile then closes that
            // stream again in its own finally block.
            br.close();
        }
        return sb.toString();
    }

    public static String readFile(final String filePath) throws IOException {
        final File file = new File(filePath);
        String contents = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            contents = readStream(fis);
        }
        finally {
            if (fis != null) {
                fis.close();
            }
        }
        return contents;
    }
}
