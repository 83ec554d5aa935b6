/*
 * Stand-in for Google Play's in-app billing service, which is not part of this build: the members
 * of that service this app calls, in the shape its callers use.
 */
package com.drarevio.liveweather.stubs;

import android.os.Bundle;
import android.os.RemoteException;

public interface BillingService {
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** The skus go under "ITEM_ID_LIST"; the answer's "DETAILS_LIST" holds one JSON object per sku. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle requestPurchaseIntent(int apiVersion, String packageName, String sku, String type,
                                 String developerPayload) throws RemoteException;
}
