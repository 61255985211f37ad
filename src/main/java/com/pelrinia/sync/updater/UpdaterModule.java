package com.pelrinia.sync.updater;

import com.pelrinia.sync.Module;

/**
 * The "UPDATER" module: registered under its name, with no work of its own on the phone yet.
 */
public class UpdaterModule extends Module {
	public UpdaterModule() {
		super("UPDATER");
	}
}
