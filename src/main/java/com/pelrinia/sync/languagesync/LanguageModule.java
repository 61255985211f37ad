package com.pelrinia.sync.languagesync;

import com.pelrinia.sync.Module;

/**
 * The "LANGUAGE" module: registered under its name, with no work of its own on the phone yet.
 */
public class LanguageModule extends Module {
	public LanguageModule() {
		super("LANGUAGE");
	}
}
