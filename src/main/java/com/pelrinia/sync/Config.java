package com.pelrinia.sync;

import java.io.Serializable;

/**
 * Names the module that a message belongs to, on both ends of the link.
 */
public class Config implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String mModule;

	public Config(String module) {
		mModule = module;
	}

	public String getModule() {
		return mModule;
	}
}
