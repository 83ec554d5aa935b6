/*
 * Keeps typed settings as strings in a public map: the put methods store String.valueOf of the
 * value, and the get methods parse it back. serialize turns the whole map into one Java-serialized
 * payload inside a StoreData and leaves timestamps empty. The result is in the form
 * BitmapStore.saveCacheData writes.
 */
package com.drarevio.utils.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Named in-memory map of string values; the getters throw on a missing key.
 */
public final class PrefsStore {
    public String name;
    public HashMap<String, String> values = new HashMap<String, String>();

    public PrefsStore(String name) {
        this.name = name;
    }

    public int getInt(String key) {
        // A missing key gives null. parseInt and parseLong reject null with NumberFormatException,
        // and parseFloat throws NullPointerException.
        return Integer.parseInt(values.get(key));
    }

    public long getLong(String key) {
        return Long.parseLong(values.get(key));
    }

    public float getFloat(String key) {
        // Example: putFloat stores 0.5f as "0.5", which parses back to the same float.
        return Float.parseFloat(values.get(key));
    }

    public void putInt(String key, int value) {
        values.put(key, String.valueOf(value));
    }

    public void putLong(String key, long value) {
        values.put(key, String.valueOf(value));
    }

    public void putFloat(String key, float value) {
        values.put(key, String.valueOf(value));
    }

    /**
     * The map, Java-serialized, as the only payload.
     */
    public BitmapStore.StoreData serialize() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(values);
        // Closing flushes the object stream into bytes before they are read.
        out.close();
        BitmapStore.StoreData data = new BitmapStore.StoreData();
        data.payloads = new byte[][] { bytes.toByteArray() };
        return data;
    }
}
