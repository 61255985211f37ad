// Stand-in for the Baidu location SDK (see BDLocation): hands on to Android's LocationManager for
// the fixes and to Geocoder for the address.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Locates with the providers its option names, every scan span, and hands each fix to the
 * registered listeners on the main thread.
 */
public class LocationClient {
	private final Context mContext;
	private final ArrayList<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;

	private final LocationListener mAndroidListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void start() {
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		try {
			if (mOption.mMode != LocationClientOption.LocationMode.Battery_Saving) {
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, mOption.mScanSpan, 0,
						mAndroidListener, Looper.getMainLooper());
			}
			if (mOption.mMode != LocationClientOption.LocationMode.Device_Sensors) {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mOption.mScanSpan, 0,
						mAndroidListener, Looper.getMainLooper());
			}
			mStarted = true;
		} catch (SecurityException | IllegalArgumentException e) {
			Log.e("LocationClient", "locating refused", e);
		}
	}

	public void stop() {
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(mAndroidListener);
		mStarted = false;
	}

	private void deliver(Location location) {
		int type = LocationManager.GPS_PROVIDER.equals(location.getProvider())
				? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
		String address = null;
		if (mOption.mNeedAddress && Geocoder.isPresent()) {
			try {
				List<Address> found = new Geocoder(mContext).getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);
				if (found != null && !found.isEmpty()) {
					address = found.get(0).getAddressLine(0);
				}
			} catch (IOException e) {
				Log.w("LocationClient", "no address: " + e);
			}
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(location.getTime()));
		BDLocation fix = new BDLocation(type, location.getLatitude(), location.getLongitude(), address, time);
		for (BDLocationListener l : new ArrayList<BDLocationListener>(mListeners)) {
			l.onReceiveLocation(fix);
		}
	}
}
