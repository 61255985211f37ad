package com.pelrinia.sync.camera;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.pelrinia.sync.Config;
import com.pelrinia.sync.DefaultSyncManager;
import com.pelrinia.sync.R;
import com.pelrinia.sync.data.DefaultProjo;
import com.pelrinia.sync.data.Projo;
import com.pelrinia.sync.data.ProjoList;
import com.pelrinia.sync.data.ProjoType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

@SuppressLint("HandlerLeak")
public class CameraWindowService extends Service implements
		Camera.PreviewCallback, SurfaceHolder.Callback,
		DefaultSyncManager.OnChannelCallBack {

	/**
	 * Identifies the camera preview channel. Create, send and destroy must all use this value.
	 */
	public final static UUID PREVIEW_UUID = UUID
			.fromString("010100d5-afac-11de-8a39-0800200c9a66");

	/**
	 * Set true at the end of onCreate and false in stopService.
	 */
	public static boolean serviceActivate = false;

	// Context
	private Context mContext;

	// Window management
	public static int INIT_HEIGHT = 320;
	public static int INIT_WIDTH = 240;
	private int tempWidth;
	private int tempHeight;
	private WindowManager mWinManager;

	// Camera
	public int defaultAngle = 90;
	private int cameraId = 0;
	private Camera mCameraDevice;
	private Camera.Parameters mParameters;
	private SurfaceHolder mainHolder;
	private long mDateTaken;
	private boolean takePictureSuccess;
	private String mPath;
	private float sendPictureWidth;

	// Camera status/state
	private boolean hasOpenedCamera;
	private volatile boolean isStopping;
	private boolean hasConnectSuccess;
	private int dropCount = -1;

	// Orientation
	private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
	private MyOrientationEventListener mOrientationEventListener;
	
	// Window
	public PreviewWindow mWindow;

	public static boolean getServiceActivate() {
		return serviceActivate;
	}

	public static void setServiceActivate(boolean activate) {
		Log.i("CameraWindowService", "setServiceActivate----------------------" + activate);
		serviceActivate = activate;
	}

	public void logi(String message) {
		Log.i("CameraWindowService", message);
	}

	public void loge(String message) {
		Log.e("CameraWindowService", message);
	}

	public void showToast(int message) {
		showToast(getString(message));
	}

	public void showToast(String message) {
		Toast mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getBaseContext();
		mWinManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		mWinManager.getDefaultDisplay().getMetrics(dm);
		INIT_WIDTH = dm.widthPixels;
		// This overwrites the static defaults each time the service is created. The values depend
		// on the display rotation at that moment.
		INIT_HEIGHT = dm.heightPixels;
		tempHeight = INIT_HEIGHT;
		tempWidth = INIT_WIDTH;
		mOrientationEventListener = new MyOrientationEventListener(mContext);
		mOrientationEventListener.enable();
		CameraModule.setChannelCallBack(this);

		if (openCamera(cameraId)) {
			logi("camera sensor has been opened successfully.");
			
			// create the preview channel
			Message msg = mServiceHandler.obtainMessage(11);
			// Channel creation is posted rather than called, so it runs after onCreate returns.
			mServiceHandler.sendMessage(msg);
		} else {
			Log.w("CameraWindowService",
					"it is failed to open camera sensor!");

			hasOpenedCamera = false;
			sendOpenResult(3);
			showToast(R.string.can_not_open_camera);
			stopService();
			return;
		}

		if (!CameraUtil.checkSpace()) {
			Toast mStorageToast = Toast.makeText(mContext,
					R.string.space_is_low, Toast.LENGTH_LONG);
			mStorageToast.setGravity(Gravity.CENTER, 0, 0);
			mStorageToast.show();

		}
		CameraWindowService.setServiceActivate(true);
		CameraWakeLock.acquireScreenCpuWakeLock(mContext);
		logi("onCreate end");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v("CameraWindowService", "onBind");
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logi("onStartCommand ");
		// Requests are ignored unless the camera is open. The ids are 0 to show the window, 1 to
		// capture, 2 to switch camera and 3 to disconnect.
		if (hasOpenedCamera) {
			int request = intent.getIntExtra("requestId", -1);
			switch (request) {
			case 0: // create preview window
				if (mOrientationEventListener == null) {
					mOrientationEventListener = new MyOrientationEventListener(
							mContext);
					mOrientationEventListener.enable();
				}
				sendPictureWidth = intent.getIntExtra("maxBound", 320);
				initWindow();
				break;
			case 1: // take picture
				takePicture();
				break;
			case 2: // switch camera
				if (mOrientationEventListener == null) {
					mOrientationEventListener = new MyOrientationEventListener(
							mContext);
					mOrientationEventListener.enable();
				}
				reopenCamera(-1);
				break;
			case 3: // disconnected
				stopService();
				break;

			default:
				break;
			}

		}

		return START_NOT_STICKY;
	}

	private void initWindow() {
		if (mWindow == null) {
			mWindow = new PreviewWindow();
			// Only one PreviewWindow exists per service. Any pending init message is cleared first
			// so init runs once.
			mWindow.getWindowHandler().removeMessages(1);
			mWindow.getWindowHandler().sendEmptyMessage(1);
			CameraModule.setServer(mWindow);
			logi("PreviewWindow start");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("CameraWindowService", "onDestroy");
	}
	
	public void stopService() {
		logi("stopService---------------------------------");
		CameraWakeLock.releaseCpuLock();
		CameraWindowService.setServiceActivate(false);
		if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
		}
		// The camera is closed before the channel is destroyed. stopPreview clears the preview
		// callback first, so frames stop before the channel goes away.
		closeCamera();
		DefaultSyncManager.getDefault()
				.destoryChannel("CAMERA", PREVIEW_UUID);
		if (mWindow != null && mWindow.hasWindow()) {
			mWindow.closePanel();
		}
		CameraModule.setServer(null);
		CameraModule.setChannelCallBack(null);
		mWindow = null;
		stopSelf();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (holder.getSurface() == null) {
			loge("holder.getSurface() == null");
			return;
		}
		logi("surfaceChanged. w=" + w + ". h=" + h);

		mainHolder = holder;

		// The surface is attached only while it is being created, so later size changes do not
		// reattach it. A failure stops the service and then rethrows.
		if (mCameraDevice != null && hasOpenedCamera && holder.isCreating()) {
			try {
				mCameraDevice.setPreviewDisplay(holder);
			} catch (Throwable ex) {
				stopService();
				throw new RuntimeException("setPreviewDisplay failed", ex);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mainHolder = null;
	}

	@Override
	public void onCreateComplete(boolean success, boolean local) {
		// Only the local side's result is acted on. A failure is reported to the watch as mode 4
		// and the service stops.
		if (local) {
			hasConnectSuccess = success;
			logi("create camera preview channel ---->"
					+ (success ? "successful" : "failed"));
			if (success) {
				sendOpenResult(0);
			} else {
				sendOpenResult(4);
				showToast(R.string.can_not_create_camera_preview_channel);
				stopService();
			}
		}
	}

	@Override
	public void onRetrive(ProjoList projoList) {
	}

	// service thread

	private Handler mServiceHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 11: // create channel
				DefaultSyncManager
						.getDefault()
						.createChannel("CAMERA",
								PREVIEW_UUID);
				break;
			case 12: // close service and notify the watch
				sendExitResponse();
				stopService();
				break;

			case 13: // close service without notification
				stopService();
				break;

			default:
				loge("Not Get Message from preview window!");
				break;
			}
		}
	};

	public class PreviewWindow implements ControlPanel.Listener {
		private View mPreviewPanel;
		private SurfaceView mPreviewView;
		private ControlPanel mController;
		private WindowManager.LayoutParams mParams;

		private int mLastScreenWidth = 0;

		/**
		 * This is taken from INIT_WIDTH/INIT_HEIGHT when the window is created, after startPreview
		 * may already have adjusted one of them.
		 */
		private double mScale = (double) INIT_WIDTH / INIT_HEIGHT;

		private Handler mWindowHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 1: // init window
					init();
					break;

				case 2: // close window
					onClosePreviewWindow();
					break;

				case 3: // show or hide window
					boolean isShow = (Boolean) msg.obj;
					displayWindow(isShow);
					break;

				default:
					logi("no message in client thread");
					break;
				}
			}
		};

		public Handler getWindowHandler() {
			return mWindowHandler;
		}
		
		public void displayWindow(boolean display) {

			if (mPreviewPanel != null && mWinManager != null) {
				checkParams(display);
				mWinManager.updateViewLayout(mPreviewPanel, mParams);
			}

		}
		
		private void init() {
			IntentFilter inf = new IntentFilter();
			inf.addAction("receiveCloseMessage");
			inf.addAction(Intent.ACTION_SCREEN_OFF); // for screen off
			registerReceiver(mBcr, inf);

			mPreviewPanel = LayoutInflater.from(mContext).inflate(
					R.layout.preview_window, null);
			mPreviewView = (SurfaceView) mPreviewPanel
					.findViewById(R.id.preview_sfv);
			SurfaceHolder holder = mPreviewView.getHolder();
			holder.addCallback(CameraWindowService.this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mPreviewPanel
						.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

							@SuppressLint("NewApi")
							@Override
							public void onLayoutChange(View v, int left,
									int top, int right, int bottom,
									int oldLeft, int oldTop, int oldRight,
									int oldBottom) {

								int sw = mWinManager.getDefaultDisplay()
										.getWidth();
								int sh = mWinManager.getDefaultDisplay()
										.getHeight();
								// This runs only when the screen width changes, such as on
								// rotation. The panel is shrunk to fit with mScale kept, then
								// moved back on screen. With mScale 0.5625 and a 720x1280 panel on
								// a 1280x720 screen, the height becomes 720 and the width 405.
								if (mLastScreenWidth != sw) {

									mLastScreenWidth = sw;
									if (mParams.width > sw) {
										mParams.width = sw;
										mParams.height = (int) (sw / mScale);
									}
									if (mParams.height > sh) {
										mParams.height = sh;
										mParams.width = (int) (sh * mScale);
									}

									if (mParams.x < 0)
										mParams.x = 0;
									if (mParams.y < 0)
										mParams.y = 0;
									if (mParams.x > sw - mParams.width)
										mParams.x = sw - mParams.width;
									if (mParams.y > sh - mParams.height)
										mParams.y = sh - mParams.height;

									mWinManager.updateViewLayout(
											mPreviewPanel, mParams);
								}
							}
						});
			}
			loadTheme();
			initFloat();

			View rootView = mPreviewPanel
					.findViewById(R.id.preview_controlpanel);
			mController = new ControlPanel(getBaseContext());
			((ViewGroup) rootView).addView(mController.getView());
			mController.setListener(CameraWindowService.PreviewWindow.this);
		}

		private void initFloat() {
			mLastScreenWidth = mWinManager.getDefaultDisplay().getWidth();

			mParams = new WindowManager.LayoutParams();
			// This is a system alert overlay drawn over other apps. It is not focusable, so keys
			// go to whatever is behind it.
			mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

			mParams.format = PixelFormat.RGBA_8888;
			mParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			mParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

			mParams.width = INIT_WIDTH;
			mParams.height = INIT_HEIGHT;
			tempWidth = INIT_WIDTH;
			tempHeight = INIT_HEIGHT;

			mParams.gravity = Gravity.CENTER;
			mParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			// The panel starts shown or at 1x1 according to the stored window setting.
			checkParams(CameraModule.getWindowSetting());
			openPanel();
		}
		
		private void checkParams(boolean display) {
			if (mParams != null) {
				// Hiding shrinks the panel to 1x1 while keeping it attached, and saves the size in
				// tempWidth/tempHeight. Showing restores that saved size. The saved size starts as
				// the aspect-adjusted INIT values, and a second hide in a row would save 1x1.
				if (display) {
					mParams.width = tempWidth;
					mParams.height = tempHeight;
				} else {
					tempWidth = mParams.width;
					tempHeight = mParams.height;
					mParams.width = 1;
					mParams.height = 1;
				}

				Log.w("CameraWindowService", "checkParams: width = "
						+ mParams.width + ", height = " + mParams.height);
			}
		}

		private void loadTheme() {
			View tempView = mPreviewPanel
					.findViewById(R.id.preview_titlebar_layout);
		}

		private void openPanel() {
			logi("openPanel---------------------------------");
			if (mWinManager != null && mPreviewPanel != null
					&& mParams != null) {
				try {
					mWinManager.addView(mPreviewPanel, mParams);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public void closePanel() {
			if (mWinManager != null && mPreviewPanel != null) {
				logi("close preview window");
				try {
					// If removeView throws, the panel reference and the receiver registration are
					// both kept, so hasWindow stays true.
					mWinManager.removeView(mPreviewPanel);
					mPreviewPanel = null;
					unregisterReceiver(mBcr);
				} catch (Exception e) {
					loge("closePanel Exception");
					e.printStackTrace();
				}
			}
		}

		public boolean hasWindow() {
			return mPreviewPanel != null ? true : false;
		}

		@Override
		public void onClosePreviewWindow() {
			logi("onClosePreviewWindow");
			// Close Window Panel
			Message msg = mServiceHandler.obtainMessage(12);
			// Message 12 tells the watch to exit before stopping. onClosePreviewWindowNoNotify
			// uses 13 and sends nothing.
			mServiceHandler.sendMessageDelayed(msg, 0);
		}

		@Override
		public void onClosePreviewWindowNoNotify() {
			logi("onClosePreviewWindowNoNotify");
			closePanel();
			Message msg = mServiceHandler.obtainMessage(13);
			mServiceHandler.sendMessage(msg);
		}

		private BroadcastReceiver mBcr = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Turning the screen off closes the window through message 2, which also sends the
				// exit response to the watch.
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					Log.v("CameraWindowService",
							"receive Intent.ACTION_SCREEN_OFF  broadcast from system!");
					// When the screen turns off, close the window panel
					getWindowHandler().sendEmptyMessage(2);
				}
			}
		};
	}

	// Camera
	public boolean openCamera(int id) {
		boolean opened = false;
		logi("openCamera");

		if (mCameraDevice == null) {
			try {
				// Up to API 8 there is no open(int), so the id is ignored and the default camera
				// is used. cameraId still records the id passed in.
				if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.FROYO) {
					mCameraDevice = Camera.open();
				} else {
					mCameraDevice = Camera.open(id);
				}
			} catch (RuntimeException e) {
				Log.e("CameraWindowService", "fail to connect Camera " + id, e);
				return opened;
			}
		} else {
			try {
				// An already held device is reconnected instead of opened again. On failure,
				// cameraId and isStopping are left as they were.
				mCameraDevice.reconnect();
			} catch (IOException e) {
				Log.e("CameraWindowService", "reconnect failed.");
				return opened;
			}
		}
		cameraId = id;
		isStopping = false;
		opened = startPreview();

		return opened;
	}

	public int getScreenWidth(Context context) {

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;

	}

	// Picks the size whose width is closest to the scaled screen width
	private Camera.Size getCurrentScreenSize(List<Camera.Size> sizeList,
			int scale) {
		Camera.Size mScreenSize = null;

		if (null != sizeList && 0 < sizeList.size()) {
			int screenWidth = getScreenWidth(mContext);
			screenWidth = screenWidth * scale;

			int index = 0;
			int[] arry = new int[sizeList.size()];
			int i = 0;
			for (Camera.Size size : sizeList) {
				// Each entry is the distance of a supported width from the screen width. The
				// smallest wins and ties keep the earlier entry. With a 720 px wide screen,
				// 640x480 (off by 80) beats 1280x720 (off by 560). A null or empty list gives
				// null.
				arry[i] = Math.abs(size.width - screenWidth);
				i++;
			}
			int min = 0;
			for (i = 0; i < arry.length; i++) {
				if (i == 0) {
					min = arry[i];
					index = 0;
				} else {
					if (arry[i] < min) {
						min = arry[i];
						index = i;
					}
				}
			}
			mScreenSize = sizeList.get(index);
		}

		return mScreenSize;
	}

	private Camera.Size getCameraMaxPictureSize(List<Camera.Size> sizeList) {
		Camera.Size pictureSize = null;
		if (null != sizeList && 0 < sizeList.size()) {
			int index = 0;
			int[] arry = new int[sizeList.size()];
			int i = 0;
			int j = 0;
			for (Camera.Size size : sizeList) {

				arry[i] = size.width;
				i++;
				Log.e("CameraWindowService", "pic width*height" + j + " = "
						+ size.width + "*" + size.height);
				Log.e("CameraWindowService", "\n");
				j++;
			}
			int tempMax = 0;
			for (i = 0; i < arry.length; i++) {
				if (i == 0) {
					tempMax = arry[i];
					index = 0;

				} else {
					// The largest width wins, heights are ignored and ties keep the earlier entry.
					// A null or empty list gives null.
					if (arry[i] > tempMax) {
						tempMax = arry[i];
						index = i;

					}
				}
			}
			pictureSize = sizeList.get(index);

		}
		return pictureSize;
	}

	private synchronized boolean startPreview() {
		logi("startPreview");
		boolean started = true;

		// isStopping is set by closeCamera and cleared only by openCamera. It is checked again
		// before each camera step below, so a stop that arrives during a start ends it early.
		if (mCameraDevice == null || isStopping) {
			return false;
		}
		if (hasOpenedCamera) {
			stopPreview();
		}
		// Parameters are built on the first start of each opened camera. Later starts, such as
		// after a picture, reapply this same object and its chosen sizes.
		if (mParameters == null) {
			mParameters = mCameraDevice.getParameters();

			mParameters.setPictureFormat(ImageFormat.JPEG);// jpeg

			List<Camera.Size> previewSizes = mParameters
					.getSupportedPreviewSizes();
			Camera.Size size = getCurrentScreenSize(previewSizes, 1);
			if (size != null) {
				mParameters.setPreviewSize(size.width, size.height);
				// Long side over short side of the chosen preview size, e.g. 640x480 gives 1.333.
				// The window's long side is stretched to that ratio: a 720x1280 portrait screen
				// gets INIT_HEIGHT = 720 * 1.333 = 960.
				double mScale = (double) Math.max(size.height, size.width)
						/ Math.min(size.height, size.width);
				if (INIT_WIDTH > INIT_HEIGHT) {
					// LandScape
					INIT_WIDTH = (int) (INIT_HEIGHT * mScale);
				} else {
					// Portrait
					INIT_HEIGHT = (int) (INIT_WIDTH * mScale);
				}
			} else {
				mParameters.setPreviewSize(640, 480);// default : 640*480

				logi("server uses default preview size : 640x480");
			}

			List<Camera.Size> pictureSizes = mParameters
					.getSupportedPictureSizes();
			Camera.Size pictureSize = getCameraMaxPictureSize(pictureSizes);
			if (pictureSize != null) {
				mParameters.setPictureSize(pictureSize.width,
						pictureSize.height);
			} else {
				logi("setPictureSize size is null");
			}

			List<String> FocusModes = mParameters.getSupportedFocusModes();
			if (CameraUtil.isSupportedFocus(
					Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, FocusModes)) {
				mParameters
						.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
		}

		// If the camera rejects the parameters, it keeps running with the ones it had before.
		if (!isStopping) {
			try {
				mCameraDevice.setParameters(mParameters);
			} catch (RuntimeException e) {
				loge("startPreview: set new parameters failed, so use the old one.");
			}
		}
		if (mOrientationEventListener == null) {
			mOrientationEventListener = new MyOrientationEventListener(mContext);
		}
		mOrientationEventListener.enable();
		int mDisplayRotation = CameraUtil.getDisplayRotation(mWinManager);
		int mDisplayOrientation = CameraUtil.getDisplayOrientation(
				mDisplayRotation, cameraId);

		logi("mDisplayOrientation--------------" + mDisplayOrientation);

		if (!isStopping) {
			mCameraDevice.setDisplayOrientation(mDisplayOrientation);
			mCameraDevice.setPreviewCallback(this);
			if (isStopping) {
				return false;
			}
			try {
				// mainHolder is still null when the camera opens in onCreate, because no window
				// exists yet. surfaceChanged attaches the surface once it is created.
				mCameraDevice.setPreviewDisplay(mainHolder);
				mCameraDevice.startPreview();
			} catch (Throwable ex) {
				Log.e("CameraWindowService", "startPreview failed!!!", ex);
				// A failed start releases the device and clears it, so callers must reopen rather
				// than call startPreview again.
				mCameraDevice.release();
				mCameraDevice = null;
				return false;
			}
			hasOpenedCamera = true;
		}
		return started;
	}

	private void stopPreview() {
		if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
		}
		mCameraDevice.setPreviewCallback(null);
		mCameraDevice.stopPreview();
	}

	private final class JpegPictureCallback implements Camera.PictureCallback {
		@Override
		public void onPictureTaken(final byte[] jpegData, final Camera camera) {
			// A capture that completes after closeCamera is dropped with no result sent.
			if (isStopping) {
				return;
			}

			int orientation = Exif.getOrientation(jpegData);

			mPath = CameraUtil.saveJpegPicture(mContext, jpegData, mDateTaken,
					mParameters.getPictureSize().width,
					mParameters.getPictureSize().height, orientation);

			takePictureSuccess = mPath != null ? true : false;

			// The saved file keeps full resolution. Only this re-encoded copy at JPEG quality 85
			// goes to the watch.
			Bitmap bitmap = CameraUtil.makeBitmap(jpegData, 50 * 1024); // 50KB
			bitmap = CameraUtil.rotateBitmap(bitmap, orientation);

			ByteArrayOutputStream _byteArrayOutputStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85,
					_byteArrayOutputStream);
			bitmap.recycle();
			byte[] sendData = _byteArrayOutputStream.toByteArray();
			logi("the picture which will be send is "
					+ sendData.length
					/ 1024
					+ "KB, "
					+ sendPictureWidth
					+ "x"
					+ ((sendPictureWidth * 3) / (float) 4));

			sendTakeResult(takePictureSuccess, sendData, mPath);
			// The camera stops its preview after a capture, so it is restarted here once the
			// result has been sent.
			startPreview();

		}
	}

	public void takePicture() {
		if (mCameraDevice == null || !hasOpenedCamera || isStopping) {
			return;
		}
		if (!CameraUtil.checkSpace()) {
			showToast(R.string.space_is_low);
			sendTakeResult(false, null, null);
			return;
		}

		takePictureSuccess = false;
		// Rotation comes from the latest device orientation so the saved JPEG matches how the
		// phone is held.
		CameraUtil.setRotationParameter(mParameters, cameraId, mOrientation);
		mCameraDevice.setParameters(mParameters);

		mDateTaken = System.currentTimeMillis();
		try {
			mCameraDevice.takePicture(null, null, null,
					new JpegPictureCallback());
		} catch (RuntimeException e) {
			Log.e("CameraWindowService", "fail to capture!!", e);
			showToast(R.string.can_not_take_picture);
			sendTakeResult(false, null, null);
			// Reopening the same camera restores the preview after a failed capture.
			reopenCamera(cameraId);
		}
	}

	// An id of -1 switches to the other camera
	public void reopenCamera(int id) {

		// The old device is released before another is opened. If opening fails, the watch is told
		// to exit and the service stops.
		if (hasOpenedCamera && mCameraDevice != null) {
			stopPreview();
			mCameraDevice.release();
			mCameraDevice = null;
			mParameters = null;
			hasOpenedCamera = false;
		}
		if (id == -1) {
			// -1 toggles between camera 0 and 1: 0 becomes 1 and 1 becomes 0.
			id = (cameraId + 1) % 2;
		}

		if (openCamera(id)) {
			hasOpenedCamera = true;
		} else {
			sendExitResponse();
			stopService();
		}
	}

	public void closeCamera() {
		if (mCameraDevice != null) {
			isStopping = true;
			stopPreview();
			mainHolder = null;
			mCameraDevice.release();
			mCameraDevice = null;
		}
		hasOpenedCamera = false;
	}

	// Msg
	@Override
	public void onDestory() {
		logi("phone-----OnChannelCallBack--->onDestory()");
	}

	
	private byte[] compressToJpegAndRotate(byte[] data, int degrees) {
		// No preview format is ever set, so frames arrive in the camera's default NV21 layout at
		// the configured preview size.
		YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21,
			mParameters.getPreviewSize().width,
			mParameters.getPreviewSize().height,
			null);
		ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
		yuvImage.compressToJpeg(new Rect(0, 0, 
				mParameters.getPreviewSize().width,
				mParameters.getPreviewSize().height),
				80, mByteArrayOutputStream);
		Bitmap bitmap = CameraUtil.makeBitmap(mByteArrayOutputStream.toByteArray(), 50 * 1024);
		bitmap = CameraUtil.rotateBitmap(bitmap, degrees);
		ByteArrayOutputStream _byteArrayOutputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, 
				_byteArrayOutputStream);
		bitmap.recycle();

		return _byteArrayOutputStream.toByteArray();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// only every (frame rate / 5)-th frame is sent
		dropCount ++;
		// The first frame takes dropCount from -1 to 0, so it is sent. The modulus is the frame
		// rate divided by 5: at 30 fps it is 6, so frames 1, 7, 13 and so on go out, about five
		// per second. Frames are only sent once the preview channel has reported success.
		dropCount %= mParameters.getPreviewFrameRate() / 5;
		if (0 == dropCount && hasConnectSuccess) {
			int orientation = CameraUtil.getRotation(cameraId, mOrientation);
			logi("orientation: " + orientation);
			data = compressToJpegAndRotate(data, orientation);
			logi("onPreviewFrame: the frame size is " + data.length / 1024 + "KB");
			Projo frame = new DefaultProjo(EnumSet.of(CameraColumn.previewData),
					ProjoType.DATA);
			frame.put(CameraColumn.previewData, data);
			ArrayList<Projo> mDataBox = new ArrayList<Projo>(1);
			mDataBox.add(frame);
			
			logi("send a frame to watch side------->start");
			DefaultSyncManager.getDefault().requestChannel(
					new Config("CAMERA"),
					mDataBox,
					PREVIEW_UUID);
			logi("send <---------------------------------end");
		}
	}

	// ************************************************************************************************************************

	private ArrayList<Projo> getServerProjos(int title) {
		ArrayList<Projo> datas = new ArrayList<Projo>(2);
		Projo projoTitle = new DefaultProjo(
				EnumSet.of(CameraColumn.phoneResponseState), ProjoType.DATA);
		projoTitle.put(CameraColumn.phoneResponseState, title);
		datas.add(projoTitle);
		return datas;
	}

	private ArrayList<Projo> getServerProjos(int title, int count) {
		ArrayList<Projo> datas = new ArrayList<Projo>(count);
		Projo projoTitle = new DefaultProjo(
				EnumSet.of(CameraColumn.phoneResponseState), ProjoType.DATA);
		projoTitle.put(CameraColumn.phoneResponseState, title);
		datas.add(projoTitle);
		return datas;
	}

	private void sendDataToClient(ArrayList<Projo> datas, Projo projoContent) {
		// The first projo must carry phoneResponseState. It is read here for the log, and an empty
		// list would throw.
		logi("send response to watch---------------------------------"
				+ datas.get(0).get(CameraColumn.phoneResponseState));
		if (projoContent != null) {
			datas.add(projoContent);
		}
		Config config = new Config("CAMERA");
		DefaultSyncManager.getDefault().request(
				config, datas);
	}

	public void sendOpenResult(int mode) {
		// Response state codes used here are 0 for the open result, 1 for the take-picture result
		// and 2 for exit. Open result modes are 0 when the channel is created, 3 when the camera
		// fails to open and 4 when channel creation fails.
		ArrayList<Projo> datas = getServerProjos(0);
		Projo projoContent = new DefaultProjo(
				EnumSet.of(CameraColumn.openCameraResult), ProjoType.DATA);
		projoContent.put(CameraColumn.openCameraResult, mode);

		sendDataToClient(datas, projoContent);
	}

	private void sendTakeResult(boolean success, byte[] picture, String path) {
		// A success sends four projos: state, result, the re-encoded JPEG and the saved path. A
		// failure sends only state and result.
		if (success) {
			ArrayList<Projo> datas = getServerProjos(1, 4);
			Projo projoRet = new DefaultProjo(
					EnumSet.of(CameraColumn.takePictureResult), ProjoType.DATA);
			projoRet.put(CameraColumn.takePictureResult, success);
			datas.add(projoRet);

			Projo picData = new DefaultProjo(
					EnumSet.of(CameraColumn.pictureData), ProjoType.DATA);
			picData.put(CameraColumn.pictureData, picture);
			datas.add(picData);

			Projo projoPath = new DefaultProjo(
					EnumSet.of(CameraColumn.picturePath), ProjoType.DATA);
			projoPath.put(CameraColumn.picturePath, path);

			sendDataToClient(datas, projoPath);
		} else {
			ArrayList<Projo> datas = getServerProjos(1);
			Projo projoRet = new DefaultProjo(
					EnumSet.of(CameraColumn.takePictureResult), ProjoType.DATA);
			projoRet.put(CameraColumn.takePictureResult, success);
			sendDataToClient(datas, projoRet);
		}

	}

	private void sendExitResponse() {
		ArrayList<Projo> datas = getServerProjos(2);
		Projo projoContent = new DefaultProjo(
				EnumSet.of(CameraColumn.exit), ProjoType.DATA);
		projoContent.put(CameraColumn.exit, "exit");

		sendDataToClient(datas, projoContent);
	}

	private class MyOrientationEventListener extends OrientationEventListener {
		public MyOrientationEventListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// ORIENTATION_UNKNOWN, as when the device lies flat, keeps the last known orientation.
			if (orientation == ORIENTATION_UNKNOWN) {
				return;
			}
			mOrientation = CameraUtil.roundOrientation(orientation,
					mOrientation);
		}
	}
}
