/*
 * Schedules weather fetches on the service's handler and keeps the renderer's shared WeatherData
 * current. The constructor loads the cache, takes the weather id from settings and notifies the
 * display. Each run reposts itself, clears data older than 36 hours, and starts a WeatherFetchTask
 * when online and more than an hour has passed since the last update, with a delay that grows with
 * retryCount.
 */
package com.drarevio.liveweather;

import android.os.Handler;

import com.drarevio.utils.network.NetworkUtils;
import com.drarevio.utils.ui.AppContextHolder;

public final class WeatherUpdater implements Runnable
{
	int retryCount = 0;
	private Handler handler = null;
	WeatherData data = null;
	WallpaperRenderer.Settings display = null;
	
	public WeatherUpdater(WallpaperRenderer r)
	{
		handler = r.engine.service.handler;
		data = r.settings.renderState;
		data.load();
		data.weatherId = WeatherSettings.getInstance().appBuild;
		display = r.settings;
		display.notifyCallbacks();
	}
	
	@Override
	public void run()
	{
		// Dropping any pending run first keeps at most one scheduled run, even when run is called
		// directly.
		handler.removeCallbacks(this);

		retryCount += 1;
		// The cap limits the longest retry delay to (10 + 30*10) s = 310 s.
		if (retryCount > 30) { retryCount = 30; }
		
		if (WeatherSettings.getInstance().cityId != -1)
		{
			boolean netConn = NetworkUtils.isNetworkConnected(AppContextHolder.context);
			if (!netConn)
			{
				// When offline, the counter restarts, so backoff begins again at the shortest
				// delay once a connection returns.
				retryCount = 0;
			}
			
			long curTime = System.currentTimeMillis();
			// 36 hours is 129,600,000 ms, which still fits in an int.
			boolean outdated = (data.updateTime < curTime - 1000*60*60*36);
			if (outdated)
			{
				reset();
			}

			boolean notUpdatedTooLong = (data.updateTime < curTime - 1000*60*60);
			if (netConn && notUpdatedTooLong)
			{
				
				// loadWeather reads only the first two elements of this array.
				new WeatherFetchTask(this).execute(new Integer[] {
						WeatherSettings.getInstance().appBuild,
						WeatherSettings.getInstance().cityId,
						null});
				
				// A retryCount of 1 gives 20 s and 5 gives 60 s. After a successful fetch, this
				// run sees a fresh updateTime and takes the hourly path.
				handler.postDelayed(this, (10 + retryCount*10)*1000);
			}
			else
			{
				handler.postDelayed(this, 1000*60*60);
			}
		}
		else
		{
			handler.postDelayed(this, 1000*60*60);
		}
	}
	
	/**
	 * Setting updateTime to 0 makes the next run treat the data as stale and fetch again when
	 * online.
	 */
	public void reset()
	{
		data.cityId = -1;
		data.updateTime = 0;
		data.forecast = null;
		data.updateRequired = false;
		data.save();
		display.notifyCallbacks();
	}
}
