package com.pelrinia.sync.ime;

import android.content.Context;

import com.pelrinia.sync.DefaultSyncManager;
import com.pelrinia.sync.Module;

/**
 * The "IME" module: registers itself under its name, with no work of its own on the phone yet.
 */
public class ImeSyncModule extends Module {
	private static ImeSyncModule sInstance;

	private ImeSyncModule() {
		super("IME");
	}

	public static ImeSyncModule getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ImeSyncModule();
			DefaultSyncManager.getDefault().registModule(sInstance);
		}
		return sInstance;
	}
}
