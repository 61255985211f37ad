package com.pelrinia.sync;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test on a new SyncApp with Bluetooth on and the watch stand-in at the far end of the
 * link; the link is closed and the app's singletons dropped after each test, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWatchDevice.class, ShadowWatchDevice.Adapter.class, ShadowTetheringPhone.class, ShadowTetheringPhone.Pan.class})
public abstract class SyncTestCase {
	protected static final String WATCH = "00:11:22:AA:BB:CC";
	protected Application app;

	@Before
	public void setUpApp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void dropSingletons() throws Exception {
		int states = broadcasts("receiver.action.STATE_CHANGE").size();
		DefaultSyncManager.getDefault().forceDisconnect();
		waitFor("the link closed", () -> broadcasts("receiver.action.STATE_CHANGE").size() > states);
		ShadowWatchDevice.watch = null;
		ShadowWatchDevice.refuse = false;
		String[][] statics = {
				{"com.pelrinia.sync.lbs.BaiduLbsManager", "m_Instance"},
				{"com.pelrinia.sync.lbs.GlassSyncLbsModule", "sInstance"},
				{"com.pelrinia.sync.appmanager.AppManagerModule", "sInstance"},
				{"com.pelrinia.sync.appmanager.AppCache", "sInstance"},
				{"com.pelrinia.sync.contactslite.ContactsLiteModule", "sInstance"},
				{"com.pelrinia.sync.sms.SmsModule", "sInstance"},
				{"com.pelrinia.sync.ime.ImeSyncModule", "sInstance"},
				{"com.pelrinia.sync.camera.CameraModule", "sServer"},
				{"com.pelrinia.sync.camera.CameraModule", "sChannelCallBack"},
				{"com.pelrinia.sync.weather.WeatherInfoBrowserActivity", "mInfo"},
				{"com.pelrinia.sync.weather.Syncweather", "city"},
				{"com.pelrinia.sync.weather.Syncweather", "temp"},
				{"com.pelrinia.sync.weather.Syncweather", "db"},
		};
		for (String[] s : statics) {
			ReflectionHelpers.setStaticField(Class.forName(s[0]), s[1], null);
		}
		ReflectionHelpers.setStaticField(com.pelrinia.sync.appmanager.PhoneCommon.class, "available_space", -1L);
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Links the app to the watch stand-in and returns the stand-in. */
	protected WatchStandIn link() {
		DefaultSyncManager.getDefault().connect(WATCH);
		waitFor("the link", () -> DefaultSyncManager.isConnect() && ShadowWatchDevice.watch != null
				&& !broadcasts("receiver.action.STATE_CHANGE").isEmpty());
		return ShadowWatchDevice.watch;
	}

	/** The broadcasts the app sent with this action. */
	protected List<Intent> broadcasts(String action) {
		List<Intent> out = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				out.add(i);
			}
		}
		return out;
	}
}
