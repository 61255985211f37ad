/*
 * Shows the latest location fix and lets the user start or stop the shared client that
 * BaiduLbsManager created. onCreate takes that client, sets the button label from its running
 * state and registers a receiver for the UI update broadcast; onDestroy unregisters it. Each
 * button press first reapplies options with a 2000 ms interval, then starts or stops the client
 * according to the current label. Each incoming broadcast fills the text views and sets the label
 * to its stop state.
 */
package com.pelrinia.sync.lbs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.pelrinia.sync.R;

public class LocationActivity extends Activity {
	/**
	 * Static copy of the manager's client, taken again on each onCreate.
	 */
	private static LocationClient mLocationClient;
	private TextView mlat, mlon, mbear, mtime;
	private TextView mposition;
	private Button startLocation;
    private LocationReceiver mReceiver;
	
	
	@Override
	public void finish() 
	{
		super.finish();
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		
		mlat = (TextView) findViewById(R.id.lat);
		mlon = (TextView) findViewById(R.id.lon);
		mbear = (TextView) findViewById(R.id.bear);
		mtime = (TextView) findViewById(R.id.Time);
		mposition = (TextView) findViewById(R.id.pos);
		startLocation = (Button) findViewById(R.id.location);
		mlat.setText("0.0");		
		mlon.setText("0.0");
		mbear.setText("0.0");
		mtime.setText("");
		           
		// Precondition: BaiduLbsManager.getInstance has already run; otherwise this is null and
		// the isStarted call below throws a NullPointerException.
		mLocationClient = BaiduLbsManager.getLocationClient(); //服务中创建定位客户端
               
	    // The label follows the client's real state, for example after a MOCK_CMD with cmd 1 has
	    // already started it.
	    if (mLocationClient.isStarted() == true) {
			startLocation.setText(getString(R.string.stop_location_button));					
		}
		else{
			startLocation.setText(getString(R.string.start_location_button));	
		}     

		mposition.setText(getString(R.string.string_cat));
        
        mReceiver = new LocationReceiver();
        IntentFilter filter = new IntentFilter();  
        filter.addAction("com.pelrinia.sync.lbs.UPDATEUI");  
        registerReceiver(mReceiver, filter);  

		startLocation.setOnClickListener(new View.OnClickListener() {			
			
			@Override
			public void onClick(View v) {				
				// Options are reapplied on every press and replace the 1000 ms interval the
				// manager may have set.
				InitLocation();
				// The label text, not the client state, decides the action; the isStarted checks
				// keep the client from starting twice or stopping while idle.
				if (startLocation.getText().equals(getString(R.string.start_location_button))) {				
					Log.e("lbs", "---------->Location start");
					
					if (mLocationClient.isStarted() != true) {
						mLocationClient.start();
					}
			
					startLocation.setText(getString(R.string.stop_location_button));					
				}else {
					Log.e("lbs", "---------->Location stop");
					if (mLocationClient.isStarted()) {
						mLocationClient.stop();		
					}
					
					startLocation.setText(getString(R.string.start_location_button));				
				}	
			}
		});
		

	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
	}
	
	/**
	 * Builds high-accuracy gcj02 options with address lookup and a 2000 ms interval, and applies
	 * them to the shared client without starting it.
	 */
	public void InitLocation()
	{
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
		option.setCoorType("gcj02");//返回的定位结果坐标类型为gcj02
		option.setScanSpan(2000);//设置发起定位请求的间隔时间为2000ms
		option.setIsNeedAddress(true);//返回的定位结果包含地址信息
		mLocationClient.setLocOption(option);
	}
	
	class LocationReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.pelrinia.sync.lbs.UPDATEUI")){
				Bundle mbundle = intent.getExtras();
				String  mAddr = mbundle.getString("addr");
				// Keys match those written by SendBroadcast2UI; a missing key yields 0.0 and is
				// shown as "0.0".
				Double mlatitude = mbundle.getDouble("latitude");
				Double mlongitude = mbundle.getDouble("Longitude");
				Float mbearing = mbundle.getFloat("bearing");
				String mtimestr = mbundle.getString("time");
				
                // A fix arriving means the client is running, so the label switches to stop even
                // when the manager's command started it.
                startLocation.setText(getString(R.string.stop_location_button));
				mposition.setText(mAddr);
				mlat.setText(mlatitude.toString());
				mlon.setText(mlongitude.toString());
				mbear.setText(mbearing.toString());
				mtime.setText(mtimestr);
				
			}
		}

	}

}
