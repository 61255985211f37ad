// Stand-in for the Baidu location SDK (see BDLocation).
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
