package com.pelrinia.sync;

import android.content.Context;

/**
 * The phone's end of the link.
 */
public class PhoneEnviroment extends Enviroment {

	public PhoneEnviroment(Context context) {
	}

	@Override
	public boolean isWatch() {
		return false;
	}
}
