package com.pelrinia.sync;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.pelrinia.sync.data.DefaultProjo;
import com.pelrinia.sync.data.Projo;
import com.pelrinia.sync.data.ProjoType;
import com.pelrinia.sync.weather.SearchForecastService;
import com.pelrinia.sync.weather.WeatherColumn;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class LinkTest extends SyncTestCase {

	@Test
	public void connectingLocksTheAddressBroadcastsStateOnAndSendsTheModulesRequests() {
		WatchStandIn watch = link();
		List<Intent> on = broadcasts("receiver.action.STATE_CHANGE");
		assertEquals(BluetoothAdapter.STATE_ON, on.get(0).getIntExtra("extra_state", -1));
		assertEquals(WATCH, on.get(0).getStringExtra("extra_address"));
		assertEquals(WATCH, DefaultSyncManager.getDefault().getLockedAddress());
		waitFor("NotificationModule's list", () -> !watch.projos("NOTIFIER").isEmpty());
	}

	@Test
	public void aMessageFromTheWatchReachesItsModulesTransaction() throws Exception {
		WatchStandIn watch = link();
		// The city and unit set here reach SearchForecastService as its city and temp extras.
		Projo ask = new DefaultProjo(EnumSet.allOf(WeatherColumn.class), ProjoType.DATA);
		ask.put(WeatherColumn.cur_city, "London");
		ask.put(WeatherColumn.cur_temp_unit, "f");
		watch.send("WEATHER", ask);
		Intent[] started = new Intent[1];
		waitFor("the search", () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
		assertEquals(SearchForecastService.class.getName(), started[0].getComponent().getClassName());
		assertEquals("London", started[0].getStringExtra("city"));
		assertEquals("f", started[0].getStringExtra("temp"));
	}

	@Test
	public void aFileArrivesWholeWithProgressEndingAt100() {
		WatchStandIn watch = link();
		byte[] data = new byte[50000];
		// A fixed seed makes the 50000 bytes the same on every run; the listener keeps only the
		// latest progress value.
		new Random(1).nextBytes(data);
		AtomicInteger last = new AtomicInteger(-1);
		DefaultSyncManager.getDefault().sendFile("app_manager", "a.apk", data.length,
				new ByteArrayInputStream(data), last::set);
		File got = new File(watch.filesDir, "a.apk");
		// The wait needs both conditions: progress at 100 and the file at full length in the
		// watch's directory.
		waitFor("the whole file", () -> last.get() == 100 && got.length() == data.length);
		try {
			assertArrayEquals(data, java.nio.file.Files.readAllBytes(got.toPath()));
		} catch (java.io.IOException e) {
			fail(e.toString());
		}
	}

	@Test
	@org.robolectric.annotation.Config(application = LockedApp.class)
	public void aLockedWatchIsLinkedAtStart() {
		waitFor("the link", () -> DefaultSyncManager.isConnect() && !broadcasts("receiver.action.STATE_CHANGE").isEmpty());
	}

	@Test
	public void losingTheLinkBroadcastsStateOffAndConnectLinksAgain() throws Exception {
		// Closing gives a second STATE_CHANGE with STATE_OFF; connect() with no address then gives
		// a third with STATE_ON.
		link().close();
		waitFor("STATE_OFF", () -> broadcasts("receiver.action.STATE_CHANGE").size() == 2);
		assertEquals(BluetoothAdapter.STATE_OFF,
				broadcasts("receiver.action.STATE_CHANGE").get(1).getIntExtra("extra_state", -1));
		assertFalse(DefaultSyncManager.isConnect());
		DefaultSyncManager.getDefault().connect();
		waitFor("the link again", () -> broadcasts("receiver.action.STATE_CHANGE").size() == 3);
		assertEquals(BluetoothAdapter.STATE_ON,
				broadcasts("receiver.action.STATE_CHANGE").get(2).getIntExtra("extra_state", -1));
	}

	@Test
	public void clearingTheLockedAddressTellsTheWatchAndBroadcastsUnbind() throws Exception {
		WatchStandIn watch = link();
		// Runs on its own thread so the test thread can keep polling; the wait ends only when that
		// call has returned and the unbind broadcast has gone out.
		Thread unbind = new Thread(() -> DefaultSyncManager.getDefault().setLockedAddress("", true));
		unbind.start();
		waitFor("the unbind", () -> !unbind.isAlive() && !broadcasts("receiver.action.unbind").isEmpty());
		assertTrue(watch.unbound);
		assertFalse(DefaultSyncManager.getDefault().hasLockedAddress());
	}

	@Test
	public void aRequestWhileUnlinkedIsDroppedAndARemoteCallRefused() throws Exception {
		Projo ask = new DefaultProjo(EnumSet.allOf(WeatherColumn.class), ProjoType.DATA);
		// Sent before any link; after linking, the notification list shows the link works while
		// WEATHER stays empty, so the request was dropped rather than queued.
		DefaultSyncManager.getDefault().request(new Config("WEATHER"), ask);
		try {
			new RemoteBinderImpl("SYSTEM", "RemoteChannelManagerService").transact(0, null);
			fail("a call without a link must be refused");
		} catch (RemoteBinderException expected) {
		}
		WatchStandIn watch = link();
		waitFor("NotificationModule's list", () -> !watch.projos("NOTIFIER").isEmpty());
		assertTrue(watch.projos("WEATHER").isEmpty());
	}

	@Test
	public void aFailedConnectBroadcastsStateOffAndLocksNothing() {
		// With the device refusing, connect(WATCH) must end in a single STATE_OFF broadcast, with
		// no link and no locked address.
		ShadowWatchDevice.refuse = true;
		DefaultSyncManager.getDefault().connect(WATCH);
		waitFor("STATE_OFF", () -> !broadcasts("receiver.action.STATE_CHANGE").isEmpty());
		assertEquals(BluetoothAdapter.STATE_OFF,
				broadcasts("receiver.action.STATE_CHANGE").get(0).getIntExtra("extra_state", -1));
		assertFalse(DefaultSyncManager.isConnect());
		assertFalse(DefaultSyncManager.getDefault().hasLockedAddress());
	}
}
