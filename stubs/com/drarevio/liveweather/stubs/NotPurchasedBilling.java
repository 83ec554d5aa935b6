/*
 * Stand-in for Google Play's in-app billing service, which is not part of this build. It owns
 * nothing: the purchase list is always empty and every purchase request fails, so nothing paid
 * is ever unlocked.
 */
package com.drarevio.liveweather.stubs;

import android.os.Bundle;

import com.drarevio.liveweather.SfsText;

import java.util.ArrayList;

public class NotPurchasedBilling implements BillingService {
    /** Google Play's response code for "billing unavailable". */
    private static final int BILLING_UNAVAILABLE = 3;

    /**
     * Response code 0 and empty purchase lists, with no continuation. The code is put first: the
     * keys are hidden strings and may coincide, and then the lists replace it.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
                               String continuationToken) {
        final SfsText keys = SfsText.getInstance();
        final Bundle response = new Bundle();
        response.putInt(keys.lookupText(2), 0);
        response.putStringArrayList(keys.lookupText(3), new ArrayList<String>());
        response.putStringArrayList(keys.lookupText(4), new ArrayList<String>());
        response.putStringArrayList(keys.lookupText(5), new ArrayList<String>());
        return response;
    }

    /** Response code 0 and an empty details list: it knows no products. */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        final Bundle response = new Bundle();
        response.putInt(SfsText.getInstance().lookupText(2), 0);
        // The skus in skusBundle are ignored here; Google Play would return details for each known
        // sku.
        response.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return response;
    }

    /** A failure code and no purchase intent. */
    @Override
    public Bundle requestPurchaseIntent(int apiVersion, String packageName, String sku,
                                        String type, String developerPayload) {
        final Bundle response = new Bundle();
        // Every request fails the same way, while Google Play returns a purchase intent when
        // billing is available.
        response.putInt(SfsText.getInstance().lookupText(2), BILLING_UNAVAILABLE);
        return response;
    }
}
