/*
 * Static helpers for the remote camera. They check free space in the public Pictures folder and
 * save JPEGs there, work out angles from the display, sensor and device orientation, and decode or
 * rotate bitmaps.
 */
package com.pelrinia.sync.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Camera helpers of the remote camera: storage, orientation, and picture files.
 */
public class CameraUtil {
	/** A picture needs this much free storage. */
	private static final long LOW_STORAGE = 10L * 1024 * 1024;

	private static File picturesDir() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	}

	/**
	 * The folder is created first, because getUsableSpace gives 0 for a path that does not exist;
	 * the check passes only above 10 MiB.
	 */
	public static boolean checkSpace() {
		File dir = picturesDir();
		dir.mkdirs();
		return dir.getUsableSpace() > LOW_STORAGE;
	}

	public static boolean isSupportedFocus(String value, List<String> supported) {
		// A null list counts as unsupported.
		return supported != null && supported.contains(value);
	}

	public static int getDisplayRotation(WindowManager wm) {
		switch (wm.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * The front camera is mirrored, so its sum is negated: sensor 270 with display 90 gives 0. A
	 * back sensor at 90 with display 0 gives 90.
	 */
	public static int getDisplayOrientation(int degrees, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	/** The rotation that makes a picture upright for the device's orientation. */
	public static int getRotation(int cameraId, int orientation) {
		// An unknown device orientation gives no rotation.
		if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
			return 0;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// A front sensor at 270 with the device at 90 gives 180; a back sensor at 90 with the
			// device at 90 also gives 180.
			return (info.orientation - orientation + 360) % 360;
		}
		return (info.orientation + orientation) % 360;
	}

	public static void setRotationParameter(Camera.Parameters parameters, int cameraId, int orientation) {
		parameters.setRotation(getRotation(cameraId, orientation));
	}

	/** Rounds to a multiple of 90, changing only once the device has turned well past the edge. */
	public static int roundOrientation(int orientation, int orientationHistory) {
		// An unknown history always takes the new value.
		boolean change = orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN;
		if (!change) {
			int dist = Math.abs(orientation - orientationHistory);
			// The distance is measured around the circle: 350 and 0 are 10 apart, not 350.
			dist = Math.min(dist, 360 - dist);
			// From a history of 90, 130 is 40 away and keeps 90; 141 is 51 away and rounds to 180.
			change = dist >= 45 + 5;
		}
		// 350 gives 395 / 90 * 90 = 360, which the modulo turns into 0.
		return change ? ((orientation + 45) / 90 * 90) % 360 : orientationHistory;
	}

	/** Saves the JPEG under the pictures folder and returns its path, or null when it failed. */
	public static String saveJpegPicture(Context context, byte[] jpeg, long dateTaken, int width,
			int height, int orientation) {
		File dir = picturesDir();
		dir.mkdirs();
		// Locale.US keeps the digits of the name in ASCII whatever the device locale.
		String name = new SimpleDateFormat("'IMG_'yyyyMMdd_HHmmss_SSS'.jpg'", Locale.US).format(new Date(dateTaken));
		File file = new File(dir, name);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(jpeg);
			// The path is returned once the write succeeds; the stream is closed in finally in
			// every case.
			return file.getAbsolutePath();
		} catch (IOException e) {
			// Width, height and orientation are used only in this log line.
			Log.e("CameraUtil", "saving " + file + " (" + width + "x" + height + ", " + orientation + ") failed", e);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/** Decodes the JPEG, scaled down by powers of two to at most maxNumOfPixels. */
	public static Bitmap makeBitmap(byte[] jpeg, int maxNumOfPixels) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass only fills outWidth and outHeight and decodes no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		int sample = 1;
		// For 4000x3000 with a limit of 1,000,000: sample 2 still gives 3,000,000, and sample 4
		// gives 750,000, so 4 is used. The long product keeps large images from overflowing.
		while ((long) (options.outWidth / sample) * (options.outHeight / sample) > maxNumOfPixels) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		if (degrees == 0 || bitmap == null) {
			return bitmap;
		}
		Matrix m = new Matrix();
		m.setRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		// createBitmap can return the same bitmap; otherwise the source is recycled, and the
		// caller must not use it again.
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}
}
