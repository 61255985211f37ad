/*
 * Starts a forecast search when this transaction starts with exactly one Projo: it takes that
 * Projo's city and temperature unit and starts SearchForecastService with them on a new thread.
 * The base class onStart then runs in every case.
 */
package com.pelrinia.sync.weather;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.pelrinia.sync.Config;
import com.pelrinia.sync.Transaction;
import com.pelrinia.sync.data.Projo;

import java.util.ArrayList;

public class WeatherTransaction extends Transaction {

	private Context mContext;

	@Override
	public void setHandler(Handler handler) {
		super.setHandler(handler);
	}

	@Override
	public void onCreate(Config config, Context ct) {
		// Saved before super.onCreate so the thread in onStart has a context to start the service
		// from.
		mContext = ct;
		super.onCreate(config, ct);
	}

	@Override
	public void onStart(ArrayList<Projo> list) {
		if (list != null && list.size() == 1) {
			Projo projo = list.get(0);
			final String city = (String) projo.get(WeatherColumn.cur_city);
			final String temp = (String) projo
					.get(WeatherColumn.cur_temp_unit);
			new Thread() {
				@Override
				public void run() {
					Intent intent = new Intent(mContext,
							SearchForecastService.class);
					intent.putExtra("city", city);
					intent.putExtra("temp", temp);
					mContext.startService(intent);
				}
			}.start();
		}
		super.onStart(list);
	}

}
