/*
 * Shadows the device and the adapter so that tests can link to a watch. Each RFCOMM socket the app
 * creates gets a WatchStandIn on its far end, or a connect failure when refuse is set. Profile
 * proxies reach their listeners only once the main looper runs.
 */
package com.pelrinia.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/** Puts a WatchStandIn on the far end of a fresh RFCOMM socket each time the app opens one, or refuses it. */
@Implements(BluetoothDevice.class)
public class ShadowWatchDevice extends ShadowBluetoothDevice {
	/**
	 * Static and volatile, so the test thread polling them in waitFor sees values written by
	 * whichever thread opened the socket; SyncTestCase resets both after each test.
	 */
	public static volatile WatchStandIn watch;
	public static volatile boolean refuse;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		// Clearing the shadow's static socket makes the super call build a new one, so each
		// connect attempt gets its own streams and its own WatchStandIn.
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
		BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
		if (refuse) {
			// connect() on this socket then throws, and the socket is closed before it is
			// returned.
			shadowOf(socket).setConnectException(new IOException("refused"));
			socket.close();
		} else {
			// Each WatchStandIn gets its own temporary directory and is wired to the socket's two
			// streams: the sink receives what the app writes, and the feeder supplies what the app
			// reads.
			File dir = Files.createTempDirectory("watch").toFile();
			watch = new WatchStandIn(shadowOf(socket).getOutputStreamSink(),
					shadowOf(socket).getInputStreamFeeder(), dir);
		}
		return socket;
	}

	/** Hands out profile proxies later on the main thread, as a device does. */
	@Implements(BluetoothAdapter.class)
	public static class Adapter extends ShadowBluetoothAdapter {
		@Implementation
		protected boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
			// Returns true at once, but the listener is called only when the main looper runs the
			// posted task.
			new Handler(Looper.getMainLooper()).post(() -> Adapter.super.getProfileProxy(context, listener, profile));
			return true;
		}
	}
}
