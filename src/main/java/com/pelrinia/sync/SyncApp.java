/*
 * Application entry point that, outside the ":remote" process, initialises the environment and the
 * default sync manager, requests headset and PAN profile proxies, registers one receiver for
 * Bluetooth and in-app broadcasts, registers the feature modules, seeds the weather settings and
 * finally calls connect. The profile listener fills mHeadset and mBluetoothPan, and the receiver
 * reads them. A STATE_CHANGE broadcast stores mAddress, which a later unbind broadcast uses to
 * disconnect the headset and turn PAN tethering off. Bond events connect the sync manager to the
 * bonded device, subject to any locked address.
 */
package com.pelrinia.sync;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothPan;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.pelrinia.sync.appmanager.AppManagerModule;
import com.pelrinia.sync.calendar.CalendarModule;
import com.pelrinia.sync.camera.CameraModule;
import com.pelrinia.sync.contactslite.ContactsLiteModule;
import com.pelrinia.sync.devicemanager.DeviceModule;
import com.pelrinia.sync.generalsettings.GeneralsettingsModule;
import com.pelrinia.sync.ime.ImeSyncModule;
import com.pelrinia.sync.languagesync.LanguageModule;
import com.pelrinia.sync.lbs.BaiduLbsManager;
import com.pelrinia.sync.musicsync.MusicModule;
import com.pelrinia.sync.notifier.NotificationModule;
import com.pelrinia.sync.phone.PhoneModule;
import com.pelrinia.sync.services.SyncModule;
import com.pelrinia.sync.sms.SmsModule;
import com.pelrinia.sync.updater.UpdaterModule;
import com.pelrinia.sync.weather.WInfoModule;

import java.util.concurrent.atomic.AtomicReference;

public class SyncApp extends Application implements Enviroment.EnviromentCallback {

	/**
	 * Address from the last STATE_CHANGE broadcast whose state was ON; disconnectBluetoothDevice
	 * reads it, so unbind does nothing until such a broadcast has arrived.
	 */
	private String mAddress;
	private BluetoothDevice mDevice;
	/**
	 * Set and cleared by mServiceListener; null until the asynchronous getProfileProxy call in
	 * onCreate delivers the proxy.
	 */
	private BluetoothHeadset mHeadset;

