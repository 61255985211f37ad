package com.pelrinia.sync.data;

import com.pelrinia.sync.Column;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One record sent over the link: values keyed by their column's key.
 */
public abstract class Projo implements Serializable {
	private static final long serialVersionUID = 1L;
	private final HashMap<String, Object> mValues = new HashMap<String, Object>();

	public void put(Column column, Object value) {
		mValues.put(column.key(), value);
	}

	public Object get(Column column) {
		return get(column.key());
	}

	public Object get(String key) {
		return mValues.get(key);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + mValues;
	}
}
