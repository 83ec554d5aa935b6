/*
 * Lists the widget fields: status flags, date elements and daytime, a base entry plus entries
 * suffixed 1, 10 and 100 for each weather quantity, then day of week and condition ids.
 */
package com.drarevio.liveweather;

public final class WidgetFields
{
	public enum Field
	{
		Scalable, DataValid, UpdateRequired, FirstDayOffset,
		DateEl0, DateEl1, DateEl2, DateEl3, DateEl4, DateEl5,
		Daytime,
		Temp, TempNorm, TempNumDigits, Temp1, Temp10, Temp100,
		Humidity, Humidity1, Humidity10, Humidity100,
		Cloudiness, Cloudiness1,Cloudiness10, Cloudiness100,
		WindSpeed, WindSpeed1,
		WindSpeed10, WindSpeed100,
		WindDir, WindDir1, WindDir10, WindDir100,
		DayOfWeek, CondId, CondIdLang, CondIdClassified,
	}
}
