package com.pelrinia.sync;

import android.util.Log;

/**
 * Log tags of the sync framework.
 */
public enum LogTag {
	Tran, Mgr;

	public void d(String msg) {
		Log.d("Sync-" + name(), msg);
	}
}
