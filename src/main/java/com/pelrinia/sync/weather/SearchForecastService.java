/*
 * Fetches a weather forecast on a timer and on request, then passes it on as broadcasts and sync
 * records. onStartCommand stores the city and temp values in static fields and posts message 0 to
 * the main-thread handler. That handler starts a new thread that runs searchforcast; a Timer also
 * runs searchforcast every two hours, starting five minutes after onCreate. A successful search
 * queues the forecast list on the "send data" worker and the place details on the "store data"
 * worker. A failed search sends a stop broadcast and a placeholder record. Both worker loopers are
 * created in onCreate and quit in onDestroy.
 */
package com.pelrinia.sync.weather;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.pelrinia.sync.Config;
import com.pelrinia.sync.DefaultSyncManager;
import com.pelrinia.sync.data.DefaultProjo;
import com.pelrinia.sync.data.Projo;
import com.pelrinia.sync.data.ProjoType;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Timer;
import java.util.TimerTask;

public class SearchForecastService extends Service {

	private MyTimerTask searchforcastask;
	private Timer mTimer = null;
	ParseWeatherInforFromYahoo parse = null;
	/**
	 * 2 * 60 * 60 * 1000 = 7,200,000 ms, so timer searches run two hours apart.
	 */
	private static long TIMER_SPACE = 2 * 60 * 60 * 1000;
	/**
	 * These statics are shared by every thread that runs a search. Timer searches reuse the last
	 * values set by onStartCommand, which are null until an intent carries both extras.
	 */
	private static String city = null;
	private static String temp = null;

	/**
	 * Each Worker owns a looper thread, so sending and storing run off the main thread in the
	 * order the messages were queued.
	 */
	private Worker senddata;
	private Worker storedata;
	private WorkHandler sendHandler;
	private WorkHandler storeHandler;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs on the Timer's own thread; an IOException is printed and not rethrown.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			try {
				Log.i("SearchForcastService",
						"MyTimerTask thread id: "
								+ Thread.currentThread().getId());
				searchforcast();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the timer thread or on a thread started by the handler, and never on the main
	 * thread. The send message is queued only for a non-null list, and the store message only when
	 * the parser also reports both a city and a country.
	 */
	public void searchforcast() throws IOException {
		Log.i("SearchForcastService", "on searchforcast");
		Context ct = getApplicationContext();
		Intent it = new Intent("cn.ingenic.syncweather.startget");
		ct.sendBroadcast(it);

		// Each search keeps its own parser, so a search on another thread can't swap it.
		ParseWeatherInforFromYahoo parse = new ParseWeatherInforFromYahoo(city, temp);
		// onStartCommand reads this field to tell whether any search has started yet.
		this.parse = parse;
		ArrayList<WeatherInfo> info = parse.parseForecastInfo();
		if (info != null) {

			Message msg = new Message();
			msg.what = SEND_TO_WATCH;
			Bundle bl = new Bundle();
			bl.putParcelableArrayList("list", info);
			msg.setData(bl);
			sendHandler.sendMessage(msg);

			WeatherUtils.putWeatherInfo(ct, city, temp);

			String mcity = parse.getCity();
			String mCountry = parse.getCountry();
			if (mcity != null && mCountry != null) {
				Message msgg = new Message();
				msgg.what = STORE_TO_DATABASE;
				Bundle bll = new Bundle();
				bll.putString("city", mcity);
				bll.putString("country", mCountry);
				bll.putString("temp", temp);

				Log.i("SearchForcastService",
						"++++++++++++++++++searchforcast STORE_TO_DATABASE mcity: "
								+ mcity + " mCountry: " + mCountry);
				msgg.setData(bll);
				storeHandler.sendMessage(msgg);
			}
		} else {
			sendBroadcastGettingError();
		}
	}

