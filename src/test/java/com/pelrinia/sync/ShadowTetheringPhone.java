package com.pelrinia.sync;

import android.bluetooth.BluetoothPan;
import android.net.ConnectivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothPan;
import org.robolectric.shadows.ShadowConnectivityManager;

/** A phone that can share its connection over Bluetooth (the host's own query never answers). */
@Implements(ConnectivityManager.class)
public class ShadowTetheringPhone extends ShadowConnectivityManager {
	@Implementation
	protected String[] getTetherableBluetoothRegexs() {
		return new String[] {"bt-pan"};
	}

	/** Its PAN profile turns tethering on and off as asked. */
	@Implements(BluetoothPan.class)
	public static class Pan extends ShadowBluetoothPan {
		@Implementation
		protected void setBluetoothTethering(boolean value) {
			setBluetoothTetheringOn(value);
		}
	}
}
