/*
 * Checks what SyncApp sets up at start. Every named module must be registered with
 * DefaultSyncManager, the receivers for the app's own actions must not be exported, and text
 * messages must reach the watch when the message store changes. SmsProvider plays the message
 * store: every query reads its static rows, so a test fills rows before notifying the content
 * resolver.
 */
package com.pelrinia.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Telephony;

import com.pelrinia.sync.data.Projo;
import com.pelrinia.sync.services.SyncData;
import com.pelrinia.sync.services.SyncModule;
import com.pelrinia.sync.weather.Syncweather;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartupTest extends SyncTestCase {

	/** A text message store of one table. */
	public static class SmsProvider extends ContentProvider {
		/**
		 * Static and shared across tests, so a test that uses it clears it first.
		 */
		static final List<String[]> rows = new ArrayList<String[]>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Returns every row in the caller's projection, ignoring uri, selection and order.
			// MatrixCursor.addRow throws if a row's length differs from the projection's, so rows
			// must match the columns the app asks for.
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] row : rows) {
				c.addRow(row);
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Nothing is ever stored or removed; only query returns data.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void syncAppRegistersEveryModuleItNames() {
		for (String name : new String[] {"SYSTEM", "UPDATER", "PHONE", "musicsync", "CAMERA", "DEVICE",
				"LANGUAGE", "NOTIFIER", "GENERALSETTINGS", "CONTACTS_LITE", "app_manager", "SMS", "IME",
				"CALENDAR", "WEATHER", "LBS"}) {
			// The module name is the failure message, so a missing module is named in the report.
			assertNotNull(name, DefaultSyncManager.getDefault().getModule(name));
		}
	}

	@Test
	public void theAppsOwnBroadcastsAreTakenFromItselfAlone() {
		Robolectric.buildActivity(ConnectActivity.class).setup();
		// A locked watch lets Settings run its full setup and register its receivers.
		DefaultSyncManager.getDefault().setLockedAddress(WATCH, false);
		Robolectric.buildActivity(Settings.class).setup();
		Robolectric.buildActivity(Syncweather.class).create();
		List<String> own = Arrays.asList("receiver.action.unbind", "receiver.action.STATE_CHANGE",
				"cn.ingenic.syncweather.startget", "cn.ingenic.syncweather.stopget");
		Set<String> heard = new HashSet<String>();
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			for (String action : own) {
				if (w.getIntentFilter().hasAction(action)) {
					heard.add(action);
					assertTrue(w.getBroadcastReceiver() + " takes " + action + " from other apps",
							(w.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
				}
			}
		}
		// Every action must be found on at least one receiver; otherwise the loop could pass with
		// nothing checked.
		assertEquals(own.size(), heard.size());
	}

	@Test
	public void aNewOrChangedMessageGoesToTheWatch() {
		SmsProvider.rows.clear();
		// Five values per row, which must match the number of columns in the app's query.
		SmsProvider.rows.add(new String[] {"1", "+100", "hello", "1000", "1"});
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		WatchStandIn watch = link();
		// Notifying the SMS content URI is what makes the app read the store again.
		app.getContentResolver().notifyChange(Telephony.Sms.CONTENT_URI, null);
		waitFor("the first message", () -> watch.projos("SMS").size() == 1);
		SmsProvider.rows.add(new String[] {"2", "+200", "again", "2000", "1"});
		app.getContentResolver().notifyChange(Telephony.Sms.CONTENT_URI, null);
		waitFor("the second message", () -> watch.projos("SMS").size() == 2);
		ArrayList<Projo> second = watch.projos("SMS").get(1);
		// The second batch holds only the new row, so the app sends what changed rather than the
		// whole store.
		assertEquals(1, second.size());
		assertEquals("again", ((SyncData) second.get(0).get(SyncModule.MidColumn.row)).getString(Telephony.Sms.BODY));
	}
}
