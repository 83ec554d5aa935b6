/*
 * Saves and reads cache files in the app's private files directory: StoreData as a length-prefixed
 * binary stream, and bitmaps as PNG. loadCacheData reads exactly the layout saveCacheData writes:
 * an int count, that many longs, another int count, then an int length and the bytes of each
 * payload. All values are big-endian, as DataOutputStream writes them. All four methods swallow
 * errors, so a failed read shows only as a false or null result, and a failed write shows not at
 * all.
 */
package com.drarevio.utils.crypto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Plain files in the app's private files directory, no encryption.
 */
public final class BitmapStore {

    /**
     * Both arrays start empty, so saving a new StoreData writes two zero counts.
     */
    public static final class StoreData {
        public long[] timestamps = new long[0];
        public byte[][] payloads = new byte[0][];
    }

    /**
     * Fills data from file name; false, with data left as it was, on any failure.
     */
    public static boolean loadCacheData(Context context, String name, StoreData data) {
        try {
            DataInputStream in = new DataInputStream(context.openFileInput(name));
            try {
                // Results are built in locals first, so a truncated or corrupt file leaves data
                // untouched. A negative count throws as well and also returns false.
                long[] timestamps = new long[in.readInt()];
                for (int i = 0; i < timestamps.length; ++i) {
                    timestamps[i] = in.readLong();
                }
                byte[][] payloads = new byte[in.readInt()][];
                for (int i = 0; i < payloads.length; ++i) {
                    payloads[i] = new byte[in.readInt()];
                    in.readFully(payloads[i]);
                }
                data.timestamps = timestamps;
                data.payloads = payloads;
                return true;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes both arrays, each as its count then its values; a failed write is dropped.
     */
    public static void saveCacheData(Context context, String name, StoreData data) {
        try {
            // MODE_PRIVATE replaces any existing file with the new content.
            DataOutputStream out = new DataOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
            try {
                out.writeInt(data.timestamps.length);
                for (long t : data.timestamps) {
                    out.writeLong(t);
                }
                out.writeInt(data.payloads.length);
                for (byte[] p : data.payloads) {
                    // Each payload carries its own length; e.g. a 3-byte payload is written as the
                    // int 3 followed by its 3 bytes.
                    out.writeInt(p.length);
                    out.write(p);
                }
            } finally {
                out.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Null if the file is absent or can't be decoded.
     */
    public static Bitmap loadBitmap(Context context, String name, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        // inPreferredConfig is only a preference; the decoder may choose another config.
        return BitmapFactory.decodeFile(new File(context.getFilesDir(), name).getPath(), options);
    }

    /**
     * PNG, so the cached pixels come back unchanged; a failed write is dropped.
     */
    public static void saveBitmap(Context context, Bitmap bitmap, String name) {
        try {
            FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                // The quality of 100 is ignored for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
        }
    }
}
