// Stand-in for the Baidu location SDK, which no registry here serves: a small replacement with
// only the members this app calls, fed by Android's LocationManager (see LocationClient).
package com.baidu.location;

/**
 * One location fix.
 */
public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;

	private final int mLocType;
	private final double mLatitude;
	private final double mLongitude;
	private final String mAddrStr;
	private final String mTime;

	public BDLocation(int locType, double latitude, double longitude, String addrStr, String time) {
		mLocType = locType;
		mLatitude = latitude;
		mLongitude = longitude;
		mAddrStr = addrStr;
		mTime = time;
	}

	public int getLocType() {
		return mLocType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public String getAddrStr() {
		return mAddrStr;
	}

	public String getTime() {
		return mTime;
	}
}
