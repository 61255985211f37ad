/*
 * Drives pairing end to end: a QR payload is drawn into a camera preview frame, fed to
 * CaptureActivity, and its result handed back to ConnectActivity, which then bonds and links to
 * the watch or shows a toast. encode builds well-formed payloads for WATCH. scan runs the scanner
 * round trip and returns the ConnectActivity left waiting on the link. Each test then plays the
 * Bluetooth side through Robolectric shadows, on the app and DefaultSyncManager state that
 * SyncTestCase sets up and tears down around it.
 */
package com.pelrinia.sync;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelrinia.sync.qrimage.CaptureActivity;
import com.pelrinia.sync.weather.SearchForecastService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PairingTest extends SyncTestCase {

	/** The QR payload "<encoded>-<key>" whose chars less the key's give the address. */
	private static String encode(String address) {
		// Each char is shifted up by 1 to 5, cycling with its index, and the key records each
		// shift. For "00:11" the encoded part is "12=56" ('0'+1, '0'+2, ':'+3, '1'+4, '1'+5) and
		// the key is the chars 1 to 5. Subtracting the key from the encoded part char by char
		// gives the address back.
		StringBuilder enc = new StringBuilder(), key = new StringBuilder();
		for (int i = 0; i < address.length(); i++) {
			enc.append((char) (address.charAt(i) + 1 + i % 5));
			key.append((char) (1 + i % 5));
		}
		return enc + "-" + key;
	}

	/** Scans the payload through CaptureActivity and hands its result to ConnectActivity. */
	private Activity scan(String payload) throws Exception {
		Activity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
		// The click must start CaptureActivity for a result, and the intent captured here is used
		// both to launch the scanner and to deliver its result back.
		connect.findViewById(2131165267).performClick();
		Intent scanIntent = shadowOf(connect).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scanIntent.getComponent().getClassName());

		// Registers camera 0 so that Camera.open(0), in CaptureActivity and below, finds a camera.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, scanIntent).setup();
		Camera.Size size = Camera.open(0).getParameters().getPreviewSize();
		BitMatrix qr = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size.width, size.height);
		// Sized as a YUV 4:2:0 frame: a full luma plane followed by half as many chroma bytes, so
		// a 640x480 preview gives 307200 + 153600 = 460800 bytes. Only the luma plane is filled,
		// with 0 for dark modules and 255 for light ones.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
			}
		}
		capture.get().onPreviewFrame(frame, Camera.open(0));
		// The scanner finishes with RESULT_OK for every payload it decodes, malformed ones
		// included, because judging the payload is left to ConnectActivity.
		assertTrue(capture.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture.get()).getResultCode());
		shadowOf(connect).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(capture.get()).getResultIntent());
		return connect;
	}

	@Test
	public void aScannedWatchIsBondedThenLinkedAndSettingsOpensWithTheDefaultWeather() throws Exception {
		Activity connect = scan(encode(WATCH));
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(WATCH);
		// Marking the device bonded and broadcasting the bond change, with both the new state and
		// the device as extras, plays the pairing request being accepted.
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Linking happens away from the test thread, so waitFor keeps idling the main looper until
		// the manager reports a link and ConnectActivity is finishing.
		waitFor("the link", () -> DefaultSyncManager.isConnect() && connect.isFinishing());
		assertEquals(Settings.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
		Intent weather = shadowOf(app).getNextStartedService();
		assertEquals(SearchForecastService.class.getName(), weather.getComponent().getClassName());
		// The first forecast search runs for a default city read from a string resource.
		assertEquals(app.getString(2131296410), weather.getStringExtra("city"));
		assertEquals(WATCH, DefaultSyncManager.getDefault().getLockedAddress());
	}

	@Test
	public void aBondedWatchIsLinkedAtOnce() throws Exception {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(WATCH);
		// The device is already in the bonded set before the scan, so the link comes up with no
		// bond broadcast at all.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		Activity connect = scan(encode(WATCH));
		waitFor("the link", () -> DefaultSyncManager.isConnect() && connect.isFinishing());
	}

	@Test
	public void aMalformedAddressOrOpenbluetoothOnlyShowsItsToast() throws Exception {
		// None of these has the encoded-dash-key form: "abc-" has an empty key, and the URL
		// contains a dash. Each gives the same toast.
		for (String payload : new String[] {"hello", "abc-", "https://shop.example-store.com/p/1"}) {
			scan(payload);
			assertEquals(app.getString(2131296596), ShadowToast.getTextOfLatestToast());
		}
		scan("openbluetooth");
		assertEquals(app.getString(2131296623), ShadowToast.getTextOfLatestToast());
		// getNextStartedService returns null only if none of the four scans started a service.
		assertTrue(shadowOf(app).getNextStartedService() == null && !DefaultSyncManager.isConnect());
	}

	@Test
	public void refusingBluetoothAtLaunchShowsItsToastAndCloses() {
		// With Bluetooth off, LogIn must ask to enable it; answering RESULT_CANCELED plays the
		// user refusing.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Activity login = Robolectric.buildActivity(LogIn.class).setup().get();
		Intent ask = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(login).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertEquals(app.getString(2131296302), ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
	}
}
