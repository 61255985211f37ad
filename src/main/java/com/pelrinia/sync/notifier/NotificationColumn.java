/*
 * Names the six fields of a notification record, each with its value type, and uses each
 * constant's own name, such as "message_type", as its key.
 */
package com.pelrinia.sync.notifier;

import com.pelrinia.sync.Column;

public enum NotificationColumn implements Column {
	tag(String.class),
	message_type(String.class),
	sender(String.class),
	notification_data(String.class),
	time(Long.class),
	package_name(String.class);

	private final Class<?> mClass;

	private NotificationColumn(Class<?> c) {
		mClass = c;
	}

	@Override
	public Class type() {
		return mClass;
	}

	@Override
	public String key() {
		return name();
	}

}
