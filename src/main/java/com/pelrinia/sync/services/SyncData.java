package com.pelrinia.sync.services;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Named text values of one synced item: a provider row, or an app on the watch.
 */
public class SyncData implements Serializable {
	private static final long serialVersionUID = 1L;
	private final HashMap<String, String> mValues = new HashMap<String, String>();

	public void putString(String key, String value) {
		mValues.put(key, value);
	}

	public String getString(String key) {
		return mValues.get(key);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SyncData && ((SyncData) o).mValues.equals(mValues);
	}

	@Override
	public int hashCode() {
		return mValues.hashCode();
	}
}
