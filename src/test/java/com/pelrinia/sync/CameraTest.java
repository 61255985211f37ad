package com.pelrinia.sync;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.pelrinia.sync.camera.CameraColumn;
import com.pelrinia.sync.camera.CameraWindowService;
import com.pelrinia.sync.data.DefaultProjo;
import com.pelrinia.sync.data.Projo;
import com.pelrinia.sync.data.ProjoType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics gives Bitmap.compress real JPEG output, which jpeg() and Yuv need for the marker
 * checks.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraTest.Lens.class, CameraTest.Yuv.class})
public class CameraTest extends SyncTestCase {

	/** The phone's cameras: they can fail to open, and a picture is a real JPEG. */
	@Implements(Camera.class)
	public static class Lens extends ShadowCamera {
		/**
		 * Static so that the service's open sees it, and volatile so that the value is seen on
		 * whichever thread does the open; the failing-open test resets it in a finally block.
		 */
		static volatile boolean broken;
		@RealObject
		Camera camera;

		@Implementation
		protected static Camera open(int id) {
			// This exception is what makes the service answer the open with result 3.
			if (broken) {
				throw new RuntimeException("camera busy");
			}
			Camera opened = ShadowCamera.open(id);
			// Id 1 is the front camera registered in the main test; its only listed size, 176 by
			// 144, is what the switch check expects.
			if (id == 1) {
				// the front camera has a preview size of its own
				opened.getParameters().set("preview-size-values", "176x144");
			}
			return opened;
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
			// Only the JPEG callback fires, at once and on the caller's thread, with a blank 64 by
			// 48 picture.
			jpeg.onPictureTaken(jpeg(64, 48), camera);
		}
	}

	/** The host's YuvImage encodes nothing: this one encodes the frame's luminance. */
	@Implements(YuvImage.class)
	public static class Yuv {
		@RealObject
		YuvImage image;

		@Implementation
		protected boolean compressToJpeg(Rect rect, int quality, OutputStream out) {
			// One pixel for each cell of the rectangle, filled from the first width times height
			// bytes; in an NV21 frame these are the luminance plane, so a 640 by 480 frame uses
			// 307200 of its 460800 bytes.
			int[] pixels = new int[rect.width() * rect.height()];
			for (int i = 0; i < pixels.length; i++) {
				// Masking turns the signed byte into 0 to 255, so that a value such as 0xF0 does
				// not go negative and spill into the other color bits on the shifts.
				int y = image.getYuvData()[i] & 0xFF;
				// The same value goes into red, green and blue under full alpha, so y 0x80 gives
				// 0xFF808080.
				pixels[i] = 0xFF000000 | y << 16 | y << 8 | y;
			}
			return Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
	}

