package com.pelrinia.sync.phone;

import com.pelrinia.sync.Module;

/**
 * The "PHONE" module: registered under its name, with no work of its own on the phone yet.
 */
public class PhoneModule extends Module {
	public PhoneModule() {
		super("PHONE");
	}
}
