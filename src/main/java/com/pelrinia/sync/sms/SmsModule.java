package com.pelrinia.sync.sms;

import android.content.Context;
import android.provider.Telephony;

import com.pelrinia.sync.DefaultSyncManager;
import com.pelrinia.sync.services.SyncModule;

/**
 * Sends the phone's text messages to the watch as they change.
 */
public class SmsModule extends SyncModule {
	private static SmsModule sInstance;

	private SmsModule(Context context) {
		super("SMS", context, Telephony.Sms.CONTENT_URI, new String[] {
				Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
				Telephony.Sms.DATE, Telephony.Sms.TYPE });
	}

	public static SmsModule getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new SmsModule(context);
			DefaultSyncManager.getDefault().registModule(sInstance);
		}
		return sInstance;
	}
}