	// Encodes a fresh, all-zero bitmap at quality 90, which yields a valid JPEG of the given size.
	static byte[] jpeg(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private WatchStandIn watch;
	// Created on the first request and then reused, so later requests reach the same instance, as
	// repeated start commands would.
	private ServiceController<CameraWindowService> service;

	/** The watch asks for a request; the service runs it as the system would. */
	private void request(int id) throws Exception {
		Projo projo = new DefaultProjo(EnumSet.of(CameraColumn.requestId, CameraColumn.maxBound), ProjoType.DATA);
		projo.put(CameraColumn.requestId, id);
		projo.put(CameraColumn.maxBound, 320);
		watch.send("CAMERA", projo);
		Intent[] started = new Intent[1];
		// The one-element array lets the lambda pass the started Intent back out.
		waitFor("request " + id, () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
		assertEquals(id, started[0].getIntExtra("requestId", -1));
		if (service == null) {
			service = Robolectric.buildService(CameraWindowService.class, started[0]).create();
		}
		// The request id also serves as the start id.
		service.withIntent(started[0]).startCommand(0, id);
	}

	/** The answers the phone sent, as (state, value) of each CAMERA request. */
	private List<Projo> answers() {
		List<Projo> out = new ArrayList<Projo>();
		// Keeps the second projo of each CAMERA request, which holds the open result, the picture
		// result or the exit value.
		for (ArrayList<Projo> sent : watch.projos("CAMERA")) {
			out.add(sent.get(1));
		}
		return out;
	}

	private Camera camera() {
		// Reflection reaches the service's private camera so that the test can feed it preview
		// frames.
		return ReflectionHelpers.getField(service.get(), "mCameraDevice");
	}

	@Test
	public void theWatchOpensPreviewsShootsSwitchesAndStopsTheCamera() throws Exception {
		// A default CameraInfo faces back, so id 0 is the rear camera and id 1 the front one.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		SensorManager sensors = app.getSystemService(SensorManager.class);
		// The service needs an accelerometer to register the rotation listener that is checked
		// after the picture.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		watch = link();

		request(0);
		waitFor("the open result", () -> answers().size() == 1);
		assertEquals(0, answers().get(0).get(CameraColumn.openCameraResult));
		assertTrue(watch.channels.contains(CameraWindowService.PREVIEW_UUID));

		// A zeroed 640 by 480 NV21 buffer, 640 times 480 times 3/2 = 460800 bytes, goes through
		// the service's preview callback and then Yuv's encoder.
		shadowOf(camera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		waitFor("a preview frame", () -> !watch.received.isEmpty()
				&& watch.received.get(watch.received.size() - 1).channel != null);
		byte[] frame = (byte[]) watch.received.get(watch.received.size() - 1).projos.get(0).get(CameraColumn.previewData);
		// 0xFF followed by 0xD8 opens every JPEG, so the frame was encoded.
		assertEquals((byte) 0xFF, frame[0]);
		assertEquals((byte) 0xD8, frame[1]);

		request(1);
		waitFor("the picture", () -> answers().size() == 2);
		// The picture request's projos are the result at index 1, the JPEG bytes at 2 and the
		// saved file's path at 3.
		ArrayList<Projo> shot = watch.projos("CAMERA").get(1);
		assertEquals(true, shot.get(1).get(CameraColumn.takePictureResult));
		assertEquals((byte) 0xD8, ((byte[]) shot.get(2).get(CameraColumn.pictureData))[1]);
		assertTrue(new File((String) shot.get(3).get(CameraColumn.picturePath)).length() > 0);
		assertFalse("rotation tracked after the picture", shadowOf(sensors).getListeners().isEmpty());

		// There is no wait here, so the switch to camera 1 must finish inside startCommand.
		request(2);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Camera.Parameters switched = ReflectionHelpers.getField(service.get(), "mParameters");
		assertEquals("the front camera's own preview size", 176, switched.getPreviewSize().width);

		// Request 3 closes the preview channel, stops the service and marks it inactive.
		request(3);
		waitFor("the channel closed", () -> watch.channels.isEmpty());
		assertTrue(shadowOf((Service) service.get()).isStoppedBySelf());
		assertFalse(CameraWindowService.getServiceActivate());
	}

	@Test
	public void thePanelsCloseTellsTheWatchAndStops() throws Exception {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		watch = link();
		request(0);
		waitFor("the open result", () -> answers().size() == 1);
		CameraWindowService.PreviewWindow window = service.get().mWindow;
		assertTrue(window.hasWindow());
		android.view.View panel = ReflectionHelpers.getField(window, "mPreviewPanel");
		assertEquals("the preview's aspect", CameraWindowService.INIT_HEIGHT, panel.getLayoutParams().height);
		// Turning the window setting off hides the window; the panel's width dropping to 1 is the
		// sign of this.
		DefaultSyncManager.getDefault().featureStateChange("camera_window_settings", false);
		waitFor("the window hidden", () -> panel.getLayoutParams().width == 1);

		// A click on the controller's view closes the panel; the watch gets an exit answer and the
		// service stops itself.
		android.view.View controls = ReflectionHelpers.getField(ReflectionHelpers.getField(window, "mController"), "mView");
		controls.performClick();
		waitFor("the exit", () -> answers().size() == 2);
		assertEquals("exit", answers().get(1).get(CameraColumn.exit));
		assertTrue(shadowOf((Service) service.get()).isStoppedBySelf());
	}

	@Test
	public void aCameraThatFailsToOpenSendsResult3() throws Exception {
		Lens.broken = true;
		try {
			watch = link();
			request(0);
			waitFor("the failure", () -> answers().size() == 1);
			assertEquals(3, answers().get(0).get(CameraColumn.openCameraResult));
		} finally {
			Lens.broken = false;
		}
	}
}
