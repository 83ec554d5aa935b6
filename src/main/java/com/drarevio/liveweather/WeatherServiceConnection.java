/*
 * Holds one billing object per connection, created along with it; ContentActivity keeps one
 * connection for its fragments.
 */
package com.drarevio.liveweather;

import com.drarevio.liveweather.stubs.BillingService;
import com.drarevio.liveweather.stubs.NotPurchasedBilling;

/**
 * Holds the billing service for the theme store. Google Play's billing is not part of this
 * build, so it holds the stand-in that owns nothing and binds nothing.
 */
final class WeatherServiceConnection {
    BillingService service = new NotPurchasedBilling();
}
