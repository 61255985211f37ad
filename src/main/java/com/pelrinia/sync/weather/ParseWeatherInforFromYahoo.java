package com.pelrinia.sync.weather;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Fetches a city's forecast from the weather service and parses its answer:
 * {@code <forecast city country unit><current date time temp code text/><day date high low code
 * text/>...</forecast>}. The service's address is the "weather.service" setting.
 */
public class ParseWeatherInforFromYahoo {
	private static final String TAG = "ParseWeather";
	private final String mCityAsked;
	private final String mTemp;
	private String mCity;
	private String mCountry;

	public ParseWeatherInforFromYahoo(String city, String temp) {
		mCityAsked = city;
		mTemp = temp;
	}

	public String getCity() {
		return mCity;
	}

	public String getCountry() {
		return mCountry;
	}

	/** The current conditions, then one entry a forecast day; null when the search failed. */
	public ArrayList<WeatherInfo> parseForecastInfo() {
		if (mCityAsked == null || mTemp == null) {
			Log.w(TAG, "no city or unit to search: " + mCityAsked + ", " + mTemp);
			return null;
		}
		HttpURLConnection conn = null;
		try {
			String base = System.getProperty("weather.service", "http://localhost:8642");
			URL url = new URL(base + "/forecast?city=" + URLEncoder.encode(mCityAsked, "UTF-8")
					+ "&u=" + URLEncoder.encode(mTemp, "UTF-8"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, mCityAsked + ": " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return parse(in);
			} finally {
				in.close();
			}
		} catch (IOException | XmlPullParserException e) {
			Log.w(TAG, mCityAsked + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private ArrayList<WeatherInfo> parse(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		ArrayList<WeatherInfo> list = new ArrayList<WeatherInfo>();
		String unit = mTemp;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String tag = parser.getName();
			WeatherInfo info = new WeatherInfo();
			if ("forecast".equals(tag)) {
				mCity = parser.getAttributeValue(null, "city");
				mCountry = parser.getAttributeValue(null, "country");
				unit = parser.getAttributeValue(null, "unit");
				continue;
			} else if ("current".equals(tag)) {
				info.cur_city = mCity;
				info.cur_temp_unit = unit;
				info.date = parser.getAttributeValue(null, "date");
				info.cur_time = parser.getAttributeValue(null, "time");
				info.cur_temperature = parser.getAttributeValue(null, "temp");
				info.cur_weather_code = parser.getAttributeValue(null, "code");
				info.cur_weather_str = parser.getAttributeValue(null, "text");
			} else if ("day".equals(tag)) {
				info.date = parser.getAttributeValue(null, "date");
				info.max_temperature = parser.getAttributeValue(null, "high");
				info.min_temperature = parser.getAttributeValue(null, "low");
				info.weather_code = parser.getAttributeValue(null, "code");
				info.weather_str = parser.getAttributeValue(null, "text");
			} else {
				continue;
			}
			list.add(info);
		}
		return list.isEmpty() || list.get(0).cur_city == null ? null : list;
	}
}
