package com.pelrinia.sync.generalsettings;

import com.pelrinia.sync.Module;

/**
 * The "GENERALSETTINGS" module: registered under its name, with no work of its own on the phone yet.
 */
public class GeneralsettingsModule extends Module {
	public GeneralsettingsModule() {
		super("GENERALSETTINGS");
	}
}
