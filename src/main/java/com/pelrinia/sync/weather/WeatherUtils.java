/*
 * Reads and writes the private "weather_config" preferences, which hold two pairs: the chosen city
 * with its temperature unit, and a sync flag with its own city. Missing strings read back as
 * "unknown" and a missing flag reads back as false.
 */
package com.pelrinia.sync.weather;

import android.content.Context;
import android.content.SharedPreferences;

public class WeatherUtils {
	public static void putWeatherInfo(Context context, String city, String temp) {
		SharedPreferences pref = context.getSharedPreferences(
				"weather_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putString("city", city);
		editor.putString("temp", temp);

		// commit writes to disk before returning, so both values are stored together by the time
		// the call ends.
		editor.commit();
	}
	
	public static String getDefaultCity(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				"weather_config", Context.MODE_PRIVATE);
		return pref.getString("city",
				"unknown");
	}

	public static String getDefaulttemp(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				"weather_config", Context.MODE_PRIVATE);
		return pref.getString("temp",
				"unknown");
	}
	
	public static void putSyncWeatherInfo(Context context, boolean state, String city) {
		SharedPreferences pref = context.getSharedPreferences(
				"weather_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		// These keys are separate from the ones putWeatherInfo uses, so the synced city and the
		// default city can differ.
		editor.putBoolean("getweatherstate", state);
		editor.putString("getcity", city);

		editor.commit();
	}
	
	public static boolean getSyncWeatherState(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				"weather_config", Context.MODE_PRIVATE);
		return pref.getBoolean("getweatherstate", false);
	}
	
	public static String getSyncWeatherCity(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				"weather_config", Context.MODE_PRIVATE);
		return pref.getString("getcity",
				"unknown");
	}
}
