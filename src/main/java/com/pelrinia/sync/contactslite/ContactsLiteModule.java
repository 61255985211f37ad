package com.pelrinia.sync.contactslite;

import android.content.Context;
import android.provider.ContactsContract;

import com.pelrinia.sync.DefaultSyncManager;
import com.pelrinia.sync.services.SyncModule;

/**
 * Sends the phone's contact numbers to the watch as they change.
 */
public class ContactsLiteModule extends SyncModule {
	private static ContactsLiteModule sInstance;

	private ContactsLiteModule(Context context) {
		super("CONTACTS_LITE", context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
				ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER });
	}

	public static ContactsLiteModule getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ContactsLiteModule(context);
			DefaultSyncManager.getDefault().registModule(sInstance);
		}
		return sInstance;
	}
}
