/*
 * Persists each theme's display state, owned flag, free flag and price text, keyed by sku, as one
 * JSON string per preference key. The in-memory map is rebuilt from those strings when the shared
 * instance is first made. Callers change CacheEntry fields in place through entries or get, then
 * call save, which replaces the whole file with the current map.
 */
package com.drarevio.liveweather;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarevio.utils.ui.AppContextHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * State of every known theme, keyed by sku, kept in a preferences file of its own as one JSON
 * string per sku. Loaded on the first getInstance; save writes all entries.
 */
public final class TaskCache {
    private static final String PREFS_NAME = "taskcache";
    private static TaskCache instance = null;

    /** A TreeMap, so entries are walked in sku order. */
    final Map<String, CacheEntry> entries = new TreeMap<>();

    public enum DataState {
        NoData,
        PreviewData,
        PurchasedData
    }

    public static final class CacheEntry {
        public DataState status = DataState.NoData;
        /** Price or label text shown for a paid theme. */
        public String message = "";
        /** Owned according to the billing service. */
        public boolean pending = false;
        /** Free to install; false keeps the purchase check in force. */
        public boolean valid = false;
    }

    private TaskCache() {
        // Every value in this preferences file is read as a JSON string; a value of another type
        // fails the cast and is dropped like any other unreadable entry.
        for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
            try {
                final JSONObject json = new JSONObject((String) e.getValue());
                final CacheEntry entry = new CacheEntry();
                entry.status = DataState.valueOf(json.getString("status"));
                // optString gives an empty string when message is absent. The other three fields
                // are required, and a missing one drops the whole entry.
                entry.message = json.optString("message");
                entry.pending = json.getBoolean("pending");
                entry.valid = json.getBoolean("valid");
                entries.put(e.getKey(), entry);
            } catch (Exception ignored) {
                // An unreadable entry is dropped; the sku list brings the sku back as NoData.
            }
        }
    }

    private static SharedPreferences prefs() {
        return AppContextHolder.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static TaskCache getInstance() {
        if (instance == null) {
            instance = new TaskCache();
        }
        return instance;
    }

    /** The entry for sku, or null when the sku is unknown. */
    public CacheEntry get(String sku) {
        return entries.get(sku);
    }

    public void save() {
        // The file is cleared first, so skus removed from the map also disappear from the file
        // instead of coming back on the next load.
        final SharedPreferences.Editor editor = prefs().edit().clear();
        try {
            for (Map.Entry<String, CacheEntry> e : entries.entrySet()) {
                final CacheEntry entry = e.getValue();
                editor.putString(e.getKey(), new JSONObject()
                        .put("status", entry.status.name())
                        .put("message", entry.message)
                        .put("pending", entry.pending)
                        .put("valid", entry.valid).toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // apply() writes asynchronously. This process reads from the map, so it sees the changes
        // at once.
        editor.apply();
    }
}
