package com.pelrinia.sync.devicemanager;

import com.pelrinia.sync.Module;

/**
 * The "DEVICE" module: registered under its name by SyncApp, with no work of its own on the phone
 * yet.
 */
public class DeviceModule extends Module {
	private static DeviceModule sInstance;

	private DeviceModule() {
		super("DEVICE");
	}

	public static DeviceModule getInstance() {
		if (sInstance == null) {
			sInstance = new DeviceModule();
		}
		return sInstance;
	}
}
