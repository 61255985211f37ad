package com.pelrinia.sync.appmanager;

/**
 * What the watch last reported of itself.
 */
public class PhoneCommon {
	/** The watch's free space in bytes, or -1 until it answers. */
	public static long available_space = -1L;
}
