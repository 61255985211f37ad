/*
 * Shows the current weather and a forecast list held in the static mInfo list, and lets the user
 * ask for a fresh forecast. Data arrives from the launching intent in onStart, or from a stop
 * broadcast's "wlist" bundle through refreshDisplay. In both cases UIHandler message 3 or 4 then
 * calls displayWeatherInfo, which fills the header from the first entry and has
 * FeatherWeatherAdapter add one row for each later entry. The refresh button starts
 * SearchForecastService off the main thread. The receiver, registered in onResume and removed in
 * onPause, swaps the button for a progress bar between the start and stop broadcasts using
 * UIHandler messages 1 and 2.
 */
package com.pelrinia.sync.weather;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrinia.sync.R;

import java.util.ArrayList;

public class WeatherInfoBrowserActivity extends Activity implements
		View.OnClickListener {
	private ProgressBar mProgress;
	private ImageButton mRefresh_button;

	private TextView city_name;
	private TextView cur_time;
	private TextView cur_temp;
	private TextView cur_weather;
	private TextView cur_wind;

	private LinearLayout linear_weathers;

	/**
	 * Static, so the last list outlives this activity instance and is shared by any other instance
	 * in the same process; null or empty means there is nothing to show.
	 */
	private static ArrayList<WeatherInfo> mInfo = null;
	/**
	 * Created with the activity on the main thread, so its messages run there and may touch views.
	 */
	private Handler uiHandler = new UIHandler();

	private ImageButton setting_button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.weatherbrowser);

		mProgress = (ProgressBar) findViewById(R.id.search_progress);
		mRefresh_button = (ImageButton) findViewById(R.id.refresh_imagebutton);
		mRefresh_button.setOnClickListener(this);

		setting_button = (ImageButton) findViewById(R.id.weather_setting);
		setting_button.setOnClickListener(this);

		city_name = (TextView) findViewById(R.id.city);
		cur_time = (TextView) findViewById(R.id.pubDate);
		cur_temp = (TextView) findViewById(R.id.temperature);
		cur_weather = (TextView) findViewById(R.id.condition);
		cur_wind = (TextView) findViewById(R.id.wind);

		linear_weathers = (LinearLayout) findViewById(R.id.feather_weathers_linearlayout);
	}

	/**
	 * The first entry's date needs at least three space-separated tokens: for tokens "A B C" the
	 * time line reads "C/B " plus cur_time. Any unit other than "c" gets the Fahrenheit sign, and
	 * with no data the method only logs and shows a toast pointing to the settings.
	 */
	public void displayWeatherInfo() {

		if (mInfo != null && mInfo.size() != 0) {
			WeatherInfo info = mInfo.get(0);

			String degree;
			if (info.cur_temp_unit.equals("c")) {
				degree = getString(R.string.degree_c);
			} else {
				degree = getString(R.string.degree_f);
			}

			String[] date = info.date.split(" ");
			cur_time.setText(date[2] + "/" + date[1] + " " + info.cur_time);
			cur_time.setShadowLayer(2.0f, 2.0f, 1.0f, Color.BLACK);
			city_name.setText(info.cur_city);
			cur_temp.setText(info.cur_temperature + degree);
			cur_temp.setShadowLayer(2.0f, 2.0f, 1.0f, Color.BLACK);
			cur_weather.setText(info.cur_weather_str);
			cur_weather.setShadowLayer(2.0f, 2.0f, 1.0f, Color.BLACK);

			FeatherWeatherAdapter adapter = new FeatherWeatherAdapter(this,
					mInfo, degree);
			// Clearing first keeps rows from an earlier call from piling up, since bind only
			// appends.
			linear_weathers.removeAllViews();
			adapter.bind(linear_weathers);
		} else {
			Log.i("WeatherInfoBroswerActivity", "don't have weather info");
			Toast.makeText(this, R.string.weather_startsetting,
					Toast.LENGTH_LONG).show();
		}
	}

	BroadcastReceiver broadcastreceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i("WeatherInfoBroswerActivity", "action: " + action);

			// On start, message 1 hides refresh and shows progress, and message 2 is queued for 60
			// seconds later so the progress bar is cleared even if no stop broadcast arrives.
			if (action.equals("cn.ingenic.syncweather.startget")) { // search
																	// forecast
																	// start

				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = R.string.weather_start_update;
				uiHandler.sendMessage(msg);

				uiHandler.sendEmptyMessageDelayed(2, 60 * 1000);

			} else if (action
					.equals("cn.ingenic.syncweather.stopget")) { // search
																	// forecast
																	// stop

				boolean get_result = intent
						.getBooleanExtra("get_weather",
								false);

				// Dropping the pending timeout before sending message 2 restores the button at
				// once and avoids a second, late restore.
				uiHandler.removeMessages(2);

				Message msg = new Message();
				msg.what = 2;
				uiHandler.sendMessage(msg);

				// On failure the old list stays on screen; only a success replaces mInfo.
				if (!get_result) {

					Log.i("WeatherInfoBroswerActivity", "get weather infor error");

				} else {

					Toast.makeText(WeatherInfoBrowserActivity.this,
							R.string.weather_get_weatherinfo_success,
							Toast.LENGTH_LONG).show();

					refreshDisplay(intent);
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must pair with the registration in onResume, because unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		unregisterReceiver(broadcastreceiver);
		Log.i("WeatherInfoBroswerActivity", "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.ingenic.syncweather.startget");
		filter.addAction("cn.ingenic.syncweather.stopget");
		// The not-exported flag keeps broadcasts from other apps from reaching this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(broadcastreceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(broadcastreceiver, filter);
		}

		// Redraws from mInfo each time the activity comes to the front, which also covers data
		// loaded in onStart, since onStart runs before onResume.
		uiHandler.sendEmptyMessage(3);

		Log.i("WeatherInfoBroswerActivity", "onResume");
	}

	/**
	 * Called from the receiver on a successful stop broadcast; it expects a "wlist" bundle holding
	 * a "list" parcelable array, and message 4 then redraws.
	 */
	protected void refreshDisplay(Intent intent) {

		if (mInfo != null && mInfo.size() > 0) {
			// Empties the old list before the reference is replaced by the received one.
			mInfo.clear();
		}
		Bundle extra = intent.getBundleExtra("wlist");
		mInfo = extra
				.getParcelableArrayList("list");

		uiHandler.sendEmptyMessage(4);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Intent it = getIntent();
		// An empty list in the intent is ignored, so an earlier static mInfo is kept rather than
		// overwritten.
		if (it.hasExtra("wlist")) {
			Bundle bl = it.getBundleExtra("wlist");
			if (bl.getParcelableArrayList(
					"list").size() != 0) {
				mInfo = bl
						.getParcelableArrayList("list");
			}
		}

		// Starts in the idle state, with the progress bar hidden and the refresh button shown.
		uiHandler.sendEmptyMessage(2);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * begin search weather information
	 */
	private void start_search() {
		new Thread() {
			@Override
			public void run() {
				// Runs on a new thread and reads the shared mInfo there; with no data nothing is
				// started, so refresh does nothing. City and unit come from the first entry, the
				// same one the header shows.
				if (mInfo != null && mInfo.size() > 0) {
					String cur_city = mInfo.get(0).cur_city;
					String cur_temp_unit = mInfo.get(0).cur_temp_unit;

					Intent intent = new Intent(WeatherInfoBrowserActivity.this,
							SearchForecastService.class);
					intent.putExtra("city", cur_city);
					intent.putExtra("temp", cur_temp_unit);

					startService(intent);
				}
			}
		}.start();
	}

	/**
	 * Turns forecast entries into child views of a LinearLayout rather than acting as a list
	 * adapter; degress is the unit sign appended to both temperatures.
	 */
	private class FeatherWeatherAdapter {

		private ArrayList<WeatherInfo> wInfo;
		private Context mContext;
		private LayoutInflater mInflater;
		private String degress;

		public FeatherWeatherAdapter(Context ct, ArrayList<WeatherInfo> list,
				String degress) {
			this.degress = degress;
			mContext = ct;
			wInfo = list;
			mInflater = (LayoutInflater) mContext
					.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		public void bind(ViewGroup pView) {

			// ignore the first weather infor
			for (int i = 1; i < wInfo.size(); i++) {
				WeatherInfo info = wInfo.get(i);
				// Inflated with no parent, so the row root's layout attributes are dropped and
				// addView gives it the container's default layout parameters.
				View v = mInflater.inflate(R.layout.featherlayout, null);
				pView.addView(v);

				// the same as date is Monday
				TextView date = (TextView) v.findViewById(R.id.date);
				// Only the first token of the date string is used, as the day label.
				date.setText(info.date.split(" ")[0]);

				// weather is cloudy
				TextView str_weather = (TextView) v.findViewById(R.id.weather);
				str_weather.setText(info.weather_str);

				// max temperature and min temperature
				TextView str_max_temp = (TextView) v
						.findViewById(R.id.max_temp);
				TextView str_min_temp = (TextView) v
						.findViewById(R.id.min_temp);
				ImageView img = (ImageView) v
						.findViewById(R.id.weather_image);

				str_max_temp.setText(info.max_temperature + degress);
				str_min_temp.setText(info.min_temperature + degress);

				String weather_code = info.weather_code;
				int id = findImage(weather_code);
				img.setImageResource(id);
			}

		}

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
			case R.id.refresh_imagebutton:
				start_search();
				break;

			// Finishing returns to the previous screen on the back stack; no settings screen is
			// opened from here.
			case R.id.weather_setting:
				finish();
				break;
		}
	}

	/**
	 * Parses the code with Integer.valueOf; codes 0 to 47 map to the drawable with the same
	 * number, so "32" gives d32, and any other number, such as 48 or -1, gives na.
	 */
	private int findImage(String code) {
		int int_code = Integer.valueOf(code);
		int id;

		switch (int_code) {
			case 0:
				id = R.drawable.d0;
				break;
			case 1:
				id = R.drawable.d1;
				break;
			case 2:
				id = R.drawable.d2;
				break;
			case 3:
				id = R.drawable.d3;
				break;
			case 4:
				id = R.drawable.d4;
				break;
			case 5:
				id = R.drawable.d5;
				break;
			case 6:
				id = R.drawable.d6;
				break;
			case 7:
				id = R.drawable.d7;
				break;
			case 8:
				id = R.drawable.d8;
				break;
			case 9:
				id = R.drawable.d9;
				break;
			case 10:
				id = R.drawable.d10;
				break;
			case 11:
				id = R.drawable.d11;
				break;
			case 12:
				id = R.drawable.d12;
				break;
			case 13:
				id = R.drawable.d13;
				break;
			case 14:
				id = R.drawable.d14;
				break;
			case 15:
				id = R.drawable.d15;
				break;
			case 16:
				id = R.drawable.d16;
				break;
			case 17:
				id = R.drawable.d17;
				break;
			case 18:
				id = R.drawable.d18;
				break;
			case 19:
				id = R.drawable.d19;
				break;
			case 20:
				id = R.drawable.d20;
				break;
			case 21:
				id = R.drawable.d21;
				break;
			case 22:
				id = R.drawable.d22;
				break;
			case 23:
				id = R.drawable.d23;
				break;
			case 24:
				id = R.drawable.d24;
				break;
			case 25:
				id = R.drawable.d25;
				break;
			case 26:
				id = R.drawable.d26;
				break;
			case 27:
				id = R.drawable.d27;
				break;
			case 28:
				id = R.drawable.d28;
				break;
			case 29:
				id = R.drawable.d29;
				break;
			case 30:
				id = R.drawable.d30;
				break;
			case 31:
				id = R.drawable.d31;
				break;
			case 32:
				id = R.drawable.d32;
				break;
			case 33:
				id = R.drawable.d33;
				break;
			case 34:
				id = R.drawable.d34;
				break;
			case 35:
				id = R.drawable.d35;
				break;
			case 36:
				id = R.drawable.d36;
				break;
			case 37:
				id = R.drawable.d37;
				break;
			case 38:
				id = R.drawable.d38;
				break;
			case 39:
				id = R.drawable.d39;
				break;
			case 40:
				id = R.drawable.d40;
				break;
			case 41:
				id = R.drawable.d41;
				break;
			case 42:
				id = R.drawable.d42;
				break;
			case 43:
				id = R.drawable.d43;
				break;
			case 44:
				id = R.drawable.d44;
				break;
			case 45:
				id = R.drawable.d45;
				break;
			case 46:
				id = R.drawable.d46;
				break;
			case 47:
				id = R.drawable.d47;
				break;
			default:
				id = R.drawable.na;
				break;
		}
		return id;
	}

	/**
	 * Message codes: 1 shows the progress bar in place of the refresh button, 2 does the reverse,
	 * and 3 and 4 both redraw from mInfo; other codes are ignored, and visibility is only set when
	 * it differs.
	 */
	class UIHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: {

					if (mRefresh_button.getVisibility() != View.GONE)
						mRefresh_button.setVisibility(View.GONE);
					if (mProgress.getVisibility() != View.VISIBLE)
						mProgress.setVisibility(View.VISIBLE);

					break;
				}

				case 2: {

					if (mProgress.getVisibility() != View.GONE)
						mProgress.setVisibility(View.GONE);
					if (mRefresh_button.getVisibility() != View.VISIBLE)
						mRefresh_button.setVisibility(View.VISIBLE);

					break;
				}

				case 3: { // for onResume

					displayWeatherInfo();
					break;
				}

				case 4: { // refresh weather list

					displayWeatherInfo();

					break;
				}
			}
		}
	}
}
