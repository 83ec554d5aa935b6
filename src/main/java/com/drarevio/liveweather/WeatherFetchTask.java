/*
 * Runs a weather download off the main thread and merges the result into the updater's shared data
 * on the main thread. doInBackground passes the Integer parameters (build, city) to loadWeather.
 * loadWeather builds a GET URL from looked-up text pieces, parses the JSON reply into a fresh
 * WeatherData, and turns any failure into a WeatherData that carries only an error. onPostExecute
 * copies either the full data or just the update flag into updater.data, then saves it, notifies
 * the display and stores the weather id as the app build in settings.
 */
package com.drarevio.liveweather;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WeatherFetchTask extends AsyncTask
{
	final private int mode = 1;
	private WeatherUpdater updater;
	public WeatherFetchTask(WeatherUpdater u) { updater = u; }
	
	/**
	 * Returns the response body with every line ending in a newline. If the request throws or the
	 * body is empty, it returns a JSON object with an "error" key instead, so the caller always
	 * gets parseable text.
	 */
	private static String downloadJson(int v, int city)
	{
		String result = null;
		try
		{
			String prefix1 = SfsText.getInstance().lookupText(33), prefix2 = SfsText.getInstance().lookupText(70);
			String modeKey = SfsText.getInstance().lookupText(110); 
			String del = SfsText.getInstance().lookupText(11);
			String cityKey = SfsText.getInstance().lookupText(77);
			// The version is sent XORed with a fixed constant, not as it is.
			String build_num = String.valueOf(v ^ 35643);
			String city_id = String.valueOf(city);
			String valueSep = SfsText.getInstance().lookupText(73);
			String baseUrl = SfsText.getInstance().lookupText(76) + prefix1 + prefix2;
			// The order is base, separator, build, delimiter, city key, separator, city id,
			// delimiter, mode key, then a literal 1.
			String req = baseUrl + valueSep + build_num + del + cityKey + valueSep + city_id + del + modeKey + "1";
			URL url = new URL(req);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setRequestMethod("GET");
	        // The read and connect timeouts are in milliseconds (10 s and 15 s); a timeout throws
	        // into the catch and produces the error JSON.
	        connection.setReadTimeout(10000);
	        connection.setConnectTimeout(15000);
		    connection.setDoOutput(false);
		    
		    connection.connect();
		    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		    StringBuilder buffer = new StringBuilder();
		    String line;
		    try
		    {
		        while ((line = reader.readLine()) != null)
		        {
		            buffer.append(line + "\n");
		        }
		    }
		    finally
		    {
		        // The finally block closes the reader and disconnects even when reading throws.
		        reader.close();
		        connection.disconnect();
		    }
		    result = buffer.toString();
		}
		catch (Exception e) {}
		
		if (result == null || result.isEmpty())
		{
			result = "{\"error\":\"Weather query error\"}";
		}
		return result;
	}
	
	/**
	 * params[0] is the build and params[1] is the city id. A build of 0 is replaced by a fixed
	 * default, so {0, 42} requests city 42 with 304533.
	 */
	private static WeatherData loadWeather(Integer... params)
	{
		WeatherData data = new WeatherData();
		try
		{
			String json = "";
			int version = (params[0] == 0) ? 304533 : params[0];
			json = downloadJson(version, params[1]);
			final JSONObject jobj = new JSONObject(json);
			// An "error" reply, including the fallback from downloadJson, sets only error; cityId
			// stays -1 and dataValid stays false.
			if (jobj.has("error"))
			{
				data.error = jobj.getString("error");
			}
			else
			{
				data.weatherId = jobj.getInt("id");
				data.dataValid = jobj.getBoolean("valid");
				data.cityId = params[1];
				// Any value of "v" other than 1 flags that an update is required.
				data.updateRequired = (jobj.getInt("v") != 1);
				// The settings singleton is written here on the background thread, before
				// onPostExecute runs.
				WeatherSettings.getInstance().appBuild = data.weatherId;
				
				if (data.dataValid)
				{
					JSONArray forecast = jobj.getJSONArray("forecast_data");
					// updateTime is the local clock at parse time; WeatherUpdater compares it with
					// currentTimeMillis to judge staleness.
					data.updateTime = System.currentTimeMillis();
					data.elapsedTime = jobj.getLong("elapsed_time");
					// Every entry of the array is parsed, with no cap; the 32-day limit applies
					// only when saving.
					data.forecast = new WeatherData.ForecastDay[forecast.length()];
					for (int i = 0; i < forecast.length(); i++)
					{
						JSONObject entry = forecast.getJSONObject(i);
						WeatherData.ForecastDay day = new WeatherData.ForecastDay();
						day.day = entry.getLong("forecast_day");
						day.daytime = entry.getInt("forecast_daytime");
						day.temp = (float)entry.getDouble("temp");
						day.humidity = (float)entry.getDouble("humidity");
						day.cloudiness = (float)entry.getDouble("cloudiness");
						day.windSpeed = (float)entry.getDouble("wind_speed");
						day.windDir = (float)entry.getDouble("wind_dir");
						day.condId = entry.getInt("cond_id");
						data.forecast[i] = day;
					}
				}
			}
		}
		catch (Exception e)
		{
			// A missing key or wrong type anywhere discards the partly filled object, so
			// half-parsed data never reaches onPostExecute.
			data = new WeatherData();
			data.error = "Invalid response.";
		}
		return data;	
	}
	
	@Override
	protected final Object doInBackground(Object[] params)
	{
		// The cast works because WeatherUpdater passes an actual Integer[] to execute; a plain
		// Object[] would throw ClassCastException.
		return loadWeather((Integer[])params);
	}
	
	@Override
	protected final void onPostExecute(Object result)
	{
		WeatherData data = (WeatherData) result;
		WeatherUpdater u = updater;
		// Valid data is accepted only for the currently selected city with at least one day; an
		// update flag is accepted alone so it gets saved, with the server's id, over the cached data.
		boolean dataValid = (data != null) &&
				(data.error == null && data.dataValid &&
					data.cityId == WeatherSettings.getInstance().cityId &&
					data.forecast != null && data.forecast.length > 0);
		// If neither case holds, nothing changes, and the retry already posted by WeatherUpdater
		// tries again later.
		boolean dataOk = dataValid || (data != null && data.updateRequired);
		if (dataOk)
		{
			if (dataValid)
			{
				u.data.copyFrom(data);
			}
			else
			{
				u.data.updateRequired = true;
				u.data.weatherId = data.weatherId;
			}
			u.data.save();
			u.display.notifyCallbacks();
			WeatherSettings.getInstance().appBuild = u.data.weatherId;
			WeatherSettings.getInstance().save();
			// A result still flagged for update leaves retryCount rising, so the updater's retry
			// delay keeps growing toward its cap.
			if (!data.updateRequired)
			{
				u.retryCount = 0;
			}
		}
	}
}
