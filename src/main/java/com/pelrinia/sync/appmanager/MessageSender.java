/*
 * A singleton that builds app_manager projos and sends them to the watch through the sync manager.
 */
package com.pelrinia.sync.appmanager;

import android.content.Context;

import com.pelrinia.sync.Config;
import com.pelrinia.sync.DefaultSyncManager;
import com.pelrinia.sync.data.DefaultProjo;
import com.pelrinia.sync.data.Projo;
import com.pelrinia.sync.data.ProjoType;

import java.util.EnumSet;

/**
 * Sends the app manager's queries to the watch.
 */
public class MessageSender {
	private static MessageSender sInstance;

	/**
	 * The context is not used.
	 */
	public static synchronized MessageSender getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new MessageSender();
		}
		return sInstance;
	}

	/** The answer arrives later in PhoneCommon.available_space. */
	public void getWatchAvailSize() {
		// The projo holds only the cmd column. send drops it while no link is up, and the answer
		// comes back as AVAIL_SIZE.
		Projo projo = new DefaultProjo(EnumSet.of(AppManagerModule.AppColumn.cmd), ProjoType.DATA);
		projo.put(AppManagerModule.AppColumn.cmd, AppManagerModule.GET_AVAIL_SIZE);
		DefaultSyncManager.getDefault().request(new Config("app_manager"), projo);
	}
}
