package com.pelrinia.sync.data;

import com.pelrinia.sync.Column;

/**
 * The mode command that Settings sends to the watch's SYSTEM module.
 */
public class ModeSendCmd extends Projo {
	private static final long serialVersionUID = 1L;

	public enum ModeSendColumn implements Column {
		mode;

		public String key() {
			return name();
		}

		public Class type() {
			return Integer.class;
		}
	}
}
