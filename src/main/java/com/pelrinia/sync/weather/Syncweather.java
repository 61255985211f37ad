/*
 * Screen where the user picks a city and a Fahrenheit or Celsius unit, then starts
 * SearchForecastService to fetch weather and shows a progress dialog until that fetch ends. On
 * each start a background thread opens the local cityinfo SQLite database, takes city and unit
 * from a stored row if no city is set yet, and posts message 1 so UIHandler fills the input, radio
 * group and city list on the main thread. Typing, the confirm image and list taps all lead into
 * start_search. Start and stop broadcasts show or cancel the dialog, with a 60 s fallback, and on
 * success open WeatherInfoBrowserActivity. city, temp and db are static, so all instances and the
 * static update_insert_database share them.
 */
package com.pelrinia.sync.weather;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrinia.sync.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Syncweather extends Activity implements View.OnClickListener, 
	AdapterView.OnItemClickListener, TextView.OnEditorActionListener{
	
	private static String TAG = "SyncWeather";
	/**
	 * Static, so it is read by the onStart worker thread and the receiver as well as the UI;
	 * getCityInformation only fills it while it is null or empty.
	 */
	private static String city;
	/**
	 * Unit flag: getTempFlag sets "c" or "f"; UIHandler shows any non-empty value other than c as
	 * Fahrenheit.
	 */
	private static String temp;
	/**
	 * Assigned on the onStart worker thread; while it is still null, update_insert_database does
	 * nothing.
	 */
	private static SQLiteDatabase db; //database of local city informations.
	private DatabaseHelper DBHelper;
	private ListView list_citys;
	private EditText input_city_name;
	private TextView mtips;
	private RadioButton mfahrenheit;
	private RadioButton mcelsius;
	private RadioGroup radios;
	private ImageView sure_button;
	/**
	 * Filled on the worker thread in init_list_data before message 1 is posted; UIHandler then
	 * reads it to build the adapter.
	 */
	private List<String> regulator_citys;
	
	//This dialog is for showing searching progress of the watch.
	private Dialog workingdialog;
	
	//Use UIHandler to avoid the updating ui in no main thread.
	private Handler mHandler = new UIHandler();
	
	private String  mtempCity = null;
	
	@Override
	protected void onCreate( Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_weather);
    	// Database file "weather", versioned by the app versionCode; it is only opened later, in
    	// the onStart thread.
    	DBHelper = new DatabaseHelper(this, "weather");
    	initView();
    	//register the broadcastreceiver
    	IntentFilter filter = new IntentFilter();
    	// Start and end of a forecast fetch, both handled in broadcastreceiver.
    	filter.addAction("cn.ingenic.syncweather.startget");
    	filter.addAction("cn.ingenic.syncweather.stopget");
    	// Registered here and unregistered in onDestroy; the two calls must stay paired. Only this
    	// app's own broadcasts are taken.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    		registerReceiver(broadcastreceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	} else {
    		registerReceiver(broadcastreceiver, filter);
    	}
	}
	
	@Override
    protected void onDestroy() {
		unregisterReceiver(broadcastreceiver);
		// The search dialog and its pending timeout go with the screen.
		mHandler.removeMessages(3);
		if (workingdialog != null) {
			workingdialog.dismiss();
		}
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
	}

	@Override
	protected void onResume() {
		// Radio labels are reloaded from string resources on every resume.
		mfahrenheit = (RadioButton)findViewById(R.id.fahrenheit);
    	mcelsius = (RadioButton)findViewById(R.id.celsius);
		mfahrenheit.setText(getString(R.string.fahrenheit));
		mcelsius.setText(getString(R.string.celsius));
		super.onResume();
		Log.i(TAG, "onResume");
	}
	
	//init the city list with the regulator_citys[] resource array.
	private void init_list_data(ArrayList<String> names, String country){
		// A fresh list on each call, built only from the regulator_citys resource array.
		regulator_citys = new ArrayList<String>();
		String[] citys = getResources().getStringArray(R.array.regulator_citys);
		if(citys != null && citys.length > 0){
			for(int i = 0; i < citys.length; i++){
				regulator_citys.add(citys[i]);
			}
		}
		
		//send messsage to update list citys.
		Message msg = new Message();
		// Runs on the worker thread; view updates are handed to the main thread through message 1.
		msg.what    = 1;
		mHandler.sendMessage(msg);
	}
 
	
   @Override
    protected void onStart() {
	   super.onStart();
	   
		// Keeps database open and query off the main thread; getWritableDatabase may create or
		// upgrade the schema here. A new thread starts on every onStart.
		new Thread(){
			@Override
			public void run(){
				String country = getStringCountry();
				ArrayList<String> names  = getCityInformation(country);
				init_list_data(names, country);
			}
		}.start();
    }
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private String getStringCountry(){
		 // Returns the default locale's country display name, with one localized name replaced by
		 // "China".
		 Locale lc = Locale.getDefault();
	     String country_name = lc.getDisplayCountry();
	     Log.i(TAG, "country_name = " + country_name);
	     if(country_name.equals("中国"))
	    	 country_name = "China";
	     return country_name;
	}
	
	//init the city information
	private ArrayList<String> getCityInformation(String country) throws SQLException {
		ArrayList<String> names = new ArrayList<String>();
		// Sets the shared static db that update_insert_database and onItemClick use later.
		db = DBHelper.getWritableDatabase();
		Cursor c1 = db.query("cityinfo", new String[] {"city", "temp"}, 
				null, null, null, null, null);
		// An empty table returns null and leaves city and temp as they were.
		if(c1.getCount() == 0){
			Log.i(TAG, "database is empty");
			c1.close();
			return null;
		}
		
		// Rows are walked from the cursor's last to its first; only the first non-empty name
		// becomes city, and only if city is unset, taking temp from that row when non-empty.
		// Example: rows A, B, C give names [C, B, A] and city C.
		c1.moveToLast();
		int i = 0;
		do {
			int nameIndex = c1.getColumnIndex("city");
			String name = c1.getString(nameIndex);
			if(name != null && name.length() > 0){
				names.add(name);
				i++;
				if(i == 1 && (city == null || city.length() == 0)){
					city = name;
					int tempIndex = c1.getColumnIndex("temp");
					String flag = c1.getString(tempIndex);
					if(flag != null && flag.length() > 0){
						temp = flag;
					}
				}
			}
		} while (c1.moveToPrevious());
		c1.close();
		
		// A table whose names are all empty also gives null, not an empty list.
		if(names.isEmpty())
			names = null;
		
		return names;
	}
	
	private void initView(){
		input_city_name = (EditText)findViewById(R.id.input_city_name);
		mtips = (TextView)findViewById(R.id.tips);
		input_city_name.setText(R.string.hint);
		input_city_name.setOnEditorActionListener(this);
		sure_button = (ImageView)findViewById(R.id.sure_button);
		sure_button.setOnClickListener(this);
		radios = (RadioGroup)findViewById(R.id.radiogroup);
		list_citys = (ListView)findViewById(R.id.list_citys);
		list_citys.setOnItemClickListener(this);
		
		// start_search stores false before launching the service, so false here disables the list
		// and shows the tips for the stored city.
		boolean state = WeatherUtils.getSyncWeatherState(getApplicationContext());
		String tempCity = WeatherUtils.getSyncWeatherCity(getApplicationContext());
		list_citys.setEnabled(state);
		if(!state)
			mtips.setText(getString(R.string.search_tips, tempCity));
	}
	
	private void start_search(){
		boolean syncWeatherState = WeatherUtils.getSyncWeatherState(getApplicationContext());
		String syncWeatherCity = WeatherUtils.getSyncWeatherCity(getApplicationContext());
		// While the stored state is false no new search starts; only the tips are refreshed.
		if(!syncWeatherState){
			mtips.setText(getString(R.string.search_tips, syncWeatherCity));
			return;
		}
		
		mtips.setText(getString(R.string.search_tips, city));
		list_citys.setEnabled(false);
		// Marks a search as running with its city before the service starts; the stop broadcast
		// re-enables the list.
		WeatherUtils.putSyncWeatherInfo(getApplicationContext(), false, city);
		Intent intent = new Intent(this, SearchForecastService.class);
		intent.putExtra("city", city);
    	intent.putExtra("temp", temp);		
    	// startflag true asks the service to search; onBackPressed sends false.
    	intent.putExtra("startflag", true);		
    	startService(intent);
	}
	
	@Override 
	public void onBackPressed(){
		super.onBackPressed();
		// Leaving by back sends the service an empty city and temp with startflag false.
		Intent intent = new Intent(this, SearchForecastService.class);
		intent.putExtra("city", "");
    	intent.putExtra("temp", "");	
    	intent.putExtra("startflag", false);	
    	startService(intent);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.sure_button:
					Editable name = input_city_name.getText();
					// The length check is on the trimmed text, so input of only spaces asks for a
					// city.
					if(name != null && name.toString() != null && name.toString().trim().length() > 0){
						city = name.toString().trim();
						Log.i(TAG, "onClick input city: " + city);
						// temp is read from the radio group before searching.
						getTempFlag();
						start_search();
					}else{
						Toast.makeText(getApplicationContext(), R.string.please_input_city, 
									Toast.LENGTH_SHORT).show();
					}
			break;
		}
	}
	
	private void getTempFlag(){
		// With no button checked the id matches neither case and temp keeps its old value.
		int id = radios.getCheckedRadioButtonId();
		switch (id) {
		case R.id.fahrenheit:
			temp = "f";
			break;
		case R.id.celsius:
			temp = "c";
			break;
		}
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any editor action runs the same checks as the confirm button.
		if(v.getText() != null && v.getText().toString().trim().length() > 0){
			city = v.getText().toString().trim();
			Log.i(TAG, "onEditorAction input city: " + city);
			getTempFlag();
			start_search();
		}else{
			Toast.makeText(getApplicationContext(), R.string.please_input_city, 
						Toast.LENGTH_SHORT).show();
		}
		// Returning false lets the default editor handling run too.
		return false;
	}
	
	/**
	 * Static, so it can be called without an instance; it works only on the shared db.
	 */
	public static void update_insert_database(String p_city, String p_temp, String p_country){
		if(db != null){
			Cursor c1 = db.query("cityinfo", new String[] {"city", "temp"},
									"city=?", new String[]{p_city}, null, null, null);
			c1.moveToFirst();
			// For a known city, temp is rewritten only when it differs ignoring case: stored "C"
			// and new "c" writes nothing.
			if(c1.getCount() > 0){
				int flagindex = c1.getColumnIndex("temp");
				String flag = c1.getString(flagindex);
				if(!flag.equalsIgnoreCase(p_temp)){
					//update the database
					ContentValues values = new ContentValues();
			        values.put("temp", p_temp);
			        long rowid = db.update("cityinfo", values, "city=?", new String[]{p_city});
			        Log.i(TAG, "update: "+p_city+", temp: "+p_temp+", country: "+p_country+", rowid: "+rowid);
				}
			}else{//insert the database
				ContentValues values = new ContentValues();
		        values.put("city", p_city);
		        values.put("temp", p_temp);
		        values.put("country", p_country);
		        // Rows are counted per country. At exactly 500, the first row of this query is
		        // overwritten with the new city, temp and country, so the count stays 500. Below
		        // that a row is inserted, so 499 becomes 500.
		        Cursor c2 = db.query("cityinfo", new String[] {"city", "temp"},
										"country=?", new String[]{p_country}, null, null, null);  
		        c2.moveToFirst();
		        int row_count = c2.getCount();
		        Log.i(TAG, p_country + " cur database count: " + row_count);
		        //max record is 500.
		        if(row_count == 500){
		        	int firstcity_index = c2.getColumnIndex("city");
		        	String firstcity = c2.getString(firstcity_index);
		        	db.update("cityinfo", values, "city=?", new String[]{firstcity});
		        }else{
		        	long rowid  = db.insert("cityinfo", null, values);
			        Log.i(TAG, "insert: "+p_city+", temp: "+p_temp+", country: "+p_country+", rowid: "+rowid);
		        }
		        c2.close();
			}
			c1.close();
	    }
	}
	
	public static int getDatabaseVersion(Context context){
		try{
			// The app versionCode also serves as the database version.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e){
			 throw new RuntimeException("couldn't get version code for " + context);
		}
    }

	private static void updateDatabase(Context context, SQLiteDatabase db, int fromVersion, int toVersion){
		int dbversion = getDatabaseVersion(context);
		Log.i(TAG, "from version: "+fromVersion + ", toVersion: "+ toVersion + ", dbversion: " + dbversion);
		// toVersion must equal the current versionCode and fromVersion must not exceed it;
		// otherwise IllegalArgumentException.
		if (toVersion != dbversion) {
			Log.e(TAG, "Illegal update request. Got " + toVersion + ", expected " + dbversion);
			throw new IllegalArgumentException();
		} else if (fromVersion > toVersion) {
			Log.e(TAG, "Illegal update request: can't downgrade from " + fromVersion + " to " + toVersion
								+ ". Did you forget to wipe data?");
			throw new IllegalArgumentException();
		}
		
		// Steps run by fromVersion. onCreate passes 0, so the table is created, then dropped and
		// created again by the next step. An upgrade from 1 also recreates it and loses its rows.
		// From 2 or above neither step runs and rows are kept.
		if(fromVersion < 1){//The first version
	      		db.execSQL("create table cityinfo (_id integer primary key autoincrement, city text not null, temp text not null, country text not null);");
		}
		
		if(fromVersion < 2){//recreate the table.
			db.execSQL("DROP TABLE IF EXISTS cityinfo");
			db.execSQL("create table cityinfo (_id integer primary key autoincrement, city text not null, temp text not null, country text not null);");
		}  
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// The cast needs each row view to be a TextView, as the city_info layout gives the
		// adapter.
		TextView v = (TextView)arg1;
		CharSequence text = v.getText();
		//get temp from db
		Cursor c1 = db.query("cityinfo", new String[] {"temp"},
				"city=?", new String[]{(String)text}, null, null, null);
		c1.moveToFirst();
		// A stored row supplies temp; without one, temp keeps its value.
		if(c1.getCount() > 0){
			temp = c1.getString(0);
		}
		c1.close();
		city = (String)text;
		input_city_name.setText(city);
		input_city_name.setSelection(city.length());
		// Goes through the confirm path, which re-reads the input and then the radio group, so a
		// checked radio button overrides the stored temp.
		onClick(sure_button);
	}
	
	/**
	 * Created as a field while the activity is built on the main thread, with the no-argument
	 * constructor, so handleMessage runs there. what: 1 fills input, unit and list; 2 shows the
	 * dialog with string resource arg1; 3 cancels it; 4 shows a toast and queues 1.
	 */
	class UIHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 1://update the ui
					if(city != null && city.length() > 0){
						input_city_name.setText(city);
						input_city_name.setSelection(city.length());
					}else{
						String text2 = getResources().getString(R.string.please_input_city);
						input_city_name.setHint(text2);
					}
					// Empty temp defaults to "c" and is stored back; any value other than c, in
					// any case, checks Fahrenheit.
					if(temp != null && temp.length() > 0){
						if(temp.equalsIgnoreCase("c")){
							radios.check(R.id.celsius);
						}else{
							radios.check(R.id.fahrenheit);
						}
					}else{
						temp = "c";
						radios.check(R.id.celsius);
					}
					
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(Syncweather.this, 
												R.layout.city_info, regulator_citys);
					list_citys.setAdapter(adapter);
					break;
				case 2://show woringdialog.
					String text = getResources().getString(msg.arg1);
					// An existing dialog is reused, so a repeated start message does not stack
					// dialogs.
					if(workingdialog == null)
						workingdialog = createWoringDialog(Syncweather.this, text);
					workingdialog.show();
					break;
				case 3://cancel workingdialog.
					// Cancelling dismisses, and the dismiss listener then sends another 3, which
					// finds the field null and does nothing.
					if(workingdialog != null){
						workingdialog.cancel();
						workingdialog = null;
					}
					break;
				case 4:
					Toast.makeText(Syncweather.this, R.string.get_gps_location, 
							Toast.LENGTH_LONG).show();
					//populate the cities list.
					mHandler.sendEmptyMessage(1);
					break;
			}
		}
	}
	
	static final class DatabaseHelper extends SQLiteOpenHelper {
		final Context mContext;
	    final String mName;
	    
	    public DatabaseHelper(Context context, String name) {
	    	// Because the version is versionCode, installing an app with a higher code runs
	    	// onUpgrade.
	    	super(context, name, null, getDatabaseVersion(context));
	    	mContext = context;
	    	mName = name;
	    }
	   
	    @Override
	    public void onCreate(SQLiteDatabase db) {
	    	// A new database is treated as an upgrade from version 0.
	    	updateDatabase(mContext, db, 0, getDatabaseVersion(mContext));
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    	updateDatabase(mContext, db, oldVersion, newVersion);
	    }
	}
	
	public Dialog createWoringDialog(Context context, String msg){
		LayoutInflater  inflate = LayoutInflater.from(context);
		View v = inflate.inflate(R.layout.weatherdialogview, null);
		// The dialog's content is the inner dialog_view layout; the image animation starts before
		// the dialog is shown.
		LinearLayout layout = (LinearLayout)v.findViewById(R.id.dialog_view);
		ImageView spaceshipImage = (ImageView)v.findViewById(R.id.img);
		TextView tipTextView = (TextView)v.findViewById(R.id.tipTextView);
        Animation hyperspaceJumpAnimation = 
        	AnimationUtils.loadAnimation(context, R.anim.animation);
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);
		Dialog dialog = new Dialog(context, R.style.dialog);
		dialog.setCancelable(true);
		dialog.setContentView(layout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		// Every dismissal, including a back-key cancel, queues message 3 so the field is cleared.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				Log.i(TAG, "onDismissListener");
				Message msg = new Message();
				msg.what = 3;
				mHandler.sendMessage(msg);
			}
		});
		return dialog;
	}
	
	BroadcastReceiver broadcastreceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered without a handler, so onReceive runs on the main thread and can touch
			// views directly.
			String action = intent.getAction();
			Log.i(TAG, "action: " + action);
			if(action.equals("cn.ingenic.syncweather.startget")){
				//show woringdialog to let the user know that we are startting getting weather information. 
				Message msg = new Message();
			 	msg.what    = 2;
			 	msg.arg1    = R.string.getting_weather_messge;
			 	mHandler.sendMessage(msg);
			 	//only wait 60's for getting weather infor
			 	mHandler.sendEmptyMessageDelayed(3, 60000);
			}else if(action.equals("cn.ingenic.syncweather.stopget")){
				//clear the tips when we have finish getting weather info.
				mtips.setText("");
				list_citys.setEnabled(true);
				// A missing extra counts as failure.
				boolean get_result = intent.getBooleanExtra("get_weather", false);
				//Message typle 3 need to be removed as we need immedaite act.
				mHandler.removeMessages(3);
				Message msg = new Message();
			 	msg.what    = 3;
			 	mHandler.sendMessage(msg);
				// On failure the tips show an error. On success this same broadcast intent, with
				// its extras, is sent to WeatherInfoBrowserActivity as a new task.
				if(!get_result){
					mtips.setText(getString(R.string.weather_info_error));
					Log.e(TAG, "get weather infor error");
				}else{
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName(getPackageName(), "com.pelrinia.sync.weather.WeatherInfoBrowserActivity");
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// After ActivityNotFoundException the explicit component is cleared and
						// the start is retried, resolving by the intent's action; a second failure
						// is not caught.
						intent.setComponent(null); // Clear component
						startActivity(intent);
					}
					overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
				}
			}
		}
	};
}