	/**
	 * Handles all five actions registered in onCreate: bond and headset events come from the
	 * system, and the other three come from the app's own broadcasts.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i("njb", "++++++++++++++++Sync App action:" +action.toString() );
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				int newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,BluetoothDevice.ERROR);
				// Only the transition to BONDED acts; other bond states are ignored.
				if (newState == BluetoothDevice.BOND_BONDED) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					DefaultSyncManager manager = DefaultSyncManager.getDefault();

					String address = device == null ? null : device.getAddress();
					// With no locked address, any newly bonded device is taken: discovery is
					// cancelled and the manager connects to it. With a lock, a different device
					// only gets a toast, and bonding the locked device reconnects through
					// connect() with no argument. A null device address counts as different.
					if (!manager.hasLockedAddress()) {
						if (address != null) {
							BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
							adapter.cancelDiscovery();
							manager.connect(address);
						}
					} else if (!manager.getLockedAddress().equals(address)) {
						Toast.makeText(context, R.string.sync_toast_bond_msg, Toast.LENGTH_SHORT).show();
					} else {
						manager.connect();
					}
				}
			} else if(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
				DefaultSyncManager defaultManager = DefaultSyncManager.getDefault();
				if(defaultManager.getLockedAddress().equals("")) {
					Log.d("Sync", "+++++++++++++don't reconnect BluetoothHeadset when the Address is empty.");
				}else {
					int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
					int prevState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (state != prevState
							&& state == BluetoothProfile.STATE_DISCONNECTED
							&& prevState != BluetoothProfile.STATE_DISCONNECTING
							&& mHeadset != null && device != null) {
					}
				}
			}else if ("receiver.action.unbind".equals(action)) {
			try {
				disconnectBluetoothDevice();
				// The PAN proxy can still be null if its service has not connected yet or has
				// disconnected, hence the check before touching tethering.
				BluetoothPan pan = mBluetoothPan.get();
				if (pan != null && pan.isTetheringOn()) {
					pan.setBluetoothTethering(false);
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		} else if ("receiver.action.STATE_CHANGE".equals(action)) {
			// Defaults to STATE_OFF when the extra is absent, so a broadcast without it leaves
			// mAddress untouched.
			int state = intent.getIntExtra("extra_state", BluetoothAdapter.STATE_OFF);
			Log.i("njb","++++++++++++++++change:"+state);
			if(state==BluetoothAdapter.STATE_ON){
				mAddress = intent.getStringExtra("extra_address");
				if(mAddress ==null){
					Log.e("njb", "address is null");
				}				
			}
		} else if ("cn.ingenic.syncweather.stopget".equals(action)) {
			Log.i("njb","++++++++++++++++update weatherstate");
			// Writes the same values that onCreate seeds, so stopget returns the weather settings
			// to that starting state.
			SharedPreferences settings = context.getSharedPreferences("weather_config", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("getweatherstate", true);
			editor.putString("getcity", "unknown");
			editor.commit();
		}
	}
	};
	/**
	 * Written by the profile callbacks and read by the unbind branch; the AtomicReference gives
	 * both sides a consistent view of the current proxy.
	 */
	private AtomicReference<BluetoothPan> mBluetoothPan = new AtomicReference<BluetoothPan>();
	/**
	 * Both callbacks switch on the profile, so one listener serves the HEADSET and PAN proxies
	 * requested in onCreate; other profiles are ignored.
	 */
	private BluetoothProfile.ServiceListener mServiceListener = new BluetoothProfile.ServiceListener() {
	
		@Override
		public void onServiceDisconnected(int profile) {
			switch(profile) {
				case BluetoothProfile.HEADSET:
					mHeadset = null;
					break;
				case BluetoothProfile.PAN:
					mBluetoothPan.set(null);
					break;
				default:
					break;
			}
			
		}
	
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			switch(profile) {
				case BluetoothProfile.HEADSET:
					mHeadset = (BluetoothHeadset) proxy;
					break;
				case BluetoothProfile.PAN:
					mBluetoothPan.set((BluetoothPan) proxy);
					break;
				default:
					break;
			}
		}
	};

	private void disconnectBluetoothDevice() {
		Log.i("njb", "====>disconnectBluetoothDevice");
		if(mAddress != null){
			// mDevice is rebuilt from mAddress on every call, and the headset is asked to
			// disconnect only when its proxy is connected.
			mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress);
			if (mHeadset != null) {
				mHeadset.disconnect(mDevice);
				Log.i("njb", "disconnect  headset address: " +mDevice);
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Skip initialisation in the location service's ":remote" process
		final int pid = android.os.Process.myPid();
		ActivityManager mActivityManager = (ActivityManager)getSystemService (Context.ACTIVITY_SERVICE);
		// Returning from this loop leaves every proxy, receiver and module set up below absent in
		// that process.
		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
			if (appProcess.pid == pid && appProcess.processName.contains(":remote")) {
				Log.d("lbs", "baidu location service start processName is:" + appProcess.processName);
				return;
			}
		}

		Log.d("Sync", "Sync App created.");
		Enviroment.init(this);
		DefaultSyncManager manager = DefaultSyncManager.init(this);

		// getProfileProxy answers asynchronously through mServiceListener, so the receiver has to
		// cope with null proxies for a while.
		BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, mServiceListener, BluetoothProfile.HEADSET);
		BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, mServiceListener, BluetoothProfile.PAN);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		registerReceiver(mReceiver, filter);
		// The app's own broadcasts are taken from this app alone.
		IntentFilter ownFilter = new IntentFilter();
		ownFilter.addAction("receiver.action.unbind");
		ownFilter.addAction("receiver.action.STATE_CHANGE");
		ownFilter.addAction("cn.ingenic.syncweather.stopget");
		// The flags overload of registerReceiver exists only from API 26, so older releases
		// register without it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(mReceiver, ownFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, ownFilter);
		}
		// registModule returns false when a module is not accepted; that case only goes unlogged,
		// and startup carries on with the next module.
		SystemModule systemModule = new SystemModule();
		if (manager.registModule(systemModule)) {
			Log.i("Sync", "SystemModule is registed.");
		}
		UpdaterModule um = new UpdaterModule();
		if (manager.registModule(um)) {
			Log.i("Sync", "UpdaterModule is registed.");
		}
		PhoneModule pm = new PhoneModule();
		if (manager.registModule(pm)) {
			Log.i("Sync", "PhoneModule  registed");
		}
		MusicModule mMusicModule = new MusicModule();

		if (manager.registModule(mMusicModule)) {
			Log.i("Sync", "MusicModule registed");
		}
		
		CameraModule cm = new CameraModule();
		if (manager.registModule(cm)) {
			Log.i("Sync", "CameraModule  registed");
		}
		
		DeviceModule dm = DeviceModule.getInstance();
		if (manager.registModule(dm)) {
			Log.i("Sync", "DeviceModule  registed");
		}
		
		
		LanguageModule mLanguageModule = new LanguageModule();
		if (manager.registModule(mLanguageModule)) {
			Log.i("Sync", "LanguageModule registed");
		}
		
		NotificationModule mNotificationModule = new NotificationModule();

		if (manager.registModule(mNotificationModule)) {
			Log.i("Sync", "NotificationModule  registed");
		}

		GeneralsettingsModule Generalm = new GeneralsettingsModule();
		if (manager.registModule(Generalm)) {
			Log.i("Sync", "GeneralsettingsModule is registed.");
		}

		// Contacts, app manager, SMS and IME come from getInstance(this) rather than registModule
		// here; only contacts and SMS have their mid-table observers started.
		SyncModule contactLite = ContactsLiteModule.getInstance(this);
		contactLite.getMidTableManager().startObserve();
		
		AppManagerModule appMange = AppManagerModule.getInstance(this);

		SmsModule smsm = SmsModule.getInstance(this);
		smsm.getMidTableManager().startObserve();

		ImeSyncModule imesync = ImeSyncModule.getInstance(this);
		int currentapiVersion=Build.VERSION.SDK_INT;  
		// CalendarModule is registered only on API 14 and above.
		if (currentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {  
			CalendarModule calm = new CalendarModule();
			if (manager.registModule(calm)) {
				Log.i("Sync", "CalendarModule registed");
			}
		}
		
		WInfoModule wmd = new WInfoModule();
		if(manager.registModule(wmd)){
			Log.i("Sync", "Weather Info Module registed");
		}


		BaiduLbsManager lbsm = BaiduLbsManager.getInstance(this);
		// Seeds the weather config with getweatherstate true and city "unknown", committed
		// synchronously before connecting.
		SharedPreferences bt_sp = getSharedPreferences("weather_config", MODE_PRIVATE);
		SharedPreferences.Editor bed = bt_sp.edit();
		bed.putBoolean("getweatherstate", true);
		bed.putString("getcity", "unknown");
		bed.commit();
		// Connecting comes last, after every module above has been offered to the manager.
		manager.connect();
	}

	@Override
	public Enviroment createEnviroment() {
		return new PhoneEnviroment(this);
	}

}
