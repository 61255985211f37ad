/*
 * Wraps one location client in a lazily created singleton that starts or stops periodic fixes when
 * it receives a command broadcast, and passes each accepted fix on twice. The constructor
 * registers a receiver for the command action, then init builds the client and attaches the
 * listener. Each accepted fix goes to GlassSyncLbsModule through send_lbs and to an in-package UI
 * broadcast. The client is also exposed statically, so LocationActivity can query and drive the
 * same instance.
 */
package com.pelrinia.sync.lbs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class BaiduLbsManager{

	
	public MyLocationListener mMyLocationListener;
	private static BaiduLbsManager m_Instance = null;
	private static GlassSyncLbsModule mlbsModule = null;
	private Context mContext = null;
	private LbsManagerReceiver nReceiver;
	/**
	 * Static so that other classes reach it through getLocationClient; it stays null until the
	 * first getInstance call has run init.
	 */
	public static LocationClient mLocationClient = null;
     
	Handler myHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				default:break;
			}
			super.handleMessage(msg);			
		}
	};
	
	private BaiduLbsManager(Context context)
	{	
		mContext = context;
		process_message(mContext);
		init();
		Log.i("lbs", "---------->BaiduLbsManager in");
	}

	/**
	 * The Context from the first call is kept, and the argument of every later call is ignored.
	 */
	public static BaiduLbsManager getInstance(Context c) {		
		if (m_Instance == null) {
			m_Instance = new BaiduLbsManager(c);
		}
		return m_Instance;
	}
	
	/**
	 * Returns the shared client, or null before any instance exists; both branches yield the
	 * field's value.
	 */
	public static LocationClient getLocationClient()
	{
		if(mLocationClient != null)
		{
			return mLocationClient;
		}
		else
			return null;
			
	}
	
	/**
	 * Keys must match what LocationActivity's receiver reads, including the capital L in
	 * "Longitude". setPackage limits delivery to this app.
	 */
	private void SendBroadcast2UI(BDLocation loc)
	{
		Bundle mbundle = new Bundle();
		String addr = loc.getAddrStr();
		mbundle.putString("addr", addr);
		mbundle.putDouble("latitude", loc.getLatitude());
		mbundle.putDouble("Longitude", loc.getLongitude());
		// Bearing is always sent as 0; the fix's own bearing is not read.
		mbundle.putFloat("bearing", 0);
		mbundle.putString("time", loc.getTime());
		
		Intent mIntent = new Intent("com.pelrinia.sync.lbs.UPDATEUI");
		mIntent.setPackage(mContext.getPackageName());
		mIntent.putExtras(mbundle);
		mContext.sendBroadcast(mIntent);
	}
	
	/**
	 * Each call creates a new client, replaces the static reference and registers the listener on
	 * it; it always returns true.
	 */
	public Boolean  init() {
		mlbsModule = GlassSyncLbsModule.getInstance(mContext);
		
		//初始化BDLocationClient
		mLocationClient = new LocationClient(mContext.getApplicationContext());     
		
		//创建定位监听器
		mMyLocationListener = new MyLocationListener();
		
		//注册监听函数
		mLocationClient.registerLocationListener(mMyLocationListener);    
		
		return true;
	}
	
	/**
	 * Options are applied on every call, even when stopping. Starting is skipped if the client is
	 * already running and stopping happens only if it is running, so a repeated command leaves the
	 * state unchanged.
	 */
	private void LocationStartEnable(boolean cmd)
	{
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
		option.setCoorType("gcj02");//返回的定位结果坐标类型为gcj02
		// LocationActivity sets its own 2000 ms span, so the interval in effect is whichever was
		// set last.
		option.setScanSpan(1 * 1000);//设置发起定位请求的间隔时间为1000ms
		option.setIsNeedAddress(true);//返回的定位结果包含地址信息
		
		mLocationClient.setLocOption(option);
		if(cmd){
			if(mLocationClient.isStarted())
			{
				return ;
			}
			else {
				mLocationClient.start();
			}
		}
		else
		{
			if(mLocationClient.isStarted())
			{
				mLocationClient.stop();
			}
		}
	}
	
	private void process_message(Context c)
	{
		nReceiver = new LbsManagerReceiver();
   		IntentFilter filter = new IntentFilter();  
        filter.addAction("com.pelrinia.sync.lbs.MOCK_CMD");  
        c.registerReceiver(nReceiver, filter);
	}

	class LbsManagerReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent inIntent) {
			if ("com.pelrinia.sync.lbs.MOCK_CMD".equals(inIntent.getAction())) 
			{
				// cmd 1 starts fixes; any other value stops them, including a missing extra, which
				// reads as 0.
				int cmd = inIntent.getIntExtra("cmd", 0);
				Log.i("lbs", "action:"+inIntent.getAction().toString()+" cmd: "+cmd);
				if(cmd == 1){
					LocationStartEnable(true);					
				}
				else {
					LocationStartEnable(false);
				}
			}			
		}
	}
	
	public class MyLocationListener implements BDLocationListener {


		@Override
		public void onReceiveLocation(BDLocation location) {
			// Only GPS, network and the third listed type are forwarded; any other type code is
			// only logged.
			if(location.getLocType() == BDLocation.TypeGpsLocation
					|| location.getLocType() == BDLocation.TypeNetWorkLocation ||
					location.getLocType() == 65){//65: 缓存定位结果
				mlbsModule.send_lbs(location);
				SendBroadcast2UI(location);
			}else {
				Log.i("lbs","baidu location error code :" + "Lat: "+ location.getLocType());
			}
		}
	}
}
