package com.pelrinia.sync.camera;

import com.pelrinia.sync.Column;

/**
 * Columns of the CAMERA module: the watch's requests and the phone's answers.
 */
public enum CameraColumn implements Column {
	requestId(Integer.class),
	maxBound(Integer.class),
	previewData(byte[].class),
	phoneResponseState(Integer.class),
	openCameraResult(Integer.class),
	takePictureResult(Boolean.class),
	pictureData(byte[].class),
	picturePath(String.class),
	exit(String.class);

	private final Class<?> mClass;

	CameraColumn(Class<?> c) {
		mClass = c;
	}

	public Class type() {
		return mClass;
	}

	public String key() {
		return name();
	}
}
