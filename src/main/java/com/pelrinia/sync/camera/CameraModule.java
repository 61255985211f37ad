/*
 * The "CAMERA" module, with static state shared with CameraWindowService, which sets the channel
 * callback and the preview window here. Each incoming projo that has a requestId starts
 * CameraWindowService with that id and an optional maxBound. The window setting is read from the
 * default preferences in onCreate, and a feature change updates it and passes the new value on to
 * the preview window's handler.
 */
package com.pelrinia.sync.camera;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.pelrinia.sync.DefaultSyncManager;
import com.pelrinia.sync.Module;
import com.pelrinia.sync.Transaction;
import com.pelrinia.sync.data.Projo;

import java.util.ArrayList;

/**
 * The "CAMERA" module: the watch's requests start CameraWindowService, whose preview window and
 * channel callback it holds, and the camera window setting shows or hides that window.
 */
public class CameraModule extends Module {
	private static final String WINDOW_SETTING = "camera_window_settings";
	/**
	 * Static, so the service can set it apart from the module instance; getChannelCallBack returns
	 * whatever is set at call time.
	 */
	private static DefaultSyncManager.OnChannelCallBack sChannelCallBack;
	private static CameraWindowService.PreviewWindow sServer;
	/**
	 * True until onCreate reads the stored setting, which also defaults to true.
	 */
	private static boolean sWindowSetting = true;

	public CameraModule() {
		super("CAMERA");
	}

	public static void setChannelCallBack(DefaultSyncManager.OnChannelCallBack callBack) {
		sChannelCallBack = callBack;
	}

	public static void setServer(CameraWindowService.PreviewWindow server) {
		sServer = server;
	}

	public static boolean getWindowSetting() {
		return sWindowSetting;
	}

	@Override
	protected DefaultSyncManager.OnChannelCallBack getChannelCallBack() {
		return sChannelCallBack;
	}

	@Override
	protected void onCreate(Context context) {
		sWindowSetting = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(WINDOW_SETTING, true);
	}

	@Override
	protected void onFeatureStateChange(String feature, boolean enabled) {
		if (WINDOW_SETTING.equals(feature)) {
			sWindowSetting = enabled;
			// Read once into a local, so a setServer call between the check and the use cannot
			// leave it null.
			CameraWindowService.PreviewWindow server = sServer;
			if (server != null) {
				// The new value goes as the message's obj under what 3, for the window's handler.
				server.getWindowHandler().obtainMessage(3, enabled).sendToTarget();
			}
		}
	}

	@Override
	protected Transaction createTransaction() {
		return new Transaction() {
			@Override
			public void onStart(ArrayList<Projo> datas) {
				super.onStart(datas);
				for (Projo projo : datas) {
					// Projos without a requestId are ignored.
					Object request = projo.get(CameraColumn.requestId);
					if (request != null) {
						Intent intent = new Intent(mContext, CameraWindowService.class);
						intent.putExtra("requestId", (Integer) request);
						Object maxBound = projo.get(CameraColumn.maxBound);
						if (maxBound != null) {
							intent.putExtra("maxBound", (Integer) maxBound);
						}
						// Each request reaches the service as a new start intent.
						mContext.startService(intent);
					}
				}
			}
		};
	}
}
