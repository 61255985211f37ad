package com.pelrinia.sync.weather;

import com.pelrinia.sync.Column;

/**
 * Every column holds a String. key() returns the constant's name, so renaming a constant changes
 * its key.
 */
public enum WeatherColumn implements Column {
	max_temperature(String.class),
    min_temperature(String.class),
    weather_code(String.class),
    weather_str(String.class),
    date(String.class),
    cur_time(String.class),
    cur_temperature(String.class),
    cur_weather_code(String.class),
    cur_city(String.class),
    cur_temp_unit(String.class),
    cur_weather_str(String.class);

	private final Class<?> mClass;
	WeatherColumn(Class<?> c) {
		mClass = c;
	}

	@Override
	public Class type() {
		return mClass;
	}

	@Override
	public String key() {
		// we do not need a prefix, to identify our columns
        // they are already unique
        return name();
	}
}
