package com.pelrinia.sync.data;

import java.io.Serializable;

/**
 * The arguments of a remote call, or its answer.
 */
public class RemoteParcel implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Serializable[] mValues;

	public RemoteParcel(Serializable... values) {
		mValues = values;
	}

	public Object get(int index) {
		return mValues[index];
	}
}
