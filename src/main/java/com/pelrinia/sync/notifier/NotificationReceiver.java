/*
 * Turns each broadcast with the action "com.pelrinia.sync.notifier.action.SEND_NOTIFICATION" into
 * one notification projo and passes it to the sync manager under the "NOTIFIER" config. onReceive
 * filters by action, then sendMessage copies six intent extras into the matching
 * NotificationColumn fields and prints three of them to standard output.
 */
package com.pelrinia.sync.notifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrinia.sync.Config;
import com.pelrinia.sync.DefaultSyncManager;
import com.pelrinia.sync.data.DefaultProjo;
import com.pelrinia.sync.data.Projo;
import com.pelrinia.sync.data.ProjoType;

import java.util.EnumSet;

public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Broadcasts with any other action are ignored.
		if (intent.getAction().equals(
				"com.pelrinia.sync.notifier.action.SEND_NOTIFICATION")) {
			sendMessage(intent);
		}
	}

	private void sendMessage(Intent intent) {
		String mTag;
		String mMessageType;
		String mNotifyAppName;
		String mNotificationData;
		String mNotifyPackageName;
		long mNotifyTime;

		// Extras map to columns by name, with "messageType", "notificationData" and "packageName"
		// going to message_type, notification_data and package_name; a missing string extra is
		// stored as null and a missing "time" as 0.
		mTag = intent.getStringExtra("tag");
		mMessageType = intent.getStringExtra("messageType");
		mNotifyAppName = intent.getStringExtra("sender");
		mNotificationData = intent.getStringExtra("notificationData");
		mNotifyPackageName = intent.getStringExtra("packageName");
		mNotifyTime = intent.getLongExtra("time", 0);
		Projo notificationProjo = new DefaultProjo(EnumSet.allOf(NotificationColumn.class), ProjoType.DATA);
		notificationProjo.put(NotificationColumn.tag, mTag);
		notificationProjo.put(NotificationColumn.message_type, mMessageType);
		notificationProjo.put(NotificationColumn.sender, mNotifyAppName);
		notificationProjo.put(NotificationColumn.notification_data, mNotificationData);
		notificationProjo.put(NotificationColumn.package_name, mNotifyPackageName);
		// Boxed to Long to match the type that the time column declares.
		notificationProjo.put(NotificationColumn.time, Long.valueOf(mNotifyTime));
		System.out.println(">>>>>>>>>>> mNotificationData = " + mNotificationData);
		System.out.println(">>>>>>>>>>> package_name = " + mNotifyPackageName);
		System.out.println(">>>>>>>>>>> time = " + mNotifyTime);
		// Sent under the same "NOTIFIER" config name that NotificationModule registers.
		DefaultSyncManager.getDefault().request(new Config("NOTIFIER"), notificationProjo);
	}
}
