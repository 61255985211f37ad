/*
 * Checks the Settings screen for a locked watch: what each preference changes in the Bluetooth
 * profiles, CameraModule and shared preferences, what unbonding does, and where back leads. open()
 * gives the adapter shadow its headset and PAN proxies before Settings asks for them. It then
 * idles the main looper, because ShadowWatchDevice.Adapter hands proxies out only from a posted
 * task.
 */
package com.pelrinia.sync;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothPan;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;

import com.pelrinia.sync.camera.CameraModule;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends SyncTestCase {
	/**
	 * Robolectric builds these proxies without running their constructors, and the tests read
	 * their connection and tethering state back.
	 */
	private BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
	private BluetoothPan pan = Shadow.newInstanceOf(BluetoothPan.class);

	private Settings open() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.PAN, pan);
		// Settings is opened with the watch locked, and the preference handlers act on that watch.
		DefaultSyncManager.getDefault().setLockedAddress(WATCH, false);
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// Without this idle the posted getProfileProxy tasks have not run, so Settings would not
		// yet have a headset or PAN proxy.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return settings;
	}

	@Test
	public void eachPreferenceDoesWhatItsHandlerSays() {
		// One activity answering ACTION_MEDIA_BUTTON gives the music list a single player, which
		// becomes its value below.
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.applicationInfo = new ApplicationInfo();
		player.activityInfo.applicationInfo.packageName = "com.google.android.music";
		player.activityInfo.packageName = "com.google.android.music";
		player.activityInfo.name = "Player";
		player.nonLocalizedLabel = "Music";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON), player);
		Settings settings = open();
		BluetoothDevice watch = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(WATCH);

		CheckBoxPreference audio = (CheckBoxPreference) settings.findPreference("phone_audio");
		// Each click toggles the checkbox: the first click connects the watch's headset profile
		// and the second disconnects it.
		audio.performClick(settings.getPreferenceScreen());
		assertEquals(BluetoothProfile.STATE_CONNECTED, headset.getConnectionState(watch));
		audio.performClick(settings.getPreferenceScreen());
		assertEquals(BluetoothProfile.STATE_DISCONNECTED, headset.getConnectionState(watch));

		settings.findPreference("bluetooth_tether").performClick(settings.getPreferenceScreen());
		// This turns on only through ShadowTetheringPhone.Pan, whose setBluetoothTethering records
		// the value it is given.
		assertTrue(pan.isTetheringOn());

		assertTrue(CameraModule.getWindowSetting());
		settings.findPreference("camera_window_settings").performClick(settings.getPreferenceScreen());
		assertFalse(CameraModule.getWindowSetting());

		ListPreference music = (ListPreference) settings.findPreference("rc_music_key_values");
		assertEquals("com.google.android.music", music.getValue());
		// Called directly rather than through the list dialog, it must store the package under
		// packagename in remote_music_propties.
		settings.onPreferenceChange(music, "com.google.android.music");
		assertEquals("com.google.android.music", app.getSharedPreferences("remote_music_propties",
				Context.MODE_PRIVATE).getString("packagename", null));
	}

	@Test
	public void unbondClearsTheAddressAndReturnsToConnectActivity() {
		WatchStandIn watch = link();
		Settings settings = open();
		java.util.ArrayList<View> unbond = new java.util.ArrayList<View>();
		// Finds the button by its shown text, so the button must read exactly "Unbond watch".
		settings.getWindow().getDecorView().findViewsWithText(unbond, "Unbond watch", View.FIND_VIEWS_WITH_TEXT);
		unbond.get(0).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the unbind", () -> settings.isFinishing());
		// Two STATE_CHANGE broadcasts are expected: one from link() and one when the link drops
		// after the unbind.
		waitFor("the link dropped a second later", () -> broadcasts("receiver.action.STATE_CHANGE").size() == 2);
		assertEquals(ConnectActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertFalse(DefaultSyncManager.getDefault().hasLockedAddress());
		// The WatchStandIn returned by link() must have received the unbind.
		assertTrue(watch.unbound);
	}

	@Test
	public void backGoesHome() {
		Settings settings = open();
		settings.onBackPressed();
		// Back starts the home screen and leaves Settings running rather than finishing it.
		assertTrue(shadowOf(settings).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(settings.isFinishing());
	}
}
