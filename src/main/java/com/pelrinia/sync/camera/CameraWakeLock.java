package com.pelrinia.sync.camera;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the screen and CPU awake while the remote camera runs.
 */
public class CameraWakeLock {
	private static PowerManager.WakeLock sLock;

	@SuppressWarnings("deprecation")
	public static synchronized void acquireScreenCpuWakeLock(Context context) {
		if (sLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			sLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
					"sync:camera");
			sLock.acquire();
		}
	}

	public static synchronized void releaseCpuLock() {
		if (sLock != null) {
			sLock.release();
			sLock = null;
		}
	}
}
