/*
 * Marker type joining WeatherPoller.Listener, with no members of its own.
 */
package com.drarevio.liveweather;

public interface WeatherListener extends WeatherPoller.Listener
{ 
}
