// Stand-in for the Baidu location SDK (see BDLocation).
package com.baidu.location;

/**
 * How LocationClient locates: providers, interval and whether to look up the address.
 */
public class LocationClientOption {
	public enum LocationMode {
		/** GPS and network. */
		Hight_Accuracy,
		/** Network only. */
		Battery_Saving,
		/** GPS only. */
		Device_Sensors
	}

	LocationMode mMode = LocationMode.Hight_Accuracy;
	int mScanSpan;
	boolean mNeedAddress;

	public void setLocationMode(LocationMode mode) {
		mMode = mode;
	}

	/** Android's fixes are WGS84 whatever is asked for. */
	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int millis) {
		mScanSpan = millis;
	}

	public void setIsNeedAddress(boolean needAddress) {
		mNeedAddress = needAddress;
	}
}