	/**
	 * Created during field initialisation, so it uses the looper of the thread that constructs the
	 * service. Each message 0 starts a fresh thread, because parsing may block or throw
	 * IOException.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				new Thread() {
					public void run() {
						super.run();
						try {
							searchforcast();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.start();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Reports a failed search: the stop broadcast has get_weather set to false, and one record
	 * with every column set to the text "null" is sent under the WEATHER config.
	 */
	private void sendBroadcastGettingError() {
		Context applicationContext = getApplicationContext();
		Intent intent = new Intent("cn.ingenic.syncweather.stopget");
		intent.putExtra("get_weather", false);
		applicationContext.sendBroadcast(intent);

		ArrayList<Projo> list = new ArrayList<Projo>();

		Projo projo = new DefaultProjo(
				EnumSet.allOf(WeatherColumn.class), ProjoType.DATA);

		projo.put(WeatherColumn.cur_city, "null");
		projo.put(WeatherColumn.cur_temp_unit, "null");
		projo.put(WeatherColumn.date, "null");
		projo.put(WeatherColumn.cur_time, "null");
		projo.put(WeatherColumn.cur_temperature, "null");
		projo.put(WeatherColumn.cur_weather_str, "null");
		projo.put(WeatherColumn.cur_weather_code, "null");
		projo.put(WeatherColumn.max_temperature, "null");
		projo.put(WeatherColumn.min_temperature, "null");
		projo.put(WeatherColumn.weather_str, "null");
		projo.put(WeatherColumn.weather_code, "null");

		list.add(projo);

		DefaultSyncManager.getDefault().request(new Config("WEATHER"), list);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mTimer = new Timer();
		// Now plus 300,000 ms delays the first timer search by five minutes; later searches follow
		// every TIMER_SPACE.
		Date d1 = new Date(System.currentTimeMillis() + 5 * 60 * 1000);
		searchforcastask = new MyTimerTask();
		mTimer.schedule(searchforcastask, d1, TIMER_SPACE);

		// The Worker constructor returns only after its looper exists, so getLooper is non-null
		// when the handler is built.
		senddata = new Worker("send data");
		sendHandler = new WorkHandler(senddata.getLooper());

		storedata = new Worker("store data");
		storeHandler = new WorkHandler(storedata.getLooper());

		Log.i("SearchForcastService", "on Create");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		// Looper.quit drops any messages that are still queued, so pending sends or stores are
		// lost.
		senddata.quit();
		storedata.quit();

		Log.i("SearchForcastService", "on Destroy");
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("SearchForcastService", "on onStartCommand");
		// A null intent starts no search and keeps the stored city and temp.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}

		// startflag defaults to true. A false value skips the search only after a search has set
		// parse; before that, the request goes ahead.
		boolean startflag = intent.getBooleanExtra("startflag", true);
		if (startflag == false && parse != null) {
			return super.onStartCommand(intent, flags, startId);
		}

		// Both extras are required. If either is missing, the statics keep their old values and
		// nothing is queued.
		if (intent.hasExtra("city") && intent.hasExtra("temp")) {
			city = intent.getStringExtra("city");
			temp = intent.getStringExtra("temp");
			handler.sendEmptyMessage(0);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	private final static int SEND_TO_WATCH = 1;
	private final static int STORE_TO_DATABASE = 2;

	/**
	 * Both workers share this class; each message is handled on the looper it was posted to.
	 */
	private class WorkHandler extends Handler {
		public WorkHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle bl = msg.getData();
			switch (msg.what) {
			case SEND_TO_WATCH:
				ArrayList<WeatherInfo> wlist = bl
						.getParcelableArrayList("list");
				send_to_watch(wlist);
				break;
			case STORE_TO_DATABASE:
				// temp is the unit when the search queued the message.
				store_to_database(bl.getString("city"), bl.getString("temp"),
						bl.getString("country"));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Success broadcast: the list is wrapped in a Bundle under "wlist" and get_weather is set to
	 * true.
	 */
	private void gotoWeatherInfoBrower(ArrayList<WeatherInfo> wlist) {
		Context ct = getApplicationContext();
		Intent it = new Intent("cn.ingenic.syncweather.stopget");
		Bundle bl = new Bundle();
		bl.putParcelableArrayList("list", wlist);
		it.putExtra("wlist", bl);
		it.putExtra("get_weather", true);
		ct.sendBroadcast(it);
	}

	/**
	 * A null list returns at once. An empty list is still broadcast, but the size check below then
	 * skips the sync request.
	 */
	public void send_to_watch(ArrayList<WeatherInfo> list) {
		Log.i("SearchForcastService",
				"send_to_watch thread id: " + Thread.currentThread().getId());
		if (list == null) {
			return;
		}

		gotoWeatherInfoBrower(list);

		ArrayList<Projo> list1 = new ArrayList<Projo>();

		int size = list.size();
		for (int i = 0; i < size; i++) {
			WeatherInfo info = list.get(i);
			// Each WeatherInfo becomes one record that fills the same eleven columns the error
			// record uses.
			Projo projo = new DefaultProjo(
					EnumSet.allOf(WeatherColumn.class),
					ProjoType.DATA);
			projo.put(WeatherColumn.cur_city, info.cur_city);
			projo.put(WeatherColumn.cur_temp_unit, info.cur_temp_unit);
			projo.put(WeatherColumn.date, info.date);
			projo.put(WeatherColumn.cur_time, info.cur_time);
			projo.put(WeatherColumn.cur_temperature, info.cur_temperature);
			projo.put(WeatherColumn.cur_weather_str, info.cur_weather_str);
			projo.put(WeatherColumn.cur_weather_code, info.cur_weather_code);
			projo.put(WeatherColumn.max_temperature, info.max_temperature);
			projo.put(WeatherColumn.min_temperature, info.min_temperature);
			projo.put(WeatherColumn.weather_str, info.weather_str);
			projo.put(WeatherColumn.weather_code, info.weather_code);

			list1.add(projo);
		}

		if (list1.size() > 0) {
			Log.i("SearchForcastService", "send weather info to watch");
			DefaultSyncManager.getDefault().request(new Config("WEATHER"),
					list1);
		}
	}

	/**
	 * Runs on the store worker thread and hands the values to Syncweather.update_insert_database.
	 */
	public void store_to_database(final String p_city, final String p_temp,
			final String p_country) {
		Log.i("SearchForcastService", "store_to_database thread id: "
				+ Thread.currentThread().getId() + " p_city: " + p_city
				+ " p_country: " + p_country);
		Syncweather.update_insert_database(p_city, p_temp, p_country);
	}

	/**
	 * A minimum-priority thread that prepares a Looper and then loops. The constructor and run use
	 * mLock to hand the new looper back to the creating thread.
	 */
	private class Worker implements Runnable {
		private final Object mLock = new Object();
		private Looper mLooper;

		Worker(String name) {
			Thread t = new Thread(null, this, name);
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
			// Block until the worker thread has prepared its looper
			synchronized (mLock) {
				while (mLooper == null) {
					try {
						// The wait sits in a loop so that a spurious wakeup or an interrupt waits
						// again until mLooper is set.
						mLock.wait();
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		public Looper getLooper() {
			return mLooper;
		}

		public void run() {
			// The looper is set and notifyAll is called under the lock, so the constructor cannot
			// check mLooper and then miss the notification.
			synchronized (mLock) {
				Looper.prepare();
				mLooper = Looper.myLooper();
				mLock.notifyAll();
			}
			// Blocks this thread, handling messages until quit is called.
			Looper.loop();
		}

		public void quit() {
			mLooper.quit();
		}
	}

}
