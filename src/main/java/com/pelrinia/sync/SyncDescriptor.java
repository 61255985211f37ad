package com.pelrinia.sync;

import java.io.Serializable;

/**
 * What a file transfer carries: its module, file name and length.
 */
public class SyncDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;
	public final String module;
	public final String name;
	public final int length;

	public SyncDescriptor(String module, String name, int length) {
		this.module = module;
		this.name = name;
		this.length = length;
	}
}
