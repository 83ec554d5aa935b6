/*
 * Queries the billing service for owned skus and for prices, and marks the cached theme entries as
 * owned or not. fetchAll and fetchPairs only fill the collections they are given. toggleEntries
 * then applies an owned list to the cache and reports what changed, leaving saving to the caller.
 * Both serviceConnection and cache stay null until set, and each method needs the one it reads.
 */
package com.drarevio.liveweather;

import android.os.Bundle;
import android.os.RemoteException;

import com.drarevio.utils.ui.AppContextHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Brings the theme cache in line with what the billing service reports.
 */
final class RemoteDataClient {
    WeatherServiceConnection serviceConnection = null;
    TaskCache cache = null;

    /**
     * Adds the owned skus, following the continuation value page by page. Stops on a missing
     * response or a non-zero response code; a RemoteException is logged.
     */
    void fetchAll(ArrayList<String> out) {
        final SfsText keys = SfsText.getInstance();
        // A null continuation asks for the first page; each later request passes the value that
        // the previous response returned.
        String continuation = null;
        try {
            do {
                final Bundle response = serviceConnection.service.getPurchases(3,
                        AppContextHolder.context.getPackageName(), keys.lookupText(1), continuation);
                // A non-zero code ends the walk but keeps, in out, the skus already added from
                // earlier pages.
                if (response == null || response.getInt(keys.lookupText(2)) != 0) {
                    return;
                }
                final ArrayList<String> owned = response.getStringArrayList(keys.lookupText(3));
                if (owned != null) {
                    out.addAll(owned);
                }
                continuation = response.getString(keys.lookupText(6));
            } while (continuation != null);
        } catch (RemoteException e) {
            Logger.getInstance().logStack(e.getStackTrace());
        }
    }

    /**
     * Marks each cached sku owned or not by the list and returns the skus whose mark changed.
     */
    Set<String> toggleEntries(ArrayList<String> owned) {
        final Set<String> changed = new HashSet<>();
        for (Map.Entry<String, TaskCache.CacheEntry> e : cache.entries.entrySet()) {
            // This is a linear search per entry. Skus in the list that have no cache entry are
            // ignored, because only cached entries are walked.
            final boolean isOwned = owned.contains(e.getKey());
            if (e.getValue().pending != isOwned) {
                e.getValue().pending = isOwned;
                changed.add(e.getKey());
            }
        }
        return changed;
    }

    /**
     * Adds sku to price text for the cached skus. Adds nothing on a missing response or a non-zero
     * response code; a RemoteException or JSONException is logged.
     */
    void fetchPairs(HashMap<String, String> out) {
        final SfsText keys = SfsText.getInstance();
        final Bundle skus = new Bundle();
        // The request names every cached sku, so a price can come back only for skus already in
        // the cache.
        skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(cache.entries.keySet()));
        try {
            final Bundle response = serviceConnection.service.getSkuDetails(3,
                    AppContextHolder.context.getPackageName(), keys.lookupText(1), skus);
            if (response == null || response.getInt(keys.lookupText(2)) != 0) {
                return;
            }
            final ArrayList<String> details = response.getStringArrayList("DETAILS_LIST");
            if (details != null) {
                for (String detail : details) {
                    // A detail without productId or price throws a JSONException and stops the
                    // loop, leaving in out the pairs already put there.
                    final JSONObject json = new JSONObject(detail);
                    out.put(json.getString("productId"), json.getString("price"));
                }
            }
        } catch (RemoteException | JSONException e) {
            Logger.getInstance().logStack(e.getStackTrace());
        }
    }
}
