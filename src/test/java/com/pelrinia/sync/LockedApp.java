package com.pelrinia.sync;

/** SyncApp in a new process, as after a reboot, with a watch address locked: -Dlocked, else the tests' watch. */
public class LockedApp extends SyncApp {
	@Override
	public void onCreate() {
		getSharedPreferences("sync_manager", MODE_PRIVATE).edit()
				.putString("locked_address", System.getProperty("locked", SyncTestCase.WATCH)).commit();
		super.onCreate();
	}
}
