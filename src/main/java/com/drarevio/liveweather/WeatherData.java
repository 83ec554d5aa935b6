/*
 * Holds the cached weather state and forecast for one city and stores it as a flat string map.
 * save writes the scalar fields and up to 32 forecast days under keys ending in the day index,
 * serializes the store and passes it to BitmapStore. load reverses this: it reads the first
 * payload as a serialized HashMap, reads the scalars, then reads days until the first missing
 * index. Both methods swallow every exception, so a failed load can leave fields partly updated.
 * copyFrom shares the forecast array rather than copying it.
 */
package com.drarevio.liveweather;

import com.drarevio.utils.crypto.BitmapStore;
import com.drarevio.utils.crypto.BitmapStore.StoreData;
import com.drarevio.utils.crypto.PrefsStore;
import com.drarevio.utils.ui.AppContextHolder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

public final class WeatherData
{
	/**
	 * One forecast entry, filled either from the JSON reply in WeatherFetchTask or from the
	 * indexed keys in load.
	 */
	public static class ForecastDay
	{
		public long day;
		public int daytime;
		public float temp;
		public float humidity;
		public float cloudiness;
		public float windSpeed;
		public float windDir;
		public int condId;
	}

	/**
	 * -1 means no city; reset puts it back to -1.
	 */
	public int cityId = -1;
	public int weatherId;
	public long updateTime;
	public long elapsedTime;
	public String error;
	public boolean updateRequired = false;
	public boolean dataValid = false;
	public ForecastDay[] forecast;

	public WeatherData() {}
	
	public void load()
	{
		try
		{
			// load and save build the store with the same looked-up name, so they read and write
			// the same cache entry.
			PrefsStore store = new PrefsStore(SfsText.getInstance().lookupText(80));
			StoreData storeData = new StoreData();
			boolean success = BitmapStore.loadCacheData(
					AppContextHolder.context, store.name, storeData);
			if (success)
			{
				// Only the first payload is read, and it is read as one serialized HashMap of
				// string keys and values.
				ByteArrayInputStream bais = new ByteArrayInputStream(storeData.payloads[0]);
				@SuppressWarnings("null")
				ObjectInputStream objIn = null;
				try
				{
					objIn = new ObjectInputStream(bais);
					@SuppressWarnings("unchecked")
					HashMap<String, String> map = (HashMap<String, String>) objIn.readObject();
					store.values = map;
				}
				catch (IOException e) {}
				catch (ClassNotFoundException e) {}
				finally
				{
					if (objIn != null)
					{
						try { objIn.close(); }
						catch (IOException e) {}
					}
				}
			}
			
			cityId = store.getInt("ci");
			dataValid = (store.getInt("vd") == 1);
			updateRequired = (store.getInt("ur") == 1);
			updateTime = store.getLong("ut");
			elapsedTime = store.getLong("et");
			
			int count = 0;
			LinkedList<WeatherData.ForecastDay> dayList = new LinkedList<WeatherData.ForecastDay>();
			String s = "0";
			// Days are read at indices 0, 1, 2 and so on until the first missing "dt" key or 32
			// entries, the same cap save uses; for example, keys dt0 to dt4 give a five-day array.
			while (store.values.containsKey("dt"+s) && count < 32)
			{
				WeatherData.ForecastDay day = new WeatherData.ForecastDay();
				day.day = store.getLong("dt"+s);
				day.daytime = store.getInt("di"+s);
				day.temp = store.getFloat("tp"+s);
				day.humidity = store.getFloat("hu"+s);
				day.cloudiness = store.getFloat("cl"+s);
				day.windSpeed = store.getFloat("ws"+s);
				day.windDir = store.getFloat("wd"+s);
				day.condId = store.getInt("cn"+s);
				dayList.add(day);
				count += 1; s = String.valueOf(count);
			}
			Object[] daysObj = dayList.toArray();
			// Arrays.copyOf with a target class turns the Object[] from toArray into a typed
			// ForecastDay[]; an empty list gives a zero-length array, not null.
			forecast = Arrays.copyOf(daysObj, daysObj.length, ForecastDay[].class);
		}
		catch (Exception e) {}
	}
	
	public void save()
	{
		try
		{
			PrefsStore store = new PrefsStore(SfsText.getInstance().lookupText(80));
			store.putInt("ci", cityId);
			store.putInt("vd", dataValid ? 1 : 0);
			store.putInt("ur", updateRequired ? 1 : 0);
			store.putLong("ut", updateTime);
			store.putLong("et", elapsedTime);
			// A null forecast writes no day keys at all.
			if (forecast != null)
			{
				int savedDays = 32;
				for (int i = 0; i < forecast.length && i < savedDays; i++)
				{
					WeatherData.ForecastDay day = forecast[i];
					String s = String.valueOf(i);
					store.putLong("dt"+s, day.day);
					store.putInt("di"+s, day.daytime);
					store.putFloat("tp"+s, day.temp);
					store.putFloat("hu"+s, day.humidity);
					store.putFloat("cl"+s, day.cloudiness);
					store.putFloat("ws"+s, day.windSpeed);
					store.putFloat("wd"+s, day.windDir);
					store.putInt("cn"+s, day.condId);
				}
			}
			
			StoreData storeData = store.serialize();
			BitmapStore.saveCacheData(AppContextHolder.context, store.name, storeData);
		}
		catch (Exception e) {}
	}
	
	/**
	 * The copy is shallow: both objects share the same forecast array, so later changes to its
	 * elements show in both.
	 */
	public void copyFrom(WeatherData other)
	{
		cityId = other.cityId;
		weatherId = other.weatherId;
		updateTime = other.updateTime;
		elapsedTime = other.elapsedTime;
		error = other.error;
		updateRequired = other.updateRequired;
		dataValid = other.dataValid;
		forecast = other.forecast;
	}
}
