/*
 * Tests locating. The watch turns the location client on and off with LBS commands, and each fix
 * then goes to the watch and to LocationActivity's fields. The activity's button also toggles the
 * client, and a location of another type is not forwarded. fix() feeds fixes through the shadowed
 * LocationManager and idles the main looper so that listeners see them at once.
 */
package com.pelrinia.sync;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.pelrinia.sync.data.DefaultProjo;
import com.pelrinia.sync.data.Projo;
import com.pelrinia.sync.data.ProjoType;
import com.pelrinia.sync.lbs.BaiduLbsManager;
import com.pelrinia.sync.lbs.GlassSyncLbsModule;
import com.pelrinia.sync.lbs.LocationActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.EnumSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends SyncTestCase {
	private LocationManager lm;
	/**
	 * Each fix adds one minute to this before using it, so successive fixes carry strictly later
	 * times.
	 */
	private long time = 1700000000000L;

	@Before
	public void allowLocating() {
		// Both location permissions are granted before each test so that the client may start.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	private void fix(String provider, double lat, double lon) {
		Location loc = new Location(provider);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setTime(time += 60000);
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(loc);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private void watchAsks(WatchStandIn watch, int cmd) throws Exception {
		Projo projo = new DefaultProjo(EnumSet.of(GlassSyncLbsModule.LbsColumn.cmd), ProjoType.DATA);
		projo.put(GlassSyncLbsModule.LbsColumn.cmd, cmd);
		watch.send("LBS", projo);
		// cmd 1 means on and any other value means off; the wait ends once the client's started
		// state matches.
		waitFor("locating " + (cmd == 1 ? "on" : "off"),
				() -> BaiduLbsManager.getLocationClient().isStarted() == (cmd == 1));
	}

	@Test
	public void theWatchTurnsLocatingOnAndGetsEachFix() throws Exception {
		WatchStandIn watch = link();
		LocationActivity screen = Robolectric.buildActivity(LocationActivity.class).setup().get();
		watchAsks(watch, 1);
		fix(LocationManager.GPS_PROVIDER, 39.9, 116.4);
		fix(LocationManager.NETWORK_PROVIDER, 31.2, 121.5);
		// The GPS fix and the network fix each produce one LBS request, in order, and the screen
		// shows the latest one, the network fix.
		waitFor("two fixes", () -> watch.projos("LBS").size() == 2);
		assertEquals(39.9, watch.projos("LBS").get(0).get(0).get(GlassSyncLbsModule.LbsColumn.latitude));
		assertEquals(121.5, watch.projos("LBS").get(1).get(0).get(GlassSyncLbsModule.LbsColumn.longitude));
		assertEquals("31.2", ((TextView) screen.findViewById(R.id.lat)).getText().toString());
		assertEquals("121.5", ((TextView) screen.findViewById(R.id.lon)).getText().toString());

		watchAsks(watch, 0);
		// Once locating is off, this fix must not reach the watch; the sleep and a wait that is
		// met at once give late work time to show before the count is checked.
		fix(LocationManager.GPS_PROVIDER, 1, 1);
		Thread.sleep(200);
		waitFor("nothing more", () -> true);
		assertEquals(2, watch.projos("LBS").size());
	}

	@Test
	public void theButtonStartsAndStopsLocating() {
		LocationActivity screen = Robolectric.buildActivity(LocationActivity.class).setup().get();
		Button button = screen.findViewById(R.id.location);
		assertEquals(app.getString(R.string.start_location_button), button.getText().toString());
		// Each click flips the client between started and stopped, and flips the label between the
		// start and stop strings.
		button.performClick();
		assertTrue(BaiduLbsManager.getLocationClient().isStarted());
		assertEquals(app.getString(R.string.stop_location_button), button.getText().toString());
		button.performClick();
		assertFalse(BaiduLbsManager.getLocationClient().isStarted());
		assertEquals(app.getString(R.string.start_location_button), button.getText().toString());
	}

	@Test
	public void aFixOfAnotherTypeIsOnlyLogged() throws Exception {
		WatchStandIn watch = link();
		// Delivered straight to the module's listener; its type is not one the module forwards, so
		// the watch must get no LBS request.
		BaiduLbsManager.getInstance(app).mMyLocationListener.onReceiveLocation(
				new BDLocation(62, 1, 1, null, "2026-12-16 10:00:00"));
		Thread.sleep(200);
		waitFor("nothing", () -> true);
		assertTrue(watch.projos("LBS").isEmpty());
	}
}
