/*
 * Holds one forecast entry plus current conditions, all as strings, and is Parcelable so it can be
 * passed in Intents or Bundles; toString gives a multi-line dump ending in a separator line for
 * logs.
 */
package com.pelrinia.sync.weather;

import android.os.Parcel;
import android.os.Parcelable;

public class WeatherInfo implements Parcelable{
	
	public String max_temperature;
	public String min_temperature;
	public String weather_code;
	public String weather_str;
	public String date;
	public String cur_time;
	public String cur_temperature;
	public String cur_weather_code;
	public String cur_weather_str;
	public String cur_city;
	public String cur_temp_unit;
	
	@Override
	public String toString(){
		 return "max_temperature: " + max_temperature + "\n" 
                 + "min_temperature: " + min_temperature + "\n" 
                 + "weather_code: " + weather_code +  "\n" 
                 + "weather_str: " + weather_str + "\n"
                 + "date: " + date + "\n"
                 + "cur_time: " + cur_time + "\n"
                 + "cur_temperature: " + cur_temperature + "\n"
                 + "cur_weather_code: " + cur_weather_code + "\n"
                 + "cur_weather_str: " + cur_weather_str + "\n"
                 + "cur_city: " + cur_city + "\n"
				 + "cur_temp_unit: " + cur_temp_unit + "\n"
                 + "================" + "\n";
	}

	public WeatherInfo(){
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
	 * a field must change both, or values shift into the wrong fields.
	 */
	public WeatherInfo(Parcel source){
		max_temperature = source.readString();
		min_temperature = source.readString();
		weather_code = source.readString();
		weather_str = source.readString();
		date = source.readString();
		cur_time = source.readString();
		cur_temperature = source.readString();
		cur_weather_code = source.readString();
		cur_weather_str = source.readString();
		cur_city = source.readString();
		cur_temp_unit = source.readString();
	}

	/**
	 * Static creator that Parcel uses to rebuild single instances and typed arrays.
	 */
	public static final Parcelable.Creator<WeatherInfo>CREATOR =
		new Parcelable.Creator<WeatherInfo>(){
		@Override
		public WeatherInfo createFromParcel(Parcel source) {
			return new WeatherInfo(source);
		}

		@Override
		public WeatherInfo[] newArray(int size) {
			return new WeatherInfo[size];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(max_temperature);
		dest.writeString(min_temperature);
		dest.writeString(weather_code);
		dest.writeString(weather_str);
		dest.writeString(date);
		dest.writeString(cur_time);
		dest.writeString(cur_temperature);
		dest.writeString(cur_weather_code);
		dest.writeString(cur_weather_str);
		dest.writeString(cur_city);
		dest.writeString(cur_temp_unit);
	}
}
